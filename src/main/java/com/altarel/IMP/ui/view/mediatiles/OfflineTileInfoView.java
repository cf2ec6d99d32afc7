package com.altarel.IMP.ui.view.mediatiles;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.altarel.RealTimesSDK.R;

/**
 * View showing item sync status information.
 */
public class OfflineTileInfoView extends View
{
	// loaded
	static private boolean s_resourcesLoaded;

	// measurements
	static private int s_paddingHorizontal;
	static private int s_paddingTop;
	static private int s_iconRightPadding;
	static private int s_dividerHeight;
	static private int s_dividerPaddingTop;
	static private int s_dividerPaddingBottom;
	static private int s_innerPadding;

	// paint and content
	private TextPaint mTitlePaint;
	private TextPaint mDescriptionPaint;
	private Paint mIconPaint;
	private Paint mDividerPaint;
	private String mTitle;
	private String mDescription;
	private Bitmap mIcon;

	/**
	 * Constructor.
	 *
	 * @param context The current Context or Activity that this view is going to be added to.
	 */
	public OfflineTileInfoView(Context context) {
		super(context);

		// initialize
		initialize(context);
	}

	private void initialize(Context context) {
		// fetch resources
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();

		// Dimensions are static and read once for all instances, using the first context that
		// builds one.
		if (!s_resourcesLoaded) {
			// items and spacing
			loadDimensions(resources, metrics);
		}

		// set padding
		setPadding(s_paddingHorizontal, s_paddingTop, s_paddingHorizontal, s_paddingHorizontal);

		// allocate paints
		mIconPaint = new Paint(Paint.DITHER_FLAG);
		mIconPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

		mDividerPaint = new Paint(Paint.DITHER_FLAG);
		mDividerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		mDividerPaint.setColor(0xFFFFFFFF);
		mDividerPaint.setStrokeWidth(s_dividerHeight);

		mTitlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		mTitlePaint.setColor(0xFFFFFFFF);
		mTitlePaint.setTextSize(resources.getDimensionPixelSize(R.dimen.mv_s_offline_title_spec));

		mDescriptionPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		mDescriptionPaint.setColor(0xFFFFFFFF);
		mDescriptionPaint.setTextSize(resources.getDimensionPixelSize(R.dimen.mv_s_offline_desc_spec));

		// initialize data
		mTitle = "";
		mDescription = "";

		// set background
		setBackgroundColor(0xC8AAAAAA);
	}

	/**
	 * Load resources.
	 *
	 * @param resources The resources.
	 * @param metrics The metrics.
	 */
	private void loadDimensions(Resources resources, DisplayMetrics metrics) {
		// mark loaded
		s_resourcesLoaded = true;

		// load dimensions
		s_paddingHorizontal = resources.getDimensionPixelSize(R.dimen.mv_s_offline_padding);
		s_paddingTop = resources.getDimensionPixelSize(R.dimen.mv_s_offline_padding_top);
		s_innerPadding = resources.getDimensionPixelSize(R.dimen.mv_s_offline_inner_padding);
		s_iconRightPadding = resources.getDimensionPixelSize(R.dimen.mv_s_offline_icon_right_padding);
		s_dividerHeight = resources.getDimensionPixelSize(R.dimen.mv_s_offline_div_height);
		s_dividerPaddingTop = resources.getDimensionPixelSize(R.dimen.mv_s_offline_div_padding_top);
		s_dividerPaddingBottom = resources.getDimensionPixelSize(R.dimen.mv_s_offline_div_padding_bottom);
	}

	/* *********************************
	 * API
	 */

	/**
	 * Get title text.
	 *
	 * @return The title text.
	 */
	public String getTitle() {
		return mTitle;
	}

	/**
	 * Set title text.
	 *
	 * @param text The title text.
	 */
	public void setTitle(String text) {
		if (text != mTitle) {
			// Null is stored as empty, so measuring and drawing can call length() without checks.
			mTitle = null != text ? text : "";
			requestLayout();
		}
	}

	/**
	 * Get description text.
	 *
	 * @return The description text.
	 */
	public String getDescription() {
		return mDescription;
	}

	/**
	 * Set description text.
	 *
	 * @param text The description text.
	 */
	public void setDescription(String text) {
		if (text != mDescription) {
			mDescription = null != text ? text : "";
			requestLayout();
		}
	}

	/**
	 * Get icon bitmap.
	 *
	 * @return The icon bitmap.
	 */
	public Bitmap getIcon() {
		return mIcon;
	}

	/**
	 * Set icon bitmap.
	 *
	 * @param icon The icon bitmap.
	 */
	public void setIcon(Bitmap icon) {
		if (icon != mIcon) {
			mIcon = icon;
			// The icon size feeds both the measured width and height, so a new icon needs a
			// layout.
			requestLayout();
		}
	}

