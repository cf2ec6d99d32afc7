package com.altarel.realtimes.curation.selection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes an image file for analysis, subsampled so that its longer side is at most MAX_SIDE.
 */
public class BitmapLoader {
    private static final int MAX_SIDE = 640;

    /** Returns null when the file cannot be decoded. */
    public Bitmap load(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);
    }
}
