/*
 * Wraps a caller-supplied bitmap as a screen annotation on the first user-defined layer, with a
 * flag style. Each time the bitmap is requested, it also sets the annotation's width and height
 * from the display density. Touches are not handled, and refresh is never requested.
 */
package com.fenvovel.map.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class GLMapImageAnnotation extends GLMapAnnotation {
    private Bitmap bitmap;

    /**
     * The resource id is passed on as the annotation id.
     */
    public GLMapImageAnnotation(Context context, int resId, Bitmap bitmap, Location latLon) {
        super(context, resId);
        this.bitmap = bitmap;
        setLocation(latLon);
    }

    protected void updateBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    protected Bitmap toAnnotationBitmap() {
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        int screenDensity = dm.densityDpi;
        // A 240 dpi display gives scale 1. At 480 dpi, a 100x50 bitmap sets width 200 and height
        // 100; at 160 dpi, a width of 100 becomes 66 after truncation.
        float scale = (float) screenDensity / 240;
        setWidth((int) (bitmap.getWidth() * scale));
        setHeight((int) (bitmap.getHeight() * scale));
        // Returns the stored bitmap itself, which toAnnotationData only reads.
        return bitmap;
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.screen;
    }

    @Override
    public AnnotationLayer getLayer() {
        return AnnotationLayer.userDefinedFirst;
    }

    @Override
    public AnnotationStyle getStyle() {
        return AnnotationStyle.screenAnnotationFlag;
    }

    @Override
    public boolean onTouch(int dx, int dy, TouchType touchType) {
        return false;
    }

    @Override
    public boolean needRefresh() {
        return false;
    }
}
