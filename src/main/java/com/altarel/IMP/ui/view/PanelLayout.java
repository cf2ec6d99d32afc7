/*
 * Arranges up to six children as panels, each picked by the panelPosition in its
 * PanelLayoutParams, and stacks most of them vertically. After inflation, assignChildPanels sorts
 * the children into the panel fields, appends an optional drop-shadow view and fixes the drawing
 * order; onMeasure and onLayout then read only those fields, so children that match no panel are
 * neither measured nor placed. Main, header, footer and side panels form the vertical stack. The
 * footer and shadow can slide up over the header by contentHeaderObscureFactor, while the extra
 * and bottom panels are overlays sized to areas of the stack. An optional width unit snaps the
 * content width to whole units.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.altarel.RealTimesSDK.R;

public final class PanelLayout extends ViewGroup {

	/**
	 * Margin-aware params that add the panel slot a child occupies; the value should be one of the
	 * POSITION_ constants and defaults to the footer slot.
	 */
	public static class PanelLayoutParams extends MarginLayoutParams {

		public int panelPosition = POSITION_FOOTER;
		
		public PanelLayoutParams(int width, int height) {
			super(width, height);
		}

		/**
		 * Reads layout_panel from XML; when the attribute is absent the footer default is kept.
		 */
		public PanelLayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);
			
			TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.PanelLayout);
			
			panelPosition = a.getInt(R.styleable.PanelLayout_layout_panel, panelPosition);
			
			a.recycle();
		}

		/**
		 * Used when a child arrives with generic params; the panel position falls back to the
		 * footer default.
		 */
		public PanelLayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}
	}
	
	/** Panel positions. **/
	public static final int POSITION_MAIN = 0;
	public static final int POSITION_HEADER = 1;
	public static final int POSITION_FOOTER = 2;
	public static final int POSITION_SIDE = 3;
	public static final int POSITION_EXTRA = 4;
	public static final int POSITION_BOTTOM = 5;
	
	private View mainPanel;
	private View headerPanel;
	private View footerPanel;
	private View sidePanel;
	private View extraPanel;
	private View bottomPanel;
	/**
	 * Pixel size of one width unit; only values above 1 make onMeasure snap the content width to
	 * whole units, within minWidthUnits and maxWidthUnits.
	 */
	private int widthUnit;
	private int minWidthUnits = 1;
	private int maxWidthUnits = 100;
	/**
	 * Both measure and layout skip the shadow view while this is false, so it gets no size or
	 * position.
	 */
	private boolean showsDropShadow;
	/**
	 * A non-zero resource id makes assignChildPanels create the shadow view and use this id as its
	 * background.
	 */
	private int dropShadowResId;
	private View dropShadowView;
	/**
	 * Fraction of the header's height that the footer and shadow move up over it, where 0 leaves
	 * the header fully uncovered and 1 covers it fully.
	 */
	private float contentHeaderObscureFactor;
	
	public PanelLayout(Context context) {
		this(context, null);
	}
	
	public PanelLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Without attributes every default stays and no shadow is ever created. The shadow flag
	 * defaults to whether a shadow resource was given, but the shadow view does not exist yet, so
	 * only the flag is stored here.
	 */
	public PanelLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		if (attrs != null) {
			
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PanelLayout);
			try {
				widthUnit = a.getDimensionPixelSize(R.styleable.PanelLayout_widthUnit, widthUnit);
				minWidthUnits = a.getInt(R.styleable.PanelLayout_minWidthUnits, minWidthUnits);
				maxWidthUnits = a.getInt(R.styleable.PanelLayout_maxWidthUnits, maxWidthUnits);
				
				dropShadowResId = a.getResourceId(R.styleable.PanelLayout_dropShadow, 0);
				setShowsDropShadow(a.getBoolean(R.styleable.PanelLayout_showsDropShadow, 
						dropShadowResId != 0));
				
			} finally {
				a.recycle();
			}
		}
	}
	
	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return createDefaultLayoutParams();
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return createLayoutParams(attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return createLayoutParams(p);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Panels are assigned only here, so children added after inflation do not fill a panel
		// slot.
		assignChildPanels();
	}
	
	/**
	 * Clearing the fields first lets the assignment start fresh. When two children share a
	 * position, the later one wins, and a position outside 0 to 5 leaves that child unassigned.
	 */
	private void assignChildPanels() {
		final int count = getChildCount();
		
		mainPanel = null;
		headerPanel = null;
		footerPanel = null;
		sidePanel = null;
		extraPanel = null;
		bottomPanel = null;
		
		// Assign panels.
		for (int i = 0; i < count; ++i) {
			View child = getChildAt(i);
			PanelLayoutParams lp = (PanelLayoutParams) child.getLayoutParams();

			switch (lp.panelPosition) {
			case POSITION_MAIN:
				mainPanel = child;
				break;
			case POSITION_HEADER:
				headerPanel = child;
				break;
			case POSITION_FOOTER:
				footerPanel = child;
				break;
			case POSITION_SIDE:
				sidePanel = child;
				break;
			case POSITION_EXTRA:
				extraPanel = child;
				break;
			case POSITION_BOTTOM:
				bottomPanel = child;
			}
		}
		
		// Create drop shadow, if one was requested.
		if (dropShadowResId != 0) {
			dropShadowView = createDropShadowView();
			// Added after the assignment loop so that the shadow, whose default params would say
			// footer, is never taken as a panel; the width is MATCH_PARENT and the height is
			// WRAP_CONTENT.
			addView(dropShadowView, -1, -2);
		}
		
		bringPanelsToFront();
	}
	
	/**
	 * Each bringToFront moves the view to the end of the child list, so the views called last are
	 * drawn on top.
	 */
	private void bringPanelsToFront() {
		// Z-order: header, footer and main panels, then the drop shadow above them,
		// then the extra and bottom panels on top.
		if (headerPanel != null) {
			headerPanel.bringToFront();
		}
		if (footerPanel != null) {
			footerPanel.bringToFront();
		}
		if (mainPanel != null) {
			mainPanel.bringToFront();
		}
		if (dropShadowView != null) {
			dropShadowView.bringToFront();
		}
		if (extraPanel != null) {
			extraPanel.bringToFront();
		}
		if (bottomPanel != null) {
			bottomPanel.bringToFront();
		}
	}
	
	private View createDropShadowView() {
		View view = new View(getContext());
		view.setBackgroundResource(dropShadowResId);
		
		return view;
	}
	
	/**
	 * The requestLayout call is needed because the flag decides whether measure and layout include
	 * the shadow at all.
	 */
	public void setShowsDropShadow(boolean shows) {
		if (showsDropShadow != shows) {
			showsDropShadow = shows;
			if (dropShadowView != null) {
				dropShadowView.setVisibility(shows ? View.VISIBLE : View.GONE);
			}
			requestLayout();
		}
	}
	
	/**
	 * Returns 1 when the header is missing or not VISIBLE. An INVISIBLE header still takes part in
	 * measure and layout, so a 100px INVISIBLE header gets an offset of 100 and the footer moves
	 * up over its whole height.
	 */
	public float getContentHeaderObscureFactor() {
		return headerPanel != null && headerPanel.getVisibility() == View.VISIBLE ?
				contentHeaderObscureFactor : 1.0f;
	}
	
	/**
	 * Exact float comparison, so only a real change triggers a new measure and layout pass.
	 */
	public void setContentHeaderObscureFactor(float factor) {
		if (factor != contentHeaderObscureFactor) {
			contentHeaderObscureFactor = factor;
			requestLayout();
		}
	}
	
	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);
		// Accessibility services see this layout's own class name instead of the base ViewGroup
		// class name.
		event.setClassName(PanelLayout.class.getName());
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
		info.setClassName(PanelLayout.class.getName());
	}
	
	public PanelLayoutParams createLayoutParams(AttributeSet attrs) {
		return new PanelLayoutParams(getContext(), attrs);
	}

	protected PanelLayoutParams createLayoutParams(ViewGroup.LayoutParams p) {
		return new PanelLayoutParams(p);
	}

	protected PanelLayoutParams createDefaultLayoutParams() {
		return new PanelLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Rejecting other types makes ViewGroup convert them through generateLayoutParams, which lets
	 * the casts to PanelLayoutParams in this class hold for children added with addView.
	 */
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof PanelLayoutParams;
	}
	
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The first pass sizes every panel under the parent's width spec, and its measured width
		// then decides whether a second pass is needed.
		measureStackedPanels(widthMeasureSpec, heightMeasureSpec);

		// If the width of content views differs than that of the overall view, use a width
		// that makes them all the same and re-measure.
		int contentWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
		contentWidth = Math.max(contentWidth, 0);
		
		int desiredWidth = 0;
		boolean reMeasure = false;
		
		if (mainPanel != null && mainPanel.getVisibility() != View.GONE && 
				mainPanel.getMeasuredWidth() != contentWidth) {
			reMeasure = true;
			desiredWidth = contentWidth;
		}
		
		if (headerPanel != null && headerPanel.getVisibility() != View.GONE && 
				headerPanel.getMeasuredWidth() != contentWidth) {
			reMeasure = true;
			desiredWidth = contentWidth;
		}
		
		if (footerPanel != null && footerPanel.getVisibility() != View.GONE && 
				footerPanel.getMeasuredWidth() != contentWidth) {
			reMeasure = true;
			desiredWidth = contentWidth;
		}
		
		if (sidePanel != null && sidePanel.getVisibility() != View.GONE && 
				sidePanel.getMeasuredWidth() != contentWidth) {
			reMeasure = true;
			desiredWidth = contentWidth;
		}
		
		// Additionally, if the width unit is set, use a width with integral width units.
		if (widthUnit > 1) {
			reMeasure = true;
			
			int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
			int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
			
			desiredWidth = (int) (Math.ceil((float) contentWidth / widthUnit) * widthUnit);
			desiredWidth = Math.max(Math.min(desiredWidth, maxWidthUnits * widthUnit), minWidthUnits * widthUnit);

			if (widthSpecMode == MeasureSpec.EXACTLY || widthSpecMode == MeasureSpec.AT_MOST) {
				desiredWidth = Math.min(desiredWidth, widthSpecSize);
				desiredWidth = Math.min(desiredWidth, maxWidthUnits * widthUnit);
			}
		}
		
		if (reMeasure) {
			// The second pass fixes the width exactly at the desired content width plus padding
			// and keeps the original height spec.
			int widthSpec = MeasureSpec.makeMeasureSpec(desiredWidth + getPaddingLeft() + 
					getPaddingRight(), MeasureSpec.EXACTLY);
			
			measureStackedPanels(widthSpec, heightMeasureSpec);
		}
	}
	
	/**
	 * Measures main, header, side and footer in that order, passing each the height used so far.
	 * The extra, bottom and shadow views are then sized from that stack and do not add to the
	 * total height.
	 */
	private void measureStackedPanels(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int panelWidth = 0;
		int height = 0;
		int mainHeight = 0;
		int headerHeight = 0;
		int sideHeight = 0;
		int childState = 0;
		float obscureFactor = getContentHeaderObscureFactor();
		
		if (mainPanel != null && mainPanel.getVisibility() != View.GONE) {
			measureChildWithMargins(mainPanel, widthMeasureSpec, 0, heightMeasureSpec, 0);
			childState = combineMeasuredStates(childState, mainPanel.getMeasuredState());
			
			mainHeight = getOuterHeight(mainPanel);
			// Only the main and header widths feed panelWidth, which later becomes the shadow's
			// exact width.
			panelWidth = mainPanel.getMeasuredWidth();
			width = Math.max(0, getOuterWidth(mainPanel));
			height += mainHeight;
		}

		if (headerPanel != null && headerPanel.getVisibility() != View.GONE) {
			measureChildWithMargins(headerPanel, widthMeasureSpec, 0, heightMeasureSpec, height);
			childState = combineMeasuredStates(childState, headerPanel.getMeasuredState());

			headerHeight = getOuterHeight(headerPanel);
			panelWidth = Math.max(panelWidth, headerPanel.getMeasuredWidth());
			width = Math.max(width, getOuterWidth(headerPanel));
			height += headerHeight;
		}

		if (sidePanel != null && sidePanel.getVisibility() != View.GONE) {
			measureChildWithMargins(sidePanel, widthMeasureSpec, 0, heightMeasureSpec, height);
			childState = combineMeasuredStates(childState, sidePanel.getMeasuredState());
			
			sideHeight = getOuterHeight(sidePanel);
			width = Math.max(width, getOuterWidth(sidePanel));
			height += sideHeight;
		}

		if (footerPanel != null && footerPanel.getVisibility() != View.GONE) {
			// Only the unobscured part of the header takes space from the footer.
			final int heightUsed = (int) Math.ceil(headerHeight * (1.0f - obscureFactor))
					+ mainHeight + sideHeight;
			measureChildWithMargins(footerPanel, widthMeasureSpec, 0, heightMeasureSpec, heightUsed);

			childState = combineMeasuredStates(childState, footerPanel.getMeasuredState());

			width = Math.max(width, getOuterWidth(footerPanel));
			height += getOuterHeight(footerPanel);
		}

		// The extra panel is sized exactly to the stack width and to the stacked height below the
		// main panel, matching where onLayout puts it.
		if (extraPanel != null && extraPanel.getVisibility() != View.GONE) {
			int widthSpec = MeasureSpec.makeMeasureSpec(width + getPaddingLeft() + getPaddingRight(),
					MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(Math.max(height - mainHeight, 0)
					+ getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);

			measureChildWithMargins(extraPanel, widthSpec, 0, heightSpec, 0);
			childState = combineMeasuredStates(childState, extraPanel.getMeasuredState());
		}
		
		// The bottom panel covers the full stacked width and height, with padding added back
		// because measureChildWithMargins subtracts it.
		if (bottomPanel != null && bottomPanel.getVisibility() != View.GONE) {
			int widthSpec = MeasureSpec.makeMeasureSpec(width + getPaddingLeft() + getPaddingRight(),
					MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(height + getPaddingTop() + getPaddingBottom(),
					MeasureSpec.EXACTLY);

			measureChildWithMargins(bottomPanel, widthSpec, 0, heightSpec, 0);
			childState = combineMeasuredStates(childState, bottomPanel.getMeasuredState());
		}

		// The shadow is as wide as the wider of the main and header panels and keeps its own
		// natural height.
		if (dropShadowView != null && showsDropShadow) {
			int widthSpec = MeasureSpec.makeMeasureSpec(panelWidth, MeasureSpec.EXACTLY);
			int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			
			measureChildWithMargins(dropShadowView, widthSpec, 0, heightSpec, 0);
		}
		
		width = Math.max(width + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
		height = Math.max(height + getPaddingTop() + getPaddingBottom(),
				getSuggestedMinimumHeight());

		// The child states are merged, and the height state is shifted into its bit range so that
		// too-small flags from the children reach the parent.
		setMeasuredDimension(
				resolveSizeAndState(width, widthMeasureSpec, childState),
				resolveSizeAndState(height, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
	}
	
	private int getOuterWidth(View v) {
		PanelLayoutParams lp = (PanelLayoutParams) v.getLayoutParams();
		return v.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
	}

	private int getOuterHeight(View v) {
		PanelLayoutParams lp = (PanelLayoutParams) v.getLayoutParams();
		return v.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
	}
	
	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		boolean hasMain = mainPanel != null && mainPanel.getVisibility() != View.GONE;
		boolean hasHeader = headerPanel != null && headerPanel.getVisibility() != View.GONE;
		float obscureFactor = getContentHeaderObscureFactor();
		
		final int paddingLeft = getPaddingLeft();
		final int paddingTop = getPaddingTop();
		int mainTop = paddingTop;
		int headerTop = mainTop;
		
		// Main panel goes first.
		if (hasMain) {
			PanelLayoutParams lp = (PanelLayoutParams) mainPanel.getLayoutParams();
			
			int width = mainPanel.getMeasuredWidth();
			int height = mainPanel.getMeasuredHeight();

			int left = paddingLeft;
			int top = mainTop;
			
			mainPanel.layout(left + lp.leftMargin, top + lp.topMargin, 
					left + lp.leftMargin + width, top + lp.topMargin + height);
			
			// By default, the header is positioned just below the main panel.
			headerTop = top + height + lp.topMargin + lp.bottomMargin;

			// The extra panel starts just below the main panel.
			mainTop += (lp.topMargin + height + lp.bottomMargin);
		}
		
		// The header goes below the main panel.
		int headerHeight = 0;
		if (hasHeader) {
			PanelLayoutParams lp = (PanelLayoutParams) headerPanel.getLayoutParams();
			
			int width = headerPanel.getMeasuredWidth();
			int height = headerPanel.getMeasuredHeight();

			int left = paddingLeft;
			int top = headerTop;
			
			headerPanel.layout(left + lp.leftMargin, top + lp.topMargin, 
					left + lp.leftMargin + width, top + lp.topMargin + height);

			headerHeight = lp.topMargin + height + lp.bottomMargin;
			headerTop += headerHeight;
		}
		
		// Floor here and ceil in measurement add up: with an 80px header and a factor of 0.25 the
		// offset is 20, and the 60px counted in measurement plus these 20 give the full 80.
		int offset = (int) Math.floor(obscureFactor * headerHeight);
		
		// The drop shadow goes below the header, if there is one, or below the main panel.
		if (dropShadowView != null && showsDropShadow) {
			PanelLayoutParams lp = (PanelLayoutParams) dropShadowView.getLayoutParams();
			
			int width = dropShadowView.getMeasuredWidth();
			int height = dropShadowView.getMeasuredHeight();

			// The shadow hangs from the header's bottom edge, or from the main panel's bottom edge
			// when no header is shown, and moves up by the same offset as the footer.
			View anchor = null;
			
			if (hasHeader) {
				anchor = headerPanel;
			} else if (hasMain) {
				anchor = mainPanel;
			}

			int left;
			int top;
			
			if (anchor != null) {
				left = anchor.getLeft();
				top = anchor.getBottom();
			} else {
				left = getWidth();
				top = getHeight();
			}
			
			dropShadowView.layout(left + lp.leftMargin, top - offset,
					left + lp.leftMargin + width, top + height - offset);
		}
		
		// The footer goes after. Its position factors in the obscure factor.
		if (footerPanel != null && footerPanel.getVisibility() != View.GONE) {
			PanelLayoutParams lp = (PanelLayoutParams) footerPanel.getLayoutParams();
			
			int width = footerPanel.getMeasuredWidth();
			int height = footerPanel.getMeasuredHeight();

			int left = paddingLeft;
			int top = headerTop;
			
			// The footer starts at the header's bottom minus the offset, so it overlaps that many
			// pixels of the header.
			footerPanel.layout(left + lp.leftMargin, top - offset + lp.topMargin, 
					left + lp.leftMargin + width, top - offset + lp.topMargin + height);

			// Subtracting the offset keeps the cursor at the footer's real bottom edge for the
			// side panel that follows.
			headerTop += height + lp.topMargin + lp.bottomMargin - offset;
		}
		
		// The side panel goes below the footer.
		if (sidePanel != null && sidePanel.getVisibility() != View.GONE) {
			PanelLayoutParams lp = (PanelLayoutParams) sidePanel.getLayoutParams();
			
			int width = sidePanel.getMeasuredWidth();
			int height = sidePanel.getMeasuredHeight();

			int left = paddingLeft;
			int top = headerTop;
			
			sidePanel.layout(left + lp.leftMargin, top + lp.topMargin, 
					left + lp.leftMargin + width, top + lp.topMargin + height);

			headerTop += lp.topMargin + lp.bottomMargin;
		}
		
		// The extra panel sits just below the main panel and overlays the header, footer and side
		// area it was measured to fill.
		if (extraPanel != null && extraPanel.getVisibility() != View.GONE) {
			PanelLayoutParams lp = (PanelLayoutParams) extraPanel.getLayoutParams();
			
			int width = extraPanel.getMeasuredWidth();
			int height = extraPanel.getMeasuredHeight();

			int left = paddingLeft;
			int top = mainTop;
			
			extraPanel.layout(left + lp.leftMargin, top + lp.topMargin, 
					left + lp.leftMargin + width, top + height + lp.topMargin);
		}
		
		// The bottom panel is anchored at the top padding and overlays the whole stack, using only
		// its left and top margins.
		if (bottomPanel != null && bottomPanel.getVisibility() != View.GONE) {
			PanelLayoutParams lp = (PanelLayoutParams) bottomPanel.getLayoutParams();
			
			int width = bottomPanel.getMeasuredWidth();
			int height = bottomPanel.getMeasuredHeight();

			int left = paddingLeft + lp.leftMargin;
			
			bottomPanel.layout(left, paddingTop + lp.topMargin , left + width, paddingTop + lp.topMargin + height);
		}
	}
	
	/**
	 * Returning false lets children show their pressed state at once instead of waiting as they
	 * would inside a scrolling container.
	 */
	@Override
	public boolean shouldDelayChildPressedState() {
		return false;
	}
}
