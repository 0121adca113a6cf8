/*
 * Declares the Java side of a native map-rendering engine: almost every method is a native binding
 * into the library that the static initializer loads, while a few plain Java overloads fill in
 * default arguments and forward to their native forms. Groups of int constants supply the codes
 * that the int mode, event, format and parameter arguments take. The nested classes are plain
 * value holders passed to and from native calls: camera state, coordinates, annotation and arrow
 * styling, bitmaps and pick results. Outside this class, CreateMapEngine is the declared way to
 * get an instance, because the only constructor is private. Most instance methods take long ids,
 * several of which other methods here return (CreateView, AddModel, AddAnnotationGraphic,
 * CreateAnnotation). Several methods take arrays or mutable objects next to their return value,
 * the shape Java offers for handing back more than one result.
 */
package com.fenvovel.app.android.jni;

/**
 * Every mode, event and parameter argument below is a plain int, so the compiler does not stop a
 * code from one constant group being passed where another group is meant; only the native side
 * sees the value.
 */
public class GLEngineJNI
{
   //=================================================================
   // Constants  
   //=================================================================

   public final static int ANNOTATION_FIXED = 0;
   /**
    * ANNOTATION_FIXED, the 0 above, is the annotationType that the two-argument
    * GetDefaultAnnotationParams supplies; the codes run from 0 to 5 without gaps.
    */
   public final static int ANNOTATION_BILLBOARD = 1;
   public final static int ANNOTATION_SPRITE = 2;
   public final static int ANNOTATION_SPLATTED = 3;
   public final static int ANNOTATION_2D = 4;
   public final static int ANNOTATION_SCREEN = 5;

   /**
    * Grid resolution codes for SetTerrainGridResolution, numbered 0 to 3. The suffix doubles at
    * each step, so code 2 names 128, which is 32 × 2².
    */
   public final static int eTerrainGridResolution_32 = 0;
   public final static int eTerrainGridResolution_64 = 1;
   public final static int eTerrainGridResolution_128 = 2;
   public final static int eTerrainGridResolution_256 = 3;

   /**
    * Log levels ordered from 0, disabled, to 4, verbose, the int level argument of SetTopicLevel
    * and SetAllTopicLevels.
    */
   public final static int TnLogDisabled = 0;
   public final static int TnLogError = 1;
   public final static int TnLogWarning = 2;
   public final static int TnInfo = 3;
   public final static int TnVerbose = 4;

   /**
    * Codes for reading the int that GetRenderBufferObjectStatus returns; the names follow the
    * create, bind and unbind calls further down.
    */
   public final static int eRBOStatus_eUnCreate = 0;
   public final static int eRBOStatus_eCreating = 1;
   public final static int eRBOStatus_eCreated = 2;
   public final static int eRBOStatus_eBinding = 3;
   public final static int eRBOStatus_eBinded = 4;
   public final static int eRBOStatus_eUnBinding = 5;

   /**
    * Event codes for Notify. The DO_NOT_USE codes 3 to 7 still hold their values, so the codes
    * after them, 8 to 13, keep their numbers.
    */
   public final static int eEvent_NewRoute = 0;
   public final static int eEvent_NewTraffic = 1;
   public final static int eEvent_NewWeather = 2;
   public final static int eEvent_FlushEngineData_DO_NOT_USE = 3;
   public final static int eEvent_ClearCaches_DO_NOT_USE = 4;
   public final static int eEvent_ShowCarModel_DO_NOT_USE = 5;
   public final static int eEvent_ShowPedestrianModel_DO_NOT_USE = 6;
   public final static int eEvent_ShowDotModel_DO_NOT_USE = 7;
   public final static int eEvent_NewTileAnnotations = 8;
   public final static int eEvent_ClearBreadcrumbs = 9;
   public final static int eEvent_DumpGlyphs = 10;
   public final static int eEvent_EngineBackgrounded = 11;
   public final static int eEvent_FreeMemory = 12;
   public final static int eEvent_NewConfig = 13;

   /**
    * Indices for SetBool and GetBool, 0 to 27. The Java code does no range check, so any int
    * reaches the native side as given.
    */
   public final static int eParameterBool_ShowCar = 0;
   public final static int eParameterBool_ShowADI = 1;
   public final static int eParameterBool_ShowRoute = 2;
   public final static int eParameterBool_ShowMapScale = 3;
   public final static int eParameterBool_EnglishUnits = 4;
   public final static int eParameterBool_ShowRegions = 5;
   public final static int eParameterBool_ShowRoads = 6;
   public final static int eParameterBool_ShowAnnotations2D = 7;
   public final static int eParameterBool_ShowAnnotations3D = 8;
   public final static int eParameterBool_ShowAnnotationsModel = 9;
   public final static int eParameterBool_ShowText2D = 10;
   public final static int eParameterBool_ShowDebugGrid = 11;
   public final static int eParameterBool_ShowTrafficHighlight = 12;
   public final static int eParameterBool_ShowTrafficIncidents = 13;
   public final static int eParameterBool_ShowBreadcrumbs = 14;
   public final static int eParameterBool_ShowText3D = 15;
   public final static int eParameterBool_ShowLandmarks = 16;
   public final static int eParameterBool_RecordBreadcrumbs = 17;
   public final static int eParameterBool_ShowSky = 18;
   public final static int eParameterBool_ShowAnnotationsScreen = 19;
   public final static int eParameterBool_DisableVehicleSmoothing = 20;
   public final static int eParameterBool_ShowDebugInfo = 21;
   public final static int eParameterBool_EnableDangerCone = 22;
   public final static int eParameterBool_ShowRangeRings = 23;
   public final static int eParameterBool_LowDetailView = 24;
   public final static int eParameterBool_DriveRightSide = 25;
   public final static int eParameterBool_ShowAnnotationBillboardLabel = 26;
   public final static int eParameterBool_ShowStatsGraph = 27;

   /**
    * Indices for SetDouble and GetDouble, 0 to 13, with no range check on the Java side.
    */
   public final static int eParameterDouble_CarScale = 0;
   public final static int eParameterDouble_ADILatitude = 1;
   public final static int eParameterDouble_ADILongitude = 2;
   public final static int eParameterDouble_VerticalOffset = 3;
   public final static int eParameterDouble_LODBias = 4;
   public final static int eParameterDouble_CameraDeclination2D = 5;
   public final static int eParameterDouble_CameraDeclination3D = 6;
   public final static int eParameterDouble_HorizontalOffset = 7;
   public final static int eParameterDouble_AnnotationScale2D = 8;
   public final static int eParameterDouble_AnnotationScale3D = 9;
   public final static int eParameterDouble_DangerConeFieldOfView = 10;
   public final static int eParameterDouble_DangerConeRadius = 11;
   public final static int eParameterDouble_EyeDistance = 12;
   public final static int eParameterDouble_OverlayAlpha = 13;

