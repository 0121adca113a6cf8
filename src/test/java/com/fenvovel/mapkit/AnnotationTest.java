/*
 * Exercises annotations, highlighting, overlays and popups on each map kind the MapKindTest base
 * is built with. View methods are called by name through map.call, so one test serves both kinds
 * even where their names differ. Each test starts with the camera at 35.68, 139.76 and zoom 12,
 * and reads the shadow engine's records by annotation id through inEngine. map.sync runs queued
 * view work before engine state is checked; touch lookups that finish later are waited for with
 * MapFixture.await or afterLookups.
 */
package com.fenvovel.mapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenvovel.stubs.ShadowGLEngineJNI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 7 (annotations), 8 (tap an annotation), 9 (highlight), 17 (overlays) and 18 (popups). */
public class AnnotationTest extends MapKindTest {

    public AnnotationTest(String kind) {
        super(kind);
    }

    @Before
    public void setUp() {
        // A TextureMapView is moved with moveTo and a MapView with lookAt, to the same point; sync
        // lets the engine hold the camera before a test begins.
        map.call(map.isTexture() ? "moveTo" : "lookAt", MapFixture.location(35.68, 139.76));
        map.call("setZoomLevel", 12f, false);
        map.sync();
    }

    /**
     * Checks that the id addAnnotation returns is the one the annotation then reports, and shows
     * it.
     */
    private Annotation added(double lat, double lon) {
        Annotation annotation = map.annotation(lat, lon);
        long id = map.call("addAnnotation", annotation);
        assertEquals(id, annotation.getAnnotationId());
        map.call("showAnnotation", annotation);
        return annotation;
    }

    private ShadowGLEngineJNI.Annotation inEngine(Annotation annotation) {
        // Null once the annotation is removed from the engine.
        return map.engine.annotations.get(annotation.getAnnotationId());
    }

    private Popup popup(Annotation annotation) {
        // The popup is 40 by 20, so the placement checks expect margins of the anchor minus 20 and
        // minus 10.
        Popup popup = new Popup(map.layout, new TextView(map.activity), 40, 20);
        popup.annotation = annotation;
        return popup;
    }

    private static FrameLayout.LayoutParams placed(Popup popup, FrameLayout layout) {
        // A shown popup is added as the layout's last child.
        return (FrameLayout.LayoutParams) layout.getChildAt(layout.getChildCount() - 1).getLayoutParams();
    }

    @Test
    public void annotationsAreAddedShownMovedAndRemoved() {
        Annotation first = added(35.68, 139.76);
        Annotation second = added(35.69, 139.77);
        assertNotEquals(first.getAnnotationId(), second.getAnnotationId());
        assertEquals(Arrays.asList(first, second), map.call("getAnnotations"));
        ShadowGLEngineJNI.Annotation engineFirst = inEngine(first);
        assertTrue(engineFirst.shown);
        assertEquals("icon sized as the scaled bitmap", first.getWidth(), engineFirst.params.icon_w);
        assertTrue(first.getWidth() > 0);
        assertFalse("bitmap kept for re-adds", ((Bitmap) ReflectionHelpers.getField(first, "bitmap")).isRecycled());

        first.setLocation(MapFixture.location(35.7, 139.8));
        // An update after hideAnnotation must not show the annotation again.
        map.call("updateAnnotationLocation", first);
        map.sync();
        assertEquals(35.7, inEngine(first).params.degreeLatitude, 1e-9);
        assertTrue("moved and still shown", inEngine(first).shown);
        map.call("hideAnnotation", first);
        map.call("updateAnnotationLocation", first);
        map.sync();
        assertFalse("hidden stays hidden", inEngine(first).shown);
        assertEquals(first.getWidth(), inEngine(first).params.icon_w);
        assertEquals(2, map.engine.annotations.values().stream().filter(a -> a.params.layer == 32).count());

        map.call("removeAnnotation", first);
        map.sync();
        assertEquals(Arrays.asList(second), map.call("getAnnotations"));
        // Removal by id, not by the annotation object.
        map.call("removeAnnotation", second.getAnnotationId());
        map.sync();
        assertNull(inEngine(second));
        assertTrue(((List<?>) map.call("getAnnotations")).isEmpty());

        Annotation third = added(35.6, 139.6);
        map.call("removeAllAnnotation");
        map.sync();
        assertNull(inEngine(third));
        assertTrue(((List<?>) map.call("getAnnotations")).isEmpty());
    }

