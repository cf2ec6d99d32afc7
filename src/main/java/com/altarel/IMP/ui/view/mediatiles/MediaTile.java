/*
 * Shows one media entity, or a section built from a media item, as a touchable tile, and leaves
 * binding, measuring, layout and drawing of the content to subclasses. Callers set the entity, and
 * optionally a section, then call refresh, which binds the content, decides whether the transfer
 * observer tracks the entity, and requests a layout. Touches are mapped to part ids through
 * hitTestPart; lifting the finger sends a click and a 500 ms timer sends a long press, both to the
 * registered handlers. The transfer observer reports to this tile only while it is attached to a
 * window, and the tile passes those reports on to whatever progress view the subclass returns.
 */
package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.MediaTransferProgressView;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.RealTimesSDK.R;

import java.util.List;

public abstract class MediaTile extends ViewGroup implements View.OnTouchListener, MediaTransferObserver.Display {

    public interface OnClickHandler {
        void onClick(View view, int part);
    }

    public interface OnLongPressHandler {
        void onLongPress(View view, int part);
    }

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    protected int deviceTypeMask;
    protected Device device;
    protected MediaEntity mediaEntity;
    /**
     * When non-null, refresh binds this section instead of the entity's own content.
     */
    protected Section section;
    private OnClickHandler onClickHandler;
    private OnLongPressHandler onLongPressHandler;
    /**
     * Created for each press and set back to null when the long press fires or is cancelled, so a
     * non-null value means a long press is pending.
     */
    private Handler longPressHandler;
    private Drawable focusRing;
    private MediaTransferObserver transferObserver;
    private boolean landscape;
    /**
     * Both this flag and enabled must be true before the tile becomes focusable or reacts to
     * touch.
     */
    private boolean touchable;
    private boolean enabled;
    private boolean selected;
    private boolean hero;
    private boolean selectable;
    /**
     * -1 means no part is touched; any other value is a part id from hitTestPart.
     */
    private int touchedPart;
    private PointF touchDownPoint;

    /**
     * Overrides of init in subclasses run here, before the subclass's own field initializers have
     * run.
     */
    public MediaTile(Context context) {
        super(context);
        this.init(context);
    }

    /**
     * Fields are set directly rather than through the setters, so no change callbacks or
     * invalidations fire during construction; the transfer observer must exist before refresh or
     * attachment use it.
     */
    protected void init(Context context) {
        this.landscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        this.transferObserver = new MediaTransferObserver();
        this.enabled = true;
        this.touchable = true;
        this.touchedPart = -1;
        this.touchDownPoint = new PointF();
        this.setOnTouchListener(this);
        this.focusRing = ContextCompat.getDrawable(context, R.drawable.focus_ring_thick_blue);
        this.setFocusable(true);
        // The tile itself takes focus, not its children
        this.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }

    public final MediaEntity getMediaEntity() {
        return this.mediaEntity;
    }

    /**
     * Clears the section, so a caller that wants a section tile must call setSection after this,
     * not before.
     */
    public final void setMediaEntity(MediaEntity mediaEntity) {
        this.mediaEntity = mediaEntity;
        this.section = null;
    }

    public final Section getSection() {
        return this.section;
    }

    public final void setSection(Section section) {
        this.section = section;
    }

    public void setHero(boolean hero) {
        this.hero = hero;
    }

