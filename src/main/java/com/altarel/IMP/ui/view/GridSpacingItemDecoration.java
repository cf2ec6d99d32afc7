package com.altarel.IMP.ui.view;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Spaces the items of a grid of spanCount columns: horizontalSpacing between columns,
 * verticalSpacing between rows, and the insets around the whole grid.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int horizontalSpacing;
    private final int verticalSpacing;
    private final int spanCount;
    private final Rect insets = new Rect();

    public GridSpacingItemDecoration(int horizontalSpacing, int verticalSpacing, int spanCount) {
        this.horizontalSpacing = horizontalSpacing;
        this.verticalSpacing = verticalSpacing;
        this.spanCount = spanCount;
    }

    public void setInsets(int left, int top, int right, int bottom) {
        insets.set(left, top, right, bottom);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int count = state.getItemCount();
        int column = position % spanCount;
        // Each column gives up the same share of the spacing, so all cells stay equally wide.
        outRect.left = column * horizontalSpacing / spanCount;
        outRect.right = horizontalSpacing - (column + 1) * horizontalSpacing / spanCount;
        outRect.top = position < spanCount ? insets.top : verticalSpacing;
        outRect.bottom = position / spanCount == (count - 1) / spanCount ? insets.bottom : 0;
        if (column == 0) {
            outRect.left += insets.left;
        }
        if (column == spanCount - 1) {
            outRect.right += insets.right;
        }
    }
}
