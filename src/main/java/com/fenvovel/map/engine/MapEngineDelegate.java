package com.fenvovel.map.engine;

import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.util.Log;
import android.view.Gravity;

import com.fenvovel.app.android.jni.GLEngineJNI;
import com.fenvovel.app.android.jni.TnMapClientSupportJNI;
import com.fenvovel.mapkit.Annotation;
import com.fenvovel.mapkit.AuthenticationTask;
import com.fenvovel.mapkit.MapView;
import com.fenvovel.mapkit.MapViewEventListener;
import com.fenvovel.mapkit.Overlay;
import com.fenvovel.mapkit.OverlayId;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * the delegate of Fenvovel map engine,all operation is delegated to it from
 * classes in com.fenvovel.map.engine. Map engine functions are encapsulated in
 * native code.
 */
class MapEngineDelegate {
	/**
	 * A viewId of 0 means no view exists. createView uses it to choose between creating and
	 * resizing, and deleteCurrentView resets it to 0.
	 */
	private long viewId;
	/**
	 * Fetched once per engine in createEngine; every AddConfig call adds files to this config.
	 */
	private long viewConfig;

	private GLEngineJNI engine;

	private Location initLocation;
	private int initZoomLevel;
	private double initDeclination;
	private String initCarModel;

	private Location lastKnownLocation;
	private Location secondLocation;
	private Rect rect;

	/**
	 * -1 means the annotation does not exist; each id is checked against -1 before it is removed
	 * or repositioned.
	 */
	private long spriteVehicleAnnotationId = -1;
	private long modelVehicleAnnotationId = -1;
	private long copyrightAnnotationId = -1;
	private long fenvovel_copyrightAnnotationId = -1;
	
	/**
	 * -1 means no model is loaded; setVehicle3D removes the previous model before adding a new
	 * one.
	 */
	private long modelId = -1;
	/**
	 * Holds annotations from setVehicle2D and addAnnotation(..., false); hit-testing and
	 * highlighting search only this list.
	 */
	private ArrayList<Annotation> annotations = new ArrayList<Annotation>();

	private GLMapSurfaceView.MapColor mapColor = GLMapSurfaceView.MapColor.day;
	/**
	 * Name of the last color or satellite config file added.
	 */
	private String lastColorConfigFile;

	/**
	 * Double.MIN_VALUE marks a bound as not yet filled; isTurnRouteBoundValid needs all four
	 * filled.
	 */
	private double turnRouteNorthLat = Double.MIN_VALUE;// route bound latitude
														// of north
	private double turnRouteSouthLat = Double.MIN_VALUE;// route bound latitude
														// of south
	private double turnRouteEastLon = Double.MIN_VALUE;// route bound longitude
														// of east
	private double turnRouteWestLon = Double.MIN_VALUE;// route bound longitude
														// of west

	public long getSpriteVehicleAnnotationId()
	{
		return spriteVehicleAnnotationId;
	}
	
	public long getModelVehicleAnnotationId()
	{
		return modelVehicleAnnotationId;
	}
	
	/**
	 * return the map engine by GLEngineJNI object.
	 * 
	 * @return the map engine.
	 */
	public GLEngineJNI getEngine() {
		return engine;
	}

	/**
	 * set initialization client service.
	 */
	public void initEngine() {
		engine.GetClientSupport();
	}

	/**
	 * Sava the last-known your car position.
	 * 
	 * @param location
	 *            last-known car position
	 */
	public void setLastKnownLocation(Location location) {
		lastKnownLocation = location;
	}

	public void setLastKnownLocation(Location locationNorthEast, Location locationSouthWest, Rect rect) {
		lastKnownLocation = locationNorthEast;
		secondLocation = locationSouthWest;
		this.rect = rect;
	}

	public Location getInitLocation() {
		return initLocation;
	}

	public void setInitLocation(Location location) {
		this.initLocation = location;
	}

	/**
	 * disable the specified annotation.
	 * 
	 * @param annotationId
	 *            annotation id
	 */
	public void disableAnnotation(long annotationId) {
		engine.DisableAnnotation(annotationId);
	}

	/**
	 * enable the specified annotation.
	 * 
	 * @param annotationId
	 *            annotation id
	 */
	public void enableAnnotation(long annotationId) {
		engine.EnableAnnotation(annotationId);
	}

	/**
	 * create the map engine object.
	 * 
	 * @param context
	 *            instance of application's context
	 * @param useGLE2
	 *            true - use GLE2 interface, false - use GLE1 interface
	 */
	public void createEngine(Context context, boolean useGLE2) {
		// A second call keeps the existing engine and its viewConfig.
		if (engine != null)
			return;

		engine = MapEngineManager.getInstance().createEngine(context, useGLE2);
		viewConfig = engine.GetDefaultConfig();
	}

	/**
	 * destroy the map engine object.
	 */
	public void destroyEngine() {
		if (engine == null)
			return;

		// The view is deleted while the engine still exists, since DeleteView is an engine call.
		engine.DeleteView(viewId);
		GLEngineJNI.DestroyMapEngine(engine);
		// With engine null, every guarded method does nothing until createEngine runs again; the
		// next createView then builds a new view.
		engine = null;
		viewId = 0;
	}