    public Device getDevice() {
        return this.device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public int getDeviceTypeMask() {
        return this.deviceTypeMask;
    }

    public void setDeviceTypeMask(int deviceTypeMask) {
        this.deviceTypeMask = deviceTypeMask;
    }

    /**
     * In the section branch the entity is cast to MediaItem, so a section may only be set on a
     * tile whose entity is a MediaItem, and section tiles never track transfers. A null entity
     * resets the content, which also leaves the tile disabled and not touchable; nothing here sets
     * those flags back to true.
     */
    public final void refresh() {
        if (this.mediaEntity != null) {
            if (this.section != null) {
                this.bindSection(this.section, (MediaItem)this.mediaEntity);
                this.transferObserver.setMediaEntity(null);
            } else {
                this.bindContent(this.mediaEntity);
                if (this.isTransferable(this.mediaEntity)) {
                    this.transferObserver.setMediaEntity(this.mediaEntity);
                } else {
                    this.transferObserver.setMediaEntity(null);
                }
            }
        } else {
            this.resetContent();
        }

        this.requestLayout();
    }

    protected void bindSection(Section section, MediaItem item) {
    }

    /**
     * Leaves the tile with no tracked transfer and no input; since enabled and touchable both
     * become false, the tile also stops being focusable.
     */
    protected void resetContent() {
        int count = this.getChildCount();

        for(int i = 0; i < count; ++i) {
            View child = this.getChildAt(i);
            // Hidden children take no space. Image children are also cleared so recycled tiles show
            // no stale image.
            child.setVisibility(View.GONE);
            if (child instanceof ImageView) {
                ImageView imageView = (ImageView)child;
                imageView.setBorderWidth(0.0F);
                imageView.setMaskType(0);
                imageView.setPlaceholderImage(null);
                imageView.setImageURL(null);
            }
        }

        this.transferObserver.setMediaEntity(null);
        this.setTouchable(false);
        this.setEnabled(false);
    }

    protected abstract void bindContent(MediaEntity entity);

    public OnClickHandler getOnClickHandler() {
        return this.onClickHandler;
    }

    public void setOnClickHandler(OnClickHandler onClickHandler) {
        this.onClickHandler = onClickHandler;
    }

    public OnLongPressHandler getOnLongPressHandler() {
        return this.onLongPressHandler;
    }

    public void setOnLongPressHandler(OnLongPressHandler onLongPressHandler) {
        this.onLongPressHandler = onLongPressHandler;
    }

    /**
     * True only for a MediaItem whose device type mask is 0; such tiles refuse clicks, long clicks
     * and touches, while null or non-item entities never count.
     */
    public boolean isUnmaskedMediaItem() {
        return this.mediaEntity instanceof MediaItem && this.mediaEntity.getDeviceTypeMask() == 0;
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Overrides the View method but keeps its own flag and does not call the superclass.
     * Focusability needs both flags, so with enabled true and touchable false the tile stays
     * unfocusable; the callback runs only on a real change.
     */
    public final void setEnabled(boolean enabled) {
        if (enabled != this.enabled) {
            this.enabled = enabled;
            this.setFocusable(enabled && this.touchable);
            this.onEnabledChanged(enabled);
        }

    }

    protected void onEnabledChanged(boolean enabled) {
        this.invalidate();
    }

    /**
     * Mirrors setEnabled, so focusability always reflects both flags after either setter.
     */
    public final void setTouchable(boolean touchable) {
        if (touchable != this.touchable) {
            this.touchable = touchable;
            this.setFocusable(touchable && this.enabled);
            this.onTouchableChanged(touchable);
        }

    }

    protected void onTouchableChanged(boolean touchable) {
    }

    public final boolean isSelected() {
        return this.selected;
    }

    /**
     * Overrides the View method with its own flag, without calling the superclass.
     */
    public final void setSelected(boolean selected) {
        if (selected != this.selected) {
            this.selected = selected;
            this.onSelectedChanged(selected);
        }

    }

    protected void onSelectedChanged(boolean selected) {
        this.invalidate();
    }

    /**
     * A selectable tile that is disabled reports false here.
     */
    public final boolean isSelectableNow() {
        return this.selectable && this.enabled;
    }

    public final void setSelectable(boolean selectable) {
        if (selectable != this.selectable) {
            this.selectable = selectable;
            this.onSelectableChanged(selectable);
        }

    }

    protected void onSelectableChanged(boolean selectable) {
        this.invalidate();
    }

    /**
     * The return value tells whether a handler was set; performClick ignores it.
     */
    protected boolean dispatchClick(int partId) {
        if (this.onClickHandler != null) {
            this.onClickHandler.onClick(this, partId);
            return true;
        } else {
            return false;
        }
    }

    protected boolean dispatchLongClick(int partId) {
        if (this.onLongPressHandler != null) {
            this.onLongPressHandler.onLongPress(this, partId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Always sends part 0, whatever hitTestPart would return, and reports true whenever the tile
     * accepts input even if no handler is set.
     */
    public boolean performClick() {
        if (this.enabled && this.touchable && !this.isUnmaskedMediaItem()) {
            this.dispatchClick(0);
            return true;
        } else {
            return false;
        }
    }

    public boolean performLongClick() {
        if (this.enabled && this.touchable && !this.isUnmaskedMediaItem()) {
            this.dispatchLongClick(0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Touch handling runs only while the tile is enabled, touchable and not an unmasked item, and
     * it returns true for every action then, so the tile keeps the whole gesture. With the default
     * hitTestPart returning -1, no click or long press is ever sent.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (this.enabled && this.touchable && !this.isUnmaskedMediaItem()) {
            switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A fresh point is stored so later MOVE events measure their distance from this
                // press.
                this.touchDownPoint = new PointF(event.getX(), event.getY());
                this.setTouchedPart(this.hitTestPart(this.touchDownPoint.x, this.touchDownPoint.y));
                // The timer starts even when no part was hit; when it fires it sends nothing and
                // only resets the state.
                this.startLongPressTimer();
                break;
            case MotionEvent.ACTION_UP:
                // The finally block clears the touched part even if the click handler throws.
                try {
                    this.cancelLongPressTimer();
                    // A click is sent only if the finger lifts on the part it went down on. A long
                    // press that has already fired cleared the part to -1, so no click follows it.
                    if (this.touchedPart != -1 && this.onClickHandler != null) {
                        this.onClickHandler.onClick(this, this.touchedPart);
                    }
                } finally {
                    this.setTouchedPart(-1);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving farther than the slop from the down point cancels the long press
                float distanceX = Math.abs(event.getX() - this.touchDownPoint.x);
                float distanceY = Math.abs(event.getY() - this.touchDownPoint.y);
                // The limit is 28 raw pixels on either axis and is not scaled for screen density:
                // a move of 30 px to the right cancels the long press, 20 px does not. A click can
                // still follow if the finger stays on the same part.
                if (distanceX > 28.0F || distanceY > 28.0F) {
                    this.cancelLongPressTimer();
                }

                // Leaving the part clears it for good, so sliding back onto it before lifting does
                // not bring the click back.
                if (this.hitTestPart(event.getX(), event.getY()) != this.touchedPart) {
                    this.setTouchedPart(-1);
                }
                break;
            // The gesture is abandoned: no click, and the pending long press is removed.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                this.setTouchedPart(-1);
                this.cancelLongPressTimer();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * The no-argument Handler posts to the calling thread's looper, the UI thread for touch
     * events. If a handler already exists, a second runnable is queued on it.
     */
    protected final void startLongPressTimer() {
        if (this.longPressHandler == null) {
            this.longPressHandler = new Handler();
        }

        this.longPressHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    if (MediaTile.this.touchedPart != -1 && MediaTile.this.onLongPressHandler != null) {
                        MediaTile.this.onLongPressHandler.onLongPress(MediaTile.this, MediaTile.this.touchedPart);
                    }
                } finally {
                    // Clearing the handler and the part here makes the UP that follows a fired
                    // long press send no click.
                    MediaTile.this.longPressHandler = null;
                    MediaTile.this.setTouchedPart(-1);
                }

            }
        }, 500L);
    }

    protected final void cancelLongPressTimer() {
        if (this.longPressHandler != null) {
            // A null token removes every pending runnable on this handler, so all queued long
            // presses go.
            this.longPressHandler.removeCallbacksAndMessages(null);
            this.longPressHandler = null;
        }

    }

    protected final int getTouchedPart() {
        return this.touchedPart;
    }

    /**
     * The callback, and so the redraw, runs only when the value actually changes.
     */
    protected final void setTouchedPart(int touchedPart) {
        if (touchedPart != this.touchedPart) {
            this.touchedPart = touchedPart;
            this.onTouchedPartChanged(this.touchedPart);
        }

    }

    protected void onTouchedPartChanged(int newTouchedPart) {
        this.invalidate();
    }

    protected void onTransferStateChanged(boolean removed, boolean animate) {
    }

    public boolean isExpandable() {
        return false;
    }

    /**
     * The hidden flag is passed on as the removed argument of onTransferStateChanged.
     */
    @Override
    public void setProgressBarVisible(boolean hidden, boolean animate) {
        this.onTransferStateChanged(hidden, animate);
    }

    @Override
    public void setTransferProgress(float progress, boolean animate) {
        // Each Display method below does nothing when the subclass provides no progress view,
        // which is the default.
        MediaTransferProgressView progressView = this.getProgressView();
        if (progressView != null) {
            progressView.setTransferProgress(progress, animate);
        }

    }

    @Override
    public void setTransferStatusText(String text) {
        MediaTransferProgressView progressView = this.getProgressView();
        if (progressView != null) {
            progressView.setTransferStatusText(text);
        }

    }

    @Override
    public void setTransferInfoText(String text) {
        MediaTransferProgressView progressView = this.getProgressView();
        if (progressView != null) {
            progressView.setTransferInfoText(text);
        }

    }

    @Override
    public void setTransferPercentText(String text) {
        MediaTransferProgressView progressView = this.getProgressView();
        if (progressView != null) {
            progressView.setTransferPercentText(text);
        }

    }

    @Override
    public void setTransferProgressBarColor(int color) {
        MediaTransferProgressView progressView = this.getProgressView();
        if (progressView != null) {
            progressView.setTransferProgressBarColor(color);
        }

    }

    @Override
    public int getTransferDisplayOptions() {
        MediaTransferProgressView progressView = this.getProgressView();
        // Without a progress view the options read as 0.
        return progressView != null ? progressView.getTransferDisplayOptions() : 0;
    }

    public void setTransferDisplayOptions(int transferDisplayOptions) {
        MediaTransferProgressView progressView = this.getProgressView();
        if (progressView != null) {
            progressView.setTransferDisplayOptions(transferDisplayOptions);
        }

    }

    public void setShouldShowCancelIcon(boolean shouldShowCancelIcon) {
        MediaTransferProgressView progressView = this.getProgressView();
        if (progressView != null) {
            progressView.setShouldShowCancelIcon(shouldShowCancelIcon);
        }

    }

    /**
     * Passes the list through unchanged; subclasses can narrow which transfers the observer
     * reports.
     */
    @Override
    public List<Transfer> filterTransfers(List<Transfer> transfers) {
        return transfers;
    }

    protected MediaTransferProgressView getProgressView() {
        return null;
    }

    public void onRecycled() {
    }

    /**
     * With the default false, refresh never hands a content entity to the transfer observer.
     */
    protected boolean isTransferable(MediaEntity mediaEntity) {
        return false;
    }

    protected int hitTestPart(float x, float y) {
        return -1;
    }

    /**
     * The observer is connected only while the tile is attached, so detached or recycled tiles
     * receive no transfer updates.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.transferObserver.setDisplay(this);
    }

    protected void onDetachedFromWindow() {
        this.transferObserver.setDisplay(null);
        super.onDetachedFromWindow();
    }

    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * measureContent must set a measured size, because the lines after it read getMeasuredWidth
     * and getMeasuredHeight back as the content size. With no entity the tile measures 0 by 0.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        if (this.mediaEntity != null) {
            int wMode = MeasureSpec.getMode(widthMeasureSpec);
            int hMode = MeasureSpec.getMode(heightMeasureSpec);
            int wLimit = MeasureSpec.getSize(widthMeasureSpec);
            int hLimit = MeasureSpec.getSize(heightMeasureSpec);
            this.measureContent(widthMeasureSpec, heightMeasureSpec);
            int contentWidth = this.getMeasuredWidth();
            int contentHeight = this.getMeasuredHeight();
            // An UNSPECIFIED spec keeps the padded content size.
            if (wMode == MeasureSpec.EXACTLY) {
                width = wLimit;
            } else {
                // Example: AT_MOST 300 with content 280 and padding 10 on each side gives 300;
                // content 290 gives 310, which is then clamped to 300.
                width = Math.max(contentWidth + 0 + this.getPaddingLeft() + this.getPaddingRight(), this.getSuggestedMinimumWidth());
                if (wMode == MeasureSpec.AT_MOST) {
                    width = Math.min(width, wLimit);
                }
            }

            if (hMode == MeasureSpec.EXACTLY) {
                height = hLimit;
            } else {
                height = Math.max(contentHeight + 0 + this.getPaddingTop() + this.getPaddingBottom(), this.getSuggestedMinimumHeight());
                if (hMode == MeasureSpec.AT_MOST) {
                    height = Math.min(height, hLimit);
                }
            }
        }

        this.setMeasuredDimension(width, height);
    }

    protected abstract void measureContent(int widthMeasureSpec, int heightMeasureSpec);

    /**
     * The content box is the view size minus padding, floored at 0: width 100 with padding 60 on
     * each side gives a content width of 0, not -20.
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (this.mediaEntity != null) {
            int contentLeft = this.getPaddingLeft();
            int contentTop = this.getPaddingTop();
            int contentWidth = Math.max(this.getWidth() - contentLeft - this.getPaddingRight(), 0);
            int contentHeight = Math.max(this.getHeight() - contentTop - this.getPaddingBottom(), 0);
            this.layoutContent(contentLeft, contentTop, contentWidth, contentHeight);
        }

    }

    protected abstract void layoutContent(int left, int top, int width, int height);

    /**
     * Final, so subclasses draw through drawContent, which paints beneath the children inside the
     * padded box.
     */
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.mediaEntity != null) {
            int contentLeft = this.getPaddingLeft();
            int contentTop = this.getPaddingTop();
            int contentWidth = Math.max(this.getWidth() - contentLeft - this.getPaddingRight(), 0);
            int contentHeight = Math.max(this.getHeight() - contentTop - this.getPaddingBottom(), 0);
            this.drawContent(canvas, contentLeft, contentTop, contentWidth, contentHeight);
        }

    }

    protected void drawContent(Canvas canvas, int contentLeft, int contentTop, int contentWidth, int contentHeight) {
    }

    /**
     * Runs after the children are drawn, so drawOverlay and then the focus ring appear on top of
     * them.
     */
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (this.mediaEntity != null) {
            int width = this.getWidth();
            int height = this.getHeight();
            int contentLeft = this.getPaddingLeft();
            int contentTop = this.getPaddingTop();
            int contentWidth = Math.max(width - contentLeft - this.getPaddingRight(), 0);
            int contentHeight = Math.max(height - contentTop - this.getPaddingBottom(), 0);
            this.drawOverlay(canvas, contentLeft, contentTop, contentWidth, contentHeight);
            // The focus ring spans the whole view, padding included, unlike the overlay.
            this.drawFocusRing(canvas, 0, 0, width, height);
        }

    }

    protected void drawOverlay(Canvas canvas, int contentLeft, int contentTop, int contentWidth, int contentHeight) {
    }

    /**
     * The enabled-focused state is set before drawing so that a state-dependent drawable shows its
     * focused look.
     */
    protected void drawFocusRing(Canvas canvas, int left, int top, int right, int bottom) {
        if (this.focusRing != null && this.isFocused()) {
            this.focusRing.setBounds(left, top, right, bottom);
            this.focusRing.setState(ENABLED_FOCUSED_STATE_SET);
            this.focusRing.draw(canvas);
        }

    }

    /**
     * Only a change between landscape and other orientations triggers a new layout; other
     * configuration changes leave the layout alone.
     */
    protected void onConfigurationChanged(Configuration newConfig) {
        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape != this.landscape) {
            this.landscape = landscape;
            this.requestLayout();
        }

        super.onConfigurationChanged(newConfig);
    }

    protected final boolean isLandscape() {
        return this.landscape;
    }
}
