package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders the overlays of a photo collage.
 */

public final class PhotoCollageView extends View
{
    private PhotoCollageOverlayList layout;
    private List<OverlayRenderer> overlayViews;

    public PhotoCollageView(Context context)
    {
        this(context, null);
    }

    public PhotoCollageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public PhotoCollageView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        this.overlayViews = new ArrayList<>(0);
    }

    /**
     * Rebuilds one renderer per overlay and leaves out overlays without a renderer. Before the
     * first layout the view size is zero; onLayout then sets the real size.
     */
    public void setLayout(@Nullable PhotoCollageOverlayList layout)
    {
        this.layout = layout;

        if (this.layout != null)
        {
            Context context = getContext();
            List<PhotoCollageOverlay> overlays = layout.getOverlays();

            overlayViews.clear();

            for (PhotoCollageOverlay overlay : overlays)
            {
                OverlayRenderer overlayRender = OverlayRenderer.create(context, overlay);

                if (overlayRender != null)
                    overlayViews.add(overlayRender);
            }

            layoutOverlays();
        }
        else
        {
            overlayViews.clear();
        }

        invalidate();
    }

    private void layoutOverlays()
    {
        // Overlays are sized to the area inside the padding, which is never negative.
        int layoutLeft = getPaddingLeft();
        int layoutTop = getPaddingTop();
        int layoutRight = Math.max(getWidth() - getPaddingRight(), layoutLeft);
        int layoutBottom = Math.max(getHeight() - getPaddingBottom(), layoutTop);

        for (OverlayRenderer overlay : overlayViews)
        {
            int width = Math.max(layoutRight - layoutLeft, 0);
            int height = Math.max(layoutBottom - layoutTop, 0);

            overlay.setViewSize(width, height);
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Uses the size the parent allows and falls back to the minimum size when unconstrained.
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    /**
     * setViewSize only rebuilds the matrix when the size has changed, so calling it on every
     * layout pass costs little.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        layoutOverlays();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // List order is drawing order, so the last overlay is drawn on top.
        for (OverlayRenderer overlayView : overlayViews)
        {
            Matrix m = overlayView.getMatrix();

            // save and restore keep one overlay's matrix from applying to the next.
            canvas.save();
            canvas.concat(m);
            overlayView.draw(canvas);
            canvas.restore();
        }
    }
}
