/*
 * Measures its child at index 0 unconstrained for a natural width, then again at that width or the
 * exact width for its height, and lays it out to fill the padded interior.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.view.View;

/**
 * A layout that sizes itself to its single child's measured content.
 */
public class WrapContentLayout extends GridRowView {
    public WrapContentLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Expects a child at index 0.
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int widthMode = MeasureSpec.getMode(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);
        int height = 0, width, heightSize = MeasureSpec.getSize(heightSpec);
        View child = getChildAt(0);
        // An EXACTLY width is kept as the measured width and is also passed to the child.
        // Otherwise the child's unconstrained width is taken and padding is added afterwards, with
        // no cap under AT_MOST.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = MeasureSpec.getSize(widthSpec);
        } else {
            // wrap the child
            child.measure(unspecified, unspecified);
            width = Math.max(0, child.getMeasuredWidth());
        }

        // measure the child a second time at the final width
        child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), unspecified);
        int childHeight = child.getMeasuredHeight();
        int paddedWidth = 0 + getPaddingLeft() + width + getPaddingRight();

        if (widthMode != MeasureSpec.EXACTLY) {
            width = paddedWidth;
        }
        // Under AT_MOST, the height is the padded child height capped by the spec size: a child of
        // 300 plus padding 20 under AT_MOST 250 gives 250. UNSPECIFIED takes 320 as is, and
        // EXACTLY keeps the spec size.
        if (heightMode != MeasureSpec.EXACTLY) {
            height = 0 + getPaddingTop() + childHeight + getPaddingBottom();
            if (heightMode == MeasureSpec.AT_MOST) {
                heightSize = Math.min(height, heightSize);
            } else {
                heightSize = height;
            }
        }

        setMeasuredDimension(width, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The child fills the measured size minus padding, floored at 0 so large padding cannot
        // give a negative size.
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        height = Math.max(height, 0);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        width = Math.max(width, 0);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int numChildren = getChildCount();
        if (numChildren == 0) {
            return;
        }

        View child = getChildAt(0);
        child.layout(left, top, left + width, top + height);
    }
}
