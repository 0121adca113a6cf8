/*
 * Callback interface for render lifecycle stages, zoom changes and annotation touch events with
 * native search results; onMapUIEvent returns a boolean result.
 */
package com.fenvovel.map.engine;

import com.fenvovel.app.android.jni.GLEngineJNI;
import com.fenvovel.mapkit.Annotation;

public interface GLMapListener {
    enum MapLoadStatus {
        createRender,
        resizeRender,
        startRender
    }

    public void onMapLoadStatusChanged(MapLoadStatus status);

    public void updateMapZoom(float zoom);

    public boolean onMapUIEvent(Annotation.TouchType type, GLEngineJNI.AnnotationSearchResult[] result, Annotation annotation);
}