   /**
    * Each of these groups has one index: NoDraw for SetStringList, and Breadcrumbs for SetBinary
    * and GetBinary.
    */
   public final static int eParameterString_NoDraw = 0;
   
   public final static int eParameterBinary_Breadcrumbs = 0;

   /**
    * Touch phases for the TouchEvent argument of HandleTouchEvent and HandleMultiTouchEvent; -1
    * marks an invalid value, as in the mode groups below.
    */
   public final static int eTouchEvent_Invalid = -1;
   public final static int eTouchEvent_Begin = 0;
   public final static int eTouchEvent_Move = 1;
   public final static int eTouchEvent_End = 2;

   public final static int eInteractionMode_Invalid = -1;
   public final static int eInteractionMode_None = 0;
   public final static int eInteractionMode_PanAndZoom = 1;
   public final static int eInteractionMode_FollowVehicle = 2;
   public final static int eInteractionMode_RotateAroundPoint = 3;
   public final static int eInteractionMode_FreeLook = 4;

   /**
    * Multi-touch modes are bit flags: Zoom 1, Pan 2, Rotate 4, Tilt 8. The combined codes are
    * their ORs, so PanAndZoom is 1|2 = 3 and PanAndZoomAndRotate is 1|2|4 = 7. Zoom|Tilt gives 9,
    * though no constant names that value.
    */
   public final static int eMultiTouchMode_Invalid = -1;
   public final static int eMultiTouchMode_Auto = 0;
   public final static int eMultiTouchMode_Zoom = 1;
   public final static int eMultiTouchMode_Pan = 2;
   public final static int eMultiTouchMode_Rotate = 4;
   public final static int eMultiTouchMode_Tilt = 8;
   public final static int eMultiTouchMode_PanAndZoom = 3;
   public final static int eMultiTouchMode_PanAndZoomAndRotate = 7;

   /**
    * Rendering modes for SetRenderingMode and GetRenderingMode. Codes 0 to 2 are 3D variants and 3
    * to 5 are the matching 2D ones, so each 2D code is its 3D code plus 3.
    */
   public final static int eRenderingMode_Invalid = -1;
   public final static int eRenderingMode_3D = 0;
   public final static int eRenderingMode_3DNorthUp = 1;
   public final static int eRenderingMode_3DHeadingUp = 2;
   public final static int eRenderingMode_2D = 3;
   public final static int eRenderingMode_2DNorthUp = 4;
   public final static int eRenderingMode_2DHeadingUp = 5;

   public final static int eOrientation_Invalid = -1;
   public final static int eOrientation_PortraitBottom = 0;
   public final static int eOrientation_PortraitTop = 1;
   public final static int eOrientation_LandscapeLeft = 2;
   public final static int eOrientation_LandscapeRight = 3;

   /**
    * Raster codes for EnableRasterType. The terrain variants 3 to 5 follow 0 to 2 in the same
    * order, and NONE is the last value, 7.
    */
   public final static int eRasterEnable_Aerial = 0;
   public final static int eRasterEnable_AerialWithLabels = 1;
   public final static int eRasterEnable_Road = 2;
   public final static int eRasterEnable_TerrainAerial = 3;
   public final static int eRasterEnable_TerrainAerialWithLabels = 4;
   public final static int eRasterEnable_TerrainRoad = 5;
   public final static int eRasterEnable_HeightmapAsRaster = 6;
   public final static int eRasterEnable_NONE = 7;

   /**
    * Pixel format codes, the int kind stored in TnBitmap.format and passed as the format argument
    * of AddAnnotationGraphic.
    */
   public final static int eColorFormat_Alpha = 0;
   public final static int eColorFormat_Alpha16 = 1;
   public final static int eColorFormat_LuminanceAlpha = 2;
   public final static int eColorFormat_RGB = 3;
   public final static int eColorFormat_RGBA = 4;
   public final static int eColorFormat_RGB_S3TC_DXT1 = 5;
   public final static int eColorFormat_RGBA_S3TC_DXT1 = 6;
   public final static int eColorFormat_RGBA_S3TC_DXT3 = 7;
   public final static int eColorFormat_RGBA_S3TC_DXT5 = 8;
   public final static int eColorFormat_RGB_PVRTC_4BPPV1 = 9;
   public final static int eColorFormat_RGB_PVRTC_2BPPV1 = 10;
   public final static int eColorFormat_RGBA_PVRTC_4BPPV1 = 11;
   public final static int eColorFormat_RGBA_PVRTC_2BPPV1 = 12;
   
/**
 * Map layer ids for the layer fields and layerId arguments. Built-in layers take 0 to 7 and -1
 * means no layer. The two user-defined constants mark the bounds, 32 and 127, of a separate
 * numeric range.
 */
public final static int eTnMapLayer_NoLayer = -1,
   eTnMapLayer_TilePoiLayer = 0,
   eTnMapLayer_PoiLayer = 1,
   eTnMapLayer_TrafficIncident = 2,
   eTnMapLayer_TrafficCamera = 3,
   eTnMapLayer_TrafficSpeedTrap = 4,
   eTnMapLayer_RouteWaypoint = 5,
   eTnMapLayer_Vehicle = 6,
   eTnMapLayer_3dText = 7,
   eTnMapLayer_UserDefined = 32,
   eTnMapLayer_MaxUserDefined = 127;


/**
 * Route highlight methods for HighlightRoute; the overload without a method passes Desaturate, 0.
 */
public final static int eHighlightMethod_Desaturate = 0,
                        eHighlightMethod_DesaturateBackgroundToo = 1;

   /**
    * Set only by the private constructor and never changed by the Java code shown. The Java
    * methods here take the engine id as an explicit argument and do not read this field.
    */
   private long engineId;
   private long supportId;

