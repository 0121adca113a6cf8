package com.fenvovel.mapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;

import com.fenvovel.mapkit.MapViewEventListener.ConnectivityStatus;
import com.fenvovel.stubs.ShadowGLEngineJNI;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Jobs 2 (zoom), 3 (move and show regions), 4 (fit a zoom), 5 (screen to map) and 21 (copyright and ADI). */
public class CameraTest extends MapKindTest {

    public CameraTest(String kind) {
        super(kind);
    }

    @After
    public void tearDown() {
        AuthenticationTask.copyrightNotice = "";
        AuthenticationTask.connStatus = null;
    }

    private Location camera() {
        return map.call("getCameraLocation");
    }

    private Location under(int x, int y) {
        return map.call("getLocationForScreenPoint", new Point(x, y));
    }

    /**
     * The tolerance of 1e-4 degrees is about 11 m of latitude.
     */
    private static void assertAt(double lat, double lon, Location location) {
        assertEquals(lat, location.getLatitude(), 1e-4);
        assertEquals(lon, location.getLongitude(), 1e-4);
    }

    @Test
    public void zoomSetReadsBack() {
        map.call("setZoomLevel", 5.5f, false);
        map.sync();
        assertEquals(5.5f, (Float) map.call("getZoomLevel"), 1e-4);
        // The engine holds 17 minus the view's zoom level, so 5.5 reaches it as 11.5.
        assertEquals(17 - 5.5f, map.engineView().zoom, 1e-4);
    }

    @Test
    public void lookAtMovesTheCameraAndShowRegionFitsTheBox() {
        // The TextureMapView recentres with moveTo and the MapView with lookAt.
        map.call(map.isTexture() ? "moveTo" : "lookAt", MapFixture.location(48.85, 2.35));
        map.sync();
        assertAt(48.85, 2.35, camera());

        // the box (north, west, south, east) fills the view, centred
        map.call(map.isTexture() ? "showRegion" : "lookAt", 48.9, 2.2, 48.8, 2.5);
        map.sync();
        // The view's top-left and bottom-right corners must lie on or outside the box on every
        // side.
        Location northWest = under(0, 0), southEast = under(map.width, map.height);
        assertTrue(northWest.getLatitude() >= 48.9 - 1e-6 && northWest.getLongitude() <= 2.2 + 1e-6);
        assertTrue(southEast.getLatitude() <= 48.8 + 1e-6 && southEast.getLongitude() >= 2.5 - 1e-6);
        assertTrue("fits one edge exactly", Math.abs(northWest.getLongitude() - 2.2) < 1e-6
                || Math.abs(northWest.getLatitude() - 48.9) < 1e-6);
        // The box is centred, so the camera sits at (2.2 + 2.5) / 2 = 2.35.
        assertEquals(2.35, camera().getLongitude(), 1e-6);

        // inside a rectangle of the view, the box's centre lands at the rectangle's centre
        Rect rect = new Rect(0, 0, map.width / 2, map.height / 2);
        // With a rectangle covering the top-left quarter, the fit and the centring use that
        // quarter instead of the whole view.
        map.call("showRegion", 48.9, 2.2, 48.8, 2.5, rect);
        map.sync();
        assertEquals(2.35, under(rect.centerX(), rect.centerY()).getLongitude(), 1e-6);
        assertTrue(under(0, 0).getLongitude() <= 2.2 + 1e-6);
        assertTrue(under(rect.right, 0).getLongitude() >= 2.5 - 1e-6);
    }

    @Test
    public void lookAtAnnotationsShowsTheirBox() {
        if (map.isTexture()) {
            return; // lookAt(list) is MapView's own
        }
        // Annotations at longitudes 20 and 23 give a box whose centre is at longitude 21.5.
        ArrayList<Annotation> annotations = new ArrayList<>(Arrays.asList(map.annotation(10, 20), map.annotation(12, 23)));
        ((MapView) map.view).lookAt(annotations);
        map.sync();
        assertEquals(21.5, camera().getLongitude(), 1e-6);
        assertTrue(under(0, 0).getLongitude() <= 20 + 1e-6 && under(map.width, 0).getLongitude() >= 23 - 1e-6);
    }

