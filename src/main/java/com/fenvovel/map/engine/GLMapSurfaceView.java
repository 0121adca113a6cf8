/*
 * Hosts the map engine inside an Android GLSurfaceView and forwards map calls to a
 * MapEngineDelegate. One of the init overloads must run first. It creates the delegate, picks an
 * OpenGL ES 1 or 2 context from what the device reports, builds the MapUiEventDelegate that
 * handles touches, popups and toasts, and installs a MapRenderer that receives both delegates.
 * Most calls that change the map are wrapped in queueEvent, so they run later on the GL render
 * thread in the order they were made. Getters, calls that return an id or flag, and a few setters
 * go to the delegate at once on the caller's thread. Popup work is posted to the UI thread, and
 * the lifecycle callbacks stop, pause or resume the renderer.
 */
package com.fenvovel.map.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Rect;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import com.fenvovel.app.android.jni.GLEngineJNI;
import com.fenvovel.mapkit.Annotation;
import com.fenvovel.mapkit.AuthenticationTask;
import com.fenvovel.mapkit.MapView;
import com.fenvovel.mapkit.MapViewEventListener;
import com.fenvovel.mapkit.Overlay;
import com.fenvovel.mapkit.OverlayId;
import com.fenvovel.mapkit.Popup;

import java.util.ArrayList;

/**
 * A wrapper for a glsurfaceview. Passes the map calls on to the map engine delegate.
 */
public class GLMapSurfaceView extends GLSurfaceView {

    // Render mode
    public enum RenderMode {

        /**
         * 3D north up render mode.
         */
        m3dNorthUp,

        /**
         * 3D cruise render mode.
         */
        m3dHeadingUp,

        /**
         * 2D north up render mode.
         */
        m2dNorthUp,

        /**
         * 2D cruise render mode.
         */
        m2dHeadingUp,
    }

    // RouteRenderStyle
    public enum RouteRenderStyle {

        /**
         * Route planning point mode.
         */
        routePlanning,

        /**
         * Route summary mode.
         */
        routeSummary,

        /**
         * Route alternate mode.
         */
        routeAlternate,
    }

    /**
     * map color enum.
     */
    public enum MapColor {

        /**
         * day map color.
         */
        day,

        /**
         * night map color.
         */
        night
    }

    public enum TouchEvent {
        invalid, begin, move, end
    }

    // the map renderer.
    private MapRenderer mapRenderer;

    /**
     * When true, onTouchEvent hands every event straight to the base view and skips map handling;
     * disableTouch also turns long clicks off.
     */
    private boolean touchDisabled;

    // the mapEngineDelegate, where all of the map functionality resides.
    private MapEngineDelegate mapEngineDelegate;

    /**
     * Created in initDelegate from this view and the engine delegate. It is asked for the
     * registered popup and toast, and gets the first chance at touch events.
     */
    private MapUiEventDelegate mapUiEventDelegate;

    // index of the segment whose turn arrow is shown, -1 when none is shown.
    private int lastTurnArrowSegmentIndex = -1;

    /**
     * Only stored and returned by this class; it is set by an init overload or by setMapListener.
     */
    private MapViewEventListener mapListener;

	/**
	 * Stays Integer.MIN_VALUE until an init overload runs; package code reads it through
	 * getBlankLayerViewId.
	 */
	private int blankLayerViewId = Integer.MIN_VALUE;

    /**
     * Sets the process-wide static flag on AuthenticationTask, as the other constructor does.
     * Nothing is rendered until an init overload installs the renderer.
     */
    public GLMapSurfaceView(Context context) {
        super(context);
        AuthenticationTask.isSurfaceView = true;
    }