    /** Waits out the annotation lookups that touches start 50 ms later, then runs what they queued. */
    private void afterLookups() throws InterruptedException {
        // 200 ms is well past the 50 ms delay, so the lookups have queued their work before sync
        // runs it.
        Thread.sleep(200);
        map.sync();
    }

    @Test
    public void tappedAnnotationShowsItsPopupOrItsTextAsAToast() throws InterruptedException {
        // The action bar puts the view below the top of the screen, so a tap that ignored the
        // view's screen offset would miss.
        assertNotNull("the Activity has an action bar", map.activity.getActionBar());
        Annotation withPopup = added(35.68, 139.76);
        Annotation withText = added(35.66, 139.74);
        withText.setPopupText("Tokyo Tower");
        int[] onScreen = new int[2];
        map.view.getLocationOnScreen(onScreen);
        assertTrue(onScreen[1] > 0);

        map.popupToReturn = popup(withPopup);
        double[] anchor = map.engine.anchor(inEngine(withPopup));
        map.tap((int) anchor[0], (int) anchor[1] - 2, 30);
        // the next press comes at once, elsewhere, while the tap is still being looked up
        long now = SystemClock.uptimeMillis();
        // A second press arrives at once while the first tap is still being looked up; the first
        // tap must still be reported.
        map.touch(MotionEvent.ACTION_DOWN, now, now, 5, 5);
        MapFixture.await("annotationWasTapped", () -> map.tapped.contains(withPopup));
        // Three children: the two the layout starts with and the popup.
        MapFixture.await("popup shown", () -> map.layout.getChildCount() == 3);
        FrameLayout.LayoutParams params = placed(map.popupToReturn, map.layout);
        // Centred on the anchor: an anchor at 300,400 gives margins of 280 and 390.
        assertEquals((int) anchor[0] - 20, params.leftMargin);
        assertEquals((int) anchor[1] - 10, params.topMargin);
        assertTrue("a tap highlights the annotation", withPopup.isHighlight());

        map.popupToReturn = null;
        anchor = map.engine.anchor(inEngine(withText));
        map.tap((int) anchor[0], (int) anchor[1] - 2, 30);
        MapFixture.await("toast", () -> "Tokyo Tower".equals(ShadowToast.getTextOfLatestToast()));
        assertSame(withText, map.tapped.get(map.tapped.size() - 1));
        assertFalse("a tap on another annotation clears the highlight", withPopup.isHighlight());

        // a press on an annotation that turns into a drag shows nothing
        afterLookups();
        int taps = map.tapped.size(), toasts = ShadowToast.shownToastCount();
        long down = SystemClock.uptimeMillis();
        map.touch(MotionEvent.ACTION_DOWN, down, down, (float) anchor[0], (float) anchor[1] - 2);
        afterLookups();
        // Moving 100 pixels turns the press into a drag, so no tap, popup or toast may follow.
        map.touch(MotionEvent.ACTION_MOVE, down, down + 20, (float) anchor[0] + 100, (float) anchor[1] - 2);
        map.touch(MotionEvent.ACTION_UP, down, down + 40, (float) anchor[0] + 100, (float) anchor[1] - 2);
        afterLookups();
        assertEquals(taps, map.tapped.size());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void highlightGoesToOneAnnotationAndMovesTheCamera() {
        Annotation first = added(35.68, 139.76);
        // An annotation that always asks for a refresh, to check that refreshing does not hide it.
        Annotation second = new Annotation(map.activity, android.R.drawable.star_on, MapFixture.location(35.5, 139.5)) {
            @Override
            public boolean needRefresh() {
                return true;
            }
        };
        map.call("addAnnotation", second);
        map.call("showAnnotation", second);
        // Integer.MAX_VALUE is what is reported while nothing is highlighted.
        assertEquals(Integer.MAX_VALUE, (long) (Long) map.call("getHighlightAnnotationId"));
        // The true flag moves the camera onto the annotation, as the camera checks below confirm.
        map.call("setHighlightAnnotation", (int) second.getAnnotationId(), true);
        map.sync();
        assertTrue(second.isHighlight());
        assertFalse(first.isHighlight());
        assertEquals(second.getAnnotationId(), (long) (Long) map.call("getHighlightAnnotationId"));
        assertTrue("a refreshed annotation stays shown", inEngine(second).shown);
        Location camera = map.call("getCameraLocation");
        assertEquals(35.5, camera.getLatitude(), 1e-9);
        assertEquals(139.5, camera.getLongitude(), 1e-9);
    }

    @Test
    public void overlayReachesTheEngineAndIsRemovedById() throws Exception {
        Overlay overlay = new Overlay();
        ShapeAttribute attribute = new ShapeAttribute();
        attribute.setColor(Color.RED);
        attribute.setLineWidth(3);
        for (Shape shape : new Shape[] { new Polygon(), new Polyline() }) {
            shape.setAttribute(attribute);
            shape.setPath(new ArrayList<>(Arrays.asList(MapFixture.location(1, 1), MapFixture.location(2, 2), MapFixture.location(1, 3))));
            overlay.addShape(shape);
        }
        OverlayId id = map.call(map.isTexture() ? "addOverlay" : "addOverLay", overlay);
        assertTrue(id.modelId > 0 && id.instanceId > 0);
        // The engine keys shapes by the id's JSON text and must hold exactly the overlay's JSON.
        assertEquals(overlay.toJsonObject().toString(), map.engine.shapes.get(id.toJson().toString()).toString());
        map.call(map.isTexture() ? "removeOverlay" : "removeOverLay", id);
        assertTrue(map.engine.shapes.isEmpty());

        // an overlay with no shapes yet reaches the engine with an empty list
        OverlayId empty = map.call(map.isTexture() ? "addOverlay" : "addOverLay", new Overlay());
        assertEquals(0, map.engine.shapes.get(empty.toJson().toString()).getJSONArray("shapes").length());
    }

    @Test
    public void popupSitsAtItsAnnotationFollowsItHidesAndGoes() {
        Annotation annotation = added(35.68, 139.76);
        Popup popup = popup(annotation);
        map.call("activatePopup", popup);
        MapFixture.idle();
        FrameLayout.LayoutParams params = placed(popup, map.layout);
        // The camera is on the annotation, so the popup is centred on the view centre.
        assertEquals(map.width / 2 - 20, params.leftMargin);
        assertEquals(map.height / 2 - 10, params.topMargin);

        map.call("moveTo", MapFixture.location(35.6805, 139.7605));
        map.sync();
        // Moving the camera north-east puts the annotation further left on screen, so the margin
        // shrinks.
        MapFixture.await("popup follows", () -> placed(popup, map.layout).leftMargin < map.width / 2 - 20);

        map.call("setVisibility", View.INVISIBLE);
        // Index 2 is the popup, which follows the map's visibility.
        assertEquals(View.INVISIBLE, map.layout.getChildAt(3 - 1).getVisibility());
        map.call("setVisibility", View.VISIBLE);
        map.call("removePopup");
        MapFixture.idle();
        assertEquals(2, map.layout.getChildCount());

        // locked to the screen: an annotation at the edge keeps its popup inside the parent
        map.call("moveTo", MapFixture.location(35.68, 139.76 + 360.0 * (map.width / 2) / (256 * 32)));
        map.sync();
        Popup locked = popup(annotation);
        locked.setScreenLocked(true);
        map.call("activatePopup", locked);
        MapFixture.idle();
        // Locked to the screen, the popup is clamped to a left margin of 0.
        assertEquals(0, placed(locked, map.layout).leftMargin);
    }
}
