/*
 * Checks that annotation layer switches, traffic switches, style settings and extra configuration
 * files reach the engine shadow of the view and read back through the map. Config loads are
 * checked against the list the engine keeps for this view's config id, and notifications are
 * counted as occurrences of engine event 13 on the view, measured as a difference from a count
 * taken before the calls. setUp takes the shadow view after MapKindTest has built the map.
 */
package com.fenvovel.mapkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvovel.mapkit.Annotation.AnnotationLayer;
import com.fenvovel.stubs.ShadowGLEngineJNI;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Jobs 10 (annotation layers), 12 (traffic display), 13 (map style) and 14 (extra configuration). */
public class MapStyleTest extends MapKindTest {
    private ShadowGLEngineJNI.View view;

    public MapStyleTest(String kind) {
        super(kind);
    }

    @Before
    public void setUp() {
        view = map.engineView();
    }

    /**
     * Names of the configurations loaded for this view, in load order.
     */
    private List<String> loaded() {
        return map.engine.loadedConfigs.get(view.configId);
    }

    @Test
    public void annotationLayersFollowAndTheFirstUnusedIsReported() {
        // With no layer enabled, the first unused layer reported is NoLayer.
        assertEquals(AnnotationLayer.NoLayer, map.call("unusedAnnotationLayer"));
        // Once NoLayer and TilePoiLayer are enabled, the first unused layer is PoiLayer.
        map.call("enableAnnotationLayers", new ArrayList<>(Arrays.asList(AnnotationLayer.NoLayer, AnnotationLayer.TilePoiLayer)));
        assertEquals(AnnotationLayer.PoiLayer, map.call("unusedAnnotationLayer"));

        map.call("disableAnnotationLayers", new ArrayList<>(Arrays.asList(AnnotationLayer.TilePoiLayer, AnnotationLayer.UserDefinedSecond)));
        // TilePoiLayer and UserDefinedSecond reach the engine as layer ids 0 and 37.
        assertTrue(view.disabledLayers.containsAll(Arrays.asList(0, 37)));
        // Disabling TilePoiLayer makes it the first unused layer again.
        assertEquals(AnnotationLayer.TilePoiLayer, map.call("unusedAnnotationLayer"));
        map.call("enableAnnotationLayer", AnnotationLayer.UserDefinedSecond);
        assertFalse(view.disabledLayers.contains(37));

        map.call("disableAllAnnotationLayers");
        // Disabling all layers covers these eleven ids, and NoLayer is then reported as unused.
        assertTrue(view.disabledLayers.containsAll(Arrays.asList(-1, 0, 1, 2, 3, 4, 5, 6, 32, 37, 42)));
        assertEquals(AnnotationLayer.NoLayer, map.call("unusedAnnotationLayer"));
    }

    @Test
    public void trafficSwitchesReachEngineFlagsAndLayers() {
        map.call("setDisplayTraffic", false);
        map.call("setDisplayTrafficIncidents", false);
        map.call("setDisplayTrafficCameras", false);
        map.call("setDisplaySpeedTraps", true);
        map.sync();
        // Turning traffic off clears engine flag 12.
        assertFalse(view.flags[12]);
        assertTrue("incidents flag stays on for the layers", view.flags[13]);
        // The off switches disable layers 2 and 3, while layer 4 stays enabled.
        assertTrue(view.disabledLayers.containsAll(Arrays.asList(2, 3)));
        assertFalse(view.disabledLayers.contains(4));
        map.call("setDisplayTraffic", true);
        map.call("setDisplayTrafficIncidents", true);
        map.sync();
        assertTrue(view.flags[12]);
        // Turning traffic and incidents back on sets flag 12 again and enables layer 2.
        assertFalse(view.disabledLayers.contains(2));
    }

    @Test
    public void styleSettingsReachTheEngineAndReadBack() {
        int notified = Collections.frequency(view.events, 13);
        Object night = map.constant("MapColor", "night");
        // Setting night twice must load the night configuration once and notify once.
        for (int i = 0; i < 2; i++) {
            if (map.isTexture()) {
                map.call("setMapColor", night);
            } else {
                map.call("setNightMode", true);
            }
        }
        map.sync();
        assertEquals(night, map.call("getMapColor"));
        assertEquals("night config loaded once", 1, Collections.frequency(loaded(), "config_night.json"));
        assertEquals(notified + 1, Collections.frequency(view.events, 13));

        if (map.isTexture()) {
            // The TextureMapView takes raw values and flags here, while MapView below uses its own
            // enums and setters.
            map.call("setRasterMode", 0);
            map.call("setEngineBooleanFlag", 4, false);
            map.call("setRenderMode", map.constant("RenderMode", "m3dNorthUp"));
        } else {
            MapView mapView = (MapView) map.view;
            assertTrue(mapView.isNightMode());
            mapView.setRasterMode(MapView.RasterMode.SATELLITE);
            mapView.setUseMetricUnits(true);
            assertTrue(mapView.getUseMetricUnits());
            mapView.setRenderMode(MapView.RenderMode.NORTH_UP_3D);
        }
        map.call("setShowSky", true);
        map.sync();
        assertEquals(0, view.rasterType);
        // Using metric units clears flag 4.
        assertFalse("metric is the inverted flag 4", view.flags[4]);
        assertTrue(view.flags[18]);
        // m3dNorthUp and NORTH_UP_3D both reach the engine as rendering mode 1.
        assertEquals(1, view.renderingMode);

        map.call("setZoomLevel", 12f, false);
        map.call("refreshMapData");
        map.sync();
        // After refreshMapData the zoom set to 12 reads back as 11.9, and event 13 fires once
        // more.
        assertEquals(11.9f, (Float) map.call("getZoomLevel"), 1e-4);
        assertEquals(notified + 2, Collections.frequency(view.events, 13));
    }

    @Test
    public void extraConfigurationsLoadFromTheConfigFolder() throws IOException {
        String dir = AssetsHelper.getConfigPath(map.activity);
        // Files under the car prefix for the prefixed loads to find.
        new File(dir, "car").mkdirs();
        for (String name : new String[] { "car/day.json", "car/day_auto.json", "car/night.json" }) {
            try (FileWriter writer = new FileWriter(new File(dir, name))) {
                writer.write("{}");
            }
        }
        int notified = Collections.frequency(view.events, 13);
        // This file loads before the prefix is set, so it loads by its bare name.
        map.call("loadConfiguration", "config_tiny.json");
        map.call("setViewConfigPrefix", "car");
        map.call("loadConfiguration", "day.json");
        map.call("loadConfigurationForTvOut", "day.json");
        map.call("loadConfigurations", new ArrayList<>(Arrays.asList("night.json", "day.json")));
        List<String> expected = Arrays.asList("config_tiny.json", "car/day.json", "car/day_auto.json", "car/night.json", "car/day.json");
        // The four calls add these five entries at the end of the list, and each call notifies
        // once.
        assertEquals(expected, loaded().subList(loaded().size() - 5, loaded().size()));
        assertEquals(notified + 4, Collections.frequency(view.events, 13));

        File bundled = new File(dir, "config_tiny.json");
        try (FileWriter writer = new FileWriter(bundled)) {
            writer.write("changed");
        }
        // Copying the user assets from opengl_res overwrites the changed bundled file with its
        // content "{}".
        assertTrue(AssetsHelper.copyUserAssets(map.activity, "opengl_res"));
        assertEquals("user assets copied over", "{}", new String(Files.readAllBytes(bundled.toPath())).trim());
    }
}
