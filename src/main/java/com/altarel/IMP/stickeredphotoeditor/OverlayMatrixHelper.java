/*
 * Computes geometry for showing an image in a view: a scaled rectangle rounded outward, and a view
 * matrix that zooms and pans the image by the overlay state while any overflowing side keeps
 * covering the view.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.graphics.Matrix;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.altarel.IMP.imagemanager.DecodedImage;

final class OverlayMatrixHelper {
    /**
     * Scales each edge by the factor, then floors top and left and ceils right and bottom, so the
     * integer rectangle covers the scaled one; e.g. (1.2, 0.5, 3.3, 2.1) at scale 2 becomes (2.4,
     * 1.0, 6.6, 4.2) and then (2, 1, 7, 5).
     */
    public static void scaleRectOutward(@NonNull RectF rect, float scale) {
        rect.top *= scale;
        rect.left *= scale;
        rect.right *= scale;
        rect.bottom *= scale;

        rect.top = (float) Math.floor(rect.top);
        rect.left = (float) Math.floor(rect.left);
        rect.right = (float) Math.ceil(rect.right);
        rect.bottom = (float) Math.ceil(rect.bottom);
    }

    // Fits the image into the view, applies the state's zoom and pans around the state's center,
    // keeping the image edges inside the view.
    public static Matrix computeMatrix(DecodedImage image, StickeredPhotoState state, int viewWidth, int viewHeight) {
        OverlayState overlayState = state.getOverlayState();
        RectF bounds = new RectF(0, 0, viewWidth, viewHeight);
        int width = (int) bounds.width();
        int height = (int) bounds.height();
        float imageScale = overlayState.scale;
        Matrix m = image.createTransformMatrix(width, height, 1);
        RectF rect = new RectF(0, 0, image.getWidth(), image.getHeight());

        // Mapping the image rectangle through the base matrix gives its size in view pixels, which
        // the zoom then multiplies.
        m.mapRect(rect);

        final float rectWidth = rect.width();
        final float rectHeight = rect.height();
        final float scaledWidth = rectWidth * imageScale;
        final float scaledHeight = rectHeight * imageScale;
        final float centerX = overlayState.centerX;
        final float centerY = overlayState.centerY;
        // The pan puts the state's center point at the middle of the view and is then clamped;
        // with a 1000 px view, 2000 px scaled width and centerX 0.9, 1800 - 500 = 1300 is clamped
        // to 2000 - 1000 = 1000.
        float panX = clampX(centerX * scaledWidth - width / 2, scaledWidth, width);
        float panY = clampY(centerY * scaledHeight - height / 2, scaledHeight, height);

        m.postScale(imageScale, imageScale);
        m.postTranslate(scaledWidth <= width ? (width - scaledWidth) / 2 : -panX,
                scaledHeight <= height ? (height - scaledHeight) / 2 : -panY);

        return m;
    }

    /**
     * Limits the offset to 0 through content minus view size; for content narrower than the view
     * that bound is negative, but computeMatrix centers the image then and ignores this value.
     */
    private static float clampX(float x, float width, int viewWidth) {
        if (x < 0) {
            x = 0;
        }

        return x + viewWidth > width ? width - viewWidth : x;
    }

    private static float clampY(float y, float height, int viewHeight) {
        if (y < 0) {
            y = 0;
        }

        return y + viewHeight > height ? height - viewHeight : y;
    }
}