    @Test
    public void calculateZoomIsSymmetricAboutTheCentreAndLeavesTheCamera() {
        Location before = camera();
        float before_zoom = map.call("getZoomLevel");
        Annotation centre = map.annotation(10, 20);
        ArrayList<Annotation> annotations = new ArrayList<>(Arrays.asList(centre, map.annotation(11, 20.5), map.annotation(9.5, 19)));
        // The points reach 1 degree above, 1 below, 0.5 east and 1 west of the centre (10, 20), so
        // the symmetric box is latitudes 9 to 11 and longitudes 19 to 21.
        float zoom = map.call("calculateZoom", annotations, centre);
        assertAt(before.getLatitude(), before.getLongitude(), camera());
        assertEquals(before_zoom, (Float) map.call("getZoomLevel"), 1e-6);

        // the same as showing the box widened to 9..11, 19..21 around the centre
        map.call("showRegion", 11.0, 19.0, 9.0, 21.0);
        map.sync();
        // The zoom that calculateZoom returns matches the zoom that showing that box sets.
        assertEquals((Float) map.call("getZoomLevel"), zoom, 1e-4);
    }

    @Test
    public void screenPointsMapToLocationsFromCameraAndZoom() {
        map.call(map.isTexture() ? "moveTo" : "lookAt", MapFixture.location(0, 0));
        map.call("setZoomLevel", 3f, false);
        map.sync();
        assertAt(0, 0, under(map.width / 2, map.height / 2));
        // at zoom 3 the world is 256 * 8 pixels wide
        assertEquals(100 * 360.0 / 2048, under(map.width / 2 + 100, map.height / 2).getLongitude(), 1e-6);
        assertTrue(under(map.width / 2, 0).getLatitude() > 0);
    }

    @Test
    public void copyrightMovesAndAdiAndDeclinationReachTheEngine() {
        map.close();
        AuthenticationTask.copyrightNotice = new String("(c) Test Maps");
        AuthenticationTask.connStatus = ConnectivityStatus.Authenticated;
        map = new MapFixture(kind);
        map.call("showCopyRight", 5, 6, 0, 0);
        map.sync();
        ShadowGLEngineJNI.Annotation notice = null;
        // Finds the engine annotation that carries the notice text.
        for (ShadowGLEngineJNI.Annotation a : map.engine.annotations.values()) {
            if ("(c) Test Maps".equals(a.params.text)) {
                notice = a;
            }
        }
        assertEquals(Integer.valueOf(5), notice.screenX);
        assertEquals(Integer.valueOf(6), notice.screenY);

        map.call("setAdi", MapFixture.location(40, -74), map.constant("RenderMode", "m2dHeadingUp"), 4f, null);
        map.sync();
        ShadowGLEngineJNI.View view = map.engineView();
        // The shadow view keeps latitude in doubles[1] and longitude in doubles[2].
        assertEquals(40, view.doubles[1], 1e-9);
        assertEquals(-74, view.doubles[2], 1e-9);
        // m2dHeadingUp reaches the engine as rendering mode 5, and the zoom of 4 is passed
        // through.
        assertEquals(5, view.renderingMode);
        assertEquals(4f, view.zoom, 1e-6);

        // no zoom: the rectangle (degrees * 100000) is shown instead
        map.call("setAdi", MapFixture.location(40, -74), map.constant("RenderMode", "m2dNorthUp"), -1f,
                new Rect(-7410000, 4010000, -7390000, 3990000));
        map.call("setCameraDeclination", 3, 12.5, false);
        map.sync();
        assertAt(40, -74, camera());
        assertEquals(12.5, (Double) map.call("getCameraDeclination"), 1e-9);
    }
}
