/*
 * Lays out a brightness SeekBar at the top and, below it, a hue and saturation wheel rendered once
 * into a bitmap, then turns touches and slider moves into ARGB colors for an OnColorPickListener.
 * Hue and saturation come from the bitmap pixel under the finger, value comes from the slider and
 * alpha from mColorAlphaLevel, and getColorWithAlphaLevel merges all of them. validateGeometryData
 * rebuilds the bitmap and the rectangles used for drawing and hit-testing lazily on the next
 * dispatchDraw. That happens whenever mIsGeometryValid has been cleared by a layout change, an
 * alpha change or detachment. Picking a color also tints the slider so its track runs from that
 * color to black.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.altarel.RealTimesSDK.R;

/**
 * COLOR PICKER VIEW
 *
 */
public class ColorPickerView extends ViewGroup implements SeekBar.OnSeekBarChangeListener {

    private static final int MAX_COLOR_VALUE = 255;
    /**
     * Slider progress runs from 0 to 100, where 0 means full brightness and 100 means
     * MIN_BRIGHTNESS; see onProgressChanged.
     */
    private static final int BRIGHTNESS_SEEK_BAR_RANGE = 100;
    /**
     * Lower bound on the reported value channel, so the slider's dark end yields 5% value rather
     * than zero.
     */
    private static final float MIN_BRIGHTNESS = 0.05f;
    private static final float MAX_BRIGHTNESS = 1.0f;
    private static final float CORNER_RADIUS = 7.0f;

    private OnColorPickListener mListener;

    /**
     * Picker bitmap bounds in view coordinates; touches are shifted by its left and top to index
     * bitmap pixels, and the pointer is drawn only inside it.
     */
    private RectF mBitmapViewRect;

    private Bitmap mPickerBitmap;
    private int mPickerBitmapCenterX;
    private int mPickerBitmapCenterY;
    private int mPickerBitmapTop;
    private int mPickerBitmapLeft;

    private Paint mColorPointerPaint;
    /**
     * Area where touches pick colors, in bitmap coordinates rather than view coordinates, inset
     * from the bitmap edges by about half the pointer size.
     */
    private RectF mColorPickerTouchableRect;
    /**
     * Reused by dispatchDraw so that drawing each frame does not allocate an HSV array.
     */
    private final float[] mTempColorHSV = new float[3];
    private final RectF mColorPointerCoords = new RectF();

    private SeekBar mBrightnessSeekBar;

    /**
     * Cleared by invalidateGeometry and onDetachedFromWindow; set only after validateGeometryData
     * has built the bitmap.
     */
    private boolean mIsGeometryValid;

    /**
     * Starts at MIN_BRIGHTNESS to match the slider's initial progress of 100.
     */
    private float mBrightness = MIN_BRIGHTNESS;
    /**
     * Either a sample taken from the wheel or the color passed to setSelectedColor; its value
     * channel is replaced by mBrightness when the color is reported.
     */
    private int mColor;

    /**
     * Half of the bitmap's diagonal: the distance at which the white overlay becomes fully
     * transparent, and the scale used to place the pointer by saturation.
     */
    private float mRadius;

    private int mColorAlphaLevel;
    private int mColorPointerStrokeColor;
    private int mColorPointerStrokeWidth;
    private int mColorPointerRadius;
    private int mPickerViewMinimumHeight;
    private int mPickerViewMinimumWidth;
    private int mColorPickerHorizontalPadding;
    private int mSeekBarTopPadding;
    private int mSeekBarBottomPadding;
    private int mSeekBarHorizontalPadding;

