package com.fenvovel.map.engine;

import com.fenvovel.mapkit.Annotation;

class MapEngineUtil {

    /**
     * Maps the annotation type to the engine's integer code. An enum constant not listed here
     * keeps the default 5. A null type throws NullPointerException from the switch.
     */
    static int convertToAnnotationType(Annotation.AnnotationType type) {
        int iType = 5;
        switch (type) {
            case Flat:
                iType = 0;
                break;
            case ViewerFacing:
                iType = 2;
                break;
            case Screen2D:
                iType = 4;
                break;
            case LatLonToScreen2D:
                iType = 5;
                break;
        }
        return iType;
    }

    /**
     * Constant names not listed fall back to the flag screen style. A null style throws
     * NullPointerException.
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

    static int convertToAnnotationLayer(Annotation.AnnotationLayer layer) {
        // User-defined layers start at 32 and are spaced 5 apart: 32, 37, 42. NoLayer maps to -1.
        int iLayer = 32;
        switch (layer) {
            case TilePoiLayer:
                iLayer = 0;
                break;
            case PoiLayer:
                iLayer = 1;
                break;
            case TrafficIncident:
                iLayer = 2;
                break;
            case TrafficCamera:
                iLayer = 3;
                break;
            case TrafficSpeedTrap:
                iLayer = 4;
                break;
            case RouteWayPoint:
                iLayer = 5;
                break;
            case Vehicle:
                iLayer = 6;
                break;
            case NoLayer:
                iLayer = -1;
                break;
            case UserDefinedFirst:
                iLayer = 32;
                break;
            case UserDefinedSecond:
                iLayer = 32 + 5;
                break;
            case UserDefineThird:
                iLayer = 32 + 5 + 5;
                break;
        }
        return iLayer;
    }

    /**
     * The mapping is its own inverse, so this and toNormalZoomLevel share the formula. For
     * example, 12 maps to 5 and 5 maps back to 12.
     */
    static float toFenvovelZoomLevel(float BASE_ZOOM_LEVEL) {
        return 17.0F - BASE_ZOOM_LEVEL;
    }

    static float toNormalZoomLevel(float BASE_ZOOM_LEVEL) {
        return 17.0F - BASE_ZOOM_LEVEL;
    }

}
