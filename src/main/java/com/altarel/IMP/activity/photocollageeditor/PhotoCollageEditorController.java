/*
 * Edits a photo collage on screen: cells can be panned, zoomed and swapped by long-press dragging,
 * and sticker overlays can be dragged, pinched, rotated, or dropped off the collage to delete
 * them. The controller is both data source and delegate for PhotoCollageView, and it writes each
 * zoom, focus and swap back into its own copy of the collage, marking it through setPendingSave.
 * Raw touches from the overlay editor are buffered until a short delay or a second finger decides
 * whether the single-finger detector or the scale and rotation detectors receive them. Accepted
 * layout, border and sticker pickers update the collage, and on dismiss a modified collage is
 * reconciled into the media library. setCollage must run before the content view is created,
 * because view creation reads the collage subtype.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.device.RealTimesSession;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.DecodedImage;
import com.altarel.IMP.imagemanager.ImageCallback;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.imagemanager.ImageRequest;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.Story;
import com.altarel.IMP.stickers.CloudStickersManager;
import com.altarel.IMP.ui.action.SelectionActions;
import com.altarel.IMP.ui.application.ActivityScanCoordinator;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.IMP.ui.menu.Menu;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.ToastHelper;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.AlertViewController;
import com.altarel.IMP.ui.viewcontroller.ViewUtils;
import com.altarel.RealTimesSDK.R;
import com.altarel.realtimes.PhotoCollageViewer;
import com.altarel.realtimes.Sticker;
import com.altarel.util.Logger;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.NotificationCenter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class PhotoCollageEditorController extends ViewController implements
        GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener,
        View.OnClickListener,
        View.OnTouchListener,
        ViewTreeObserver.OnGlobalLayoutListener,
        PhotoCollageView.DataSource,
        PhotoCollageView.Delegate,
        RotationGestureDetector.RotationListener,
        MenuController.MenuCompletionListener
{
    /**
     * Fade time in milliseconds used each time a gesture hides the bottom bar or a finished
     * gesture shows it again.
     */
    private final static int BAR_ANIMATION_DURATION = 250;
    /**
     * Values of barAnimationState: none means no fade is running, so a show or hide request may
     * start one.
     */
    private final static int BAR_ANIMATION_NONE = 0;
    private final static int BAR_ANIMATION_SHOWING = 1;
    private final static int BAR_ANIMATION_HIDING = 2;
    /**
     * Delay in milliseconds after ACTION_DOWN before buffered events go to the single-finger
     * detector; a second finger arriving sooner sends them to the scale and rotation detectors
     * instead.
     */
    private final static int LONG_PRESS_TIMEOUT = 90;
    /**
     * Preference key read with a default of true and then set to false, so the pan and zoom tip is
     * shown once.
     */
    private final static String PREF_SHOW_PAN_ZOOM_TIP = "collage.editor.first.panzoom.tip.done";
    /**
     * Values of touchMode. Each gesture starts at TOUCH_NONE, and the first scroll, tap or scale
     * claims it, so a scale cannot begin once a scroll has claimed the gesture.
     */
    private final static int TOUCH_NONE = 0;
    private final static int TOUCH_SCROLL = 1;
    private final static int TOUCH_TAP = 2;
    private final static int TOUCH_SCALE = 3;

    private View bottomBar;
    private ImageButton overflowButton;
    private PhotoCollageOverlayEditorView overlayEditor;
    private PhotoCollageView collageView;
    private View contentView;
    private PhotoCollage collage;
    /**
     * Single-finger detector for taps, double taps, scrolls, flings and long presses; it is the
     * active handler unless a second finger goes down early.
     */
    private CollageGestureDetector longPressDetector;
    private RotationGestureDetector rotationDetector;
    private ZoomGestureDetector quickScaleDetector;
    /**
     * Detectors that receive live touch events once dispatchPendingTouches has picked them; while
     * activeHandler is null, events are buffered in pendingEvents instead.
     */
    private GestureCallback activeHandler;
    private GestureCallback secondaryHandler;
    private CollageStats analytics = new CollageStats();
    /**
     * Analytics flags and counters, reported together in onHidden.
     */
    private boolean cellsReordered;
    /**
     * Set only by edits made while the view exists; willDismiss saves to the library only when
     * this is true.
     */
    private boolean modified;
    private int addedPhotoCount;
    private int removedPhotoCount;
    /**
     * True when any collage item is not on the cast device; sharing and saving then check the
     * network first.
     */
    private boolean hasMissingPhotos;

    /*
     * Track data about when saves occur.
     */
    private int saveCount;

    /**
     * Sets the collage for this controller.
     *
     * @param collage the collage
     */
    public void setCollage(PhotoCollage collage) {
        // Works on a new PhotoCollage built from the argument, so edits apply to the controller's
        // own collage object rather than the caller's.
        this.collage = new PhotoCollage(collage);
        // Subtypes 2 and 16 start with a pending save and 64 starts without one; any other subtype
        // is rejected here, which also keeps the switch in willDismiss from reaching its default.
        // The view does not exist yet, so setPendingSave leaves modified false.
        switch (this.collage.getGroupSubtype()) {
            case 2:
            case 16:
                setPendingSave(true);
                break;
            case 64:
                setPendingSave(false);
                break;
            default:
                throw new IllegalArgumentException();
        }
        // Stops at the first item that is not on the cast device; one missing item is enough to
        // require the network check.
        for (MediaItem item : this.collage.getItems()) {
            if (!item.isOnCastDevice()) {
                hasMissingPhotos = true;
                break;
            }
        }
        // Marks the collage dirty so the overflow menu's save-as-photo item starts enabled.
        dirty = true;
    }

    /**
     * Holds the last value passed to setPendingSave; for subtype 64 it decides whether willDismiss
     * saves.
     */
    private boolean pendingSave;
    private Handler handler;
    /**
     * Raw screen coordinates of the first finger at ACTION_DOWN; the delayed hit test and the
     * two-finger midpoint both use them.
     */
    private final Point touchDownPoint = new Point();
    /**
     * Copies made with MotionEvent.obtain while no detector is chosen; cancelPendingTouch recycles
     * them, so none may be used after it runs.
     */
    private List<MotionEvent> pendingEvents = new ArrayList<MotionEvent>(16);
    private int touchMode;
    /**
     * Index of the collage cell under the gesture, or -1 when none is hit or an overlay was hit
     * first.
     */
    private int touchedItemIndex = -1;
    /**
     * Overlay under the gesture, if any; overlay gestures take priority over cell gestures and it
     * is cleared when the gesture ends.
     */
    private PhotoCollageOverlay selectedOverlay;

    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Dark_Dialog_Fullscreen;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        // Collects views, sets up click and touch listeners and gesture detectors, orders the
        // bottom buttons by display context, and sets the analytics type from the collage subtype.
        final View view = inflater.inflate(R.layout.photo_collage_editor_layout, container, false);
        contentView = view.findViewById(R.id.content_view);
        bottomBar = view.findViewById(R.id.bottom_bar);
        view.findViewById(R.id.back_button).setOnClickListener(this);

        overflowButton = (ImageButton) view.findViewById(R.id.app_bar_overflow_button);
        overflowButton.setOnClickListener(this);
        overflowButton.setVisibility(View.GONE);

        overlayEditor = (PhotoCollageOverlayEditorView) view.findViewById(R.id.overlay_editor);
        // Every touch on the overlay editor goes through onTouch, which handles both overlays and
        // collage cells beneath them.
        overlayEditor.setOnTouchListener(this);

        collageView = (PhotoCollageView) view.findViewById(R.id.collage_view);
        collageView.setDataSource(this);
        collageView.setDelegate(this);
        // Each layout pass of the collage view calls onGlobalLayout, which keeps the overlay
        // editor's viewport on top of the collage.
        collageView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        TextView titleView = (TextView) view.findViewById(R.id.title);
        // The display context picks the title here, and below it picks the button set and the
        // toast and alert texts used when saving or sharing.
        boolean collageContext = RealTimesSession.getInstance().getCollageDisplayContext() ==
                PhotoCollageViewer.CollageDisplayContext.COLLAGE;
        titleView.setText(collageContext ?
                R.string.photo_collage_collage_context_title :
                R.string.photo_collage_stickers_context_title);

        // In COLLAGE context all three buttons are shown; otherwise the scenes button is hidden
        // and the stickers button comes before the borders button.
        Button scenesButton = (Button) view.findViewById(R.id.scenes_button);
        View bordersButton = view.findViewById(R.id.borders_button);
        View stickersButton = view.findViewById(R.id.stickers_button);

        ViewGroup buttonsPanel = (ViewGroup) view.findViewById(R.id.buttonsFrame);
        // Both buttons are detached so they can be re-added at the end of the panel in the order
        // the context needs.
        buttonsPanel.removeView(bordersButton);
        buttonsPanel.removeView(stickersButton);

        if (collageContext) {
            scenesButton.setVisibility(View.VISIBLE);
            buttonsPanel.addView(bordersButton);
            buttonsPanel.addView(stickersButton);
        } else {
            scenesButton.setVisibility(View.GONE);
            buttonsPanel.addView(stickersButton);
            buttonsPanel.addView(bordersButton);
        }

        scenesButton.setOnClickListener(this);
        bordersButton.setOnClickListener(this);
        stickersButton.setOnClickListener(this);

        ImageButton cropButton = (ImageButton) view.findViewById(R.id.crop_button);
        AppConfig config = ConfigManager.getConfig();
        cropButton.setOnClickListener(this);
        // The crop button is shown only when the configuration allows it; clicking it puts the
        // collage view into crop mode.
        cropButton.setVisibility(config.isCollageCropButtonVisible() ? View.VISIBLE : View.GONE);

        ImageButton shareButton = (ImageButton) view.findViewById(R.id.share_button);
        shareButton.setOnClickListener(this);
        shareButton.setVisibility(config.isCollageShareButtonVisible() ? View.VISIBLE : View.GONE);

        // Long press must be enabled because it starts cell dragging; quick scale is turned off on
        // the zoom detector, so only two-finger pinches scale.
        longPressDetector = new CollageGestureDetector(getContext(), this);
        longPressDetector.setIsLongpressEnabled(true);
        quickScaleDetector = new ZoomGestureDetector(getContext(), this);
        quickScaleDetector.setQuickScaleEnabled(false);
        rotationDetector = new RotationGestureDetector(this);

        view.findViewById(R.id.save_button).setOnClickListener(this);

        // The stickers manager is initialised only when stickers are enabled; onDestroyView
        // destroys it either way.
        if (config.isCollageStickersEnabled()) {
            CloudStickersManager.init(getContext());
        } else {
            // Hiding the button after it was re-added above removes it from view in both display
            // contexts.
            view.findViewById(R.id.stickers_button).setVisibility(View.GONE);
        }

        // This runs after the isCollageShareButtonVisible() check above, so a false
        // isCollageSharingEnabled() hides share even when isCollageShareButtonVisible() made it visible.
        if (!config.isCollageSharingEnabled()) {
            shareButton.setVisibility(View.GONE);
            overflowButton.setEnabled(false);
        }

        // Subtypes other than the three listed leave the analytics type at whatever reset() left.
        analytics.reset();
        switch (collage.getGroupSubtype()) {
            case Story.SUBTYPE_SUGGESTED_0:
                analytics.setType("Suggested");
                break;
            case Story.SUBTYPE_ADHOC:
                analytics.setType("Ad_Hoc");
                break;
            case Story.SUBTYPE_SAVED:
                analytics.setType("Saved");
                break;
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Removing the delayed long-press runnable first keeps it from running hitTest on an
        // overlay editor that is nulled just below.
        cancelPendingTouch();
        // Dismisses any open progress dialog so it is not left showing after the view is gone.
        hideProgress();
        collageView = null;
        overflowButton = null;
        overlayEditor = null;
        contentView = null;
        bottomBar = null;
        CloudStickersManager.destroy();
        super.onDestroyView();
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        EventTracker.getInstance().startEvent("RealTimes_Collage");
        ActivityScanCoordinator.getInstance().onEnterGallery();

        // Pause background activity while collage editor is visible
        NotificationCenter.getInstance().postNotification("app.suspend.background.activity", null, this);

        // Rebuilds the cell views and overlay layout from the collage, which may have changed
        // while the editor was hidden.
        refreshLayout();

        // Show first zoom-pan tip if necessary
        showFirstZoomTipIfNeeded();

        // Re-applied after every modal picker closes as well, and cleared again in onHidden.
        setLowProfileUi();
    }

    @Override
    protected void onHidden() {
        // Gathers every counter and flag kept during the session into a single collage event
        // before it is tracked.
        analytics.setEdit(true);
        analytics.setSavedPhoto(saveCount > 0);
        analytics.setPhotoCount(collage.getLayout().getCellCount());
        analytics.setAddPhoto(addedPhotoCount);
        analytics.setRemovePhoto(removedPhotoCount);
        analytics.setStickerCount(stickerCount);
        analytics.setStickerGroup(stickerGroupNames);
        analytics.setStickerId(stickerIds);
        analytics.setReorder(cellsReordered);
        EventTracker.getInstance().trackCollage(analytics);

        // Releases the collage view's resources while hidden; onVisible rebuilds its views through
        // refreshLayout.
        collageView.releaseResources();

        // Only the sticker count is reset here; the sticker id and group name lists keep their
        // entries.
        stickerCount = 0;
        // Resume background activity now that the collage editor is hidden
        NotificationCenter.getInstance().postNotification("app.resume.background.activity", null, this);

        ActivityScanCoordinator.getInstance().onExitGallery();
        // Clears the low-profile flag set by setLowProfileUi.
        getView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        super.onHidden();
    }
    private void setLowProfileUi() {
        // ORs the flag into the current visibility, so other system UI flags already set are kept.
        int updatedUiVisibility = getView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE;
        getView().setSystemUiVisibility(updatedUiVisibility);
    }

    @Override
    public void onGlobalLayout() {
        // The collage view's bounds are relative to its parent; ViewUtils.getRelativeRect is given
        // contentView and overlayEditor, and its result becomes the overlay editor's viewport.
        Rect rect = new Rect(collageView.getLeft(), collageView.getTop(),
                collageView.getRight(), collageView.getBottom());
        rect = ViewUtils.getRelativeRect(rect, contentView, overlayEditor);
        overlayEditor.setViewport(rect.left, rect.top, rect.right, rect.bottom);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_button) {
            if (canDismiss()) {
                dismiss();
            }
        } else if (id == R.id.share_button) {
            shareCollage();
        } else if (id == R.id.app_bar_overflow_button) {
            showOverflowMenu();
        } else if (id == R.id.scenes_button) {
            showScenesPicker();
        } else if (id == R.id.borders_button) {
            showBordersPicker();
        } else if (id == R.id.stickers_button) {
            showStickersPicker();
        } else if (id == R.id.crop_button) {
            startCrop();
        } else if (id == R.id.save_button) {
            saveAsPhoto();
        }
    }

    private void startCrop(){
        collageView.enterCropMode();
    }

    @Override
    public boolean onBackKeyPressed() {
        if (canDismiss()) {
            dismiss();
        }
        return true;
    }

    /**
     * Overlays are tested first and cells only when no overlay is hit, so a sticker over a cell
     * takes the gesture. Also records the hit overlay's rotation as the base for onRotate. Returns
     * whether anything was hit.
     */
    private boolean hitTest(int x, int y) {
        touchedItemIndex = -1;

        // Check if any items were hit.
        selectedOverlay = overlayEditor.findOverlayAt(x, y);
        // With no overlay hit the base is 0, and onRotate does nothing anyway because
        // selectedOverlay is null.
        rotationBase = selectedOverlay != null ? selectedOverlay.getRotation() : 0;

        if (selectedOverlay == null) {
            touchedItemIndex = collageView.findItemAt(x, y);
        }

        return selectedOverlay != null || touchedItemIndex != -1;
    }

    /**
     * Starts buffering with a copy of the down event and posts a runnable that, after
     * LONG_PRESS_TIMEOUT, hit-tests at the down point and replays the buffer to the single-finger
     * detector. A new Handler is created each time so cancelPendingTouch can remove everything it
     * posted.
     */
    private void scheduleLongPress(@NonNull MotionEvent event) {
        pendingEvents.clear();
        pendingEvents.add(MotionEvent.obtain(event));

        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hitTest(touchDownPoint.x, touchDownPoint.y);
                dispatchPendingTouches(false);
            }
        }, LONG_PRESS_TIMEOUT);
    }

    private void cancelPendingTouch() {
        if (handler != null) {
            // Removes the delayed runnable so it cannot dispatch a gesture that has already been
            // decided or ended.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
        // Recycled copies return to the MotionEvent pool; the list is cleared right after so none
        // is reused.
        for (MotionEvent event : pendingEvents) {
            event.recycle();
        }
        pendingEvents.clear();
    }

    /**
     * Picks the detectors for the rest of the gesture, replays the buffered copies to them in
     * arrival order, then recycles the copies. Two fingers get the zoom detector plus the rotation
     * detector; one finger gets only the single-finger detector. touchMode is reset so the
     * replayed events can claim it.
     */
    private void dispatchPendingTouches(boolean multitouch) {
        touchMode = TOUCH_NONE;
        if (multitouch) {
            activeHandler = quickScaleDetector;
            secondaryHandler = rotationDetector;
        } else {
            activeHandler = longPressDetector;
            secondaryHandler = null;
        }
        for (MotionEvent event : pendingEvents) {
            activeHandler.onTouchEvent(event);
            if (secondaryHandler != null) {
                secondaryHandler.onTouchEvent(event);
            }
        }
        cancelPendingTouch();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int curX;
        int curY;

        // Routes each event: buffer it until a handler is chosen, or send it to the chosen
        // handlers. At the end of a gesture it handles overlay deletion and restores the bottom
        // bar.
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture clears the cell selection and drops the handlers and buffer of the
                // previous one before starting a new delayed dispatch.
                collageView.clearSelection();
                touchMode = TOUCH_NONE;
                activeHandler = null;
                secondaryHandler = null;
                touchDownPoint.x = (int) event.getRawX();
                touchDownPoint.y = (int) event.getRawY();
                cancelPendingTouch();
                scheduleLongPress(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only a second finger that arrives before the delayed dispatch switches the
                // gesture to scale and rotate; once a handler is chosen, later pointers go to it
                // as they are.
                if (activeHandler == null) {
                    curX = (int) event.getRawX();
                    curY = (int) event.getRawY();
                    // The hit test uses the midpoint between the down point and this event's raw
                    // position; for example (100, 400) and (300, 600) test at (200, 500).
                    int x = (touchDownPoint.x + curX) / 2;
                    int y = (touchDownPoint.y + curY) / 2;
                    hitTest(x, y);
                    dispatchPendingTouches(true);
                }
                break;
            default:
                break;
        }
        // After a dispatch above, the current event goes straight to the new handlers, so a
        // POINTER_DOWN reaches the scale and rotation detectors as a live event.
        if (activeHandler != null) {
            activeHandler.onTouchEvent(event);
            if (secondaryHandler != null) {
                secondaryHandler.onTouchEvent(event);
            }
        } else {
            pendingEvents.add(MotionEvent.obtain(event));
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (activeHandler == null) {
                // A gesture that ends before the delay or a second finger still reaches the
                // single-finger detector, by replaying its buffered events now.
                dispatchPendingTouches(false);
            } else {
                cancelPendingTouch();
            }
            // Only a dragged overlay released with ACTION_UP can be deleted; a cancelled gesture
            // or a scaled overlay stays where it is.
            if (selectedOverlay != null && touchMode == TOUCH_SCROLL && action == MotionEvent.ACTION_UP) {
                // isOffCollage holds once the overlay is dragged off the collage, onto the delete
                // icon: lifting the finger there deletes it.
                if (overlayEditor.isOffCollage(selectedOverlay)) {
                    collage.getDecor().removeOverlay(selectedOverlay);
                    overlayEditor.onOverlayChanged(selectedOverlay);
                    setPendingSave(true);
                }
            }
            // The bar's running fade is cancelled, and the bar is faded back in unless it is
            // already fully shown.
            bottomBar.animate().cancel();
            if (!isBarVisible()) {
                showBottomBar(BAR_ANIMATION_DURATION);
            }
            // Clears the targets so the next gesture starts with no overlay or cell chosen until
            // its own hit test.
            selectedOverlay = null;
            touchedItemIndex = -1;
        }
        // Consuming every event keeps the rest of the gesture coming to this listener after
        // ACTION_DOWN.
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        // A fling moves a cell's image only when the gesture has already scrolled that cell;
        // overlays are not flung.
        if (touchMode == TOUCH_SCROLL && touchedItemIndex != -1) {
            return collageView.fling(touchedItemIndex, velocityX, velocityY);
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        int index = collageView.findItemAt(e);
        // Dragging needs at least two cells to swap with, so single-cell layouts ignore long
        // presses.
        if (index != -1 && collage.getLayout().getCellCount() > 1) {
            // Turn on dragging mode.
            selectedOverlay = null;
            startDragAt(index, e);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // An overlay drag hides the bar, raises the overlay above the others and moves it by the
        // detector's scroll distance; otherwise a hit cell is panned.
        if (selectedOverlay != null) {
            touchMode = TOUCH_SCROLL;
            if (isBarVisible()) {
                hideBottomBar(BAR_ANIMATION_DURATION);
            }
            // bringToFront returns true when the order changed, and only then does the editor
            // re-sync its view order.
            if (collage.getDecor().bringToFront(selectedOverlay)) {
                overlayEditor.syncItemOrder();
            }
            overlayEditor.moveOverlay(selectedOverlay, distanceX, distanceY);
            setPendingSave(true);
            return true;
        }
        if (touchedItemIndex != -1) {
            touchMode = TOUCH_SCROLL;
            analytics.setPanZoom(true);
            return collageView.scrollItem(touchedItemIndex, distanceX, distanceY);
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        // Do nothing.
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap on an overlay that has not yet scrolled or scaled claims the gesture as a tap and
        // raises the overlay.
        if (selectedOverlay != null && touchMode == TOUCH_NONE) {
            touchMode = TOUCH_TAP;
            if (collage.getDecor().bringToFront(selectedOverlay)) {
                overlayEditor.syncItemOrder();
            }
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (touchedItemIndex != -1) {
            // A double tap on a cell resets that cell's zoom through the collage view.
            return collageView.resetItemZoom(touchedItemIndex);
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (selectedOverlay != null) {
            if (collage.getDecor().bringToFront(selectedOverlay)) {
                overlayEditor.syncItemOrder();
            }
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Scaling may start only if no scroll, tap or scale has claimed the gesture; returning
        // false tells the detector not to continue with this scale.
        if (touchMode == TOUCH_NONE) {
            touchMode = TOUCH_SCALE;
            return true;
        }
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (touchMode == TOUCH_SCALE) {
            if (selectedOverlay != null) {
                float scale = detector.getScaleFactor();
                // Moves the factor slightly further from 1, so overlays scale a bit faster than
                // the fingers: 0.9 becomes about 0.89928 and 1.1 becomes about 1.10088.
                scale = scale < 1 ? scale / 1.0008f : scale * 1.0008f;
                if (isBarVisible()) {
                    hideBottomBar(BAR_ANIMATION_DURATION);
                }
                overlayEditor.scaleOverlay(selectedOverlay, scale);
                setPendingSave(true);
                return true;
            }
            if (touchedItemIndex != -1) {
                analytics.setPanZoom(true);
                // Cells use the raw factor and the pinch focus point, so the cell zooms about the
                // fingers.
                return collageView.scaleItem(touchedItemIndex,
                        detector.getScaleFactor(),
                        detector.getFocusX(),
                        detector.getFocusY());
            }
        }
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // Frees the gesture so another scale can begin in the same touch sequence.
        if (touchMode == TOUCH_SCALE) {
            touchMode = TOUCH_NONE;
        }
    }

    /**
     * Rotation of the selected overlay when it was hit-tested, subtracted from the detector's
     * angle in onRotate.
     */
    private float rotationBase;

    @Override
    public void onRotate(RotationGestureDetector detector) {
        if (selectedOverlay != null) {
            if (isBarVisible()) {
                hideBottomBar(BAR_ANIMATION_DURATION);
            }

            // Passes the detector's angle minus the rotation recorded at hit time, and marks the
            // collage for saving on each rotation event.
            overlayEditor.rotateOverlay(selectedOverlay, -rotationBase + detector.getAngle());
            setPendingSave(true);
        }
    }

    private boolean isBarVisible() {
        // During a fade the alpha is not exactly 1, so a bar that is still fading in or out counts
        // as not visible.
        return bottomBar.getVisibility() == View.VISIBLE && bottomBar.getAlpha() == 1;
    }

    /**
     * Shows the bottom bar.
     *
     * @param duration the animation duration in milliseconds
     */
    private void showBottomBar(long duration) {
        // A show already running is left alone; a running hide is cancelled and reversed.
        if (barAnimationState == BAR_ANIMATION_SHOWING) {
            return;
        }
        bottomBar.animate().cancel();
        barAnimationState = BAR_ANIMATION_NONE;
        if (duration > 0) {
            barAnimationState = BAR_ANIMATION_SHOWING;
            // The bar must be visible before the fade-in starts, or the alpha animation would not
            // be seen.
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.animate()
                    .alpha(1)
                    .setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            barAnimationState = BAR_ANIMATION_NONE;
                        }
                    });
        } else {
            bottomBar.setAlpha(1);
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the bottom bar.
     *
     * @param duration the animation duration in milliseconds
     */
    private void hideBottomBar(long duration) {
        // A hide already running is left alone; a running show is cancelled.
        if (barAnimationState == BAR_ANIMATION_HIDING) {
            return;
        }
        bottomBar.animate().cancel();
        barAnimationState = BAR_ANIMATION_NONE;
        if (duration > 0) {
            barAnimationState = BAR_ANIMATION_HIDING;
            bottomBar.animate()
                    .alpha(0)
                    .setDuration(duration)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            barAnimationState = BAR_ANIMATION_NONE;
                            // The bar becomes INVISIBLE only after the fade-out ends, so the fade
                            // stays visible.
                            bottomBar.setVisibility(View.INVISIBLE);
                        }
                    });
        } else {
            bottomBar.setVisibility(View.INVISIBLE);
            bottomBar.setAlpha(0);
        }
    }

    @Override
    public boolean onCellsSwapped(@NonNull PhotoCollageView collageView, int from, int to) {
        // Swaps the images of two cells. When both cells share an orientation, zoom and focus move
        // with the image; otherwise both cells reset to zoom 1 centred at 0.5, 0.5, because their
        // crops no longer match.
        PhotoCollageCell toCell = collage.getLayout().getCell(to);
        PhotoCollageCell fromCell = collage.getLayout().getCell(from);
        if (fromCell.getOrientation() == toCell.getOrientation()) {
            MediaItem mediaItem = fromCell.mediaItem;
            float zoom = fromCell.zoom;
            float focusX = fromCell.focusX;
            float focusY = fromCell.focusY;

            fromCell.mediaItem = toCell.mediaItem;
            fromCell.zoom = toCell.zoom;
            fromCell.focusX = toCell.focusX;
            fromCell.focusY = toCell.focusY;

            toCell.mediaItem = mediaItem;
            toCell.zoom = zoom;
            toCell.focusX = focusX;
            toCell.focusY = focusY;
        } else {
            MediaItem mediaItem = fromCell.mediaItem;
            fromCell.mediaItem = toCell.mediaItem;
            fromCell.zoom = 1;
            fromCell.focusX = 0.5f;
            fromCell.focusY = 0.5f;

            toCell.mediaItem = mediaItem;
            toCell.zoom = 1;
            toCell.focusX = 0.5f;
            toCell.focusY = 0.5f;
        }
        setPendingSave(true);
        cellsReordered = true;

        // Both cells are redrawn from the model just updated; returning true reports the swap as
        // handled.
        this.collageView.refreshItem(from);
        this.collageView.refreshItem(to);
        return true;
    }

    @Override
    public void onZoomChanged(@NonNull PhotoCollageView collageView, int index, float zoom) {
        // Writes the zoom from the view back into the model cell so saving and exporting see it.
        PhotoCollageCell cell = collage.getLayout().getCell(index);
        cell.zoom = zoom;
        setPendingSave(true);
    }

    @Override
    public void onCellSelected(@NonNull PhotoCollageView collageView, int selected, boolean multipleSelection) {
    }

    @Override
    public void onFocusChanged(@NonNull PhotoCollageView collageView, int index, float x, float y) {
        // Stores the new focus point in the model cell and marks the collage for saving.
        PhotoCollageCell cell = collage.getLayout().getCell(index);
        cell.focusX = x;
        cell.focusY = y;
        setPendingSave(true);
    }

    @Override
    public boolean onDrag(@NonNull PhotoCollageView collageView, int from, DragEvent event, View view) {
        return false;
    }

    @Override
    public void onAlignmentStart() {
        // Shows a spinner while the collage view aligns photos; onAlignmentEnd dismisses it.
        showProgressMessage(R.string.aligning_photos);
    }

    private void showProgressMessage(int msgid) {
        // The dialog is created once and reused until hideProgress drops it; it cannot be
        // cancelled by the back key or an outside touch.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(getString(msgid));
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    @Override
    public void onAlignmentEnd() {
        hideProgress();
    }

    private void startDragAt(int index, MotionEvent event) {
        // Hands the drag to the collage view, which reports a completed drop through
        // onCellsSwapped.
        collageView.beginDrag(index, event);
    }

    @Override
    protected void willDismiss(int result) {
        // Nothing is written to the library unless an edit happened while the view existed.
        if (!modified) {
            return;
        }
        // Subtypes 2 and 16 are saved whenever modified; 64 is saved only if the last
        // setPendingSave call was true.
        switch (collage.getGroupSubtype()) {
            case 2:
                saveCollage(2);
                break;
            case 16:
                saveCollage(16);
                break;
            case 64:
                // save only if there are pending changes
                if (pendingSave) {
                    saveCollage(64);
                }
                break;
            default:
                throw new IllegalStateException();
        }
    }

    private boolean savedToLibrary;

    /**
     * Marks the collage as saved, renews its artwork URL with the current time, replaces virtual
     * items and reconciles it into the library, then queues the artwork render. Any exception,
     * including an interrupted sleep, is logged and not rethrown.
     */
    private void saveCollage(final int mediaGroupSubType) {
        try {
            // set insertion date to now for Ad Hoc groups
            if (collage.getGroupSubtype() == Story.SUBTYPE_ADHOC) {
                collage.setLibraryInsertionDate(new Date());
            }

            collage.setGroupSubtype(Story.SUBTYPE_SAVED);
            collage.setArtworkURL(ImageManager.storyUrl(collage, System.currentTimeMillis()));
            collage.replaceVirtualItems();

            List<PhotoCollage> collages = new ArrayList<>();
            collages.add(collage);
            // The collage goes in as a one-element list, with the caller's original subtype passed
            // alongside it.
            MediaLibrary.getInstance().reconcileStories(collages, null, 16, mediaGroupSubType, 4, null);
            savedToLibrary = true;

            // enqueue rendering of the artwork
            int size = thumbnailSize();
            // The render is requested at thumbnail size, and its result is not used here.
            ImageManager.getInstance().enqueue(collage.getArtworkURL(), size, size, 2, null, new ImageCallback() {
                @Override
                public void onResult(ImageRequest imageRequest, DecodedImage decodedImage, Throwable error) {
                }
            });

            // give it some time to get enqueued
            Thread.sleep(100);
        } catch (Exception e) {
            Logger.logDebug("RP-Application", "saved failed: " + e);
        }
    }

    private int thumbnailSize() {
        int boundsInset = this.isPhone() ? 0 : getResources().getDimensionPixelSize(this.isLandscape() ? R.dimen.spvc_land_table_padding_h : R.dimen.spvc_port_table_padding_h);

        // Example: a 1200 by 800 view on a tablet with a 40-pixel inset gives 800 - 80 = 720
        // pixels; on a phone the inset is 0, so the size is 800.
        return Math.min(getView().getWidth(), getView().getHeight()) - boundsInset * 2;
    }

    private void showScenesPicker() {
        // The selector gets the collage so it can show the current layout and media.
        final PhotoCollageSelectorController selector = new PhotoCollageSelectorController();
        selector.setCollage(collage);
        selector.showModal(new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController,
                                                            int result) {
                setLowProfileUi();
                // RESULT_OK means the picker was accepted. The added and removed counts add up
                // across visits. New media is added before the new layout is installed, and
                // refreshLayout then rebuilds the views.
                if (result == RESULT_OK) {
                    analytics.setChangeLayout(selector.isProgrammaticPaging());
                    addedPhotoCount += selector.getAddedCount();
                    removedPhotoCount += selector.getRemovedCount();
                    setPendingSave(true);
                    collage.addMediaItems(selector.getMediaItems());
                    collage.setLayout(selector.getCurrentLayout());
                    refreshLayout();
                }
            }
        });
    }

    private void showBordersPicker() {
        // The border is copied before it is stored, so the layout does not share the editor's
        // border object.
        final CollageBordersEditor bordersEditor = new CollageBordersEditor();
        bordersEditor.setCollage(collage);
        bordersEditor.showModal(new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController,
                                                            int result) {
                setLowProfileUi();
                if (result == RESULT_OK) {
                    setPendingSave(true);
                    PhotoCollageBorder border = new PhotoCollageBorder(bordersEditor.getBorder());
                    collage.getLayout().setBorder(border);
                    collage.getLayout().setSpacing(bordersEditor.getBorderWidth());
                    // Both borders and layout are invalidated because the spacing may change cell
                    // geometry as well as the border drawing.
                    collageView.invalidateBorders();
                    collageView.invalidateLayout();
                    boolean isColor = PhotoCollageBorder.Type.COLOR == border.getType();
                    analytics.setBorderColor(isColor);
                    analytics.setBorderTexture(isColor ? "" : border.getTexture().getName());
                    // Thickness and width are scaled by 1600 and rounded for analytics; for
                    // example a thickness of 0.005 is reported as 8.
                    analytics.setBorderSize(Math.round(border.getThickness() * 1600));
                    analytics.setBorderRadius(Math.round(bordersEditor.getBorderWidth() * 1600));
                }
            }
        });
    }

    /**
     * The number of stickers added; used in analytics.
     */
    private int stickerCount;

    /**
     * The list of sticker group names of the sticker overlays in the collage.
     */
    private ArrayList<String> stickerGroupNames = new ArrayList<>();

    /**
     * The list of sticker IDs of the sticker overlays in the collage.
     */
    private ArrayList<Integer> stickerIds = new ArrayList<>();

    private void showStickersPicker() {
        // On acceptance the picked sticker becomes an overlay with x and y set to 0.5, a smaller
        // scale on tablets, and its id and group name are added for analytics.
        final StickerPickerController stickerPicker = new StickerPickerController();
        stickerPicker.showModal(new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController,
                                                            int result) {
                setLowProfileUi();
                if (result == RESULT_OK) {
                    setPendingSave(true);

                    Sticker sticker = stickerPicker.getSelectedSticker();
                    StickerOverlay overlay = new StickerOverlay(stickerPicker.getSelectedSticker());
                    PhotoCollageOverlayList decor = collage.getDecor();

                    if (DeviceClassifier.getInstance().isTablet()) {
                        overlay.setScaleX(.16f);
                        overlay.setScaleY(.16f);
                    } else {
                        overlay.setScaleX(0.25f);
                        overlay.setScaleY(0.25f);
                    }
                    overlay.setX(0.5f);
                    overlay.setY(0.5f);
                    decor.addOverlay(overlay);
                    // The overlay editor rebuilds its items from the decor list so the new sticker
                    // shows at once.
                    overlayEditor.refreshItems();

                    analytics.setStickerAdded(true);
                    stickerCount++;

                    stickerIds.add(sticker.getId());
                    stickerGroupNames.add(sticker.getGroupName());
                }
                // Opening the sticker selector is recorded even when the picker is cancelled.
                analytics.setStickerSelector(true);
            }
        });
    }

    private void shareCollage() {
        // Exports the collage without adding it to the library, then shares the first exported
        // item, or shows an alert if the export reports an error.
        final Runnable action = new Runnable() {
            @Override
            public void run() {
                final PhotoCollageExportDialog exportDialog = new PhotoCollageExportDialog();
                exportDialog.setCollage(collage);
                exportDialog.setSkipLibrary(true);
                exportDialog.setShowDate(true);
                exportDialog.showModal(new PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                        setLowProfileUi();
                        if (result == RESULT_OK) {
                            if (exportDialog.getError() != null) {
                                AlertViewController.show(R.string.actionmanager_errortitle_share,
                                        R.string.actionmanager_errortitle_share,
                                        R.string.ok, null);
                            } else {
                                MediaItem media = exportDialog.getFirstExportedItem();
                                SelectionActions.getInstance().shareEntity(media, new MediaActionViewController());
                            }
                        }
                    }
                });
            }
        };
        // With photos missing from the device, the network check runs first; when offline, sharing
        // happens only if the user confirms the alert.
        if (hasMissingPhotos) {
            runIfNetworkAvailable(action, RealTimesSession.getInstance().getCollageDisplayContext() == PhotoCollageViewer.CollageDisplayContext.COLLAGE ?
                    R.string.collage_missing_photos_shared : R.string.sticker_missing_photos, R.string.share);
        } else {
            action.run();
        }
    }

    private void showOverflowMenu() {
        Menu menu = Menu.newDarkMenu();
        // Save as photo is offered only after an edit since the last save and while no export is
        // running.
        menu.addItemRes(R.string.collage_editor_save_as_photo, 1).setEnabled(dirty && saveTask == null);
        MenuController controller = new MenuController(menu);
        controller.show(overflowButton, this);
    }

    @Override
    public void menuControllerDidComplete(MenuController menuController, MenuItem item, int result) {
        setLowProfileUi();
        // Any result other than 0 ends here without acting.
        if (result != 0) {
            return;
        }
        switch (item.getItemId()) {
            case 1:
                saveAsPhoto();
                break;
        }
    }

    /**
     * Exports the collage as a photo, showing progress, then adds the result to the saved photos
     * and shows a toast, or shows an alert on failure. Missing photos trigger the same network
     * check as sharing.
     */
    private void saveAsPhoto() {
        final Runnable action = new Runnable() {
            @Override
            public void run() {
                showProgressMessage(R.string.saving);
                // The exporter gets a new PhotoCollage built from the current one rather than the
                // field itself.
                PhotoCollage collage = new PhotoCollage(PhotoCollageEditorController.this.collage);
                // Clearing dirty disables the menu item until the next edit; saveCount feeds the
                // saved-photo analytics flag.
                dirty = false;
                saveCount++;
                saveTask = new PhotoCollageExporter(getActivity(), collage, 1600);
                saveTask.start(false, new PhotoCollageExporter.OnExportProgressListener() {
                    @Override
                    public void onProgress(PhotoCollageExporter collageExporter, final float progress) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Progress callbacks are moved to the UI thread; a progress of
                                // 0.423 is shown as ceil(42.3) = 43.
                                progressDialog.setProgress((int) Math.ceil(progress * 100));
                            }
                        });
                    }
                }, new PhotoCollageExporter.OnExportCompleteListener() {
                    @Override
                    public void onComplete(PhotoCollageExporter collageExporter,
                                           PhotoCollage collage, final MediaItem item,
                                           final Throwable error) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideProgress();
                                if (error == null) {
                                    // Add the item to the user saved items.
                                    RealTimesSession.getInstance().addSavedPhoto(item);
                                    int res = RealTimesSession.getInstance().getCollageDisplayContext() ==
                                            PhotoCollageViewer.CollageDisplayContext.COLLAGE ?
                                            R.string.collage_editor_save_as_photo_done_toast_collage_context :
                                            R.string.collage_editor_save_as_photo_done_toast_sticker_context;
                                    ToastHelper.showOnce(getActivity(), res);
                                } else {
                                    AlertViewController.show(R.string.collage_editor_save_as_photo,
                                            R.string.save_failed, R.string.ok, null);
                                }
                                // Clearing the task lets the overflow menu offer save as photo
                                // again after the next edit.
                                saveTask = null;
                            }
                        });
                    }
                });
            }
        };
        if (hasMissingPhotos) {
            runIfNetworkAvailable(action, RealTimesSession.getInstance().getCollageDisplayContext() == PhotoCollageViewer.CollageDisplayContext.COLLAGE ?
                    R.string.collage_missing_photos_saved : R.string.sticker_missing_photos, R.string.save);
        } else {
            action.run();
        }
    }

    /**
     * Online, the action runs at once. Offline, an alert with the given message offers the action
     * button and cancel, and only a result of 1 runs the action.
     */
    private void runIfNetworkAvailable(final Runnable action, int messageId, int buttonId) {
        if (!NetworkMonitor.getInstance().isConnected()) {
            AlertViewController.show(R.string.rt_featured_items_no_network_connection_title, getString(messageId), buttonId,
                    R.string.cancel,
                    new PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                            if (result == 1) {
                                action.run();
                            }
                        }
                    });
        } else {
            action.run();
        }
    }

    private void showFirstZoomTipIfNeeded() {
        if (AppConfig.getBoolean(PREF_SHOW_PAN_ZOOM_TIP, true)) {
            AppConfig.putBoolean(PREF_SHOW_PAN_ZOOM_TIP, false);
            ToastHelper.showOnce(getActivity(), R.string.collage_editor_first_zoom_pan_tip);
        }
    }

    /**
     * True after any edit since the last save-as-photo started; gates the overflow menu item.
     */
    private boolean dirty;
    private int barAnimationState;
    private ProgressDialog progressDialog;
    private PhotoCollageExporter saveTask;

    private void refreshLayout() {
        // Cell views are rebuilt from the data source and the overlay editor gets the collage's
        // decor list, so both reflect the current collage.
        collageView.resetViews();
        overlayEditor.setLayout(collage.getDecor());
    }

    @Override
    public int getCellCount(PhotoCollageView collageView) {
        return collage.getLayout().getCellCount();
    }

    @Override
    public PhotoCollageCell getCell(PhotoCollageView collageView, int index) {
        return collage.getLayout().getCell(index);
    }

    @Override
    @Nullable
    public List<View> getOverlayViews(@NonNull PhotoCollageView collageView) {
        return null;
    }

    @Override
    public float getSpacing(PhotoCollageView collageView) {
        return collage.getLayout().getSpacing();
    }

    @Override
    public PhotoCollageBorder getBorder(PhotoCollageView collageView) {
        return collage.getLayout().getBorder();
    }

    @Override
    public float getCornerRadius(PhotoCollageView collageView) {
        return collage.getLayout().getSpacing();
    }

    @Override
    public List<PhotoCollageOverlay> getOverlays(PhotoCollageView collageView) {
        // Overlays reach the screen through overlayEditor.setLayout in refreshLayout; this data
        // source supplies none to the collage view.
        return null;
    }

    @Override
    public void onLayoutInvalidated(@NonNull PhotoCollageView collageView) {

    }

    /**
     * Every edit goes through here with true: the collage refreshes its layout and is marked
     * dirty. modified is set only while the view exists, so calls from setCollage before view
     * creation do not force a save on dismiss.
     */
    private void setPendingSave(boolean pending) {
        pendingSave = pending;
        if (pending) {
            collage.refreshLayout();
            dirty = true;
            // Edits made once the editor is shown are saved to the library on dismiss.
            modified |= getView() != null;
        }
    }

    private boolean canDismiss() {
        return true;
    }
}
