/*
 * A map marker: an image decoded from a resource, a location, and settings for placement, style,
 * layer, highlight and popup text. toAnnotationData scales the reported width and height to the
 * screen density and turns the bitmap into raw RGBA bytes stored bottom row first. The nested
 * enums name the touch events, render styles, projection types and engine layers an annotation can
 * use. The ids are only stored through their setters.
 */
package com.fenvovel.mapkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;

public class Annotation {

    /**
     * Passed to onTouch, which ignores every type here and returns false.
     */
    public enum TouchType {
        Down, Click, LongClick, Move, Cancel,
    }

    private long annotationId;
    private long graphicId;

    public enum AnnotationStyle {
        ScreenAnnotationPopup,
        ScreenAnnotationPin,
        ScreenAnnotationFlag,
        SpriteAnnotationFlag,
        SpriteIncident,
    }

    public enum AnnotationType {
        Flat,
        ViewerFacing,
        Screen2D,
        LatLonToScreen2D,
    }

    public enum AnnotationLayer {

        NoLayer, // no layer
        TilePoiLayer, // poi within tile
        PoiLayer, // custom poi layer
        TrafficIncident, // traffic_incident layer
        TrafficCamera, // traffic_camera layer
        TrafficSpeedTrap, // traffic_speed_trap layer
        RouteWayPoint, // route way points layer
        Vehicle, // vehicle layer
        UserDefinedFirst, // first user defined layer
        UserDefinedSecond, // second user defined layer
        UserDefineThird, // third user defined layer
    }

    private Bitmap bitmap;
    private Context activity;
    private Location latLon;
    /**
     * Width and height stay -1 until toAnnotationData sets the density-scaled size.
     */
    private int width = -1;
    private int height = -1;
    /**
     * Unscaled pixel size of the bitmap, recorded on each conversion.
     */
    private int bitmapWidth;
    private int bitmapHeight;
    private String popupText = "";
    private boolean isHighlight;
    /**
     * These hold android.view.Gravity constants.
     */
    private int verticalAlignment = Gravity.BOTTOM;
    private int horizontalAlignment = Gravity.CENTER;

    /**
     * The bitmap is decoded at once. Field initializers run before this body, so type ends up
     * Screen2D rather than the LatLonToScreen2D set where the field is declared.
     */
    public Annotation(Context activity, int resourceId, Location location) {
        this.activity = activity;

        bitmap = BitmapFactory.decodeResource(activity.getResources(), resourceId);

        type = AnnotationType.Screen2D;
        this.latLon = location;
    }

    private Bitmap toAnnotationBitmap() {

        int dpi;
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        dpi = dm.densityDpi;

        // The scale is relative to 240 dpi: at 480 dpi a 100-pixel-wide bitmap reports a width of
        // 200, while the bitmap itself is not resized.
        float scale = dpi / 240.0f;

        setWidth((int) (bitmap.getWidth() * scale));
        setHeight((int) (bitmap.getHeight() * scale));

        return bitmap;
    }

    /**
     * Returns width*height*4 bytes in RGBA order, bottom row first. The bitmap is kept, so the
     * annotation can be converted again each time it is re-added.
     */
    public final byte[] toAnnotationData() {

        Bitmap bitmap = toAnnotationBitmap();
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();

        int[] imagePixels = new int[bitmapWidth * bitmapHeight];
        bitmap.getPixels(imagePixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        byte[] imageData = new byte[imagePixels.length * 4];

        // flip vertically and convert ARGB pixels to RGBA bytes
        for (int i = bitmapHeight - 1; i >= 0; i--) {
            for (int j = 0; j < bitmapWidth; j++) {
                // Row i of the output takes source row height-1-i: with a height of 3, output row
                // 0 gets source row 2.
                int src = bitmapWidth * (bitmapHeight - 1 - i) + j;
                int dst = bitmapWidth * i + j;
                // The ARGB pixel 0x80FF2010 becomes the bytes FF, 20, 10, 80. The byte casts keep
                // only the low eight bits, so the sign extension of the alpha shift has no effect.
                imageData[dst * 4 + 2] = (byte) (imagePixels[src] & 0xff);
                imageData[dst * 4 + 1] = (byte) ((imagePixels[src] & 0xff00) >> 8);
                imageData[dst * 4 + 0] = (byte) ((imagePixels[src] & 0xff0000) >> 16);
                imageData[dst * 4 + 3] = (byte) ((imagePixels[src] & 0xff000000) >> 24);
            }
        }

        return imageData;
    }

    /**
     * Overwritten by the constructor, so this default only matters before the constructor body
     * runs.
     */
    private AnnotationType type = AnnotationType.LatLonToScreen2D;

    public AnnotationType getType() {
        return type;
    }

    public void setType(AnnotationType type) {
        this.type = type;
    }

    private AnnotationStyle style = AnnotationStyle.ScreenAnnotationFlag;

    public AnnotationStyle getStyle() {
        return style;
    }

    public void setStyle(AnnotationStyle style) {
        this.style = style;
    }

    private AnnotationLayer layer = AnnotationLayer.UserDefinedFirst;

    /**
     * Get the Annotation layer.
     *
     * @return The layer of annotation.
     */
    public AnnotationLayer getLayer() {
        return layer;
    }

    public void setLayer(AnnotationLayer layer) {
        this.layer = layer;
    }

    public Location getLocation() {
        return latLon;
    }

    public void setLocation(Location location) {
        this.latLon = location;
    }

    /**
     * Returns false for every touch.
     */
    public boolean onTouch(int x, int y, TouchType type) {
        return false;
    }

    /**
     * Returns false, meaning no refresh is requested.
     */
    public boolean needRefresh() {
        return false;
    }

    public boolean isHighlight() {
        return isHighlight;
    }

    public void setIsHighlight(boolean isHighlight) {
        this.isHighlight = isHighlight;
    }

    public long getGraphicId() {
        return graphicId;
    }

    public void setGraphicId(long graphicId) {
        this.graphicId = graphicId;
    }

    public long getAnnotationId() {
        return annotationId;
    }

    public void setAnnotationId(long annotationId) {
        this.annotationId = annotationId;
    }
    public String getPopupText() {
        return popupText;
    }

    public void setPopupText(String popupText) {
        this.popupText = popupText;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Horizontal centre of the scaled width; before conversion width is -1, and -1 / 2 gives 0.
     */
    public int getX() {
        return getWidth() / 2;
    }

    /**
     * Always 0, the bottom edge.
     */
    public int getY() {
        return 0;
    }

    public int getBitmapWidth() {
        return bitmapWidth;
    }

    public int getBitmapHeight() {
        return bitmapHeight;
    }

    public int getVerticalAlignment() {
        return verticalAlignment;
    }

    public void setVerticalAlignment(int verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setHorizontalAlignment(int horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }
}
