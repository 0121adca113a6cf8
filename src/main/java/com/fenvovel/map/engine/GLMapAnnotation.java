/*
 * Defines a map annotation that a subclass draws as a bitmap, plus the enums that classify its
 * type, layer, style and touch kind. toAnnotationData turns the subclass bitmap into a flat
 * four-bytes-per-pixel array and records the bitmap size as it does so. Size, ids, style and
 * highlight travel through a Parcel in a fixed order. The location, context, bitmap size and
 * alignments are not written to the Parcel.
 */
package com.fenvovel.map.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;

public abstract class GLMapAnnotation implements Parcelable {

    public enum AnnotationType {
        fixed,//Location do not change on screen
        billboard,//Location be-calculated every frame with camera
        sprite,//Location be-calculated every frame with camera, and only show in specific zoom levels
        splatted,//Same with sprite, and if meet other sprite, will convert to one point
        screen2d,// will convert to point and show in screen
        screen// will convert to point and show in screen, and will auto collision with other annotation
    }

    public enum AnnotationLayer {
        noLayer,//no layer, will be show first
        tilePoiLayer,//the poi annotation from server
        poiLayer,//the local search internal layer
        trafficIncident,//the local traffic layer
        trafficCamera,
        trafficSpeedTrap,//the traffic speed trap layer
        routeWayPoint,
        vehicle,
        userDefinedFirst,
        userDefinedSecond,
        userDefineThird
    }

    public enum AnnotationStyle {
        screenAnnotationPopup,
        screenAnnotationPin,
        screenAnnotationFlag,
        spriteAnnotationFlag,
        spriteIncident
    }

    public enum TouchType {
        down,
        click,
        longClick,
        move,
        cancel
    }

    /**
     * Kept for subclasses, which use it to reach system services such as the window manager.
     */
    protected Context activity;
    protected int id;
    private long graphicId;
    private long annotationId;
    /**
     * Both stay -1 until set; getX then returns -1 / 2, which is 0 in integer division.
     */
    private int width = -1, height = -1;
    private String style;
    private Location latLon;
    private int bitmapHeight;
    private int bitmapWidth;
    private boolean isHighlight;
    /**
     * Default placement is bottom and horizontally centered, as Android Gravity constants.
     */
    private int verticalAlignment = Gravity.BOTTOM;
    private int horizontalAlignment = Gravity.CENTER;

    public GLMapAnnotation(Context context, int annotationId) {
        this.activity = context;
        this.id = annotationId;
    }

    /**
     * Must not return null: toAnnotationData reads its width and height right away.
     */
    protected abstract Bitmap toAnnotationBitmap();

    public abstract AnnotationType getType();

    public abstract AnnotationLayer getLayer();

    public abstract AnnotationStyle getStyle();

    public Location getLocation() {
        return latLon;
    }

    public void setLocation(Location latLong) {
        this.latLon = latLong;
    }

    public abstract boolean onTouch(int dx, int dy, TouchType touchType);

    public boolean isHighlight() {
        return isHighlight;
    }

    public void setIsHighlight(boolean isHighLight) {
        this.isHighlight = isHighLight;
    }

    /**
     * Takes ARGB ints from the bitmap and writes them as R, G, B, A bytes, with rows reversed.
     * Example: pixel 0x80112233 becomes bytes 0x11, 0x22, 0x33, 0x80.
     */
    public final byte[] toAnnotationData() {
        Bitmap map = toAnnotationBitmap();
        bitmapWidth = map.getWidth();
        bitmapHeight = map.getHeight();
        int[] data = new int[bitmapWidth * bitmapHeight];
        map.getPixels(data, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        // Four bytes per pixel, so a 10x10 bitmap gives 400 bytes.
        byte[] pixel8Data = new byte[data.length * 4];

        // Source row h-1-y lands in destination row y, so the image is flipped vertically.
        // Example: in a 2x2 bitmap, source row 0 fills destination row 1.
        for (int y = bitmapHeight - 1; y >= 0; y--) {
            for (int x = 0; x < bitmapWidth; x++) {
                int sourceIndex = x + bitmapWidth * (bitmapHeight - 1 - y);
                int destIndex = x + bitmapWidth * y;
                pixel8Data[4 * destIndex + 2] = (byte) (data[sourceIndex] & 0xFF);
                pixel8Data[4 * destIndex + 1] = (byte) ((data[sourceIndex] & 0xFF00) >> 8);
                pixel8Data[4 * destIndex] = (byte) ((data[sourceIndex] & 0x00FF0000) >> 16);
                // The arithmetic shift sign-extends a high alpha, but the byte cast keeps only the
                // low eight bits, so alpha 0x80 still yields 0x80.
                pixel8Data[4 * destIndex + 3] = (byte) ((data[sourceIndex] & 0xFF000000) >> 24);
            }
        }
        // The bitmap is kept, so the annotation can be converted again when it is re-added.
        return pixel8Data;
    }

    public abstract boolean needRefresh();

    long getGraphicId() {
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

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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
     * Half of the stored width, not of the bitmap width; a width of 200 gives 100.
     */
    public int getX() {
        return getWidth() / 2;
    }

    /**
     * Always 0, whatever the height or alignment.
     */
    public int getY() {
        return 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeLong(graphicId);
        out.writeLong(annotationId);
        out.writeInt(width);
        out.writeInt(height);
        out.writeString(style);
        out.writeInt(isHighlight ? 1 : 0);
    }

    /**
     * The context is not in the Parcel, so it stays null; the location stays null too.
     */
    protected GLMapAnnotation(Parcel in) {
        id = in.readInt();
        graphicId = in.readLong();
        annotationId = in.readLong();
        width = in.readInt();
        height = in.readInt();
        style = in.readString();
        // Any positive value counts as highlighted; writeToParcel writes 1 or 0.
        isHighlight = in.readInt() > 0;
    }

    /**
     * Stays 0 until toAnnotationData has run, and is updated on each later call.
     */
    protected int getBitmapWidth() {
        return bitmapWidth;
    }

    protected int getBitmapHeight() {
        return bitmapHeight;
    }

    public int getVerticalAlignment() {
        return verticalAlignment;
    }

    public int getHorizontalAlignment() {
        return horizontalAlignment;
    }

    public void setVerticalAlignment(int verticalAlignment) {
        this.verticalAlignment = verticalAlignment;
    }

    public void setHorizontalAlignment(int horizontalAlignment) {
        this.horizontalAlignment = horizontalAlignment;
    }
}