   /**
    * Snapshot of camera, vehicle, zoom and tile-loading figures for one view; it is the element
    * type of the array argument of GetViewState.
    */
   public static class EngineState
   {
      /**
       * Takes all 28 values in the same order as the field declarations below and copies each to
       * the field of the same name, with no checks. Adding a field means extending both lists in
       * step, because positional arguments of one type, such as the seven tile counts, would
       * otherwise shift without a compile error.
       */
      public EngineState(double cameraLatitude, double cameraLongitude, float cameraHeading, float cameraHeight, float cameraFieldOfView, float cameraDeclination,
              double carLatitude, double carLongitude, float carHeading,
              float zoomLevel, int dataZoomLevel, int interactionMode, int renderMode, boolean isAnimating, int tilesOnScreen, int tilesWithEdgesLoaded, int tilesWithPolygonsLoaded, int tilesWithTextLoaded, int tilesWithAnnotationsLoaded,
              int tilesWithLandmarksLoaded, int tilesWithTrafficLoaded, long totalGPUFootprint, long totalGPUTextureFootprint, long totalGPUVboFootprint,
              boolean updated, boolean optimalTileSetLoaded, boolean sceneComplete, boolean trafficComplete)
      {
         this.cameraLatitude = cameraLatitude;
         this.cameraLongitude = cameraLongitude;
         this.cameraHeading = cameraHeading;
         this.cameraHeight = cameraHeight;
         this.cameraFieldOfView = cameraFieldOfView;
         this.cameraDeclination = cameraDeclination;
         this.carLatitude = carLatitude;
         this.carLongitude = carLongitude;
         this.carHeading = carHeading;
         this.zoomLevel = zoomLevel;
         this.dataZoomLevel = dataZoomLevel;
         this.interactionMode = interactionMode;
         this.renderMode = renderMode;
         this.isAnimating = isAnimating;
         this.tilesOnScreen = tilesOnScreen;
         this.tilesWithEdgesLoaded = tilesWithEdgesLoaded;
         this.tilesWithPolygonsLoaded = tilesWithPolygonsLoaded;
         this.tilesWithTextLoaded = tilesWithTextLoaded;
         this.tilesWithAnnotationsLoaded = tilesWithAnnotationsLoaded;
         this.tilesWithLandmarksLoaded = tilesWithLandmarksLoaded;
         this.tilesWithTrafficLoaded = tilesWithTrafficLoaded;
         this.totalGPUFootprint = totalGPUFootprint;
         this.totalGPUTextureFootprint = totalGPUTextureFootprint;
         this.totalGPUVboFootprint = totalGPUVboFootprint;
         this.updated = updated;
         this.optimalTileSetLoaded = optimalTileSetLoaded;
         this.sceneComplete = sceneComplete;
         this.trafficComplete = trafficComplete;
      }

      public double cameraLatitude;     //< Latitude of camera in degrees
      public double cameraLongitude;    //< Longitude of camera in degrees
      public float cameraHeading;        //< Heading in degrees. 0 degrees is north, 90 is east, etc
      public float cameraHeight;         //< Height of camera in meters
      public float cameraFieldOfView;    //< Camera field of view in degrees
      public float cameraDeclination;    //< Camera declination in degrees
      public double carLatitude;        //< Latitude of car in degrees
      public double carLongitude;       //< Longitude of car in degrees
      public float carHeading;           //< Car heading in degrees. 0 degrees is north, 90 is east, etc
      public float zoomLevel;            ///< The current zoom level of the map.  If in auto zoom, the actual zoom level.  This is the zoom level a user sees.
      public int dataZoomLevel;         ///< The current data zoom level (where we are loading and generating the related data, mesh, tex, etc.)
      public int interactionMode;       ///< The current interaction mode.
      public int renderMode;             ///< The current render mode.
      public boolean isAnimating;        ///< Whether or not the engine is currently animating a zoom
      /**
       * Counts of on-screen tiles and of tiles with each kind of data loaded. Each loaded count
       * sits beside tilesOnScreen: 12 tilesOnScreen against 9 tilesWithTextLoaded leaves 3 tiles
       * without text.
       */
      public int tilesOnScreen;
      public int tilesWithEdgesLoaded;
      public int tilesWithPolygonsLoaded;
      public int tilesWithTextLoaded;
      public int tilesWithAnnotationsLoaded;
      public int tilesWithLandmarksLoaded;
      public int tilesWithTrafficLoaded;
      public long totalGPUFootprint;   ///< The total guess as to how much data we are uploading to the GPU.  sum of memory + vbo
      public long totalGPUTextureFootprint;///< The total guess as to how much data we are uploading to the GPU in textures
      public long totalGPUVboFootprint;///< The total guess as to how much data we are uploading to the GPU in VBOs
      public boolean updated;           ///< flag to tell something was updated
      public boolean optimalTileSetLoaded;
      public boolean sceneComplete;     ///< true if we have buildings and edges data loaded for every tile on screen.
      public boolean trafficComplete;   ///< true if all traffic data for the currently loaded tiles on screen has been loaded.
   };

   /**
    * Position in degrees plus height in meters. The fields are public and non-final, so either
    * side can read or write an instance passed to GetLatLon, SetVehiclePosition or WorldToViewport
    * in place.
    */
   public static class LatLonHeight
   {
      public LatLonHeight(double degreeLatitude, double degreeLongitude, double meterHeight)
      {
         this.degreeLatitude = degreeLatitude;
         this.degreeLongitude = degreeLongitude;
         this.meterHeight = meterHeight;
      }
      public double degreeLatitude;
      public double degreeLongitude;
      public double meterHeight;
   };

   /**
    * One hit from GetNearest, holding distances, touch offsets inside a 2D annotation, the layer,
    * the annotation id and a pickable payload. The runtime class of the payload tells which extra
    * fields exist.
    */
   public static class AnnotationSearchResult
   {
      /**
       * Base payload that holds only an id. LatLonPickable and TrafficPickable extend it, so code
       * holding the base reference checks the subclass with instanceof before reading coordinates
       * or incident data.
       */
      public static class IPickable
      {
         /**
          * Package-private with no getter, so code outside this package cannot read a pickable's
          * id; the subclass constructors without an id argument pass 0.
          */
         long     id;
         public IPickable(long id)
         {
            this.id = id;
         }
      }

      public static class LatLonPickable extends IPickable
      {
         public double latitude;
         public double longitude;

         /**
          * Leaves the id at 0.
          */
         public LatLonPickable(double latitude, double longitude)
         {
            super(0);
            this.latitude = latitude;
            this.longitude = longitude;
         }
         /**
          * Same as above but carries the given id to IPickable.
          */
         public LatLonPickable(double latitude, double longitude, long id)
         {
            super(id);
            this.latitude = latitude;
            this.longitude = longitude;
         }
      }