    public ColorPickerView(Context context) {
        this(context, null, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setWillNotDraw(false);

        // Half the thumb's width becomes the default horizontal padding for both the slider and
        // the wheel, which gives the thumb room at either end of the track.
        Drawable thumb = ContextCompat.getDrawable(context, R.drawable.seek_thumb);
        int halfPadding = thumb.getIntrinsicWidth() / 2;

        mColorPointerStrokeWidth = 5;
        mColorPointerStrokeColor = Color.BLACK;
        mColorPointerRadius = 35;
        mColorAlphaLevel = MAX_COLOR_VALUE;
        mPickerViewMinimumHeight = 0;
        mPickerViewMinimumWidth = 0;
        mSeekBarTopPadding = 15;
        mSeekBarBottomPadding = 15;
        mColorPickerHorizontalPadding = halfPadding;
        mSeekBarHorizontalPadding = halfPadding;

        // Each XML attribute falls back to the default set above, and alpha is clamped to 0..255
        // here. An exception while reading leaves the fields after it at their defaults, and
        // recycle still runs.
        if (attrs != null) {
            TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ColorPickerView);
            try {
                mColorPointerStrokeWidth = (int) attributes.getDimension(R.styleable.ColorPickerView_colorPointerStrokeWidth, mColorPointerStrokeWidth);
                mColorPointerStrokeColor = attributes.getColor(R.styleable.ColorPickerView_colorPointerStrokeColor, mColorPointerStrokeColor);
                mColorPointerRadius = (int) attributes.getDimension(R.styleable.ColorPickerView_colorPointerRadius, mColorPointerRadius);
                mColorAlphaLevel = attributes.getInteger(R.styleable.ColorPickerView_colorAlphaLevel, mColorAlphaLevel);
                mColorAlphaLevel = Math.min(Math.max(0, mColorAlphaLevel), MAX_COLOR_VALUE);
                mPickerViewMinimumHeight = (int) attributes.getDimension(R.styleable.ColorPickerView_pickerViewMinimumHeight, mPickerViewMinimumHeight);
                mPickerViewMinimumWidth = (int) attributes.getDimension(R.styleable.ColorPickerView_pickerViewMinimumWidth, mPickerViewMinimumWidth);
                mColorPickerHorizontalPadding = (int) attributes.getDimension(R.styleable.ColorPickerView_pickerViewHorizontalPadding, mColorPickerHorizontalPadding);
                mSeekBarTopPadding = (int) attributes.getDimension(R.styleable.ColorPickerView_brightnessSeekBarTopPadding, mSeekBarTopPadding);
                mSeekBarBottomPadding = (int) attributes.getDimension(R.styleable.ColorPickerView_brightnessSeekBarBottomPadding, mSeekBarBottomPadding);
                mSeekBarHorizontalPadding = (int) attributes.getDimension(R.styleable.ColorPickerView_brightnessSeekBarHorizontalPadding, mSeekBarHorizontalPadding);

            } catch (Exception ignored) {
            } finally {
                attributes.recycle();
            }
        }

        mColorPointerPaint = new Paint();
        mColorPointerPaint.setAntiAlias(true);
        mColorPointerPaint.setStyle(Paint.Style.STROKE);
        mColorPointerPaint.setStrokeWidth(mColorPointerStrokeWidth);
        mColorPointerPaint.setColor(mColorPointerStrokeColor);
        mColorPickerTouchableRect = new RectF();
        mBitmapViewRect = new RectF();

        mBrightnessSeekBar = new SeekBar(context);
        // With split track off, the track draws continuously under the thumb instead of leaving a
        // gap around it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBrightnessSeekBar.setSplitTrack(false);
        }
        mBrightnessSeekBar.setPadding(
                mSeekBarHorizontalPadding,
                mSeekBarTopPadding,
                mSeekBarHorizontalPadding,
                mSeekBarBottomPadding);
        mBrightnessSeekBar.setThumb(thumb);
        mBrightnessSeekBar.setMax(BRIGHTNESS_SEEK_BAR_RANGE);
        // Progress 100 is the darkest end, matching the starting value of mBrightness.
        mBrightnessSeekBar.setProgress(BRIGHTNESS_SEEK_BAR_RANGE);
        mBrightnessSeekBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mBrightnessSeekBar.setOnSeekBarChangeListener(this);

        // The clip layer draws R.color.transparent as the progress fill over the gradient track,
        // revealed from the left as progress grows.
        ClipDrawable clip = new ClipDrawable(
                new ColorDrawable(ResourcesCompat.getColor(getResources(), R.color.transparent, context.getTheme())),
                Gravity.LEFT, ClipDrawable.HORIZONTAL);

