/*
 * Stand-in for the native map engine (libGLEngineJNI, a renderer that can't be had here): a
 * Robolectric shadow of GLEngineJNI for exactly the natives the library calls. It draws nothing;
 * it keeps engines, views, annotations, graphics, models and shapes in memory and answers from
 * that state. Camera and screen positions come from a Web-Mercator projection in which the world
 * is 256 * 2^(17 - z) pixels wide at engine zoom z. A created annotation starts hidden, except one
 * created with the instance id (non-zero) of the annotation just removed from that view: a rebuilt
 * annotation keeps that one's shown state.
 */
package com.fenvovel.stubs;

import com.fenvovel.app.android.jni.GLEngineJNI;
import com.fenvovel.app.android.jni.TnMapClientSupportJNI;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(GLEngineJNI.class)
public class ShadowGLEngineJNI {
    private static long nextId = 1;
    private static final List<ShadowGLEngineJNI> engines = new ArrayList<>();

    private static synchronized long newId() {
        return nextId++;
    }

    /** One map view of the engine. */
    public static class View {
        public final long id;
        public final long configId;
        public int width, height;
        public double lat, lon;
        public float zoom;
        public final boolean[] flags = new boolean[28];
        public final double[] doubles = new double[14];
        public double declination;
        public float transitionTime;
        public int renderingMode, interactionMode, multiTouchMode, rasterType;
        public final Set<Integer> disabledLayers = new HashSet<>();
        public final Set<Integer> turnArrows = new HashSet<>();
        public final List<Integer> events = new ArrayList<>();
        public final Map<Integer, GLEngineJNI.ZoomValuePair[]> doubleArrays = new HashMap<>();
        double touchX, touchY, pinchDistance;
        float pinchZoom;

        View(long id, long configId) {
            this.id = id;
            this.configId = configId;
        }

        double worldSize() {
            return 256 * Math.pow(2, 17 - zoom);
        }

        static double worldX(double lon, double size) {
            return (lon + 180) / 360 * size;
        }

        static double worldY(double lat, double size) {
            double r = Math.toRadians(lat);
            return (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * size;
        }

        /** Screen point (top-left origin) of lat/lon. */
        public double[] toScreen(double latitude, double longitude) {
            double size = worldSize();
            return new double[] { worldX(longitude, size) - worldX(lon, size) + width / 2.0,
                    worldY(latitude, size) - worldY(lat, size) + height / 2.0 };
        }

        /** Lat/lon under the screen point (top-left origin). */
        public double[] toLatLon(double x, double y) {
            double size = worldSize();
            double wx = worldX(lon, size) + x - width / 2.0;
            double wy = worldY(lat, size) + y - height / 2.0;
            double n = Math.PI * (1 - 2 * wy / size);
            return new double[] { Math.toDegrees(Math.atan(Math.sinh(n))), wx / size * 360 - 180 };
        }

        void setZoom(float z) {
            zoom = Math.max(0, Math.min(17, z));
        }
    }

    /** One annotation: its params, where it is and whether it shows. */
    public static class Annotation {
        public final long id;
        public final long viewId;
        public final GLEngineJNI.TnMapAnnotationParams params;
        public final long graphicId;
        public boolean shown;
        public Integer screenX, screenY;
        long instanceId;

        Annotation(long id, long viewId, GLEngineJNI.TnMapAnnotationParams params, long graphicId) {
            this.id = id;
            this.viewId = viewId;
            this.params = params;
            this.graphicId = graphicId;
        }
    }

    public String dir;
    public final Map<Long, List<String>> loadedConfigs = new HashMap<>();
    public final Map<Long, View> views = new LinkedHashMap<>();
    public final Map<Long, Annotation> annotations = new LinkedHashMap<>();
    public final Set<Long> graphics = new HashSet<>();
    public final Set<Long> models = new HashSet<>();
    public final Map<String, JSONObject> shapes = new LinkedHashMap<>();
    public double[] vehicle;
    public boolean gpsAccuracyAnimation;
    public double gpsAccuracy;
    public int frames, builds;
    private TnMapClientSupportJNI clientSupport;
    private Annotation lastRemoved;