      /**
       * Traffic incident payload. severity holds one of the SEVERITY_ values 1 to 3, and
       * incidentType holds one of the TYPE_ values 1 to 8.
       */
      public static class TrafficPickable extends IPickable
      {
         public static final int SEVERITY_SEVERE = 1;
         public static final int SEVERITY_MAJOR = 2;
         public static final int SEVERITY_MINOR = 3;
         public int severity;                      ///< Severity of the incident
         /**
          * Package-private like IPickable.id, unlike the other fields here, which are public.
          */
         boolean laneClosed;                      ///< True if the incident causes a lane closure
         public static final int TYPE_ACCIDENT = 1;
         public static final int TYPE_CONGESTION = 2;
         public static final int TYPE_CONSTRUCTION = 3;
         public static final int TYPE_DISABLED_CAR = 4;
         public static final int TYPE_EVENT = 5;
         public static final int TYPE_MISC = 6;
         public static final int TYPE_TRAFFIC_CAMERA = 7;
         public static final int TYPE_SPEED_TRAP = 8;
         public int incidentType;
         public String firstCrossStreet;          ///< Closest cross street to start of the incident
         public String secondCrossStreet;         ///< Closest cross street to the end of the incident
         public String message;                  ///< Traffic incident message

         /**
          * Shorter form: it sets the id to 0 and leaves secondCrossStreet null, since an
          * unassigned reference field keeps its default.
          */
         public TrafficPickable(int severity, boolean laneClosed, int incidentType, String firstCrossStreet, String message)
         {
            super(0);
            this.severity = severity;
            this.laneClosed = laneClosed;
            this.incidentType = incidentType;
            this.firstCrossStreet = firstCrossStreet;
            this.message = message;
         }
         /**
          * Full form that also sets secondCrossStreet and passes the id up to IPickable.
          */
         public TrafficPickable(int severity, boolean laneClosed, int incidentType, String firstCrossStreet, String secondCrossStreet, String message, long id)
         {
            super(id);
            this.severity = severity;
            this.laneClosed = laneClosed;
            this.incidentType = incidentType;
            this.firstCrossStreet = firstCrossStreet;
            this.secondCrossStreet = secondCrossStreet;
            this.message = message;
         }
      
      }

      public float distance;		  ///< Distance from 3D annotations to camera
			public float eye_distance;		///< Distance from 3D annotations to near plane

      public float insideX;      ///< X-axis offsets of touch inside of 2d annotations (in pixels)
      public float insideY;      ///< Y-axis offsets of touch inside of 2d annotations (in pixels)
      public float insideXtexture;///< X-axis offsets of touch inside of 2d annotations relative to the texture (in pixels)
      public float insideYtexture;///< Y-axis offsets of touch inside of 2d annotations relative to the texture (in pixels)
      public int layer;
      public long annotationId;  ///< Internal id of the annotation

      public IPickable pickable;

      /**
       * Stores each argument unchanged. pickable may be any IPickable subclass, and nothing here
       * rejects null.
       */
      public AnnotationSearchResult(float distance, float eye_distance, float insideX, float insideY, float insideXtexture, float insideYtexture, int layer, long annotationId, IPickable pickable)
      {
         this.distance = distance;
         this.eye_distance = eye_distance;
         this.insideX = insideX;
         this.insideY = insideY;
         this.insideXtexture = insideXtexture;
         this.insideYtexture = insideYtexture;
         this.layer = layer;
         this.annotationId = annotationId;
         this.pickable = pickable;
      }
   }
   
   /**
    * One entry of the array that UpdateAnnotation takes, pairing a pickable id with a set of
    * parameters. Both fields start at their defaults, 0 and null, until assigned.
    */
   public static class PickableParamPair  
   {
      public long pickableId;
      public TnMapAnnotationParams param;
   }
   
   /**
    * One zoom level with its value, the element of the arrays that SetDoubleArray takes and
    * GetDoubleArray returns. A per-zoom curve such as level 10 at 1.0 and level 15 at 2.5 travels
    * as two pairs.
    */
   public static class ZoomValuePair
   {
      public int zoomLevel;
      public double value;
   }

   /**
    * Float screen point, the type of the two touches given to HandleMultiTouchEvent.
    */
   public static class Point2f
   {
      public float x;
      public float y;
      public Point2f(float x, float y)
      {
         this.x = x;
         this.y = y;
      }
   }

   /**
    * Double-precision point, the type of the viewport argument of WorldToViewport; its public
    * mutable fields let the callee put a result in it.
    */
   public static class Point2d
   {
      public double x;
      public double y;
      public Point2d(double x, double y)
      {
         this.x = x;
         this.y = y;
      }
   }

   /**
    * Raw image data with its size and a format code from the eColorFormat_ group, the type
    * GetBitmapSnapshot returns.
    */
   public static class TnBitmap
   {
      /**
       * Only bytes is non-final, so the array can be replaced after construction while width,
       * height and format stay fixed. Nothing checks that the array length fits the size and
       * format.
       */
      public byte[] bytes;
      public final int width;
      public final int height;
      public final int format;

      public TnBitmap(byte[] bytes, int width, int height, int format)
      {
         this.bytes = bytes;
         this.width = width;
         this.height = height;
         this.format = format;
      }
   }

   /**
    * Style and placement data for one annotation. CreateAnnotation and UpdateAnnotation take it,
    * and GetDefaultAnnotationParams returns it. Every field is public, and each setter only
    * assigns and returns this, so calls chain, as in p.SetText(t).SetRenderSize(s), with no
    * validation of any value.
    */
   public static class TnMapAnnotationParams
   {
      public String GetImmunityGroupName()
      {
         return immunity_group;
      }
      public TnMapAnnotationParams SetImmunityGroupName(String immunity_group)
      {
         this.immunity_group = immunity_group;
         return this;
      }

      public double GetLatitudeDegrees()
      {
         return degreeLatitude;
      }
      public double GetLongitudeDegrees()
      {
         return degreeLongitude;
      }
      public double GetHeightMeters()
      {
         return meterHeight;
      }
      /**
       * The two-argument form keeps the current meterHeight, so a height set earlier stays in
       * place.
       */
      public TnMapAnnotationParams SetLatitudeLongitude(double latitude, double longitude)
      {
         degreeLatitude = latitude;
         degreeLongitude = longitude;
         return this;
      }
      /**
       * Sets all three coordinates at once.
       */
      public TnMapAnnotationParams SetLatitudeLongitude(double latitude, double longitude, double heightMeters)
      {
         degreeLatitude = latitude;
         degreeLongitude = longitude;
         meterHeight = heightMeters;
         return this;
      }

