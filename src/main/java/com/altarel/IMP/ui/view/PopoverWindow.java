/*
 * Shows a content view in a separate application panel window beside an anchor view. It either
 * pins a point of the content to a point of the anchor (showAligned) or places the content on one
 * side of the anchor with an arrow pointing back (showWithArrow). Each show call stores offsets
 * and gravity, puts the content into the inner PopoverContainer, computes a screen rectangle into
 * layoutRect and adds the container through the WindowManager under the anchor's window token.
 * While shown, anchor layout changes recompute that rectangle. Anchor detachment, outside touches
 * or the back key call dismiss, which removes the window and listeners and notifies the
 * OnDismissListener.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.content.ContextCompat;

import com.altarel.RealTimesSDK.R;

import java.lang.ref.WeakReference;
import java.util.HashSet;

/**
 * The layout and attach-state callbacks are registered on the anchor in addToWindow and removed in
 * dismiss, so they only arrive while the popover is shown.
 */
public class PopoverWindow implements View.OnAttachStateChangeListener, View.OnLayoutChangeListener {
    /**
     * Shared by all instances: it holds each container from the moment addToWindow adds it until
     * dismiss removes it, and getAttachedContainers hands out this same set.
     */
    private static final HashSet<ViewGroup> attachedContainers;
    private PopoverContainer container;
    private WindowManager windowManager;
    /**
     * Weak reference to the view the popover is positioned against, set by each show call and
     * cleared by dismiss; getAnchor returns null once it is cleared or collected.
     */
    private WeakReference<View> anchorRef;
    /**
     * View installed as the container's child by the show calls and by setAnchorAndTag; while it
     * is null, both show calls return without doing anything.
     */
    private View anchorView;
    private Context context;
    /**
     * True from addToWindow until dismiss; it blocks a second show and makes dismiss a no-op when
     * hidden.
     */
    private boolean showing;
    /**
     * Token of the anchor's window, kept so updateLayout can rebuild the layout params without
     * asking the anchor again.
     */
    private IBinder windowToken;
    private OnDismissListener dismissListener;
    /**
     * When true, a touch-down outside the container's bounds is consumed without dismissing;
     * ACTION_OUTSIDE events dismiss either way.
     */
    private boolean outsideTouchable;
    /**
     * When true, the container swallows every back key event, so the back key never dismisses the
     * popover.
     */
    private boolean consumeBackKey;
    /**
     * Insets in pixels from the visible display frame that the popover keeps; computeBounds drops
     * an inset on a side where the anchor itself reaches into it. All four default to 24dp.
     */
    private int marginTop;
    private int marginRight;
    private int marginBottom;
    private int marginLeft;
    /**
     * Used in place of a dropped margin; 0dp by default, so the popover may then reach the frame's
     * edge.
     */
    private int arrowOverlap;
    /**
     * Extra amount, 48dp by default, cut from the bottom or right of an aligned rectangle after
     * clampRect had to shrink it.
     */
    private int arrowSize;
    /**
     * 0 selects computeAlignedRect and any other value selects computeArrowRect; set by the show
     * calls.
     */
    private int layoutMode;
    /**
     * Last computed window rectangle in screen pixels; computeLayoutRect replaces it with a new
     * object rather than changing it.
     */
    private Rect layoutRect;
    /**
     * Candidate arrow sides in trial order, built by showWithArrow and cleared by dismiss.
     */
    private byte[] arrowSides;
    private int xOffset;
    private int yOffset;
    private int animationStyle;
    /**
     * Its horizontal and vertical parts pick the anchor point and, in aligned mode, the matching
     * content point.
     */
    private int anchorGravity;
    /**
     * Tag of a view inside the content whose gravity point is used, or null to use the content
     * view itself.
     */
    private Object anchorTag;

    static {
        attachedContainers = new HashSet<ViewGroup>(2);
    }

