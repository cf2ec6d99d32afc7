/*
 * Draws a set of overlay renderers built from an OverlayCollection, plus a delete icon centred
 * horizontally near the bottom edge. setLayout stores the collection, and reloadOverlays rebuilds
 * the renderers and gives each one the size of the content rectangle (originX..contentRight by
 * originY..contentBottom). onLayout positions the icon and its enlarged hit rectangle. onDraw
 * paints the icon scaled by zoom, then draws every overlay five times: faded in the four bands
 * around the content rectangle and at full opacity inside it.
 */
package com.altarel.IMP.stickeredphotoeditor;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that draws the overlays of a stickered photo together with a delete icon.
 */

public final class StickeredPhotoOverlayEditorView extends View {

    /**
     * Renderers in collection order, which is also their draw order; reloadOverlays refills this
     * same list in place.
     */
    private List<OverlayRenderer> overlays = new ArrayList<>( 0 );

    private final float[] cornerPoints = new float[ 8 ];

    private final float[] pointBuffer = new float[ 2 ];

    private final int[] locationBuffer = new int[ 2 ];

    private final Rect visibleRect = new Rect();

    private Drawable deleteIcon;

    private int iconWidth;

    private int iconHeight;

    /**
     * The icon bounds grown by an eighth of the icon size on each side, set in layoutIcon.
     */
    private final Rect hitRect;

    /**
     * Gap between the icon's bottom edge and the bottom padding: 16 dp truncated to whole pixels.
     */
    private final int iconPadding;

    private float strokeWidth;

    private int contentBottom;

    private int contentRight;

    private OverlayCollection layout;

    /**
     * originX/originY are the translation applied before overlays are drawn and the top-left
     * corner of the fully opaque region; contentRight/contentBottom close that region.
     */
    private int originX;

    private int originY;

    /**
     * Scale applied to the icon about its centre in onDraw; it starts at 1, so the icon is drawn
     * unscaled.
     */
    private float zoom;

    private int bitmapSize;

    private Bitmap bitmap;

    private int[] pixels;

    private Canvas canvas;

    private float touchRadius;

    private float scaleX;

    private float scaleY;

    private int iconCenterX;

    private int iconCenterY;

    public StickeredPhotoOverlayEditorView( Context context ) {
        this( context, null );
    }

    public StickeredPhotoOverlayEditorView( Context context, AttributeSet attrs ) {
        this( context, attrs, 0 );
    }

    public StickeredPhotoOverlayEditorView( Context context, AttributeSet attrs, int defStyleAttr ) {
        super( context, attrs, defStyleAttr );

        Resources res = context.getResources();
        deleteIcon = res.getDrawable( R.drawable.icn_delete );
        iconWidth = deleteIcon.getIntrinsicWidth();
        iconHeight = deleteIcon.getIntrinsicHeight();
        hitRect = new Rect();

        iconPadding = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics() );

