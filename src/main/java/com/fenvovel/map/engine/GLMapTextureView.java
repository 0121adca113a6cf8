/*
 * Shows an interactive map in a texture-backed GL view by handing nearly every call to a
 * TextureMapEngineDelegate. One of the init overloads must run first: it creates that delegate,
 * picks an OpenGL ES 2 or ES 1 context from the device configuration, and builds the
 * TextureMapUiEventDelegate and TextureRenderer that share the same engine delegate. Most calls
 * that change the map are wrapped in a Runnable and passed to queueEvent, so they run later in the
 * order they were submitted. Getters and a few setters call the delegate directly on the caller's
 * thread. Popup placement and removal are posted to the view's own message queue, and touch input
 * goes to the UI event delegate unless touch is disabled.
 */
package com.fenvovel.map.engine;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Toast;

import com.fenvovel.app.android.jni.GLEngineJNI;
import com.fenvovel.mapkit.Annotation;
import com.fenvovel.mapkit.AuthenticationTask;
import com.fenvovel.mapkit.MapViewEventListener;
import com.fenvovel.mapkit.Overlay;
import com.fenvovel.mapkit.OverlayId;
import com.fenvovel.mapkit.Popup;
import com.fenvovel.mapkit.TextureMapView;

import java.util.ArrayList;

/**
 * OpenGL-ES MapView
 */
public class GLMapTextureView extends GLTextureView {

	/**
	 * Camera modes passed through to the delegate by setRenderMode and setAdi.
	 */
	public enum RenderMode {
		m3dNorthUp,
		m3dHeadingUp,
		m2dNorthUp,
		m2dHeadingUp,
	}

	public enum RouteRenderStyle {
		routePlanning,
		routeSummary,
		routeAlternate,
	}

	/**
	 * Colour scheme passed to the delegate by setMapColor and returned by getMapColor.
	 */
	public enum MapColor {
		day,
		night,
	}

	public enum TouchEvent {
		invalid,
		begin,
		move,
		end,
	}

	/**
	 * Integer.MIN_VALUE until initDelegate stores the caller's ID; getBlankLayerViewId returns
	 * whatever is stored.
	 */
	private int blankLayerViewId = Integer.MIN_VALUE;
	private TextureMapEngineDelegate mapEngineDelegate;
	private TextureMapUiEventDelegate mapUiEventDelegate;
	private TextureRenderer mapRenderer;
	private boolean touchDisabled;
	/**
	 * Segment index last queued by showTurnArrow, or -1 when none is shown. It lets repeated calls
	 * with the same index be dropped.
	 */
	private int lastTurnArrowSegmentIndex = -1;
	private MapViewEventListener mapListener;
	/**
	 * One flag per AnnotationLayer, indexed by ordinal. The flags record only enable and disable
	 * calls made through this view, and unusedAnnotationLayer scans them.
	 */
	private boolean[] layersUsed = new boolean[Annotation.AnnotationLayer.values().length];
	/**
	 * When non-null, this value plus "/" is put in front of every configuration name loaded
	 * through loadConfiguration and loadConfigurations.
	 */
	private String viewConfigPrefix = null;

	public GLMapTextureView(Context context) {
		super(context);
		// Sets the static flag on AuthenticationTask to false for this texture-based view. Because
		// the flag is static, every view in the process sees the same value.
		AuthenticationTask.isSurfaceView = false;
	}

