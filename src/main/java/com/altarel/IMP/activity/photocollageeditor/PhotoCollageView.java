/*
 * Lays out one child view per collage cell from a data source, fits the whole to the source's
 * width-to-height ratio, and draws overlay renderers over the children. Measuring sets the size;
 * layout scales each cell's normalized rect by the collage width. Gestures arrive as index-based
 * calls that pan, zoom or fling a cell view, and the cell's zoom and focus are then reported to
 * the delegate. Dragging a cell onto another asks the delegate to swap them. A data source must be
 * set before refresh, refreshItem or a drag, and setDataSource alone does not rebuild the
 * children.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a photo collage: the border as background, one PhotoCollageCellView per cell laid out as the
 * cells' rects, and the overlays on top. A DataSource supplies the cells; a Delegate hears of edits.
 */

public final class PhotoCollageView extends ViewGroup
{
    /**
     * getRatio is width over height: onMeasure divides the collage width by it to get the height.
     */
    public interface DataSource
    {
        int getCellCount(PhotoCollageView collageView);

        PhotoCollageCell getCell(PhotoCollageView collageView, int index);

        PhotoCollageBorder getBorder(PhotoCollageView collageView);

        float getSpacing(PhotoCollageView collageView);

        List<PhotoCollageOverlay> getOverlays(PhotoCollageView collageView);

        default float getRatio(PhotoCollageView collageView)
        {
            return 1;
        }

        /**
         * Cells are rounded by the spacing, as PhotoCollageRenderer rounds them.
         */
        default float getCornerRadius(PhotoCollageView collageView)
        {
            return getSpacing(collageView);
        }

        /**
         * Null means no extra child views; refresh adds any returned views after the cell views.
         */
        @Nullable
        default List<View> getOverlayViews(@NonNull PhotoCollageView collageView)
        {
            return null;
        }

        /**
         * Called by invalidateLayout before the layout request.
         */
        default void onLayoutInvalidated(@NonNull PhotoCollageView collageView)
        {
        }
    }

    public interface Delegate
    {
        /**
         * Its result becomes the drop's result.
         */
        boolean onCellsSwapped(@NonNull PhotoCollageView collageView, int from, int to);

        void onZoomChanged(@NonNull PhotoCollageView collageView, int index, float zoom);

        void onFocusChanged(@NonNull PhotoCollageView collageView, int index, float x, float y);

        void onCellSelected(@NonNull PhotoCollageView collageView, int selected, boolean multipleSelection);

        /**
         * Returning true takes the drag event before this view handles it.
         */
        boolean onDrag(@NonNull PhotoCollageView collageView, int from, DragEvent event, View view);

        void onAlignmentStart();

        void onAlignmentEnd();
    }

