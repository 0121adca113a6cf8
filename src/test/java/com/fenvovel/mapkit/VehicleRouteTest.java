/*
 * Checks vehicle display, map snapshots and route calls on each map kind. Every check reads back
 * the shadow engine's in-memory state: its annotations, models, vehicle array, view fields and
 * client-support counters. The vehicle test places a 2D sprite and 3D models, moves the vehicle,
 * follows it with the camera, then removes the sprite. The route test counts clears and
 * notifications against a baseline taken at its start and tracks which turn arrow is enabled. Each
 * call that changes engine state is followed by map.sync before the shadow is read.
 */
package com.fenvovel.mapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.fenvovel.stubs.ShadowGLEngineJNI;
import com.fenvovel.stubs.ShadowTnMapClientSupportJNI;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

/** Jobs 11 (vehicle), 19 (snapshot) and 20 (routes on the map). */
public class VehicleRouteTest extends MapKindTest {

    public VehicleRouteTest(String kind) {
        super(kind);
    }

    private void moveVehicle(double lat, double lon) {
        Location location = MapFixture.location(lat, lon);
        // The texture kind takes a location plus two boolean flags here, and the other kind takes
        // only the location.
        if (map.isTexture()) {
            map.call("setVehicleLocation", location, false, false);
        } else {
            map.call("setVehiclePosition", location);
        }
        map.sync();
    }

    @Test
    public void vehicleIsCreatedPlacedAndFollowed() {
        long sprite = map.call("setVehicle2D", map.annotation(1, 2));
        assertEquals(sprite, (long) (Long) map.call("getSpriteVehicleAnnotationId"));
        ShadowGLEngineJNI.Annotation spriteInEngine = map.engine.annotations.get(sprite);
        // The sprite should land on annotation layer 6 and be shown straight away.
        assertEquals(6, spriteInEngine.params.layer);
        assertTrue(spriteInEngine.shown);

        long first = map.call("setVehicle3D", "models/car.obj");
        long modelOfFirst = map.engine.annotations.get(first).graphicId;
        long second = map.call("setVehicle3D", new byte[] { 1, 2, 3 });
        assertEquals(second, (long) (Long) map.call("getModelVehicleAnnotationId"));
        // Setting a second 3D model has to remove both the first model's annotation and its model
        // from the engine.
        assertFalse("a second 3D model replaces the first", map.engine.annotations.containsKey(first));
        assertFalse(map.engine.models.contains(modelOfFirst));
        // An empty byte array yields -1 and creates no model, because the shadow's AddModel
        // rejects empty data.
        assertEquals(-1L, (long) (Long) map.call("setVehicle3D", new byte[0]));

        map.call("setDisplayVehicle", true);
        moveVehicle(45, 7);
        assertEquals(45, map.engine.vehicle[0], 1e-9);
        // The vehicle's latitude of 45 reaches the engine, and display switches on the view's
        // first boolean flag.
        assertTrue(map.engineView().flags[0]);

        map.call("followVehicle", true);
        map.sync();
        Location camera = map.call("getCameraLocation");
        assertEquals(7, camera.getLongitude(), 1e-9);
        moveVehicle(46, 8);
        camera = map.call("getCameraLocation");
        // While following, each vehicle move recentres the camera, so the camera's latitude tracks
        // the vehicle from 45 to 46.
        assertEquals(46, camera.getLatitude(), 1e-9);

        map.call("removeAnnotation", sprite);
        map.sync();
        // Removing the sprite through the general removeAnnotation call also resets the sprite
        // vehicle id to -1.
        assertEquals(-1L, (long) (Long) map.call("getSpriteVehicleAnnotationId"));
        assertFalse(map.engine.annotations.containsKey(sprite));
    }

    @Test
    public void snapshotHasFourBytesAPixel() {
        byte[] bytes = map.call(map.isTexture() ? "getBitmapSnapshot" : "getSnapShot", 0, 0, 8, 5);
        // An 8 x 5 region at four bytes a pixel is 160 bytes.
        assertEquals(8 * 5 * 4, bytes.length);
    }

    @Test
    public void routeCallsReachTheEngine() {
        ShadowTnMapClientSupportJNI support = Shadow.extract(map.engine.clientSupport());
        ShadowGLEngineJNI.View view = map.engineView();
        int clears = support.routeClears;
        // Baselines are taken first because earlier setup may already have cleared routes or sent
        // event 0.
        int notified = Collections.frequency(view.events, 0);
        map.call("clearRoute");
        map.call("showTurnArrow", 3);
        map.call("showTurnArrow", 5);
        map.sync();
        assertEquals(clears + 1, support.routeClears);
        assertEquals(notified + 1, Collections.frequency(view.events, 0));
        // Showing arrow 3 and then arrow 5 leaves only 5 enabled.
        assertEquals("one arrow at a time", new HashSet<>(Arrays.asList(5)), view.turnArrows);
        map.call("hideTurnArrow", 5);
        map.sync();
        assertTrue(view.turnArrows.isEmpty());

        Location camera = map.call("getCameraLocation");
        map.call("showTurnRouteSummary");
        map.sync();
        assertEquals(camera.getLatitude(), ((Location) map.call("getCameraLocation")).getLatitude(), 1e-9);
        // This test loads no route, so the summary leaves the camera latitude unchanged and the
        // route bound stays invalid.
        assertFalse(map.call("isTurnRouteBoundValid"));
    }
}