    public GLMapSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        AuthenticationTask.isSurfaceView = true;
    }

    /**
     * Same as the three-argument init with no last known location and no listener.
     */
    public void init(int blankLayerViewId) {
    	init(blankLayerViewId, null, null);
    }

    public void init(int blankLayerViewId, MapViewEventListener mapListener) {
    	init(blankLayerViewId, null, mapListener);
    }
    
    /**
     * Builds a new delegate on each call. Calling init a second time on the same view fails,
     * because GLSurfaceView.setRenderer throws IllegalStateException once a render thread exists.
     */
    public void init(int blankLayerViewId, Location lastKnownLocation, MapViewEventListener mapListener) {
        // ...and intilializes a new instance of the mapEngineDelegate
        mapEngineDelegate = new MapEngineDelegate();

        // Handed to the delegate before the renderer exists, so the location is in place before
        // the first frame.
        mapEngineDelegate.setLastKnownLocation(lastKnownLocation);
        
        initDelegate(blankLayerViewId, mapListener);
    }

	/**
	 * Like the three-argument init, but also gives the delegate an initial location and a region
	 * bound to start from.
	 */
	public void init(int blankLayerViewId, Location lastKnownLocation,
			Location initLocation, Rect regionBound,
			MapViewEventListener mapListener) {
        mapEngineDelegate = new MapEngineDelegate();

        mapEngineDelegate.setLastKnownLocation(lastKnownLocation, initLocation, regionBound);
        
        initDelegate(blankLayerViewId, mapListener);
	}
    
    private void initDelegate(int blankLayerViewId, MapViewEventListener mapListener) {

        // Stored here rather than in the public init overloads, so every init path records the id
        // and the listener.
        this.blankLayerViewId = blankLayerViewId;
        this.mapListener = mapListener;

        // Defaults to OpenGL ES 1.
        int nEGLContextVersion = 1;

        ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        assert (info != null);
        // reqGlEsVersion packs the major version in the upper 16 bits, so 0x20000 means ES 2.0. A
        // device reporting 0x30000 (ES 3.0) also gets a version-2 context, and one reporting
        // 0x10001 stays on version 1.
        if (info.reqGlEsVersion >= 0x20000) {
            nEGLContextVersion = 2;
        }
        // ...initializes the EGL context for this surface view...
        setEGLContextClientVersion(nEGLContextVersion);

        // ...and tell the surfaceView to maintain its context even if the app
        // is hidden (for example, when the screen is turned off or putting map
        // in background).
        setPreserveEGLContextOnPause(true);

        // Built before the renderer because the MapRenderer constructor takes it.
        mapUiEventDelegate = new MapUiEventDelegate(this, mapEngineDelegate);

        // Instantiate and set the renderer.
        mapRenderer = new MapRenderer(this, mapEngineDelegate, mapUiEventDelegate, nEGLContextVersion == 2);
        // Starts the GL render thread. setEGLContextClientVersion only takes effect when it is
        // called before this line.
        setRenderer(mapRenderer);
    }

    /**
     * Package-private accessor for the id saved by initDelegate.
     */
    int getBlankLayerViewId(){
    	return blankLayerViewId;
    }
    
    public void setMapListener(MapViewEventListener mapListener) {
        this.mapListener = mapListener;
    }

    public MapViewEventListener getMapListener() {
        return mapListener;
    }

    /**
     * Reads mapRenderer and mapUiEventDelegate without null checks, so it assumes an init overload
     * has run. super.onDetachedFromWindow is called last, after the map's own resources are
     * stopped.
     */
    @Override
    protected void onDetachedFromWindow() {

        // Stop the fps strategy timer and the renderer.
        mapRenderer.fpsStrategyTimer.cancel();
        // Cancelled after the fps strategy timer, so the timer no longer drives the renderer.
        mapRenderer.cancel();

        // The dismiss is posted to the main looper, so it runs after this detach call has
        // returned.
        final Popup popup = mapUiEventDelegate.getRegisteredPopup();
        if (popup != null) {
            // Dismissed once the parent's detach pass is over: removing a sibling view during
            // that pass breaks it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {

                @Override
                public void run() {
                    popup.dismiss();
                }
            });
        }

        // Toasts are cancelled at once; unlike the popup, nothing here defers this call.
        Toast toast = mapUiEventDelegate.getRegisteredToast();
        if (toast != null) {
            toast.cancel();
        }

        super.onDetachedFromWindow();
    }

    /**
     * The hosting activity must forward onPause; super suspends the GL thread before the
     * renderer's own pause runs.
     */
    @Override
    public void onPause() {
        super.onPause();
        mapRenderer.pause();
    }

    /**
     * super restarts the GL thread first, then the renderer resumes. The EGL context may survive
     * the pause because initDelegate asked to preserve it.
     */
    @Override
    public void onResume() {
        super.onResume();
        mapRenderer.resume();
    }

    /**
     * Call when the view is going to destroy.
     */
    public static void onDestroy() {
    }

    /**
     * Blocks both paths at once: taps and drags through onTouchEvent, and long presses through
     * setLongClickable(false).
     */
    public void disableTouch(boolean disabled) {
        touchDisabled = disabled;
        setLongClickable(!disabled);
    }

    public boolean isTouchDisabled() {
        return this.touchDisabled;
    }

    /**
     * Queued for the render thread, so it returns at once. A getCameraDeclination call made right
     * after may still see the old value.
     */
    public void setCameraDeclination(final int zoomLevel, final double declination, final boolean needAnimation) {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.setCameraDeclination(zoomLevel, declination, needAnimation);
            }
        });
    }

    /**
     * Read directly on the caller's thread; it does not wait for any queued setter.
     */
    public double getCameraDeclination() {
        return mapEngineDelegate.getCameraDeclination();
    }

    /**
     * Runs synchronously so the value returned by the engine can be handed back to the caller.
     */
    public long setVehicle2D(Annotation vehicleAnno) {
        return mapEngineDelegate.setVehicle2D(vehicleAnno);
    }

    /**
     * Synchronous like setVehicle2D; the model is named by a file here and passed as raw bytes in
     * the next overload.
     */
    public long setVehicle3D(String fileName) {
        return mapEngineDelegate.setVehicle3D(fileName);
    }
    
    public long setVehicle3D(byte[] data) {
    	return mapEngineDelegate.setVehicle3D(data);
    }
    
    /**
     * getWidth and getHeight are read inside the runnable, so the view size at run time is used,
     * not the size at call time.
     */
    public void showTurnRouteSummary() {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.showTurnRouteSummary(getWidth(), getHeight());
            }
        });
    }

    /**
     * Skips duplicate requests. Calling showTurnArrow(3) twice queues one engine call; after
     * hideTurnArrow resets the field, showTurnArrow(3) queues again. showTurnArrow(-1) is skipped
     * while nothing is shown, because -1 is the reset value.
     */
    public void showTurnArrow(final int selectSegmentIndex) {
        if (lastTurnArrowSegmentIndex == selectSegmentIndex) {
            return;
        } else {
            lastTurnArrowSegmentIndex = selectSegmentIndex;
        }

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.showTurnArrow(selectSegmentIndex);
            }
        });
    }

    /**
     * Resets the remembered index to -1 whatever index is passed, so the next showTurnArrow call
     * always reaches the engine.
     */
    public void hideTurnArrow(final int selectSegmentIndex) {
        lastTurnArrowSegmentIndex = -1;
        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.hideTurnArrow(selectSegmentIndex);
            }
        });
    }

    public void clearRoute() {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.clearRoute();
            }
        });
    }

    /**
     * The Location object is captured by reference, so changes the caller makes to it before the
     * runnable runs are what the engine receives.
     */
    public void setVehicleLocation(final Location l, final boolean needBlueCircle, final boolean needMove) {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.setVehicleLocation(l, needBlueCircle, needMove);
            }
        });
    }

    /**
     * Forwards to the engine's showAdi with the view size read on the render thread.
     */
    public void setAdi(final Location l, final RenderMode renderMode, final float currentZoom, final Rect boundary) {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.showAdi(l, renderMode, currentZoom, boundary, getWidth(), getHeight());
            }
        });
    }

    /**
     * Moves the center of the screen to a latitude and longitude.
     */
    public void moveTo(final Location latLon) {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.moveTo(latLon);
            }
        });
    }

    // getter/setter for zoom level.

    protected float getZoomLevel() {
        // Synchronous read, unlike setZoomLevel, which is queued.
        return mapEngineDelegate.getZoomLevel();
    }

    /**
     * setter for zoom level.
     */

    public void setZoomLevel(final float zoomLevel, final boolean needTransition) {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.setZoomLevel(zoomLevel, needTransition);
            }
        });
    }

    // setter to set server tile url
    static String vectorTileUrl = "";
    static String vectorTileUrlParams = "";
    static String trafficTileUrl = "";
    static String trafficTileUrlParams = "";
    /**
     * setServerUrl sets this to true, and nothing in this class clears it. The URL fields are
     * static, so every instance in the process shares them.
     */
    static boolean isURLReset = false;

    /**
     * Static and not queued: it only overwrites the shared fields and sets isURLReset, and touches
     * no engine state here.
     */
    public static void setServerUrl(String vectorTileurl, String vectorTileurlParams, String trafficTileurl,
            String trafficTileurlParams) {
        vectorTileUrl = vectorTileurl;
        vectorTileUrlParams = vectorTileurlParams;
        trafficTileUrl = trafficTileurl;
        trafficTileUrlParams = trafficTileurlParams;
        isURLReset = true;
    }

    /**
     * Touch mode is read and written directly on the caller's thread; neither call is queued.
     */
    public final MapView.TouchMode getMultiTouchMode() {
        return mapEngineDelegate.getMultiTouchMode();
    }

    public void setMultiTouchMode(final MapView.TouchMode mode) {
        mapEngineDelegate.setMultiTouchMode(mode);
    }

    /**
     * Returns the engine's int mode. A parameterless getRenderMode would override
     * GLSurfaceView.getRenderMode, which reports continuous or on-demand drawing.
     */
    protected int getGLRenderMode() {
        return mapEngineDelegate.getRenderMode();
    }

    /**
     * An overload of GLSurfaceView.setRenderMode(int), not an override: the int form still
     * controls how often frames are drawn, and this form queues a change of the engine's camera
     * mode.
     */
    protected void setRenderMode(final RenderMode renderMode) {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.setRenderMode(renderMode);
            }
        });

    }

    /**
     * Set whether traffic flow is displayed on this map.
     */
    public void setDisplayTraffic(final boolean enable) {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.showTrafficFlow(enable);
            }
        });
    }

    /**
     * Set whether traffic incidents are displayed on this map.
     */
    public void setDisplayTrafficIncidents(final boolean enable) {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.showTrafficIncidents(enable);
            }
        });
    }

    /**
     * Set whether traffic cameras are displayed on this map.
     */
    public void setDisplayTrafficCameras(final boolean enable) {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.showTrafficCameras(enable);
            }
        });
    }

    /**
     * Set whether speed traps are displayed on this map.
     */
    public void setDisplaySpeedTraps(final boolean enable) {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.showTrafficSpeedTraps(enable);
            }
        });
    }

    /**
     * Set whether the current vehicle location is displayed on this map.
     */
    public void setDisplayVehicle(final boolean enable) {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.showVehicle(enable);
            }
        });
    }

    /**
     * Set whether the map follows the vehicle or not.
     */
    public void followVehicle(final boolean enable) {

        // Maps true to the engine's follow-vehicle interaction mode and false to pan-and-zoom; no
        // other mode can be chosen here.
        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.setInteractionMode(enable ? GLEngineJNI.eInteractionMode_FollowVehicle
                        : GLEngineJNI.eInteractionMode_PanAndZoom);
            }
        });
    }

    /**
     * The int is passed to the engine's setRasterType unchanged.
     */
    public void setRasterMode(final int rasterType) {
        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.setRasterType(rasterType);
            }
        });
    }

    /**
     * Add an overlay to this map.
     */
    public OverlayId addOverlay(final Overlay overlay) {
        // Synchronous so that the OverlayId returned by the engine is available to the caller for
        // removeOverlay.
        return mapEngineDelegate.addOverLay(overlay);
    }

    /**
     * Remove an overlay from this map.
     */
    public void removeOverlay(final OverlayId overlayId) {
        mapEngineDelegate.removeOverLay(overlayId);
    }

    /**
     * Synchronous and returns the engine's id, always with needUpdate false. The two-argument
     * overload is queued and returns nothing.
     */
    protected long addAnnotation(final Annotation annotation) {
       return mapEngineDelegate.addAnnotation(annotation, false);
    }

    protected void addAnnotation(final Annotation annotation, final boolean needUpdate) {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.addAnnotation(annotation, needUpdate);
            }
        });
    }

    protected Location getCameraLocation() {
        return mapEngineDelegate.getCameraLocation();
    }

    /**
     * Synchronous. The boolean comes straight from the engine delegate.
     */
    public boolean hideAnnotation(final Annotation pAnnotation) {
        return mapEngineDelegate.hideAnnotation(pAnnotation);
    }

    /**
     * Calls the delegate's unHideAnnotation, the counterpart of hideAnnotation.
     */
    public boolean showAnnotation(final Annotation pAnnotation) {
        return mapEngineDelegate.unHideAnnotation(pAnnotation);
    }

    /**
     * Takes an int id and is queued, while getHighlightAnnotationId returns a long read
     * synchronously.
     */
    public void setHighlightAnnotation(final int id, final boolean highlightable) {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.setHighlightAnnotation(id, highlightable);
            }
        });
    }

    public long getHighlightAnnotationId() {
        return mapEngineDelegate.getHighlightAnnotationId();
    }

    /**
     * Queued, so annotations added synchronously with addAnnotation(Annotation) before this call
     * runs are removed as well.
     */
    public void removeAllAnnotation() {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.removeAllAnnotation();
            }
        });

    }

    public void removeAnnotation(final Annotation pAnnotation) {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.removeAnnotation(pAnnotation);
            }
        });
    }

    /**
     * Removes by the long id that the synchronous addAnnotation returns.
     */
    public void removeAnnotation(final long id) {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.removeAnnotation(id);
            }
        });
    }

    public ArrayList<Annotation> getAnnotations() {
        return mapEngineDelegate.getAnnotations();
    }

    public long getSpriteVehicleAnnotationId() {
        return mapEngineDelegate.getSpriteVehicleAnnotationId();
    }

    public long getModelVehicleAnnotationId() {
        return mapEngineDelegate.getModelVehicleAnnotationId();
    }

    public boolean isOnRoad(Location loc, int[] navSetting, boolean ignoreHeading) {
        // Passes only the location's latitude and longitude, plus navSetting, to the engine on the
        // caller's thread; loc must not be null.
        return mapEngineDelegate.isOnRoad(loc.getLatitude(), loc.getLongitude(), navSetting);
    }

    // ===========================================
    // for map external control only!!!
    public void setMapColor(final MapColor mapColor) {
        // Queued on the render thread, while getMapColor reads the delegate directly.
        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.setMapColor(mapColor);
            }
        });
    }

    /**
     * Refresh the map data.
     */
    public void refreshMapData() {
        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.refreshMapData();
            }
        });
    }

    public MapColor getMapColor() {
        return mapEngineDelegate.getMapColor();
    }

    public void setShowSky(final boolean isShowSky) {
        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.setShowSky(isShowSky);
            }
        });
    }

    /**
     * Returns the zoom that fits every annotation's location into the view while keeping
     * centerAnno at the centre. With a null or empty list it returns engine zoom 1 converted by
     * MapEngineUtil. centerAnno is dereferenced, so it must be non-null whenever the list has
     * entries.
     */
    public float calculateZoom(final ArrayList<Annotation> annos, final Annotation centerAnno) {
        // Single-element array used as an out parameter for the engine's zoom result.
        final float[] mapEngineZoom = new float[1];
        mapEngineZoom[0] = 1;
        if (annos != null && annos.size() > 0) {
            final ArrayList<Location> tmpLocations = new ArrayList<Location>();
            for (final Annotation annotation : annos) {
                // Skips null annotations and annotations without a location.
                if (annotation != null && annotation.getLocation() != null)
                    tmpLocations.add(annotation.getLocation());
            }
            // These start values lie outside any valid latitude or longitude, so the first
            // location replaces all four. If no annotation has a location, the loop never runs and
            // these values go on unchanged.
            double north = -360;
            double south = 360;
            double east = -360;
            double west = 360;
            for (final Location loc : tmpLocations) {
                north = Math.max(north, loc.getLatitude());
                south = Math.min(south, loc.getLatitude());
                east = Math.max(east, loc.getLongitude());
                west = Math.min(west, loc.getLongitude());
            }
            final Location centerLoc = centerAnno.getLocation();
            if (centerLoc != null) {
                final double centerLat = centerLoc.getLatitude();
                final double centerLon = centerLoc.getLongitude();
                final double deltaNorth = Math.abs(north - centerLat);
                final double deltaSouth = Math.abs(south - centerLat);
                // Widens the box so it is symmetric about the centre. Example: centre latitude 10,
                // north 12, south 5 gives deltaNorth 2 and deltaSouth 5, so north becomes 15 and
                // the box 5..15 is centred on 10.
                if (deltaNorth < deltaSouth)
                    north = centerLat + deltaSouth;
                else
                    south = centerLat - deltaNorth;
                final double deltaEast = Math.abs(east - centerLon);
                final double deltaWest = Math.abs(west - centerLon);
                // Same symmetry for longitude: the nearer edge is pushed out to match the farther
                // one.
                if (deltaEast < deltaWest)
                    east = centerLon + deltaWest;
                else
                    west = centerLon - deltaEast;
            }
            // The engine also returns a look-at point, but this method uses only the zoom result.
            final double[] lookAtLatitude = new double[1];
            lookAtLatitude[0] = 0;
            final double[] lookAtLongitude = new double[1];
            lookAtLongitude[0] = 0;
            calculateRegion(north, west, south, east, mapEngineZoom, lookAtLatitude, lookAtLongitude);
        }
        // The engine's zoom value is converted to a normal zoom level before it is returned.
        return MapEngineUtil.toNormalZoomLevel(mapEngineZoom[0]);
    }

    /**
     * Synchronous. It uses the current view size and writes its results into element 0 of each
     * array passed in.
     */
    public void calculateRegion(double northLat, double westLon, double southLat, double eastLon, float[] retZoomLevel,
            double[] retLookAtLatitude, double[] retLookAtLongitude) {
        mapEngineDelegate.calculateRegion(northLat, westLon, southLat, eastLon, getWidth(), getHeight(), retZoomLevel,
                retLookAtLatitude, retLookAtLongitude);
    }

    /**
     * Converts a screen point to a Location. The engine fills the array in the order latitude,
     * longitude, altitude, matching the setters below, and the provider is named "MapEngine".
     */
    protected Location getLatLon(int sx, int sy) {
        double[] ptzDoub = new double[3];
        mapEngineDelegate.getLatLon(sx, sy, ptzDoub);

        final Location retValue = new Location("MapEngine");
        retValue.setLatitude(ptzDoub[0]);
        retValue.setLongitude(ptzDoub[1]);
        retValue.setAltitude(ptzDoub[2]);

        return retValue;
    }

    /**
     * Synchronous call that returns whatever byte array the engine produces for the given pixel
     * rectangle.
     */
    public byte[] getBitmapSnapshot(int x, int y, int pixelWidth, int pixelHeight) {
        return mapEngineDelegate.getBitmapSnapshot(x, y, pixelWidth, pixelHeight);
    }

    /**
     * Fits the region into the whole view: offset 0,0 and the view's size read on the render
     * thread.
     */
    public void showRegion(final double northLat, final double westLon, final double southLat, final double eastLon) {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.showRegion(northLat, westLon, southLat, eastLon, 0, 0, getWidth(), getHeight());
            }
        });
    }

    /**
     * inset is read when the runnable runs. Rect(10, 20, 110, 220) gives offset 10,20 and size 100
     * by 200.
     */
    public void showRegion(final double northLat, final double westLon, final double southLat,
            final double eastLon, final Rect inset) {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.showRegion(northLat, westLon, southLat, eastLon, inset.left, inset.top, inset.width(),
                        inset.height());
            }
        });
    }

    /**
     * Engine flags are read and written synchronously, and the key is passed through unchanged.
     */
    public boolean getEngineBooleanFlag(int key) {
        return mapEngineDelegate.getEngineBoolValue(key);
    }

    public void setEngineBooleanFlag(int key, boolean value) {
        mapEngineDelegate.setEngineBoolValue(key, value);
    }

    // check touch on surfaceview (for hit popup window)
    public boolean onTouchEvent(MotionEvent e) {
        // While touch is disabled, the frame rate is left alone and the map never sees the event.
        if (touchDisabled) {
            return super.onTouchEvent(e);
        }

        // bring the map back to the normal rendering rate while touched.
        if (mapRenderer != null) {
            // mapRenderer is null before init, so this bump to the active rate is skipped then.
            mapRenderer.setFrameRate(mapRenderer.activeFPS);
        }

        // The UI delegate gets the first chance at the event; the base view handles it only if the
        // delegate declines.
        if (mapUiEventDelegate.onTouchEvent(e))
            return true;
        else
            return super.onTouchEvent(e);
    }

    /**
     * @param width
     * @param height
     */
    public void setTurnRouteZoomLevel(final int width, final int height) {

        // Uses the width and height supplied by the caller, whereas showTurnRouteSummary uses the
        // view's own size.
        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.setTurnRouteZoomLevel(width, height);
            }
        });

    }

    public boolean isTurnRouteBoundValid() {
        return mapEngineDelegate.isTurnRouteBoundValid();
    }

    /**
     * Synchronous. It sets the delegate's init location, not the vehicle location.
     */
    public void setLocation(Location l) {
        mapEngineDelegate.setInitLocation(l);
    }

    /**
     * Queued; passes the rectangle to the engine's reposition2DAnnotation.
     */
    public void showCopyRight(final int x, final int y, final int pixelWidth, final int pixelHeight) {

        queueEvent(new Runnable() {

            @Override
            public void run() {
                mapEngineDelegate.reposition2DAnnotation(x, y, pixelWidth, pixelHeight);
            }
        });
    }

    /**
     * One flag per AnnotationLayer, indexed by ordinal. It records only layers enabled or disabled
     * through this view.
     */
    private boolean[] layersUsed = new boolean[Annotation.AnnotationLayer.values().length];

    /**
     * Returns the first layer, in declaration order, whose flag is false, or null when every layer
     * is marked used. For example, if the first two layers are enabled, the third is returned.
     */
    public Annotation.AnnotationLayer unusedAnnotationLayer() {
        final Annotation.AnnotationLayer[] layers = Annotation.AnnotationLayer.values();
        for (final Annotation.AnnotationLayer candidate : layers) {
            if (!this.layersUsed[candidate.ordinal()])
                return candidate;
        }
        return null;
    }

    public void enableAnnotationLayer(Annotation.AnnotationLayer layer) {
        // Before init, the delegate is null, so the call does nothing and the layer stays marked
        // unused.
        if (mapEngineDelegate != null) {
            mapEngineDelegate.enableTnMapLayer(layer);
            this.layersUsed[layer.ordinal()] = true;
        }
    }

    /**
     * Enable the layers specified in a AnnotationLayers list. If they are already enabled nothing will happen.
     * 
     * @param layers A list of layers.
     */
    public void enableAnnotationLayers(ArrayList<Annotation.AnnotationLayer> layers) {
        // Enables the layers in list order, each through enableAnnotationLayer.
        for (final Annotation.AnnotationLayer layer : layers) {
            enableAnnotationLayer(layer);
        }
    }

    public void disableAnnotationLayer(Annotation.AnnotationLayer layer) {
        // Also skipped before init; the flag is cleared only when the engine was asked to disable
        // the layer.
        if (mapEngineDelegate != null) {
            mapEngineDelegate.disableTnMapLayer(layer);
            this.layersUsed[layer.ordinal()] = false;
        }
    }

    /**
     * Disable the layers specified in a AnnotationLayers list. If they are already disabled nothing will happen.
     * 
     * @param layers A list of layers.
     */
    public void disableAnnotationLayers(ArrayList<Annotation.AnnotationLayer> layers) {
        // Disables the layers in list order, each through disableAnnotationLayer.
        for (final Annotation.AnnotationLayer layer : layers) {
            disableAnnotationLayer(layer);
        }
    }

    /**
     * Sends a disable for every layer, whether or not it was enabled, then leaves all flags false.
     */
    public void disableAllAnnotationLayers() {
        final Annotation.AnnotationLayer[] layers = Annotation.AnnotationLayer.values();
        for (final Annotation.AnnotationLayer candidate : layers) {
            disableAnnotationLayer(candidate);
        }
    }

    public void loadConfiguration(final String embededConfigFile) {
        if (mapEngineDelegate != null) {
            // With prefix "maps" and file "road.json", the engine loads "maps/road.json"; with no
            // prefix the name is passed as is.
            final String finalConfigFilePath = this.viewConfigPrefix == null ? embededConfigFile : this.viewConfigPrefix
                    + "/" + embededConfigFile;
            mapEngineDelegate.loadConfigurationAndNotify(finalConfigFilePath);
        }
    }

    public void loadConfigurations(final ArrayList<String> embededConfigFiles) {
        if (mapEngineDelegate != null) {

            // Without a prefix, the caller's list object itself is handed to the delegate.
            if (this.viewConfigPrefix == null) {
                mapEngineDelegate.loadConfigurationsAndNotify(embededConfigFiles);
            } else {
                // With a prefix, a new list is built and the caller's list is left unchanged.
                final ArrayList<String> finalConfigFiles = new ArrayList<String>();
                //keep the original order
                for (final String configFile : embededConfigFiles) {
                    final String finalConfigFilePath = this.viewConfigPrefix + "/" + configFile;
                    finalConfigFiles.add(finalConfigFilePath);
                }
                mapEngineDelegate.loadConfigurationsAndNotify(finalConfigFiles);
            }
        }
    }

    public void loadConfigurationForTvOut(final String configFile) {
        // Replaces every ".json" in the name, so "map.json" becomes "map_auto.json". The result
        // then goes through loadConfiguration, which adds any view prefix. A null configFile
        // throws here.
        final String tvOutConfig = configFile.replace(".json", "_auto.json");
        if (tvOutConfig != null) {
            loadConfiguration(tvOutConfig);
        }
    }

    /**
     * Null means configuration names are used as given. Changing it affects only later loads.
     */
    private String viewConfigPrefix = null;

    public void setViewConfigPrefix(final String prefix) {
        this.viewConfigPrefix = prefix;
    }

    /**
     * Applies the same visibility to the registered popup before the view itself, so the popup is
     * hidden or shown with the map.
     */
    public void setVisibility(final int visibility) {
        if (mapUiEventDelegate != null) {
            final Popup popup = mapUiEventDelegate.getRegisteredPopup();
            if (popup != null) {
                popup.setVisibility(visibility);
            }
        }

        super.setVisibility(visibility);
    }

    /**
     * Returns silently before init. The work is posted to the UI thread, so the view's height is
     * known when the popup's annotation location is projected.
     */
    public void activatePopup(final Popup popup) {
        if (mapUiEventDelegate == null) {
            return;
        }
        if (mapEngineDelegate == null) {
            return;
        }
        this.post(new Runnable() {

            @Override
            public void run() {
                final Location loc = popup.annotation.getLocation();
                final int[] ptx = new int[2];
                final boolean convertResult = mapEngineDelegate.worldToViewPort(loc, ptx);
                // flip the y coordinate to view coordinates
                ptx[1] = getHeight() - ptx[1];
                // The popup is registered only when the location could be projected into the
                // viewport; otherwise it is dropped without notice.
                if (convertResult) {
                    mapUiEventDelegate.registerPopup(popup, ptx);
                }
            }
        });
    }

    /**
     * Returns silently before init; otherwise the removal is posted to the UI thread like
     * activatePopup, so it runs after any activation posted earlier.
     */
    public void removePopup() {
        if (mapUiEventDelegate == null) {
            return;
        }
        if (mapEngineDelegate == null) {
            return;
        }

        this.post(new Runnable() {

            @Override
            public void run() {
                mapUiEventDelegate.removePopup();
            }
        });
    }

}
