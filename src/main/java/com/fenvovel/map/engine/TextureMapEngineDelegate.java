package com.fenvovel.map.engine;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;
import android.view.Gravity;

import com.fenvovel.app.android.jni.GLEngineJNI;
import com.fenvovel.app.android.jni.TnMapClientSupportJNI;
import com.fenvovel.mapkit.Annotation;
import com.fenvovel.mapkit.AuthenticationTask;
import com.fenvovel.mapkit.MapViewEventListener;
import com.fenvovel.mapkit.Overlay;
import com.fenvovel.mapkit.OverlayId;
import com.fenvovel.mapkit.TextureMapView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Package-private. Each instance holds at most one engine and one view, tracked by engine and
 * viewId, where a viewId of 0 means no view.
 */
class TextureMapEngineDelegate {
    /**
     * Center used only when createView builds a new view. When it is null the view is created at
     * latitude 0, longitude 0.
     */
    private Location initLocation;
    /**
     * After a new view is created, this location is looked at on its own, or it bounds a region
     * together with secondLocation and rect.
     */
    private Location lastKnownLocation;
    private Location secondLocation;
    /**
     * Screen area for that region. createView writes the view width or height into a non-positive
     * right or bottom, which changes this object in place.
     */
    private Rect rect;
    /**
     * Handle returned by GetDefaultConfig in createEngine. Every AddConfig call in this class
     * appends a file to it, and that handle is passed to CreateView.
     */
    private long viewConfig;
    /**
     * Engine view handle. A value of 0 makes createView build a new view; any other value makes it
     * only resize.
     */
    private long viewId;
    private GLEngineJNI engine;
    /**
     * Each annotation id below uses -1 to mean none has been created yet. createView, setVehicle2D
     * and setVehicle3D fill them in.
     */
    private long spriteVehicleAnnotationId = -1;
    private long modelVehicleAnnotationId = -1;
    private long copyrightAnnotationId = -1;
    private long fenvovel_copyrightAnnotationId = -1;
    /**
     * Handle of the loaded 3D vehicle model. Both setVehicle3D overloads remove it before adding a
     * new one, so only one model is held.
     */
    private long modelId = -1;
    /**
     * Annotations made by addAnnotation with refresh false and by setVehicle2D. Highlighting,
     * lookup and removal search this list in order, and getAnnotations hands out the list itself.
     */
    private ArrayList<Annotation> annotations = new ArrayList<Annotation>();
    private GLMapTextureView.MapColor mapColor = GLMapTextureView.MapColor.day;
    /**
     * Name of the color config file added last. setMapColor skips reloading when the requested
     * file equals it, and showMapLayer sets it to the satellite file.
     */
    private String lastColorConfigFile;
    /**
     * Bounds of the turn route. Double.MIN_VALUE marks a side with no value, and
     * isTurnRouteBoundValid requires all four sides to differ from it.
     */
    private double turnRouteNorthLat = Double.MIN_VALUE;
    private double turnRouteSouthLat = Double.MIN_VALUE;
    private double turnRouteEastLon = Double.MIN_VALUE;
    private double turnRouteWestLon = Double.MIN_VALUE;
    private int initZoomLevel;
    private double initDeclination;
    private String initCarModel;
    /**
     * Stored choice only. The engine receives it when enableMultiTouchMode is called, and reset
     * sets it back to PAN_AND_ZOOM.
     */
    TextureMapView.TouchMode multiTouchMode = TextureMapView.TouchMode.PAN_AND_ZOOM;
    private boolean copyrightNoticeReady = false;
    private int copyrightNoticeX = 0;
    private int copyrightNoticeY = 0;
    private int copyrightLogoX = 0;
    private int copyrightLogoY = 0;

    public long getSpriteVehicleAnnotationId() {
        return spriteVehicleAnnotationId;
    }

    public long getModelVehicleAnnotationId() {
        return modelVehicleAnnotationId;
    }

    public GLEngineJNI getEngine() {
        return engine;
    }

    public void initEngine() {
        engine.GetClientSupport();
    }

    public void setLastKnownLocation(Location location) {
        lastKnownLocation = location;
    }

    /**
     * Stores two locations and a screen rectangle for createView to frame. The objects are kept by
     * reference, and createView may write to rect.
     */
    public void setLastKnownLocation(Location lastKnownLocation, Location secondLocation, Rect rect) {
        this.lastKnownLocation = lastKnownLocation;
        this.secondLocation = secondLocation;
        this.rect = rect;
    }

    public Location getInitLocation() {
        return initLocation;
    }

    public void setInitLocation(Location initLocation) {
        this.initLocation = initLocation;
    }

    public void disableAnnotation(long annotationId) {
        engine.DisableAnnotation(annotationId);
    }

    public void enableAnnotation(long annotationId) {
        engine.EnableAnnotation(annotationId);
    }

    /**
     * Does nothing when an engine already exists, so repeated calls keep the first engine and its
     * config handle. The engine comes from MapEngineManager.
     */
    public void createEngine(Context context, boolean isGLE2) {
        if (engine != null) return;
        engine = MapEngineManager.getInstance().createEngine(context, isGLE2);
        viewConfig = engine.GetDefaultConfig();
    }

    /**
     * The view is deleted through the engine before the engine is destroyed. engine is then set to
     * null, so the null guards in the other methods turn them into no-ops.
     */
    public void destroyEngine() {
        if (engine == null) return;
        engine.DeleteView(viewId);
        GLEngineJNI.DestroyMapEngine(engine);
        engine = null;
        // The next createView builds a new view instead of resizing the deleted one.
        viewId = 0;
    }

