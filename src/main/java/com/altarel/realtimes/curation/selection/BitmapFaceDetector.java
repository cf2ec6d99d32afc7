/*
 * Detects faces in the given bitmap once and caches them, so later detect calls return the same
 * array. Before detection, detect makes an RGB_565 copy of even width when needed, then trims the
 * detector's fixed-size result array to the faces found.
 */
package com.altarel.realtimes.curation.selection;

import android.graphics.Bitmap;
import android.media.FaceDetector;

/**
 * Finds faces in a bitmap with android.media.FaceDetector, which needs an RGB_565 bitmap of even
 * width. The faces are detected once and kept.
 */
public class BitmapFaceDetector {
    private static final int MAX_FACES = 8;

    private Bitmap bitmap;
    private FaceDetector.Face[] faces;

    public BitmapFaceDetector(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public FaceDetector.Face[] detect() {
        if (faces == null) {
            // Clearing the lowest bit rounds the width down to even, e.g. 641 becomes 640; a width
            // of 1 becomes 0, and detection is then skipped with no faces.
            int width = bitmap.getWidth() & ~1;
            Bitmap image = bitmap;
            if (width != bitmap.getWidth() || bitmap.getConfig() != Bitmap.Config.RGB_565) {
                image = Bitmap.createBitmap(width, bitmap.getHeight(), Bitmap.Config.RGB_565);
                new android.graphics.Canvas(image).drawBitmap(bitmap, 0, 0, null);
            }
            FaceDetector.Face[] found = new FaceDetector.Face[MAX_FACES];
            int count = (width > 0) ? new FaceDetector(width, image.getHeight(), MAX_FACES).findFaces(image, found) : 0;
            // findFaces fills at most MAX_FACES slots and returns how many it filled.
            faces = new FaceDetector.Face[count];
            System.arraycopy(found, 0, faces, 0, count);
        }
        return faces;
    }
}
