package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * View that visually displays a background texture, similar to how it will
 * be rendered to the grid when creating a new collage.
 */
public final class PhotoCollageTextureView extends View
{
    /**
     * Compared by identity in setTexture, so setting the same object again does nothing.
     */
    private PatternItem texture;
    private Paint texturePaint;

    /**
     * Instantiates a new view.
     *
     * @param context The context to associate with.
     */
    public PhotoCollageTextureView(Context context)
    {
        this(context, null);
    }

    /**
     * Instantiates a new view using the specified attributes.
     *
     * @param context The context to associate with.
     * @param attrs   The attributes for this view.
     */
    public PhotoCollageTextureView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    /**
     * Instantiates a new view using the specified attributes and style.
     *
     * @param context  The context to associate with.
     * @param attrs    The attributes for this view.
     * @param defStyle The style for this view.
     */
    public PhotoCollageTextureView(Context context, AttributeSet attrs,
                                   int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the texture for this view.
     *
     * @param texture The pattern item that defines the texture to set.
     */
    public void setTexture(@Nullable PatternItem texture)
    {
        if (this.texture != texture) {
            this.texture = texture;
            if (this.texture != null) {
                // The paint is built once per texture change, not on every draw.
                texturePaint = CollageRenderUtils.createTexturePaint(
                        this.texture, getResources());
            } else {
                // Without a texture onDraw paints nothing.
                texturePaint = null;
            }
            invalidate();
        }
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
        // Measured only from the suggested minimum and the parent spec.
        setMeasuredDimension(
                resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /**
     * Actually draw the content of the view
     *
     * @param canvas the canvas on which the background will be drawn
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        // draw background texture
        if (texturePaint != null) {
            int l = getPaddingLeft();
            int t = getPaddingTop();
            // Clamped so padding larger than the view gives an empty rect.
            int r = Math.max(getWidth() - getPaddingRight(), l);
            int b = Math.max(getHeight() - getPaddingBottom(), t);
            canvas.drawRect(l, t, r, b, texturePaint);
        }
    }
}
