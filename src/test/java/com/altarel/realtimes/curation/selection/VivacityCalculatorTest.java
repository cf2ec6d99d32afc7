package com.altarel.realtimes.curation.selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Photo curation rests on vivacity: a gray photo scores 0, a saturated one high. */
@RunWith(RobolectricTestRunner.class)
public class VivacityCalculatorTest {

    private static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    @Test
    public void grayScoresZeroAndSaturatedScoresItsSpread() {
        assertEquals(0f, new VivacityCalculator(filled(Color.GRAY)).getVivacity(), 0f);
        // the top third of 100 samples, each with a spread of 255, divided by all 100 samples
        float red = new VivacityCalculator(filled(Color.RED)).getVivacity();
        assertEquals(33 * 255f / 100, red, 0.01f);
        assertTrue(red > new VivacityCalculator(filled(Color.rgb(200, 150, 150))).getVivacity());
    }
}
