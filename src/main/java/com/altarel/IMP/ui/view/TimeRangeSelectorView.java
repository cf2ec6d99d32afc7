/*
 * Draws a scrollable, zoomable strip of thumbnails spanning 0..maximumDuration and lets the user
 * drag a left handle, a right handle or the whole selection to pick a sub-range. Touches go from
 * onTouch into a small state machine (idle, dragging, zooming, explicit action). Delayed Handler
 * callbacks drive taps, double taps, handle expansion and the long-press zoom, and drag and
 * double-tap changes reach the delegate as started/changed/ended calls. Times map to pixels
 * through the scales set by computeLayout plus zoomFactor and scrollOffset, and hit testing,
 * dragging, auto-scroll and drawing all use that mapping. Thumbnails are requested from the
 * delegate while drawing, at most two at a time, and return through onThumbnailLoaded into a
 * time-sorted cache.
 */
package com.altarel.IMP.ui.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import androidx.collection.LongSparseArray;

import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

//  ------------------------------------------------------------------------------
//  INTERFACE
//  ------------------------------------------------------------------------------

public class TimeRangeSelectorView extends View
	implements Animator.AnimatorListener, View.OnTouchListener {

	/**
	 * Callbacks to the host. The three range calls bracket a drag or a double-tap swap. The
	 * thumbnail calls carry an opaque cookie that must be passed back unchanged to
	 * onThumbnailLoaded.
	 */
	public interface TimeRangeSelectorDelegate {
		void onTimeRangeChangeStarted(TimeRangeSelectorView sender);
		void onTimeRangeChanged(TimeRangeSelectorView sender,
				long timeRangeStart, long timeRangeStop);
		void onTimeRangeChangeEnded(TimeRangeSelectorView sender);
		void onRangeBodyTapped(TimeRangeSelectorView sender);
		void onThumbnailLoadRequested(TimeRangeSelectorView sender,
				Object cookie, long timeNanos, int requiredWidth, int requiredHeight);
		void onThumbnailLoadCancelled(TimeRangeSelectorView sender, Object cookie);
	}

	private TimeRangeSelectorDelegate delegate;
	public TimeRangeSelectorDelegate getDelegate() { return delegate; }
	public void setDelegate(TimeRangeSelectorDelegate value) { delegate = value; }

	/**
	 * Upper bound for every time in the view. Changing it forces a relayout because the pixel
	 * scale and the floater width derive from it, and a value of 0 makes onDraw draw nothing.
	 */
	private long maximumDuration;

	public long getMaximumDuration() { return maximumDuration; }

	public void setMaximumDuration(long value) {

		if (maximumDuration != value){
			maximumDuration = value;
			invalidateLayout();
		}
	}

	private long timeRangeStart;

	public long getTimeRangeStart() { return timeRangeStart; }

	public void setTimeRangeStart(long value) {

		// Clamped only into [0, maximumDuration]; order against the stop and the minimum length
		// are enforced only while dragging. The value is also kept in lastSetTimeRangeStart, which
		// the next drag saves as the range a double tap can restore.
		value = Math.max(Math.min(value, maximumDuration), 0);
		if (timeRangeStart != value) {
			lastSetTimeRangeStart = timeRangeStart = value;
			invalidate();
		}
	}

	private long timeRangeStop;

	public long getTimeRangeStop() { return timeRangeStop; }

	public void setTimeRangeStop(long value) {

		// Same clamping and bookkeeping as setTimeRangeStart, for the stop edge.
		value = Math.max(Math.min(value, maximumDuration), 0);
		if (timeRangeStop != value) {
			lastSetTimeRangeStop = timeRangeStop = value;
			invalidate();
		}
	}

	private long minimumTimeRangeDuration;

	public long getMinimumTimeRangeDuration() { return minimumTimeRangeDuration; }

	public void setMinimumTimeRangeDuration(long value) {

		// A negative value is stored as 0, which turns off the minimum-length clamp in
		// updateDraggedRange. Nothing is redrawn here.
		if (minimumTimeRangeDuration != value)
			minimumTimeRangeDuration = Math.max(value, 0);
	}

	/**
	 * -1 means no mark; onDraw draws the mark only for values of 0 or more.
	 */
	private long currentTimeMark = -1;

	public long getCurrentTimeMark() { return currentTimeMark; }

	public void setCurrentTimeMark(long value) {

		if (currentTimeMark != value) {

			// Only a strip of twice timeMarkWidth around the old and the new position is
			// invalidated. Example: width 9, old x 200, new x 260 gives dirty columns 191..209 and
			// 251..269.
			int oldX = timeToX(currentTimeMark);
			int newX = timeToX(value);
			int h = getHeight();

			invalidate(oldX - timeMarkWidth, 0, oldX + timeMarkWidth, h);

			currentTimeMark = value;
			invalidate(newX - timeMarkWidth, 0, newX + timeMarkWidth, h);
		}
	}

	/**
	 * Lifts the suspension set by hideTrimmerHandles. Animates to the full interacting radius if a
	 * side handle is being dragged right now, otherwise to the resting radius.
	 */
	public void showTrimmerHandles() {

		int value;
		if (touchState == STATE_DRAGGING &&
				(touchedHandle == HANDLE_LEFT || touchedHandle == HANDLE_RIGHT)){
			value = trimmerHandleInteractingRadius;
		} else {
			value = collapsedHandleRadius;
		}
		handlesSuspended = false;
		animateTrimmerHandleRadius(value);
	}

	public void hideTrimmerHandles() {

		// While suspended, hitTestHandle ignores the handle zones, so only the body can be
		// grabbed, and expand/collapse leave the radius untouched.
		handlesSuspended = true;
		animateTrimmerHandleRadius(0);
	}

	/**
	 * Thumbnail width is timeline height divided by this ratio, so a change alters tickInterval
	 * and needs a relayout.
	 */
	private float cellAspectRatio = 1.0f;

	public float getCellAspectRatio() { return cellAspectRatio; }

	public void setCellAspectRatio(float value) {

		if (cellAspectRatio != value) {
			cellAspectRatio = value;
			invalidateLayout();
		}
	}

	/**
	 * Kept in [1, 2] by setZoomFactorAround; multiplies the content width of the timeline.
	 */
	private float zoomFactor = 1.0f;

	public float getZoomFactor() { return zoomFactor; }

	/**
	 * Changes zoom while keeping anchorTime at the same relative spot in the viewport, by
	 * recomputing the scroll origin. An anchor outside the viewport is treated as sitting on the
	 * nearest edge.
	 */
	public void setZoomFactorAround(float value, long anchorTime) {

		if (zoomFactor != value) {

			// offset becomes the anchor's fraction of the viewport width: 0 at the left edge, 1 at
			// the right edge.
			int anchorLeft = timeToClampedX(anchorTime);
			double left, viewW, offset;

			left = viewportLeft;
			viewW = viewportRight - left;
			offset = (anchorLeft - left) / viewW;

			// The anchor also becomes focusTime, around which drawTicks lays out its strips.
			zoomFactor = Math.max(1.0f, Math.min(value, 2.0f));
			focusTime = anchorTime;
			
			// Example: viewport 100..500 (width 400) and anchor at view x 300 give fraction 0.5.
			// If the anchor's content x after zooming is 1200, the origin is 1200 - 200 = 1000,
			// and the anchor is again drawn at 1200 - 1000 + 100 = 300. setTimelineViewportOrigin
			// then clamps the origin.
			offset = timeToScaledPixels(anchorTime) - offset * viewW;

			setTimelineViewportOrigin((int)offset);
			invalidate();
		}
	}

	/**
	 * Scale values filled by computeLayout for zoom 1; the conversion helpers apply zoomFactor on
	 * top. tickInterval is the time one thumbnail width covers.
	 */
	private long focusTime;
	private double nanosPerPixel;
	private double pixelsPerNano;
	private long tickInterval;

	// thumbnails
	class ThumbnailEntry {

		public long timeNanos;
		public int zoomLevel;
		public Bitmap bitmap;

		public ThumbnailEntry(long timeNanos, int zoomLevel, Bitmap bitmap) {

			this.timeNanos = timeNanos;
			this.zoomLevel = zoomLevel;
			this.bitmap = bitmap;
		}

		/**
		 * Equality and hash use only timeNanos, so entries for the same time match regardless of
		 * zoom level or bitmap.
		 */
		public boolean equals(Object o) {
			return (o instanceof ThumbnailEntry) ?
				(((ThumbnailEntry)o).timeNanos == timeNanos) : false;
		}

		public int hashCode() {
			return (int)timeNanos;
		}
	}
	/**
	 * Requests sent to the delegate and not yet answered, keyed by time; requestThumbnail keeps at
	 * most two.
	 */
	private LongSparseArray<ThumbnailEntry> pendingThumbnails = new LongSparseArray<ThumbnailEntry>(2);
	/**
	 * Loaded thumbnails, kept in ascending timeNanos order by the ordered insert in
	 * onThumbnailLoaded. The scan in findCachedThumbnail relies on that order.
	 */
	private ArrayList<ThumbnailEntry> cachedThumbnails = new ArrayList<ThumbnailEntry>(8);
	/**
	 * Times whose load came back with a null bitmap; requestThumbnail skips them, so a failing
	 * time is not requested again on every frame.
	 */
	private Set<Long> failedLoadTimes = new HashSet<Long>(2);
	/**
	 * One-element out-parameter through which findCachedThumbnail reports the time of the entry it
	 * returned.
	 */
	private long[] loadedThumbnailTime = new long[1];

	/**
	 * cookie must be the ThumbnailEntry handed out by requestThumbnail. The request leaves the
	 * pending set first, so that time can be requested again. A non-null bitmap is then stored at
	 * its sorted position, replacing an entry with the same time. Example: with cached times 0,
	 * 2000, 6000, a load for 4000 stops the scan at 6000 and is inserted at index 2.
	 */
	public void onThumbnailLoaded(Object cookie, Bitmap bitmap) {

		ThumbnailEntry entry = (ThumbnailEntry) cookie;
		long anchorNanos;
		int i, n;

		anchorNanos = entry.timeNanos;
		i = 0;
		n = cachedThumbnails.size();
		boolean exists = false;

		pendingThumbnails.remove(anchorNanos);

		if (bitmap != null) {
			for (; i < n; ++i) {

				ThumbnailEntry e = cachedThumbnails.get(i);
				long s = e.timeNanos;

				if (s == anchorNanos) {
					exists = true;
					break;
				}

				if (s > anchorNanos) {
					break;
				}
			}

			entry.bitmap = bitmap;

			if (exists) {
				cachedThumbnails.set(i, entry);
			} else {
				cachedThumbnails.add(i, entry);
			}
		} else {
			failedLoadTimes.add(anchorNanos);
		}

		invalidate();
	}

	/**
	 * Reports every outstanding request as cancelled and forgets them all, so later draws can
	 * request again under the current layout.
	 */
	private void cancelPendingThumbnails() {

		if (delegate != null) {
			for (int i = 0, n = pendingThumbnails.size(); i < n; ++i)
				delegate.onThumbnailLoadCancelled(this, pendingThumbnails.valueAt(i));
		}
		pendingThumbnails.clear();
	}

	/**
	 * Skipped while a finger is down, for times that failed before, for times already pending, and
	 * once two requests are outstanding. Drawing calls this on every frame, so a skipped time is
	 * asked for again later.
	 */
	private void requestThumbnail(
			long timeNanos, int zoomLevel, int requiredWidth, int requiredHeight) {

		if (delegate == null)
			return;

		if (touchActive)
			return;

		if (failedLoadTimes.contains(timeNanos))
			return;

		if (pendingThumbnails.get(timeNanos, null) != null)
			return;

		// limit max requests
		if (pendingThumbnails.size() >= 2)
			return;

		ThumbnailEntry entry = new ThumbnailEntry(timeNanos, zoomLevel, null);

		pendingThumbnails.put(timeNanos, entry);
		delegate.onThumbnailLoadRequested(this, entry, timeNanos, requiredWidth, requiredHeight);
	}

	/**
	 * Returns the bitmap at exactly timeNanos, otherwise the latest entry before it. Example with
	 * cache 0, 2000, 6000: a request for 2000 hits index 1, and 3000 stops at 6000 and steps back
	 * to 2000. 7000 runs off the end and finds nothing, as does -5 which precedes everything,
	 * unless allowSubstitution is 1, in which case entry 0 stands in.
	 */
	private Bitmap findCachedThumbnail(
			long timeNanos, long[] loadedTime, int allowSubstitution) {

		Bitmap retval = null;
		int i;

		i = 0;
		int n = cachedThumbnails.size();

		for (; i < n; ++i) {
			ThumbnailEntry entry = cachedThumbnails.get(i);
			long s = entry.timeNanos;
			if (timeNanos == s) {
				break;
			}
			if (s <= timeNanos) {
				continue;
			}
			// The first entry later than the request was found: step back to the one before it, or
			// to -1 if the very first entry is already later.
			i = (i > 0) ? i - 1 : -1;
			break;
		}

		// no entry at or after the requested time
		if (i == n) {
			i = -1;
		}

		// drawThumbnailStrip passes its zoom step here, so substitution happens only at zoom step
		// 1.
		if (i == -1 && allowSubstitution == 1 && n > 0) {
			i = 0;
		}

		if (i >= 0) {
			ThumbnailEntry entry = cachedThumbnails.get(i);
			loadedTime[0] = entry.timeNanos;
			retval = entry.bitmap;
		} else {
			// Long.MIN_VALUE never equals a requested time, so the caller sees a miss and asks for
			// a load.
			loadedTime[0] = Long.MIN_VALUE;
		}

		return retval;
	}

	// resources
	private int trimmerThickness;
	/**
	 * Half the frame thickness; the frame stroke is centred this far outside the range edges.
	 */
	private int trimmerHalfThickness;
	/**
	 * Handle radius while pressed. It also sets the handle touch zone (1.5 times), the timeline
	 * inset on each side and the resting radius (0.75 times).
	 */
	private int trimmerHandleInteractingRadius;
	private int trimmerColor;
	private int timelineBackgroundColor;
	private int veilColor;

	// layout

	private boolean layoutValid;
	private boolean handlesSuspended;
	private int timelineTop;
	private int timelineBottom;
	/**
	 * View-pixel bounds of the visible timeline; content x 0 sits at viewportLeft when
	 * scrollOffset is 0.
	 */
	private int viewportLeft;
	private int viewportRight;
	private int thumbnailWidth;

	/**
	 * Resting radius; trimmerHandleRadius holds the animated value that is actually drawn.
	 */
	private int collapsedHandleRadius;
	private int trimmerHandleRadius;

	// auto-scrolling
	private int edgeScrollMargin;
	/**
	 * Speed scale for edge auto-scroll; continueAutoScroll moves a 34th of it every 30 ms.
	 */
	private int autoScrollStep;
	private Handler autoScrollHandler;

	// time floater
	private int timeFloaterTextWidth;
	private int timeFloaterTextHeight;
	private float timeFloaterCornerRadius;
	private int timeFloaterHorizontalPadding;
	private int timeFloaterVerticalPadding;
	private int timeFloaterVerticalOffset;
	private TextPaint timeFloaterPaint;
	/**
	 * Animated between 0 and 255; the floater is drawn only while this is above 0.
	 */
	private int timeFloaterAlpha;

	private int timeMarkWidth;
	private int timeMarkColor;

	/**
	 * Downward triangle with its tip at the origin; null when computeLayout finds it too small to
	 * draw.
	 */
	private Path floaterPointerPath;
	private float floaterPointerWidth;
	private float floaterPointerHeight;

	// scrolling
	private int scrollOffset;

	// animation
	private Animator trimmerHandleAnimator;
	private Animator timeFloaterAnimator;
	private Animator zoomAnimator;
	private int edgeShadeWidth;
	private GradientDrawable leftShadow;
	private GradientDrawable rightShadow;

	// touch gestures

	private long dragZoomAnchor;
	/**
	 * Distance from the finger to the grabbed edge's x at drag start. It is subtracted on every
	 * move so the edge does not jump under the finger.
	 */
	private int grabOffset;

	/**
	 * Range as last passed to the public setters, before any drag.
	 */
	private long lastSetTimeRangeStart;
	private long lastSetTimeRangeStop;
	/**
	 * previous* is the range saved at drag start, and snapshot* is the range displaced by a double
	 * tap. toggleRangeSnapshot swaps between them, guided by the two flags.
	 */
	private long previousTimeRangeStart;
	private long previousTimeRangeStop;
	private long snapshotTimeRangeStart;
	private long snapshotTimeRangeStop;
	private boolean snapshotTaken;
	private boolean snapshotRestored;

	private Handler floaterShowHandler;
	private Handler longPressHandler;
	private Handler tapHandler;
	
	/**
	 * True from down until up or cancel; thumbnail requests are held back meanwhile.
	 */
	private boolean touchActive;
	private byte touchState;
	private int touchSlop;
	/**
	 * A drag starts once x leaves touchSlop of this point; vertical movement alone never starts
	 * one.
	 */
	private int touchDownX;

	/**
	 * Taps counted inside the 250 ms window opened by the first tap.
	 */
	private byte tapCount;

	/**
	 * 0 when the touch began outside every handle zone and outside the body.
	 */
	private byte touchedHandle;

	/**
	 * STATE_EXPLICIT_ACTION marks a gesture already consumed, so the next up neither counts a tap
	 * nor ends a drag.
	 */
	private static final byte STATE_IDLE = 0;
	private static final byte STATE_DRAGGING = 1;
	private static final byte STATE_ZOOMING = 3;
	private static final byte STATE_EXPLICIT_ACTION = 2;

	private static final byte HANDLE_LEFT = 1;
	private static final byte HANDLE_RIGHT = 2;
	private static final byte HANDLE_BODY = 3;

	// drawing
	private Paint paint;
	/**
	 * Reused on every frame instead of allocating rectangles in onDraw.
	 */
	private RectF scratchRectF;
	private Rect textBounds;

	//  ------------------------------------------------------------------------------
	//  INITALIZATION
	//  ------------------------------------------------------------------------------

	public TimeRangeSelectorView(Context context) {
		this(context, null);
	}

	public TimeRangeSelectorView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Defaults are set in density-independent units and then replaced by any styled XML
	 * attributes. Derived values such as trimmerHalfThickness are computed after the attributes so
	 * that they follow them.
	 */
	public TimeRangeSelectorView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		DisplayMetrics m = getResources().getDisplayMetrics();

		textBounds = new Rect();
		scratchRectF = new RectF();

		minimumTimeRangeDuration = 3000000L;

		trimmerThickness = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 3, m);
		trimmerHandleInteractingRadius = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 12, m);
		trimmerColor = 0xffffffff;
		timelineBackgroundColor = 0xff333333;
		veilColor = 0x4c000000;

		// Rounded up rather than truncated; for example 30 dp at density 1.33 is 39.9 and becomes
		// 40.
		touchSlop = (int)Math.ceil(TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 8, m));

		edgeScrollMargin = (int)Math.ceil(TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 30, m));
		autoScrollStep = (int)Math.ceil(TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 120, m));
		edgeShadeWidth = (int)Math.ceil(TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 25, m));

		timeFloaterCornerRadius = TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 2, m);
		timeFloaterHorizontalPadding = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 5, m);
		timeFloaterVerticalPadding = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 5, m);
		timeFloaterVerticalOffset = (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 10, m);

		timeFloaterPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG |
			TextPaint.DITHER_FLAG);
		timeFloaterPaint.setTextSize(TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP, 15, m));
		timeFloaterPaint.setColor(0xff666666);

		timeMarkWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, m);
		timeMarkColor = 0xffdddddd;

		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

		if (attrs != null) {

			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.TimeRangeSelectorView);

			// finally recycles the TypedArray even if a lookup throws.
			try {
				trimmerThickness = a.getDimensionPixelSize(R.styleable.TimeRangeSelectorView_trimmerThickness,
						trimmerThickness);
				trimmerHandleInteractingRadius = a.getDimensionPixelSize(R.styleable.TimeRangeSelectorView_trimmerHandleInteractingRadius,
						trimmerHandleInteractingRadius);
				trimmerColor = a.getColor(R.styleable.TimeRangeSelectorView_trimmerColor,
						trimmerColor);
				timelineBackgroundColor = a.getColor(R.styleable.TimeRangeSelectorView_timelineBackgroundColor,
						timelineBackgroundColor);
				veilColor = a.getColor(R.styleable.TimeRangeSelectorView_veilColor,
						veilColor);

				// Corner radius and text size pass through int because getDimensionPixelSize takes
				// and returns whole pixels.
				timeFloaterCornerRadius = a.getDimensionPixelSize(R.styleable.TimeRangeSelectorView_timeFloaterCornerRadius,
						(int)timeFloaterCornerRadius);
				timeFloaterHorizontalPadding = a.getDimensionPixelSize(R.styleable.TimeRangeSelectorView_timeFloaterHorizontalPadding,
						timeFloaterHorizontalPadding);
				timeFloaterVerticalPadding = a.getDimensionPixelSize(R.styleable.TimeRangeSelectorView_timeFloaterVerticalPadding,
						timeFloaterVerticalPadding);
				timeFloaterVerticalOffset = a.getDimensionPixelSize(R.styleable.TimeRangeSelectorView_timeFloaterVerticalOffset,
						timeFloaterVerticalOffset);

				timeFloaterPaint.setTextSize(a.getDimensionPixelSize(R.styleable.TimeRangeSelectorView_timeFloaterTextSize,
						(int)timeFloaterPaint.getTextSize()));
				timeFloaterPaint.setColor(a.getColor(R.styleable.TimeRangeSelectorView_timeFloaterTextColor,
						timeFloaterPaint.getColor()));

				timeMarkWidth = a.getDimensionPixelSize(R.styleable.TimeRangeSelectorView_timeMarkWidth,
						timeMarkWidth);
				timeMarkColor = a.getColor(R.styleable.TimeRangeSelectorView_timeMarkColor,
						timeMarkColor);

			} finally {
				a.recycle();
			}
		}

		trimmerHalfThickness = trimmerThickness / 2;

		// shadows

		leftShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
			new int[]{
				(int)0xbb000000,
				(int)0x00000000
			}
		);

		// Mirror image of leftShadow, dark at the outer edge. onDraw paints each gradient over its
		// end of the timeline only while content is scrolled out past that side.
		rightShadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
			new int[]{
				(int)0x00000000,
				(int)0xbb000000
			}
		);

		// The view is its own touch listener, so every gesture arrives in onTouch.
		setOnTouchListener(this);
	}

	//  ------------------------------------------------------------------------------
	//  LAYOUT
	//  ------------------------------------------------------------------------------

	private void invalidateLayout() {

		// Pending requests are dropped first because their times and sizes came from the old
		// layout.
		cancelPendingThumbnails();
		layoutValid = false;
		invalidate();
	}

	/**
	 * Recomputes all geometry and time scales once per invalidation. Later calls return at once
	 * until invalidateLayout clears layoutValid, so touch handling and drawing can both call it
	 * freely.
	 */
	private void computeLayout() {

		if (layoutValid)
			return;

		// calculate and save intermediate values that will be used in subsequent calls

		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		int availableWidth = Math.max(getWidth() - paddingLeft - paddingRight, 0);
		int availableHeight = Math.max(getHeight() - paddingTop - paddingBottom, 0);

		int i, verticalSize, textWidth;

		verticalSize = 0;
		textWidth = 0;

		// Measures each of the 12 characters a formatted time can contain and keeps the tallest
		// and widest glyph.
		for (i = 11; i >= 0; --i) {
			timeFloaterPaint.getTextBounds("0123456789:.", i, i + 1, textBounds);
			verticalSize = Math.max(verticalSize, textBounds.height());
			textWidth = Math.max(textWidth, textBounds.width());
		}

		// Room for the longest string: widest glyph times the length of the maximum duration's
		// text. For example, 30 px times the 4 characters of "2:05" gives 120 px.
		timeFloaterTextWidth = textWidth * formatTime(maximumDuration).length();
		timeFloaterTextHeight = verticalSize;

		verticalSize += timeFloaterVerticalPadding * 2;
		verticalSize += timeFloaterVerticalOffset;

		float length, pointerWidth;

		// Pointer depth is 1.25 times the vertical padding and its base 1.9 times that depth; for
		// example padding 15 gives 18.75 deep and about 35.6 wide.
		length = timeFloaterVerticalPadding * 1.25f;
		pointerWidth = length * 1.9f;
		if (length > 2.0f && pointerWidth > 2.0f) {
			floaterPointerPath = new Path();
			floaterPointerPath.moveTo(0, 0);
			floaterPointerPath.lineTo(pointerWidth / 2.0f, -length);
			floaterPointerPath.lineTo(-pointerWidth / 2.0f, -length);
			floaterPointerPath.close();
			floaterPointerWidth = pointerWidth;
			floaterPointerHeight = length;
		} else {
			floaterPointerPath = null;
			floaterPointerWidth = floaterPointerHeight = 0.0f;
		}

		// Everything above the timeline: top padding, text height, padding above and below the
		// text, the floater offset and then the frame thickness.
		verticalSize += paddingTop;
		timelineTop = verticalSize + trimmerThickness;

		timelineBottom = paddingTop + availableHeight - trimmerThickness;

		// For example, timeline height 150 and ratio 1.5 give thumbnails 100 px wide.
		thumbnailWidth = (int)((timelineBottom - timelineTop) / cellAspectRatio);

		collapsedHandleRadius = (int)(trimmerHandleInteractingRadius * 0.75f);
		trimmerHandleRadius = collapsedHandleRadius;

		// The timeline is inset by one interacting radius on each side so end handles fit. For
		// example, width 1080, no padding and radius 36 give width 1008 and viewport 36..1044.
		int timelineWidth = Math.max(availableWidth - 2 * trimmerHandleInteractingRadius, 0);

		// Both scales stay 0 when there is nothing to map, so conversions yield 0 instead of
		// dividing by zero.
		nanosPerPixel = timelineWidth > 0 ? maximumDuration / (double)timelineWidth : 0;
		if (maximumDuration > 0) {
			pixelsPerNano = timelineWidth / (double)maximumDuration;
		} else {
			pixelsPerNano = 0;
		}

		// For example, 100 px thumbnails at 10,000 units per pixel give a tick every 1,000,000
		// units.
		tickInterval = (long)(thumbnailWidth * nanosPerPixel);

		viewportLeft = paddingLeft + (availableWidth - timelineWidth) / 2;

		viewportRight = viewportLeft + timelineWidth;

		// focusTime goes back to 0, so strip layout restarts from the beginning after each
		// relayout.
		focusTime = 0;

		layoutValid = true;
	}

	// helper functions

	private void expandTrimmerHandles() {

		// Runs 330 ms into a handle press and at drag start. Side handles grow to the interacting
		// radius while a body grab shrinks them to 0, and the floater always fades in.
		if (!handlesSuspended) {
			int r = (touchedHandle == HANDLE_LEFT || touchedHandle == HANDLE_RIGHT) ?
				trimmerHandleInteractingRadius : 0;
			animateTrimmerHandleRadius(r);
		}

		animateTimeFloaterAlpha(255);
	}

	/**
	 * Runs on every touch up: handles return to resting size unless suspended, and the floater
	 * fades out.
	 */
	private void collapseTrimmerHandles() {

		if (!handlesSuspended)
			animateTrimmerHandleRadius(collapsedHandleRadius);

		animateTimeFloaterAlpha(0);
	}

	// long tap scheduling

	private void scheduleExpandHandles() {

		// Each call creates a new Handler on the calling thread's looper; cancelExpandHandles
		// removes its pending callback.
		floaterShowHandler = new Handler();
		floaterShowHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					expandTrimmerHandles();
				}
			}, 330);
	}

	private void cancelExpandHandles() {

		if (floaterShowHandler != null) {
			floaterShowHandler.removeCallbacksAndMessages(null);
			floaterShowHandler = null;
		}
	}

	// long press scheduling

	private void scheduleLongPress(final int x, final int y) {

		// Fires after 1 s unless movement cancels it. It drops any pending tap and ends a drag in
		// progress. For side handles it then switches to zooming and animates to zoom 2 around the
		// handle's time.
		longPressHandler = new Handler();
		longPressHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					cancelTapAction();
					longPressHandler = null;
					if (touchState == STATE_DRAGGING)
						endHandleDrag(x, y);
					if (touchedHandle == HANDLE_LEFT ||
							touchedHandle == HANDLE_RIGHT) {
						touchState = STATE_ZOOMING;
						zoomInAt(x, y);
					}
				}
			}, 1000);
	}

	private void cancelScheduledLongPress() {

		if (longPressHandler != null) {
			longPressHandler.removeCallbacksAndMessages(null);
			longPressHandler = null;
		}
	}

	/**
	 * Fires 250 ms after the first tap's up. A second tap inside that window raises tapCount to 2,
	 * so the same callback toggles the snapshot instead of reporting a body tap.
	 */
	private void scheduleTapAction(final int x, final int y) {

		tapHandler = new Handler();
		tapHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				touchState = STATE_EXPLICIT_ACTION;
				if (tapCount == 1) {
					onRangeBodyTap(x, y);
				} else if (tapCount == 2) {
					toggleRangeSnapshot(x, y);
				}
				touchState = STATE_IDLE;
				tapCount = 0;
				tapHandler = null;
			}
		}, 250);
	}

	/**
	 * Resetting tapCount means a move or long press between taps starts the count over.
	 */
	private void cancelTapAction() {
		if (tapHandler != null) {
			tapCount = 0;
			tapHandler.removeCallbacksAndMessages(null);
			tapHandler = null;
		}
	}

	//  ------------------------------------------------------------------------------
	//  TOUCH EVENT HANDLING
	//  ------------------------------------------------------------------------------

	@Override
	public boolean onTouch(View view, MotionEvent e) {

		int x, y;
		int action;

		action = e.getAction();
		// Layout is computed first because hit testing and every conversion read its values. The
		// method always returns true, so the view keeps receiving the rest of the gesture.
		computeLayout();


		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				x = (int)e.getX();
				y = (int)e.getY();
				onTouchDown(x, y);
				break;

			case MotionEvent.ACTION_MOVE:
				x = (int)e.getX();
				y = (int)e.getY();
				onTouchMove(x, y);
				break;

			// A second finger lifting is ignored; only the first pointer's coordinates from
			// getX/getY are used.
			case MotionEvent.ACTION_POINTER_UP:
				break;

			// CANCEL runs the same end-of-gesture path as UP, but is never counted as a tap.
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				x = (int)e.getX();
				y = (int)e.getY();
				if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_CANCEL &&
						touchState == STATE_IDLE)
					touchState = STATE_EXPLICIT_ACTION;
				onTouchUp(x, y);
				break;
		}

		return true;
	}

	// generic gestures

	private void onTouchDown(int x, int y) {

		// The state is reset on every down. Only a touch on a handle or the body schedules
		// expansion and the long press; a touch elsewhere can still end as a tap.
		touchState = STATE_IDLE;
		touchDownX = x;
		touchedHandle = hitTestHandle(x, y);
		touchActive = true;

		if (touchedHandle != 0) {
			scheduleExpandHandles();
			scheduleLongPress(x, y);
		}
	}

	/**
	 * Leaving the horizontal slop from idle or zooming starts a drag. Every move in a non-idle
	 * state cancels the pending long press, expansion and tap. During a drag the long press is
	 * then rescheduled from the new point, so holding still for a second zooms in.
	 */
	private void onTouchMove(int x, int y) {

		// start dragging once the finger leaves the touch slop
		if (touchState == STATE_IDLE || touchState == STATE_ZOOMING) {
			if (x < touchDownX - touchSlop || x > touchDownX + touchSlop) {
				touchState = STATE_DRAGGING;
				startHandleDrag(x, y);
			}
		}

		if (touchState != STATE_IDLE) {
			cancelScheduledLongPress();
			cancelExpandHandles();
			cancelTapAction();
		}

		if (touchState == STATE_DRAGGING) {
			updateDraggedRange(x, y);
			scheduleLongPress(x, y);
		}
	}

	/**
	 * An up in idle counts a tap, and an up during a drag sends the delegate's end call; any other
	 * state just returns to idle. A zoom above 1 is animated back to 1 around the touched handle's
	 * time, and the handles collapse.
	 */
	private void onTouchUp(int x, int y) {

		switch (touchState) {

			case STATE_IDLE:
				// Only the first tap schedules the action; later taps just raise the count read
				// when it fires.
				tapCount ++;
				if (tapCount == 1)
					scheduleTapAction(x, y);
				break;

			case STATE_DRAGGING:
				endHandleDrag(x, y);
				touchState = STATE_IDLE;
				break;

			default:
				touchState = STATE_IDLE;
				break;
		}

		cancelExpandHandles();
		cancelScheduledLongPress();

		if (getZoomFactor() > 1.0f) {
			animateZoomTo(1, getHandleTime(touchedHandle));
		}

		collapseTrimmerHandles();

		touchActive = false;
		invalidate();
	}

	/**
	 * Hit test repeated at the tap point, so the body callback fires only when the tap lands
	 * inside the range and outside both handle zones.
	 */
	private void onRangeBodyTap(int x, int y) {

		switch (hitTestHandle(x, y)) {

			case HANDLE_BODY:
				if (delegate != null)
					delegate.onRangeBodyTapped(this);
		}
	}

	//  ------------------------------------------------------------------------------
	//  TRIMMING OPERATIONS
	//  ------------------------------------------------------------------------------

	private void toggleRangeSnapshot(int x, int y) {

		// Double tap alternates between two ranges. After a drag the first double tap restores the
		// range saved at drag start and keeps the dragged one as the snapshot; the next double tap
		// brings the snapshot back. Before any drag neither flag is set, and nothing changes.
		long start, stop;

		if (snapshotTaken) {

			start = previousTimeRangeStart;
			stop = previousTimeRangeStop;
			snapshotTaken = false;

			snapshotTimeRangeStart = timeRangeStart;
			snapshotTimeRangeStop = timeRangeStop;
			snapshotRestored = true;

		} else if (snapshotRestored) {

			start = snapshotTimeRangeStart;
			stop = snapshotTimeRangeStop;
			snapshotRestored = false;

			previousTimeRangeStart = timeRangeStart;
			previousTimeRangeStop = timeRangeStop;
			snapshotTaken = true;

		} else {

			start = timeRangeStart;
			stop = timeRangeStop;
		}

		// With no drag around it, the full started/changed/ended sequence is sent at once. Fields
		// are written directly, so lastSet* keep the externally set range.
		if (start != timeRangeStart || stop != timeRangeStop) {

			if (delegate != null) {
				delegate.onTimeRangeChangeStarted(this);
			}

			timeRangeStart = start;
			timeRangeStop = stop;

			if (delegate != null) {
				delegate.onTimeRangeChanged(this, start, stop);
				delegate.onTimeRangeChangeEnded(this);
			}

			invalidate();
		}
	}

	/**
	 * Records the grab offset and saves the last externally set range for a later double tap. The
	 * delegate is told a change began, the handles expand, and any auto-scroll stops.
	 */
	private void startHandleDrag(int x, int y) {

		byte handle;

		if ((handle = touchedHandle) != 0) {

			grabOffset = x - timeToX(getHandleTime(handle));

			previousTimeRangeStart = lastSetTimeRangeStart;
			previousTimeRangeStop = lastSetTimeRangeStop;

			snapshotTaken = true;
			snapshotRestored = false;

			if (delegate != null) {
				delegate.onTimeRangeChangeStarted(this);
			}

			expandTrimmerHandles();
			cancelAutoScroll();
		}
	}

	/**
	 * Applies one move to the grabbed edge or to the whole range, then notifies the delegate.
	 * Afterwards it either auto-scrolls toward the moving edge or invalidates only the affected
	 * columns.
	 */
	private void updateDraggedRange(int x, int y) {

		long oldStart = timeRangeStart;
		long oldStop = timeRangeStop;

		boolean dragging = true;
		long newRangeValue;
		byte draggedDelta;

		draggedDelta = 0;
		newRangeValue = 0;
		dragging = true;

		cancelAutoScroll();

		switch (touchedHandle) {

			case HANDLE_LEFT: {

				// Finger x minus the grab offset is converted to time and clamped into [0,
				// maximumDuration].
				newRangeValue = Math.max(Math.min(xToTime(x - grabOffset),
					maximumDuration), 0);

				// Keeps the range at least the minimum long. For example, stop 10,000,000 with
				// minimum 3,000,000 caps the start at 7,000,000.
				if (minimumTimeRangeDuration > 0) {
					newRangeValue = Math.min(newRangeValue,
						timeRangeStop - minimumTimeRangeDuration);
				}

				// Reached only when the minimum is 0: the left edge crossed the right one, so the
				// drag goes on as the right handle with the same grab offset.
				if (newRangeValue > timeRangeStop) {
					touchedHandle = HANDLE_RIGHT;
					updateDraggedRange(x, y);
					return;
				}

				if (newRangeValue != timeRangeStart) {
					draggedDelta = (byte)((newRangeValue < timeRangeStart) ? (-1) : 1);
					timeRangeStart = newRangeValue;
				} else {
					dragging = false;
				}
				break;
			}

			case HANDLE_RIGHT: {

				newRangeValue = Math.max(Math.min(xToTime(x - grabOffset),
					maximumDuration), 0);

				if (minimumTimeRangeDuration > 0) {
					newRangeValue = Math.max(newRangeValue,
						timeRangeStart + minimumTimeRangeDuration);
				}

				if (newRangeValue < timeRangeStart) {
					touchedHandle = HANDLE_LEFT;
					updateDraggedRange(x, y);
					return;
				}

				if (newRangeValue != timeRangeStop) {
					draggedDelta = (byte)((newRangeValue < timeRangeStop) ? (-1) : 1);
					timeRangeStop = newRangeValue;
				} else {
					dragging = false;
				}
				break;
			}

			case HANDLE_BODY: {

				// The body keeps its duration. Only the right end is pulled back: with maximum 60,
				// duration 20 and a computed start of 50, the range becomes 40..60.
				int x0 = x - grabOffset;
				long duration = timeRangeStop - timeRangeStart;
				long ts, tl, tr;

				ts = Math.max(Math.min(xToTime(x0), maximumDuration), 0);
				tl = ts;
				tr = tl + duration;

				if (tr > maximumDuration) {
					tl = maximumDuration - duration;
					tr = maximumDuration;
				}

				if (tl != timeRangeStart || tr != timeRangeStop) {
					// Direction picks the leading edge, the start when moving left and the stop
					// when moving right, and the auto-scroll check below follows it.
					draggedDelta = (byte)((tl < timeRangeStart) ? (-1) : 1);
					newRangeValue = (draggedDelta < 0) ? tl : tr;
					timeRangeStart = tl;
					timeRangeStop = tr;
				} else {
					dragging = false;
				}
				break;
			}

			default:
				dragging = false;
				break;
		}

		// send delegate notifications
		if (dragging) {
			if (delegate != null) {
				delegate.onTimeRangeChanged(this, timeRangeStart, timeRangeStop);
			}

			int cxn = timeToScaledPixels(newRangeValue);
			int xnew = contentToViewX(cxn);
			int xref;
			boolean autoscroll;
			
			// Auto-scroll starts when the leading edge comes within edgeScrollMargin of the
			// viewport side it moves toward, with the target pushed one margin beyond it. Example:
			// viewport 36..1044 with margin 90, an edge at 1000 moving right, passes 954 and
			// scrolls.
			xref = draggedDelta < 0 ? viewportLeft : viewportRight;
			autoscroll = draggedDelta < 0 && xnew <= xref + edgeScrollMargin;
			if (autoscroll) {
				cxn -= edgeScrollMargin;
			} else if (draggedDelta > 0 && xnew > xref - edgeScrollMargin) {
				cxn += edgeScrollMargin;
				autoscroll = true;
			}

			if (autoscroll) {
				continueAutoScroll(cxn, autoScrollStep * draggedDelta);
			} else {

				// Repaints from the leftmost to the rightmost edge seen before or after this move.
				// The slop is the larger of the handle radius and the floater width, so both are
				// fully redrawn.
				long minTime = Math.min(oldStart, timeRangeStart);
				long maxTime = Math.max(oldStop, timeRangeStop);
				int slop = Math.max(trimmerHandleInteractingRadius, timeFloaterTextWidth);

				invalidate(timeToX(minTime) - slop, 0,
					timeToX(maxTime) + slop, getHeight());
			}
		}
	}

	/**
	 * A side-handle press zooms around that handle's time; any other press zooms around the time
	 * under the finger.
	 */
	private void zoomInAt(int x, int y) {

		long anchorTime = touchedHandle == HANDLE_LEFT || touchedHandle == HANDLE_RIGHT ?
			getHandleTime(touchedHandle) : xToTime(x);

		cancelAutoScroll();
		animateZoomTo(2.0f, anchorTime);
	}

	/**
	 * Does nothing when the touch began off every handle, so a drag never started has no end call.
	 */
	private void endHandleDrag(int x, int y) {

		if (touchedHandle != 0) {

			if (delegate != null)
				delegate.onTimeRangeChangeEnded(this);

			cancelAutoScroll();
		}
	}

	// hit testing

	private byte hitTestHandle(int x, int y) {

		// Touches above or below the timeline hit nothing. Each handle zone spans 1.5 radius on
		// both sides of its edge. Example: radius 36 gives 54, and with edges at 300 and 340 a
		// touch at 330 lies in both zones.
		int yt = timelineTop;
		int yb = timelineBottom;

		if (y < yt || y > yb)
			return 0;

		int xl = timeToX(timeRangeStart);
		int xr = timeToX(timeRangeStop);
		boolean l = false;
		boolean r = false;

		if (!handlesSuspended) {

			int slop = trimmerHandleInteractingRadius +
				trimmerHandleInteractingRadius / 2;

			l = (x >= xl - slop && x <= xl + slop);
			r = (x >= xr - slop && x <= xr + slop);

			// check horizontal overlap
			if (l && r) {

				// When both zones contain the touch, a range pinned at time 0 yields the right
				// handle and one pinned at the end yields the left. Otherwise the nearer edge
				// wins, so 330 in the example picks the right.
				if (xl == timeToX(0))
					return HANDLE_RIGHT;

				if (xr == timeToX(maximumDuration))
					return HANDLE_LEFT;

				// slop is reused here to hold the chosen handle constant.
				slop = Math.abs(x - xl) < Math.abs(x - xr) ?
					HANDLE_LEFT : HANDLE_RIGHT;
				return (byte)slop;
			}

			if (l)
				return HANDLE_LEFT;

			if (r)
				return HANDLE_RIGHT;
		}

		return (x >= xl && x <= xr) ? HANDLE_BODY : 0;
	}

	// helper accessors

	private long getHandleTime(byte handle) {

		// Body maps to the start time; 0 or any other value yields -1.
		long retval;

		retval = -1;

		switch (handle) {

			case HANDLE_BODY:
			case HANDLE_LEFT:
				retval = timeRangeStart;
				break;

			case HANDLE_RIGHT:
				retval = timeRangeStop;
				break;
		}

		return retval;
	}

	// auto-scrolling

	private void continueAutoScroll(final int cx, final int delta) {

		int increment;

		// Each call first brings cx into view, then, while there is room to scroll, posts itself
		// 30 ms later with cx advanced by one step. A delta of 0 only scrolls once.
		scrollToPixel(cx);

		if (delta == 0) {
			return;
		}

		// The step is a 34th of delta; for example ±360 gives ±10 px per 30 ms tick.
		increment = delta / (int) Math.max(34L, 1L);

		long maxWidth = timeToScaledPixels(maximumDuration);
		int viewWidth = viewportRight - viewportLeft;
		long maxOffset = Math.max(maxWidth - viewWidth, 0);

		long offset = scrollOffset + increment;

		// Stops once the next offset would reach 0 going left or the largest offset going right;
		// setTimelineViewportOrigin clamps the last step.
		if ((increment < 0 && offset > 0 && maxOffset > 0) ||
				(increment > 0 && offset < maxOffset)) {

			if (autoScrollHandler == null)
				autoScrollHandler = new Handler();

			autoScrollHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					continueAutoScroll(cx + increment, delta);
				}
			}, 30);
		} else {
			cancelAutoScroll();
		}
	}

	private void cancelAutoScroll() {

		if (autoScrollHandler != null) {
			autoScrollHandler.removeCallbacksAndMessages(null);
			autoScrollHandler = null;
		}
	}

	/**
	 * Scrolls the least amount that puts content x inside the viewport. Example: viewport
	 * 36..1044, offset 0 and cx 1100 shift the origin by 56.
	 */
	private void scrollToPixel(int cx) {

		int vx = contentToViewX(cx);
		int d = 0;

		if (vx < viewportLeft) {
			d = vx - viewportLeft;
		} else if (vx > viewportRight) {
			d = vx - viewportRight;
		}

		setTimelineViewportOrigin(scrollOffset + d);
	}

	/**
	 * The origin is clamped to [0, content width − viewport width]. For example, a 1008 px
	 * viewport at zoom 2 has content 2016 px wide and a largest origin of 1008; at zoom 1 the
	 * content fills the viewport and the origin stays near 0.
	 */
	private void setTimelineViewportOrigin(int value) {

		long maxWidth;
		int viewWidth;
		int maxOffset;

		if (value == scrollOffset)
			return;

		maxWidth = timeToScaledPixels(maximumDuration);
		viewWidth = viewportRight - viewportLeft;
		maxOffset = (int) Math.max(maxWidth - viewWidth, 0);

		if (value < 0)
			value = 0;
		if (value > maxOffset)
			value = maxOffset;

		scrollOffset = value;
		invalidate();
	}

	// animation

	private void animateZoomTo(float value, long anchorTime) {

		// The property name resolves to setDragZoomFactor, which ObjectAnimator calls each frame.
		// That setter zooms around dragZoomAnchor, so the anchor must be stored before start.
		cancelZoomAnimation();

		dragZoomAnchor = anchorTime;
		zoomAnimator = ObjectAnimator.ofFloat(this,
				"dragZoomFactor", zoomFactor, value);
		zoomAnimator.setDuration(300);
		zoomAnimator.addListener(this);
		zoomAnimator.start();
	}

	/**
	 * Public only so the animator can reach them by the "dragZoomFactor" name.
	 */
	public final float getDragZoomFactor() { return getZoomFactor(); }

	public final void setDragZoomFactor(float value) { setZoomFactorAround(value, dragZoomAnchor); }

	private void cancelZoomAnimation() {

		if (zoomAnimator != null) {
			zoomAnimator.cancel();
		}
	}

	/**
	 * The old animator is cancelled before the new one is stored, so the cancel callback clears
	 * the old field rather than the new one.
	 */
	private void animateTrimmerHandleRadius(int value) {

		cancelTrimmerHandleAnimation();
		trimmerHandleAnimator = ObjectAnimator.ofInt(this, "trimmerHandleRadius",
				trimmerHandleRadius, value);
		trimmerHandleAnimator.setDuration(300);
		trimmerHandleAnimator.addListener(this);
		trimmerHandleAnimator.start();
	}

	private void cancelTrimmerHandleAnimation() {

		if (trimmerHandleAnimator != null) {
			trimmerHandleAnimator.cancel();
		}
	}

	/**
	 * Public only so ObjectAnimator can find them through the "trimmerHandleRadius" name.
	 */
	@SuppressWarnings("unused")
	public final int getTrimmerHandleRadius() { return trimmerHandleRadius; }

	@SuppressWarnings("unused")
	public final void setTrimmerHandleRadius(int value) {

		if (value != trimmerHandleRadius) {
			trimmerHandleRadius = value;
			invalidate();
		}
	}

	private void animateTimeFloaterAlpha(int value) {

		cancelTimeFloaterAnimation();
		timeFloaterAnimator = ObjectAnimator.ofInt(this, "timeFloaterAlpha",
				timeFloaterAlpha, value);
		timeFloaterAnimator.setDuration(300);
		timeFloaterAnimator.addListener(this);
		timeFloaterAnimator.start();
	}

	private void cancelTimeFloaterAnimation() {

		if (timeFloaterAnimator != null) {
			timeFloaterAnimator.cancel();
		}
	}

	@SuppressWarnings("unused")
	public final int getTimeFloaterAlpha() { return timeFloaterAlpha; }

	@SuppressWarnings("unused")
	public final void setTimeFloaterAlpha(int value) {

		if (value != timeFloaterAlpha) {
			timeFloaterAlpha = value;
			invalidate();
		}
	}

	public void onAnimationStart(Animator animation) {
	}

	/**
	 * Clears whichever field holds the finished animator. Cancels arrive here too, so later cancel
	 * calls see no stale animator.
	 */
	public void onAnimationEnd(Animator animation) {

		if (animation == trimmerHandleAnimator) {
			trimmerHandleAnimator = null;
		} else if (animation == timeFloaterAnimator) {
			timeFloaterAnimator = null;
		} else if (animation == zoomAnimator) {
			zoomAnimator = null;
		}
	}

	public void onAnimationCancel(Animator animation) {

		onAnimationEnd(animation);
	}

	public void onAnimationRepeat(Animator animation) {
	}

	//  ------------------------------------------------------------------------------
	//  TIME-PIXEL CONVERSION
	//  ------------------------------------------------------------------------------

	private int timeToClampedX(long t) {
		// Clamps a time's view x into [viewportLeft, viewportRight].
		int retval = timeToX(t);
		return retval < viewportLeft ? viewportLeft :
			(retval >= viewportRight ? viewportRight : retval);
	}

	/**
	 * Example: maximum 10,080 over 1008 px gives 0.1 px per unit. At zoom 2, t 5000 is content x
	 * 1000, and with scrollOffset 600 and viewportLeft 36 that is view x 436. xToTime(436) goes
	 * back via content x 1000 to 1000 × 10 / 2 = 5000.
	 */
	private int timeToX(long t) {

		return contentToViewX(timeToScaledPixels(t));
	}

	private long xToTime(int x) {

		return scaledPixelsToTime(viewToContentX(x));
	}

	private int timeToScaledPixels(long t) {

		// The int cast truncates toward zero, so a round trip through xToTime can lose up to one
		// pixel's worth of time.
		return (int) ((t * pixelsPerNano) * zoomFactor);
	}

	private long scaledPixelsToTime(int cx) {

		return (long) (cx * nanosPerPixel / zoomFactor);
	}

	private int contentToViewX(int cx) {

		return cx - scrollOffset + viewportLeft;
	}

	private int viewToContentX(int vx) {

		return vx - viewportLeft + scrollOffset;
	}

	//  ------------------------------------------------------------------------------
	//  DRAWING
	//  ------------------------------------------------------------------------------

	@Override
	protected void onDetachedFromWindow() {
		
		// Outstanding loads are reported cancelled before the view leaves its window.
		cancelPendingThumbnails();
		super.onDetachedFromWindow();
	}
		
	/**
	 * Uses the spec sizes as given, whatever their mode.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Set the dimension of the view according to the parent's constraints.
		setMeasuredDimension(width, height);
	}

	/**
	 * A changed frame drops the cached layout, so the next draw or touch recomputes it.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if(changed){
			invalidateLayout();
		}
		invalidate();
	}

	/**
	 * Layers are drawn in this order: background, thumbnails, veils outside the range, the current
	 * time mark, the selection frame with its handles, the floater and the edge shadows. Each
	 * later layer covers the earlier ones.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (maximumDuration == 0) {
			return;
		}

		computeLayout();

		int xl, xr, cxl, cxr;
		int lth;

		xl = timeToX(timeRangeStart);
		xr = timeToX(timeRangeStop);

		// clamped x values are used internally for drawing shades and the selection box
		// to avoid overflows

		cxl = Math.max(Math.min(xl, viewportRight), viewportLeft);
		cxr = Math.max(Math.min(xr, viewportRight), viewportLeft);

		int bgLeft;
		int bgTop;
		int bgRight;
		int bgBottom;

		lth = trimmerThickness;

		// The background reaches one frame thickness past the timeline, so the frame drawn outside
		// the range edges still sits on it.
		bgLeft = viewportLeft - lth;
		bgTop = timelineTop - lth;
		bgRight = viewportRight + lth;
		bgBottom = timelineBottom + lth;

		paint.setAlpha(255);
		// background
		drawTimelineBackground(canvas, bgLeft, bgTop, bgRight, bgBottom);

		// content
		drawTicks(canvas);

		// veils
		if (xl > viewportLeft) {
			// Veils darken only the parts of the viewport outside the range, using the clamped
			// edges.
			drawVeil(canvas, viewportLeft, timelineTop,
					timelineBottom, cxl);
		}
		if (xr < viewportRight) {
			drawVeil(canvas, cxr, timelineTop,
					timelineBottom, viewportRight);
		}

		// time mark
		if (currentTimeMark >= 0) {
			int x = timeToX(currentTimeMark);
			drawCurrentTimeMark(canvas, x, timelineTop, xl, timelineBottom,
					xr);
		}

		// selection
		drawRangeSelection(canvas, timelineTop, xl, timelineBottom, xr);

		// time floater
		if (timeFloaterAlpha > 0) {
			int yt;

			yt = timelineTop - trimmerHalfThickness;

			drawTimeFloater(canvas, cxl, cxr, yt);
		}

		// shading
		{
			long timeWidth;
			int viewWidth;
			int maxOffset;

			timeWidth = timeToScaledPixels(maximumDuration);
			viewWidth = viewportRight - viewportLeft;
			maxOffset = (int) Math.max(timeWidth - viewWidth, 0);

			// Shadows appear only when the content is wider than the viewport, each one on a side
			// where content lies scrolled out.
			if (maxOffset > 0) {

				if (scrollOffset > 0) {
					leftShadow.setBounds(bgLeft, bgTop,
						(bgLeft + edgeShadeWidth), bgBottom);
					leftShadow.draw(canvas);
				}
				if (scrollOffset < maxOffset) {
					rightShadow.setBounds((bgRight - edgeShadeWidth), bgTop,
						bgRight, bgBottom);
					rightShadow.draw(canvas);
				}
			}
		}
	}

	private void drawTimelineBackground(Canvas canvas,
			int l, int t, int r, int b) {

		paint.setColor(timelineBackgroundColor);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(l, t, r, b, paint);
	}

	/**
	 * Tiles the visible timeline with strips one tick long, starting from the tick around
	 * focusTime and walking outward to both viewport edges. All drawing is clipped to the timeline
	 * box.
	 */
	private void drawTicks(Canvas canvas) {

		long tsb; // beginning of visible strip
		long tsf; // end of visible strip
		long focusStart;
		long focusEnd;

		boolean visible = false;

		paint.setColor(0xff000000);
		paint.setStrokeWidth(2.0f);

		if (tickInterval <= 0)
			return;

		canvas.save();
		canvas.clipRect(viewportLeft, timelineTop, viewportRight, timelineBottom);

		// Example: tick 1000 and focusTime 2600 give the tick 2000..3000. Since 2600 lies nearer
		// its end, that tick is drawn through focusEnd with cells laid from its left edge; nearer
		// its start, it is drawn through focusStart with cells laid from its right edge.
		tsb = focusStart = (focusTime / tickInterval) * tickInterval;
		tsf = focusEnd = focusStart + tickInterval;

		visible = (Math.abs(focusTime - focusStart) >
			Math.abs(focusEnd - focusTime));

		tickInterval = tsf - tsb;
		int stripWidth = 0;
		stripWidth = timeToScaledPixels(tickInterval);

		if (visible) {
			drawThumbnailStrip(canvas, focusEnd, tickInterval, stripWidth, true);
		} else {
			drawThumbnailStrip(canvas, focusStart, tickInterval, stripWidth, false);
		}

		// Strips to the left are laid from their left edge while their time is still at or after
		// the viewport's left time; strips to the right are laid from their right edge until the
		// viewport's right time.
		long left = xToTime(viewportLeft);
		for (; tsb >= left; tsb -= tickInterval) {

			drawThumbnailStrip(canvas, tsb, tickInterval, stripWidth, true);
		}

		long right = xToTime(viewportRight);
		for (; tsf < right; tsf += tickInterval) {

			drawThumbnailStrip(canvas, tsf, tickInterval, stripWidth, false);
		}

		canvas.restore();
	}

	/**
	 * Draws ceil(zoomFactor) cells for one tick, each looked up in the cache and requested when
	 * the exact time is missing. Cells are spaced tickInterval/zoom apart in time. With
	 * rightAnchor the first cell starts at the tick's left edge and later cells move right;
	 * without it the first ends at the right edge and later cells move left.
	 */
	private void drawThumbnailStrip(Canvas canvas,
		long tsb, long tickInterval, int stripWidth, boolean rightAnchor) {

		long t;
		int l, r, cx;
		long delta;
		int top, bottom, cy;
		int i;

		double deltaX;
		Bitmap bitmap;
		int bw, bh;
		int availableWidth, availableHeight;

		// zoomFactor is kept in [1, 2], so zoom is 1 or 2. deltaX is the fraction of a thumbnail
		// width each further cell shifts.
		int zoom = (int) Math.ceil(zoomFactor);

		long tsadv = tickInterval / zoom;
		deltaX = 0;

		if (zoom > 1) {
			// Example: zoomFactor 1.5 gives zoom 2 and deltaX 0.5, so the second cell is offset by
			// half a thumbnail and stands for the time half a tick away.
			deltaX = ((zoomFactor - 1) / (zoom - 1));
		}

		l = r = 0;
		delta = 0;
		availableHeight = (int) (bottom = timelineBottom);
		availableHeight -= top = timelineTop;
		cy = top + availableHeight / 2;

		if (rightAnchor) {
			l = timeToX(tsb - tickInterval);
			r = l + thumbnailWidth;
			t = tsb - tickInterval;
		} else {
			r = timeToX(tsb + tickInterval);
			l = r - thumbnailWidth;
			t = tsb + tickInterval - tsadv;
		}

		for (i = 0; i < zoom; ++i) {

			bitmap = findCachedThumbnail(t, loadedThumbnailTime, zoom);

			// Any miss on the exact time triggers a request, even when a substitute bitmap is
			// drawn meanwhile.
			if (t != loadedThumbnailTime[0]) {
				requestThumbnail(t, zoom, thumbnailWidth, availableHeight);
			}

			if (bitmap != null) {

				bw = bitmap.getWidth();
				bh = bitmap.getHeight();
				availableWidth = r - l;
				cx = l + availableWidth / 2;

				canvas.save();
				canvas.clipRect(l, top, r, bottom);
				canvas.drawBitmap(bitmap, (cx - bw / 2), (cy - bh / 2), paint);
				canvas.restore();

				// The separator uses the current paint colour, set to black by drawTicks.
				canvas.drawLine(l, top, l, bottom, paint);
			}

			if (!rightAnchor) {
				delta = (int) (thumbnailWidth * deltaX);
				r -= delta;
				t -= tsadv;
				l = r - thumbnailWidth;
			} else {
				delta = (int) (thumbnailWidth * deltaX);
				l += delta;
				t += tsadv;
				r = l + thumbnailWidth;
			}
		}
	}

	private void drawVeil(Canvas canvas, int l, int t, int b, int r) {

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(veilColor);
		canvas.drawRect(l, t, r, b, paint);
	}

	/**
	 * Draws the frame around the range, then a handle on each visible edge.
	 */
	private void drawRangeSelection(Canvas canvas, int top, int xl, int bottom, int xr) {

		boolean atMinimum;
		int vl, vt, vr, vb, lth;

		// A range running past the viewport is clipped to the viewport plus one frame thickness,
		// so the frame is cut off at the timeline's border.
		boolean clip = xl < viewportLeft || xr > viewportRight;

		vl = xl - trimmerHalfThickness;
		vt = top - trimmerHalfThickness;
		vr = xr + trimmerHalfThickness;
		vb = bottom + trimmerHalfThickness;

		paint.setColor(trimmerColor);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(trimmerThickness);

		if (clip) {
			canvas.save();

			lth = trimmerThickness;
			canvas.clipRect(viewportLeft - lth,
					top - lth,
					viewportRight + lth,
					bottom + lth);
		}

		canvas.drawRect(vl, vt, vr, vb, paint);

		if (clip) {
			canvas.restore();
		}

		int cy;

		cy = vt + (vb - vt) / 2;
		// At exactly the minimum length, the inner half of each handle is omitted.
		atMinimum = minimumTimeRangeDuration > 0 &&
			timeRangeStop - timeRangeStart == minimumTimeRangeDuration;

		paint.setStyle(Paint.Style.FILL);

		// A handle is drawn only when its edge is on screen. The outer half is dropped when the
		// edge sits exactly on the viewport border.
		if (xl >= viewportLeft) {
			float leftFactor = (xl - viewportLeft > 0) ? 1.0f : 0;
			float rightFactor = atMinimum ? 0 : 1.0f;
			drawTrimmerHandle(canvas, vl, cy, trimmerHandleRadius,
				leftFactor, rightFactor, paint);
		}
		if (xr <= viewportRight) {
			float leftFactor = atMinimum ? 0 : 1.0f;
			float rightFactor = (viewportRight - xr > 0) ? 1.0f : 0;
			drawTrimmerHandle(canvas, vr, cy, trimmerHandleRadius,
				leftFactor, rightFactor, paint);
		}
	}

	/**
	 * Draws two half-discs: sweep 90..270 is the left half and 270..450 the right. Each factor
	 * scales that half's horizontal radius, and 0 omits it.
	 */
	private void drawTrimmerHandle(Canvas canvas, int cx, int cy, int radius,
		float leftFactor, float rightFactor, Paint paint) {

		float left, top, right, bottom;

		if (leftFactor > 0) {

			left = cx - radius * leftFactor;
			top = cy - radius;
			right = cx + radius * leftFactor;
			bottom = cy + radius;

			scratchRectF.left = left;
			scratchRectF.top = top;
			scratchRectF.right = right;
			scratchRectF.bottom = bottom;

			canvas.drawArc(scratchRectF, 90, 180, true, paint);
		}
		if (rightFactor > 0) {

			left = cx - radius * rightFactor;
			top = cy - radius;
			right = cx + radius * rightFactor;
			bottom = cy + radius;

			scratchRectF.left = left;
			scratchRectF.top = top;
			scratchRectF.right = right;
			scratchRectF.bottom = bottom;
			canvas.drawArc(scratchRectF, 270, 180, true, paint);
		}

	}

	/**
	 * Draws the time of the touched edge in a rounded box above the timeline. The box is kept
	 * inside the viewport while its pointer stays on the edge.
	 */
	private void drawTimeFloater(Canvas canvas, int xl, int xr, int y) {

		int cx, cy;
		int textWidth;
		int vl, vt, vr, vb;
		int halfBoxWidth;
		long time;
		String s;

		float pxl, pxr, px;

		// The body shows the start time but is centred over the range.
		time = getHandleTime(touchedHandle);

		s = formatTime(time);

		timeFloaterPaint.getTextBounds(s, 0, s.length(), textBounds);
		textWidth = textBounds.width();

		switch (touchedHandle) {

			case HANDLE_LEFT:
				cx = xl - trimmerHalfThickness;
				break;

			case HANDLE_RIGHT:
				cx = xr + trimmerHalfThickness;
				break;

			case HANDLE_BODY:
				cx = xl + (xr - xl) / 2;
				break;

			default:
				return;
		}
		cy = y - timeFloaterVerticalOffset - timeFloaterVerticalPadding;
		cy -= timeFloaterTextHeight / 2;

		// The box width comes from the reserved text width, not from this string, so it does not
		// change size while the time changes.
		halfBoxWidth = timeFloaterTextWidth / 2 + timeFloaterHorizontalPadding;

		vl = cx - halfBoxWidth;
		vr = cx + halfBoxWidth;

		vt = cy - timeFloaterTextHeight / 2 - timeFloaterVerticalPadding;
		vb = cy + timeFloaterTextHeight / 2 + timeFloaterVerticalPadding;

		// the pointer keeps pointing at the handle while the box is kept inside the viewport
		px = vl + (vr - vl) / 2;

		// Example: viewportLeft 36 with a box starting at 10 shifts the box right by 26, while px
		// stays over the edge.
		if (vl < viewportLeft) {
			int shift = viewportLeft - vl;
			vl += shift;
			vr += shift;
		}

		if (vr > viewportRight) {
			int shift = vr - viewportRight;
			vr -= shift;
			vl -= shift;
		}

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(trimmerColor);
		paint.setAlpha(timeFloaterAlpha);
		if (timeFloaterCornerRadius > 0.0f) {
			scratchRectF.left = vl;
			scratchRectF.top = vt;
			scratchRectF.right = vr;
			scratchRectF.bottom = vb;
			canvas.drawRoundRect(scratchRectF,
				timeFloaterCornerRadius, timeFloaterCornerRadius, paint);
		} else {
			canvas.drawRect(vl, vt, vr, vb, paint);
		}

		if (floaterPointerPath != null) {

			pxl = px - floaterPointerWidth / 2.0f;
			pxr = px + floaterPointerWidth / 2.0f;

			float minX = viewportLeft + timeFloaterCornerRadius;
			float maxX = viewportRight - timeFloaterCornerRadius;

			// The pointer is nudged only as far as needed to stay clear of the viewport corners.
			if (pxl < minX) {
				px = (int) (px + (minX - pxl));
			}

			if (pxr > maxX) {
				px = (int) (px - (pxr - maxX));
			}

			canvas.save();
			canvas.translate(px, vb + floaterPointerHeight);
			canvas.drawPath(floaterPointerPath, paint);
			canvas.restore();
		}

		// The text is centred inside the reserved width, with its baseline one padding above the
		// box bottom.
		timeFloaterPaint.setAlpha(timeFloaterAlpha);
		canvas.drawText(s,
				vl + timeFloaterHorizontalPadding +
						(timeFloaterTextWidth - textWidth) / 2,
				vb - timeFloaterVerticalPadding,
				timeFloaterPaint);
		// The shared paint returns to full alpha for the next draw.
		paint.setAlpha(255);
	}

	private String formatTime(long time) {

		String s;
		long ms;

		// Divides by one million and splits the quotient by 60; for example 125,000,000 becomes
		// 125 and is formatted "2:05".
		ms = time / 1000000L;

		s = String.format(Locale.US, "%d:%02d", ms / 60, ms % 60);

		return s;
	}

	private void drawCurrentTimeMark(Canvas canvas, int cx, int y,
			int rangeStart, int bottom, int rangeEnd) {

		int xl;
		int xr;

		// The mark is pulled inside the range edges and widened by timeMarkWidth, with a black
		// rectangle 2 px wider on each side drawn underneath. Example: x 500 with the range at
		// 100..400, half thickness 1 and width 9 gives 401..405, since 401 − 4 = 397 and 401 + 4 =
		// 405.
		xl = Math.max(cx, rangeStart - trimmerHalfThickness) - timeMarkWidth / 2;
		xr = Math.min(cx, rangeEnd + trimmerHalfThickness) + timeMarkWidth / 2;

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(0xff000000);
		canvas.drawRect(xl - 2, y, xr + 2, bottom, paint);
		paint.setColor(timeMarkColor);
		canvas.drawRect(xl, y, xr, bottom, paint);
	}
}
