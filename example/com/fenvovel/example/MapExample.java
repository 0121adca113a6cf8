package com.fenvovel.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.fenvovel.mapkit.Annotation;
import com.fenvovel.mapkit.AuthenticationTask;
import com.fenvovel.stubs.MapServicesServer;
import com.fenvovel.stubs.ShadowGLEngineJNI;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the example app under Robolectric, doing only what the host does on a device: it creates
 * and sizes the map's surface, waits for the map to render, and prints what the map reports.
 * Start it with: mvn -B test -Dtest=MapExample
 */
@RunWith(RobolectricTestRunner.class)
public class MapExample {

    @Test
    public void run() throws Exception {
        // the sign-in service and log collector, on this machine
        MapServicesServer server = new MapServicesServer(MapExampleActivity.API_KEY, MapExampleActivity.SECRET,
                "(c) 2026 Example Map Data");
        // Done before either activity is built, so both passes see it from their first onCreate.
        server.useForMapServices();
        // The SurfaceView pass goes first; the texture pass also sets the reported GLES version,
        // and that setting is not undone afterwards.
        show(false);
        show(true);
        // Logs arrive from other threads, so each turn runs pending main-looper work and sleeps 20
        // ms; after ten seconds it gives up, so fewer than four entries may be printed.
        long end = System.currentTimeMillis() + 10000;
        while (server.logs.size() < 4 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("== log collector received");
        // Each collected entry is expected to carry event_name, trigger and log_context.app_id;
        // getString throws JSONException if one is absent.
        for (JSONObject log : server.logs) {
            System.out.println(log.getString("event_name") + " " + log.getString("trigger") + " app "
                    + log.getJSONObject("log_context").getString("app_id"));
        }
        server.stop();
    }

    private void show(boolean texture) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        if (texture) {
            // a device reports its GLES version; OpenGL ES 2 here
            ConfigurationInfo info = new ConfigurationInfo();
            info.reqGlEsVersion = 0x20000;
            shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        }
        Intent intent = new Intent(app, MapExampleActivity.class).putExtra(MapExampleActivity.EXTRA_TEXTURE, texture);
        // setup() takes the activity through create, start and resume, so the map view is attached
        // and already has a width and height by the next line.
        ActivityController<MapExampleActivity> controller = Robolectric.buildActivity(MapExampleActivity.class, intent).setup();
        MapExampleActivity activity = controller.get();
        // Runs whatever the lifecycle calls posted to the main thread before the surface is handed
        // over.
        shadowOf(Looper.getMainLooper()).idle();

        // the host's part: the window system gives the view its surface
        int width, height;
        // The width and height come from the laid-out view, so the map is told the size it
        // actually has on screen.
        if (texture) {
            width = activity.textureMapView.getWidth();
            height = activity.textureMapView.getHeight();
            activity.textureMapView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), width, height);
        } else {
            width = activity.mapView.getWidth();
            height = activity.mapView.getHeight();
            // surfaceCreated comes before surfaceChanged, the order a SurfaceHolder gives its
            // callbacks.
            activity.mapView.surfaceCreated(activity.mapView.getHolder());
            activity.mapView.surfaceChanged(activity.mapView.getHolder(), PixelFormat.RGBA_8888, width, height);
        }
        long end = System.currentTimeMillis() + 10000;
        while (!(activity.callbacks.contains("mapLoadStatusChanged Rendered") && shownNotice() != null)
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The latch is counted down on the GL thread when it reaches this event; for GLTextureView
        // events run first in, first out, so anything queued earlier has run by then.
        CountDownLatch queued = new CountDownLatch(1);
        if (texture) {
            activity.textureMapView.queueEvent(queued::countDown);
        } else {
            activity.mapView.queueEvent(queued::countDown);
        }
        // A timeout only makes await return false; the result is ignored and the pass continues
        // regardless.
        queued.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + (texture ? "TextureMapView" : "MapView") + " " + width + "x" + height);
        for (Annotation annotation : activity.annotations) {
            System.out.println("annotation " + annotation.getPopupText() + ": id " + annotation.getAnnotationId());
        }
        Location camera = texture ? activity.textureMapView.getCameraLocation() : activity.mapView.getCameraLocation();
        float zoom = texture ? activity.textureMapView.getZoomLevel() : activity.mapView.getZoomLevel();
        // Integer halves of the view size: a 481x800 view gives the point 240,400.
        Point centre = new Point(width / 2, height / 2);
        Location underCentre = texture ? activity.textureMapView.getLocationForScreenPoint(centre)
                : activity.mapView.getLocationForScreenPoint(centre);
        System.out.printf("camera %.5f,%.5f zoom %.2f%n", camera.getLatitude(), camera.getLongitude(), zoom);
        System.out.printf("under the centre %.5f,%.5f%n", underCentre.getLatitude(), underCentre.getLongitude());

        // a finger on the first annotation: touch events to the Activity's window at its point on screen
        Annotation first = activity.annotations.get(0);
        ShadowGLEngineJNI engine = ShadowGLEngineJNI.latest();
        // anchor gives the annotation's point inside the view; the view's screen offset is added
        // below because dispatchTouchEvent takes window coordinates.
        double[] drawnAt = engine.anchor(engine.annotations.get(first.getAnnotationId()));
        int[] onScreen = new int[2];
        (texture ? activity.textureMapView : activity.mapView).getLocationOnScreen(onScreen);
        // The press goes two pixels up and left of the drawn anchor, still on the icon.
        int x = onScreen[0] + (int) drawnAt[0] - 2, y = onScreen[1] + (int) drawnAt[1] - 2;
        long down = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point 30 ms apart make a tap, not a drag.
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 30, MotionEvent.ACTION_UP, x, y, 0));
        end = System.currentTimeMillis() + 10000;
        // annotationWasTapped returns no popup, so the map shows the annotation's popup text as a
        // toast, and that toast is what this waits for.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("tapped at " + x + "," + y + " on screen: toast \"" + ShadowToast.getTextOfLatestToast() + "\"");
        ShadowGLEngineJNI.Annotation notice = shownNotice();
        System.out.println("copyright notice \"" + notice.params.text + "\" at " + notice.screenX + "," + notice.screenY);
        System.out.println("callbacks " + activity.callbacks);
        // Destroying the activity detaches the map view, which ends its GL thread and releases the
        // EGL objects.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears the toast so the next pass's wait does not see this one.
        ShadowToast.reset();
    }

    /** The copyright notice the sign-in gave, as the engine shows it, or null. */
    private static ShadowGLEngineJNI.Annotation shownNotice() {
        // latest() can be null before any engine exists; the loop then runs over an empty array
        // and null is returned.
        ShadowGLEngineJNI engine = ShadowGLEngineJNI.latest();
        for (ShadowGLEngineJNI.Annotation annotation : engine == null ? new ShadowGLEngineJNI.Annotation[0]
                : engine.annotations.values().toArray(new ShadowGLEngineJNI.Annotation[0])) {
            // Matches only an annotation that is currently shown and whose text equals the notice
            // the last successful sign-in stored.
            if (annotation.shown && AuthenticationTask.copyrightNotice.equals(annotation.params.text)) {
                return annotation;
            }
        }
        return null;
    }
}