    /** The engine created last, or null. */
    public static synchronized ShadowGLEngineJNI latest() {
        return engines.isEmpty() ? null : engines.get(engines.size() - 1);
    }

    /** The view created last on this engine, or null. */
    public synchronized View view() {
        View last = null;
        for (View v : views.values()) {
            last = v;
        }
        return last;
    }

    /** This engine's client support, as the library gets it. */
    public TnMapClientSupportJNI clientSupport() {
        return GetClientSupport();
    }

    @Implementation
    protected static long GetDefaultEngineConfig() {
        return newId();
    }

    @Implementation
    protected static GLEngineJNI CreateMapEngine(long configId, String clientName) {
        GLEngineJNI engine = ReflectionHelpers.callConstructor(GLEngineJNI.class,
                ClassParameter.from(long.class, newId()), ClassParameter.from(long.class, newId()));
        ShadowGLEngineJNI shadow = Shadow.extract(engine);
        shadow.dir = clientName;
        synchronized (ShadowGLEngineJNI.class) {
            engines.add(shadow);
        }
        return engine;
    }

    @Implementation
    protected static void DestroyMapEngine(GLEngineJNI engineJNI) {
        synchronized (ShadowGLEngineJNI.class) {
            engines.remove((ShadowGLEngineJNI) Shadow.extract(engineJNI));
        }
    }

    @Implementation
    protected synchronized long GetDefaultConfig() {
        long id = newId();
        loadedConfigs.put(id, new ArrayList<String>());
        return id;
    }

