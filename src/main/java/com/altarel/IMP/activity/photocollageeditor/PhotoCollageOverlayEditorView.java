package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;
import java.util.List;

/**
 * View used to display overlays that can be edited.
 */
public final class PhotoCollageOverlayEditorView extends View
{
    /**
     * Null until setLayout is called. syncItemOrder reads it without a null check, so a layout
     * must be set before calling that method.
     */
    private PhotoCollageOverlayList layout;
    /**
     * Holds one renderer for each overlay that OverlayRenderer.create accepted, in the layout's
     * stacking order. The last entry is drawn last and hit-tested first.
     */
    private List<OverlayRenderer> items = new ArrayList<>(0);
    /**
     * Viewport edges in view coordinates. Items are drawn and hit-tested relative to left/top, and
     * each renderer is sized to (right - left) x (bottom - top).
     */
    private int left, top, right, bottom;

    // temporary utility objects to avoid allocating more objects on the
    // fly
    private final float[] corners = new float[8];
    /**
     * Reused on every call instead of being allocated. Each call overwrites the contents, so
     * values only hold until the next call.
     */
    private final float[] point = new float[2];
    private final int[] location = new int[2];
    private final Rect dirtyBounds = new Rect();

    // state of the delete icon
    private Drawable deleteIcon;
    private int iconWidth, iconHeight;
    private int centerX, centerY;
    /**
     * The icon rectangle scaled by 1.2 around the icon centre. It serves only as the dirty
     * region when the icon scale changes.
     */
    private final Rect iconBounds;
    private final int iconPadding;
    /**
     * Icon scale set by updateHandleScale and pivoted on centerX/centerY in onDraw. It is 1
     * without overflow and close to 1.2 just past zero overflow.
     */
    private float scale;

    // temporary size and bitmap used for pixel matching
    private int handleSize;
    /**
     * A handleSize square scratch bitmap. Each hit test draws one item into it and looks for any
     * non-transparent pixel.
     */
    private Bitmap handleBitmap;
    private Canvas handleCanvas;

    /**
     * Instantiates a new overlay editor view.
     *
     * @param context The context to associate with.
     */
    public PhotoCollageOverlayEditorView(Context context)
    {
        this(context, null);
    }

    /**
     * Instantiates a new overlay editor view using the specified
     * attributes.
     *
     * @param context The context to associate with.
     * @param attrs   The attributes for this view.
     */
    public PhotoCollageOverlayEditorView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Instantiates a new overlay editor view using the specified
     * attributes and style.
     *
     * @param context  The context to associate with.
     * @param attrs    The attributes for this view.
     * @param defStyle The style for this view.
     */
    public PhotoCollageOverlayEditorView(Context context, AttributeSet attrs,
            int defStyle)
    {
        super(context, attrs, defStyle);

        // the drawable used for the delete icon
        deleteIcon =
                ContextCompat.getDrawable(context, R.drawable.icn_delete);

        // cache drawable size
        iconWidth = deleteIcon.getIntrinsicWidth();
        iconHeight = deleteIcon.getIntrinsicHeight();

        // bounds of the icon, with scaling
        iconBounds = new Rect();

        // by default use 16dp of padding to position the icon close
        // to the bottom of the view
        iconPadding = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16f,
                getResources().getDisplayMetrics());

        // initial scale of one
        scale = 1f;

