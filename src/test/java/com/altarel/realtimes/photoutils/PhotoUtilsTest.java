/*
 * Tests PhotoUtils on bitmaps painted in memory: a crop that keeps the target aspect, gamma
 * auto-adjust applied to the bitmap in place, and corner rounding. The helpers build flat bitmaps,
 * one with a striped square, so the expected crop follows from where that detail lies. The face
 * case calls JNIPhotoUtils.cropPhoto directly with a face rectangle and an all-zero pixel array,
 * so only the face can place the crop.
 */
package com.altarel.realtimes.photoutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.altarel.realtimes.internal.JNIPhotoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: smart crop, gamma auto-adjust and rounded corners, through the native PhotoUtilsNative. */
@RunWith(RobolectricTestRunner.class)
public class PhotoUtilsTest {

    /**
     * ARGB_8888 keeps each channel at 8 bits, so getPixel returns exactly the colours the
     * assertions compare.
     */
    private static Bitmap filled(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** A flat photo with a striped (detailed) square at the given place. */
    private static Bitmap withDetailAt(int width, int height, int left, int top) {
        Bitmap bitmap = filled(width, height, Color.rgb(90, 140, 90));
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        // Bars 5 px wide every 10 px over 200 px give 20 white bars, a 200x200 square of detail at
        // left and top.
        for (int x = left; x < left + 200; x += 10) {
            canvas.drawRect(x, top, x + 5, top + 200, paint);
        }
        return bitmap;
    }

    @Test
    public void smartCropKeepsTheTargetAspectAndTheDetailedPart() {
        // A 1536x768 photo at aspect 1 gives a 768x768 crop; the detail spans x 1200 to 1400,
        // which only the right half (768 to 1536) holds.
        Rect landscape = new PhotoUtils(withDetailAt(1536, 768, 1200, 300)).smartCrop(1f, false);
        assertEquals(new Rect(768, 0, 1536, 768), landscape);
        // a portrait photo is turned for the crop and turned back
        Rect portrait = new PhotoUtils(withDetailAt(768, 1536, 300, 100)).smartCrop(1f, true);
        assertEquals(new Rect(0, 0, 768, 768), portrait);
        // faces win over detail: the crop is centred on the face
        int[] crop = new int[4];
        new JNIPhotoUtils().cropPhoto(new int[1000 * 500], new int[] {600, 100, 700, 230}, 4, 1000, 500, 2f, 1f, crop);
        // The crop is 500 by 500 at full height, and its centre x, (400 + 900) / 2 = 650, is the
        // face's centre, (600 + 700) / 2.
        assertArrayEquals(new int[] {400, 0, 900, 500}, crop);
    }

    @Test
    public void autoAdjustBrightensADarkPhotoAndLeavesAMidGreyOne() {
        Bitmap dark = filled(40, 30, Color.rgb(40, 40, 40));
        // autoAdjust rewrites the bitmap's pixels, which is why the same bitmap is read back
        // below.
        AutoAdjustInfo info = new PhotoUtils(dark).autoAdjust();
        assertTrue(info.isUpdated);
        assertEquals(0.5f, info.newGamma, 1e-6f);
        // 255 * (40/255)^0.5 = 101
        assertEquals(Color.rgb(101, 101, 101), dark.getPixel(5, 5));

        Bitmap grey = filled(40, 30, Color.rgb(128, 128, 128));
        // A mid grey of 128 reports no update and its pixels keep their value.
        assertFalse(new PhotoUtils(grey).autoAdjust().isUpdated);
        assertEquals(Color.rgb(128, 128, 128), grey.getPixel(5, 5));
    }

    @Test
    public void roundCornersClearsTheCornersOnly() {
        Bitmap rounded = new PhotoUtils(filled(100, 80, Color.RED)).roundCorners(0.5f);
        assertEquals(0, Color.alpha(rounded.getPixel(0, 0)));
        assertEquals(Color.RED, rounded.getPixel(50, 40));
        // A radius fraction above 1 is rejected rather than clamped.
        assertThrows(IllegalArgumentException.class, () -> new PhotoUtils(filled(10, 10, Color.RED)).roundCorners(1.5f));
    }
}