      public String GetText()
      {
         return text;
      }
      public TnMapAnnotationParams SetText(String text)
      {
         this.text = text;
         return this;
      }

      public double GetRenderSize()
      {
         return renderSize;
      }
      public TnMapAnnotationParams SetRenderSize(double renderSize)
      {
         this.renderSize = renderSize;
         return this;
      }

      public int GetAnnotationLayer()
      {
         return layer;
      }
      public TnMapAnnotationParams SetAnnotationLayer(int annotationLayer)
      {
         layer = annotationLayer;
         return this;
      }

      public double GetPriorityBias()
      {
         return priorityBias;
      }
      public TnMapAnnotationParams SetPriorityBias(double priorityBias)
      {
         this.priorityBias = priorityBias;
         return this;
      }

      public boolean GetAlwaysVisible()
      {
         return alwaysVisible;
      }
      public TnMapAnnotationParams SetAlwaysVisible(boolean alwaysVisible)
      {
         this.alwaysVisible = alwaysVisible;
         return this;
      }

      public double GetRotation()
      {
         return rotation;
      }      
      public TnMapAnnotationParams SetRotation(double rotation)
      {
         this.rotation = rotation;
         return this;
      }
      

      public String GetStyle()
      {
         return style;
      }
      public TnMapAnnotationParams SetStyle(String style)
      {
         this.style = style;
         return this;
      }

      public String GetIconName()
      {
         return icon_name;
      }
      public TnMapAnnotationParams SetIconName(String iconName)
      {
         icon_name = iconName;
         return this;
      }


      public int GetTextX()
      {
         return text_x;
      }
      public int GetTextY()
      {
         return text_y;
      }
      public TnMapAnnotationParams SetTextX(int textX)
      {
         text_x = textX;
         return this;
      }
      public TnMapAnnotationParams SetTextY(int textY)
      {
         text_y = textY;
         return this;
      }


      public int GetIconX()
      {
         return icon_x;
      }
      public int GetIconY()
      {
         return icon_y;
      }
      public TnMapAnnotationParams SetIconX(int iconX)
      {
         icon_x = iconX;
         return this;
      }
      public TnMapAnnotationParams SetIconY(int iconY)
      {
         icon_y = iconY;
         return this;
      }


      public int GetIconWidth()
      {
         return icon_w;
      }
      public int GetIconHeight()
      {
         return icon_h;
      }
      public TnMapAnnotationParams SetIconWidth(int iconWidth)
      {
         icon_w = iconWidth;
         return this;
      }
      public TnMapAnnotationParams SetIconHeight(int iconHeight)
      {
         icon_h = iconHeight;
         return this;
      }

      public byte GetTextColorRed()
      {
         return textColorRed;
      }
      public byte GetTextColorBlue()
      {
         return textColorBlue;
      }
      public byte GetTextColorGreen()
      {
         return textColorGreen;
      }
      public byte GetTextColorAlpha()
      {
         return textColorAlpha;
      }
      /**
       * Arguments come in red, blue, green, alpha order, not the red, green, blue order of the
       * TnMapArrowParams setters. Passing (r, g, b, a) here would store green in textColorBlue.
       */
      public TnMapAnnotationParams SetTextColor(byte red, byte blue, byte green, byte alpha)
      {
         this.textColorRed = red;
         this.textColorBlue = blue;
         this.textColorGreen = green;
         this.textColorAlpha = alpha;
         return this;
      }

      public byte GetOutlineColorRed()
      {
         return outlineColorRed;
      }
      public byte GetOutlineColorBlue()
      {
         return outlineColorBlue;
      }
      public byte GetOutlineColorGreen()
      {
         return outlineColorGreen;
      }
      public byte GetOutlineColorAlpha()
      {
         return outlineColorAlpha;
      }
      /**
       * Uses the same red, blue, green, alpha argument order as SetTextColor.
       */
      public TnMapAnnotationParams SetOutlineColor(byte red, byte blue, byte green, byte alpha)
      {
         this.outlineColorRed = red;
         this.outlineColorBlue = blue;
         this.outlineColorGreen = green;
         this.outlineColorAlpha = alpha;
         return this;
      }


      public double GetTexCoordLeft()
      {
         return texcoord_left;
      }
      public double GetTexCoordBottom()
      {
         return texcoord_bottom;
      }
      public double GetTexCoordRight()
      {
         return texcoord_right;
      }
      public double GetTexCoordTop()
      {
         return texcoord_top;
      }
      public TnMapAnnotationParams SetTexCoordLeft(double texcoord_left)
      {
         this.texcoord_left = texcoord_left;
         return this;
      }
      public TnMapAnnotationParams SetTexCoordBottom(double texcoord_bottom)
      {
         this.texcoord_bottom = texcoord_bottom;
         return this;
      }
      public TnMapAnnotationParams SetTexCoordRight(double texcoord_right)
      {
         this.texcoord_right = texcoord_right;
         return this;
      }
      public TnMapAnnotationParams SetTexCoordTop(double texcoord_top)
      {
         this.texcoord_top = texcoord_top;
         return this;
      }

      public double GetAnimationTime()
      {
         return animation_time;
      }
      public TnMapAnnotationParams SetAnimationTime(double animation_time)
      {
         this.animation_time = animation_time;
         return this;
      }


      public int GetAnnotationType()
      {
         return annotationType;
      }

      public TnMapAnnotationParams SetAnnotationType(int annotationType)
      {
         this.annotationType = annotationType;
         return this;
      }
      public String immunity_group;

      public double degreeLatitude;
      public double degreeLongitude;
      public double meterHeight;

      public String text;


      public double renderSize;

      public int layer;
      public double priorityBias;
      public boolean alwaysVisible;
      
      public double rotation;

      public String style;

      public String icon_name;
      public int text_x;
      public int text_y;
      public int icon_x;
      public int icon_y;
      public int icon_w;
      public int icon_h;

      public byte textColorRed;
      public byte textColorBlue;
      public byte textColorGreen;
      public byte textColorAlpha;

      public byte outlineColorRed;
      public byte outlineColorBlue;
      public byte outlineColorGreen;
      public byte outlineColorAlpha;

      public double texcoord_left;
      public double texcoord_bottom;
      public double texcoord_right;
      public double texcoord_top;

      public double animation_time;

      public int annotationType;

      /**
       * styleKey has no getter or setter and is reached only as a public field.
       */
      public String styleKey;
   }

