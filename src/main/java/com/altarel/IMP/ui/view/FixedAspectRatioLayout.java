/*
 * Sizes a frame to a fixed width-to-height ratio within the space its parent offers, passing exact
 * specs on to FrameLayout so children measure against the fitted box.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A frame that takes the largest size of the given aspect ratio that fits the space it is
 * offered. Without a ratio it measures like a plain FrameLayout.
 */
public class FixedAspectRatioLayout extends FrameLayout {
    private int aspectRatioWidth;
    private int aspectRatioHeight;

    public FixedAspectRatioLayout(Context context) {
        super(context);
    }

    public FixedAspectRatioLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatioWidth(int width) {
        aspectRatioWidth = width;
        requestLayout();
    }

    public void setAspectRatioHeight(int height) {
        aspectRatioHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        // Only the spec sizes are used, never their modes; a zero width or an unset ratio falls
        // back to normal measuring.
        if (aspectRatioWidth <= 0 || aspectRatioHeight <= 0 || width == 0) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        // The long cast keeps the product from overflowing; width 300 at 16:9 gives 300*9/16 = 168
        // after truncation.
        int fitHeight = (int)((long)width * aspectRatioHeight / aspectRatioWidth);
        // An offered height of 0 counts as unbounded. With 150 offered, 168 does not fit, so the
        // width shrinks to 150*16/9 = 266.
        if (height > 0 && fitHeight > height) {
            width = (int)((long)height * aspectRatioWidth / aspectRatioHeight);
        } else {
            height = fitHeight;
        }
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