	/**
	 * create the view object, or resize it if it already exists.
	 * 
	 * @param width
	 *            view's width
	 * @param height
	 *            view's height
	 * @param screenWidth
	 *            screen width
	 * @param screenHeight
	 *            screen height
	 * @param density
	 *            display density
	 */
	public void createView(int width, int height, int screenWidth, int screenHeight, float density) {
		// The notice sits 160 px from the right edge and 20 px above the bottom; for 480x800
		// that is (320, 780).
		copyrightNoticeX = width - 160;
		copyrightNoticeY = height - 20;
		if (viewId != 0) {
			engine.ResizeView(viewId, 0, 0, width, height);
			if (copyrightAnnotationId != -1){
				engine.Reposition2DAnnotation(copyrightAnnotationId, copyrightNoticeX, copyrightNoticeY, 0, 0);
			}
			if (fenvovel_copyrightAnnotationId != -1) {
				GLEngineJNI.TnMapAnnotationParams fenvovel_copyright_param = engine.GetDefaultAnnotationParams(viewId, "2d_annotations.fenvovel_copyright");
				// The logo is anchored 24 px from the left and bottom edges; e.g. height 800 with
				// a 40 px icon gives y = 800 - 24 - 40 = 736.
				int margin = 24;
				copyrightLogoX = margin;
				copyrightLogoY = height - margin - fenvovel_copyright_param.GetIconHeight();
				engine.Reposition2DAnnotation(fenvovel_copyrightAnnotationId, copyrightLogoX, copyrightLogoY, 0, 0);
				Log.i("MapEngineDelegate", "CreateView:[" + 0 + "," + 0 + "," + width+ "," + height + "], copyrightNoticeRect:[" + copyrightNoticeX + "," + copyrightNoticeY + "," + 0 + "," + 0 + "], copyrightLogoRect[" + copyrightLogoX + "," +
				 copyrightLogoY + "," + 0 + "," + 0 + "]");
			}
			return;
		}

		// density is the Android scale relative to 160 dpi, so 1.5 gives 240 dpi; a non-positive
		// density falls back to 160.
		float dpi = density * 160;
		if (dpi <= 0)
			dpi = 160;

		// Config files must be added to viewConfig before CreateView receives it below.
		setAllMapConfigs(screenWidth, screenHeight);

		// Without an initial location the view starts at latitude 0, longitude 0.
		double lat = 0, lon = 0;
		if (initLocation != null) {
			lat = initLocation.getLatitude();
			lon = initLocation.getLongitude();
		}

		viewId = engine.CreateView(viewConfig, 0, 0, width, height, dpi, 1.0f, lat, lon);

		// initial view flags
		engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowRoute, true);
		engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowADI, false);
		engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowMapScale, false);
		engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowSky, false);

		// traffic flow and incidents
		engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowTrafficHighlight, true);
		engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowTrafficIncidents, true);

		// traffic incident, camera and speed trap layers
		engine.EnableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficIncident);
		engine.EnableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficCamera);
		engine.EnableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficSpeedTrap);

		if (AuthenticationTask.copyrightNotice == "") {
			copyrightNoticeReady = false;
		}
		else {
			GLEngineJNI.TnMapAnnotationParams param = engine.GetDefaultAnnotationParams(viewId, "2d_annotations.copyright");
			param.SetAnnotationType(GLEngineJNI.ANNOTATION_2D);
			param.SetText(AuthenticationTask.copyrightNotice);
			param.SetRenderSize(16);

			copyrightAnnotationId = engine.CreateAnnotation(viewId, param, 0, 0);
			engine.EnableAnnotation(copyrightAnnotationId);

			engine.Reposition2DAnnotation(copyrightAnnotationId, copyrightNoticeX, copyrightNoticeY, 0, 0);
			
			copyrightNoticeReady = true;
		}

		// Create fenvovel_copyrightAnnotation during creating view
		GLEngineJNI.TnMapAnnotationParams fenvovel_copyright_param = engine.GetDefaultAnnotationParams(viewId, "2d_annotations.fenvovel_copyright");
		fenvovel_copyright_param.SetAnnotationType(GLEngineJNI.ANNOTATION_2D);
		fenvovel_copyright_param.SetAlwaysVisible(true);

		fenvovel_copyrightAnnotationId = engine.CreateAnnotation(viewId, fenvovel_copyright_param, 0, 0);
		engine.EnableAnnotation(fenvovel_copyrightAnnotationId);
		
		int margin = 24;
		copyrightLogoX = margin;
		copyrightLogoY = height - margin - fenvovel_copyright_param.GetIconHeight();
		engine.Reposition2DAnnotation(fenvovel_copyrightAnnotationId, copyrightLogoX, copyrightLogoY, 0, 0);
		Log.i("MapEngineDelegate", "CreateView:[" + 0 + "," + 0 + "," + width+ "," + height + "], copyrightNoticeRect:[" + copyrightNoticeX + "," + copyrightNoticeY + "," + 0 + "," + 0 + "], copyrightLogoRect[" + copyrightLogoX + "," +
				 copyrightLogoY + "," + 0 + "," + 0 + "]");
		
		// reset() sets the transition time to 0, so the ShowRegion or LookAt below jumps straight
		// to the start position without animation.
		reset();

		// Both corners and the rect are needed. Math.max/min sort the two locations into north,
		// west, south and east, so it does not matter which corner was passed first.
		if (lastKnownLocation != null && secondLocation != null && rect != null) {
			// A non-positive right or bottom is replaced by the view size, so an empty Rect means
			// the whole view. This writes into the Rect stored by setLastKnownLocation.
			if (rect.right <= 0)
				rect.right = width;
			if (rect.bottom <= 0)
				rect.bottom = height;

			engine.ShowRegion(viewId, Math.max(lastKnownLocation.getLatitude(), secondLocation.getLatitude()),
					Math.min(lastKnownLocation.getLongitude(), secondLocation.getLongitude()), Math.min(
							lastKnownLocation.getLatitude(), secondLocation.getLatitude()),
					Math.max(lastKnownLocation.getLongitude(), secondLocation.getLongitude()), rect.left, rect.top,
					rect.width(), rect.height());
		} else if (lastKnownLocation != null)
			engine.LookAt(viewId, lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), 0);
	}

	/**
	 * Repositions the copyright notice annotation, if it exists.
	 */
	public void reposition2DAnnotation(int x, int y, int pixelWidth, int pixelHeight)
	{
		if (copyrightAnnotationId != -1)
			engine.Reposition2DAnnotation(copyrightAnnotationId, x, y, pixelWidth, pixelHeight);
	}
	
	/**
	 * get a boolean property value of the view
	 * 
	 * @param property
	 *            property key
	 */
	public Boolean getEngineBoolValue(int property) {
		if (engine == null)
			return false;

		boolean[] outArray = new boolean[1];
		engine.GetBool(viewId, property, outArray);

		return outArray[0];
	}

	/**
	 * set a boolean property value of the view
	 * 
	 * @param property
	 *            property key
	 * @param bool
	 *            true, false
	 */
	public void setEngineBoolValue(int property, boolean bool) {
		if (engine == null)
			return;

		engine.SetBool(viewId, property, bool);
	}

	/**
	 * deleted the view object.
	 */
	public void deleteCurrentView() {
		if (viewId == 0)
			return;

		if (engine != null) {
			engine.DeleteView(viewId);
		}

		// viewId is reset even without an engine, so the next createView builds a new view instead
		// of resizing.
		viewId = 0;
	}

	/**
	 * set map transition time.
	 * 
	 * @param time
	 *            how long to do transition.
	 */
	public void setTransitionTime(float time) {
		if (engine == null)
			return;
		engine.SetTransitionTime(viewId, time);
	}

	/**
	 * update view's information.
	 * 
	 * @param timeDelta
	 *            time to update map
	 */
	public void update(float timeDelta) {
		if (engine == null)
			return;
		// This runs on every frame. Once authenticated, the notice is built at most once and the
		// flag then stops further attempts. The flag is set even when the notice text is empty.
		if (!copyrightNoticeReady && AuthenticationTask.connStatus == MapViewEventListener.ConnectivityStatus.Authenticated) {
			if (AuthenticationTask.copyrightNotice != ""){
				if (copyrightAnnotationId != -1) {
					engine.RemoveAnnotation(viewId, copyrightAnnotationId);
					copyrightAnnotationId = -1;
				}
				GLEngineJNI.TnMapAnnotationParams param = engine.GetDefaultAnnotationParams(viewId, "2d_annotations.copyright");
				param.SetAnnotationType(GLEngineJNI.ANNOTATION_2D);
				param.SetText(AuthenticationTask.copyrightNotice);
				param.SetRenderSize(16);
	
				copyrightAnnotationId = engine.CreateAnnotation(viewId, param, 0, 0);
				engine.EnableAnnotation(copyrightAnnotationId);
				engine.Reposition2DAnnotation(copyrightAnnotationId, copyrightNoticeX, copyrightNoticeY, 0, 0);
			}
			copyrightNoticeReady = true;
		}
		// Annotation changes above happen before this frame is updated and rendered.
		engine.UpdateAndRender(timeDelta);
	}

	/**
	 * call engine's build function.
	 */
	public void build() {
		if (engine == null)
			return;

		engine.Build();
	}

	/**
	 * reset map engine,default options,normal rendering,zoom and pan mode and
	 * clear route.
	 */
	public void reset() {
		if (engine == null)
			return;

		engine.SetTransitionTime(viewId, 0);
		engine.SetRenderingMode(viewId, GLEngineJNI.eRenderingMode_2DNorthUp);
		setMultiTouchMode(MapView.TouchMode.PAN_AND_ZOOM);
		clearRoute();
	}

	/**
	 * Returns false while an engine exists, true when there is none.
	 * 
	 * @param lat
	 *            latitude
	 * @param lon
	 *            longitude
	 * @param threshold
	 *            is not used.
	 */
	public boolean isOnRoad(double lat, double lon, int[] threshold) {
		if (engine == null)
			return true;
		return false;
	}

	/**
	 * set the url used by client services.
	 * 
	 * @param vectorTileUrl
	 *            vector tile url
	 * @param vectorTileUrlParams
	 *            vector tile url parameter
	 * @param trafficTileUrl
	 *            traffic tile url
	 * @param trafficTileUrlParams
	 *            traffic tile url parameter
	 */
	public void setServerUrl(String vectorTileUrl, String vectorTileUrlParams, String trafficTileUrl,
			String trafficTileUrlParams) {
		if (engine != null) {
			engine.GetClientSupport().SetVectorURLProperties(vectorTileUrl, vectorTileUrlParams);
			engine.GetClientSupport().SetTrafficURLProperties(trafficTileUrl, trafficTileUrlParams);
		}
	}

	/**
	 * @param latlon
	 *            to do moving.
	 */
	public void moveTo(Location latlon) {
		if (engine == null)
			return;

		// Half-second animated move, unlike the instant jump used when the view is created.
		engine.SetTransitionTime(viewId, 0.5F);
		engine.LookAt(viewId, latlon.getLatitude(), latlon.getLongitude(), 0);
	}

	/**
	 * enable to display annotation layer.
	 * 
	 * @param annotationLayer
	 *            specified annotation layer.
	 */
	public void enableTnMapLayer(Annotation.AnnotationLayer annotationLayer) {
		int annotationLayerValue = MapEngineUtil.convertToAnnotationLayer(annotationLayer);
		engine.EnableAnnotationLayer(viewId, annotationLayerValue);
	}

	/**
	 * forbidden to display annotation layer.
	 * 
	 * @param annotationLayer
	 *            specified annotation layer.
	 */
	public void disableTnMapLayer(Annotation.AnnotationLayer annotationLayer) {
		int annotationLayerValue = MapEngineUtil.convertToAnnotationLayer(annotationLayer);
		engine.DisableAnnotationLayer(viewId, annotationLayerValue);
	}

	/**
	 * Sets whether the layers is visible.
	 * 
	 * @param showTrafficFlow
	 *            true - draw in the map, false - not
	 * @param showTrafficIncidents
	 *            true - draw in the map, false - not
	 * @param showTrafficCameraOverlay
	 *            true - draw in the map, false - not
	 * @param showTrafficSpeedTrapOverlay
	 *            true - draw in the map, false - not
	 * @param showSatelliteOverlay
	 *            true - draw in the map, false - not
	 */
	public void showMapLayer(boolean showTrafficFlow, boolean showTrafficIncidents, boolean showTrafficCameraOverlay,
			boolean showTrafficSpeedTrapOverlay, boolean showSatelliteOverlay) {
		if (engine == null)
			return;

		engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowTrafficHighlight, showTrafficFlow);
		engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowTrafficIncidents, showTrafficIncidents);

		if (showTrafficIncidents) {
			engine.EnableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficIncident);
		} else {
			engine.DisableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficIncident);
		}

		// Turning on either cameras or speed traps forces the incidents flag on, even if incidents
		// were turned off just above.
		if (showTrafficCameraOverlay || showTrafficSpeedTrapOverlay) {
			engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowTrafficIncidents, true);

			if (showTrafficCameraOverlay)
				engine.EnableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficCamera);
			else
				engine.DisableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficCamera);

			if (showTrafficSpeedTrapOverlay)
				engine.EnableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficSpeedTrap);
			else
				engine.DisableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficSpeedTrap);
		} else {
			engine.DisableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficCamera);
			engine.DisableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficSpeedTrap);
		}

		// The satellite file takes the place of the color config. Recording it in
		// lastColorConfigFile makes a later setMapColor reload the day or night file instead of
		// skipping it as unchanged.
		if (showSatelliteOverlay) {
			engine.SetTransitionTime(viewId, 0.0F);
			lastColorConfigFile = "config_SAT.json";
			
			engine.AddConfig(viewConfig, lastColorConfigFile);
			
			engine.Notify(viewId, GLEngineJNI.eEvent_NewConfig);
		} else {
			setMapColor(mapColor);
		}

		engine.EnableRasterType(viewId, showSatelliteOverlay ? GLEngineJNI.eRasterEnable_Aerial : GLEngineJNI.eRasterEnable_NONE);
	}

	/**
	 * refresh map rendering
	 */
	public void updateTraffic() {
		if (engine == null)
			return;

		engine.Notify(viewId, GLEngineJNI.eEvent_NewTraffic);
	}

	/**
	 * display the traffic in the map.
	 * 
	 * @param showTrafficFlow
	 *            is displayed the traffic if true, otherwise not display.
	 */
	public void showTrafficFlow(boolean showTrafficFlow) {
		if (engine == null)
			return;

		engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowTrafficHighlight, showTrafficFlow);
	}

	/**
	 * display the traffic incidents in the map.
	 * 
	 * @param showTrafficIncidents
	 *            is displayed the traffic incidents if true, otherwise not
	 *            display.
	 */
	public void showTrafficIncidents(boolean showTrafficIncidents) {
		if (engine == null)
			return;

		// The incidents flag is set true even when hiding; hiding only disables the incident layer.
		// The camera and speed-trap methods below do the same with their layers.
		engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowTrafficIncidents, true);

		if (showTrafficIncidents) {
			engine.EnableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficIncident);
		} else {
			engine.DisableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficIncident);
		}
	}

	/**
	 * display the traffic camera in the map.
	 * 
	 * @param showTrafficCamera
	 *            is displayed the traffic camera if true, otherwise not
	 *            display.
	 */
	public void showTrafficCameras(boolean showTrafficCamera) {
		if (engine == null)
			return;

		engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowTrafficIncidents, true);

		if (showTrafficCamera) {
			engine.EnableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficCamera);
		} else {
			engine.DisableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficCamera);
		}
	}

	/**
	 * display the traffic speed trap in the map.
	 * 
	 * @param showTrafficSpeedTrap
	 *            is displayed the traffic speed trap if true, otherwise not
	 *            display.
	 */
	public void showTrafficSpeedTraps(boolean showTrafficSpeedTrap) {
		if (engine == null)
			return;

		engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowTrafficIncidents, true);

		if (showTrafficSpeedTrap) {
			engine.EnableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficSpeedTrap);
		} else {
			engine.DisableAnnotationLayer(viewId, GLEngineJNI.eTnMapLayer_TrafficSpeedTrap);
		}
	}

	/**
	 * display your vehicle position.
	 * 
	 * @param showVehicle
	 *            true - display your vehicle,otherwise false
	 */
	public void showVehicle(boolean showVehicle) {
		if (engine == null)
			return;

		engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowCar, showVehicle);
	}

	/**
	 * specify the rendered map type.
	 * 
	 * @param rasterType
	 *            render map type
	 */
	public void setRasterType(int rasterType) {
		engine.EnableRasterType(viewId, rasterType);
	}

	MapView.TouchMode multiTouchMode = MapView.TouchMode.PAN_AND_ZOOM;

	/**
	 * set map touch mode.
	 * 
	 * @param touchMode
	 *            touch mode
	 */
	public void setMultiTouchMode(MapView.TouchMode touchMode) {
		// The mode is only stored here; enableMultiTouchMode sends it to the engine.
		multiTouchMode = touchMode;
	}

	/**
	 * return the map touch mode.
	 * 
	 * @return map touch mode
	 */
	public final MapView.TouchMode getMultiTouchMode() {
		return multiTouchMode;
	}

	/**
	 * set map zoom level
	 * 
	 * @param normalZoomLevel
	 *            zoom level
	 * @param showAnimation
	 *            true - shows zoom animation, false - not show
	 */
	public void setZoomLevel(float normalZoomLevel, boolean showAnimation) {
		if (engine == null)
			return;

		// Callers use the normal zoom scale; the engine's scale is converted here and back in
		// getZoomLevel.
		float mapEngineZoom = MapEngineUtil.toFenvovelZoomLevel(normalZoomLevel);

		engine.SetTransitionTime(viewId, showAnimation ? 0.5F : 0.0F);
		engine.SetZoomLevel(viewId, mapEngineZoom);
	}

	/**
	 * return the current map zoom level.
	 * 
	 * @return zoom level
	 */
	public float getZoomLevel() {
		if (engine == null)
			return 0;

		float mapEngineZoom = engine.GetZoomLevel(viewId);
		return MapEngineUtil.toNormalZoomLevel(mapEngineZoom);
	}

	/**
	 * show 3D car model.
	 */
	public long setVehicle3D(String modelPath) {
		if (engine == null)
			return -1;

		// The previous annotation and model are removed before replacements are added, so at most
		// one 3D vehicle exists.
		if (modelVehicleAnnotationId != -1)
			engine.RemoveAnnotation(viewId, modelVehicleAnnotationId);

		if (modelId != -1)
			engine.RemoveModel(modelId);

		modelId = engine.AddModel(modelPath);

		// The vehicle layer is the same layer setVehicle2D gives the sprite vehicle.
		modelVehicleAnnotationId = engine.AddModelAnnotation(viewId, GLEngineJNI.eTnMapLayer_Vehicle, modelId, 0, 0, 0);
		
		return modelVehicleAnnotationId;
	}
	
	/**
	 * show 3D car model.
	 */
	public long setVehicle3D(byte[] modelBytes) {
		if (engine == null)
			return -1;
	
		// Empty or missing bytes leave any current model in place and return -1.
		if (modelBytes == null || modelBytes.length == 0)
			return -1;
		
		if (modelVehicleAnnotationId != -1) {
			engine.RemoveAnnotation(viewId, modelVehicleAnnotationId);
		}
		
		if (modelId != -1) {
			engine.RemoveModel(modelId);
		}
		
		modelId = engine.AddModel(modelBytes, modelBytes.length);
		modelVehicleAnnotationId = engine.AddModelAnnotation(viewId, GLEngineJNI.eTnMapLayer_Vehicle, modelId, 0, 0, 0);
		
		return modelVehicleAnnotationId;
	}

	/**
	 * show specified position of area of interest.
	 * 
	 * @param location
	 *            position
	 * @param renderMode
	 *            render mode
	 * @param zoom
	 *            zoom level
	 * @param viewport
	 *            the region rectangle
	 * @param width
	 *            width
	 * @param height
	 *            height
	 */
	public void showAdi(Location location, GLMapSurfaceView.RenderMode renderMode, float zoom, Rect viewport, int width, int height) {
		if (engine == null)
			return;

		engine.SetDouble(viewId, GLEngineJNI.eParameterDouble_ADILatitude, location.getLatitude());
		engine.SetDouble(viewId, GLEngineJNI.eParameterDouble_ADILongitude, location.getLongitude());
		setRenderMode(renderMode);

		// A zoom above -1 takes precedence; the viewport is used only when zoom is -1 or lower.
		if (zoom > -1) {
			engine.SetZoomLevel(viewId, zoom);
		} else if (viewport != null) {
			// Viewport edges are degrees times 100000; top 3735000 becomes 37.35. Top and bottom
			// are latitudes, left and right longitudes.
			engine.ShowRegion(viewId, viewport.top / 100000.0, viewport.left / 100000.0, viewport.bottom / 100000.0,
					viewport.right / 100000.0, 0, 0, width, height);
		}
	}

	/**
	 * set map interaction mode.
	 * 
	 * @param mode
	 *            interaction mode
	 */
	public void setInteractionMode(int mode) {
		if (engine == null)
			return;

		engine.SetTransitionTime(viewId, 0.5F);

		engine.SetInteractionMode(viewId, mode);
	}

	/**
	 * return the map interaction mode.
	 * 
	 * @return interaction mode, or eInteractionMode_Invalid if it is unavailable
	 */
	public int getInteractionMode() {
		if (engine == null)
			return GLEngineJNI.eInteractionMode_Invalid;

		GLEngineJNI.EngineState[] engineState = new GLEngineJNI.EngineState[1];

		engine.GetViewState(viewId, engineState);

		if (engineState.length > 0 && engineState[0] != null) {
			return engineState[0].interactionMode;
		}

		return GLEngineJNI.eInteractionMode_Invalid;
	}

	/**
	 * return the current map rendering mode.
	 * 
	 * @return rendering mode, eRenderingMode_2DNorthUp if it is unavailable
	 */
	public int getRenderMode() {
		if (engine == null)
			return GLEngineJNI.eRenderingMode_2DNorthUp;

		GLEngineJNI.EngineState[] engineStateContainer = new GLEngineJNI.EngineState[1];
		engine.GetViewState(viewId, engineStateContainer);

		if (engineStateContainer != null && engineStateContainer[0] != null) {
			return engineStateContainer[0].renderMode;
		}

		return GLEngineJNI.eRenderingMode_2DNorthUp;
	}

	/**
	 * set map rendering mode
	 * 
	 * @param renderMode
	 *            rendering mode
	 */
	public void setRenderMode(GLMapSurfaceView.RenderMode renderMode) {
		if (engine == null)
			return;

		engine.SetDouble(viewId, GLEngineJNI.eParameterDouble_VerticalOffset, 0);
		switch (renderMode) {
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
			engine.SetDouble(viewId, GLEngineJNI.eParameterDouble_VerticalOffset, -0.6);
			engine.SetRenderingMode(viewId, GLEngineJNI.eRenderingMode_3DHeadingUp);
			break;
		default:
			break;
		}
	}

	/**
	 * update current  location
	 */
	public void setVehicleLocation(Location latlon, boolean showGPS, boolean adjustCamera) {
		if (engine == null)
			return;

		if (latlon == null)
			return;

		// Accuracy is truncated to whole meters; 12.7 becomes 12.
		int accuracy = (int) latlon.getAccuracy();
		engine.SetVehiclePosition(latlon.getLatitude(), latlon.getLongitude(), latlon.getBearing(), accuracy);

		if (showGPS) {
			// Any provider other than "network" counts as GPS, including null, since
			// "network".equals(null) is false.
			boolean isGpsVisible = !"network".equals(latlon.getProvider());

			// network locations draw the accuracy circle
			engine.SetGPSAccuracyAnimation(isGpsVisible, isGpsVisible ? 0 : accuracy);
		} else {
			// The animation is switched on and then off, both with radius 0, leaving it off.
			engine.SetGPSAccuracyAnimation(true, 0);
			engine.SetGPSAccuracyAnimation(false, 0);
		}

		if (adjustCamera) {
			engine.SetTransitionTime(viewId, 0.5F);
			engine.LookAt(viewId, latlon.getLatitude(), latlon.getLongitude(), latlon.getBearing());			
		}
	}

	/**
	 * sets the declination, or tilt of the map, depending on the current map
	 * zoom level
	 * 
	 * @param zoomLevel
	 *            the zoom level
	 * @param declination
	 *            declination
	 * @param showAnimation
	 *            declination animation
	 */
	public void setCameraDeclination(int zoomLevel, double declination, boolean showAnimation) {
		if (engine == null)
			return;

		GLEngineJNI.ZoomValuePair zoomValuePair = new GLEngineJNI.ZoomValuePair();
		zoomValuePair.zoomLevel = zoomLevel;
		zoomValuePair.value = declination;

		// Without animation the transition time is not reset, so the last value set on the view
		// applies.
		if (showAnimation)
			engine.SetTransitionTime(viewId, 0.5F);

		engine.SetDoubleArray(viewId, GLEngineJNI.eParameterDouble_CameraDeclination3D, new GLEngineJNI.ZoomValuePair[] { zoomValuePair });
	}

	/**
	 * return the current map declination
	 * 
	 * @return declination
	 */
	public double getCameraDeclination() {
		GLEngineJNI.EngineState[] engineStateContainer = new GLEngineJNI.EngineState[1];
		engine.GetViewState(viewId, engineStateContainer);

		if (engineStateContainer.length == 0 || engineStateContainer[0] == null)
			return 0;

		return engineStateContainer[0].cameraDeclination;
	}

	/**
	 * return your camera position location
	 * 
	 * @return the camera location
	 */
	public Location getCameraLocation() {
		GLEngineJNI.EngineState[] engineStateContainer = new GLEngineJNI.EngineState[1];
		engine.GetViewState(viewId, engineStateContainer);

		if (engineStateContainer.length == 0 || engineStateContainer[0] == null)
			return null;

		Location location = new Location("MapEngine");

		location.setLatitude(engineStateContainer[0].cameraLatitude);
		location.setLongitude(engineStateContainer[0].cameraLongitude);

		return location;
	}

	/**
	 * add sprite vehicle annotation
	 */
	public long setVehicle2D(Annotation annotation) {
		if (engine == null)
			return -1;

		long mapGraphicId = engine.AddAnnotationGraphic(annotation.toAnnotationData(), annotation.getBitmapWidth(),
				annotation.getBitmapHeight());

		GLEngineJNI.TnMapAnnotationParams mapParas = engine.GetDefaultAnnotationParams(viewId,
				"screen_annotations.dot_screen_annotation");
		mapParas.SetAnnotationType(GLEngineJNI.ANNOTATION_SCREEN);
		mapParas.SetAnnotationLayer(GLEngineJNI.eTnMapLayer_Vehicle);
		mapParas.SetLatitudeLongitude(annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude());

		// A width or height of -1 keeps the size from the style's default params.
		if (annotation.getWidth() > -1)
			mapParas.SetIconWidth(annotation.getWidth());

		if (annotation.getHeight() > -1)
			mapParas.SetIconHeight(annotation.getHeight());

		int iconWidth = mapParas.GetIconWidth();
		int iconHeight = mapParas.GetIconHeight();

		// The default anchor is the icon center. For a 32x48 icon that is (16, 24); LEFT gives x
		// 0, RIGHT x 32, TOP y 48, BOTTOM y 0. Other values keep the center on that axis.
		int horizontalAlignment = iconWidth / 2;
		int verticalAlignment = iconHeight / 2;

		switch (annotation.getHorizontalAlignment()) {
		case Gravity.LEFT:
			horizontalAlignment = 0;
			break;
		case Gravity.RIGHT:
			horizontalAlignment = iconWidth;
			break;
		default:
			break;
		}

		switch (annotation.getVerticalAlignment()) {
		case Gravity.TOP:
			verticalAlignment = iconHeight;
			break;
		case Gravity.BOTTOM:
			verticalAlignment = 0;
			break;
		default:
			break;
		}

		mapParas.SetIconX(horizontalAlignment);
		mapParas.SetIconY(verticalAlignment);

		spriteVehicleAnnotationId = engine.CreateAnnotation(viewId, mapParas, mapGraphicId, 0);

		annotation.setGraphicId(mapGraphicId);
		annotation.setAnnotationId(spriteVehicleAnnotationId);

		engine.EnableAnnotation(spriteVehicleAnnotationId);

		// Listing the sprite lets hit-testing and highlighting find it.
		annotations.add(annotation);

		return spriteVehicleAnnotationId;
	}

	/**
	 * display sky
	 * 
	 * @param showSky
	 *            true - display sky, otherwise not
	 */
	public void setShowSky(boolean showSky) {
		if (engine == null)
			return;

		engine.SetBool(viewId, GLEngineJNI.eParameterBool_ShowSky, showSky);
	}

	/**
	 * get map color mode
	 * 
	 * @return mapColor
	 */
	public GLMapSurfaceView.MapColor getMapColor() {
		return mapColor;
	}

	/**
	 * set map color mode
	 * 
	 * @param mapColor
	 *            map color mode
	 */
	public void setMapColor(GLMapSurfaceView.MapColor mapColor) {
		// The color is stored even without an engine, so setAllMapConfigs applies it when the view
		// is created.
		this.mapColor = mapColor;

		if (engine == null)
			return;

		// Enum values other than day and night use the day config.
		String configFile = "config_day.json";

		switch (mapColor) {
		case day:
			configFile = "config_day.json";
			break;
		case night:
			configFile = "config_night.json";
			break;
		default:
			break;
		}

		// The same color file is not added twice in a row, which avoids a reload and Notify when
		// the color does not change.
		if (configFile.equals(lastColorConfigFile))
			return;

		lastColorConfigFile = configFile;
		engine.AddConfig(viewConfig, configFile);
		engine.Notify(viewId, GLEngineJNI.eEvent_NewConfig);
	}

	/**
	 * refresh map data
	 */
	public void refreshMapData() {
		if (engine == null)
			return;

		engine.SetTransitionTime(viewId, 0f);
		engine.Notify(viewId, GLEngineJNI.eEvent_NewConfig);

		// The zoom is nudged by 0.1 on the normal scale without animation, upward when below 0.5
		// and downward otherwise: 0.3 becomes 0.4, 12.0 becomes 11.9.
		float zoomLevel = getZoomLevel();
		if (zoomLevel < 0.5f) {
			zoomLevel += 0.1f;
		} else {
			zoomLevel -= 0.1f;
		}
		setZoomLevel(zoomLevel, false);
	}

	/**
	 * handle map touch operation
	 * 
	 * @param evt
	 *            input different touch event(Begin,Move,End)
	 * @param x
	 *            x coordinate
	 * @param y
	 *            y coordinate
	 * @param pinch
	 *            pinch value passed to the engine
	 */
	public boolean handleTouchEvent(MapViewEventListener.TouchEvent evt, int x, int y, float pinch) {
		if (engine == null)
			return false;

		// Any other event is sent as Begin. The timestamp is in milliseconds.
		int nativeTouchEvent = GLEngineJNI.eTouchEvent_Begin;

		switch (evt) {
		case Begin:
			nativeTouchEvent = GLEngineJNI.eTouchEvent_Begin;
			break;
		case Move:
			nativeTouchEvent = GLEngineJNI.eTouchEvent_Move;
			break;
		case End:
			nativeTouchEvent = GLEngineJNI.eTouchEvent_End;
			break;
		case Invalid:
			nativeTouchEvent = GLEngineJNI.eTouchEvent_Invalid;
			break;
		default:
			break;
		}

		return engine.HandleTouchEvent(viewId, System.currentTimeMillis(), nativeTouchEvent, x, y, pinch);
	}

	/**
	 * return the nearest annotations set at specified coordinates.
	 * 
	 * @param x
	 *            x coordinate
	 * @param y
	 *            y coordinate
	 * @return the nearest annotations
	 */
	public GLEngineJNI.AnnotationSearchResult[] getNearest(int x, int y) {
		if (engine == null)
			return null;

		return engine.GetNearest(viewId, x, y, 0.0f);
	}

	/**
	 * highlight map annotations
	 * 
	 * @param x
	 *            x coordinate
	 * @param y
	 *            y coordinate
	 * @param touchType
	 *            input different touch event
	 * @return success - highlight annotation, otherwise return null
	 */
	public Annotation setHighlightAnnotation(int x, int y, Annotation.TouchType touchType) {
		// The first listed annotation that appears in the search results wins. For each
		// annotation, results are scanned from last to first.
		Annotation highAnnotation = null;

		int posX = 0, posY = 0;
		GLEngineJNI.AnnotationSearchResult[] annotationSearchResults = getNearest(x, y);
		if (annotationSearchResults == null)
			return null;

		for (Annotation annotation : annotations) {
			for (int i = annotationSearchResults.length - 1; i >= 0; i--) {
				if (annotationSearchResults[i].annotationId == annotation.getAnnotationId()) {
					highAnnotation = annotation;
					posX = (int) annotationSearchResults[i].insideX;
					posY = (int) annotationSearchResults[i].insideY;
					// Only a Click sets the highlight; other touch types only forward the touch to
					// the annotation.
					if (touchType == Annotation.TouchType.Click) {
						annotation.setIsHighlight(true);
					}
					break;
				}
			}
			if (highAnnotation != null)
				break;
		}

		if (highAnnotation != null) {
			highAnnotation.onTouch(posX, posY, touchType);
		}

		// On a Click, every annotation other than the hit one loses its highlight. Annotations
		// whose state changed are rebuilt with add=true, which never changes the list, so
		// iterating it here stays valid.
		for (Annotation annotation : annotations) {
			if (touchType == Annotation.TouchType.Click) {
				if (highAnnotation == null
						|| (highAnnotation.getAnnotationId() != annotation.getAnnotationId()))
					annotation.setIsHighlight(false);
			}

			if (annotation.needRefresh()) {
				addAnnotation(annotation, true);
			}
		}

		return highAnnotation;
	}

	public void setHighlightAnnotation(long annotationId, boolean needMoveTo) {
		for (Annotation annotation : annotations) {
			if (annotation.getAnnotationId() == annotationId) {
				annotation.setIsHighlight(true);

				if (needMoveTo) {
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
	 * get highlight annotation id.
	 * 
	 * @return annotation id, Integer.MAX_VALUE if none is highlighted
	 */
	public long getHighlightAnnotationId() {
		// Integer.MAX_VALUE, widened to long, is the value returned when nothing is highlighted.
		// If several are highlighted, the first in list order wins.
		long annotationId = Integer.MAX_VALUE;
		for (Annotation annotation : annotations) {
			if (annotation.isHighlight()) {
				annotationId = annotation.getAnnotationId();
				break;
			}
		}
		return annotationId;
	}

	/**
	 * get the traffic information clicked by the user.
	 * 
	 * @param x
	 *            x coordinate
	 * @param y
	 *            y coordinate
	 * @return the traffic information
	 */
	public GLEngineJNI.AnnotationSearchResult.TrafficPickable getClickedTrafficPickable(int x, int y) {
		GLEngineJNI.AnnotationSearchResult.TrafficPickable retValue = null;

		GLEngineJNI.AnnotationSearchResult[] clickedAnnotations = getNearest(x, y);
		if (clickedAnnotations == null)
			return null;
		ArrayList<GLEngineJNI.AnnotationSearchResult> trafficClickedAnnotations = new ArrayList<GLEngineJNI.AnnotationSearchResult>();

		// Only traffic results within distance 0.5 are kept. The list is filled from the last
		// search result backwards.
		for (int i = clickedAnnotations.length - 1; i >= 0; i--) {
			if ((clickedAnnotations[i].pickable instanceof GLEngineJNI.AnnotationSearchResult.TrafficPickable)
					&& (clickedAnnotations[i].distance <= 0.5d)) {
				GLEngineJNI.AnnotationSearchResult.TrafficPickable pickable = (GLEngineJNI.AnnotationSearchResult.TrafficPickable) clickedAnnotations[i].pickable;
				if (pickable != null) {
					trafficClickedAnnotations.add(clickedAnnotations[i]);
				}
			}
		}

		if (trafficClickedAnnotations.size() > 0) {
			GLEngineJNI.AnnotationSearchResult result = trafficClickedAnnotations.get(0);

			// pick the result on the highest layer
			for (int i = 1; i < trafficClickedAnnotations.size(); i++) {
				// Only a strictly higher layer replaces the current choice. On equal layers the
				// entry added first wins, which is the one later in the engine's result order.
				if (result.layer < trafficClickedAnnotations.get(i).layer) {
					result = trafficClickedAnnotations.get(i);
				}
			}

			retValue = (GLEngineJNI.AnnotationSearchResult.TrafficPickable) result.pickable;
		}

		return retValue;
	}

	/**
	 * delete the Overlay object.
	 * 
	 * @param id
	 *            shape object id
	 */
	public void removeOverLay(OverlayId id) {
		if (engine == null)
			return;

		try {
			engine.RemoveShapeModel(viewId, id.toJson().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * add the map shape object
	 * 
	 * @param overLay
	 *            shape object
	 * @return the shape object id
	 */
	public OverlayId addOverLay(Overlay overLay) {
		if (engine == null)
			return null;

		try {
			String addResult = engine.AddShapeModel(viewId, overLay.toJsonObject().toString());

			if (addResult == null)
				return null;

			return new OverlayId(new JSONObject(addResult));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * add one annotation
	 * 
	 * @param annotation
	 *            add to the annotation
	 * @param add
	 *            true - re-create an already listed annotation, false - also
	 *            add it to the list
	 * @return success - annotation id, otherwise -1
	 */
	public long addAnnotation(Annotation annotation, boolean add) {
		if (engine == null)
			return -1;

		// The old graphic and annotation are removed before new ones are made. A second call with
		// add=true therefore rebuilds the same annotation in place instead of leaving a stale
		// copy.
		engine.RemoveAnnotationGraphic(annotation.getGraphicId());

		engine.RemoveAnnotation(viewId, annotation.getAnnotationId());

		long mapGraphicId = engine.AddAnnotationGraphic(annotation.toAnnotationData(),
				annotation.getBitmapWidth(), annotation.getBitmapHeight());
		int iconWidth = annotation.getWidth();
		int iconHeight = annotation.getHeight();

		int layer = MapEngineUtil.convertToAnnotationLayer(annotation.getLayer());

		String styleName = MapEngineUtil.convertToAnnotationStyle(annotation.getStyle());

		int type = MapEngineUtil.convertToAnnotationType(annotation.getType());

		GLEngineJNI.TnMapAnnotationParams mapParas = engine.GetDefaultAnnotationParams(viewId,
				styleName);

		mapParas.SetAnnotationLayer(layer);

		mapParas.SetAnnotationType(type);

		mapParas.SetLatitudeLongitude(annotation.getLocation().getLatitude(), annotation.getLocation().getLongitude());

		mapParas.SetText(annotation.getPopupText());

		if (iconWidth > -1) {
			mapParas.SetIconWidth(iconWidth);
		}

		if (iconHeight > -1) {
			mapParas.SetIconHeight(iconHeight);
		}

		// Screen2D annotations use the caller's x and y as given; all other types get the
		// gravity-based anchor.
		if (annotation.getType() == Annotation.AnnotationType.Screen2D) {
			mapParas.SetIconX(annotation.getX());
			mapParas.SetIconY(annotation.getY());
		} else {
			iconWidth = mapParas.GetIconWidth();
			iconHeight = mapParas.GetIconHeight();
			int horizontalAlignment = iconWidth / 2;
			int verticalAlignment = iconHeight / 2;

			switch (annotation.getHorizontalAlignment()) {
			case Gravity.LEFT:
				horizontalAlignment = 0;
				break;
			case Gravity.RIGHT:
				horizontalAlignment = iconWidth;
				break;
			default:
				break;
			}

			switch (annotation.getVerticalAlignment()) {
			case Gravity.TOP:
				verticalAlignment = iconHeight;
				break;
			case Gravity.BOTTOM:
				verticalAlignment = 0;
				break;
			default:
				break;
			}

			mapParas.SetIconX(horizontalAlignment);
			mapParas.SetIconY(verticalAlignment);
		}

		long annotationId = engine.CreateAnnotation(viewId, mapParas, mapGraphicId,
				annotation.hashCode());

		// The annotation keeps the new ids, so later remove, hide and highlight calls target the
		// objects just created.
		annotation.setGraphicId(mapGraphicId);
		annotation.setAnnotationId(annotationId);

		// With add=false the annotation is appended unconditionally, so calling it twice that way
		// lists the same annotation twice.
		if (!add) {
			annotations.add(annotation);
		}

		return annotationId;
	}

	/**
	 * remove the map annotations
	 * 
	 * @param annotation
	 *            the with id of the annotation
	 */
	public void removeAnnotation(Annotation annotation) {
		if (engine == null)
			return;

		engine.RemoveAnnotationGraphic(annotation.getGraphicId());
		engine.RemoveAnnotation(viewId, annotation.getAnnotationId());

		annotations.remove(annotation);
	}

	/**
	 * remove the map annotations
	 * 
	 * @param annotationId
	 *            annotation id
	 */
	public void removeAnnotation(long annotationId) {
		if (engine == null)
			return;

		// Matches are collected first and removed in a second pass, because
		// removeAnnotation(Annotation) removes from the annotations list, and doing that inside
		// the for-each would throw ConcurrentModificationException.
		ArrayList<Annotation> temp = new ArrayList<Annotation>();
		for (Annotation annotation : annotations) {
			if (annotation.getAnnotationId() == annotationId) {
				temp.add(annotation);
			}
		}

		if (!temp.isEmpty()) {

			for (Annotation annotation : temp) {
				removeAnnotation(annotation);
			}

			temp.clear();

			// Clears the stored sprite vehicle id when the removed annotation is that vehicle.
			if (annotationId == spriteVehicleAnnotationId)
				spriteVehicleAnnotationId = -1;
		}
	}

	/** remove all annotations */
	public void removeAllAnnotation() {
		if (engine == null)
			return;

		for (Annotation annotation : annotations) {
			engine.RemoveAnnotationGraphic(annotation.getGraphicId());
			engine.RemoveAnnotation(viewId, annotation.getAnnotationId());
		}

		annotations.clear();
	}

	/**
	 * return the all of the annotations
	 * 
	 * @return annotations
	 */
	public ArrayList<Annotation> getAnnotations() {
		// Returns the live list; changes by the caller affect hit-testing and highlighting.
		return annotations;
	}

	/**
	 * show route turn arrow about specified step
	 * 
	 * @param stepId
	 *            step id
	 */
	public void showTurnArrow(int stepId) {
		if (engine == null)
			return;

		engine.DisableAllTurnArrows(viewId);
		engine.EnableTurnArrow(viewId, stepId);
	}

	/**
	 * hide route turn arrow about specified step
	 * 
	 * @param stepId
	 *            step id
	 */
	public void hideTurnArrow(int stepId) {
		if (engine == null)
			return;

		engine.DisableAllTurnArrows(viewId);
		engine.DisableTurnArrow(viewId, stepId);
	}

	private void resetTurnRouteBound() {
		turnRouteNorthLat = Double.MIN_VALUE;
		turnRouteSouthLat = Double.MIN_VALUE;
		turnRouteEastLon = Double.MIN_VALUE;
		turnRouteWestLon = Double.MIN_VALUE;
	}
	
	/**
	 * The first location sets all four bounds and later ones only widen them; (37.1, -122.3) then
	 * (37.4, -122.0) give north 37.4, south 37.1, east -122.0, west -122.3.
	 */
	private void fillTurnRouteBound(Location location) {
		if (turnRouteNorthLat == Double.MIN_VALUE)
			turnRouteNorthLat = location.getLatitude();
		else
			turnRouteNorthLat = Math.max(turnRouteNorthLat, location.getLatitude());
		
		if (turnRouteSouthLat == Double.MIN_VALUE)
			turnRouteSouthLat = location.getLatitude();
		else
			turnRouteSouthLat = Math.min(turnRouteSouthLat, location.getLatitude());
		
		if (turnRouteEastLon == Double.MIN_VALUE)
			turnRouteEastLon = location.getLongitude();
		else
			turnRouteEastLon = Math.max(turnRouteEastLon, location.getLongitude());
		
		if (turnRouteWestLon == Double.MIN_VALUE)
			turnRouteWestLon = location.getLongitude();
		else
			turnRouteWestLon = Math.min(turnRouteWestLon, location.getLongitude());
	}
	
	public boolean isTurnRouteBoundValid() {
		return !(turnRouteNorthLat == Double.MIN_VALUE || turnRouteSouthLat == Double.MIN_VALUE || turnRouteEastLon == Double.MIN_VALUE || turnRouteWestLon == Double.MIN_VALUE);
	}
	
	public void showTurnRouteSummary(int width, int height) {
		engine.SetTransitionTime(viewId, 0.5F);

		// Frames routes named "default", the style getRouteStyle gives route 0 in routeSummary
		// mode.
		engine.ShowRegionForRoutes(viewId, new String[]{"default"}, 0, 0, width, height);
	}

	public void setTurnRouteZoomLevel(int width, int height) {
		float[] outZoomLevelArray = new float[1];
		double[] outLatitudeArray = new double[1];
		double[] outLongitudeArray = new double[1];
		// Uses the bounds as they are; check isTurnRouteBoundValid first. Only the zoom output is
		// applied, and the center outputs are ignored.
		calculateRegion(turnRouteNorthLat, turnRouteWestLon, turnRouteSouthLat, turnRouteEastLon, width, height, outZoomLevelArray, outLatitudeArray, outLongitudeArray);
		
		engine.SetTransitionTime(viewId, 0.5F);
		engine.SetZoomLevel(viewId, outZoomLevelArray[0]);
	}

	/** clear route */
	public void clearRoute() {
		if (engine == null)
			return;

		TnMapClientSupportJNI clientSupport = engine.GetClientSupport();
		clientSupport.SetRouteClear();

		engine.Notify(viewId, GLEngineJNI.eEvent_NewRoute);
	}

	public void calculateRegion(double topLatitude, double leftLongitude, double bottomLatitude,
			double rightLongitude, int viewportWidth, int viewportHeight, float[] outZoomLevelArray,
			double[] outLatitudeArray, double[] outLongitudeArray) {
		if (engine == null)
			return;

		engine.CalcRegion(viewId, topLatitude, leftLongitude, bottomLatitude, rightLongitude, 0, 0, viewportWidth,
				viewportHeight, outZoomLevelArray, outLatitudeArray, outLongitudeArray);
	}

	/**
	 * translate viewport point to geographic coordinates.
	 * 
	 * @param x
	 *            x coordinate
	 * @param y
	 *            y coordinate
	 * @param outLatLng
	 *            latlng
	 */
	public void getLatLon(int x, int y, double[] outLatLng) {
		if (engine == null)
			return;

		GLEngineJNI.LatLonHeight latLonHeight = new GLEngineJNI.LatLonHeight(outLatLng[0], outLatLng[0], outLatLng[0]);

		engine.GetLatLon(viewId, x, y, latLonHeight);

		outLatLng[0] = latLonHeight.degreeLatitude;
		outLatLng[1] = latLonHeight.degreeLongitude;
		outLatLng[2] = latLonHeight.meterHeight;
	}

	/**
	 * capture the current view of the map getBitmapSnapshot
	 * 
	 * @param x
	 *            x coordinate
	 * @param y
	 *            y coordinate
	 * @param width
	 *            width
	 * @param height
	 *            height
	 */
	public byte[] getBitmapSnapshot(int x, int y, int width, int height) {
		if (engine == null)
			return null;

		GLEngineJNI.TnBitmap bitmap = engine.GetBitmapSnapshot(x, y, width, height);
		return bitmap.bytes;
	}

	/**
	 * show the given region in the given part of the view.
	 * 
	 * @param topLatitude
	 *            region latitude of north
	 * @param leftLongitude
	 *            region longitude of west
	 * @param bottomLatitude
	 *            region latitude of south
	 * @param rightLongitude
	 *            region longitude of east
	 * @param x
	 *            x coordinate
	 * @param y
	 *            y coordinate
	 * @param width
	 *            width
	 * @param height
	 *            height
	 */
	public void showRegion(double topLatitude, double leftLongitude, double bottomLatitude, double rightLongitude,
			int x, int y, int width, int height) {
		if (engine == null)
			return;

		engine.ShowRegion(viewId, topLatitude, leftLongitude, bottomLatitude, rightLongitude, x, y, width, height);
	}

	/**
	 * routeSummary affects only route 0; routeAlternate gives routes 0 and 1 the same styles;
	 * unknown indexes get "routeA".
	 */
	private String getRouteStyle(int routeIndex, boolean selected, GLMapSurfaceView.RouteRenderStyle renderStyle) {
		switch (routeIndex) {
		case 0:
			if (renderStyle == GLMapSurfaceView.RouteRenderStyle.routeSummary) {
				return "default";
			} else if (renderStyle == GLMapSurfaceView.RouteRenderStyle.routeAlternate) {
				return selected ? "routeB" : "trafficAlternateRoute";
			} else {
				return selected ? "routeABold" : "routeA";
			}
		case 1:
			if (renderStyle == GLMapSurfaceView.RouteRenderStyle.routeAlternate) {
				return selected ? "routeB" : "trafficAlternateRoute";
			} else {
				return selected ? "routeBBold" : "routeB";
			}
		case 2:
			return selected ? "routeCBold" : "routeC";
		default:
			return "routeA";
		}
	}

	private void setAllMapConfigs(int screenWidth, int screenHeight) {
		if (engine == null)
			return;

		// Config files are added in this order: defaults, map view, data bias, then size, then
		// color last.
		engine.AddConfig(viewConfig, "config_default.json");
		engine.AddConfig(viewConfig, "config_map_view.json");
		engine.AddConfig(viewConfig, "data_bias.json");

		// size config chosen by the longer screen edge
		int maxEdge = Math.max(screenWidth, screenHeight);
		// Every branch below overwrites this initial value.
		String configFile = "config_medium.json";
		if (maxEdge <= 400) {
			configFile = "config_tiny.json";
		} else if (maxEdge <= 480) {
			configFile = "config_small.json";
		} else if (maxEdge <= 960) {
			configFile = "config_medium.json";
		} else if (maxEdge <= 1080) {
			configFile = "config_large.json";
		} else {
			configFile = "config_xlarge.json";
		}

		engine.AddConfig(viewConfig, configFile);
		this.setMapColor(mapColor);
	}

	public boolean handleMultiTouchEvent(MapViewEventListener.TouchEvent evt, int x1, int y1, int x2,
			int y2) {
		if (engine == null)
			return false;

		int nativeTouchEvent = GLEngineJNI.eTouchEvent_Begin;

		switch (evt) {
		case Begin:
			nativeTouchEvent = GLEngineJNI.eTouchEvent_Begin;
			break;
		case Move:
			nativeTouchEvent = GLEngineJNI.eTouchEvent_Move;
			break;
		case End:
			nativeTouchEvent = GLEngineJNI.eTouchEvent_End;
			break;
		case Invalid:
			nativeTouchEvent = GLEngineJNI.eTouchEvent_Invalid;
			break;
		default:
			break;
		}

		GLEngineJNI.Point2f touchPoint1 = new GLEngineJNI.Point2f(x1, y1);
		GLEngineJNI.Point2f touchPoint2 = new GLEngineJNI.Point2f(x2, y2);

		return engine.HandleMultiTouchEvent(viewId, System.currentTimeMillis(), nativeTouchEvent, touchPoint1,
				touchPoint2);
	}

	/**
	 * applies the current touch mode to the engine
	 */
	void enableMultiTouchMode() {
		if (engine == null)
			return;

		// The codes combine as bits: PAN_AND_ZOOM (3) is ZOOM (1) plus PAN (2), and
		// PAN_AND_ZOOM_AND_ROTATE (7) adds ROTATE (4).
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
		default:
			break;
		}
	}

	/**
	 * disables multi-touch mode
	 */
	void disableMultiTouchMode() {
		if (engine == null)
			return;

		// Sends the PAN code without changing multiTouchMode, so enableMultiTouchMode restores the
		// stored mode.
		engine.SetMultiTouchMode(viewId, GLEngineJNI.eMultiTouchMode_Pan);
	}

	/**
	 * hide the annotation
	 * @param annotation ,
	 */
	public boolean hideAnnotation(Annotation annotation) {
		if(engine == null)
			return false;
		return engine.HideAnnotation(annotation.getAnnotationId());
	}
	
	/**
	 * Show the annotation
	 * @param annotation ,
	 */
	public boolean unHideAnnotation(Annotation annotation) {
		if(engine == null)
			return false;
		return engine.UnhideAnnotation(annotation.getAnnotationId());
	}

	/**
	 * add a configuration to current view and force it to notify engine
	 * 
	 * @param configFileName
	 *            the name of configuration file
	 */
	public void loadConfigurationAndNotify(String configFileName) {
		if(engine == null) {
			return;
		}
		
		engine.AddConfig(viewConfig, configFileName);
		engine.Notify(viewId, GLEngineJNI.eEvent_NewConfig);
	}
	
	/**
	 * add configurations to current view and force them to notify engine
	 * 
	 * @param configFileNames
	 *            a list of configuration file names
	 */
	public void loadConfigurationsAndNotify(ArrayList<String> configFileNames) {
		if (engine == null) {
			return;
		}

		// All files are added before a single Notify, instead of one Notify per file.
		for (String configFileName : configFileNames) {
			engine.AddConfig(viewConfig, configFileName);
		}

		engine.Notify(viewId, GLEngineJNI.eEvent_NewConfig);
	}

	public boolean isEngineStateActive() {
		if (engine == null)
			return false;
		
		boolean ret = false;
		GLEngineJNI.EngineState[] engStates = new GLEngineJNI.EngineState[1];
		// True while animating or while the scene is incomplete; false if the view state cannot be
		// read.
		if(engine.GetViewState(viewId, engStates)) {
			ret = engStates[0].isAnimating || !engStates[0].sceneComplete;
		}
		return ret;
	}
	
	public boolean isAnimating() {
		if (engine == null)
			return false;
		
		boolean ret = false;
		GLEngineJNI.EngineState[] engStates = new GLEngineJNI.EngineState[1];
		if(engine.GetViewState(viewId, engStates)) {
			ret = engStates[0].isAnimating;
		}
		return ret;
	}
	
	/**
	 * transform a Geo point to screen point in view port based on current view
	 * 
	 * @param loc
	 *            the input Geo point
	 * @param screenPos
	 *            output screen point in view port(x, y)
	 *            
	 * @return true if the transformation is success
	 *         false anything else
	 */
	public boolean worldToViewPort(Location loc, int[] screenPos) {
		if (engine != null) {
			GLEngineJNI.LatLonHeight llh = new GLEngineJNI.LatLonHeight(loc.getLatitude(), loc.getLongitude(), loc.getAltitude());
			GLEngineJNI.Point2d screen_point = new GLEngineJNI.Point2d(0, 0);
			
			boolean ret = engine.WorldToViewport(viewId, llh, screen_point);
			
			if (screenPos == null) {
				screenPos = new int[2];
			}
			
			// Screen coordinates are truncated to int.
			screenPos[0] = (int)screen_point.x;
			screenPos[1] = (int)screen_point.y;
			return ret;
		}
		
		return false;
	}
	
	/**
	 * Positions set by createView and reused when the view is resized and when update() rebuilds
	 * the notice.
	 */
	private int copyrightNoticeX = 0;
	private int copyrightNoticeY = 0;
	private int copyrightLogoX = 0;
	private int copyrightLogoY = 0;
	/**
	 * False until the notice exists, or until update() sees authentication with no notice text.
	 */
	private boolean copyrightNoticeReady = false;
}