	/* *********************************
	 * Layout and measurement
	 */

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// dimensions
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		// compute values
		int width = measuredWidth;
		int height = measuredHeight;

		// calculate width
		if (widthMode != MeasureSpec.EXACTLY) {
			// measure columns
			float usableWidth = mIcon != null ? mIcon.getWidth() + s_iconRightPadding : 0;
			usableWidth += mTitle.length() > 0 ? mTitlePaint.measureText(mTitle) : 0;
			usableWidth = Math.max(usableWidth, mDescription.length() > 0 ? mDescriptionPaint.measureText(mDescription) : 0);
			// Example: 24 px icon + 8 px gap + 100 px title = 132; a 150 px description wins.
			// Adding 12 + 12 padding and 4 + 4 inner padding gives 182.
			usableWidth += getPaddingLeft() + 0 + s_innerPadding + s_innerPadding + getPaddingRight();
			width = Math.max((int) usableWidth, getSuggestedMinimumWidth());
			// AT_MOST caps the width. Text that no longer fits is ellipsized or wrapped in
			// drawContent.
			if (widthMode == MeasureSpec.AT_MOST) {
				width = Math.min(width, measuredWidth);
			}
		}

		// calculate height
		if (heightMode != MeasureSpec.EXACTLY) {
			// measure columns
			float usableHeight = mIcon != null ? mIcon.getHeight() : 0;
			// The header row is the taller of the icon and the title text size. The description
			// adds the height of its wrapped lines below the divider.
			usableHeight = Math.max(usableHeight, mTitle.length() > 0 ? mTitlePaint.getTextSize() : 0);
			usableHeight = (int) (getPaddingTop() + 0 + usableHeight) + s_dividerPaddingTop + s_dividerHeight + s_dividerPaddingBottom;
			usableHeight += mDescription.length() > 0 ? new StaticLayout(mDescription, mDescriptionPaint, Math.max(width - getPaddingLeft() - getPaddingRight() - s_innerPadding * 2, 0), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false).getHeight() : 0;
			height = Math.max((int) usableHeight + getPaddingBottom(), getSuggestedMinimumHeight());
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(height, measuredHeight);
			}
		}

		// set size
		setMeasuredDimension(width, height);
	}

	/**
	 * Drawing positions depend on the view size, so every layout redraws.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// invalidate
		invalidate();
	}

	/**
	 * The content area is the view minus its padding, clamped so a narrow view never passes a
	 * negative size.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// superclass
		super.onDraw(canvas);

		// draw content
		drawContent(canvas, getPaddingLeft(), getPaddingTop(),
					Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0),
					Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0));
	}

	private void drawContent(Canvas canvas, int left, int top, int width, int height) {
		// draw icon
		int headerOffset = 0;
		int lineHeight = 0;
		if (mIcon != null) {
			// draw bitmap
			canvas.drawBitmap(mIcon, left + s_innerPadding, top, mIconPaint);

			// get dimensions
			headerOffset += mIcon.getWidth() + s_iconRightPadding;
			lineHeight = mIcon.getHeight();
		}

		// draw title
		if (mTitle.length() > 0) {
			// Middle ellipsis within the width left after the icon and both inner paddings,
			// clamped at 0.
			CharSequence title = TextUtils.ellipsize(mTitle, mTitlePaint, Math.max(width - headerOffset - s_innerPadding * 2, 0), TextUtils.TruncateAt.MIDDLE);
			int titleLengt = title.length();
			float titleHeight = mTitlePaint.getTextSize();
			// When the icon is taller than the text, the baseline centres the text on the icon:
			// icon 32 and text 20 give 32 - 6 = 26. Otherwise the baseline sits one text size
			// down.
			float titleOffset = lineHeight > titleHeight ? lineHeight - (lineHeight - titleHeight) / 2 : titleHeight;
			canvas.drawText(title, 0, titleLengt, left + s_innerPadding + headerOffset, top + titleOffset, mTitlePaint);
			lineHeight = Math.max(lineHeight, (int) Math.ceil(titleHeight));
		}

		// extend top to account for header
		top += lineHeight + s_dividerPaddingTop;

		// draw divider
		canvas.drawLine(left, top, left + width, top, mDividerPaint);

		// extend top to account for divider
		top += s_dividerPaddingBottom;

		// draw layout
		StaticLayout layout = new StaticLayout(mDescription, mDescriptionPaint, Math.max(width - s_innerPadding * 2, 0), Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
		// save and restore keep the translation from reaching any later drawing.
		canvas.save();
		canvas.translate(left + s_innerPadding, top);
		layout.draw(canvas);
		canvas.restore();
	}
}
