/*
 * Hosts a photo cell view and a sticker overlay view, laid out around a StickeredPhotoState. The
 * cell view starts GONE and reports image aspect-ratio changes back, which are written into the
 * state. Nothing is measured or laid out while the state is null. Once it is set, both children
 * get the same exact size: the overlay sits at the padding origin, and the cell is offset by the
 * state's crop rectangle scaled by the content width. Detaching stops any running animator or
 * scroller.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Scroller;

import androidx.annotation.Nullable;

import com.altarel.IMP.ui.view.CancellableImageCell;

/**
 * A thumbnail of a stickered photo.
 */

public final class StickeredPhotoView extends ViewGroup implements StickeredPhotoCellView.ImageAspectRatioListener, CancellableImageCell {

    /**
     * Declares no methods, so this view makes no calls through its delegate or data source.
     */
    public interface Delegate {

    }

    public interface DataSource {
    }

    // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =

    /**
     * The data for this view.
     */

    private StickeredPhotoState photoState;

    /**
     * The view's delegate.
     */

    private Delegate delegate;

    /**
     * The view's data source.
     */

    private DataSource dataSource;

    /**
     * The cell view showing the photo.
     */

    private StickeredPhotoCellView cellView;

    /**
     * The view presenting the Overlays on this photo editor.
     */

    private StickerView overlayView;

    /**
     * The animator and scroller are kept so cancelAnimations can stop them; null means none is
     * held.
     */
    private ValueAnimator animator;

    private Scroller scroller;

    /**
     * Initializes a new instance using the given parameters.
     *
     * @param context The application context.
     */

    public StickeredPhotoView( Context context ) {
        this( context, null );
    }

    /**
     * Initializes a new instance using the given parameters.
     *
     * @param context The application context.
     * @param attrs   The attributes used to initialize the view.
     */

    public StickeredPhotoView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    /**
     * Initializes a new instance using the given parameters.
     *
     * @param context      The application context.
     * @param attrs        The attributes used to initialize the view.
     * @param defStyleAttr The attributes' default style.
     */

    public StickeredPhotoView( Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );

        // The cell starts GONE, so onMeasure and onLayout skip it until it is made visible.
        cellView = new StickeredPhotoCellView( context );
        cellView.setBackgroundColor( Color.TRANSPARENT );
        cellView.setVisibility( View.GONE );
        addView( cellView );
        // Registered so aspect-ratio changes of the cell's image reach onAspectRatioChanged.
        cellView.setImageAspectRatioChangeListener( this );

        overlayView = new StickerView( context );
        // Added second, so with default child ordering it draws above the cell view.
        addView( overlayView, new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
    }

    /**
     * @return View width, without padding
     */

    public int getStickeredPhotoWidth() {
        // Clamped at 0 when the padding exceeds the view width.
        return Math.max( getWidth() - getPaddingLeft() - getPaddingRight(), 0 );
    }

    /**
     * @return View height, without padding
     */

    public int getStickeredPhotoHeight() {
        return Math.max( getHeight() - getPaddingTop() - getPaddingBottom(), 0 );
    }

    public Delegate getDelegate() {
        return delegate;
    }

    public void setDelegate( Delegate delegate ) {
        this.delegate = delegate;
    }

    @Nullable
    public DataSource getDataSource() {
        return dataSource;
    }

    public void setDataSource( DataSource dataSource ) {
        this.dataSource = dataSource;
    }

    /**
     * Cancels the cell view load operation.
     */

    @Override
    public void cancelRequest() {
        // Satisfies CancellableImageCell by cancelling the single cell's pending load.
        cellView.cancelLoad();
    }

    /**
     * Returns the cell view for the specified cell.
     *
     * @return The cell view.
     */

    @Nullable
    public StickeredPhotoCellView getCellViewForCellId() {
        // Takes no id and returns the only cell view.
        return cellView;
    }

    /**
     * Cancels all animations currently in place.
     */

    public void cancelAnimations() {
        if ( animator != null ) {
            animator.cancel();
            // Fields are nulled after cancelling so repeated calls do nothing.
            animator = null;
        }
        if ( scroller != null ) {
            // forceFinished(true) stops the scroller where it is.
            scroller.forceFinished( true );
            scroller = null;
        }
    }

    private float getScaleFactor() {
        // The content width in pixels while a state exists, e.g. 500 for a 540 px view with 20 px
        // padding on each side; otherwise 1.
        return photoState != null ? getStickeredPhotoWidth() : 1.0f;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Animations are stopped before the superclass detaches, so none keeps running on a
        // detached view.
        cancelAnimations();

        super.onDetachedFromWindow();
    }

    @Override
    public void onInitializeAccessibilityEvent( AccessibilityEvent event ) {
        super.onInitializeAccessibilityEvent( event );
        // Accessibility services see this class name, both in events and in node info.
        event.setClassName( StickeredPhotoView.class.getName() );
    }

    @Override
    public void onInitializeAccessibilityNodeInfo( AccessibilityNodeInfo info ) {
        super.onInitializeAccessibilityNodeInfo( info );
        info.setClassName( StickeredPhotoView.class.getName() );
    }

    @Override
    public LayoutParams generateLayoutParams( AttributeSet attrs ) {
        return new LayoutParams( getContext(), attrs );
    }