   /**
    * Adds a cull bounds scale and an icon border width to the annotation fields. Its own setters
    * return void, while the inherited setters return TnMapAnnotationParams. A chain of inherited
    * setters therefore ends with the base static type, and the billboard setters need a separate
    * statement or a cast.
    */
   public static class TnMapBillboardParams extends TnMapAnnotationParams
   {
      public double cull_bounds_scale;
      public void SetCullBoundsScale(double cull_bounds_scale)
      {
         this.cull_bounds_scale = cull_bounds_scale;
      }
      public double GetCullBoundsScale()
      {
         return cull_bounds_scale;
      }

      public double icon_border_w;        ///< the width of the border around the icon
      public void SetIconBorderW(double icon_border_w)
      {
         this.icon_border_w = icon_border_w;
      }
      public double GetIconBorderW()
      {
         return icon_border_w;
      }
   };



   /**
    * Colors and geometry for a route arrow, the type GetDefaultArrowParams returns.
    */
   public static class TnMapArrowParams
   {
      public byte outer_color_r;
      public byte outer_color_g;
      public byte outer_color_b;
      public byte outer_color_a;

      public byte inner_color_r;
      public byte inner_color_g;
      public byte inner_color_b;
      public byte inner_color_a;

      /**
       * Unlike the annotation color setters, this takes red, green, blue, alpha and stores them in
       * that order; SetInnerColor below does the same.
       */
      public void SetOuterColor(byte red, byte green, byte blue, byte alpha)
      {
         this.outer_color_r = red;
         this.outer_color_g = green;
         this.outer_color_b = blue;
         this.outer_color_a = alpha;
      }
      public void SetInnerColor(byte red, byte green, byte blue, byte alpha)
      {
      this.inner_color_r = red;
         this.inner_color_g = green;
         this.inner_color_b = blue;
         this.inner_color_a = alpha;
      }

      public double length_backward;
      public double length_forward;
      public boolean detached_head;
      public boolean stretch_right;
      /**
       * Nothing here ties the lengths of the width arrays to anything, and both are null until
       * assigned.
       */
      public double[] outerWidths;
      public double[] innerWidths;
   };



   //=================================================================
   // Constructor / Destructor  
   //=================================================================

   public static native GLEngineJNI CreateMapEngine(long configId, String clientName);
   /**
    * Static, so the engine is passed as an argument rather than used as the receiver; it is the
    * object CreateMapEngine returned.
    */
   public static native void DestroyMapEngine(GLEngineJNI engineJNI);

   //=================================================================
   // Methods  
   //=================================================================

   public native void Notify(long configId, int event);
   /**
    * The instance methods from here on need an object from CreateMapEngine, and most also take an
    * id argument; Notify above takes a config id and an eEvent_ code.
    */
   public native boolean RequestTileAnnotations(long engineId, int tileNum);

   public native boolean SetBool(long engineId, int parameter, boolean value);
   /**
    * A Java primitive argument cannot be written back by the callee, so the getters take a
    * one-element array as the slot where the read value can land, next to the boolean result.
    */
   public native boolean GetBool(long engineId, int parameter, boolean[] value);
   public native boolean SetDouble(long engineId, int parameter, double value);
   public native boolean GetDouble(long engineId, int parameter, double[] value);
   public native boolean SetStringList(long engineId, int parameter, String[] values);
   public native boolean SetBinary(long engineId, int parameter, byte[] data);
   /**
    * byte[][] provides one outer slot into which a new byte array of any length can be placed.
    */
   public native boolean GetBinary(long engineId, int parameter, byte[][] data);

   /**
    * Config ids come from GetDefaultConfig or the static GetDefaultEngineConfig, and each
    * AddConfig form takes the config either as text or as bytes.
    */
   public native long GetDefaultConfig();
   public static native long GetDefaultEngineConfig();
   public native boolean AddConfig(long configId, String configs);
   public native boolean AddConfig(long configId, byte[] configs);
   /**
    * Static forms need no engine object, but calling them still initializes the class and so loads
    * the library.
    */
   public static native boolean AddEngineConfig(long configId, String configs);
   public static native boolean AddEngineConfig(long configId, byte[] configs);

   /**
    * Returns a fixed string without a native call. Calling it still initializes the class, so it
    * fails if the library cannot be loaded.
    */
   public static String GetVersionNumber()
   {
      return "2.5.1";
   }

   public native int GetBaseTileSize();

   /**
    * This form places the view by a look-at point and takes zoomLevel before yFieldOfView.
    */
   public native long CreateView(long engineId, int xPixelOffset, int yPixelOffset,
      int viewWidth, int viewHeight, float zoomLevel, float yFieldOfView, 
      double lookAtLatitude, double lookAtLongitude);
   /**
    * This form adds declination first and takes yFieldOfView before zoomLevel, the reverse of the
    * form above. Both are floats, so swapping them still compiles and only changes the result.
    */
   public native long CreateView(long engineId, float declination, int xPixelOffset, int yPixelOffset, 
      int viewWidth, int viewHeight, float yFieldOfView, float zoomLevel, 
      double cameraLatitude, double cameraLongitude);
   public native boolean DeleteView(long viewId);
   public native boolean ResizeView(long viewId, int xPixelOffset, int yPixelOffset, int viewWidth, int viewHeight);
   /**
    * Adds float look-at pixel offsets to the same rectangle as the form above.
    */
   public native boolean ResizeView(long viewId, int xPixelOffset, int yPixelOffset, int viewWidth, int viewHeight,
      float lookAtXPixelOffset, float lookAtYPixelOffset);

   /**
    * Returns a render buffer id for DeleteRenderBufferObject, BindRenderBufferObject,
    * UnBindRenderBufferObject and GetRenderBufferObjectStatus; the status int is read against the
    * eRBOStatus_ codes.
    */
   public native long CreateRenderBufferObject(int width, int height);
   public native boolean DeleteRenderBufferObject(long rboId);
   public native boolean BindRenderBufferObject(long rboId);
   public native boolean UnBindRenderBufferObject(long rboId);
   public native int GetRenderBufferObjectStatus(long rboId);

   /**
    * Single touch at a pixel offset with a zoom level; the TouchEvent int is an eTouchEvent_
    * phase.
    */
   public native boolean HandleTouchEvent(long engineId, long point, int TouchEvent, 
      int xPixelOffset, int yPixelOffset, float zoomLevel);
   /**
    * Two-finger form with both touches given as Point2f values.
    */
   public native boolean HandleMultiTouchEvent(long engineId, long lookAtView, int TouchEvent, 
      Point2f touch0, Point2f touch1);

