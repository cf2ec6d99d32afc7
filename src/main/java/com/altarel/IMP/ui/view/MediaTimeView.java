package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.altarel.RealTimesSDK.R;

import java.util.Locale;

/**
 * Draws a time as m:ss, right-aligned. The view is sized for the widest string that maxTime can
 * produce.
 */
public final class MediaTimeView extends View
{
    /**
     * In microseconds. The L keeps the product in long, because 3,600,000,000 is above the int
     * range.
     */
    private long maxTime = 3600 * 1000000L; // format as "60:00"
    private long currentTime;
    private Drawable background;
    private TextPaint textPaint;
    private Rect textBounds;
    private StringBuffer textBuffer;
    private String currentText;
    private float textWidth;
    
    public MediaTimeView(Context context)
    {
        this(context, null);
    }
    
    public MediaTimeView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public MediaTimeView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setColor(Color.BLACK);
        textBounds = new Rect();
        textBuffer = new StringBuffer(16);
        
        if (attrs != null)
        {
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MediaTimeView);
            
            try
            {
                textPaint.setTextSize(array.getDimensionPixelSize(R.styleable.MediaTimeView_textSize, (int)textPaint.getTextSize()));
                textPaint.setColor(array.getColor(R.styleable.MediaTimeView_textColor, textPaint.getColor()));
            }
            finally
            {
                array.recycle();
            }
        }
    }

    /**
     * Gets the maximum time to be displayed, in microseconds. The maximum time
     * is used to determine the maximum dimensions of the view.
     * 
     * @return The maximum time
     */
    public long getMaxTime()
    {
        return maxTime;
    }
    
    /**
     * Sets the maximum time to be displayed. If it matches the current maximum
     * time, the call is a no-op.
     * 
     * @param maxTime The new maximum time
     */
    public void setMaxTime(long maxTime)
    {
        if (this.maxTime != maxTime)
        {
            // Negative values are stored as 0. This changes the measured width, so a layout pass
            // is requested.
            this.maxTime = Math.max(maxTime, 0);
            requestLayout();
        }
    }
    
    /**
     * Gets the current time to be displayed, in microseconds.
     * 
     * @return The current time
     */
    public long getCurrentTime()
    {
        return currentTime;
    }
    
    /**
     * Sets the current time to be displayed. If it matches the current time,
     * the call is a no-op.
     * 
     * @param currentTime The new current time
     */
    public void setCurrentTime(long currentTime)
    {
        if (this.currentTime != currentTime)
        {
            this.currentTime = currentTime;
            // Clearing the cache makes onDraw format and measure the new text.
            currentText = null;
            invalidate();
        }
    }
    
    /**
     * Gets the color of the time text, as a packed 32-bit value.
     * 
     * @return The color, a packed 32-bit value
     */
    public int getTextColor()
    {
        return textPaint.getColor();
    }
    
    /**
     * Sets the color of the time text. 
     * 
     * @param color The color, a packed 32-bit value
     */
    public void setTextColor(int color)
    {
        textPaint.setColor(color);
        invalidate();
    }
    
    @Override
    public void setBackground(Drawable background)
    {
        // Kept in this view's own field rather than passed to View, so it is drawn only behind the
        // text in onDraw.
        setBackgroundDrawable(background);
    }
    
    @SuppressWarnings("deprecation")
    @Override
    public void setBackgroundDrawable(Drawable background)
    {
        this.background = background;
        invalidate();
    }
    
    /**
     * Minutes are not wrapped into hours, and fractions of a second are dropped. For example,
     * 3,725,000,000 µs is 3725 s, shown as "62:05".
     */
    private String formatTime(long microseconds)
    {
        // Convert to whole seconds
        microseconds /= 1000000L;
        
        return String.format(Locale.US, "%d:%02d", microseconds / 60, microseconds % 60);
    }
    
    @Override
    public void onInitializeAccessibilityEvent(AccessibilityEvent event)
    {
        super.onInitializeAccessibilityEvent(event);
        event.setClassName(MediaTimeView.class.getName());
    }
    
    @Override
    public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info)
    {
        super.onInitializeAccessibilityNodeInfo(info);
        info.setClassName(MediaTimeView.class.getName());
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Using an X for the max estimated width--we make the assumption the
        // number of characters will always equal what's required.
        int xSize = formatTime(maxTime).length();
        
        textBuffer.setLength(0);
        for (int i = 0; i < xSize; i++)
            textBuffer.append('X');
        
        textPaint.getTextBounds(textBuffer.toString(), 0, xSize, textBounds);
        
        int w = getPaddingLeft() + textBounds.width() + getPaddingRight();
        int h = getPaddingTop() + textBounds.height() + getPaddingBottom();
        
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Drawing depends on the view width and height, so new bounds need a redraw.
        if (changed)
            invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        // Formatting and measuring happen only once per time value, not on every frame.
        if (currentText == null)
        {
            currentText = formatTime(currentTime);
            textPaint.getTextBounds(currentText, 0, currentText.length(), textBounds);
            textWidth = textBounds.width();
        }
        
        // Assume the background is only as wide as the text plus padding
        int l = getPaddingLeft();
        int r = getPaddingRight();
        int w = (int)(l + textWidth + r);
        int viewWidth = getWidth();
        int viewHeight = getHeight();
        
        if (background != null)
        {
            // The background covers only the right-hand strip of padding plus text width, not the
            // whole view.
            background.setBounds(viewWidth - w, 0, viewWidth, viewHeight);
            background.draw(canvas);
        }
        
        // Right-align the text, with its baseline at the bottom padding
        float x = viewWidth - r - textWidth;
        // Descenders fall into the bottom padding.
        float y = viewHeight - getPaddingBottom();
        
        canvas.drawText(currentText, x, y, textPaint);
    }
}
