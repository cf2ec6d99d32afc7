/*
 * Base for drawing one overlay: subclasses supply the content size and draw in content pixels, and
 * this class turns the overlay's position, rotation and scale into a matrix from content to view
 * pixels. The view must pass its size through setViewSize before getMatrix, and the cached matrix
 * is rebuilt only after that size changes.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class OverlayRenderer {
    private final StickeredPhotoOverlay overlay;
    private int alpha;
    /**
     * A negative value means the overlay's own X and Y scales are used; otherwise this value
     * replaces both.
     */
    private float forcedScale;
    private final Matrix matrix;
    private final Matrix inverseMatrix;
    private int viewWidth;
    private int viewHeight;
    /**
     * True once the matrix matches the current view size; setViewSize clears it when the size
     * changes.
     */
    private boolean dirty;

    public OverlayRenderer(@NonNull StickeredPhotoOverlay overlay) {
        this.overlay = overlay;
        this.alpha = 0xFF;
        this.forcedScale = -1.0f;
        this.matrix = new Matrix();
        this.inverseMatrix = new Matrix();
        this.dirty = false;
    }

    @Nullable
    public static OverlayRenderer create(@NonNull Context context, @Nullable StickeredPhotoOverlay overlay) {
        OverlayRenderer renderer = null;

        if (overlay != null) {
            switch (overlay.getType()) {
                case STICKER:
                    renderer = new StickerRenderer(context, overlay);
                    break;
                default:
                    break;
            }
        }

        return renderer;
    }

    protected abstract float getContentWidth();
    protected abstract float getContentHeight();
    public abstract void draw(@NonNull Canvas canvas);

    public void setViewSize(int width, int height) {
        if (width != viewWidth || height != viewHeight) {
            viewWidth = width;
            viewHeight = height;
            dirty = false;
        }
    }

    public int getAlpha() {
        return alpha;
    }

    // The matrix is rebuilt only while the flag is false, i.e. after the view size changed.
    @NonNull
    public Matrix getMatrix() {
        if (!dirty) {
            final float viewWidth = this.viewWidth;
            final float viewHeight = this.viewHeight;
            final float contentWidth = getContentWidth();
            final float contentHeight = getContentHeight();
            final float aspect = contentWidth / contentHeight;
            final float scaleX = forcedScale < 0.0f ? overlay.getScaleX() : forcedScale;
            final float scaleY = forcedScale < 0.0f ? overlay.getScaleY() : forcedScale;
            final float rotation = overlay.getRotation();
            final float x = overlay.getX();
            final float y = overlay.getY();
            final float dimen = Math.min(viewWidth, viewHeight);

            matrix.reset();
            // These steps center the content on the origin and scale both axes by one over its
            // height, so a 200 by 100 sticker becomes a 2 by 1 box. After rotating, an overlay
            // scale of 0.5 on an 800 by 600 view multiplies it by 300, giving 600 by 300 px,
            // placed at x and y taken as fractions of the view size.
            matrix.postTranslate(-contentWidth / 2.0f, -contentHeight / 2.0f);
            matrix.postScale(1.0f / contentWidth * aspect, 1.0f / contentHeight);
            matrix.postRotate(rotation);
            matrix.postScale(scaleX * dimen, scaleY * dimen);
            matrix.postTranslate(x * viewWidth, y * viewHeight);
            matrix.invert(inverseMatrix);
            dirty = true;
        }

        return matrix;
    }

    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }
}
