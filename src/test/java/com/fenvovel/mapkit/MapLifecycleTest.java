/*
 * Checks that the map is created at the surface size with its default configurations, that the
 * tile server addresses reach the engine's client support and start the build thread, and that
 * pause, resume and detach stop and restart that thread and the frames. The timing checks wait
 * with MapFixture.await for build and frame counters that the engine shadow increments, or sleep
 * and compare snapshots of those counters.
 */
package com.fenvovel.mapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.fenvovel.stubs.ShadowGLEngineJNI;
import com.fenvovel.stubs.ShadowTnMapClientSupportJNI;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

/** Jobs 1 (show a map), 16 (tile server addresses) and 24 (pause, resume, detach). */
public class MapLifecycleTest extends MapKindTest {

    public MapLifecycleTest(String kind) {
        super(kind);
    }

    @Test
    public void showsTheMapAtTheSurfaceSize() {
        ShadowGLEngineJNI.View view = map.engineView();
        assertEquals(map.width, view.width);
        assertEquals(map.height, view.height);
        // The engine's resource folder is the tnmapkit/res folder that the configurations are
        // copied into.
        assertTrue(map.engine.dir.endsWith("/tnmapkit/res/"));
        List<String> expected = Arrays.asList("config_default.json", "config_map_view.json", "data_bias.json");
        // The first three configurations load in this order for the view's config id.
        assertEquals(expected, map.engine.loadedConfigs.get(view.configId).subList(0, 3));
        assertTrue(map.engine.loadedConfigs.get(view.configId).contains("config_day.json"));

        MapFixture.await("first frame hides the blank layer", () -> map.blank.getVisibility() == View.GONE);
        MapFixture.await("Rendered", () -> map.events.contains("Rendered"));

        // Halving the surface must reach the same engine view as a resize.
        map.resize(map.width / 2, map.height / 2);
        MapFixture.await("Resized", () -> map.events.contains("Resized"));
        assertEquals(map.width, view.width);
        assertEquals(map.height, view.height);

        map.call("onPause");
        // Pausing makes the blank layer visible again at once, before any frame is drawn.
        assertEquals(View.VISIBLE, map.blank.getVisibility());
    }

    @Test
    public void tileServerAddressesReachTheEngineAndStartTheBuildThread() {
        // The client support object is a real type with a shadow, and the recorded URLs live on
        // the shadow.
        ShadowTnMapClientSupportJNI support = Shadow.extract(map.engine.clientSupport());
        // The addresses are applied on the next frame, so the test polls for them instead of
        // reading them at once.
        MapFixture.await("URLs on the next frame", () -> "https://tiles.test/traffic".equals(support.trafficUrl));
        assertEquals("https://tiles.test/vector", support.vectorUrl);
        assertEquals("v=1", support.vectorUrlParams);
        assertEquals("t=1", support.trafficUrlParams);
        // Waiting for the counter to pass this snapshot shows that the build thread is running.
        int builds = map.engine.builds;
        MapFixture.await("build thread builds", () -> map.engine.builds > builds);
    }

    @Test
    public void pauseStopsBuildingResumeRestartsItAndDetachStopsEverything() throws InterruptedException {
        MapFixture.await("build thread builds", () -> map.engine.builds > 0);
        map.call("onPause");
        // The first sleep lets any build already in progress finish before the snapshot, so the
        // next 600 ms must add none.
        Thread.sleep(300);
        int paused = map.engine.builds;
        Thread.sleep(600);
        assertEquals("no builds while paused", paused, map.engine.builds);

        map.call("onResume");
        MapFixture.await("builds after resume", () -> map.engine.builds > paused);

        Annotation annotation = new Annotation(map.activity, android.R.drawable.star_on, MapFixture.location(10, 20));
        map.call("addAnnotation", annotation);
        map.call("showAnnotation", annotation);
        Popup popup = new Popup(map.layout, new TextView(map.activity), 40, 20);
        popup.annotation = annotation;
        map.call("moveTo", annotation.getLocation());
        map.sync();
        map.call("activatePopup", popup);
        MapFixture.idle();
        // The map view is child 0 and the blank view child 1, so the popup added to the layout is
        // child 2.
        TextView popupView = (TextView) map.layout.getChildAt(2);
        assertEquals(map.layout, popupView.getParent());

        map.close();
        // Detaching the views closes the popup and removes it from the layout.
        assertNull("popup closed on detach", popupView.getParent());
        // The build thread and the GL thread are found by name among the live threads.
        MapFixture.await("build thread ends", () -> !threadAlive("OpenGL Map Build Thread"));
        int frames = map.engine.frames;
        Thread.sleep(300);
        assertEquals("no frames after detach", frames, map.engine.frames);
        assertFalse(threadAlive("GLTextureView GL Thread"));
    }

    /**
     * Scans every thread known to the JVM for a live one with this name.
     */
    private static boolean threadAlive(String name) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals(name) && thread.isAlive()) {
                return true;
            }
        }
        return false;
    }
}