    @Override
    protected LayoutParams generateLayoutParams( LayoutParams p ) {
        return new LayoutParams( p );
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams( LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT );
    }

    @Override
    protected boolean checkLayoutParams( LayoutParams p ) {
        // Every parameter is already a LayoutParams, so this is false only for null.
        return p instanceof LayoutParams;
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        int childWidth = 0;
        int childHeight = 0;

        int childState = 0;

        // With no state, the child size stays 0 and the view's size comes from padding and the
        // suggested minimum.
        if ( photoState != null ) {
            // Measure the inner view first
            int widthMode = MeasureSpec.getMode( widthMeasureSpec );
            int heightMode = MeasureSpec.getMode( heightMeasureSpec );
            // EXACTLY and AT_MOST take the spec size, but never less than the suggested minimum;
            // UNSPECIFIED takes the minimum, so AT_MOST 600 with minimum 0 gives 600.
            int width = widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST ?
                    Math.max( MeasureSpec.getSize( widthMeasureSpec ), getSuggestedMinimumWidth() ) : getSuggestedMinimumWidth();
            int height = heightMode == MeasureSpec.EXACTLY || heightMode == MeasureSpec.AT_MOST ?
                    Math.max( MeasureSpec.getSize( heightMeasureSpec ), getSuggestedMinimumHeight() ) : getSuggestedMinimumHeight();
            float requestedWidth = width;
            float requestedHeight = height;
            // A size divided by itself is 1 for any positive size and 0 for zero, so the scale is
            // 1 unless either side is 0. Width 600 with height 0 then makes both 0.
            float scaleX = ( requestedWidth > 0 ) ? ( requestedWidth / requestedWidth ) : 0;
            float scaleY = ( requestedHeight > 0 ) ? ( requestedHeight / requestedHeight ) : 0;

            float scale = Math.min( scaleX, scaleY );
            width = (int) ( width * scale );
            height = (int) ( height * scale );
            childWidth = width;
            childHeight = height;

            int wSpec = MeasureSpec.makeMeasureSpec( width, MeasureSpec.EXACTLY );
            int hSpec = MeasureSpec.makeMeasureSpec( height, MeasureSpec.EXACTLY );
            // The overlay always gets the exact computed size.
            measureChild( overlayView, wSpec, hSpec );

            childState = combineMeasuredStates( childState, overlayView.getMeasuredState() );

            // The cell is measured, at the same size, only while visible.
            if ( this.cellView.getVisibility() == View.VISIBLE ) {
                wSpec = MeasureSpec.makeMeasureSpec( width, MeasureSpec.EXACTLY );
                hSpec = MeasureSpec.makeMeasureSpec( height, MeasureSpec.EXACTLY );
                this.measureChild( this.cellView, wSpec, hSpec );

                childState = combineMeasuredStates( childState, this.cellView.getMeasuredState() );
            }
        }

        // Calculate our width/height considering the padding
        int w = Math.max( childWidth + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth() );
        int h = Math.max( childHeight + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight() );

        // Resolve our size against the parent's constraints
        w = resolveSizeAndState( w, widthMeasureSpec, childState );
        // Child states are passed through; the height uses them shifted by
        // MEASURED_HEIGHT_STATE_SHIFT, the usual resolveSizeAndState pattern.
        h = resolveSizeAndState( h, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT );

        setMeasuredDimension( w, h );
    }

    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b ) {
        // Children keep their previous positions while no state is set.
        if ( photoState != null ) {
            int left = getPaddingLeft();
            int top = getPaddingTop();

            int width = overlayView.getMeasuredWidth();
            int height = overlayView.getMeasuredHeight();
            overlayView.layout( left, top, left + width, top + height );

            float scaleFactor = getScaleFactor();

            RectF frame = new RectF();
            if ( cellView.getVisibility() == View.VISIBLE ) {
                width = cellView.getMeasuredWidth();
                height = cellView.getMeasuredHeight();
                // toRect fills left and top from the overlay state, right as 1 - right and bottom
                // as 1 - bottom.
                photoState.toRect( frame );
                OverlayMatrixHelper.scaleRectOutward( frame, scaleFactor );
                // Only the frame's origin is used, truncated to int; the cell's size is its
                // measured size, not the frame's.
                cellView.layout( left + (int) frame.left, top + (int) frame.top,
                        left + (int) frame.left + width, top + (int) frame.top + height );
            }
        }
    }

    // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =
    // StickeredPhotoCellView.ImageAspectRatioListener methods
    // = = = = = = = = = = = = = = = = = = = = = = = = = = = = = =

    public float getAspectRatio() {
        // Falls back to 1 when there is no cell view.
        float ratio = 1f;
        if ( cellView != null ) {
            ratio = cellView.getImageAspectRatio();
        }
        return ratio;
    }

    @Override
    public void onAspectRatioChanged( float scale ) {
        // Changes arriving before a state is set are dropped.
        if ( photoState != null ) {
            photoState.setAspectRatio( scale );
        }
    }

    public int getCellCount() {
        // Always 1; this view holds exactly one cell.
        return 1;
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // False, so children show their pressed state at once instead of after the tap delay.
        return false;
    }
}