    /**
     * The first call creates the view and later calls only resize it. DPI arrives as a scale
     * factor and is multiplied by 160 before it reaches CreateView.
     */
    public void createView(int w, int h, int screenWidth, int screenHeight, float DPI) {
        // With w = 1080 and h = 1920 the notice is placed at (920, 1900).
        copyrightNoticeX = w - 160;
        copyrightNoticeY = h - 20;
        // With a view already present, only the size and the two 2D annotations are updated, both
        // placed from the new size.
        if (viewId != 0) {
            engine.ResizeView(viewId, 0, 0, w, h);
            if (copyrightAnnotationId != -1) {
                engine.Reposition2DAnnotation(copyrightAnnotationId, copyrightNoticeX, copyrightNoticeY, 0, 0);
            }
            if (fenvovel_copyrightAnnotationId != -1) {
                GLEngineJNI.TnMapAnnotationParams fenvovel_copyright_param = engine.GetDefaultAnnotationParams(viewId,
                        "2d_annotations.fenvovel_copyright");
                // The logo's left edge is 24 pixels in, and its bottom sits 24 pixels above the
                // view bottom. With h = 1920 and an icon 40 high, y = 1920 - 24 - 40 = 1856.
                copyrightLogoX = 24;
                copyrightLogoY = h - 24 - fenvovel_copyright_param.GetIconHeight();
                engine.Reposition2DAnnotation(fenvovel_copyrightAnnotationId, copyrightLogoX, copyrightLogoY, 0, 0);
                Log.i("TextureMapEngDelegate", "CreateView:[0,0," + w + "," + h + "], copyrightNoticeRect:["
                        + copyrightNoticeX + "," + copyrightNoticeY + ",0,0], copyrightLogoRect["
                        + copyrightLogoX + "," + copyrightLogoY + ",0,0]");
            }
            return;
        }
        // Converts the factor to dots per inch, so 1.5 becomes 240 and 2.0 becomes 320. A zero or
        // negative result falls back to 160.
        DPI = 160.0f * DPI;
        if (DPI <= 0.0) DPI = 160;
        // Base, size and color configs are added to viewConfig here, before CreateView receives
        // that handle. The size file is chosen from the screen dimensions, not the view size.
        setAllMapConfigs(screenWidth, screenHeight);
        double lat = 0.0;
        double lon = 0.0;
        if (initLocation != null) {
            lat = initLocation.getLatitude();
            lon = initLocation.getLongitude();
        }
        viewId = engine.CreateView(viewConfig, 0, 0, w, h, DPI, 1, lat, lon);
        // Default view flags: the route is shown, while ADI, map scale and sky are hidden.
        engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowRoute, true);
        engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowADI, false);
        engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowMapScale, false);
        engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowSky, false);
        // Set traffic overlay default open
        engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowTrafficHighlight, true);
        engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowTrafficIncidents, true);
        // Map control default show traffic incidents and camera.
        engine.EnableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficIncident);
        engine.EnableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficCamera);
        engine.EnableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficSpeedTrap);
        if (AuthenticationTask.copyrightNotice == "") {
            copyrightNoticeReady = false;
        } else {
            String style = "2d_annotations.copyright";
            GLEngineJNI.TnMapAnnotationParams param = engine.GetDefaultAnnotationParams(viewId, style);
            param.SetAnnotationType(GLEngineJNI.ANNOTATION_2D);
            param.SetText(AuthenticationTask.copyrightNotice);
            param.SetRenderSize(16);
            // The annotation is created at 0,0 and then moved to the notice corner computed at the
            // top of this method.
            copyrightAnnotationId = engine.CreateAnnotation(viewId, param, 0, 0);
            engine.EnableAnnotation(copyrightAnnotationId);
            engine.Reposition2DAnnotation(copyrightAnnotationId, copyrightNoticeX, copyrightNoticeY, 0, 0);
            copyrightNoticeReady = true;
        }

        GLEngineJNI.TnMapAnnotationParams fenvovel_copyright_param = engine.GetDefaultAnnotationParams(viewId,
                "2d_annotations.fenvovel_copyright");
        fenvovel_copyright_param.SetAnnotationType(GLEngineJNI.ANNOTATION_2D);
        fenvovel_copyright_param.SetAlwaysVisible(true);
        fenvovel_copyrightAnnotationId = engine.CreateAnnotation(viewId, fenvovel_copyright_param, 0, 0);
        engine.EnableAnnotation(fenvovel_copyrightAnnotationId);
        copyrightLogoX = 24;
        copyrightLogoY = h - 24 - fenvovel_copyright_param.GetIconHeight();
        engine.Reposition2DAnnotation(fenvovel_copyrightAnnotationId, copyrightLogoX, copyrightLogoY, 0, 0);
        Log.i("TextureMapEngDelegate", "CreateView:[0,0," + w + "," + h + "], copyrightNoticeRect:["
                + copyrightNoticeX + "," + copyrightNoticeY + ",0,0], copyrightLogoRect["
                + copyrightLogoX + "," + copyrightLogoY + ",0,0]");

        // Reset map engine state after createView
        reset();
        // With two locations and a rect, their bounding box is framed: the larger latitude is
        // north and the smaller longitude is west. Example: (10, 20) and (12, 18) give north 12,
        // west 18, south 10, east 20.
        if (lastKnownLocation != null && secondLocation != null && rect != null) {
            // A non-positive right or bottom is replaced by the view width or height. This writes
            // into the stored Rect object.
            if (rect.right <= 0) {
                rect.right = w;
            }
            if (rect.bottom <= 0) {
                rect.bottom = h;
            }
            engine.ShowRegion(viewId, Math.max(lastKnownLocation.getLatitude(), secondLocation.getLatitude()),
                    Math.min(lastKnownLocation.getLongitude(), secondLocation.getLongitude()),
                    Math.min(lastKnownLocation.getLatitude(), secondLocation.getLatitude()),
                    Math.max(lastKnownLocation.getLongitude(), secondLocation.getLongitude()),
                    rect.left, rect.top, rect.width(), rect.height());
        } else if (lastKnownLocation != null) {
            // With only one location, the camera centers on it with a heading of 0.
            engine.LookAt(viewId, lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), 0);
        }
    }

    public void reposition2DAnnotation(int posX, int posY, int width, int height) {
        if (copyrightAnnotationId != -1) {
            engine.Reposition2DAnnotation(copyrightAnnotationId, posX, posY, width, height);
        }
    }

    /**
     * Returns false without an engine. The engine writes the flag into a one-element array, the
     * out-parameter form this class uses for all engine reads.
     */
    public Boolean getEngineBoolValue(int engBoolVal) {
        if (engine == null) {
            return false;
        }
        boolean[] value = new boolean[1];
        engine.GetBool(viewId, engBoolVal, value);
        return value[0];
    }

    public void setEngineBoolValue(int engBoolVal, boolean value) {
        if (engine == null) {
            return;
        }
        engine.SetBool(viewId, engBoolVal, value);
    }

    /**
     * viewId is zeroed even when there is no engine, so the next createView builds a new view.
     */
    public void deleteCurrentView() {
        if (viewId != 0) {
            if (engine != null) {
                engine.DeleteView(viewId);
            }
            viewId = 0;
        }
    }

    /* Used to set The time (in seconds) that various rendering state changes are interpolated over. */
    public void setTransitionTime(float seconds) {
        if (engine == null) return;
        engine.SetTransitionTime(viewId, seconds);
    }

    public void update(float seconds) {
        if (engine == null) return;

        if (!copyrightNoticeReady && AuthenticationTask.connStatus == MapViewEventListener.ConnectivityStatus.Authenticated) {
            if (AuthenticationTask.copyrightNotice != "") {
                if (copyrightAnnotationId != -1) {
                    // Removing the old annotation first keeps at most one notice annotation in the
                    // view.
                    engine.RemoveAnnotation(viewId, copyrightAnnotationId);
                    copyrightAnnotationId = -1;
                }
                String style = "2d_annotations.copyright";
                GLEngineJNI.TnMapAnnotationParams param = engine.GetDefaultAnnotationParams(viewId, style);
                param.SetAnnotationType(GLEngineJNI.ANNOTATION_2D);
                param.SetText(AuthenticationTask.copyrightNotice);
                param.SetRenderSize(16);
                copyrightAnnotationId = engine.CreateAnnotation(viewId, param, 0, 0);
                engine.EnableAnnotation(copyrightAnnotationId);
                engine.Reposition2DAnnotation(copyrightAnnotationId, copyrightNoticeX, copyrightNoticeY, 0,
                        0);
            }
            copyrightNoticeReady = true;
        }

        engine.UpdateAndRender(seconds);
    }

    public void build() {
        if (engine == null) return;
        engine.Build();
    }

    /**
     * Returns the view to its defaults with no interpolation: 2D north-up, pan-and-zoom stored as
     * the touch mode (not sent to the engine), and the route cleared. The transition time stays at
     * 0 for later calls that do not set one.
     */
    public void reset() {
        if (engine == null) return;
        engine.SetTransitionTime(viewId, 0.0f);
        engine.SetRenderingMode(viewId, GLEngineJNI.eRenderingMode_2DNorthUp);
        // Set multi-touch mode to Pan&Zoom
        setMultiTouchMode(TextureMapView.TouchMode.PAN_AND_ZOOM);
        // clear route
        clearRoute();
    }

    public boolean isOnRoad(double lat, double lon, int[] navSetting) {
        if (engine == null) return true;
        return false;
    }

    /**
     * Both URL pairs go to the client support object. Without an engine they are dropped, not kept
     * for later.
     */
    public void setServerUrl(String defaultVectorTileUrl, String vectorTileUrlParameterTemplate,
            String defaultTrafficTileUrl, String trafficTileUrlParameterTemplate) {
        if (engine != null) {
            engine.GetClientSupport().SetVectorURLProperties(defaultVectorTileUrl, vectorTileUrlParameterTemplate);
            engine.GetClientSupport().SetTrafficURLProperties(defaultTrafficTileUrl, trafficTileUrlParameterTemplate);
        }
    }

    /**
     * Animates over half a second to the location with a heading of 0. The 0.5 second transition
     * time stays set after the call.
     */
    public void moveTo(Location location) {
        if (engine == null) return;
        engine.SetTransitionTime(viewId, 0.5f);
        engine.LookAt(viewId, location.getLatitude(), location.getLongitude(), 0);
    }

    /**
     * Converts the public layer enum through MapEngineUtil. There is no null check, so the engine
     * and view must already exist.
     */
    public void enableTnMapLayer(Annotation.AnnotationLayer layer) {
        int layerEnum = MapEngineUtil.convertToAnnotationLayer(layer);
        engine.EnableAnnotationLayer(viewId, layerEnum);
    }

    public void disableTnMapLayer(Annotation.AnnotationLayer layer) {
        int layerEnum = MapEngineUtil.convertToAnnotationLayer(layer);
        engine.DisableAnnotationLayer(viewId, layerEnum);
    }

    /**
     * Applies all five overlay choices in one pass. Satellite adds config_SAT.json and notifies
     * the engine at once, while turning it off restores the day or night config through
     * setMapColor. The raster type is set last, to aerial or none.
     */
    public void showMapLayer(boolean showTrafficFlow, boolean showTrafficIncident, boolean showTrafficCameraOverlay, boolean showTrafficSpeedTrapOverlay,
            boolean showSatelliteOverlay) {
        if (engine == null) return;
        engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowTrafficHighlight, showTrafficFlow);
        engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowTrafficIncidents, showTrafficIncident);
        if (showTrafficIncident) {
            engine.EnableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficIncident);
        } else {
            engine.DisableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficIncident);
        }
        // Example: cameras on, speed traps off and incidents off leave the incidents flag on, the
        // camera layer enabled, and the speed-trap and incident layers disabled.
        if (showTrafficCameraOverlay || showTrafficSpeedTrapOverlay) {
            // The incidents flag is forced on whenever cameras or speed traps are requested,
            // overriding showTrafficIncident. Incidents then stay hidden only through their layer.
            engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowTrafficIncidents, true);
            if (showTrafficCameraOverlay) {
                engine.EnableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficCamera);
            } else {
                engine.DisableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficCamera);
            }
            if (showTrafficSpeedTrapOverlay) {
                engine.EnableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficSpeedTrap);
            } else {
                engine.DisableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficSpeedTrap);
            }
        } else {
            engine.DisableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficCamera);
            engine.DisableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficSpeedTrap);
        }
        // A transition time of 0 makes the satellite style apply without interpolation.
        if (showSatelliteOverlay) {
            engine.SetTransitionTime(viewId, 0);
            // Because lastColorConfigFile now names the satellite file, setMapColor will not match
            // it, so a later day or night choice reloads its own file.
            lastColorConfigFile = "config_SAT.json";
            engine.AddConfig(viewConfig, lastColorConfigFile);
            engine.Notify(viewId, GLEngineJNI.eEvent_NewConfig);
        } else {
            setMapColor(mapColor);
        }
        engine.EnableRasterType(viewId, showSatelliteOverlay ? GLEngineJNI.eRasterEnable_Aerial : GLEngineJNI.eRasterEnable_NONE);
    }

    /**
     * Sends the new-traffic event to the current view.
     */
    public void updateTraffic() {
        if (engine == null) return;
        engine.Notify(viewId, GLEngineJNI.eEvent_NewTraffic);
    }

    public void showTrafficFlow(boolean isShow) {
        if (engine == null) return;
        engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowTrafficHighlight, isShow);
    }

    public void showTrafficIncidents(boolean isShow) {
        if (engine == null) return;
        // The incidents flag is always turned on here because the camera and speed-trap layers
        // share it. Hiding incidents only disables the incident layer.
        engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowTrafficIncidents, true);
        if (isShow) {
            engine.EnableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficIncident);
        } else {
            engine.DisableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficIncident);
        }
    }

    /**
     * Follows the same shared-flag rule as showTrafficIncidents: the flag is set on and only the
     * camera layer is toggled.
     */
    public void showTrafficCameras(boolean isShow) {
        if (engine == null) return;
        engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowTrafficIncidents, true);
        if (isShow) {
            engine.EnableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficCamera);
        } else {
            engine.DisableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficCamera);
        }
    }

    public void showTrafficSpeedTraps(boolean isShow) {
        if (engine == null) return;
        engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowTrafficIncidents, true);
        if (isShow) {
            engine.EnableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficSpeedTrap);
        } else {
            engine.DisableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficSpeedTrap);
        }
    }

    public void showVehicle(boolean isVisible) {
        if (engine == null) return;
        // Show/hide current vehicle
        engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowCar, isVisible);
    }

    /**
     * There is no null check, so this needs an engine.
     */
    public void setRasterType(int type) {
        engine.EnableRasterType(viewId, type);
    }

    /**
     * Only stores the mode; enableMultiTouchMode is what sends it to the engine.
     */
    public void setMultiTouchMode(TextureMapView.TouchMode mode) {
        multiTouchMode = mode;
    }

    final public TextureMapView.TouchMode getMultiTouchMode() {
        return multiTouchMode;
    }

    /**
     * The public zoom value is converted with MapEngineUtil before the engine call. isAnimate
     * chooses a 0.5 or 0 second transition, which stays in effect afterwards.
     */
    public void setZoomLevel(float zoomLevel, boolean isAnimate) {
        if (engine == null) return;
        float engineZoomLevel = MapEngineUtil.toFenvovelZoomLevel(zoomLevel);
        if (isAnimate) {
            engine.SetTransitionTime(viewId, 0.5f);
        } else {
            engine.SetTransitionTime(viewId, 0.0f);
        }
        engine.SetZoomLevel(viewId, engineZoomLevel);
    }

    /**
     * Returns 0 without an engine. Otherwise the engine's zoom is converted back to the public
     * scale with MapEngineUtil.
     */
    public float getZoomLevel() {
        if (engine == null) return 0;
        float engineZoomLevel = engine.GetZoomLevel(viewId);
        return MapEngineUtil.toNormalZoomLevel(engineZoomLevel);
    }

    /**
     * Replaces any earlier 3D vehicle by removing its annotation and model, loading the file, and
     * attaching a model annotation on the vehicle layer. Returns the new annotation id, or -1
     * without an engine.
     */
    public long setVehicle3D(String filename) {
        if (engine == null) return -1;
        if (modelVehicleAnnotationId != -1) {
            engine.RemoveAnnotation(viewId, modelVehicleAnnotationId);
        }
        if (modelId != -1) {
            engine.RemoveModel(modelId);
        }
        modelId = engine.AddModel(filename);
        modelVehicleAnnotationId = engine.AddModelAnnotation(viewId, GLEngineJNI.eTnMapLayer_Vehicle, modelId, 0, 0, 0);
        return modelVehicleAnnotationId;
    }

    /**
     * Does the same replacement as the file overload but loads from bytes. Null or empty data
     * returns -1 and leaves the current model in place.
     */
    public long setVehicle3D(byte[] data) {
        if (engine == null) return -1;
        if (data == null || data.length == 0) return -1;
        if (modelVehicleAnnotationId != -1) {
            engine.RemoveAnnotation(viewId, modelVehicleAnnotationId);
        }
        if (modelId != -1) {
            engine.RemoveModel(modelId);
        }
        modelId = engine.AddModel(data, data.length);
        modelVehicleAnnotationId = engine.AddModelAnnotation(viewId, GLEngineJNI.eTnMapLayer_Vehicle, modelId, 0, 0, 0);
        return modelVehicleAnnotationId;
    }

    /**
     * Sets the ADI point, applies the render mode, then uses engineZL directly when it is above
     * -1, or otherwise shows regionBound. regionBound holds degrees times 100000, with top as
     * north and left as west: a top of 4512345 becomes latitude 45.12345.
     */
    public void showAdi(Location currentLocation, final GLMapTextureView.RenderMode mode, final float engineZL, final Rect regionBound, final int width,
            final int height) {
        if (engine == null) return;
        // set camera
        engine.SetDouble(viewId, GLEngineJNI.eParameterDouble_ADILatitude, currentLocation.getLatitude());
        engine.SetDouble(viewId, GLEngineJNI.eParameterDouble_ADILongitude, currentLocation.getLongitude());
        setRenderMode(mode);
        if (engineZL > -1) {
            engine.SetZoomLevel(viewId, engineZL);
        } else if (regionBound != null) {
            engine.ShowRegion(viewId, regionBound.top / 100000.0, regionBound.left / 100000.0,
                    regionBound.bottom / 100000.0, regionBound.right / 100000.0, 0, 0, width, height);
        }
    }

    /**
     * The mode change animates over 0.5 seconds, and that transition time stays set.
     */
    public void setInteractionMode(int mode) {
        if (engine == null) return;
        engine.SetTransitionTime(viewId, 0.5f);
        engine.SetInteractionMode(viewId, mode);
    }

    /**
     * Reads the view state through a one-element out array. Returns Invalid when there is no
     * engine.
     */
    public int getInteractionMode() {
        if (engine == null) return GLEngineJNI.eInteractionMode_Invalid;
        GLEngineJNI.EngineState[] tmpState = new GLEngineJNI.EngineState[1];
        engine.GetViewState(viewId, tmpState);
        // Invalid is returned when the engine reports no state.
        if (tmpState.length == 0 || tmpState[0] == null) return GLEngineJNI.eInteractionMode_Invalid;
        return tmpState[0].interactionMode;
    }

    public int getRenderMode() {
        // 2D north-up is the rendering mode reset() applies. It is returned when no state is
        // available.
        if (engine == null) return GLEngineJNI.eRenderingMode_2DNorthUp;
        GLEngineJNI.EngineState[] tmpState = new GLEngineJNI.EngineState[1];
        engine.GetViewState(viewId, tmpState);
        if (tmpState == null || tmpState[0] == null)
            return GLEngineJNI.eRenderingMode_2DNorthUp;
        return tmpState[0].renderMode;
    }

    public void setRenderMode(GLMapTextureView.RenderMode mode) {
        if (engine == null) return;
        // The vertical offset is reset to 0 on every mode change, and only m3dHeadingUp sets it to
        // -0.60.
        // Leaving 3D heading-up therefore always clears it.
        engine.SetDouble(viewId, GLEngineJNI.eParameterDouble_VerticalOffset, 0);
        switch (mode) {
        case m2dNorthUp:
            engine.SetRenderingMode(viewId, GLEngineJNI.eRenderingMode_2DNorthUp);
            break;
        case m2dHeadingUp:
            engine.SetRenderingMode(viewId, GLEngineJNI.eRenderingMode_2DHeadingUp);
            break;
        case m3dNorthUp:
            engine.SetRenderingMode(viewId, GLEngineJNI.eRenderingMode_3DNorthUp);
            break;
        case m3dHeadingUp:
            engine.SetDouble(viewId, GLEngineJNI.eParameterDouble_VerticalOffset, -0.60);
            engine.SetRenderingMode(viewId, GLEngineJNI.eRenderingMode_3DHeadingUp);
            break;
        }
    }

    /**
     * Sends position, bearing and accuracy to the engine, with accuracy truncated to an int, so
     * 12.7 becomes 12. Null input or no engine returns at once.
     */
    public void setVehicleLocation(Location currentLocation, boolean isShowAccuracy, boolean isCenterLocation) {
        if (engine == null || currentLocation == null) return;
        int accuracy = (int) currentLocation.getAccuracy();
        engine.SetVehiclePosition(currentLocation.getLatitude(), currentLocation.getLongitude(),
                currentLocation.getBearing(), accuracy);
        if (isShowAccuracy) {
            // Network fixes call SetGPSAccuracyAnimation(false, accuracy), and all other providers
            // call it with (true, 0).
            boolean isNetwork = LocationManager.NETWORK_PROVIDER
                    .equals(currentLocation.getProvider());
            engine.SetGPSAccuracyAnimation(!isNetwork, isNetwork ? accuracy : 0);
        } else {
            // Both flag values are given 0, which clears the value for each.
            engine.SetGPSAccuracyAnimation(true, 0);
            engine.SetGPSAccuracyAnimation(false, 0);
        }

        // Centering uses the fix's bearing as the heading and animates over 0.5 seconds.
        if (isCenterLocation) {
            engine.SetTransitionTime(viewId, 0.5f);
            engine.LookAt(viewId, currentLocation.getLatitude(), currentLocation.getLongitude(),
                    currentLocation.getBearing());
        }
    }

    /**
     * Sends one zoom and value pair as an array, with engZoomLevel already on the engine's scale.
     * When animated is false, the transition time already in effect is kept, not reset to 0.
     */
    public void setCameraDeclination(int engZoomLevel, double declination, boolean animated) {
        if (engine == null) return;
        GLEngineJNI.ZoomValuePair pair = new GLEngineJNI.ZoomValuePair();
        pair.zoomLevel = engZoomLevel;
        pair.value = declination;
        if (animated)
            engine.SetTransitionTime(viewId, 0.5f);
        engine.SetDoubleArray(viewId, GLEngineJNI.eParameterDouble_CameraDeclination3D, new GLEngineJNI.ZoomValuePair[] { pair });
    }

    /**
     * Needs an engine. Returns 0 when the engine reports no state.
     */
    public double getCameraDeclination() {
        GLEngineJNI.EngineState[] tmpState = new GLEngineJNI.EngineState[1];
        engine.GetViewState(viewId, tmpState);
        if (tmpState.length == 0 || tmpState[0] == null)
            return 0;
        return tmpState[0].cameraDeclination;
    }

    /**
     * Returns a new Location with provider "MapEngine" that holds only the camera latitude and
     * longitude, or null when the engine reports no state.
     */
    public Location getCameraLocation() {
        GLEngineJNI.EngineState[] tmpState = new GLEngineJNI.EngineState[1];
        engine.GetViewState(viewId, tmpState);
        if (tmpState.length == 0 || tmpState[0] == null)
            return null;
        Location loc = new Location("MapEngine");
        loc.setLatitude(tmpState[0].cameraLatitude);
        loc.setLongitude(tmpState[0].cameraLongitude);
        return loc;
    }

    /**
     * Uploads the bitmap as a graphic, builds a screen annotation on the vehicle layer at the
     * annotation's location, and records its id as spriteVehicleAnnotationId. An earlier sprite is
     * not removed by this method.
     */
    public long setVehicle2D(Annotation annotation) {
        if (engine == null) return -1;
        long graphicId = engine.AddAnnotationGraphic(annotation.toAnnotationData(), annotation.getBitmapWidth(),
                annotation.getBitmapHeight());

        // Annotation style
        String style = "screen_annotations.dot_screen_annotation";
        // get parameters
        GLEngineJNI.TnMapAnnotationParams param = engine.GetDefaultAnnotationParams(viewId, style);
        param.SetAnnotationType(GLEngineJNI.ANNOTATION_SCREEN);
        param.SetAnnotationLayer(GLEngineJNI.eTnMapLayer_Vehicle);
        param.SetLatitudeLongitude(annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude());

        // A width or height of -1 or below keeps the style's default icon size.
        if (annotation.getWidth() > -1) {
            param.SetIconWidth(annotation.getWidth());
        }
        if (annotation.getHeight() > -1) {
            param.SetIconHeight(annotation.getHeight());
        }
        int iconWidth = param.GetIconWidth();
        int iconHeight = param.GetIconHeight();
        // The anchor defaults to the icon center, which also covers alignments other than the
        // three handled. Example: a 40 by 30 icon aligned LEFT and TOP gets anchor (0, 30), and
        // RIGHT with BOTTOM gives (40, 0).
        int iconX = iconWidth / 2;
        int iconY = iconHeight / 2;
        switch (annotation.getHorizontalAlignment()) {
        case Gravity.CENTER:
            iconX = iconWidth / 2;
            break;
        case Gravity.LEFT:
            iconX = 0;
            break;
        case Gravity.RIGHT:
            iconX = iconWidth;
            break;
        }
        switch (annotation.getVerticalAlignment()) {
        case Gravity.CENTER:
            iconY = iconHeight / 2;
            break;
        case Gravity.TOP:
            iconY = iconHeight;
            break;
        case Gravity.BOTTOM:
            iconY = 0;
            break;
        }
        param.SetIconX(iconX);
        param.SetIconY(iconY);
        // Passes 0 as the last argument, where addAnnotation passes the annotation's hashCode.
        long annotationId = engine.CreateAnnotation(viewId, param, graphicId, 0);
        spriteVehicleAnnotationId = annotationId;
        annotation.setGraphicId(graphicId);
        annotation.setAnnotationId(annotationId);
        engine.EnableAnnotation(annotationId);
        // Added to annotations so that highlighting and removal find the sprite like any other
        // annotation.
        annotations.add(annotation);
        return annotationId;
    }

    public void setShowSky(boolean isShown) {
        if (engine == null) return;
        engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowSky, isShown);
    }

    public GLMapTextureView.MapColor getMapColor() {
        return mapColor;
    }

    /**
     * The color is stored even without an engine, so setAllMapConfigs applies it when a view is
     * created. Only day and night are listed, and any other value uses the day file. Nothing is
     * reloaded when the file matches the last one applied.
     */
    public void setMapColor(GLMapTextureView.MapColor color) {
        mapColor = color;
        if (engine == null) return;
        String configFile = "config_day.json";
        switch (color) {
        case day:
            configFile = "config_day.json";
            break;
        case night:
            configFile = "config_night.json";
            break;
        }
        if (configFile.equals(lastColorConfigFile))
            return;
        lastColorConfigFile = configFile;
        engine.AddConfig(viewConfig, configFile);
        engine.Notify(viewId, GLEngineJNI.eEvent_NewConfig);
    }

    /**
     * Sends a config-change event with no transition, then moves the zoom by 0.1 without
     * animation.
     */
    public void refreshMapData() {
        if (engine == null) return;
        engine.SetTransitionTime(viewId, 0.0f);
        engine.Notify(viewId, GLEngineJNI.eEvent_NewConfig);
        // just workaround, to force data refresh
        float zoomLevel = getZoomLevel();
        // Example: zoom 3.0 becomes 2.9, and 0.2 becomes 0.3.
        setZoomLevel(zoomLevel < 0.5f ? zoomLevel + 0.1f : zoomLevel - 0.1f, false);
    }

    /**
     * Translates the public touch event to the engine constant, with Begin as the starting value.
     * Returns the engine's handled flag, or false without an engine.
     */
    public boolean handleTouchEvent(MapViewEventListener.TouchEvent touchEvent, int posX, int posY,
            float pressure) {
        if (engine == null) return false;
        int event_type = GLEngineJNI.eTouchEvent_Begin;
        switch (touchEvent) {
        case Begin:
            event_type = GLEngineJNI.eTouchEvent_Begin;
            break;
        case Move:
            event_type = GLEngineJNI.eTouchEvent_Move;
            break;
        case End:
            event_type = GLEngineJNI.eTouchEvent_End;
            break;
        case Invalid:
            event_type = GLEngineJNI.eTouchEvent_Invalid;
            break;
        }
        // The event time is wall-clock milliseconds.
        return engine.HandleTouchEvent(viewId, System.currentTimeMillis(), event_type, posX, posY, pressure);
    }

    public GLEngineJNI.AnnotationSearchResult[] getNearest(int posX, int posY) {
        if (engine == null) return null;
        return engine.GetNearest(viewId, posX, posY, 0);
    }

    /**
     * Annotations are walked in list order, and for each one the results are searched from last to
     * first; the first match wins and gets onTouch with the point inside it. On Click the match is
     * highlighted and all others are cleared. Annotations needing refresh are recreated with
     * refresh true, so none is added to the list twice.
     */
    public Annotation setHighlightAnnotation(int posX, int posY, Annotation.TouchType touchType) {
        Annotation clickedAnnotation = null;
        int annX = 0, annY = 0;
        GLEngineJNI.AnnotationSearchResult[] searchResults = getNearest(posX, posY);
        if (searchResults == null) return null;
        for (Annotation annotation : annotations) {
            for (int i = searchResults.length - 1; i >= 0; --i) {
                if (searchResults[i].annotationId == annotation.getAnnotationId()) {
                    clickedAnnotation = annotation;
                    annX = (int) searchResults[i].insideX;
                    annY = (int) searchResults[i].insideY;
                    if(touchType == Annotation.TouchType.Click) {
                        annotation.setIsHighlight(true);
                    }
                    break;
                }
            }
            if (clickedAnnotation != null) break;
        }
        if(clickedAnnotation != null) {
            clickedAnnotation.onTouch(annX, annY, touchType);
        }
        // A touch that is not a Click leaves all highlight flags as they are, but the refresh
        // check still runs for each annotation.
        for (Annotation annotation : annotations) {
            if(touchType == Annotation.TouchType.Click &&
                    (clickedAnnotation == null || clickedAnnotation.getAnnotationId() != annotation.getAnnotationId() )) {
                annotation.setIsHighlight(false);
             }
            if (annotation.needRefresh()) {
                addAnnotation(annotation, true);
            }
        }
        return clickedAnnotation;
    }

    /**
     * Highlights the annotation with this id and clears every other one, then recreates any that
     * need a refresh. With isAutoMove the camera animates to the highlighted annotation.
     */
    public void setHighlightAnnotation(long annotationId, boolean isAutoMove) {
        for (Annotation annotation : annotations) {
            if (annotation.getAnnotationId() == annotationId) {
                annotation.setIsHighlight(true);
                if (isAutoMove) {
                    moveTo(annotation.getLocation());
                }
            } else {
                annotation.setIsHighlight(false);
            }
            if (annotation.needRefresh()) {
                addAnnotation(annotation, true);
            }
        }
    }

    /**
     * Returns the first highlighted annotation in list order, or Integer.MAX_VALUE when none is
     * highlighted.
     */
    public long getHighlightAnnotationId() {
        for (Annotation annotation : annotations) {
            if (annotation.isHighlight()) {
                return annotation.getAnnotationId();
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Collects traffic pickables within distance 0.5 of the point, then keeps the one with the
     * highest layer. For equal layers the first one collected wins, which is the last in search
     * order. Returns null when there are no results or no matches.
     */
    public GLEngineJNI.AnnotationSearchResult.TrafficPickable getClickedTrafficPickable(int posX, int posY) {
        GLEngineJNI.AnnotationSearchResult clickedAnnotation = null;
        GLEngineJNI.AnnotationSearchResult[] searchResults = getNearest(posX, posY);
        if (searchResults == null) return null;
        ArrayList<GLEngineJNI.AnnotationSearchResult> trafficPickableList = new ArrayList<GLEngineJNI.AnnotationSearchResult>();
        for (int i = searchResults.length - 1; i >= 0; --i) {
            if (searchResults[i].pickable instanceof GLEngineJNI.AnnotationSearchResult.TrafficPickable && searchResults[i].distance <= 0.5) {
                GLEngineJNI.AnnotationSearchResult.TrafficPickable pickable = (GLEngineJNI.AnnotationSearchResult.TrafficPickable) searchResults[i].pickable;
                if (pickable != null) {
                    trafficPickableList.add(searchResults[i]);
                }
            }
        }
        if (trafficPickableList.size() > 0) {
            clickedAnnotation = trafficPickableList.get(0);
            for (int i = 1; i < trafficPickableList.size(); i++) {
                if (clickedAnnotation.layer < trafficPickableList.get(i).layer) {
                    // Only show one incident, so chose the annotation which is more important.
                    // Traffic incident : Layer = 2
                    // Traffic speed cam : Layer = 3
                    // Traffic speed trap : Layer = 4
                    clickedAnnotation = trafficPickableList.get(i);
                }
            }
            return (GLEngineJNI.AnnotationSearchResult.TrafficPickable) clickedAnnotation.pickable;
        }

        return null;
    }

    /**
     * The id is serialized to JSON for the engine. A JSON error is printed and the removal is
     * skipped.
     */
    public void removeOverLay(OverlayId overlayId) {
        if (null == engine) {
            return;
        }
        try {
            engine.RemoveShapeModel(viewId, overlayId.toJson().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the overlay as JSON and parses the id the engine returns. A null reply or a JSON error
     * gives null.
     */
    public OverlayId addOverLay(Overlay overlay) {
        if (null == engine) {
            return null;
        }

        try {
            String overlayIdJsonStr = engine.AddShapeModel(viewId, overlay.toJsonObject().toString());
            if (null == overlayIdJsonStr) {
                return null;
            }
            return new OverlayId(new JSONObject(overlayIdJsonStr));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rebuilds the annotation: it removes the graphic and annotation under the stored ids, uploads
     * the bitmap again, and creates a new annotation from the layer, style and type mapped by
     * MapEngineUtil. refresh true means the object is already in annotations, so it is not added
     * again. Returns -1 without an engine.
     */
    public long addAnnotation(Annotation annotation, boolean refresh) {
        if (engine == null) return -1;
        // remove old annotation & graphic
        engine.RemoveAnnotationGraphic(annotation.getGraphicId());
        engine.RemoveAnnotation(viewId, annotation.getAnnotationId());

        // create new annotation & graphic
        long graphicId = engine.AddAnnotationGraphic(annotation.toAnnotationData(), annotation.getBitmapWidth(),
                annotation.getBitmapHeight());
        int width = annotation.getWidth();
        int height = annotation.getHeight();
        // build annotation layer first
        int layer = MapEngineUtil.convertToAnnotationLayer(annotation.getLayer());

        // build annotation style second
        String style = MapEngineUtil.convertToAnnotationStyle(annotation.getStyle());

        int type = MapEngineUtil.convertToAnnotationType(annotation.getType());

        // get parameters
        GLEngineJNI.TnMapAnnotationParams param = engine.GetDefaultAnnotationParams(viewId, style);
        param.SetAnnotationLayer(layer);
        param.SetAnnotationType(type);
        param.SetLatitudeLongitude(annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude());
        param.SetText(annotation.getPopupText());

        if (width > -1) param.SetIconWidth(width);
        if (height > -1) param.SetIconHeight(height);
        // A Screen2D annotation takes its anchor straight from getX and getY. Other types derive
        // it from alignment, with the same mapping as setVehicle2D.
        if (annotation.getType() == Annotation.AnnotationType.Screen2D) {
            param.SetIconX(annotation.getX());
            param.SetIconY(annotation.getY());
        } else {
            int iconWidth = param.GetIconWidth();
            int iconHeight = param.GetIconHeight();
            int iconX = iconWidth / 2;
            int iconY = iconHeight / 2;
            switch (annotation.getHorizontalAlignment()) {
            case Gravity.CENTER:
                iconX = iconWidth / 2;
                break;
            case Gravity.LEFT:
                iconX = 0;
                break;
            case Gravity.RIGHT:
                iconX = iconWidth;
                break;
            }
            switch (annotation.getVerticalAlignment()) {
            case Gravity.CENTER:
                iconY = iconHeight / 2;
                break;
            case Gravity.TOP:
                iconY = iconHeight;
                break;
            case Gravity.BOTTOM:
                iconY = 0;
                break;
            }

            param.SetIconX(iconX);
            param.SetIconY(iconY);
        }
        long annotationId = engine.CreateAnnotation(viewId, param, graphicId, annotation.hashCode());
        annotation.setGraphicId(graphicId);
        annotation.setAnnotationId(annotationId);
        if (!refresh){
            annotations.add(annotation);
        }
        return annotationId;
    }

    /**
     * Removes the graphic, the engine annotation and the list entry. Without an engine the list is
     * left unchanged.
     */
    public void removeAnnotation(Annotation annotation) {
        if (null != engine) {
            engine.RemoveAnnotationGraphic(annotation.getGraphicId());
            engine.RemoveAnnotation(viewId, annotation.getAnnotationId());
            annotations.remove(annotation);
        }
    }

    /**
     * Matches are collected into a separate list first, because removeAnnotation(Annotation)
     * removes from annotations, and removing while iterating it would fail with
     * ConcurrentModificationException.
     */
    public void removeAnnotation(long annotationId) {
        if (engine == null) return;

        ArrayList<Annotation> list = new ArrayList<Annotation>();
        for (Annotation ann : annotations) {
            if (ann.getAnnotationId() == annotationId) {
                list.add(ann);
            }
        }
        // An unknown id returns here, leaving spriteVehicleAnnotationId as it is.
        if (list.isEmpty()) return;
        for (Annotation ann : list) {
            removeAnnotation(ann);
        }
        list.clear();
        if (annotationId == spriteVehicleAnnotationId) spriteVehicleAnnotationId = -1;
    }

    /**
     * Removes each listed annotation from the engine, then empties the list.
     * spriteVehicleAnnotationId keeps its old value.
     */
    public void removeAllAnnotation() {
        if (engine == null) return;
        for (Annotation annotation : annotations) {
            engine.RemoveAnnotationGraphic(annotation.getGraphicId());
            engine.RemoveAnnotation(viewId, annotation.getAnnotationId());
        }
        annotations.clear();
    }

    public ArrayList<Annotation> getAnnotations() {
        return annotations;
    }

    /**
     * Every turn arrow is disabled first, so only the arrow for remainSegmentCount ends up shown.
     */
    public void showTurnArrow(int remainSegmentCount) {
        if (engine == null) return;
        engine.DisableAllTurnArrows(viewId);
        engine.EnableTurnArrow(viewId, remainSegmentCount);
    }

    /**
     * Disables every arrow, then the given one as well.
     */
    public void hideTurnArrow(int remainSegmentCount) {
        if (engine == null) return;
        engine.DisableAllTurnArrows(viewId);
        engine.DisableTurnArrow(viewId, remainSegmentCount);
    }

    private void resetTurnRouteBound() {
        turnRouteNorthLat = Double.MIN_VALUE;
        turnRouteSouthLat = Double.MIN_VALUE;
        turnRouteEastLon = Double.MIN_VALUE;
        turnRouteWestLon = Double.MIN_VALUE;
    }

    private void fillTurnRouteBound(Location location) {
        if (turnRouteNorthLat == Double.MIN_VALUE) {
            turnRouteNorthLat = location.getLatitude();
        } else {
            turnRouteNorthLat = Math.max(turnRouteNorthLat, location.getLatitude());
        }
        if (turnRouteSouthLat == Double.MIN_VALUE) {
            turnRouteSouthLat = location.getLatitude();
        } else {
            turnRouteSouthLat = Math.min(turnRouteSouthLat, location.getLatitude());
        }
        if (turnRouteEastLon == Double.MIN_VALUE) {
            turnRouteEastLon = location.getLongitude();
        } else {
            turnRouteEastLon = Math.max(turnRouteEastLon, location.getLongitude());
        }
        if (turnRouteWestLon == Double.MIN_VALUE) {
            turnRouteWestLon = location.getLongitude();
        } else {
            turnRouteWestLon = Math.min(turnRouteWestLon, location.getLongitude());
        }
    }

    /**
     * Each bound starts as Double.MIN_VALUE, so this stays false until all four sides have been
     * given a value.
     */
    public boolean isTurnRouteBoundValid() {
        return turnRouteNorthLat != Double.MIN_VALUE && turnRouteSouthLat != Double.MIN_VALUE
                && turnRouteEastLon != Double.MIN_VALUE && turnRouteWestLon != Double.MIN_VALUE;
    }

    /**
     * Frames the route named "default" over the given screen area, animated over 0.5 seconds.
     * Needs an engine.
     */
    public void showTurnRouteSummary(int screenWidth, int screenHeight) {
        engine.SetTransitionTime(viewId, 0.5f);
        engine.ShowRegionForRoutes(viewId, new String[] { "default" }, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Fits the stored turn-route bounds into width by height and applies only the resulting zoom,
     * with a 0.5 second transition. The computed center is not used.
     */
    public void setTurnRouteZoomLevel(int width, int height) {
        float[] zoomLevel = new float[1];
        double[] lookAtLatitude = new double[1];
        double[] lookAtLongitude = new double[1];
        calculateRegion(turnRouteNorthLat, turnRouteWestLon, turnRouteSouthLat, turnRouteEastLon, width, height,
                zoomLevel, lookAtLatitude, lookAtLongitude);
        engine.SetTransitionTime(viewId, 0.5f);
        engine.SetZoomLevel(viewId, zoomLevel[0]);
    }

    /**
     * Clears route data through client support, then sends the new-route event to the view.
     */
    public void clearRoute() {
        if (engine == null) return;
        TnMapClientSupportJNI clientSupport = engine.GetClientSupport();
        clientSupport.SetRouteClear();
        engine.Notify(viewId, GLEngineJNI.eEvent_NewRoute);
    }

    /**
     * The results are written into the three one-element arrays. Without an engine the arrays are
     * left untouched.
     */
    public void calculateRegion(double northLatitude, double westLongitude, double southLatitude,
            double eastLongitude, int width, int height, float[] zoomLevel, double[] lookAtLatitude, double[] lookAtLongitude) {
        if (engine == null)
            return;
        engine.CalcRegion(viewId, northLatitude, westLongitude, southLatitude, eastLongitude, 0, 0, width, height, zoomLevel,
                lookAtLatitude, lookAtLongitude);
    }

    /**
     * result needs at least three elements: latitude, longitude and height in meters are written
     * to indexes 0, 1 and 2.
     */
    public void getLatLon(int posX, int posY, double result[]) {
        if (engine == null) return;
        GLEngineJNI.LatLonHeight latlonInfo = new GLEngineJNI.LatLonHeight(result[0], result[0], result[0]);
        engine.GetLatLon(viewId, posX, posY, latlonInfo);
        result[0] = latlonInfo.degreeLatitude;
        result[1] = latlonInfo.degreeLongitude;
        result[2] = latlonInfo.meterHeight;
    }

    /**
     * Returns the raw bytes of the snapshot bitmap, or null without an engine.
     */
    public byte[] getBitmapSnapshot(int x, int y, int width, int height) {
        if (engine == null)
            return null;
        GLEngineJNI.TnBitmap bitmap = engine.GetBitmapSnapshot(x, y, width, height);
        return bitmap.bytes;
    }

    public void showRegion(double northLatitude, double westLongitude, double southLatitude,
            double eastLongitude, int topLeftX, int topLeftY, int width, int height) {
        if (engine == null)
            return;
        engine.ShowRegion(viewId, northLatitude, westLongitude, southLatitude, eastLongitude,
                topLeftX, topLeftY, width, height);
    }

    private String getRouteStyle(int routeId, boolean isSelected, GLMapTextureView.RouteRenderStyle style) {
        switch (routeId) {
        case 0:
            if (style == GLMapTextureView.RouteRenderStyle.routeSummary)
                return "default";
            else if (style == GLMapTextureView.RouteRenderStyle.routeAlternate)
                return isSelected ? "routeB" : "trafficAlternateRoute";
            else
                return isSelected ? "routeABold" : "routeA";
        case 1:
            if (style == GLMapTextureView.RouteRenderStyle.routeAlternate)
                return isSelected ? "routeB" : "trafficAlternateRoute";
            else
                return isSelected ? "routeBBold" : "routeB";
        case 2:
            return isSelected ? "routeCBold" : "routeC";
        default:
            return "routeA";
        }
    }

    /**
     * Adds three base configs and a size config chosen from the longer screen side, then the color
     * config. Example: 1080 by 1920 has a longest side of 1920, which is above 1080, so
     * config_xlarge.json is used; 720 by 960 gets config_medium.json.
     */
    private void setAllMapConfigs(int width, int height) {
        if (engine == null) return;
        engine.AddConfig(viewConfig, "config_default.json");
        engine.AddConfig(viewConfig, "config_map_view.json");
        engine.AddConfig(viewConfig, "data_bias.json");
        int maxLen = width > height ? width : height;
        String configSize = "config_xlarge.json";
        if (maxLen <= 400)
            configSize = "config_tiny.json";
        else if (maxLen <= 480)
            configSize = "config_small.json";
        else if (maxLen <= 960)
            configSize = "config_medium.json";
        else if (maxLen <= 1080)
            configSize = "config_large.json";
        engine.AddConfig(viewConfig, configSize);
        // Runs before CreateView while viewId is still 0. The color file is added only when it
        // differs from lastColorConfigFile.
        setMapColor(mapColor);
    }

    /**
     * Two-pointer form of handleTouchEvent with the same event mapping. The integer positions are
     * wrapped in Point2f values.
     */
    public boolean handleMultiTouchEvent(MapViewEventListener.TouchEvent touchEvent, int pointerPosX1, int pointerPosY1, int pointerPosX2,
            int pointerPosY2) {
        if (engine == null) return false;
        int event_type = GLEngineJNI.eTouchEvent_Begin;
        switch (touchEvent) {
        case Begin:
            event_type = GLEngineJNI.eTouchEvent_Begin;
            break;
        case Move:
            event_type = GLEngineJNI.eTouchEvent_Move;
            break;
        case End:
            event_type = GLEngineJNI.eTouchEvent_End;
            break;
        case Invalid:
            event_type = GLEngineJNI.eTouchEvent_Invalid;
            break;
        }
        GLEngineJNI.Point2f pointerPos1 = new GLEngineJNI.Point2f(pointerPosX1, pointerPosY1);
        GLEngineJNI.Point2f pointerPos2 = new GLEngineJNI.Point2f(pointerPosX2, pointerPosY2);
        return engine.HandleMultiTouchEvent(viewId, System.currentTimeMillis(), event_type, pointerPos1, pointerPos2);
    }

    /**
     * Sends the stored multiTouchMode to the engine, with one engine constant for each TouchMode
     * value.
     */
    void enableMultiTouchMode() {
        if (engine == null) return;
        switch (multiTouchMode) {
        case PAN_AND_ZOOM_AND_ROTATE:
            engine.SetMultiTouchMode(viewId, GLEngineJNI.eMultiTouchMode_PanAndZoomAndRotate);
            break;
        case PAN:
            engine.SetMultiTouchMode(viewId, GLEngineJNI.eMultiTouchMode_Pan);
            break;
        case INVALID:
            engine.SetMultiTouchMode(viewId, GLEngineJNI.eMultiTouchMode_Invalid);
            break;
        case PAN_AND_ZOOM:
            engine.SetMultiTouchMode(viewId, GLEngineJNI.eMultiTouchMode_PanAndZoom);
            break;
        case ZOOM:
            engine.SetMultiTouchMode(viewId, GLEngineJNI.eMultiTouchMode_Zoom);
            break;
        case ROTATE:
            engine.SetMultiTouchMode(viewId, GLEngineJNI.eMultiTouchMode_Rotate);
            break;
        case TILT:
            engine.SetMultiTouchMode(viewId, GLEngineJNI.eMultiTouchMode_Tilt);
            break;
        case AUTO:
            engine.SetMultiTouchMode(viewId, GLEngineJNI.eMultiTouchMode_Auto);
            break;
        }
    }

    /**
     * Leaves multiTouchMode unchanged, so a later enableMultiTouchMode restores the stored mode.
     */
    void disableMultiTouchMode() {
        if (engine == null) return;
        // fall back to pan only
        engine.SetMultiTouchMode(viewId, GLEngineJNI.eMultiTouchMode_Pan);
    }
    
    /**
     * Returns the engine's result, or false without an engine.
     */
    public boolean hideAnnotation(Annotation annotation) {
        if (engine == null)
            return false;
        else
            return engine.HideAnnotation(annotation.getAnnotationId());
    }

    public boolean unHideAnnotation(Annotation annotation) {
        if (engine == null)
            return false;
        else
            return engine.UnhideAnnotation(annotation.getAnnotationId());
    }

    /**
     * Adds the file to the shared config and notifies the view. Unlike setMapColor, this does not
     * update lastColorConfigFile.
     */
    public void loadConfigurationAndNotify(String configPath) {
        if (engine == null) {
            return;
        }
        engine.AddConfig(viewConfig, configPath);
        engine.Notify(viewId, GLEngineJNI.eEvent_NewConfig);
    }

    /**
     * All files are added before a single new-config event is sent to the view.
     */
    public void loadConfigurationsAndNotify(ArrayList<String> configPaths) {
        if (engine == null)
            return;
        for (String path : configPaths) {
            engine.AddConfig(viewConfig, path);
        }
        engine.Notify(viewId, GLEngineJNI.eEvent_NewConfig);
    }
    
    /**
     * Active means animating or a scene that is not yet complete. Returns false when there is no
     * engine or the engine reports no state.
     */
    public boolean isEngineStateActive() {
        if (engine == null)
            return false;
        GLEngineJNI.EngineState[] engineState = new GLEngineJNI.EngineState[1];
        if (engine.GetViewState(viewId, engineState)) {
            return engineState[0].isAnimating || !engineState[0].sceneComplete;
        }
        return false;

    }
    
    public boolean isAnimating() {
        if (engine == null)
            return false;
        GLEngineJNI.EngineState[] engineState = new GLEngineJNI.EngineState[1];
        if (engine.GetViewState(viewId, engineState)) {
            return engineState[0].isAnimating;
        }
        return false;

    }

    /**
     * Projects the location, including its altitude, into view coordinates and truncates each one
     * to an int. Pass a two-element array to receive the point. Returns the engine's result, or
     * false without an engine.
     */
    public boolean worldToViewPort(Location loc, int[] screen_points) {
        if (engine != null) {
            GLEngineJNI.LatLonHeight llh = new GLEngineJNI.LatLonHeight(loc.getLatitude(), loc.getLongitude(), loc.getAltitude());
            GLEngineJNI.Point2d screen_point = new GLEngineJNI.Point2d(0, 0);
            boolean ret = engine.WorldToViewport(viewId, llh, screen_point);
            if (screen_points == null)
                screen_points = new int[2];
            screen_points[0] = (int) screen_point.x;
            screen_points[1] = (int) screen_point.y;
            return ret;
        }
        return false;
    }
}
