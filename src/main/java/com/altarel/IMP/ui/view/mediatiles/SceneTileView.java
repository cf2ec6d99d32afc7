package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.RealTimesSDK.R;

import java.util.Locale;

public final class SceneTileView extends ViewGroup implements View.OnTouchListener {
    private static Bitmap disabledActionIcon;
    private static Bitmap selectActionIcon;
    private static Bitmap editIcon;
    private static int actionPaddingRight;
    private static int actionPaddingTop;
    private TextPaint durationPaint;
    private String durationText;
    private Paint overlayPaint;

    private boolean landscape;
    private OnTileClickListener clickHandler;
    private int touchedPart;
    private PointF touchPoint;

    private int actionIconX;
    private int actionIconY;
    private int playIconX;
    private int playIconY;
    private int editIconX;
    private int editIconY;
    private int durationTextX;
    private int durationTextY;

    private int editRectLeft;
    private int editRectRight;
    private int editRectTop;
    private int editRectBottom;

    private Rect durationBounds;

    private boolean enabled;
    private boolean selected;
    private Drawable focusRing;
    private Segment scene;
    private ImageView imageView;

    private boolean duplicate = false;

    private boolean showsAnalysisData = false;

    /**
     * View click handler.
     */
    public interface OnTileClickListener {
        void onTileClick(View view, int part);
    }

    public SceneTileView(Context context) {
        super(context);

        initialize(context);
    }

    protected void initialize(Context context) {
        Configuration config = context.getResources().getConfiguration();
        landscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);

        // initialize defaults
        enabled = true;
        touchedPart = -1;
        touchPoint = new PointF();

        // handle touches on the tile itself
        setOnTouchListener(this);

        // get the focus ring drawable resource to display when the tile has focus
        focusRing = ContextCompat.getDrawable(context, R.drawable.focus_ring_thick_blue);

        // enable tile to receive focus (e.g. hw key, nav pad, trackball)
        setFocusable(true);
        // The tile, not the image child, takes focus, so the tile itself draws the focus ring.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);

        Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();

        // initialize child UI elements - light grey placeholder area (shows before image
        // thumbnail arrives)
        imageView = new ImageView(context);
        imageView.setPlaceholderBackgroundColor(0xFFDDDDDD);
        imageView.setBorderWidth(0); // turn off the default border
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // load the bitmap(s) shared by all tiles once
        if (SceneTileView.disabledActionIcon == null) {
            SceneTileView.loadBitmaps(res, metrics);
        }

        durationPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.SUBPIXEL_TEXT_FLAG);
        durationPaint.setTextSize(res.getDimensionPixelSize(R.dimen.mv_s_rt_tile_duration_spec));
        durationPaint.setColor(0xFFFFFFFF);
        durationBounds = new Rect();

        overlayPaint = new Paint();
        overlayPaint.setColor(ResourcesCompat.getColor(context.getResources(),
                                                                R.color.black_50_opacity,
                                                                context.getTheme()));
    }

    public static void loadBitmaps(Resources res, DisplayMetrics metrics) {
        SceneTileView.selectActionIcon = BitmapFactory.decodeResource(res, R.drawable.icn_select_select);
        SceneTileView.disabledActionIcon = BitmapFactory.decodeResource(res, R.drawable.icn_select_disabled);

        SceneTileView.editIcon = BitmapFactory.decodeResource(res, R.drawable.icn_edit_small_light);

        SceneTileView.actionPaddingRight = res.getDimensionPixelSize(R.dimen.mv_s_action_padding_right);
        SceneTileView.actionPaddingTop = res.getDimensionPixelSize(R.dimen.mv_s_action_padding_top);
    }

    public Segment getScene() {
        return scene;
    }

    public void setScene(Segment scene) {
        this.scene = scene;
        // scene must not be null here, since getDuration() is called on it. A null scene, which
        // bind() shows as the empty tile, exists only before the first call.
        durationText = formatDuration(scene.getDuration());
    }

    /**
     * @return the X offset with respect to the left edge of tile in which to align the context menu
     */
    public int getContextMenuAlignOffsetX() {
        int offsetX;
        Bitmap icon = getCurrentEditIcon();
        if (icon != null) {
            // Centre of the edit icon as placed by the last layout pass. Without a scene it falls
            // back to the centre of the tile.
            offsetX = editIconX + icon.getWidth() / 2;

        } else {
            offsetX = getWidth() / 2;
        }

        return offsetX;
    }

    /**
     * @return the Y offset with respect to the top edge of tile in which to align the context menu
     */

    public int getContextMenuAlignOffsetY() {
        int offsetY;
        Bitmap icon = getCurrentEditIcon();
        if (icon != null) {
            offsetY = editIconY + icon.getHeight() / 2;
        } else {
            offsetY = getHeight() / 2;
        }
        return offsetY;
    }

    private String formatDuration(long durationMs) {
        // change milliseconds to minutes/seconds
        long durationS = durationMs / 1000;
        // Integer division truncates, and minutes are never folded into hours. Example: 125,999 ms
        // gives 125 s, which is "2:05". 3,725,000 ms gives "62:05".
        long durationM = durationS / 60;
        durationS -= durationM * 60;

        // Locale.US keeps the digits ASCII whatever the device locale is.
        return String.format(Locale.US, "%d:%02d", durationM, durationS);
    }

    /**
     * Binds model data to UI elements.
     */
    public void bind() {
        if (scene != null) {
            applyMediaType(scene);
        } else {
            showEmptyTile();
        }

        // request re-layout unconditionally - in case any visibilities of child view(s) were changed
        requestLayout();
    }

    /**
     * Adjust remaining parts of the UI per media type (specified by <code>scene</code>)
     *
     * @param scene
     */
    private void applyMediaType(Segment scene) {
        imageView.setImageURL(scene.getResolvedUrl());

        // update the id to the current media type: photo, video, or audio
        if (scene.getMediaType() == 1) {
            setId(R.id.photo_tile);
        } else if (scene.getMediaType() == 2) {
            setId(R.id.audio_tile);
        } else {
            setId(R.id.video_tile);
        }
    }

    private void showEmptyTile() {
        imageView.setImageURL(null);
        // set id to unique value for the empty tile
        setEnabled(false);
        setId(R.id.empty_tile);
    }

    /**
     * Cancels the image request of this tile view.
     */
    public void recycle() {
        imageView.cancelRequest();
    }

    public void reset() {
    }

    /**
     * @return the receiver's view click handler.
     */

    public OnTileClickListener getOnClickHandler() {
        return clickHandler;
    }

    /**
     * Sets the receiver's view click handler.
     *
     * @param clickHandler
     *           - object to be the new click handler, or <code>null</code> to remove the handler
     */

    public void setOnClickHandler(OnTileClickListener clickHandler) {
        this.clickHandler = clickHandler;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (enabled != this.enabled) {
            this.enabled = enabled;
            // A disabled tile also stops being focusable, so it cannot be reached by key
            // navigation.
            setFocusable(enabled);

            // force update of all elements related to enabled state
            invalidate();
        }
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    @Override
    public void setSelected(boolean selected) {
        if (selected != this.selected) {
            this.selected = selected;

            // force update of elements related to selected state
            invalidate();
        }
    }

    /**
     * Forwards the click to the click handler, if one is set.
     *
     * @param partID
     *           - touched part ID: 0 (background area), 1 (action area)
     * @return <code>true</code> if the click was forwarded to the handler
     */

    protected boolean notifyClickHandler(int partID) {
        if (clickHandler != null) {
            clickHandler.onTileClick(this, partID);
            return true;
        }

        return false;
    }

    /**
     * Performs accessibility action to click the current focused view.
     *
     * @return <code>true</code> if the click was performed
     */

    @Override
    public boolean performClick() {
        if (enabled) {
            // for accessibility, consider all of tile to be in the main area
            notifyClickHandler(0);
            return true;
        }

        return false;
    }

    /**
     * Handles tap/click action on the tile area to specific UI elements.
     *
     * @param view
     *           - the calling view; ignored
     * @param event
     *           - motion event that caused the touch action
     * @return <code>true</code> if the event was handled and should not be considered further
     */

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning false while disabled lets the touch fall through. The tile then gets no later
        // events of that gesture.
        if (!enabled) {
            return false;
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // remember the touch point and mark the part under it as "down"
            touchPoint = new PointF(event.getX(), event.getY());
            setTouchedPart(hitTestPart(touchPoint.x, touchPoint.y));
            break;

        case MotionEvent.ACTION_UP:
            try {
                if (touchedPart != -1 && clickHandler != null) {
                    clickHandler.onTileClick(this, touchedPart);
                }
            } finally {
                // Clears the pressed part even if the handler throws, so the tile doesn't stay
                // drawn as pressed.
                setTouchedPart(-1);
            }

            break;

        case MotionEvent.ACTION_MOVE:
            // check if the part under the finger has changed
            int partHit = hitTestPart(event.getX(), event.getY());
            // Once the finger leaves the starting part, the press is cancelled for the rest of the
            // gesture. MOVE only ever clears the part, so returning to it does not restore the
            // press and UP fires no click.
            if (partHit != touchedPart) {
                setTouchedPart(-1);
            }
            break;

        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_CANCEL:
            setTouchedPart(-1);
            break;

        default:
            break;
        }

        // Consuming every event while enabled keeps the MOVE/UP events of the gesture coming to
        // this listener.
        return true;
    }

    private void setTouchedPart(int part) {
        if (touchedPart != part) {
            touchedPart = part;
            // Redraws only on a real change of the pressed part.
            invalidate();
        }
    }

    /**
     * Performs hit testing for the specified coordinate and returns the UI part the point lies on.
     *
     * @param x
     *           - X coordinate relative to the left edge of tile
     * @param y
     *           - Y coordinate relative to the top edge of tile
     * @return ID of UI part containing the specified point: 0 (background area), 1 (action area)
     */

    private int hitTestPart(float x, float y) {
        // hit the bottom-right part or the rest of the tile
        if ((y * 5) > (getHeight() * 4) && (x * 5) > (getWidth() * 4)) {
            // Reached only in the bottom-right corner, the last fifth of both width and height.
            // Multiplying both sides by 5 keeps the test in floats without dividing. Example: on a
            // 200x200 tile, (170, 180) gives 850 > 800 and 900 > 800, so part 1; (170, 150) gives
            // 750, so part 0. The test uses the full view size, not the padded image area.
            return 1;
        }

        return 0;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Performs measuring of child view and self.
     *
     * @param widthMeasureSpec
     *           - width MeasureSpec constant
     * @param heightMeasureSpec
     *           - height MeasureSpec constant
     */

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChild(imageView, widthMeasureSpec, heightMeasureSpec);

        int w = imageView.getMeasuredWidth();
        int h = imageView.getMeasuredHeight();
        int state = imageView.getMeasuredState();

        // getMeasuredState() stores the height bits shifted right by 16. Shifting them back lets
        // resolveSizeAndState report a too-small height for the height dimension, not the width.
        setMeasuredDimension(resolveSizeAndState(w, widthMeasureSpec, state),
                             resolveSizeAndState(h, heightMeasureSpec, state << 16));
    }

    /**
     * Positions UI parts in response to a layout pass.
     *
     * @param hasFrameChanged
     *           - <code>true</code> if View size is changed from last layout
     * @param l
     *           - new left view edge
     * @param t
     *           - new top view edge
     * @param r
     *           - new right view edge
     * @param b
     *           - new bottom view edge
     */
    @Override
    protected final void onLayout(boolean hasFrameChanged, int l, int t, int r, int b) {
        final int leftPad = getPaddingLeft();
        final int topPad = getPaddingTop();

        final int imageWidth = Math.max(getWidth() - leftPad - getPaddingRight(), 0);
        final int imageHeight = Math.max(getHeight() - topPad - getPaddingBottom(), 0);

        // position child views
        imageView.layout(leftPad, topPad, leftPad + imageWidth, topPad + imageHeight);

        // position the action icon - regardless of visibility / state
        Bitmap icon = getCurrentActionIcon();
        if (icon != null) {
            actionIconX = leftPad + imageWidth - actionPaddingRight - icon.getWidth();
            actionIconY = topPad + actionPaddingTop;
        }

        // position the play overlay - regardless of visibility / state
        icon = getCurrentPlayIcon();
        if (icon != null) {
            playIconX = leftPad + imageWidth / 2 - icon.getWidth() / 2;
            // Centred in the padded image area, and computed only for video scenes.
            playIconY = topPad + imageHeight / 2 - icon.getHeight() / 2;
        }
        icon = getCurrentEditIcon();
        if (icon != null) {
            editIconX = leftPad + imageWidth - actionPaddingRight - icon.getWidth();
            // Bottom-right placement reuses the top padding as the bottom margin.
            editIconY = topPad + imageHeight - actionPaddingTop - icon.getHeight();
            // scene is non-null here, because the edit icon exists only when a scene is set.
            // durationText was filled by setScene.
            if (scene.isVideo()) {
                durationPaint.getTextBounds(durationText, 0, durationText.length(), durationBounds);
                // Ends the text exactly at the edit icon's left edge.
                durationTextX = editIconX - durationBounds.right;
                // exactCenterY() is negative, since the bounds are measured from the baseline.
                // Subtracting it moves the baseline down so the text's vertical centre lines up
                // with the edit icon's centre.
                durationTextY = topPad + imageHeight - actionPaddingTop - icon.getHeight()/2 - (int)durationBounds.exactCenterY();

                // The rounded background starts a quarter icon width left of the text and reaches
                // the icon's right edge. It spans the icon's height, so it frames both text and
                // icon.
                editRectLeft = durationTextX - icon.getWidth()/4;
                editRectRight = editIconX + icon.getWidth();
                editRectTop = editIconY;
                editRectBottom = editIconY + icon.getHeight();
            }

        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children draw first, so the overlays and focus ring end up on top of the image.
        super.dispatchDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        int leftPad = getPaddingLeft();
        int topPad = getPaddingTop();

        // calculate image area
        int imageWidth = Math.max(width - leftPad - getPaddingRight(), 0);
        int imageHeight = Math.max(height - topPad - getPaddingBottom(), 0);

        if (scene != null) {
            drawOverlays(canvas, leftPad, topPad, imageWidth, imageHeight);
        }

        // The ring covers the whole view, padding included, unlike the overlays, which stay inside
        // the padded image area.
        drawFocusRing(canvas, 0, 0, width, height);
    }

    private void drawFocusRing(Canvas canvas, int l, int t, int r, int b) {
        if (focusRing != null && isFocused()) {
            focusRing.setBounds(l, t, r, b);
            focusRing.setState(ViewGroup.ENABLED_FOCUSED_STATE_SET);
            focusRing.draw(canvas);
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        boolean newLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Relayout happens only when the orientation really flips.
        if (newLandscape != landscape) {
            landscape = newLandscape;
            requestLayout();
        }

        super.onConfigurationChanged(newConfig);
    }

    private Bitmap getCurrentActionIcon() {
        return isSelected() ? SceneTileView.selectActionIcon
                : SceneTileView.disabledActionIcon;
    }

    private Bitmap getCurrentPlayIcon() {
        return ((scene != null && scene.isVideo())) ? PlaceholderImages.getPlayOverlayImage(true)
                : null;
    }

    private Bitmap getCurrentEditIcon() {
        return (scene != null) ? SceneTileView.editIcon : null;
    }

    /**
     * Draws overlays inside the imageView.
     *
     * @param canvas
     *           - the canvas on which to draw
     * @param leftPad
     *           - start of area available for overlays
     * @param topPad
     *           - top of area available for overlays
     * @param imageWidth
     *           - width of area available for overlays
     * @param imageHeight
     *           - height of area available for overlays
     */

    protected void drawOverlays(Canvas canvas, int leftPad, int topPad, int imageWidth,
            int imageHeight) {
        // draw the action indicator - regardless of visibility / state
        Bitmap icon = getCurrentActionIcon();
        if (icon != null) {
            // Always drawn: the selected icon when selected, otherwise the disabled-style icon.
            canvas.drawBitmap(icon, actionIconX, actionIconY, null);
        }

        // draw the play overlay - regardless of visibility / state
        icon = getCurrentPlayIcon();
        if (icon != null) {
            canvas.drawBitmap(icon, playIconX, playIconY, null);
        }

        icon = getCurrentEditIcon();
        if (icon != null) {
            if (scene.isVideo()) {
                canvas.drawRoundRect(new RectF(editRectLeft,
                                               editRectTop,
                                               editRectRight,
                                               editRectBottom),
                                               5,
                                               5,
                                               overlayPaint);
                canvas.drawText(durationText, durationTextX, durationTextY,durationPaint);
            }

            canvas.drawBitmap(icon, editIconX, editIconY, null);
        }

        if (showsAnalysisData) {
            // A new Paint is made on each draw while analysis data is shown.
            Paint paint = new Paint();
            paint.setColor(Color.WHITE);
            paint.setTextSize(40);
            // scene is non-null here, because dispatchDraw calls drawOverlays only when a scene is
            // set.
            if (scene.isPhoto()) {
                MediaItem mi = scene.getMediaItem();

                String detailString = "Face detected: " +  (((mi.getFlags() & 0x20000) != 0));

                // The five text lines sit 40 px apart from the bottom of the image area (offsets
                // 170 to 10), matching the text size of 40.
                canvas.drawText(detailString, leftPad, topPad + imageHeight - 170, paint);

                if (duplicate) {
                    canvas.drawText("Duplicate! ", leftPad, topPad + imageHeight - 130, paint);
                }

                detailString = mi.getFileName();
                canvas.drawText(detailString, leftPad, topPad + imageHeight - 90, paint);

                detailString = "Sharpness: " + String.format("%.3f",mi.getSharpness());
                canvas.drawText(detailString, leftPad, topPad + imageHeight - 50, paint);

                detailString = "Score: " + String.format("%.3f", mi.getVivacity());
                canvas.drawText(detailString, leftPad, topPad + imageHeight - 10, paint);

            }
        }
    }

    public void setIsDuplicate(boolean isDuplicate)
    {
        duplicate = isDuplicate;
    }

    public void setShowsAnalysisData(boolean showsAnalysisData) {
        this.showsAnalysisData = showsAnalysisData;
    }
}
