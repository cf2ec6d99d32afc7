/*
 * Measures how colourful a bitmap is from a grid of sampled pixels, caching the result after the
 * first call.
 */
package com.altarel.realtimes.curation.selection;

import android.graphics.Bitmap;

import com.altarel.realtimes.internal.IntMath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class VivacityCalculator {
    private Float cachedVivacity;
    private Bitmap bitmap;

    public VivacityCalculator(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public float getVivacity() {
        if (cachedVivacity == null) {
            List<Double> vivacities = new ArrayList<Double>();
            // Steps of a tenth of each side, at least 1, give about 10 by 10 samples, more when a
            // side is not a multiple of 10.
            int stepX = Math.max(bitmap.getWidth() / 10, 1);
            int stepY = Math.max(bitmap.getHeight() / 10, 1);
            for (int i = 0; i < bitmap.getHeight(); i += stepY)
                for (int j = 0; j < bitmap.getWidth(); j += stepX) {
                    vivacities.add(pixelVivacity(j, i));
                }
            double v = 0;
            Collections.sort(vivacities, Collections.reverseOrder());
            Iterator<Double> iter = vivacities.iterator();
            // Only the top third is summed, but the divisor is the full count: 100 samples sum the
            // 33 largest and divide by 100.
            for (int i = 0, n = vivacities.size() / 3; i < n; i++)
                v += iter.next();
            cachedVivacity = (float) v / vivacities.size();
        }
        return cachedVivacity;
    }

    private double pixelVivacity(int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        int r = ((pixel >> 16) & 0xff);
        int g = ((pixel >> 8) & 0xff);
        int b = (pixel & 0xff);
        // Spread between the strongest and weakest channel: 0 for grays, up to 255 for pure
        // colours.
        return IntMath.max(r, g, b) - IntMath.min(r, g, b);
    }
}