	public GLMapTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		AuthenticationTask.isSurfaceView = false;
	}

	/**
	 * @param blankLayerViewId blankLayer view ID
	 * @see GLMapTextureView#init(int, Location, MapViewEventListener)
	 */
	public void init(int blankLayerViewId) {
		// Same as the full init with no known location and no listener.
		init(blankLayerViewId, null, null);
	}

	/**
	 * @param blankLayerViewId blankLayer view ID
	 * @param mapListener {@link MapViewEventListener}
	 * @see GLMapTextureView#init(int, Location, MapViewEventListener)
	 */
	public void init(int blankLayerViewId, MapViewEventListener mapListener) {
		init(blankLayerViewId, null, mapListener);
	}

	/**
	 * Creates the map engine delegate and sets up the OpenGL ES renderer.
	 * @param blankLayerViewId blankLayer view ID
	 * @param lastKnownLocation The last known vehicle location, user can always pass null if this
	 *                          information is not known
	 * @param mapListener {@link MapViewEventListener}
	 */
	public void init(int blankLayerViewId, Location lastKnownLocation, MapViewEventListener mapListener) {
		// Each init call builds a new engine delegate. The location is stored on it before
		// initDelegate hands the same delegate to the UI event delegate and the renderer.
		mapEngineDelegate = new TextureMapEngineDelegate();
		mapEngineDelegate.setLastKnownLocation(lastKnownLocation);
		initDelegate(blankLayerViewId, mapListener);
	}

	/**
	 * Variant that seeds the new delegate with separate vehicle and camera locations plus a
	 * viewport rectangle before wiring it up.
	 */
	public void init(int blankLayerViewId, Location vehicleLocation, Location cameraLocation, Rect viewportRect, MapViewEventListener mapListener) {
		mapEngineDelegate = new TextureMapEngineDelegate();
		mapEngineDelegate.setLastKnownLocation(vehicleLocation, cameraLocation, viewportRect);
		initDelegate(blankLayerViewId, mapListener);
	}

	/**
	 * Stores the ID and listener, then reads reqGlEsVersion. That value holds the major version in
	 * its high 16 bits, so ES 3.0 (0x30000) passes the 0x20000 test and gets a version 2 context,
	 * while ES 1.x gets version 1. The same choice goes to the renderer as supportES2. The client
	 * version and pause behaviour are set before setRenderer is called.
	 */
	private void initDelegate(int blankLayerViewId, MapViewEventListener mapListener) {
		this.blankLayerViewId = blankLayerViewId;
		this.mapListener = mapListener;
		ActivityManager am = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo configInfo = am.getDeviceConfigurationInfo();
		// assert runs only when assertions are enabled. Otherwise a null configuration fails on
		// the next line with a NullPointerException.
		assert configInfo != null;
		final boolean supportES2 = configInfo.reqGlEsVersion >= 0x20000;
		setEGLContextClientVersion(supportES2 ? 2 : 1);
		setPreserveEGLContextOnPause(true);
		mapUiEventDelegate = new TextureMapUiEventDelegate(this, mapEngineDelegate);
		mapRenderer = new TextureRenderer(this, mapEngineDelegate, mapUiEventDelegate, supportES2);
		setRenderer(mapRenderer);
	}

	int getBlankLayerViewId() {
		return blankLayerViewId;
	}

	public void setMapListener(MapViewEventListener mapListener) {
		this.mapListener = mapListener;
	}

	public MapViewEventListener getMapListener() {
		return mapListener;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Requires init to have run, because mapRenderer and mapUiEventDelegate are used without
		// null checks. The renderer's FPS timer and the renderer itself are stopped before any
		// popup or toast is handled.
		mapRenderer.fpsStrategyTimer.cancel();
		mapRenderer.cancel();
		final Popup popup = mapUiEventDelegate.getRegisteredPopup();
		if(popup != null){
			// Dismissed once the parent's detach pass is over: removing a sibling view during
			// that pass breaks it.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					popup.dismiss();
				}
			});
		}
		Toast toast = mapUiEventDelegate.getRegisteredToast();
		if(toast != null){
			// The toast is cancelled at once, unlike the popup, whose dismissal is deferred.
			toast.cancel();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The renderer is paused after the base class has handled the pause.
		mapRenderer.pause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The renderer is resumed only after the base class has resumed.
		mapRenderer.resume();
	}

	public static void onDestroy() {
	}

	/**
	 * Disable or re-enable touch interaction
	 * @param disabled if true, the map does not handle touch events
	 */
	public void disableTouch(final boolean disabled) {
		// Long clicks are switched off as well, so a long press does nothing while onTouchEvent
		// sends events only to the base class.
		touchDisabled = disabled;
		setLongClickable(!disabled);
	}

	/**
	 * @return true if touch is disabled {@link #disableTouch(boolean)}
	 */
	public boolean isTouchDisabled() {
		return touchDisabled;
	}

	/**
	 * This method is used to attach zoom level with declination angle, they are always together.
	 * @param zoomLevel The zoom level that the declination is associated with
	 * @param declination The declination angle of corresponding zoom level
	 * @param needAnimation Whether the zoom level change is animated
	 */
	public void setCameraDeclination(final int zoomLevel, final double declination, final boolean needAnimation) {
		// Queued, so the new declination takes effect later. Until then getCameraDeclination may
		// still return the previous value.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mapEngineDelegate.setCameraDeclination(zoomLevel, declination, needAnimation);
			}
		});
	}

	/**
	 * Read directly from the delegate on the caller's thread, without waiting for queued setters.
	 */
	public double getCameraDeclination() {
		return mapEngineDelegate.getCameraDeclination();
	}

	/**
	 * The vehicle setters run at once and return the ID the delegate assigns.
	 */
	public long setVehicle2D(final Annotation anno) {
		return mapEngineDelegate.setVehicle2D(anno);
	}

	public long setVehicle3D(final String fileName) {
		return mapEngineDelegate.setVehicle3D(fileName);
	}

	public long setVehicle3D(byte[] bytes) {
		return mapEngineDelegate.setVehicle3D(bytes);
	}

	public void showTurnRouteSummary() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// getWidth and getHeight are read when the Runnable runs, not when it is queued,
				// so the current view size is used.
				mapEngineDelegate.showTurnRouteSummary(getWidth(), getHeight());
			}
		});
	}

	public void showTurnArrow(final int selectSegmentIndex) {
		// Skips duplicates. After showTurnArrow(3), a second showTurnArrow(3) returns without
		// queuing anything. After hideTurnArrow resets the index to -1, showTurnArrow(3) queues
		// again. A call with -1 while no arrow is recorded is also dropped.
		if(lastTurnArrowSegmentIndex == selectSegmentIndex) {
			return;
		}
		lastTurnArrowSegmentIndex = selectSegmentIndex;
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mapEngineDelegate.showTurnArrow(selectSegmentIndex);
			}
		});
	}

	public void hideTurnArrow(final int selectSegmentIndex) {
		// The index is reset at once, before the hide runs, so a following showTurnArrow is never
		// treated as a duplicate.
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

	public void setVehicleLocation(final Location l, final boolean needBlueCircle, final boolean needMove) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mapEngineDelegate.setVehicleLocation(l, needBlueCircle, needMove);
			}
		});
	}

	public void setAdi(final Location location, final RenderMode renderMode, final float zoomLevel, final Rect rect) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// The location and rect objects are captured, not copied, so changes made to them
				// before the Runnable runs are seen by the engine.
				mapEngineDelegate.showAdi(
						location, renderMode, zoomLevel, rect, getWidth(), getHeight());
			}
		});
	}

	public void moveTo(final Location latLon) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mapEngineDelegate.moveTo(latLon);
			}
		});
	}

	protected float getZoomLevel() {
		return mapEngineDelegate.getZoomLevel();
	}

	public void setZoomLevel(final float zoomLevel, final boolean needTransition) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mapEngineDelegate.setZoomLevel(zoomLevel, needTransition);
			}
		});
	}


	/**
	 * Static, so these values are shared by every view in the process. They stay empty until
	 * setServerUrl replaces them.
	 */
	static String vectorTileUrl = "";
	static String vectorTileUrlParams = "";
	static String trafficTileUrl = "";
	static String trafficTileUrlParams = "";
	static boolean isURLReset = false;

	/**
	 * Sets the server urls used for downloading the map data. Use 4 strings to represent the url of
	 * vector tile/traffic tile and their related parameters.
	 *
	 * @param vectorTileUrl the url of vector map
	 * @param vectorTileUrlParams  the parameter string of url of vector map
	 * @param trafficTileUrl the url of traffic map
	 * @param trafficTileUrlParams  the parameter string of url of traffic map
	 *
	 * {@hide}
	 */
	public static void setServerUrl(String vectorTileUrl,
                                    String vectorTileUrlParams,
                                    String trafficTileUrl,
                                    String trafficTileUrlParams) {
		GLMapTextureView.vectorTileUrl = vectorTileUrl;
		GLMapTextureView.vectorTileUrlParams = vectorTileUrlParams;
		GLMapTextureView.trafficTileUrl = trafficTileUrl;
		GLMapTextureView.trafficTileUrlParams = trafficTileUrlParams;
		// Set only after all four values are stored. Nothing in this class clears it.
		isURLReset = true;
	}

	public final TextureMapView.TouchMode getMultiTouchMode() {
		return mapEngineDelegate.getMultiTouchMode();
	}

	public void setMultiTouchMode(TextureMapView.TouchMode multiTouchMode) {
		// Unlike most setters, this runs on the caller's thread at once.
		mapEngineDelegate.setMultiTouchMode(multiTouchMode);
	}

	protected int getGLRenderMode() {
		return mapEngineDelegate.getRenderMode();
	}

	protected void setRenderMode(final RenderMode renderMode) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mapEngineDelegate.setRenderMode(renderMode);
			}
		});
	}

	public void setDisplayTraffic(final boolean displayTraffic) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mapEngineDelegate.showTrafficFlow(displayTraffic);
			}
		});
	}

	public void setDisplayTrafficIncidents(final boolean displayTrafficIncidents) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mapEngineDelegate.showTrafficIncidents(displayTrafficIncidents);
			}
		});
	}

	public void setDisplayTrafficCameras(final boolean displayTrafficCameras) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mapEngineDelegate.showTrafficCameras(displayTrafficCameras);
			}
		});
	}

	public void setDisplaySpeedTraps(final boolean displaySpeedTraps) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mapEngineDelegate.showTrafficSpeedTraps(displaySpeedTraps);
			}
		});
	}

	public void setDisplayVehicle(final boolean vehicle) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mapEngineDelegate.showVehicle(vehicle);
			}
		});
	}

	public void followVehicle(final boolean followVehicle) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// Maps the boolean onto one of two interaction mode constants: follow the vehicle,
				// or free pan and zoom.
				mapEngineDelegate.setInteractionMode(followVehicle ? GLEngineJNI.eInteractionMode_FollowVehicle
						: GLEngineJNI.eInteractionMode_PanAndZoom);
			}
		});
	}

	public void setRasterMode(final int rasterType) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mapEngineDelegate.setRasterType(rasterType);
			}
		});
	}

	public OverlayId addOverlay(Overlay overlay) {
		// Overlays are added and removed on the caller's thread. The returned ID is what
		// removeOverlay expects.
		return mapEngineDelegate.addOverLay(overlay);
	}

	public void removeOverlay(OverlayId id) {
		mapEngineDelegate.removeOverLay(id);
	}

	/**
	 * This overload runs synchronously and returns the id; the overload with needUpdate is queued
	 * and returns nothing.
	 */
	protected long addAnnotation(Annotation annotation) {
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


	public boolean hideAnnotation(Annotation anno) {
		return mapEngineDelegate.hideAnnotation(anno);
	}

	public boolean showAnnotation(Annotation anno) {
		// Undoes hideAnnotation through the delegate's unHideAnnotation and returns its result.
		return mapEngineDelegate.unHideAnnotation(anno);
	}

	public void setHighlightAnnotation(final int annotationId, final boolean needMove) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mapEngineDelegate.setHighlightAnnotation(annotationId, needMove);
			}
		});
	}

	public long getHighlightAnnotationId() {
		return mapEngineDelegate.getHighlightAnnotationId();
	}

	public void removeAllAnnotation() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mapEngineDelegate.removeAllAnnotation();
			}
		});
	}


	public void removeAnnotation(final Annotation anno) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mapEngineDelegate.removeAnnotation(anno);
			}
		});
	}

	public void removeAnnotation(final long annotationId) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mapEngineDelegate.removeAnnotation(annotationId);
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

	@SuppressWarnings("unused")
	public boolean isOnRoad(Location location, int[] segIndexAndLocalAndDist, boolean considerHeading) {
		// Only the latitude and longitude of location, plus the caller's array, reach the
		// delegate, so location must not be null. Results are written into the array.
		return mapEngineDelegate.isOnRoad(location.getLatitude(), location.getLongitude(), segIndexAndLocalAndDist);
	}

	public void setMapColor(final MapColor c) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mapEngineDelegate.setMapColor(c);
			}
		});
	}
	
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

	public void setShowSky(final boolean showSky) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mapEngineDelegate.setShowSky(showSky);
			}
		});
	}

	/**
	 * With a null or empty list no region is computed and the fallback 1.0f is still passed
	 * through toNormalZoomLevel. Null annotations, and those without a location, are skipped, but
	 * centerAnnotation is dereferenced whenever the list is non-empty, so it must not be null then.
	 */
	public float calculateZoom(ArrayList<Annotation> annotations, Annotation centerAnnotation) {
		float[] zoomLevel = new float[1];
		// Fallback engine zoom, used when no annotations are given.
		zoomLevel[0] = 1.0f;
		if (null != annotations && annotations.size() > 0) {
			ArrayList<Location> locations = new ArrayList<Location>();
			for (Annotation annotation : annotations) {
				if (null != annotation && null != annotation.getLocation())
					locations.add(annotation.getLocation());
			}
			// Start values outside the valid coordinate range, so the first location replaces all
			// four bounds.
			double northLat = -360.0;
			double southLat = 360.0;
			double eastLon = -360.0;
			double westLon = 360.0;
			for (Location location : locations) {
				northLat = Math.max(northLat, location.getLatitude());
				southLat = Math.min(southLat, location.getLatitude());
				eastLon = Math.max(eastLon, location.getLongitude());
				westLon = Math.min(westLon, location.getLongitude());
			}
			
			Location centerLocation = centerAnnotation.getLocation();
			
			if (null != centerLocation) {
				// widen the bounds so that the center annotation lies in the middle
				double centerLat = centerLocation.getLatitude();
				double centerLon = centerLocation.getLongitude();
				// Moves the nearer side outward to match the farther one. Example: center 10,
				// north 12, south 5 gives deltaNorth 2, deltaSouth 5, so north becomes 15 and the
				// span 5..15 is centred on 10. When the deltas are equal, the else branch rewrites
				// south with the same value.
				double deltaNorth = Math.abs(northLat - centerLat);
				double deltaSouth = Math.abs(southLat - centerLat);
				if (deltaNorth < deltaSouth) {
					northLat = centerLat + deltaSouth;
				} else {
					southLat = centerLat - deltaNorth;
				}

				// The same rule is applied to longitude. Example: center 19.5, east 20, west 18
				// gives deltaEast 0.5, deltaWest 1.5, so east becomes 21.
				double deltaEast = Math.abs(eastLon - centerLon);
				double deltaWest = Math.abs(westLon - centerLon);
				if (deltaEast < deltaWest) {
					eastLon = centerLon + deltaWest;
				} else {
					westLon = centerLon - deltaEast;
				}
			}
			
			// One-element arrays act as output parameters. The computed center latitude and
			// longitude are discarded, and only zoomLevel[0] is used.
			double latitude[] = new double[1];
			latitude[0] = 0;
			double longitude[] = new double[1];
			longitude[0] = 0;
			calculateRegion(northLat, westLon, southLat, eastLon, zoomLevel, latitude, longitude);
		}
		return MapEngineUtil.toNormalZoomLevel(zoomLevel[0]);
	}

	/**
	 * Computes the zoom level and center that fit the given bounds into this view.
	 */
	public void calculateRegion(double northLatitude, double westLongitude,
                                double southLatitude, double eastLongitude, float[] zoomLevel,
                                double[] centerLat, double[] centerLon) {
		// Runs at once on the caller's thread with the current view size, which is 0 by 0 before
		// the view has been laid out.
		mapEngineDelegate.calculateRegion(
                northLatitude,
                westLongitude,
                southLatitude,
                eastLongitude,
                getWidth(),
                getHeight(),
                zoomLevel,
                centerLat,
                centerLon);
	}

	protected Location getLatLon(int x, int y) {
		// The delegate fills three slots, in order: latitude, longitude and altitude. They are
		// wrapped in a Location tagged with the provider name "MapEngine".
		double[] latLon = new double[3];
		mapEngineDelegate.getLatLon(x, y, latLon);
		Location location = new Location("MapEngine");
		location.setLatitude(latLon[0]);
		location.setLongitude(latLon[1]);
		location.setAltitude(latLon[2]);
		return location;
	}

	public byte[] getBitmapSnapshot(int x, int y, int width, int height) {
		// Runs on the caller's thread and returns whatever bytes the delegate produces for that
		// pixel rectangle.
		return mapEngineDelegate.getBitmapSnapshot(x, y, width, height);
	}

	/**
	 * Set the screen region bound by a bounding box (North, West, South, East),
	 * using the whole view.
	 */
	public void showRegion(final double northLatitude, final double westLongitude, final double southLatitude, final double eastLongitude) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// Fits the region into the whole view, with the origin at 0,0 and the size read
				// when the Runnable runs.
				mapEngineDelegate.showRegion(northLatitude, westLongitude, southLatitude, eastLongitude, 0, 0, getWidth(), getHeight());
			}
		});
	}

	public void showRegion(final double northLatitude, final double westLongitude, final double southLatitude, final double eastLongitude, final Rect rect) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				// The rect's fields are read when the Runnable runs, so changing the same Rect
				// after this call changes the area used.
				mapEngineDelegate.showRegion(northLatitude, westLongitude, southLatitude, eastLongitude,
						rect.left, rect.top, rect.width(), rect.height());
			}
		});
	}

	public boolean getEngineBooleanFlag(int key) {
		return mapEngineDelegate.getEngineBoolValue(key);
	}

	public void setEngineBooleanFlag(int keyTag, boolean value) {
		mapEngineDelegate.setEngineBoolValue(keyTag, value);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While disabled, the map gets no events and the frame rate is left alone.
		if(touchDisabled) {
			return super.onTouchEvent(event);
		}
                /* set FPS to 30 while the map is touched */
		if(mapRenderer != null) {
			// Raises the frame rate on every event, including release events.
			mapRenderer.setFrameRate(mapRenderer.activeFPS);
		}
		// The base class sees the event only when the UI event delegate does not consume it.
		return mapUiEventDelegate.onTouchEvent(event) || super.onTouchEvent(event);
	}

	public void setTurnRouteZoomLevel(final int width, final int height) {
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
	 * Sets the initial location of the map engine.
	 * @hide
	 */
	public void setLocation(Location vehicleLocation) {
		// Runs at once rather than being queued.
		mapEngineDelegate.setInitLocation(vehicleLocation);
	}

	public void showCopyRight(final int x, final int y, final int pixelWidth, final int pixelHeight) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				mapEngineDelegate.reposition2DAnnotation(x, y, pixelWidth, pixelHeight);
			}
		});
	}

	public Annotation.AnnotationLayer unusedAnnotationLayer() {
		// Returns the first layer, in declaration order, whose flag is clear. If the first two
		// layers are enabled, the third is returned. Returns null when every layer is in use.
		for(Annotation.AnnotationLayer layer : Annotation.AnnotationLayer.values()) {
			if(!layersUsed[layer.ordinal()]) {
				return layer;
			}
		}
		return null;
	}

	public void enableAnnotationLayer(Annotation.AnnotationLayer layer) {
		// Before init this does nothing and leaves the flag unchanged. The flag is set only after
		// the delegate call returns.
		if(mapEngineDelegate != null) {
			mapEngineDelegate.enableTnMapLayer(layer);
			layersUsed[layer.ordinal()] = true;
		}
	}

	public void enableAnnotationLayers(ArrayList<Annotation.AnnotationLayer> layers) {
		for(Annotation.AnnotationLayer layer : layers) {
			enableAnnotationLayer(layer);
		}
	}

	public void disableAnnotationLayer(Annotation.AnnotationLayer layer) {
		if(mapEngineDelegate != null) {
			// Clears the flag so unusedAnnotationLayer can return this layer again.
			mapEngineDelegate.disableTnMapLayer(layer);
			layersUsed[layer.ordinal()] = false;
		}
	}

	public void disableAnnotationLayers(ArrayList<Annotation.AnnotationLayer> layers) {
		for(Annotation.AnnotationLayer layer : layers) {
			disableAnnotationLayer(layer);
		}
	}

	public void disableAllAnnotationLayers() {
		for(Annotation.AnnotationLayer layer : Annotation.AnnotationLayer.values()) {
			// Disables every layer, whether or not it was enabled through this view.
			disableAnnotationLayer(layer);
		}
	}

	public void loadConfiguration(String resName) {
		if(mapEngineDelegate != null) {
			String name;
			// With prefix "day" and resName "map.json", the name loaded is "day/map.json".
			if(viewConfigPrefix == null) {
				name = resName;
			} else {
				name = viewConfigPrefix + "/" + resName;
			}
			mapEngineDelegate.loadConfigurationAndNotify(name);
		}
	}

	public void loadConfigurations(ArrayList<String> resNames) {
		if(mapEngineDelegate != null) {
			if(viewConfigPrefix == null) {
				// Without a prefix, the caller's own list is passed on. With a prefix, a new
				// prefixed list is built, and the caller's list is left as it was.
				mapEngineDelegate.loadConfigurationsAndNotify(resNames);
			} else {
				ArrayList<String> array = new ArrayList<String>();
				for(String resName : resNames) {
					String cfgName = viewConfigPrefix + "/" + resName;
					array.add(cfgName);
				}
				mapEngineDelegate.loadConfigurationsAndNotify(array);
			}
		}
	}

	public void loadConfigurationForTvOut(String resName) {
		// Replaces every ".json" in the name, so "map.json" becomes "map_auto.json". A name
		// without ".json" passes through unchanged. A null resName throws here.
		String name = resName.replace(".json", "_auto.json");
		if(name != null) {
			loadConfiguration(name);
		}
	}

	public void setViewConfigPrefix(String prefix) {
		viewConfigPrefix = prefix;
	}

	@Override
	public void setVisibility(int visibility) {
		// The popup is shown or hidden together with the map. The null check lets this run before
		// init.
		if(mapUiEventDelegate != null) {
			Popup popup = mapUiEventDelegate.getRegisteredPopup();
			if(popup != null) {
				popup.setVisibility(visibility);
			}
		}
		super.setVisibility(visibility);
	}

	public void activatePopup(final Popup popup) {
		if(mapUiEventDelegate != null && mapEngineDelegate != null) {
			// Posted, so the popup is placed after pending UI work. popup.annotation must be
			// non-null when the Runnable runs.
			post(new Runnable() {
				@Override
				public void run() {
					final Location loc = popup.annotation.getLocation();
					final int[] viewPort = new int[2];
					final boolean ok = mapEngineDelegate.worldToViewPort(loc, viewPort);
					// flip y from the viewport's bottom origin to the view's top origin
					viewPort[1] = getHeight() - viewPort[1];
					// Registered only when the engine could project the location. The flipped y is
					// computed either way; with a height of 800 and an engine y of 200, the view y
					// is 600.
					if(ok) {
						mapUiEventDelegate.registerPopup(popup, viewPort);
					}
				}
			});
		}
	}

	public void removePopup() {
		if(mapUiEventDelegate != null && mapEngineDelegate != null) {
			post(new Runnable() {
				@Override
				public void run() {
					// Posted to the same queue as activatePopup, so a removal runs after any
					// activation posted before it.
					mapUiEventDelegate.removePopup();
				}
			});
		}
	}
}