   public native boolean SetTransitionTime(long engineId, float seconds);
   public native boolean SetInteractionMode(long engineId, int interactionMode);
   public native int GetInteractionMode(long engineId);
   /**
    * Takes an eMultiTouchMode_ flag combination, such as 3 for pan and zoom.
    */
   public native boolean SetMultiTouchMode(long engineId, int multiTouchMode);
   public native int GetMultiTouchMode(long engineId);
   public native boolean SetRenderingMode(long engineId, int renderingMode);
   public native int GetRenderingMode(long engineId);
   public native void SetOrientation(long engineId, int orientationMode);
   public native int GetOrientation(long engineId);
   public native void EnableRasterType(long engineId, int rasterType);
   public native boolean LookAt(long engineId, double latitude, double longitude, float zoomLevel);
   public native boolean SetZoomLevel(long engineId, float zoomLevel);
   /**
    * Also takes pixel offsets and two one-element arrays, atX and atY, as slots for coordinates
    * next to the boolean result.
    */
   public native boolean SetZoomLevel(long engineId, float zoomLevel, int xPixelOffset,int yPixelOffset, double[] atX, double[] atY);
   public native float GetZoomLevel(long engineId);
   public native boolean BeginSmoothZoomIn(long engineId);
   public native boolean BeginSmoothZoomOut(long engineId);
   public native boolean EndSmoothZoom(long engineId);
   /**
    * Region bounds come in north, west, south, east order, followed by the target pixel rectangle.
    */
   public native boolean ShowRegion(long engineId, double regionBoundNorth, double regionBoundWest, double regionBoundSouth, 
      double regionBoundEast, int xPixelOffset, int yPixelOffset, int viewWidth, int viewHeight);

   /**
    * Java convenience form that forwards every argument unchanged and adds calcZoomlevelFirst =
    * false. maxZoomLevel, camLat and camLon are arrays so the native call has somewhere to write
    * its results.
    */
   public boolean CalcRegion(long engineId, double regionBoundNorth, double regionBoundWest, double regionBoundSouth,
      double regionBoundEast, int xPixelOffset, int yPixelOffset, int viewWidth, int viewHeight,
      float [] maxZoomLevel, double [] camLat, double [] camLon)
   {
      return CalcRegion(engineId, regionBoundNorth, regionBoundWest, regionBoundSouth, regionBoundEast,
         xPixelOffset, yPixelOffset, viewWidth, viewHeight, maxZoomLevel, camLat, camLon, false);
   }

   /**
    * Full native form; the last flag is its only difference from the overload above.
    */
   public native boolean CalcRegion(long engineId, double regionBoundNorth, double regionBoundWest, double regionBoundSouth,
      double regionBoundEast, int xPixelOffset, int yPixelOffset, int viewWidth, int viewHeight,
      float [] maxZoomLevel, double [] camLat, double [] camLon, boolean calcZoomlevelFirst);

   /**
    * Whole-engine frame calls. The combined forms join update, render and build in one native
    * call, and the float is an elapsed time in seconds.
    */
   public native void UpdateAndRenderAndBuild(float timeElapsedSeconds);
   public native void UpdateAndRender(float timeElapsedSeconds);
   public native void Build();
   public native void Update(float timeElapsedSeconds);
   public native void Render();

   /**
    * Per-view versions of the same frame calls, taking a view id such as CreateView returns.
    */
   public native void Render(long viewId);
   public native void Update(long viewId, float timeElapsedSeconds);
   public native void UpdateAndRender(long viewId, float timeElapsedSeconds);
   public native void UpdateAndRenderAndBuild(long viewId, float timeElapsedSeconds);
   public native void Build(long viewId);

   /**
    * The array gives the native side a slot for an EngineState next to the boolean result.
    */
   public native boolean GetViewState(long viewId, EngineState[] state);

   public native boolean EnableView(long viewId);
   public native boolean DisableView(long viewId);

   /**
    * Two forms: plain coordinates with a float heading, or LatLonHeight positions with a double
    * heading and range ring endpoints.
    */
   public native void SetVehiclePosition(double latitude, double longitude, float heading, int mode);
   public native void SetVehiclePosition(LatLonHeight latLonHeight, double heading, int mode, LatLonHeight rangeRingStart, LatLonHeight rangeRingEnd);
   public native void SetVehicleRangeRadius(double degreeLatitude, double degreeLongitude);
   public native void SetGPSAccuracyAnimation(boolean random, double acc);
   public native void SetRoutePositionAheadOfVehicle(String routeName, int segIndex, int routeDir, int positionOffsetMeters);
   /**
    * Returns a texture id for RemoveAnnotationGraphic. The overloads take raw bytes with width and
    * height, optionally with a format code, or a uri string.
    */
   public native long AddAnnotationGraphic(byte[] data, int w, int h);
   public native long AddAnnotationGraphic(byte[] data, int w, int h, int format);
   public native long AddAnnotationGraphic(String uri);
   public native boolean RemoveAnnotationGraphic(long textureId);
   /**
    * Ids from AddModel feed AddModelInstance and AddModelAnnotation. Instance ids from
    * AddModelInstance feed RemoveModelInstance, SetModelAlphaValue and the last argument of the
    * second AddModelAnnotation form.
    */
   public native long AddModelInstance(long viewId, long modelId);
   public native boolean RemoveModelInstance(long viewId, long instanceId);
   public native boolean SetModelAlphaValue(long modelIntanceId, int alpha);
   public native long AddModel(String uri);
   public native long AddModel(byte[] data, int format);
   public native boolean RemoveModel(long modelId);
   public native long AddModelAnnotation(long viewId, int layerId, long modelId, double latitude, double longitude, double altitude);
   public native long AddModelAnnotation(long viewId, int layerId, long modelAnnotationId, double latitude, double longitude, double altitude, long modelInstanceId);
   public native boolean RemoveAnnotation(long viewId, long annotationId);

   /**
    * The native form takes a height; the Java overload below passes 0.
    */
   public native void SetAnnotationLocation(long annotationId, double latitude, double longitude, double height);
   public void SetAnnotationLocation(long annotationId, double latitude, double longitude)
   {
      SetAnnotationLocation(annotationId, latitude, longitude, 0);
   }
   /**
    * Each visibility call has a per-view form and a form that takes only the annotation id.
    */
   public native boolean EnableAnnotation(long viewId, long annotationId);
   public native boolean DisableAnnotation(long viewId, long annotationId);
   public native boolean HideAnnotation(long viewId, long annotationId);
   public native boolean UnhideAnnotation(long viewId, long annotationId);
   public native boolean EnableAnnotation(long annotationId);
   public native boolean DisableAnnotation(long annotationId);
   public native boolean HideAnnotation(long annotationId);
   public native boolean UnhideAnnotation(long annotationId);


