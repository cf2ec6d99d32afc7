/*
 * Lays out the children in one row, each given the same width from getCellWidth, which both
 * measure and layout call, so the two passes agree. The previous and next row links are only
 * stored and returned here.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * A row of equal columns, one per child, separated by the column spacing. With a cell aspect
 * ratio (width over height) the cell height follows the column width; otherwise the row is as
 * high as its tallest child. Rows can be linked to their neighbours for drag and drop tracking.
 */
public class GridRowView extends ViewGroup {
    /**
     * Gap in pixels between adjacent columns; none is added before the first or after the last
     * column.
     */
    private int columnSpacing;
    /**
     * Width divided by height; zero or negative leaves each child free to pick its own height.
     */
    private float cellAspectRatio;
    private GridRowView previousRow;
    private GridRowView nextRow;

    public GridRowView(Context context) {
        super(context);
    }

    public void setColumnSpacing(int spacing) {
        columnSpacing = spacing;
        requestLayout();
    }

    public int getColumnSpacing() {
        return columnSpacing;
    }

    public void setCellAspectRatio(float ratio) {
        cellAspectRatio = ratio;
        requestLayout();
    }

    public float getCellAspectRatio() {
        return cellAspectRatio;
    }

    public GridRowView getPreviousRow() {
        return previousRow;
    }

    public void setPreviousRow(GridRowView row) {
        previousRow = row;
    }

    public GridRowView getNextRow() {
        return nextRow;
    }

    public void setNextRow(GridRowView row) {
        nextRow = row;
    }

    private int getCellWidth(int width) {
        int count = getChildCount();
        if (count == 0) {
            return 0;
        }
        // Counts every child, GONE ones too, so a gone child keeps an empty column. Example: width
        // 320, padding 10 and 10, spacing 8 and three children give 320 - 20 - 16 = 284, then 284
        // / 3 = 94, and the 2 leftover pixels stay empty at the right.
        int content = width - getPaddingLeft() - getPaddingRight() - columnSpacing * (count - 1);
        return Math.max(content / count, 0);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int cellWidth = getCellWidth(width);
        int cellHeight = 0;
        int childHeightSpec;
        if (cellAspectRatio > 0) {
            // Truncated to whole pixels: a 94 px cell at ratio 1.5 is 62 px high.
            cellHeight = (int)(cellWidth / cellAspectRatio);
            childHeightSpec = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        int childWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
                // With a ratio, the computed height is a floor, so a child that measures taller
                // still raises the row.
                cellHeight = Math.max(cellHeight, child.getMeasuredHeight());
            }
        }
        int height = getPaddingTop() + cellHeight + getPaddingBottom();
        if (MeasureSpec.getMode(heightSpec) == MeasureSpec.EXACTLY) {
            // An exact height from the parent wins over the content height, even when it is
            // smaller.
            height = MeasureSpec.getSize(heightSpec);
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int cellWidth = getCellWidth(r - l);
        int left = getPaddingLeft();
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(left, top, left + cellWidth, top + child.getMeasuredHeight());
            }
            // Advances past gone children too, matching the column getCellWidth counted for them.
            left += cellWidth + columnSpacing;
        }
    }
}
