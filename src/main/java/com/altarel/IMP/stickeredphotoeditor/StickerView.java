/*
 * Shows a collection of overlays as a custom view: setLayout makes one renderer per overlay,
 * layout passes give each renderer the size inside the padding, and drawing applies each
 * renderer's matrix before it draws. Renderers draw in list order, so later overlays appear on
 * top.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class StickerView extends View {
    private OverlayCollection layout;
    private List<OverlayRenderer> renderers;

    public StickerView(Context context) {
        this(context, null);
    }

    public StickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StickerView(Context context, AttributeSet attrs, int styleId) {
        super(context, attrs, styleId);

        this.renderers = new ArrayList<>(0);
    }

    public void setLayout(@Nullable OverlayCollection newLayout) {
        this.layout = newLayout;

        if (layout != null) {
            final Context context = getContext();
            final List<StickeredPhotoOverlay> overlays = layout.getOverlays();

            renderers.clear();

            for (StickeredPhotoOverlay overlay : overlays) {
                OverlayRenderer renderer = OverlayRenderer.create(context, overlay);

                if (renderer != null) {
                    renderers.add(renderer);
                }
            }

            // Before the first layout the view size is still 0 here; onLayout later passes the
            // real size.
            layoutRenderers();
        } else {
            renderers.clear();
        }

        invalidate();
    }

    private void layoutRenderers() {
        final int minX = getPaddingLeft();
        final int minY = getPaddingTop();
        // Padding larger than the view is clamped so the size passed never goes below 0; a 500 px
        // wide view with 20 px padding on each side passes 460.
        final int maxX = Math.max(getWidth() - getPaddingRight(), minX);
        final int maxY = Math.max(getHeight() - getPaddingBottom(), minY);

        for (OverlayRenderer renderer : renderers) {
            renderer.setViewSize(Math.max(maxX - minX, 0), Math.max(maxY - minY, 0));
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the spec's size when it is exact, and otherwise the suggested minimum, capped by
        // any at-most limit.
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        layoutRenderers();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (OverlayRenderer renderer : renderers) {
            final Matrix matrix = renderer.getMatrix();

            // Save and restore stop each renderer's matrix from adding onto the next one's.
            canvas.save();
            canvas.concat(matrix);
            renderer.draw(canvas);
            canvas.restore();
        }
    }
}