    /**
     * Set by setLayout; its overlays replace the renderers.
     */
    private PhotoCollageOverlayList layout;
    /**
     * Drawn after the children in dispatchDraw, in list order.
     */
    private List<OverlayRenderer> overlayViews;
    private DataSource dataSource;
    private Delegate delegate;
    private final List<PhotoCollageCellView> cellViews = new ArrayList<>(9);
    private List<View> overlayChildViews;
    private Paint borderPaint;
    /**
     * -1 when no cell is selected.
     */
    private int selectedIndex = -1;
    /**
     * The cell being dragged from this view, or -1; drag events are ignored while it is -1.
     */
    private int dragIndex = -1;
    /**
     * Number of smart crops running, so the delegate hears one start and one end for a batch.
     */
    private int aligningCount;
    private ValueAnimator flingAnimator;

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
        // A ViewGroup skips onDraw unless this is cleared, and the border is painted there.
        setWillNotDraw(false);
    }

    public void setDataSource(@Nullable DataSource dataSource)
    {
        this.dataSource = dataSource;
    }

    public void setDelegate(@Nullable Delegate delegate)
    {
        this.delegate = delegate;
    }

    /**
     * Makes one cell view per cell of the data source and hands each its cell.
     */
    public void refresh()
    {
        if (dataSource == null)
            return;

        int count = dataSource.getCellCount(this);

        // Surplus cell views are removed from the end and new ones are appended. Each listener's
        // index therefore matches its cell view's position, and the cell views stay ahead of any
        // overlay child views.
        while (cellViews.size() > count)
            removeView(cellViews.remove(cellViews.size() - 1));

        while (cellViews.size() < count)
        {
            PhotoCollageCellView cellView = new PhotoCollageCellView(getContext());
            cellView.setSmartCropListener(new AlignmentListener(cellViews.size()));
            addView(cellView, cellViews.size());
            cellViews.add(cellView);
        }

        // Every cell is refreshed, not just the new ones.
        for (int i = 0; i < count; i++)
            refreshItem(i);

        if (overlayChildViews != null)
        {
            for (View view : overlayChildViews)
                removeView(view);
        }

        overlayChildViews = dataSource.getOverlayViews(this);

        if (overlayChildViews != null)
        {
            for (View view : overlayChildViews)
                addView(view);
        }

        List<PhotoCollageOverlay> overlays = dataSource.getOverlays(this);

        // A null list keeps the current renderers; an empty one clears them.
        if (overlays != null)
        {
            overlayViews.clear();

            for (PhotoCollageOverlay overlay : overlays)
            {
                OverlayRenderer overlayRender = OverlayRenderer.create(getContext(), overlay);

                if (overlayRender != null)
                    overlayViews.add(overlayRender);
            }
        }

        invalidateBorders();
        invalidateLayout();
    }

    /**
     * Drops the cell views and builds them again from the data source.
     */
    public void resetViews()
    {
        release();
        refresh();
    }

    /**
     * Removes the cell views, which cancels their image loads; refresh makes them again.
     */
    public void release()
    {
        // removeAllViews also drops the overlay child views; the overlay renderers are kept.
        cancelFling();
        removeAllViews();
        cellViews.clear();
        overlayChildViews = null;
    }

    public void releaseResources()
    {
        release();
    }

    public void refreshItem(int index)
    {
        // dataSource must be set and index must be below the cell view count.
        PhotoCollageCell cell = dataSource.getCell(this, index);
        PhotoCollageCellView cellView = cellViews.get(index);

        // This also clears a drop-target highlight, which is why a finished drag calls it.
        cellView.setDrawMode(cell.mediaItem == null ? PhotoCollageCellView.DrawMode.EMPTY : PhotoCollageCellView.DrawMode.NORMAL);
        cellView.setCell(cell);
    }

    public PhotoCollageCellView getCellAt(int index)
    {
        return cellViews.get(index);
    }

    /**
     * The collage's width in pixels, which is also the scale of the cells' normalized rects.
     */
    public float getCollageWidth()
    {
        return Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
    }

    public void clearSelection()
    {
        // The delegate hears only of an actual change, with -1 for no selection.
        if (selectedIndex != -1)
        {
            selectedIndex = -1;

            if (delegate != null)
                delegate.onCellSelected(this, -1, false);
        }
    }

    /**
     * Returns the index of the cell under the given screen point, or -1.
     */
    public int findItemAt(int rawX, int rawY)
    {
        int[] location = new int[2];

        getLocationOnScreen(location);

        // Converts screen to view coordinates, since the cell bounds are relative to this view.
        return findItemAtLocal(rawX - location[0], rawY - location[1]);
    }

    public int findItemAt(@NonNull MotionEvent event)
    {
        return findItemAt((int) event.getRawX(), (int) event.getRawY());
    }

    private int findItemAtLocal(float x, float y)
    {
        for (int i = 0; i < cellViews.size(); i++)
        {
            View cellView = cellViews.get(i);

            // Left and top are inclusive and right and bottom exclusive, so a point on a shared
            // edge belongs to one cell; the lowest index wins.
            if (x >= cellView.getLeft() && x < cellView.getRight() && y >= cellView.getTop() && y < cellView.getBottom())
                return i;
        }

        return -1;
    }

    public boolean scrollItem(int index, float distanceX, float distanceY)
    {
        // A running fling would keep panning over the new position.
        cancelFling();

        PhotoCollageCellView cellView = cellViews.get(index);
        boolean moved = cellView.panTo(cellView.getPanPositionX() + distanceX, cellView.getPanPositionY() + distanceY);

        // The delegate is told only when panTo reports a move.
        if (moved)
            notifyCellChanged(index);

        return moved;
    }

    /**
     * Zooms a cell by the given factor around a focus point in window coordinates.
     */
    public boolean scaleItem(int index, float scaleFactor, float focusX, float focusY)
    {
        cancelFling();

        PhotoCollageCellView cellView = cellViews.get(index);
        int[] location = new int[2];

        // The focus is moved from window into cell coordinates, so focus x 300 over a cell at x
        // 200 becomes 100. The new zoom is the old one times the factor, e.g. 1.5 x 1.2 = 1.8.
        cellView.getLocationInWindow(location);
        cellView.zoomAround(cellView.getZoomFactor() * scaleFactor, focusX - location[0], focusY - location[1], false);
        notifyCellChanged(index);

        return true;
    }

    /**
     * Lets the cell's content glide on in the fling's direction and slow down.
     */
    public boolean fling(final int index, float velocityX, float velocityY)
    {
        cancelFling();

        final PhotoCollageCellView cellView = cellViews.get(index);
        final float startX = cellView.getPanPositionX();
        final float startY = cellView.getPanPositionY();
        // The pan travels a quarter of the velocity with the opposite sign: 800 px/s gives a shift
        // of -200 over 250 ms.
        final float deltaX = -velocityX / 4;
        final float deltaY = -velocityY / 4;

        flingAnimator = ValueAnimator.ofFloat(0, 1);
        flingAnimator.setDuration(250);
        flingAnimator.setInterpolator(new DecelerateInterpolator());
        flingAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                // Each frame sets an absolute position from the start, so frames never add up.
                float fraction = (Float) animation.getAnimatedValue();

                if (cellView.panTo(startX + deltaX * fraction, startY + deltaY * fraction))
                    notifyCellChanged(index);
            }
        });
        flingAnimator.start();

        return true;
    }

    private void cancelFling()
    {
        if (flingAnimator != null)
        {
            flingAnimator.cancel();
            flingAnimator = null;
        }
    }

    public boolean resetItemZoom(int index)
    {
        cellViews.get(index).zoomToFit(true);
        notifyCellChanged(index);

        return true;
    }

    private void notifyCellChanged(int index)
    {
        // Reports the cell model's zoom and focus; nothing is sent for a view without a cell.
        PhotoCollageCell cell = cellViews.get(index).getCell();

        if (delegate != null && cell != null)
        {
            delegate.onZoomChanged(this, index, cell.zoom);
            delegate.onFocusChanged(this, index, cell.focusX, cell.focusY);
        }
    }

    /**
     * Picks the cell up; dropping it on another cell asks the delegate to swap the two.
     */
    public void beginDrag(int index, @NonNull MotionEvent event)
    {
        PhotoCollageCellView cellView = cellViews.get(index);

        // The shadow draws the cell's image, so a cell still loading is not picked up.
        if (cellView.getImage() == null)
            return;

        // The cell is selected and stored as the drag source before the drag starts, since drag
        // events check dragIndex.
        selectedIndex = index;
        dragIndex = index;

        if (delegate != null)
            delegate.onCellSelected(this, index, false);

        int[] location = new int[2];

        cellView.getLocationOnScreen(location);

        // Offset of the touch from the cell centre: raw x 450 over a cell at 300 with width 200
        // gives 50.
        int anchorX = (int) event.getRawX() - location[0] - cellView.getWidth() / 2;
        int anchorY = (int) event.getRawY() - location[1] - cellView.getHeight() / 2;

        // The clip carries the cell index as text, and the shadow builder gets a fresh layout of
        // the data source.
        startDragAndDrop(ClipData.newPlainText("cell", Integer.toString(index)),
                new CollageDragShadowBuilder(this, createLayout(), index, anchorX, anchorY), null, 0);
    }

    @Override
    public boolean onDragEvent(DragEvent event)
    {
        if (dragIndex == -1)
            return false;

        if (delegate != null && delegate.onDrag(this, dragIndex, event, this))
            return true;

        // Drag event coordinates are already local to this view.
        int target = findItemAtLocal(event.getX(), event.getY());

        switch (event.getAction())
        {
            case DragEvent.ACTION_DRAG_LOCATION:
                for (int i = 0; i < cellViews.size(); i++)
                {
                    PhotoCollageCell cell = cellViews.get(i).getCell();

                    // Only cells with media change mode; the source cell is never highlighted.
                    if (cell != null && cell.mediaItem != null)
                        cellViews.get(i).setDrawMode(i == target && i != dragIndex ? PhotoCollageCellView.DrawMode.DROP_TARGET : PhotoCollageCellView.DrawMode.NORMAL);
                }
                break;

            case DragEvent.ACTION_DROP:
                // A drop on empty space or on the source cell returns false.
                if (target != -1 && target != dragIndex && delegate != null)
                    return delegate.onCellsSwapped(this, dragIndex, target);
                return false;

            case DragEvent.ACTION_DRAG_ENDED:
                // Clearing dragIndex first makes later events for this drag ignored; refreshItem
                // then restores each cell's normal or empty mode.
                dragIndex = -1;
                for (int i = 0; i < cellViews.size(); i++)
                    refreshItem(i);
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Runs a smart crop on every cell; the delegate hears when the first starts and the last ends.
     */
    public void enterCropMode()
    {
        for (PhotoCollageCellView cellView : cellViews)
            cellView.scheduleSmartCrop();
    }

    private final class AlignmentListener implements PhotoCollageCellView.SmartCropListener
    {
        private final int index;

        AlignmentListener(int index)
        {
            this.index = index;
        }

        @Override
        public void onSmartCropStarted()
        {
            // Post-increment, so only the first start of a batch notifies.
            if (aligningCount++ == 0 && delegate != null)
                delegate.onAlignmentStart();
        }

        @Override
        public void onSmartCropFinished()
        {
            // refresh or release may have removed this cell view while the crop ran.
            if (index < cellViews.size())
                notifyCellChanged(index);

            // Only the last finish notifies.
            if (--aligningCount == 0 && delegate != null)
                delegate.onAlignmentEnd();
        }
    }

    /**
     * Builds the border paint again on the next draw.
     */
    public void invalidateBorders()
    {
        borderPaint = null;
        invalidate();
    }

    public void invalidateLayout()
    {
        if (dataSource != null)
            dataSource.onLayoutInvalidated(this);

        requestLayout();
        invalidate();
    }

    /**
     * A layout of the data source's cells, border and spacing, as PhotoCollageRenderer gets it.
     */
    @NonNull
    private PhotoCollageLayout createLayout()
    {
        // One cell per cell view, read from the data source, so the source must have at least that
        // many cells.
        ArrayList<PhotoCollageCell> cells = new ArrayList<>(cellViews.size());

        for (int i = 0; i < cellViews.size(); i++)
            cells.add(dataSource.getCell(this, i));

        PhotoCollageLayout collageLayout = new PhotoCollageLayout(cells, dataSource.getRatio(this));

        collageLayout.setBorder(dataSource.getBorder(this));
        collageLayout.setSpacing(dataSource.getSpacing(this));

        return collageLayout;
    }

    /**
     * A null layout clears the renderers; otherwise they are rebuilt and sized to the current
     * content box.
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
        int layoutLeft = getPaddingLeft();
        int layoutTop = getPaddingTop();
        // Right and bottom never fall below left and top, so sizes are zero rather than negative.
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
        int width = resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // The collage keeps its ratio inside that size.
        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();
        float ratio = dataSource != null ? dataSource.getRatio(this) : 1;
        int collageWidth = Math.max(width - paddingH, 0);
        int collageHeight = Math.max(height - paddingV, 0);

        // The collage shrinks on whichever axis is too long for the ratio. E.g. 1000x800 with no
        // padding and ratio 1.5: 1000 is not above 1200, so the height becomes round(1000 / 1.5) =
        // 667.
        if (collageWidth > collageHeight * ratio)
            collageWidth = Math.round(collageHeight * ratio);
        else
            collageHeight = Math.round(collageWidth / ratio);

        width = collageWidth + paddingH;
        height = collageHeight + paddingV;

        // Children are measured at most the collage size; onLayout then sets the cell bounds from
        // the rects regardless.
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(collageWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(collageHeight, MeasureSpec.AT_MOST));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Runs before the data source check so renderers are sized even without one.
        layoutOverlays();

        if (dataSource == null)
            return;

        // Cell rects are normalized to the collage width, so the width is the scale for both the
        // rects and the corner radius.
        float scale = getCollageWidth();
        float cornerRadius = CollageRenderUtils.ceilScale(dataSource.getCornerRadius(this), scale);
        PhotoCollageLayout collageLayout = createLayout();
        RectF rect = new RectF();

        for (int i = 0; i < cellViews.size(); i++)
        {
            collageLayout.computeCellRect(i, rect);
            CollageRenderUtils.scaleAndRoundRect(rect, scale);
            // Rects start at the content origin; the padding shifts them into view coordinates.
            rect.offset(getPaddingLeft(), getPaddingTop());
            cellViews.get(i).setCornerRadius(cornerRadius);
            cellViews.get(i).layout((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
        }

        if (overlayChildViews != null)
        {
            // Overlay child views fill the whole content box.
            for (View view : overlayChildViews)
                view.layout(getPaddingLeft(), getPaddingTop(), right - left - getPaddingRight(), bottom - top - getPaddingBottom());
        }
    }

    /**
     * Paints the border, a colour or a tiled texture, behind the cells.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        if (dataSource == null)
            return;

        PhotoCollageBorder border = dataSource.getBorder(this);

        // The paint is kept until invalidateBorders clears it, so a changed border shows only
        // after that call.
        if (borderPaint == null)
        {
            if (border.getType() == PhotoCollageBorder.Type.TEXTURE)
            {
                borderPaint = CollageRenderUtils.createTexturePaint(border.getTexture(), getResources());
            }
            else
            {
                borderPaint = new Paint(Paint.DITHER_FLAG);
                borderPaint.setStyle(Paint.Style.FILL);
                borderPaint.setColor(border.getColor());
            }
        }

        // Fills the content box; dispatchDraw draws the cells over it.
        canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), borderPaint);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        // Children are drawn first so overlays sit on top; save and restore stop one renderer's
        // matrix from carrying into the next.
        super.dispatchDraw(canvas);

        for (OverlayRenderer overlayView : overlayViews)
        {
            Matrix m = overlayView.getMatrix();

            canvas.save();
            canvas.concat(m);
            overlayView.draw(canvas);
            canvas.restore();
        }
    }
}