        // The track runs white to black from left to right, matching onProgressChanged, where the
        // left end gives full brightness; updateBrightnessSeekBarColor later multiplies the white
        // end toward the picked color.
        GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{Color.WHITE, Color.BLACK}
                );
        background.setCornerRadius(10f);
        // A 13 px inset at top and bottom makes the visible track thinner than the slider's full
        // height.
        InsetDrawable progress = new InsetDrawable(background, 0, 13, 0, 13);

        LayerDrawable progressDrawable = new LayerDrawable(new Drawable[]{progress, clip});
        mBrightnessSeekBar.setProgressDrawable(progressDrawable);

        // The slider is the only child; onMeasure and onLayout place it at the top.
        this.addView(mBrightnessSeekBar);
    }

    /**
     * Sets the alpha level of selected color.
     *
     * @param level an integer representing the alpha level to be applied.
     */
    public void setColorAlphaLevel(final int level) {
        // The level feeds straight into Color.HSVToColor in getColorWithAlphaLevel on the next
        // reported color, and marking the geometry stale makes the next draw rebuild the bitmap.
        this.mColorAlphaLevel = level;
        invalidateGeometry();
    }

    /**
     * Retrieves the alpha level of selected color.
     *
     * @return the current alpha level.
     */
    public int getColorAlphaLevel() {
        return mColorAlphaLevel;
    }

    /**
     * Sets the currently selected color.
     *
     * @param color an ARGB color.
     */
    public void setSelectedColor(final int color) {
        mColor = color;

        // Only the value channel is taken from the color here; hue and saturation stay in mColor
        // and position the pointer in dispatchDraw.
        float[] hsv = new float[3];
        Color.colorToHSV(mColor, hsv);
        mBrightness = Math.min(Math.max(
                hsv[2],
                MIN_BRIGHTNESS),
                MAX_BRIGHTNESS);

        // The slider is tinted with the full-brightness color, and its progress inverts the
        // clamped value: V=1.0 gives progress 0, and V=0.525 gives 1-(0.475/0.95)=0.5, so progress
        // 50. That setProgress is not from the user, so no listener call results.
        hsv[2] = 1f;
        updateBrightnessSeekBarColor(Color.HSVToColor(hsv));
        updateBrightnessSeekBarProgress(1 - (mBrightness - MIN_BRIGHTNESS) / (MAX_BRIGHTNESS - MIN_BRIGHTNESS));
    }

    /**
     * Retrieves the currently selected color.
     *
     * @return an integer of a selected color
     */
    public int getSelectedColor() {
        return mColor;
    }

    /**
     * Retrieve the color select listener.
     *
     * @return the color select listener.
     */
    public OnColorPickListener getOnColorPickListener() {
        return this.mListener;
    }

    /**
     * Set a lister that will receive callback of color select events.
     *
     * @param listener listener instance to be set
     */
    public void setOnColorPickListener(OnColorPickListener listener) {
        mListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The slider is measured first because its size feeds the natural width and height below.
        measureChild(mBrightnessSeekBar, widthMeasureSpec, heightMeasureSpec);

        // Natural width is padding plus the wider of the slider and mPickerViewMinimumWidth;
        // AT_MOST caps it at the offered size, and UNSPECIFIED takes it as is.
        if (widthMode != MeasureSpec.EXACTLY) {
            int minWidth = getPaddingLeft() +
                    Math.max(mBrightnessSeekBar.getMeasuredWidth(), mPickerViewMinimumWidth) +
                    getPaddingRight();
            minWidth = Math.max(minWidth, getSuggestedMinimumWidth());

            if (widthMode == MeasureSpec.AT_MOST) {
                width = Math.min(minWidth, width);
            } else {
                width = minWidth;
            }
        }

        // Natural height stacks the slider above mPickerViewMinimumHeight, so under AT_MOST or
        // UNSPECIFIED the wheel gets only that minimum height, and none when it is 0.
        if (heightMode != MeasureSpec.EXACTLY) {
            int minHeight = getPaddingTop() +
                    mBrightnessSeekBar.getMeasuredHeight() +
                    mPickerViewMinimumHeight +
                    getPaddingBottom();
            minHeight = Math.max(minHeight, getSuggestedMinimumHeight());

            if (heightMode == MeasureSpec.AT_MOST) {
                height = Math.min(minHeight, height);
            } else {
                height = minHeight;
            }
        }

        // The slider's too-small state is passed through, with the height bits shifted into the
        // height position as resolveSizeAndState expects.
        int childState = combineMeasuredStates(0, mBrightnessSeekBar.getMeasuredState());
        setMeasuredDimension(
                resolveSizeAndState(width, widthMeasureSpec, childState),
                resolveSizeAndState(height, heightMeasureSpec, childState << MEASURED_HEIGHT_STATE_SHIFT));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int top = getPaddingTop();

        int width = mBrightnessSeekBar.getMeasuredWidth();
        int height = mBrightnessSeekBar.getMeasuredHeight();

        // The slider is centered horizontally within the padded width and pinned to the top
        // padding; validateGeometryData places the wheel below it.
        int seekBarLeft = left + (right - left - width) / 2;

        mBrightnessSeekBar.layout(
                seekBarLeft,
                top,
                seekBarLeft + width,
                top + height);

        // A size or position change marks the bitmap stale so the next draw rebuilds it at the new
        // size.
        if (changed) {
            invalidateGeometry();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // super draws the slider; the wheel and pointer are then drawn onto the same canvas.
        super.dispatchDraw(canvas);

        final int width = getWidth();
        final int height = getHeight();

        if (width == 0 || height == 0) {
            return;
        }

        // Rebuilding here rather than earlier means the slider has already been laid out, since
        // validateGeometryData reads its height.
        if (!mIsGeometryValid) {
            validateGeometryData(width, height);
        }

        int bitmapTop = mPickerBitmapTop;
        int bitmapLeft = mPickerBitmapLeft;

        final Bitmap bitmap = mPickerBitmap;
        if (bitmap != null && !bitmap.isRecycled()) {
            canvas.drawBitmap(bitmap, bitmapLeft, bitmapTop, null);

            Color.colorToHSV(mColor, mTempColorHSV);
            // The pointer position inverts the sweep gradient: hue h sits at angle h+180 degrees
            // from the center, hence the negated cos and sin, and saturation scales the distance
            // by mRadius. For example, pure red (h=0, s=1) lands mRadius to the left of center.
            final int pickerColorX = mPickerBitmapCenterX +
                    (int) (-Math.cos((float) Math.toRadians(mTempColorHSV[0])) * mTempColorHSV[1] * mRadius);
            final int pickerColorY = mPickerBitmapCenterY +
                    (int) (-Math.sin((float) Math.toRadians(mTempColorHSV[0])) * mTempColorHSV[1] * mRadius);

            // A fully saturated color lands on the circle through the bitmap's corners, which lies
            // outside the bitmap everywhere but at those corners, so no pointer is drawn for it.
            if (!mBitmapViewRect.contains(pickerColorX, pickerColorY)) {
                return;
            }

            // The oval is mColorPointerRadius pixels across, centered on the computed point.
            int colorPointerLeft = pickerColorX - mColorPointerRadius / 2;
            int colorPointerTop = pickerColorY - mColorPointerRadius / 2;
            mColorPointerCoords.set(
                    colorPointerLeft,
                    colorPointerTop,
                    colorPointerLeft + mColorPointerRadius,
                    colorPointerTop + mColorPointerRadius);
            canvas.drawOval(mColorPointerCoords, mColorPointerPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        // Returning true for every action, including ignored ones such as UP, keeps this view
        // receiving the rest of the gesture.
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
            return true;
        }

        final int x = (int) event.getX();
        final int y = (int) event.getY();
        // Touch coordinates are shifted into bitmap space, which is what mColorPickerTouchableRect
        // and getPixel use.
        final int evX = (int) (x - mBitmapViewRect.left);
        final int evY = (int) (y - mBitmapViewRect.top);

        final Bitmap bitmap = mPickerBitmap;
        // The touchable rect lies strictly inside the bitmap, so getPixel stays in bounds; touches
        // outside it are consumed without changing the color.
        if (bitmap != null && !bitmap.isRecycled() && mColorPickerTouchableRect.contains(evX, evY)) {
            // The wheel is drawn at full value, so the sample carries only hue and saturation;
            // brightness is applied later from the slider.
            final int color = bitmap.getPixel(evX, evY);
            updateBrightnessSeekBarColor(color);
            mColor = color;
            invalidate();
            reportColorChanged();
        }

        return true;
    }

    private void validateGeometryData(int width, int height) {
        int top = getPaddingTop();
        int bottom = getPaddingBottom();
        int left = getPaddingLeft();
        int right = getPaddingRight();

        // Reads the slider's laid-out height, so this must run after onLayout.
        int seekBarHeight = mBrightnessSeekBar.getHeight();

        // The available area excludes padding, the slider and the wheel's horizontal padding on
        // both sides; if nothing remains, the flag stays false and the next draw tries again.
        height = height - bottom - top - seekBarHeight;
        width = width - left - right - mColorPickerHorizontalPadding * 2;

        if (width <= 0 || height <= 0) {
            return;
        }

        // A nonzero minimum width can make the bitmap wider than the available area.
        if (this.mPickerViewMinimumWidth != 0) {
            width = Math.max(this.mPickerViewMinimumWidth, width);
        }
        // The bitmap may be taller than the available area; the touchable and drawn area keep the available height.
        int bitmapHeight = height;
        if (this.mPickerViewMinimumHeight != 0) {
            bitmapHeight = Math.max(this.mPickerViewMinimumHeight, height);
        }

        int cx = width / 2;
        int cy = bitmapHeight / 2;

        // Example: a 300x400 bitmap gives mRadius = sqrt(90000+160000)/2 = 250.
        mRadius = (float) (Math.sqrt(width * width + bitmapHeight * bitmapHeight) / 2);
        // Thirteen stops spaced 30 degrees apart start at hue 180 and end on the same color, so
        // the sweep has no seam at angle 0.
        int[] colors = new int[13];
        float[] hsv = new float[]{0, 1f, 1f};

        for (int i = 0; i < colors.length; i++) {
            hsv[0] = (i * 30 + 180) % 360;
            colors[i] = Color.HSVToColor(hsv);
        }
        colors[colors.length - 1] = colors[0];

        SweepGradient sweepGradient = new SweepGradient(cx, cy, colors, null);
        // White at the center fades to transparent at mRadius and is drawn over the hue sweep, so
        // saturation rises with distance from the center.
        RadialGradient radialGradient = new RadialGradient(cx, cy, mRadius, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
        ComposeShader composeShader = new ComposeShader(sweepGradient, radialGradient, PorterDuff.Mode.SRC_OVER);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setShader(composeShader);

        // The bitmap sits under the slider, inset by the wheel's horizontal padding.
        this.mPickerBitmapTop = top + seekBarHeight;
        this.mPickerBitmapLeft = left + mColorPickerHorizontalPadding;
        this.mPickerBitmapCenterX = this.mPickerBitmapLeft + cx;
        this.mPickerBitmapCenterY = this.mPickerBitmapTop + cy;

        this.mBitmapViewRect.set(
                mPickerBitmapLeft,
                mPickerBitmapTop,
                mPickerBitmapLeft + width,
                mPickerBitmapTop + bitmapHeight);

        // Example: the default pointer size of 35 gives an inset of 35/2+5 = 22 px on each side of
        // the touchable area.
        int padding = mColorPointerRadius / 2 + 5;
        this.mColorPickerTouchableRect.set(padding, padding, width - padding, height - padding);

        // The previous bitmap is recycled before it is replaced.
        if (this.mPickerBitmap != null && !mPickerBitmap.isRecycled()) {
            this.mPickerBitmap.recycle();
        }

        this.mPickerBitmap = Bitmap.createBitmap(width, bitmapHeight, Bitmap.Config.ARGB_8888);

        RectF rectF = new RectF();
        rectF.set(0, 0, width, height);
        Canvas bitmapCanvas = new Canvas(mPickerBitmap);
        bitmapCanvas.drawRoundRect(rectF, CORNER_RADIUS, CORNER_RADIUS, paint);

        mIsGeometryValid = true;
    }

    private void reportColorChanged() {
        if (this.mListener != null) {
            mListener.onColorPick(getColorWithAlphaLevel());
        }
    }

    /**
     * Combines the hue and saturation of mColor with the slider's brightness and the configured
     * alpha.
     */
    private int getColorWithAlphaLevel() {
        float[] hsv = new float[3];
        Color.colorToHSV(mColor, hsv);
        hsv[2] = mBrightness;

        return Color.HSVToColor(mColorAlphaLevel, hsv);
    }

    private void updateBrightnessSeekBarProgress(float amount) {
        if (mBrightnessSeekBar != null) {
            mBrightnessSeekBar.setProgress((int) (BRIGHTNESS_SEEK_BAR_RANGE * amount));
        }
    }

    /**
     * MULTIPLY turns the white-to-black track into color-to-black, and SRC_IN paints the thumb's
     * opaque pixels in the color; below API 16 nothing is tinted.
     */
    private void updateBrightnessSeekBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final Drawable background = mBrightnessSeekBar.getBackground();
            if (background != null) {
                background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }

            final Drawable progress = mBrightnessSeekBar.getProgressDrawable();
            if (progress != null) {
                progress.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            }

            final Drawable thumb = mBrightnessSeekBar.getThumb();
            if (thumb != null) {
                thumb.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void invalidateGeometry() {
        mIsGeometryValid = false;
        invalidate();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            // Progress 0 gives brightness 1.0 and progress 100 gives 0.05; for example, 40 gives
            // 0.05+0.6*0.95 = 0.62. The fromUser check skips the programmatic changes made by
            // setSelectedColor.
            mBrightness = MIN_BRIGHTNESS + (1 - (float) progress / BRIGHTNESS_SEEK_BAR_RANGE) * (MAX_BRIGHTNESS - MIN_BRIGHTNESS);
            reportColorChanged();
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    protected void onDetachedFromWindow() {
        // Any later draw or touch skips the recycled bitmap until the next draw rebuilds it.
        if (mPickerBitmap != null && !mPickerBitmap.isRecycled()) {
            mPickerBitmap.recycle();
        }
        mIsGeometryValid = false;
        super.onDetachedFromWindow();
    }

    /**
     * Receives the color from getColorWithAlphaLevel on each wheel pick and on each user
     * brightness change.
     */
    interface OnColorPickListener {
        void onColorPick(int color);
    }
}