        strokeWidth = TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics() );
        zoom = 1f;

        bitmapSize = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics() );
        bitmap = Bitmap.createBitmap( bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888 );
        pixels = new int[bitmapSize * bitmapSize];
        canvas = new Canvas( bitmap );
    }

    @Override
    protected void onLayout( boolean changed, int left, int top, int right, int bottom ) {
        // Icon placement depends on the view size and padding, so it is recomputed on every layout
        // pass before a redraw is requested.
        layoutIcon();
        invalidate();
    }

    public void setLayout( @Nullable OverlayCollection layout ) {
        this.layout = layout;
        reloadOverlays();
    }

    /** Reloads the overlays from the current layout.
     */

    public void reloadOverlays() {
        // A null layout leaves no renderers, so only the icon is drawn.
        if ( layout != null ) {
            Context context = getContext();
            List<StickeredPhotoOverlay> newOverlays = layout.getOverlays();

            // Cleared before refilling so a reload never keeps renderers from the previous
            // collection.
            overlays.clear();
            for ( StickeredPhotoOverlay overlay : newOverlays ) {
                OverlayRenderer renderer = OverlayRenderer.create( context, overlay );

                // Overlays for which no renderer is created are skipped and never drawn.
                if ( renderer != null )
                    overlays.add( renderer );
            }
            // Runs after the list is rebuilt, because the newly created renderers have not been
            // given a size yet.
            offsetOverlays();
        }
        else {
            overlays.clear();
        }

        invalidate();
    }

    private void offsetOverlays() {
        for ( OverlayRenderer rendere : overlays ) {
            // Sizes are clamped at 0 when a content edge lies at or before the origin;
            // contentRight 300 with originX 20 gives a width of 280.
            rendere.setViewSize( Math.max( contentRight - originX, 0 ), Math.max( contentBottom - originY, 0 ) );
        }
    }

    @Override
    protected final void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        // The size comes only from the suggested minimum resolved against the parent's spec, not
        // from the overlays.
        setMeasuredDimension( resolveSize( getSuggestedMinimumWidth(), widthMeasureSpec ),
                resolveSize( getSuggestedMinimumHeight(), heightMeasureSpec ) );
    }

    protected void layoutIcon() {
        int paddingLeft = getPaddingLeft();
        int w = Math.max( getWidth() - paddingLeft - getPaddingRight(), 0 );
        int paddingTop = getPaddingTop();
        int h = Math.max( getHeight() - paddingTop - getPaddingBottom(), 0 );

        // Vertically, a 600 px height with a 48 px icon and 48 px padding gives iconTop 504 and
        // iconBottom 552.
        int iconLeft = paddingLeft + ( w - iconWidth ) / 2;
        int iconRight = iconLeft + iconWidth;
        int iconTop = paddingTop + h - iconHeight - iconPadding;
        int iconBottom = iconTop + iconHeight;

        deleteIcon.setBounds( iconLeft, iconTop, iconRight, iconBottom );

        // The icon rectangle is scaled by 1.25 about the icon centre. iconLeft 176 and iconRight
        // 224 become 170 and 230.
        hitRect.set( (int) Math.floor( iconLeft - iconWidth * 0.125f ), (int) Math.floor( iconTop - iconHeight * 0.125f ),
                (int) Math.ceil( iconRight + iconWidth * 0.125f ), (int) Math.ceil( iconBottom + iconHeight * 0.125f ) );

        // Falls back to 1 so the divisions below never divide by zero when the content rectangle
        // is empty.
        float scaledWidth = contentRight > originX ? contentRight - originX : 1;
        float scaledHeight = contentBottom > originY ? contentBottom - originY : 1;
        // Integer centre, used as the zoom pivot in onDraw.
        iconCenterX = iconLeft + iconWidth / 2;
        iconCenterY = iconTop + iconHeight / 2;
        // Icon centre as a fraction of the content size measured from the origin; a centre of 200
        // with originX 0 and width 400 gives 0.5.
        scaleX = ( iconLeft + iconWidth / 2f - originX ) / scaledWidth;
        scaleY = ( iconTop + iconHeight / 2f - originY ) / scaledHeight;
        // Twice the icon size relative to the content, whichever axis is larger; a 48 px icon over
        // 400 px gives 0.24.
        touchRadius = Math.max( iconWidth * 2 / scaledWidth, iconHeight * 2 / scaledHeight );
    }

    private void drawClipped( @NonNull Canvas canvas, int left, int top, int right, int bottom, int alpha ) {
        // Empty or inverted regions draw nothing and skip the save/restore.
        if ( left >= right || top >= bottom ) {
            return;
        }
        canvas.save();
        canvas.clipRect( left, top, right, bottom );
        // The translation comes after the clip, so the clip stays in view coordinates while
        // overlays are placed relative to the origin.
        canvas.translate( originX, originY );

        for ( OverlayRenderer renderer : overlays ) {
            Matrix matrix = renderer.getMatrix();

            // A save per renderer keeps each matrix from affecting the next renderer.
            canvas.save();
            canvas.concat( matrix );
            // Alpha is set on every pass because the same renderer is drawn at 100 and then at
            // 255.
            renderer.setAlpha( alpha );
            renderer.draw( canvas );
            canvas.restore();
        }
        canvas.restore();
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        int l = getPaddingLeft();
        int w = getWidth();
        int r = Math.max( w - getPaddingRight(), l );
        int t = getPaddingTop();
        int h = getHeight();
        int b = Math.max( h - getPaddingBottom(), t );

        canvas.save();
        // Zoom pivots on the icon centre, so the icon grows in place.
        canvas.scale( zoom, zoom, iconCenterX, iconCenterY );
        deleteIcon.draw( canvas );
        canvas.restore();

        // The icon is already drawn, so overlays cover it wherever they overlap; the four
        // surrounding bands use alpha 100 of 255.
        drawClipped( canvas, l, t, r, originY, 100 );
        drawClipped( canvas, l, originY, originX, contentBottom, 100 );
        drawClipped( canvas, contentRight, originY, r, contentBottom, 100 );
        drawClipped( canvas, l, contentBottom, r, b, 100 );
        // The content rectangle is drawn last and fully opaque.
        drawClipped( canvas, originX, originY, contentRight, contentBottom, 255 );
    }

}