   public native void ClearAnnotationLayer(long viewId, long groupName);
   public native boolean EnableAnnotationLayer(long viewId, int layerId);
   public native boolean DisableAnnotationLayer(long viewId, int layerId);
   public native boolean EnableAnnotationByGroup(long viewId, String groupName);
   public native boolean DisableAnnotationByGroup(long viewId, String groupName);
   /**
    * Bloom and Shrivel act on a whole array of annotation ids in one call; Bloom also takes a blur
    * distance.
    */
   public native boolean Bloom(long viewId, long[] annotationIds, float blurDistance);
   public native boolean Shrivel(long viewId, long[] annotationIds);

   /**
    * Returns the hits near a pixel within touchRadius as AnnotationSearchResult values.
    */
   public native AnnotationSearchResult[] GetNearest(long engineId, int xPixelOffset, int yPixelOffset, float touchRadius);
   /**
    * latLon is a caller-supplied LatLonHeight whose public fields can receive the position for
    * that pixel.
    */
   public native boolean GetLatLon(long engineId, int xPixelOffset, int yPixelOffset, LatLonHeight latLon);
   public native void ReloadRoute(long engineId, String routeName);
   public native boolean EnableRoute(long engineId, String routeName);
   public native boolean DisableRoute(long engineId, String routeName);
   public native boolean EnableAllRoutes(long engineId);
   public native boolean DiableAllRoutes(long engineId);
   
   /**
    * method takes an eHighlightMethod_ code.
    */
   public native boolean HighlightRoute(long engineId, String routeName, int method);
   /**
    * Defaults the method to eHighlightMethod_Desaturate, 0.
    */
   public boolean HighlightRoute(long engineId, String routeName)
   {
      return HighlightRoute(engineId, routeName, eHighlightMethod_Desaturate);
   }
   public native boolean UnhighlightRoute(long engineId);

   /**
    * Route names are given as a string array in the wanted order.
    */
   public native boolean ReorderRoutes(long engineId, String [] order);
   public native void PanAlongRoute(long engineId, String routeName);

   public native boolean ShowRegionForRoutes(long engineId, String [] routeNames, 
                                        int xPixelOffset, int yPixelOffset, int viewWidth, int viewHeight);

   public native boolean EnableTurnArrow(long engineId, int arrowIndex);
   public native boolean EnableTurnArrow(long engineId, String routeName, int arrowIndex);
   public native boolean DisableTurnArrow(long engineId, int arrowIndex);
   public native boolean DisableTurnArrow(long engineId, String routeName, int arrowIndex);
   public native boolean DisableAllTurnArrows(long engineId);
   public native String AddShapeModel(long engineId, String shapeName);
   public native boolean RemoveShapeModel(long engineId, String shapeName);
   public native TnMapClientSupportJNI GetClientSupport();

   public native boolean Reposition2DAnnotation(long engineId, int xPixelOffset, int yPixelOffset, int width, int height);

   /**
    * The only constructor is private, so no code outside this class can construct an instance, and
    * CreateMapEngine is the declared way to get one. It stores the two handles and does nothing
    * else.
    */
   private GLEngineJNI(long id, long supportId)
   {
      this.engineId = id;
      this.supportId = supportId;
   }

   public native TnBitmap GetBitmapSnapshot(int x, int y, int width, int height);
   
   /**
    * Passes annotationType 0, which is ANNOTATION_FIXED.
    */
   public TnMapAnnotationParams GetDefaultAnnotationParams(long engineId, String styleKey)
   {
      return GetDefaultAnnotationParams(engineId, styleKey, 0);
   }
   public native TnMapAnnotationParams GetDefaultAnnotationParams(long engineId, String styleKey, int annotationType);

   public native TnMapArrowParams GetDefaultArrowParams(long engineId, String styleKey);
   public native TnMapBillboardParams GetDefaultBillboardParams(long engineId, String styleKey);
   /**
    * Native form with a model annotation id and a model instance id; the Java overload below
    * passes 0 for both.
    */
   public native long CreateAnnotation(long engineId, TnMapAnnotationParams params, long modelAnnotationId, long modelInstanceId);
   public long CreateAnnotation(long engineId, TnMapAnnotationParams params)
   {
      return CreateAnnotation(engineId, params, 0, 0);
   }

   /**
    * Native form with a model annotation id; the Java overload below passes 0 for it.
    */
   public native long CreateBillboard(long engineId, TnMapBillboardParams params, long modelanno);
   public long CreateBillboard(long engineId, TnMapBillboardParams params)
   {
      return CreateBillboard(engineId, params, 0);
   }

   /**
    * Takes an eTerrainGridResolution_ code, 0 to 3.
    */
   public native void SetTerrainGridResolution(int terrainGridResolution);


   /**
    * Takes an array of PickableParamPair entries, each pairing a pickable id with a parameter set.
    */
   public native boolean UpdateAnnotation(long engineId, PickableParamPair[] params);

   /**
    * viewport is a caller-supplied Point2d whose public fields can hold the screen position.
    */
   public native boolean WorldToViewport(long engineId, LatLonHeight latLonHeight, Point2d viewport);

   /**
    * Static log controls: topic names come from GetLogTopics, and levels are the log codes 0 to 4
    * near the top of the class.
    */
   public static native String[] GetLogTopics();
   public static native void SetTopicLevel(String topicName, int level);
   public static native void SetAllTopicLevels(int level);
   
   /**
    * Per-zoom double values travel as ZoomValuePair arrays in both directions.
    */
   public native boolean SetDoubleArray(long engineId, int parameter, ZoomValuePair[] values);
   public native ZoomValuePair[] GetDoubleArray(long engineId, int parameter);
   

   //=================================================================
   // Load/Unload
   //=================================================================

   static
   {
      // Runs once, when the class is initialized, before any native method can be called.
      // System.loadLibrary throws UnsatisfiedLinkError when the library cannot be found, and a
      // class whose initializer failed cannot be used afterwards. Reading one of the int constants
      // above does not trigger this, because compile-time constants are inlined where used, but
      // calling any method, native or not, does.
      System.loadLibrary("GLEngineJNI");
   }
}
