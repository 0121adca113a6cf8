package com.fenvovel.map.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 26: image annotation data. */
@RunWith(RobolectricTestRunner.class)
public class ImageAnnotationTest {

    @Test
    @Config(qualifiers = "xhdpi")
    public void dataIsRgbaWithRowsFlippedAndSizeScaledToTheDensity() {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.argb(255, 10, 20, 30));
        bitmap.setPixel(2, 1, Color.argb(128, 40, 50, 60));
        GLMapImageAnnotation annotation = new GLMapImageAnnotation(RuntimeEnvironment.getApplication(), 7, bitmap, null);

        byte[] data = annotation.toAnnotationData();

        assertEquals(3 * 2 * 4, data.length);
        // the bitmap's bottom row comes first: its last pixel ends the first row
        assertArrayEquals(new byte[] { 40, 50, 60, (byte) 128 }, Arrays.copyOfRange(data, 8, 12));
        assertArrayEquals(new byte[] { 10, 20, 30, (byte) 255 }, Arrays.copyOfRange(data, 12, 16));
        // 320 dpi against the 240 dpi the images are drawn for
        assertEquals(4, annotation.getWidth());
        assertEquals(2, annotation.getHeight());
        // converted again, as on a re-add: the same data, and the caller's bitmap stays usable
        assertArrayEquals(data, annotation.toAnnotationData());
        assertFalse(bitmap.isRecycled());
    }
}
