package com.altarel.IMP.ui.view;

import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * A block of text drawn straight onto a canvas, wrapped to a width by layout(w, h). The mode is
 * the most lines it wraps to; the last line is ellipsized. Lines that do not fit the height given
 * to layout are dropped.
 */
public class WrappedTextBlock {
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private String text = "";
    private int mode = 1;
    private StaticLayout layout;

    public void setMode(int mode) {
        if (this.mode != mode) {
            this.mode = mode;
            layout = null;
        }
    }

    public int getMode() {
        return mode;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        layout = null;
    }

    public void setTextSize(float size) {
        paint.setTextSize(size);
        layout = null;
    }

    public float getTextSize() {
        return paint.getTextSize();
    }

    public void setTextColor(int color) {
        paint.setColor(color);
    }

    public int getTextColor() {
        return paint.getColor();
    }

    /**
     * The height of one line of text.
     */
    public float getLineHeight() {
        return paint.getFontSpacing();
    }

    /**
     * The width of the laid out text, or of the whole text on one line before layout.
     */
    public float getWidth() {
        if (layout == null) {
            return paint.measureText(text);
        }
        float width = 0;
        for (int i = 0; i < layout.getLineCount(); i++) {
            width = Math.max(width, layout.getLineWidth(i));
        }
        return width;
    }

    /**
     * The height of the laid out lines, or of one line before layout.
     */
    public float getHeight() {
        return layout != null ? layout.getHeight() : (text.length() > 0 ? getLineHeight() : 0);
    }

    public void layout(int width, int height) {
        int lines = mode;
        float lineHeight = getLineHeight();
        if (lineHeight > 0) {
            lines = Math.max(1, Math.min(lines, (int)(height / lineHeight)));
        }
        layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(width, 0))
                .setAlignment(Layout.Alignment.ALIGN_NORMAL)
                .setEllipsize(TextUtils.TruncateAt.END)
                .setMaxLines(lines)
                .setIncludePad(false)
                .build();
    }

    public void draw(Canvas canvas, float x, float y) {
        if (layout == null || text.length() == 0) {
            return;
        }
        canvas.save();
        canvas.translate(x, y);
        layout.draw(canvas);
        canvas.restore();
    }
}
