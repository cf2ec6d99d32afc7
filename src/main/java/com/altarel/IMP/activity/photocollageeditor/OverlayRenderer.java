/*
 * Turns one overlay's normalized position, scale and rotation into a drawing matrix, and has
 * subclasses draw the content through it. The static factory picks a subclass by overlay type.
 * Subclasses supply the content size and draw in content coordinates. The matrix is cached. A new
 * view size, a new scale override or invalidate marks it stale, and the next getMatrix call
 * rebuilds it and its inverse.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class OverlayRenderer
{
    /**
     * Only sticker overlays get a renderer; a null overlay or any other type gives null, which
     * callers skip.
     */
    @Nullable
    public static OverlayRenderer create(@NonNull Context context, @Nullable PhotoCollageOverlay overlay)
    {
        if (overlay == null)
            return null;

        switch (overlay.getType())
        {
            case STICKER:
                return new StickerOverlayRenderer(context, overlay);

            default:
                return null;
        }
    }

    private final PhotoCollageOverlay overlay;
    private int viewWidth;
    private int viewHeight;
    private int alpha;
    /**
     * Negative means the overlay's own scaleX and scaleY are used; setScale puts one value on both
     * axes instead.
     */
    private float scale;
    private final Matrix matrix;
    private final Matrix inverseMatrix;
    /**
     * True while the cached matrix is current; invalidate, setViewSize and setScale clear it.
     */
    private boolean dirty;

    public OverlayRenderer(@NonNull PhotoCollageOverlay overlay)
    {
        this.overlay = overlay;
        this.alpha = 255;
        this.scale = -1;
        this.matrix = new Matrix();
        this.inverseMatrix = new Matrix();
        this.dirty = false;
    }

    @NonNull
    public PhotoCollageOverlay getOverlay()
    {
        return overlay;
    }

    public void invalidate()
    {
        this.dirty = false;
    }

    public void setViewSize(int width, int height)
    {
        if (width != viewWidth || height != viewHeight)
        {
            viewWidth = width;
            viewHeight = height;
            dirty = false;
        }
    }

    public int getAlpha()
    {
        return alpha;
    }

    public void setAlpha(int alpha)
    {
        this.alpha = alpha;
    }

    public void setScale(float scale)
    {
        if (this.scale != scale)
        {
            this.scale = scale;
            dirty = false;
        }
    }

    @NonNull
    public Matrix getMatrix()
    {
        if (!dirty)
        {
            float viewWidth = this.viewWidth;
            float viewHeight = this.viewHeight;
            float contentWidth = getContentWidth();
            float contentHeight = getContentHeight();
            float contentAspectRatio = contentWidth / contentHeight;
            float s = scale;
            float scaleX = s < 0 ? overlay.getScaleX() : s;
            float scaleY = s < 0 ? overlay.getScaleY() : s;
            float rotation = overlay.getRotation();
            float x = overlay.getX();
            float y = overlay.getY();

            matrix.reset();
            matrix.postTranslate(-contentWidth / 2, -contentHeight / 2);
            // Both axes shrink by 1/contentHeight, so the content becomes aspectRatio by 1 units,
            // e.g. 200x100 becomes 2x1.
            matrix.postScale(1 / contentWidth * contentAspectRatio, 1 / contentHeight);
            matrix.postRotate(rotation);
            matrix.postScale(scaleX * viewWidth, scaleY * viewHeight);
            // Overlay x and y are fractions of the view size, so 0.5, 0.5 puts the content centre
            // in the middle of the view.
            matrix.postTranslate(x * viewWidth, y * viewHeight);
            // If the matrix cannot be inverted, Android leaves inverseMatrix as it was.
            matrix.invert(inverseMatrix);

            dirty = true;
        }

        return matrix;
    }

    /**
     * Current only once getMatrix has run since the last change.
     */
    public Matrix getInverseMatrix()
    {
        return inverseMatrix;
    }

    protected abstract float getContentWidth();

    protected abstract float getContentHeight();

    public abstract void draw(@NonNull Canvas canvas);
}
