/*
 * Drives one map view of each kind with synthetic MotionEvents, then compares camera position,
 * zoom and reported events with what the shadow engine's Mercator projection predicts. setUp
 * centres the map on (51.5, -0.12) at zoom 10 through the method each kind offers. The helpers
 * under, drag and pinch either read a location under a screen point or send a complete gesture.
 * Each gesture ends with map.sync so the engine state has settled before any assertion reads it.
 * The tests cover double tap, tap and long press, drag, pinch under two touch modes, and touch
 * switched off.
 */
package com.fenvovel.mapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;

/** Jobs 2 (double tap), 5 (tap and long press), 6 (pan and pinch) and 25 (touch off). */
public class TouchTest extends MapKindTest {

    public TouchTest(String kind) {
        super(kind);
    }

    @Before
    public void setUp() {
        // The texture kind has moveTo and the other kind has lookAt for the same camera move.
        map.call(map.isTexture() ? "moveTo" : "lookAt", MapFixture.location(51.5, -0.12));
        map.call("setZoomLevel", 10f, false);
        map.sync();
    }

    private Location under(float x, float y) {
        // The int casts truncate, so a point at 150.7 is looked up at pixel 150.
        return map.call("getLocationForScreenPoint", new Point((int) x, (int) y));
    }

    /**
     * All three events share one downTime and are 20 ms apart, and the shadow moves the camera on
     * each move so that the map point under the previous finger position follows the finger.
     */
    private void drag(float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        map.touch(MotionEvent.ACTION_DOWN, down, down, fromX, fromY);
        map.touch(MotionEvent.ACTION_MOVE, down, down + 20, toX, toY);
        map.touch(MotionEvent.ACTION_UP, down, down + 40, toX, toY);
        map.sync();
    }

    private void pinch(float fromDistance, float toDistance) {
        // Both fingers sit on the view's horizontal centre line, symmetric about the centre, so
        // only the distance between them changes and the pinch's midpoint stays put.
        float cx = map.width / 2f, cy = map.height / 2f;
        long down = SystemClock.uptimeMillis();
        map.touch(MotionEvent.ACTION_DOWN, down, down, cx - fromDistance / 2, cy);
        // Shifting 1 into the pointer-index bits marks the second finger going down; the matching
        // pointer-up event below lifts that same finger first.
        map.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, down + 10,
                cx - fromDistance / 2, cy, cx + fromDistance / 2, cy);
        map.touch(MotionEvent.ACTION_MOVE, down, down + 20, cx - toDistance / 2, cy, cx + toDistance / 2, cy);
        map.touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, down + 30,
                cx - toDistance / 2, cy, cx + toDistance / 2, cy);
        map.touch(MotionEvent.ACTION_UP, down, down + 40, cx - toDistance / 2, cy);
        map.sync();
    }

    @Test
    public void doubleTapZoomsInOneLevelAtTheTappedPoint() {
        Location tapped = under(100, 120);
        map.tap(100, 120, 50);
        // Moves the main looper's clock on 100 ms so the second tap follows the first closely
        // enough to form a double tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        map.tap(100, 120, 50);
        map.sync();
        assertEquals(11f, (Float) map.call("getZoomLevel"), 1e-4);
        // Only longitude is compared: after zooming in at the tapped point, that point's longitude
        // should sit at the view centre.
        assertEquals(tapped.getLongitude(), under(map.width / 2f, map.height / 2f).getLongitude(), 1e-6);
    }

    @Test
    public void tapAndLongPressReportTheLocationUnderTheFinger() {
        Location expected = under(60, 80);
        map.tap(60, 80, 50);
        MapFixture.idle();
        // Lets the pending single-tap callback run before checking; a single tap is reported only
        // after this wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        map.sync();
        assertTrue(map.events.contains("tap"));
        assertEquals(expected.getLatitude(), ((Location) map.tapped.get(0)).getLatitude(), 1e-9);
        assertEquals(expected.getLongitude(), ((Location) map.tapped.get(0)).getLongitude(), 1e-9);

        // Holding for 1000 ms makes this a long press, and its location is the second entry in
        // tapped.
        map.tap(200, 90, 1000);
        map.sync();
        assertTrue(map.events.contains("longTap"));
        assertEquals(under(200, 90).getLongitude(), ((Location) map.tapped.get(1)).getLongitude(), 1e-9);
    }

    @Test
    public void dragPansTheMapUnderTheFinger() {
        Location grabbed = under(100, 100);
        drag(100, 100, 150, 130);
        Location now = under(150, 130);
        // The location grabbed at (100, 100) should now lie under (150, 130), which is the drag's
        // end point.
        assertEquals(grabbed.getLatitude(), now.getLatitude(), 1e-9);
        assertEquals(grabbed.getLongitude(), now.getLongitude(), 1e-9);
        assertTrue(map.events.contains("panning"));
    }

    @Test
    public void pinchZoomsOnlyWhenTheTouchModeAllowsIt() {
        // Doubling the finger distance from 100 to 200 should raise the map zoom by one level,
        // from 10 to 11.
        pinch(100, 200);
        assertEquals(11f, (Float) map.call("getZoomLevel"), 1e-4);
        MapFixture.await("mapDidZoom", () -> map.events.contains("didZoom 11.0"));
        // The extra 1000 ms gives any delayed tap or long-press callback time to fire, so the next
        // assertion can rule them out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        map.sync();
        assertFalse("a pinch is no tap or long press", map.events.contains("tap") || map.events.contains("longTap"));

        map.call(map.isTexture() ? "setMultiTouchMode" : "setTouchMode", map.constant("TouchMode", "PAN"));
        assertEquals(map.constant("TouchMode", "PAN"), map.call("getMultiTouchMode"));
        pinch(200, 100);
        // The shadow zooms only when the mode is 0 or has the eMultiTouchMode_Zoom bit set, so
        // under this mode halving the distance leaves the zoom at 11.
        assertEquals(2, map.engineView().multiTouchMode);
        assertEquals(11f, (Float) map.call("getZoomLevel"), 1e-4);
    }

    @Test
    public void disabledTouchReachesNeitherEngineNorListener() {
        map.call("disableTouch", true);
        Location before = under(100, 100);
        drag(100, 100, 180, 160);
        map.tap(60, 80, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        map.sync();
        assertEquals(before.getLongitude(), under(100, 100).getLongitude(), 1e-9);
        // With touch disabled, the only events expected are the view's own "Created" and
        // "Rendered"; the message prints the whole list when this fails.
        assertTrue(map.events.toString(), map.events.stream().allMatch(e -> e.equals("Created") || e.equals("Rendered")));
        assertFalse(map.events.contains("tap"));
    }
}