    /**
     * Starts hidden with no content, anchor or arrow drawable; by default, outside touches and the
     * back key both dismiss.
     */
    public PopoverWindow(Context context) {
        outsideTouchable = false;
        consumeBackKey = false;
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        container = new PopoverContainer(context);
        // The background drawable's padding becomes the container padding that onMeasure, onLayout
        // and onDraw rely on.
        container.setBackgroundResource(R.drawable.popover_white);
        // All sizes are converted from dp with the current density; at density 2.0, for example,
        // the margins become 48px and arrowSize 96px.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, dm);
        marginRight = marginTop = marginBottom = marginLeft;
        arrowSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, dm);
        arrowOverlap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, dm);
        layoutRect = new Rect();
    }

    /**
     * Returns the live shared set, not a copy, so changes made by callers affect what addToWindow
     * and dismiss track.
     */
    public static HashSet<ViewGroup> getAttachedContainers() {
        return attachedContainers;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Values are pixels; computeBounds reads them at the next layout computation, so a popover
     * already shown does not move until it is recomputed.
     */
    public void setMargins(int left, int top, int right, int bottom) {
        marginLeft = left;
        marginTop = top;
        marginRight = right;
        marginBottom = bottom;
    }

    public void setOutsideTouchable(boolean outsideTouchable) {
        this.outsideTouchable = outsideTouchable;
    }

    public void setConsumeBackKey(boolean consumeBackKey) {
        this.consumeBackKey = consumeBackKey;
    }

    /**
     * Applied through createLayoutParams, so it only affects windows added or updated after the
     * call.
     */
    public void setAnimationStyle(int resId) {
        animationStyle = resId;
    }

    public void setBackground(int resId) {
        container.setBackgroundResource(resId);
    }

    /**
     * Without a call here the container has no arrow drawable and onDraw draws nothing.
     */
    public void setArrowDrawable(int resId) {
        container.setArrowResource(resId);
    }

    public void setAnchor(View anchor) {
        // Keeps whatever tag is currently stored.
        setAnchorAndTag(anchor, anchorTag);
    }

    public void setAnchorAndTag(View anchor, Object tag) {
        // Re-layout happens only while shown, and only when the tag changed or the content view
        // was swapped; when hidden, a new view is just stored and installed by the next show call.
        boolean layoutChanged = false;
        if (anchorTag != tag) {
            anchorTag = tag;
            layoutChanged = true;
        }
        if (anchorView != anchor) {
            anchorView = anchor;
            if (showing) {
                // Swapping the child invalidates the previous measurement, so the rectangle must
                // be recomputed below.
                container.setContentView(anchor);
                layoutChanged = true;
            }
        }
        if (layoutChanged && showing) {
            updateLayout();
        }
    }

    public void setDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Shows the popover window with the specified alignment of the anchor view and an offset.
     *
     * @param anchorView the view on which to pin the popup window.
     * @param xOffset A horizontal offset from the anchor.
     * @param yOffset A vertical offset from the anchor.
     * @param gravity Gravity for aligning the window to anchor.
     * @param alignmentTag Optional tag of a content child used for altering the alignment point.
     */
    public void showAligned(View anchorView, int xOffset, int yOffset, int gravity, Object alignmentTag) {
        // A null anchor is a caller error, whereas a missing content view or an already shown
        // popover silently does nothing.
        if (anchorView == null) {
            throw new IllegalArgumentException();
        }

        if (isShowing() || this.anchorView == null) {
            return;
        }

        // Must come before computeLayoutRect, which reads the anchor through getAnchor.
        setAnchorRef(anchorView);

        this.xOffset = xOffset;
        this.yOffset = yOffset;
        anchorGravity = gravity;
        // The tag passed here replaces any tag set earlier, even with null.
        anchorTag = alignmentTag;
        layoutMode = 0;

        // Aligned mode never draws an arrow.
        container.setArrowPosition(PopoverContainer.ARROW_NONE);
        container.setContentView(this.anchorView);
        // Runs after setContentView so the measurement covers the new content.
        computeLayoutRect();
        addToWindow(anchorView, layoutRect);
    }

    /**
     * Shows the popover window pointing at the specified anchor side and at an offset.
     *
     * @param anchorView the view on which to pin the popup window.
     * @param anchorSide One of the PopoverContainer ARROW_ side constants; the side tried first.
     * @param xOffset A horizontal offset from the anchor.
     * @param yOffset A vertical offset from the anchor.
     * @param gravity Gravity for finding an anchor point to base X or Y on
     */
    public void showWithArrow(View anchorView, int anchorSide, int xOffset, int yOffset, int gravity) {
        if (anchorView == null) {
            throw new IllegalArgumentException();
        }

        if (isShowing() || this.anchorView == null) {
            return;
        }

        setAnchorRef(anchorView);

        this.xOffset = xOffset;
        this.yOffset = yOffset;
        anchorGravity = gravity;
        // Unlike showAligned, the stored anchorTag is kept rather than replaced.
        layoutMode = 1;

        // Four sides are tried in order: the requested one, its opposite, then a perpendicular
        // pair. ARROW_BOTTOM (3) gives 3, 1, 0, 2, that is bottom, top, left, right; ARROW_LEFT
        // (0) gives left, right, top, bottom.
        arrowSides = new byte[4];
        arrowSides[0] = (byte) anchorSide;
        arrowSides[1] = (byte) toSideIndex(anchorSide);
        arrowSides[2] = (byte) toOrientation(anchorSide);
        arrowSides[3] = (byte) toSideIndex(arrowSides[2]);

        container.setArrowPosition(PopoverContainer.ARROW_NONE);
        container.setContentView(this.anchorView);
        computeLayoutRect();
        addToWindow(anchorView, layoutRect);
    }

    public void dismiss() {
        if (!showing) {
            return;
        }

        // Read before the finally block clears anchorRef, so the listeners can still be removed
        // from it.
        View anchor = getAnchor();
        // The finally block resets all state even if removal from the window manager throws; the
        // exception still propagates afterwards.
        try {
            attachedContainers.remove(container);
            windowManager.removeViewImmediate(container);
        } finally {
            showing = false;
            windowToken = null;
            arrowSides = null;
            // Detaching the content lets the same view be given to another parent or shown again.
            container.setContentView(null);
            if (anchor != null) {
                anchor.removeOnLayoutChangeListener(this);
                anchor.removeOnAttachStateChangeListener(this);
            }
            // The listener runs after the state is reset, so isShowing already returns false
            // inside onDismiss.
            if (dismissListener != null) {
                dismissListener.onDismiss();
            }
            anchorRef = null;
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public View getAnchor() {
        // Null when not shown, or once the anchor has been garbage-collected.
        return anchorRef != null ? anchorRef.get() : null;
    }

    // WeakReference

    private void setAnchorRef(View view) {
        // Only a weak reference is kept, so the popover itself does not keep the anchor alive.
        anchorRef = new WeakReference<View>(view);
    }

    // windowing

    private void addToWindow(View anchorView, Rect rect) {
        // The token ties the panel to the anchor's window; it is null while the anchor is not
        // attached to one.
        IBinder windowToken = anchorView.getWindowToken();
        WindowManager.LayoutParams params = createLayoutParams(windowToken, rect);

        showing = true;
        this.windowToken = windowToken;

        container.setFitsSystemWindows(false);
        // The anchor listeners added after addView keep the window placed against the anchor and
        // tear it down when the anchor leaves its window; dismiss removes both again.
        attachedContainers.add(container);
        windowManager.addView(container, params);
        anchorView.addOnLayoutChangeListener(this);
        anchorView.addOnAttachStateChangeListener(this);
    }

    private int applyWindowFlags(int oldFlags) {
        // Clearing FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCHABLE leaves the window focusable and
        // touchable, which the container needs to receive the back key and touches.
        int newFlags = oldFlags & ~(
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_SPLIT_TOUCH
        );

        // FLAG_WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE for touches elsewhere, which the
        // container turns into dismiss. FLAG_LAYOUT_IN_SCREEN and FLAG_LAYOUT_NO_LIMITS let x and
        // y be the screen coordinates computed from getVisibleScreenRect, without the system
        // keeping the window inside the screen.
        newFlags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        return newFlags;
    }

    private WindowManager.LayoutParams createLayoutParams(IBinder windowToken, Rect rect) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // With START|TOP gravity, x and y are the window's left and top edges, so the rectangle
        // maps onto the params directly.
        params.gravity = Gravity.START | Gravity.TOP;
        params.x = rect.left;
        params.y = rect.top;
        params.width = rect.width();
        params.height = rect.height();
        // Taking the pixel format from the background's opacity gives a translucent window when
        // the background has transparent parts.
        params.format = container.getBackground().getOpacity();
        params.flags = applyWindowFlags(params.flags);
        // An application panel is attached to the window that the token identifies, which is why
        // the anchor's token is required.
        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.token = windowToken;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED;
        // A title built from the hash code tells this window apart from other popovers of the same
        // app.
        params.setTitle("Popup:" + Integer.toHexString(hashCode()));
        params.windowAnimations = animationStyle;
        params.packageName = context.getPackageName();
        return params;
    }

    private void updateLayout() {
        // Reuses the token stored at show time; callers invoke this only while the container is
        // added, as updateViewLayout requires.
        computeLayoutRect();
        windowManager.updateViewLayout(container, createLayoutParams(windowToken, layoutRect));
    }

    // layout

    private void computeLayoutRect() {
        // Either computation may yield inverted edges; the checks below collapse such a rectangle
        // to zero width or height instead of passing a negative size to the window.
        Rect r = layoutMode == 0 ? computeAlignedRect() : computeArrowRect();

        // final input verification
        if (r.left > r.right) {
            r.right = r.left;
        }
        if (r.top > r.bottom) {
            r.bottom = r.top;
        }

        layoutRect = r;
    }

    private Rect computeAlignedRect() {
        View anchor = getAnchor();
        Rect displayRect = new Rect();
        Rect rect = new Rect();
        int[] arrowOffset = { 0 }; // irrelevant to this algorithm

        // compute the window bounds
        measureContentSize(rect);
        // Laying the container out at its measured size gives every content descendant a valid
        // left and top, which computeAnchorOffset sums.
        container.layout(rect.left, rect.top, rect.right, rect.bottom);

        Point anchorPointInContentRect = new Point();
        // Content-relative point that must land on the anchor point; with CENTER_HORIZONTAL, for
        // example, it is the horizontal center of the tagged child within the container.
        computeAnchorOffset(anchorTag, anchorGravity, anchorPointInContentRect);

        Rect anchorViewBounds = new Rect();
        getVisibleScreenRect(anchor, anchorViewBounds);
        // The anchor bounds are needed first because computeBounds relaxes margins on sides the
        // anchor crosses.
        computeBounds(anchor, anchorViewBounds, displayRect);

        // we compute the ideal position on the basis of the anchor point and the
        // given x/y offsets. Alignment specifies what point on the content rectangle
        // will be anchored.
        final int anchorHAlign = anchorGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        final int anchorVAlign = anchorGravity & Gravity.VERTICAL_GRAVITY_MASK;
        int x, y;

        // Any other horizontal value, including none, falls back to the left edge; the vertical
        // choice below likewise falls back to the top edge.
        if (anchorHAlign == Gravity.CENTER_HORIZONTAL) {
            x = anchorViewBounds.left + anchorViewBounds.width() / 2 + xOffset;
        } else if (anchorHAlign == Gravity.RIGHT) {
            x = anchorViewBounds.right + xOffset;
        } else {
            x = anchorViewBounds.left + xOffset;
        }

        if (anchorVAlign == Gravity.CENTER_VERTICAL) {
            y = anchorViewBounds.top + anchorViewBounds.height() / 2 + yOffset;
        } else if (anchorVAlign == Gravity.BOTTOM) {
            y = anchorViewBounds.bottom + yOffset;
        } else {
            y = anchorViewBounds.top + yOffset;
        }

        // Subtracting the content point pins it to the anchor point. Anchor bounds with left 100
        // and width 200 under CENTER_HORIZONTAL give x = 200; content 100 wide gives a content
        // point of 50, so the popover's left is 150 and both centers meet.
        x -= anchorPointInContentRect.x;
        y -= anchorPointInContentRect.y;
        rect.offsetTo(x, y);

        // The result has bit 0x01 set when the height had to be cut and 0x02 when the width had to
        // be cut; a rectangle that was only moved returns 0. The arrow offset it adjusts is not
        // used in this mode.
        final int bounds = clampRect(rect, displayRect, arrowOffset);

        // Only one extra cut of arrowSize is applied, and the vertical cut wins when both bits are
        // set.
        if ((bounds & 0x01) != 0) {
            // clipped vertically
            rect.bottom -= arrowSize;
        } else if ((bounds & 0x02) != 0) {
            // clipped horizontally
            rect.right -= arrowSize;
        }

        // Without a cut, the unconstrained measurement from the start of this method still matches
        // the window size.
        if (bounds != 0) {
            // as the content rectangle's shape is changed,
            // the content view's measurement is invalidated
            int w = rect.width();
            int h = rect.height();
            container.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        }

        return rect;
    }

    private Rect computeArrowRect() {
        View anchor = getAnchor();
        Rect displayRect = new Rect();
        Rect rect = new Rect();
        // Arrow position along the popover edge, shifted whenever the rect is moved along that edge.
        int[] pointAdjustBox = { 0 };

        // first, we need to know the bounds of the content
        measureContentSize(rect);
        container.layout(rect.left, rect.top, rect.right, rect.bottom);

        Point anchorPointInContentRect = new Point();
        computeAnchorOffset(anchorTag, anchorGravity, anchorPointInContentRect);

        // we can only anchor in the visible portion of the anchor view
        Rect anchorViewBounds = new Rect();
        getVisibleScreenRect(anchor, anchorViewBounds);
        computeBounds(anchor, anchorViewBounds, displayRect);

        Rect bestRect = new Rect();
        // bestSide starts at -1, the value of ARROW_NONE, so if no candidate reaches a positive
        // area the result is an empty rectangle with no arrow.
        int bestSide = -1, bestBounds = 0, bestArrowOffset = 0, bestArea = 0;

        // Each candidate starts from a copy of the measured rectangle at the origin. The first
        // side that fits without a cut wins at once; otherwise the cut rectangle with the largest
        // area wins.
        for (int i = 0; i < arrowSides.length; i++) {
            Rect r = new Rect(rect);

            byte arrowSide = arrowSides[i];
            int x, y;
            // Side constants name where the popover sits relative to the anchor: ARROW_LEFT puts
            // its right edge at the anchor's left edge, and ARROW_BOTTOM puts its top at the
            // anchor's bottom. The offset is applied only on this main axis.
            if (arrowSide == PopoverContainer.ARROW_LEFT) {
                x = anchorViewBounds.left - r.width() + xOffset;
                y = 0;
            } else if (arrowSide == PopoverContainer.ARROW_RIGHT) {
                x = anchorViewBounds.right + xOffset;
                y = 0;
            } else if (arrowSide == PopoverContainer.ARROW_TOP) {
                x = 0;
                y = anchorViewBounds.top - r.height() + yOffset;
            } else if (arrowSide == PopoverContainer.ARROW_BOTTOM) {
                x = 0;
                y = anchorViewBounds.bottom + yOffset;
            } else {
                x = 0;
                y = anchorViewBounds.top - r.height() + yOffset;
            }

            // Gravity aligns the cross axis and sets where the arrow sits along the popover edge.
            // CENTER_HORIZONTAL centers the popover on the anchor with the arrow at half its
            // width. RIGHT aligns right edges with the arrow at the full width. Anything else
            // aligns left edges with the arrow at 0. No offset is applied on this axis.
            if (arrowSide == PopoverContainer.ARROW_BOTTOM || arrowSide == PopoverContainer.ARROW_TOP) {
                int hAlign = anchorGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
                if (hAlign == Gravity.CENTER_HORIZONTAL) {
                    x = anchorViewBounds.left + (anchorViewBounds.width() - r.width()) / 2;
                    pointAdjustBox[0] = r.width() / 2;
                } else if (hAlign == Gravity.RIGHT) {
                    x = anchorViewBounds.right - r.width();
                    pointAdjustBox[0] = r.width();
                } else {
                    x = anchorViewBounds.left;
                    pointAdjustBox[0] = 0;
                }
            } else {
                int vAlign = anchorGravity & Gravity.VERTICAL_GRAVITY_MASK;
                if (vAlign == Gravity.CENTER_VERTICAL) {
                    y = anchorViewBounds.top + (anchorViewBounds.height() - r.height()) / 2;
                    pointAdjustBox[0] = r.height() / 2;
                } else if (vAlign == Gravity.BOTTOM) {
                    y = anchorViewBounds.bottom - r.height();
                    pointAdjustBox[0] = r.height();
                } else {
                    y = anchorViewBounds.top;
                    pointAdjustBox[0] = 0;
                }
            }

            // The copy is at the origin, so this places it at exactly (x, y).
            r.offset(x, y);

            int oldLeft = r.left, oldTop = r.top;
            // Consider a 300px-wide popover with its arrow at 150, placed at x = -50 with a
            // display left of 24. clampRect moves it right by 74 and lowers the offset to 76,
            // which still points at the anchor center at screen x 100.
            int bounds = clampRect(r, displayRect, pointAdjustBox);
            // Only moves along the arrow's edge affect its offset; undo the cross-axis move.
            if (arrowSide == PopoverContainer.ARROW_BOTTOM || arrowSide == PopoverContainer.ARROW_TOP) {
                pointAdjustBox[0] += r.top - oldTop;
            } else {
                pointAdjustBox[0] += r.left - oldLeft;
            }
            // A rectangle that was only slid, not cut, is accepted, and the remaining sides are
            // not tried.
            if (bounds == 0) {
                container.setArrowPosition(arrowSide);
                container.setArrowOffset(pointAdjustBox[0]);
                return r;
            }

            // Only a strictly larger area replaces the best, so among equal areas the earlier side
            // in arrowSides is kept.
            int area = r.width() * r.height();
            if (area > bestArea) {
                bestSide = arrowSide;
                bestBounds = bounds;
                bestArrowOffset = pointAdjustBox[0];
                bestArea = area;
                bestRect.set(r);
            }
        }

        // The content is re-measured against the room left for it, so it can wrap to the cut size;
        // bestRect is then resized to the new measurement.
        if (bestBounds != 0) {
            int w = 0, h = 0;
            if ((bestBounds & 0x02) != 0) {
                // clipped horizontally: use the clamped width
                w = View.MeasureSpec.makeMeasureSpec(bestRect.width(), View.MeasureSpec.EXACTLY);
            } else {
                // On an axis without a cut, the limit is AT_MOST the room on the popover's side of
                // the anchor. To the left, it runs from the frame's left edge to the popover's
                // right edge; to the right, from its left edge to the frame's right edge.
                // Otherwise the full frame width is used.
                if (bestSide == PopoverContainer.ARROW_LEFT) {
                    w = bestRect.right - displayRect.left;
                } else if (bestSide == PopoverContainer.ARROW_RIGHT) {
                    w = displayRect.right - bestRect.left;
                } else {
                    w = displayRect.right - displayRect.left;
                }
                w = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST);
            }
            if ((bestBounds & 0x01) != 0) {
                h = View.MeasureSpec.makeMeasureSpec(bestRect.height(), View.MeasureSpec.EXACTLY);
            } else {
                // Below the anchor the popover may reach the frame's bottom, above it the frame's
                // top, and to the left or right of it the full frame height.
                if (bestSide == PopoverContainer.ARROW_BOTTOM) {
                    h = displayRect.bottom - bestRect.top;
                } else if (bestSide == PopoverContainer.ARROW_TOP) {
                    h = bestRect.bottom - displayRect.top;
                } else {
                    h = displayRect.bottom - displayRect.top;
                }
                h = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.AT_MOST);
            }
            container.measure(w, h);
            // The left and top edges stay put; the size comes from the new measurement, which
            // under AT_MOST may differ from the clamped size.
            bestRect.right = bestRect.left + container.getMeasuredWidth();
            bestRect.bottom = bestRect.top + container.getMeasuredHeight();
        }

        // Reached only when no side fitted uncut, so the arrow follows the fallback side, or
        // ARROW_NONE.
        container.setArrowPosition(bestSide);
        container.setArrowOffset(bestArrowOffset);
        return bestRect;
    }

    private int clampRect(Rect rect, Rect bounds, int[] point) {
        // The rectangle is shifted first and cut only if it is still too large, so an oversized
        // one ends up aligned to the top or left bound. point[0] moves opposite to each shift. For
        // bounds 24..1000 and a 1200px-tall rectangle at top 0, it moves up 200, then down 224,
        // then its bottom is cut to 1000; the result is 0x01 and point changed by -24.
        int k = 0;

        // adjust the rectangle to stay on-screen
        // the arrow offset is adjusted by the same amount
        if (rect.bottom > bounds.bottom) {
            int adj = rect.bottom - bounds.bottom;
            rect.offset(0, -adj);
            point[0] += adj;
        }

        if (rect.top < bounds.top) {
            int adj = bounds.top - rect.top;
            rect.offset(0, adj);
            point[0] -= adj;
        }

        if (rect.bottom > bounds.bottom) {
            rect.bottom = bounds.bottom; // 1
            k |= 0x0001;
        }

        if (rect.right > bounds.right) {
            int adj = rect.right - bounds.right;
            rect.offset(-adj, 0);
            point[0] += adj;
        }

        if (rect.left < bounds.left) {
            int adj = bounds.left - rect.left;
            rect.offset(adj, 0);
            point[0] -= adj;
        }

        if (rect.right > bounds.right) {
            rect.right = bounds.right; // 2
            k |= 0x0002;
        }

        return k;
    }

    /**
     * Computes the size of the currently configured content view
     *
     * @param size output value
     */
    private void measureContentSize(Rect size) {
        // UNSPECIFIED lets the content report its natural size, the starting point before any
        // clamping; the result is placed at the origin.
        container.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int w = container.getMeasuredWidth();
        int h = container.getMeasuredHeight();
        size.top = 0;
        size.left = 0;
        size.right = size.left + w;
        size.bottom = size.top + h;
    }

    private void computeAnchorOffset(Object anchorTag, int gravity, Point anchor) {
        View anchorChild;
        // findViewWithTag also matches the content view itself; the matched view must lie inside
        // the content so the walk below reaches the container.
        if (anchorTag != null) {
            anchorChild = anchorView.findViewWithTag(anchorTag);
        } else {
            anchorChild = anchorView;
        }
        // Result is the gravity point in container coordinates. A 40x20 child at left 10, top 30,
        // inside content placed at padding 8, 8, gives (20+10+8, 10+30+8) = (38, 48) under CENTER.
        int x = 0, y = 0;
        int hAlign = gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (hAlign == Gravity.CENTER_HORIZONTAL) {
            x = anchorChild.getWidth() / 2;
        } else if (hAlign == Gravity.RIGHT) {
            x = anchorChild.getWidth();
        }
        int vAlign = gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if (vAlign == Gravity.CENTER_VERTICAL) {
            y = anchorChild.getHeight() / 2;
        } else if (vAlign == Gravity.BOTTOM) {
            y = anchorChild.getHeight();
        }

        View child = anchorChild;
        // The container was just laid out at the origin, so summing each level's left and top
        // yields container coordinates.
        while (child != container) {
            View parent = (View) child.getParent();
            x += child.getLeft();
            y += child.getTop();
            child = parent;
        }
        anchor.x = x;
        anchor.y = y;
    }

    /**
     * Computes the visible portion of an anchor view.
     *
     * @param anchorView the view
     * @param screenBounds output value
     */
    private void getVisibleScreenRect(View anchorView, Rect screenBounds) {
        // this call clips out the parts that are out of view
        anchorView.getGlobalVisibleRect(screenBounds);

        // offset by the on-screen location of the root view
        View root = anchorView.getRootView();
        // getGlobalVisibleRect reports root-view coordinates; adding the root's screen position
        // turns them into the screen coordinates the layout params use.
        int[] loc = new int[2];
        root.getLocationOnScreen(loc);
        screenBounds.offset(loc[0], loc[1]);
    }

    private void computeBounds(View anchor, Rect anchorRect, Rect boundsRect) {
        // Starts from the window's visible display frame, the area not covered by system
        // decorations, and insets it by the margins.
        anchor.getWindowVisibleDisplayFrame(boundsRect);
        boundsRect.top += marginTop;
        boundsRect.left += marginLeft;
        boundsRect.bottom -= marginBottom;
        boundsRect.right -= marginRight;

        // A margin is given up on any side where the anchor reaches past it, so the popover can
        // still sit next to an anchor near the frame edge. A frame top of 0 with marginTop 24
        // gives 24, and an anchor top of 10 brings it back to 0 plus arrowOverlap.
        if (boundsRect.top > anchorRect.top) {
            boundsRect.top = boundsRect.top - marginTop + arrowOverlap;
        }
        if (boundsRect.left > anchorRect.left) {
            boundsRect.left = boundsRect.left - marginLeft + arrowOverlap;
        }
        if (boundsRect.right < anchorRect.right) {
            boundsRect.right = boundsRect.right + marginRight - arrowOverlap;
        }
        if (boundsRect.bottom < anchorRect.bottom) {
            boundsRect.bottom = boundsRect.bottom + marginBottom - arrowOverlap;
        }
        // margins may enforce zero dimensions and reversal of coordinates
        if (boundsRect.bottom < boundsRect.top) {
            boundsRect.bottom = boundsRect.top;
        }
        if (boundsRect.right < boundsRect.left) {
            boundsRect.right = boundsRect.left;
        }
    }

    /**
     * Registered only while shown, so each anchor layout change reported here repositions the live
     * window.
     */
    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (v == getAnchor()) {
            updateLayout();
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) { }

    /**
     * Dismisses when the anchor leaves its window, so the popover does not remain after its anchor
     * is gone.
     */
    @Override
    public void onViewDetachedFromWindow(View v) {
        if (v == getAnchor()) {
            dismiss();
        }
    }

    // returns the side opposite to the given one
    private int toSideIndex(int side) {
        // Mapping: BOTTOM (3) to TOP (1), RIGHT (2) to LEFT (0), LEFT (0) to RIGHT (2), and TOP or
        // any other value to BOTTOM (3).
        int sideIndex = 0;
        switch (side) {
        case PopoverContainer.ARROW_BOTTOM:
            sideIndex = 1;
            break;
        case PopoverContainer.ARROW_RIGHT:
            sideIndex = 0;
            break;
        case PopoverContainer.ARROW_LEFT:
            sideIndex = 2;
            break;
        case PopoverContainer.ARROW_TOP:
        default:
            sideIndex = 3;
        }
        return sideIndex;
    }

    // returns a side perpendicular to the given one
    private int toOrientation(int side) {
        // TOP and BOTTOM yield LEFT; every other value, including LEFT and RIGHT, yields TOP.
        int orientation = PopoverContainer.ARROW_LEFT;
        if (side != PopoverContainer.ARROW_TOP && side != PopoverContainer.ARROW_BOTTOM) {
            orientation = PopoverContainer.ARROW_TOP;
        }
        return orientation;
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * Inner class, not static: it reads outsideTouchable and consumeBackKey and calls the outer
     * dismiss. It holds one content child, sized to that child plus padding, and draws the arrow
     * on the edge that faces the anchor.
     */
    private class PopoverContainer extends ViewGroup {
        // side of the anchor on which the popover is placed
        static final int ARROW_NONE = -1;
        static final int ARROW_LEFT = 0;
        static final int ARROW_TOP = 1;
        static final int ARROW_RIGHT = 2;
        static final int ARROW_BOTTOM = 3;
        /**
         * Extra gap, 2dp, kept between the arrow and the padded corners.
         */
        private int arrowPadding;
        private View anchorChild;
        private Drawable arrowDrawable;
        private int arrowPosition;
        /**
         * Arrow center along its edge, in container pixels from the left or top; onDraw clamps it
         * inside the padded edge.
         */
        private int arrowOffset;

        public PopoverContainer(Context context) {
            super(context);
            setBackgroundResource(R.drawable.popover_white);
            arrowPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        }

        // popup view management

        public void setContentView(View content) {
            // Setting the same view again does nothing; a different view or null first removes the
            // old child.
            if (anchorChild != content) {
                if (anchorChild != null) {
                    removeView(anchorChild);
                }
                anchorChild = content;
                if (anchorChild != null) {
                    addView(anchorChild);
                }
            }
        }

        public void setArrowResource(int resId) {
            arrowDrawable = ContextCompat.getDrawable(getContext(), resId);
            // A ViewGroup only calls onDraw when willNotDraw is false, so drawing is enabled
            // exactly when an arrow drawable exists.
            setWillNotDraw(arrowDrawable == null);
            invalidate();
        }

        public void setArrowPosition(int position) {
            if (arrowPosition != position) {
                arrowPosition = position;
                invalidate();
            }
        }

        public void setArrowOffset(int position) {
            if (arrowOffset != position) {
                arrowOffset = position;
                invalidate();
            }
        }

        // Accessibility

        @Override
        public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
            super.onInitializeAccessibilityEvent(event);
            // Accessibility services are given the class name of FixedAspectRatioLayout instead of
            // this private class.
            event.setClassName(FixedAspectRatioLayout.class.getName());
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(
            AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName(FixedAspectRatioLayout.class.getName());
        }

        @Override
        protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
            // Children added without params get WRAP_CONTENT on both axes, which onMeasure turns
            // into child specs.
            return new ViewGroup.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        }

        // layout & drawing

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // Measures the child within the specs minus padding and reports child plus padding,
            // resolved against the specs; with no child, 0x0 is resolved. The child's too-small
            // state is passed on for both axes, shifted for height as resolveSizeAndState expects.
            int w = 0, h = 0, childState = 0;
            if (anchorChild != null) {
                ViewGroup.LayoutParams lp = anchorChild.getLayoutParams();
                int hpadding = getPaddingLeft() + getPaddingRight();
                int vpadding = getPaddingTop() + getPaddingBottom();

                int childWSpec = getChildMeasureSpec(widthSpec, hpadding, lp.width);
                int childHSpec = getChildMeasureSpec(heightSpec, vpadding, lp.height);
                anchorChild.measure(childWSpec, childHSpec);
                childState = anchorChild.getMeasuredState();
                w = hpadding + anchorChild.getMeasuredWidth();
                h = vpadding + anchorChild.getMeasuredHeight();
            }

            setMeasuredDimension(
                resolveSizeAndState(w, widthSpec, childState),
                resolveSizeAndState(h, heightSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (anchorChild != null) {
                // The child keeps its measured size at the padding offset, which is the position
                // computeAnchorOffset adds up.
                int childLeft = getPaddingLeft();
                int childTop = getPaddingTop();
                int childRight = childLeft + anchorChild.getMeasuredWidth();
                int childBottom = childTop + anchorChild.getMeasuredHeight();
                anchorChild.layout(childLeft, childTop, childRight, childBottom);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Nothing is drawn without a drawable, or in aligned mode where the position is
            // ARROW_NONE.
            if (arrowDrawable == null || arrowPosition == ARROW_NONE) {
                return;
            }

            int arrowWidth = arrowDrawable.getIntrinsicWidth();
            int arrowHeight = arrowDrawable.getIntrinsicHeight();
            int halfArrowWidth = arrowWidth / 2;
            int halfArrowHeight = arrowHeight / 2;
            int arrowX = 0, arrowY = 0;
            // For top and bottom placements, x is clamped between the left and right padding plus
            // arrowPadding and half the arrow width. With padding 16, arrowPadding 2 and a 20px
            // arrow on a 200px-wide container, any offset lands in 28..172.
            if (arrowPosition == ARROW_TOP || arrowPosition == ARROW_BOTTOM) {
                int minOffset = getPaddingLeft() + arrowPadding + halfArrowWidth;
                int maxOffset = getPaddingRight() + arrowPadding + halfArrowWidth;
                arrowX = Math.max(Math.min(arrowOffset, getWidth() - maxOffset), minOffset);
                if (arrowPosition == ARROW_BOTTOM) {
                    // ARROW_BOTTOM puts the popover below the anchor, so the arrow is centered
                    // half its height above the top content edge.
                    arrowY = getPaddingTop() - halfArrowHeight;
                } else {
                    // ARROW_TOP puts the popover above the anchor, so the arrow is centered half
                    // its height below the bottom content edge.
                    arrowY = getHeight() - getPaddingBottom() + halfArrowHeight;
                }
            } else {
                int minOffset = getPaddingTop() + arrowPadding + halfArrowHeight;
                int maxOffset = getPaddingBottom() + arrowPadding + halfArrowHeight;
                arrowY = Math.max(Math.min(arrowOffset, getHeight() - maxOffset), minOffset);
                if (arrowPosition == ARROW_RIGHT) {
                    // ARROW_RIGHT puts the popover right of the anchor, so the arrow goes on the
                    // left edge; ARROW_LEFT uses the right edge.
                    arrowX = getPaddingLeft() - halfArrowWidth;
                } else {
                    arrowX = getWidth() - getPaddingRight() + halfArrowWidth;
                }
            }
            // Each case sets bounds centered on (arrowX, arrowY) and rotates the canvas about that
            // point, so the drawable turns in place. It is unrotated for ARROW_BOTTOM, turned 90
            // degrees for RIGHT, 180 for TOP and 270 for LEFT; restore undoes the rotation.
            canvas.save();
            switch (arrowPosition) {
            case ARROW_LEFT: {
                int x = arrowX - halfArrowWidth;
                int y = arrowY - halfArrowHeight;
                canvas.rotate(270, arrowX, arrowY);
                arrowDrawable.setBounds(x, y, x + arrowWidth, y + arrowHeight);
                arrowDrawable.draw(canvas);
                break;
            }
            case ARROW_TOP: {
                int x = arrowX - halfArrowWidth;
                int y = arrowY - halfArrowHeight;
                canvas.rotate(180, arrowX, arrowY);
                arrowDrawable.setBounds(x, y, x + arrowWidth, y + arrowHeight);
                arrowDrawable.draw(canvas);
                break;
            }
            case ARROW_RIGHT: {
                int x = arrowX - halfArrowWidth;
                int y = arrowY - halfArrowHeight;
                canvas.rotate(90, arrowX, arrowY);
                arrowDrawable.setBounds(x, y, x + arrowWidth, y + arrowHeight);
                arrowDrawable.draw(canvas);
                break;
            }
            case ARROW_BOTTOM: {
                int x = arrowX - halfArrowWidth;
                int y = arrowY - halfArrowHeight;
                arrowDrawable.setBounds(x, y, x + arrowWidth, y + arrowHeight);
                arrowDrawable.draw(canvas);
                break;
            }
            }
            canvas.restore();
        }

        @Override
        public boolean shouldDelayChildPressedState() {
            // False lets pressed states on the content appear immediately, as this container does
            // not scroll.
            return false;
        }

        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Only the back key is handled here; every other key takes the normal dispatch path.
            if (event.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                return super.dispatchKeyEvent(event);
            }

            if (consumeBackKey) {
                return true;
            }

            // Without a dispatcher state, the down/up pair cannot be tracked, so the event is
            // passed on.
            if (getKeyDispatcherState() == null) {
                return super.dispatchKeyEvent(event);
            }

            // The first down starts tracking and is consumed. Only an up that completes that
            // tracked, uncanceled press dismisses, so a back press whose down did not reach this
            // view does not close the popover.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                KeyEvent.DispatcherState state = getKeyDispatcherState();
                if (state != null) {
                    state.startTracking(event, this);
                }
                return true;
            } else if (event.getAction() == KeyEvent.ACTION_UP) {
                KeyEvent.DispatcherState state = getKeyDispatcherState();
                if (state != null && state.isTracking(event) && !event.isCanceled()) {
                    dismiss();
                    return true;
                }
            }
            return super.dispatchKeyEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Coordinates are relative to the container, so anything outside 0..width or 0..height
            // lies outside it.
            final int x = (int) event.getX();
            final int y = (int) event.getY();

            // A down outside the bounds is always consumed, and it dismisses only when
            // outsideTouchable is false. ACTION_OUTSIDE, delivered through
            // FLAG_WATCH_OUTSIDE_TOUCH, dismisses regardless of outsideTouchable.
            if ((event.getAction() == MotionEvent.ACTION_DOWN)
                && ((x < 0) || (x >= getWidth()) || (y < 0) || (y >= getHeight()))) {
                if (!outsideTouchable) {
                    dismiss();
                }
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                dismiss();
                return true;
            } else {
                return super.onTouchEvent(event);
            }
        }

        @Override
        public void sendAccessibilityEvent(int eventType) {
            // When there is content, accessibility events are sent from the content child, so they
            // describe the content.
            if (anchorChild != null) {
                anchorChild.sendAccessibilityEvent(eventType);
            } else {
                super.sendAccessibilityEvent(eventType);
            }
        }
    }
}
