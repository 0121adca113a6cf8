/*
 * Translates mapkit annotation enums into the integer codes and style-name strings the GL engine
 * takes, and converts zoom levels between the mapkit scale and the engine's scale.
 */
package com.fenvovel.map.engine;

import com.fenvovel.app.android.jni.GLEngineJNI;
import com.fenvovel.mapkit.Annotation;

class MapEngineUtil {

    /**
     * Maps the annotation type to the engine's integer code. An enum constant not listed here
     * keeps the default ANNOTATION_SCREEN. A null type throws NullPointerException from the switch.
     */
    static int convertToAnnotationType(Annotation.AnnotationType type) {
        int iType = GLEngineJNI.ANNOTATION_SCREEN;
        switch (type) {
            case Flat:
                iType = GLEngineJNI.ANNOTATION_FIXED;
                break;
            case ViewerFacing:
                iType = GLEngineJNI.ANNOTATION_SPRITE;
                break;
            case Screen2D:
                iType = GLEngineJNI.ANNOTATION_2D;
                break;
            case LatLonToScreen2D:
                iType = GLEngineJNI.ANNOTATION_SCREEN;
                break;
        }
        return iType;
    }

    /**
     * Maps an annotation style to the engine's style name, written as a dotted group and entry
     * name. Any style not listed, including ScreenAnnotationFlag itself, yields the flag screen
     * style. A null style throws NullPointerException from the switch.
     */
    static String convertToAnnotationStyle(Annotation.AnnotationStyle style) {
        String sStyle = "screen_annotations.flag_screen_annotation";
        switch (style) {
            case ScreenAnnotationFlag:
                sStyle = "screen_annotations.flag_screen_annotation";
                break;
            case ScreenAnnotationPin:
                sStyle = "screen_annotations.poipin_screen_annotation";
                break;
            case ScreenAnnotationPopup:
                sStyle = "screen_annotations.poipopup_screen_annotation";
                break;
            case SpriteAnnotationFlag:
                sStyle = "sprite_annotations.flag_sprite_annotation";
                break;
            case SpriteIncident:
                sStyle = "traffic_annotation.accident_severe";
                break;
        }
        return sStyle;
    }

    /**
     * Maps an annotation layer to the engine's layer id. Constants not listed fall back to the
     * user-defined base layer, and a null layer throws NullPointerException from the switch.
     */
    static int convertToAnnotationLayer(Annotation.AnnotationLayer layer) {
        int iLayer = GLEngineJNI.eTnMapLayer_UserDefined;
        switch (layer) {
            case TilePoiLayer:
                iLayer = GLEngineJNI.eTnMapLayer_TilePoiLayer;
                break;
            case PoiLayer:
                iLayer = GLEngineJNI.eTnMapLayer_PoiLayer;
                break;
            case TrafficIncident:
                iLayer = GLEngineJNI.eTnMapLayer_TrafficIncident;
                break;
            case TrafficCamera:
                iLayer = GLEngineJNI.eTnMapLayer_TrafficCamera;
                break;
            case TrafficSpeedTrap:
                iLayer = GLEngineJNI.eTnMapLayer_TrafficSpeedTrap;
                break;
            case RouteWayPoint:
                iLayer = GLEngineJNI.eTnMapLayer_RouteWaypoint;
                break;
            case Vehicle:
                iLayer = GLEngineJNI.eTnMapLayer_Vehicle;
                break;
            case NoLayer:
                iLayer = GLEngineJNI.eTnMapLayer_NoLayer;
                break;
            case UserDefinedFirst:
                iLayer = GLEngineJNI.eTnMapLayer_UserDefined;
                break;
            case UserDefinedSecond:
                // The user-defined layers sit 5 apart: with a base of B, the first, second and
                // third map to B, B + 5 and B + 10.
                iLayer = GLEngineJNI.eTnMapLayer_UserDefined + 5;
                break;
            case UserDefineThird:
                iLayer = GLEngineJNI.eTnMapLayer_UserDefined + 5 + 5;
                break;
        }
        return iLayer;
    }

    /**
     * Both conversions use the same formula, which is its own inverse: level 12 becomes 5, and 5
     * becomes 12 again. Levels above 17 give negative results.
     */
    static float toFenvovelZoomLevel(float zoomLevel) {
        return 17.0F - zoomLevel;
    }

    /**
     * Applying this after toFenvovelZoomLevel returns the starting value, since 17 - (17 - z) = z.
     */
    static float toNormalZoomLevel(float zoomLevel) {
        return 17.0F - zoomLevel;
    }

}