        // determine size for pixel matching
        handleSize = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16f,
                getResources().getDisplayMetrics());

        // create the handles and the canvas that will be used for
        // pixel matching
        handleBitmap = Bitmap.createBitmap(
                handleSize, handleSize, Bitmap.Config.ARGB_8888);
        // Bitmap and canvas are created once and cleared before each test, so hit testing
        // allocates nothing.
        handleCanvas = new Canvas(handleBitmap);
    }

    /**
     * Sets the viewport used to display the editor. The rect contains the
     * viewport coordinates not taking into account padding. Overlays that
     * intersect the viewport will be displays at full opacity whereas
     * overlays outside the viewport will be displayed at reduced opacity.
     *
     * @param left   The viewport left edge, in view coordinates.
     * @param top    The viewport top edge, in view coordinates.
     * @param right  The viewport right edge, in view coordinates.
     * @param bottom The viewport bottom edge, in view coordinates.
     */
    public void setViewport(int left, int top, int right, int bottom)
    {
        // Only an actual change triggers relayout. Passing the same viewport again does nothing,
        // so callers can repeat it on every layout pass.
        boolean requestLayout = false;
        if (left != this.left) {
            this.left = left;
            requestLayout = true;
        }
        if (top != this.top) {
            this.top = top;
            requestLayout = true;
        }
        if (right != this.right) {
            this.right = right;
            requestLayout = true;
        }
        if (bottom != this.bottom) {
            this.bottom = bottom;
            requestLayout = true;
        }
        if (requestLayout) {
            // The icon is positioned from the current view size, and items receive the new
            // viewport size before the next draw.
            layoutDeleteIcon();
            layoutItems();
            requestLayout();
        }
    }

    /**
     * Specifies the overlay layout that this view should display.
     *
     * @param layout The layout to display.
     */
    public void setLayout(@Nullable PhotoCollageOverlayList layout)
    {
        this.layout = layout;
        refreshItems();
    }

    /**
     * Refreshes the items based on the current layout. Call this method when
     * a new layout is specified or after adding overlays.
     */
    public void refreshItems()
    {
        // A null layout clears all items, so nothing is drawn or hit.
        if(layout != null) {
            Context context = getContext();
            List<PhotoCollageOverlay> overlays = layout.getOverlays();

            // recreate the items list
            items.clear();
            for (PhotoCollageOverlay overlay : overlays) {
                // When create returns null the overlay gets no renderer, is never drawn or hit,
                // and items ends up shorter than the overlay list.
                OverlayRenderer renderer =
                        OverlayRenderer.create(context, overlay);
                if (renderer != null) {
                    items.add(renderer);
                }
            }

            // update layout and bounds
            layoutItems();
        } else {
            items.clear();
        }
        invalidate();
    }

    /**
     * Indicates that the specified overlay has changed. Call this method
     * when an overlay modifies its properties.
     *
     * @param overlay The changed overlay.
     */
    public void updateOverlay(@NonNull PhotoCollageOverlay overlay)
    {
        // find the item that matches the overlay
        OverlayRenderer item = findItem(overlay);

        // invalidate overlay so it refreshes its matrix
        item.invalidate();

        // refresh scale for this item
        updateHandleScale(item);

        // get the maybe new bounds for this item
        computeBounds(item, dirtyBounds);

        // invalidate the view so the overlay redraws
        invalidate(dirtyBounds.left, dirtyBounds.top,
                dirtyBounds.right, dirtyBounds.bottom);
    }

    /**
     * Notifies the view that the order of the overlays has changed.
     * Call this method to reflect changes to the stacking order of the
     * overlays on the layout.
     */
    public void syncItemOrder()
    {
        // create a new temporary list
        List<OverlayRenderer> items =
                new ArrayList<>(this.items.size());
        // Rebuilds items in the layout's order, matching by identity. Renderers whose overlay left
        // the layout are dropped, and overlays without a renderer are not added. The cost is
        // quadratic in the overlay count.
        List<PhotoCollageOverlay> overlays = layout.getOverlays();
        for (PhotoCollageOverlay overlay : overlays) {
            for (OverlayRenderer item : this.items) {
                if (overlay == item.getOverlay()) {
                    items.add(item);
                }
            }
        }
        // The list is replaced rather than edited in place, so the old list is not changed while
        // it is being read.
        this.items = items;
        invalidate();
    }

    /**
     * Refreshes the scale for the icon based on the item's position.
     *
     * @param item The item to examine.
     */
    private void updateHandleScale(@NonNull OverlayRenderer item)
    {
        // get overflow for the overlay
        PhotoCollageOverlay overlay = item.getOverlay();
        float overflow = computeOverflow(overlay);

        // adjust icon and item scale if overflow > 0
        float t = overflow;
        // Worked numbers: overflow 0.05 gives icon scale 0.95*1.2 + 0.05 = 1.19 and item scale 0.5
        // times the larger axis scale. Overflow of 0.1 or more gives item scale 0.
        if (overflow > 0f) {
            scale = (1f - t) * 1.2f + t * 1f;
            item.setScale(Math.max(overlay.getScaleX(),
                    overlay.getScaleY()) *
                    (1f - Math.min(1f, 10 * t)));
        } else {
            scale = 1f;
            // Without overflow the item receives a negative scale and the icon returns to 1.
            item.setScale(-1f);
        }

        // invalidate icon bounds
        invalidate(iconBounds.left, iconBounds.top,
                iconBounds.right, iconBounds.bottom);
    }

    /**
     * Calculates the amount of overflow for a decor overlay by calculating
     * various properties of the overlay.
     *
     * @param overlay The target overlay.
     * @return The amount of overflow.
     */
    private float computeOverflow(@NonNull PhotoCollageOverlay overlay)
    {
        float overflow;
        // Visible overlays never report overflow, so they never change the icon scale.
        if (overlay.isVisible()) {
            overflow = 0f;
        } else if (!overlay.isVerticallyVisible()) {
            // overflow depends on y-coordinate
            float y = overlay.getY();
            // Uses half of scaleY as the half height, in viewport units. Overflow turns positive
            // only once the whole extent lies beyond an edge. Example: scaleY 0.4 and y -0.5 give
            // 0.3, while y 0.5 gives -0.7.
            float hh = overlay.getScaleY() / 2f;
            if (y < 0f) {
                overflow = -hh - y;
            } else {
                overflow = y - (1 + hh);
            }
        } else {
            // overflow depends on x-coordinate
            float x = overlay.getX();
            // Same rule horizontally for vertically visible overlays. Example: scaleX 0.2 and x
            // 1.3 give 0.2.
            float hw = overlay.getScaleX() / 2f;
            if (x < 0f) {
                overflow = -hw - x;
            } else {
                overflow = x - (1 + hw);
            }
        }
        return overflow;
    }

    /**
     * Returns the item for the specified overlay.
     *
     * @param overlay The target overlay.
     * @return The item corresponding to the overlay.
     */
    @NonNull
    private OverlayRenderer findItem(@NonNull PhotoCollageOverlay overlay)
    {
        for (OverlayRenderer item : items) {
            if (overlay == item.getOverlay()) {
                return item;
            }
        }
        // Every overlay passed to updateOverlay or the scale, rotate and move methods must have a
        // renderer. A rejected overlay, or one added without refreshItems, ends here.
        throw new AssertionError();
    }

    /**
     * Specifies the size of each overlay on the layout.
     */
    private void layoutItems()
    {
        // specify overlay size
        for (OverlayRenderer item : items) {
            // Clamped at zero so an inverted viewport gives an empty size instead of a negative
            // one.
            item.setViewSize(Math.max(right - left, 0),
                    Math.max(bottom - top, 0));
        }
    }

    /**
     * Searches for an overlay that intersects with the specified view
     * coordinates.
     *
     * @param x The x-coordinate to test, in screen coordinates.
     * @param y The y-coordinate to test, in screen coordinates.
     * @return The overlay that intersects with the specified location or
     * {@code null} if no such coordinate exists.
     */
    @Nullable
    public PhotoCollageOverlay findOverlayAt(int x, int y)
    {
        // Converts screen coordinates to view coordinates, which hitTestOverlay expects.
        getLocationOnScreen(location);
        return hitTestOverlay(x - location[0], y - location[1]);
    }

    /**
     * Hit testing code that actually tests the alpha value of each item
     * on the layout.
     *
     * @param x The x-coordinate to test.
     * @param y The y-coordinate to test.
     */
    @Nullable
    public PhotoCollageOverlay hitTestOverlay(int x, int y)
    {
        // correct for the layout offset
        x -= left;
        // Makes the point relative to the viewport origin, matching the translate in drawRegion.
        y -= top;

        // compute intersections with each overlay, starting with the
        // overlays that are on top
        for (int i = items.size() - 1; i >= 0; i -= 1) {
            // get the overlay inverse matrix
            OverlayRenderer item = items.get(i);
            // Iterating from the end tests the topmost overlay first, so a hit returns the overlay
            // drawn on top.
            Matrix im = item.getInverseMatrix();
            float[] p = point;
            p[0] = x;
            p[1] = y;

            // transform test point to overlay coordinate space
            im.mapPoints(p);

            // now test if we can find a pixel of this overlay within a
            // pixel box centered on the test point.
            float cx = p[0];
            float cy = p[1];
            // CLEAR removes alpha left by the previous item, which would otherwise produce a false
            // hit.
            handleCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            handleCanvas.save();
            // Centres the test point in the bitmap. The item is drawn without its matrix because
            // the point is already in its local space, so the box is measured in overlay units.
            handleCanvas.translate(-cx + handleSize / 2, -cy + handleSize / 2);
            item.draw(handleCanvas);
            handleCanvas.restore();
            if (hasVisiblePixel(handleBitmap, handleSize)) {
                return item.getOverlay();
            }
        }
        return null;
    }

    /**
     * Returns {@code true} if the specified bitmap contains at least one
     * pixel of non-zero alpha.
     *
     * @param bitmap The bitmap to test.
     * @return Whether or not there is at least one visible pixel.
     */
    private boolean hasVisiblePixel(@NonNull Bitmap bitmap, int size)
    {
        // Scans up to size*size pixels with getPixel and stops at the first nonzero alpha, so a
        // miss costs the full scan.
        for (int y = 0; y < size; y += 1) {
            for (int x = 0; x < size; x += 1) {
                int pixel = bitmap.getPixel(x, y);
                int alpha = Color.alpha(pixel);
                if (alpha > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true if the specified overlay has been dragged off the collage.
     *
     * @param overlay The overlay to test.
     * @return Whether the overlay is off the collage
     */
    public boolean isOffCollage(@NonNull PhotoCollageOverlay overlay)
    {
        return !overlay.isVisible();
    }

    /**
     * Scales the specified overlay.
     *
     * @param overlay The overlay to scale.
     * @param factor  The scaling factor.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public void scaleOverlay(@NonNull PhotoCollageOverlay overlay, float factor)
    {
        // scaleX is the base for both axes, clamped to 0.01..1.5. Example: 1.2 times factor 1.5 is
        // 1.8, stored as 1.5.
        overlay.setUniformScale(Math.max(Math.min(
                overlay.getScaleX() * factor, 1.5f), 0.01f));
        updateOverlay(overlay);
    }

    /**
     * Rotates the specific overlay by the handle angle.
     *
     * @param overlay The overlay to rotate.
     * @param angle   The angle to rotate the overlay by.
     */
    public void rotateOverlay(@NonNull PhotoCollageOverlay overlay, float angle)
    {
        // The stored rotation is replaced by the negated angle, not added to the current rotation.
        overlay.setRotation(-angle);
        updateOverlay(overlay);
    }


    /**
     * Moves an overlay by the specified delta.
     *
     * @param overlay  The overlay to move.
     * @param screenDx The horizontal displacement the overlay has been moved,
     *                 in screen coordinates.
     * @param screenDy The vertical displacement the overlay has been moved,
     *                 in screen coordinates.
     */
    public void moveOverlay(@NonNull PhotoCollageOverlay overlay,
            float screenDx, float screenDy)
    {
        // transform the user displacement to overlay local coordinates
        float dx = screenDx / (right - left);
        float dy = screenDy / (bottom - top);
        float x = overlay.getX();
        float y = overlay.getY();
        overlay.setX(x - dx);
        overlay.setY(y - dy);
        updateOverlay(overlay);
    }

    /**
     * Notifies the layout editor that the overlays have changed.
     *
     * @param overlay The changed overlay.
     */
    public void onOverlayChanged(@NonNull PhotoCollageOverlay overlay)
    {
        // recreate all items
        refreshItems();
    }

    /**
     * Calculates the axis-aligned display bounds for the overlay.
     *
     * @param item   The item to examine.
     * @param result A rect that receives values for the item's bounds.
     */
    private void computeBounds(@NonNull OverlayRenderer item, @NonNull Rect result)
    {
        Matrix transform = item.getMatrix();

        // corners of the overlay
        float hw = item.getContentWidth();
        float hh = item.getContentHeight();
        final float[] c = corners;
        c[0] = 0; c[1] = 0;
        c[2] = hw; c[3] = 0;
        c[4] = hw; c[5] = hh;
        c[6] = 0; c[7] = hh;
        // All four corners are mapped because under rotation any corner can be the extreme one.
        transform.mapPoints(c);

        // calculate bounds
        float l = Math.min(c[0], Math.min(c[2], Math.min(c[4], c[6])));
        float t = Math.min(c[1], Math.min(c[3], Math.min(c[5], c[7])));
        float r = Math.max(c[0], Math.max(c[2], Math.max(c[4], c[6])));
        float b = Math.max(c[1], Math.max(c[3], Math.max(c[5], c[7])));

        // Floor and ceil make the integer rect cover fractional edges. Adding left/top moves it
        // from viewport to view coordinates for invalidate.
        result.left = (int)Math.floor(l) + left;
        result.top = (int)Math.floor(t) + top;
        result.right = (int)Math.ceil(r) + left;
        result.bottom = (int)Math.ceil(b) + top;
    }

    /**
     * Measure the view, use width and height already calculated
     *
     * @param widthMeasureSpec  The width to measure, as a binary-encoded value.
     * @param heightMeasureSpec The height to measure, as a binary-encoded
     *                          value.
     */
    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Measured only from the suggested minimum and the parent spec; overlays do not affect the
        // size.
        setMeasuredDimension(
                resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * Refreshes the layout after some view changed its position and sizes.
     *
     * @param changed A flag that determines whether the view's size and
     *                position have changed.
     * @param l       The new left position, relative to its parent.
     * @param t       The new top position, relative to its parent.
     * @param r       The new right position, relative to its parent.
     * @param b       The new bottom position, relative to its parent.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Only redraws. layoutDeleteIcon is not called here, so the icon keeps the position from
        // the last viewport change.
        invalidate();
    }

    /**
     * Positions the delete icon at the bottom center of the view.
     */
    protected void layoutDeleteIcon()
    {
        // determine canvas size
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        // Clamped at zero so padding larger than the view does not give negative sizes.
        int canvasWidth = Math.max(getWidth() - paddingLeft - paddingRight, 0);
        int canvasHeight = Math.max(getHeight() - paddingTop - paddingBottom, 0);

        // position of the delete icon
        int x = paddingLeft + (canvasWidth - iconWidth) / 2;
        // Example: 300 px content width and a 48 px icon give x = paddingLeft + 126. The icon's
        // bottom sits iconPadding above the bottom padding.
        int y = paddingTop + canvasHeight - iconHeight - iconPadding;

        // bounds of the icon, adjusted with scale
        deleteIcon.setBounds(x, y, x + iconWidth, y + iconHeight);
        int cx = x + iconWidth / 2;
        int cy = y + iconHeight / 2;
        iconBounds.set((int)Math.floor(cx + (x - cx) * 1.2f), (int)Math.floor(cy + (y - cy) * 1.2f),
                (int)Math.ceil(cx + (x + iconWidth - cx) * 1.2f),
                (int)Math.ceil(cy + (y + iconHeight - cy) * 1.2f));
        int width = right - left;
        int height = bottom - top;
        // Pivot used when onDraw scales the icon.
        centerX = x + iconWidth / 2;
        centerY = y + iconHeight / 2;
    }

    /**
     * Draws the contents of the region specified between the left, top,
     * right, and bottom coordinates.
     *
     * @param canvas The canvas to draw onto
     * @param left   The left edge of the region to draw
     * @param top    The top edge of the region to draw
     * @param right  The right edge of the region to draw
     * @param bottom The bottom edge of the region to draw
     * @param alpha  The alpha used to draw the items
     */
    private void drawRegion(@NonNull Canvas canvas, int left, int top,
            int right, int bottom, int alpha)
    {
        // test if there is anything to draw
        if (left >= right || top >= bottom) {
            // Empty or inverted regions draw nothing, for example a band of zero height when the
            // viewport touches the padding.
            return;
        }

        // save state
        canvas.save();

        // clip drawing to specified region
        canvas.clipRect(left, top, right, bottom);

        // position canvas at beginning of layout
        canvas.translate(this.left, this.top);

        // draw items
        for (OverlayRenderer item : items) {
            // get item matrix
            Matrix transform = item.getMatrix();

            // The clip is set before the translate, so region bounds are in view coordinates while
            // items draw in viewport coordinates.
            canvas.save();
            canvas.concat(transform);
            // Alpha is set before every draw because the same renderer is drawn dimmed outside the
            // viewport and opaque inside it.
            item.setAlpha(alpha);
            item.draw(canvas);
            canvas.restore();
        }

        // restore canvas
        canvas.restore();
    }

    /**
     * Actually draw the content of the view
     *
     * @param canvas the canvas on which the background will be drawn
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // compute region bounds
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int right = Math.max(getWidth() - paddingRight, paddingLeft);
        // Clamped so the outer edges never fall before the padding start. Each item is drawn five
        // times: clipped to the four bands around the viewport at alpha 100, then to the viewport
        // at 255.
        int bottom = Math.max(getHeight() - paddingBottom, paddingTop);

        // draw the delete icon
        canvas.save();
        // The icon is drawn before any overlay, so overlays cover it. Its scale pivots on the icon
        // centre.
        canvas.scale(scale, scale, centerX, centerY);
        deleteIcon.draw(canvas);
        canvas.restore();

        // draw the regions around the rectangle area
        // top, [left, canvas] x [top, bottom]
        drawRegion(canvas, paddingLeft, paddingTop, right,
                this.top, 100);
        // center-left, [left, layout] x [bottom, top]
        drawRegion(canvas, paddingLeft, this.top, this.left,
                this.bottom, 100);
        // center-right, [right, canvas) x [top, bottom)
        drawRegion(canvas, this.right, this.top, right,
                this.bottom, 100);
        // bottom [left, canvas] x [bottom, canvas)
        drawRegion(canvas, paddingLeft, this.bottom, right,
                bottom, 100);

        // draw in focus area where we can show the layout with full opacity
        drawRegion(canvas, this.left, this.top,
                this.right, this.bottom, 255);
    }
}