    @Implementation
    protected synchronized boolean AddConfig(long configId, String name) {
        List<String> loaded = loadedConfigs.get(configId);
        try {
            new JSONObject(new String(Files.readAllBytes(new File(dir + name).toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return false;
        }
        if (loaded == null) {
            return false;
        }
        loaded.add(name);
        return true;
    }

    @Implementation
    protected synchronized void Notify(long viewId, int event) {
        View v = views.get(viewId);
        if (v != null) {
            v.events.add(event);
        }
    }

    @Implementation
    protected synchronized TnMapClientSupportJNI GetClientSupport() {
        if (clientSupport == null) {
            clientSupport = ReflectionHelpers.callConstructor(TnMapClientSupportJNI.class,
                    ClassParameter.from(long.class, newId()));
        }
        return clientSupport;
    }

    @Implementation
    protected synchronized void UpdateAndRender(float timeElapsedSeconds) {
        frames++;
    }

    @Implementation
    protected synchronized void Build() {
        builds++;
    }

    // ---- views and camera

    @Implementation
    protected synchronized long CreateView(long configId, int x, int y, int w, int h, float zoomLevel,
            float yFieldOfView, double lat, double lon) {
        View v = new View(newId(), configId);
        v.width = w;
        v.height = h;
        v.lat = lat;
        v.lon = lon;
        v.setZoom(zoomLevel);
        views.put(v.id, v);
        return v.id;
    }

    @Implementation
    protected synchronized boolean ResizeView(long viewId, int x, int y, int w, int h) {
        View v = views.get(viewId);
        if (v == null) {
            return false;
        }
        v.width = w;
        v.height = h;
        return true;
    }

    @Implementation
    protected synchronized boolean DeleteView(long viewId) {
        return views.remove(viewId) != null;
    }

    @Implementation
    protected synchronized boolean SetBool(long viewId, int p, boolean value) {
        View v = views.get(viewId);
        if (v == null || p < 0 || p >= v.flags.length) {
            return false;
        }
        v.flags[p] = value;
        return true;
    }

    @Implementation
    protected synchronized boolean GetBool(long viewId, int p, boolean[] value) {
        View v = views.get(viewId);
        if (v == null || p < 0 || p >= v.flags.length) {
            return false;
        }
        value[0] = v.flags[p];
        return true;
    }

    @Implementation
    protected synchronized boolean SetDouble(long viewId, int p, double value) {
        View v = views.get(viewId);
        if (v == null || p < 0 || p >= v.doubles.length) {
            return false;
        }
        v.doubles[p] = value;
        return true;
    }

    @Implementation
    protected synchronized boolean SetDoubleArray(long viewId, int p, GLEngineJNI.ZoomValuePair[] values) {
        View v = views.get(viewId);
        if (v == null) {
            return false;
        }
        v.doubleArrays.put(p, values);
        if (p == 6) {
            GLEngineJNI.ZoomValuePair nearest = null;
            for (GLEngineJNI.ZoomValuePair pair : values) {
                if (nearest == null || Math.abs(pair.zoomLevel - v.zoom) < Math.abs(nearest.zoomLevel - v.zoom)) {
                    nearest = pair;
                }
            }
            if (nearest != null) {
                v.declination = nearest.value;
            }
        }
        return true;
    }

    @Implementation
    protected synchronized boolean SetTransitionTime(long viewId, float seconds) {
        View v = views.get(viewId);
        if (v == null) {
            return false;
        }
        v.transitionTime = seconds;
        return true;
    }

    @Implementation
    protected synchronized boolean SetRenderingMode(long viewId, int mode) {
        View v = views.get(viewId);
        if (v == null) {
            return false;
        }
        v.renderingMode = mode;
        return true;
    }

    @Implementation
    protected synchronized boolean SetInteractionMode(long viewId, int mode) {
        View v = views.get(viewId);
        if (v == null) {
            return false;
        }
        v.interactionMode = mode;
        followVehicle();
        return true;
    }

    @Implementation
    protected synchronized boolean SetMultiTouchMode(long viewId, int mode) {
        View v = views.get(viewId);
        if (v == null) {
            return false;
        }
        v.multiTouchMode = mode;
        return true;
    }

    @Implementation
    protected synchronized void EnableRasterType(long viewId, int rasterType) {
        View v = views.get(viewId);
        if (v != null) {
            v.rasterType = rasterType;
        }
    }

    @Implementation
    protected synchronized boolean SetZoomLevel(long viewId, float zoomLevel) {
        View v = views.get(viewId);
        if (v == null) {
            return false;
        }
        v.setZoom(zoomLevel);
        return true;
    }

    @Implementation
    protected synchronized float GetZoomLevel(long viewId) {
        View v = views.get(viewId);
        return v == null ? -1 : v.zoom;
    }

    @Implementation
    protected synchronized boolean LookAt(long viewId, double latitude, double longitude, float zoomLevel) {
        View v = views.get(viewId);
        if (v == null) {
            return false;
        }
        v.lat = latitude;
        v.lon = longitude;
        return true;
    }

    @Implementation
    protected synchronized boolean CalcRegion(long viewId, double north, double west, double south, double east,
            int x, int y, int w, int h, float[] zoom, double[] camLat, double[] camLon, boolean calcZoomlevelFirst) {
        if (views.get(viewId) == null) {
            return false;
        }
        // normalised world extent (0..1) of the box, and the zoom at which it fills w x h
        double spanX = (east - west) / 360;
        double top = View.worldY(north, 1), bottom = View.worldY(south, 1);
        double normalZoom = Math.min(Math.log(w / 256.0 / spanX), Math.log(h / 256.0 / (bottom - top))) / Math.log(2);
        zoom[0] = (float) Math.max(0, Math.min(17, 17 - normalZoom));
        double n = Math.PI * (1 - (top + bottom));
        camLat[0] = Math.toDegrees(Math.atan(Math.sinh(n)));
        camLon[0] = (west + east) / 2;
        return true;
    }

    @Implementation
    protected synchronized boolean ShowRegion(long viewId, double north, double west, double south, double east,
            int x, int y, int w, int h) {
        View v = views.get(viewId);
        float[] zoom = new float[1];
        double[] lat = new double[1], lon = new double[1];
        if (v == null || !CalcRegion(viewId, north, west, south, east, x, y, w, h, zoom, lat, lon, false)) {
            return false;
        }
        // the box's centre goes to the centre of the rectangle (x, y, w, h) of the view
        v.setZoom(zoom[0]);
        v.lat = lat[0];
        v.lon = lon[0];
        double[] camera = v.toLatLon(v.width - (x + w / 2.0), v.height - (y + h / 2.0));
        v.lat = camera[0];
        v.lon = camera[1];
        return true;
    }

    @Implementation
    protected synchronized boolean ShowRegionForRoutes(long viewId, String[] routeNames, int x, int y, int w, int h) {
        // the engine is given no routes, so no named route exists
        return false;
    }

    @Implementation
    protected synchronized boolean GetLatLon(long viewId, int x, int y, GLEngineJNI.LatLonHeight latLon) {
        View v = views.get(viewId);
        if (v == null) {
            return false;
        }
        double[] ll = v.toLatLon(x, y);
        latLon.degreeLatitude = ll[0];
        latLon.degreeLongitude = ll[1];
        latLon.meterHeight = 0;
        return true;
    }

    @Implementation
    protected synchronized boolean WorldToViewport(long viewId, GLEngineJNI.LatLonHeight llh, GLEngineJNI.Point2d viewport) {
        View v = views.get(viewId);
        if (v == null) {
            return false;
        }
        double[] p = v.toScreen(llh.degreeLatitude, llh.degreeLongitude);
        viewport.x = p[0];
        viewport.y = v.height - p[1];
        long x = Math.round(p[0]), y = Math.round(p[1]);
        return x >= 0 && x <= v.width && y >= 0 && y <= v.height;
    }

    @Implementation
    protected synchronized boolean GetViewState(long viewId, GLEngineJNI.EngineState[] state) {
        View v = views.get(viewId);
        if (v == null) {
            return false;
        }
        double[] car = vehicle == null ? new double[3] : vehicle;
        state[0] = new GLEngineJNI.EngineState(v.lat, v.lon, 0, 0, 0, (float) v.declination, car[0], car[1],
                (float) car[2], v.zoom, Math.round(v.zoom), v.interactionMode, v.renderingMode, false, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, true, true, true, true);
        return true;
    }

    @Implementation
    protected synchronized boolean HandleTouchEvent(long viewId, long time, int event, int x, int y, float zoomLevel) {
        View v = views.get(viewId);
        if (v == null) {
            return false;
        }
        if (event == GLEngineJNI.eTouchEvent_Move) {
            // the map point under the last position follows the finger
            double[] camera = v.toLatLon(v.width / 2.0 - (x - v.touchX), v.height / 2.0 - (y - v.touchY));
            v.lat = camera[0];
            v.lon = camera[1];
        }
        v.touchX = x;
        v.touchY = y;
        return true;
    }

    @Implementation
    protected synchronized boolean HandleMultiTouchEvent(long viewId, long time, int event,
            GLEngineJNI.Point2f touch0, GLEngineJNI.Point2f touch1) {
        View v = views.get(viewId);
        if (v == null) {
            return false;
        }
        double distance = Math.hypot(touch1.x - touch0.x, touch1.y - touch0.y);
        if (event == GLEngineJNI.eTouchEvent_Begin) {
            v.pinchDistance = distance;
            v.pinchZoom = v.zoom;
        } else if (event == GLEngineJNI.eTouchEvent_Move && v.pinchDistance > 0 && distance > 0
                && (v.multiTouchMode == 0 || (v.multiTouchMode & GLEngineJNI.eMultiTouchMode_Zoom) != 0)) {
            v.setZoom((float) (v.pinchZoom - Math.log(distance / v.pinchDistance) / Math.log(2)));
        } else if (event == GLEngineJNI.eTouchEvent_End) {
            v.pinchDistance = 0;
        }
        return true;
    }

    @Implementation
    protected synchronized GLEngineJNI.TnBitmap GetBitmapSnapshot(int x, int y, int width, int height) {
        byte[] bytes = new byte[width * height * 4];
        for (int i = 0; i < bytes.length; i += 4) {
            bytes[i] = (byte) 0xE0;
            bytes[i + 1] = (byte) 0xD8;
            bytes[i + 2] = (byte) 0xC8;
            bytes[i + 3] = (byte) 0xFF;
        }
        return new GLEngineJNI.TnBitmap(bytes, width, height, GLEngineJNI.eColorFormat_RGBA);
    }

    // ---- annotations, models, shapes, vehicle, routes

    @Implementation
    protected synchronized long AddAnnotationGraphic(byte[] data, int w, int h) {
        if (data == null || data.length != w * h * 4) {
            return -1;
        }
        long id = newId();
        graphics.add(id);
        return id;
    }

    @Implementation
    protected synchronized boolean RemoveAnnotationGraphic(long textureId) {
        return graphics.remove(textureId);
    }

    @Implementation
    protected synchronized GLEngineJNI.TnMapAnnotationParams GetDefaultAnnotationParams(long viewId, String styleKey,
            int annotationType) {
        if (!views.containsKey(viewId)) {
            return null;
        }
        GLEngineJNI.TnMapAnnotationParams params = new GLEngineJNI.TnMapAnnotationParams();
        params.styleKey = styleKey;
        params.annotationType = annotationType;
        return params;
    }

    @Implementation
    protected synchronized long CreateAnnotation(long viewId, GLEngineJNI.TnMapAnnotationParams params,
            long graphicId, long instanceId) {
        if (!views.containsKey(viewId) || params == null) {
            return -1;
        }
        GLEngineJNI.TnMapAnnotationParams copy = new GLEngineJNI.TnMapAnnotationParams();
        try {
            for (Field field : GLEngineJNI.TnMapAnnotationParams.class.getFields()) {
                field.set(copy, field.get(params));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        Annotation a = new Annotation(newId(), viewId, copy, graphicId);
        a.instanceId = instanceId;
        a.shown = instanceId != 0 && lastRemoved != null && lastRemoved.viewId == viewId
                && lastRemoved.instanceId == instanceId && lastRemoved.shown;
        lastRemoved = null;
        annotations.put(a.id, a);
        return a.id;
    }

    private boolean show(long annotationId, boolean shown) {
        Annotation a = annotations.get(annotationId);
        if (a == null) {
            return false;
        }
        a.shown = shown;
        return true;
    }

    @Implementation
    protected synchronized boolean EnableAnnotation(long annotationId) {
        return show(annotationId, true);
    }

    @Implementation
    protected synchronized boolean UnhideAnnotation(long annotationId) {
        return show(annotationId, true);
    }

    @Implementation
    protected synchronized boolean DisableAnnotation(long annotationId) {
        return show(annotationId, false);
    }

    @Implementation
    protected synchronized boolean HideAnnotation(long annotationId) {
        return show(annotationId, false);
    }

    @Implementation
    protected synchronized boolean RemoveAnnotation(long viewId, long annotationId) {
        lastRemoved = annotations.remove(annotationId);
        return lastRemoved != null;
    }

    @Implementation
    protected synchronized boolean Reposition2DAnnotation(long annotationId, int x, int y, int width, int height) {
        Annotation a = annotations.get(annotationId);
        if (a == null) {
            return false;
        }
        a.screenX = x;
        a.screenY = y;
        return true;
    }

    @Implementation
    protected synchronized boolean EnableAnnotationLayer(long viewId, int layerId) {
        View v = views.get(viewId);
        if (v == null) {
            return false;
        }
        v.disabledLayers.remove(layerId);
        return true;
    }

    @Implementation
    protected synchronized boolean DisableAnnotationLayer(long viewId, int layerId) {
        View v = views.get(viewId);
        if (v == null) {
            return false;
        }
        v.disabledLayers.add(layerId);
        return true;
    }

    /** Screen point (top-left origin) where the annotation is anchored. */
    public synchronized double[] anchor(Annotation a) {
        if (a.screenX != null) {
            return new double[] { a.screenX, a.screenY };
        }
        return views.get(a.viewId).toScreen(a.params.degreeLatitude, a.params.degreeLongitude);
    }

    @Implementation
    protected synchronized GLEngineJNI.AnnotationSearchResult[] GetNearest(long viewId, int x, int y, float radius) {
        View v = views.get(viewId);
        if (v == null) {
            return null;
        }
        List<GLEngineJNI.AnnotationSearchResult> hits = new ArrayList<>();
        final Map<GLEngineJNI.AnnotationSearchResult, Double> distance = new HashMap<>();
        for (Annotation a : annotations.values()) {
            GLEngineJNI.TnMapAnnotationParams p = a.params;
            if (a.viewId != viewId || !a.shown || v.disabledLayers.contains(p.layer)) {
                continue;
            }
            double[] at = anchor(a);
            double left = at[0] - p.icon_x;
            double top = at[1] + p.icon_y - p.icon_h;
            if (x < left || x > left + p.icon_w || y < top || y > top + p.icon_h) {
                continue;
            }
            GLEngineJNI.AnnotationSearchResult hit = new GLEngineJNI.AnnotationSearchResult(0, 0, (float) (x - left),
                    (float) (y - top), (float) (x - left), (float) (y - top), p.layer, a.id,
                    new GLEngineJNI.AnnotationSearchResult.LatLonPickable(p.degreeLatitude, p.degreeLongitude, a.id));
            distance.put(hit, Math.hypot(x - at[0], y - at[1]));
            hits.add(hit);
        }
        hits.sort((a, b) -> Double.compare(distance.get(a), distance.get(b)));
        return hits.toArray(new GLEngineJNI.AnnotationSearchResult[0]);
    }

    @Implementation
    protected synchronized long AddModel(String uri) {
        if (uri == null || uri.isEmpty()) {
            return -1;
        }
        long id = newId();
        models.add(id);
        return id;
    }

    @Implementation
    protected synchronized long AddModel(byte[] data, int length) {
        return data == null || data.length == 0 ? -1 : AddModel("bytes");
    }

    @Implementation
    protected synchronized boolean RemoveModel(long modelId) {
        return models.remove(modelId);
    }

    @Implementation
    protected synchronized long AddModelAnnotation(long viewId, int layerId, long modelId, double latitude,
            double longitude, double altitude) {
        if (!models.contains(modelId) || !views.containsKey(viewId)) {
            return -1;
        }
        GLEngineJNI.TnMapAnnotationParams params = new GLEngineJNI.TnMapAnnotationParams();
        params.SetAnnotationLayer(layerId).SetLatitudeLongitude(latitude, longitude, altitude);
        Annotation a = new Annotation(newId(), viewId, params, modelId);
        annotations.put(a.id, a);
        return a.id;
    }

    @Implementation
    protected synchronized void SetVehiclePosition(double latitude, double longitude, float heading, int mode) {
        vehicle = new double[] { latitude, longitude, heading };
        followVehicle();
    }

    /** Views in interaction mode 2 (follow vehicle) keep the vehicle at their centre. */
    private void followVehicle() {
        for (View v : views.values()) {
            if (vehicle != null && v.interactionMode == GLEngineJNI.eInteractionMode_FollowVehicle) {
                v.lat = vehicle[0];
                v.lon = vehicle[1];
            }
        }
    }

    @Implementation
    protected synchronized void SetGPSAccuracyAnimation(boolean random, double accuracy) {
        gpsAccuracyAnimation = random;
        gpsAccuracy = accuracy;
    }

    @Implementation
    protected synchronized String AddShapeModel(long viewId, String json) {
        try {
            JSONObject overlay = new JSONObject(json);
            JSONArray list = overlay.getJSONArray("shapes");
            for (int i = 0; i < list.length(); i++) {
                JSONObject shape = list.getJSONObject(i);
                shape.getInt("type");
                shape.getJSONObject("attribute");
                shape.getJSONArray("path");
            }
            JSONObject id = new JSONObject().put("modelId", newId()).put("canvasId", newId());
            shapes.put(id.toString(), overlay);
            return id.toString();
        } catch (Exception e) {
            return null;
        }
    }

    @Implementation
    protected synchronized boolean RemoveShapeModel(long viewId, String json) {
        try {
            JSONObject id = new JSONObject(json);
            return shapes.remove(new JSONObject().put("modelId", id.getLong("modelId"))
                    .put("canvasId", id.getLong("canvasId")).toString()) != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected synchronized boolean EnableTurnArrow(long viewId, int arrowIndex) {
        View v = views.get(viewId);
        if (v == null) {
            return false;
        }
        v.turnArrows.add(arrowIndex);
        return true;
    }

    @Implementation
    protected synchronized boolean DisableTurnArrow(long viewId, int arrowIndex) {
        View v = views.get(viewId);
        if (v == null) {
            return false;
        }
        v.turnArrows.remove(arrowIndex);
        return true;
    }

    @Implementation
    protected synchronized boolean DisableAllTurnArrows(long viewId) {
        View v = views.get(viewId);
        if (v == null) {
            return false;
        }
        v.turnArrows.clear();
        return true;
    }
}
