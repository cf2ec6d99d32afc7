/*
 * Horizontal progress bar for one MediaEntity's transfer, driven by a MediaTransferObserver
 * through the Display methods. The observer pushes progress, the bar color, status, percent and
 * info text, and the display options. The view then draws the texts and an optional cancel X over
 * the clipped bar. The observer gets this view as its display only while the view is attached to a
 * window. Progress is scaled onto 0..1000, with a minimum visible sliver.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.RealTimesSDK.R;

import java.util.List;

public final class MediaTransferProgressView extends ProgressBar implements MediaTransferObserver.Display
{
    /**
     * Kept from the last onDraw. It is where the percent text was drawn.
     */
    private float percentTextX = 0;
    
    private MediaTransferObserver mediaObserver;
    private TextPaint textPaint;
    private ColorDrawable progressColorDrawable;
    /**
     * One padding value sets the left and right margins, the cancel X inset and both divider
     * widths.
     */
    private int textPadding;
    private String statusText;
    private String infoText;
    private String percentText;
    private int displayOptions;
    private boolean shouldShowCancelIcon;
    
    public MediaTransferProgressView(Context context)
    {
        this(context, null);
    }
    
    public MediaTransferProgressView(Context context, AttributeSet attrs)
    {
        this(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
    
    public MediaTransferProgressView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        Resources res = context.getResources();
        
        textPadding = res.getDimensionPixelSize(R.dimen.mv_p_text_padding_h);
        
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(res.getDimensionPixelSize(R.dimen.mv_p_text_spec));
        // Stroke width 1dp is used by the drawLine calls that draw the cancel X. It does not
        // change how text is filled.
        textPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                context.getResources().getDisplayMetrics()));
        
        progressColorDrawable = new ColorDrawable();
        // ProgressBar sets the clip level from the progress, so the color drawable shows only a
        // left-anchored share of the width. Its color comes from setTransferProgressBarColor.
        setProgressDrawable(new ClipDrawable(progressColorDrawable, Gravity.LEFT,
                ClipDrawable.HORIZONTAL));
        setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.transfer_progress_background, context.getTheme()));
        // Matches the factor of 1000 used in setTransferProgress.
        setMax(1000);
    }
    
    public MediaEntity getMediaEntity()
    {
        return mediaObserver != null ? mediaObserver.getMediaEntity() : null;
    }
    
    /**
     * The observer is created only when an entity is set, and it is dropped again after its entity
     * is set to null. One created while the view is attached shows on it at once.
     */
    public void setMediaEntity(MediaEntity mediaEntity)
    {
        // With no observer and no entity, there is nothing to clear.
        if (mediaEntity == null && mediaObserver == null)
            return;
        
        if (mediaObserver == null)
        {
            mediaObserver = new MediaTransferObserver();
            if (isAttachedToWindow())
                mediaObserver.setDisplay(this);
        }
        
        // A null entity is still passed to the observer before the observer is dropped.
        mediaObserver.setMediaEntity(mediaEntity);
        
        if (mediaEntity == null)
            mediaObserver = null;
    }
    
    public boolean getShouldShowCancelIcon()
    {
        return shouldShowCancelIcon;
    }
    
    @Override
    public void setProgressBarVisible(boolean visible, boolean animated)
    {
        if (visible)
            setVisibility(View.GONE);
        else
            setVisibility(View.VISIBLE);
    }
    
    @Override
    public void setTransferProgress(float progress, boolean animated)
    {
        // Keep at least 11px of the foreground visible by mapping the progress
        // range [0..1.0] onto [11/width..1.0].
        
        float w = (float)getWidth();
        
        // The mapping is used only when the view is wider than 11px. Before layout, the width is 0
        // and progress is used unchanged.
        if (w > 11)
        {
            float t = (11 / w);
            float a = 1.0f - t;
            
            // For example, width 110 gives t = 0.1 and a = 0.9, so progress 0 becomes 0.1 (level
            // 100) and 0.5 becomes 0.55 (level 550).
            progress = progress * a + t;
        }
        
        // The ceiling rounds up, so any nonzero share reaches at least level 1.
        setProgress((int)Math.ceil(progress * 1000));
    }
    
    @Override
    public void setTransferStatusText(String statusText)
    {
        // Compared by reference, so a different String object with the same characters still
        // causes a redraw.
        if (statusText != this.statusText)
        {
            this.statusText = statusText;
            invalidate();
        }
    }
    
    @Override
    public void setTransferInfoText(String infoText)
    {
        if (infoText != this.infoText)
        {
            this.infoText = infoText;
            invalidate();
        }
    }
    
    @Override
    public void setTransferPercentText(String percentText)
    {
        if (percentText != this.percentText)
        {
            this.percentText = percentText;
            invalidate();
        }
    }
    
    @Override
    public int getTransferDisplayOptions()
    {
        return displayOptions;
    }
    
    public void setTransferDisplayOptions(int displayOptions)
    {
        if (displayOptions != this.displayOptions)
        {
            this.displayOptions = displayOptions;
            invalidate();
        }
    }

    @Override
    public void setTransferProgressBarColor(int color)
    {
        progressColorDrawable.setColor(color);
    }
    
    public void setShouldShowCancelIcon(boolean shouldShowCancelIcon)
    {
        if (this.shouldShowCancelIcon != shouldShowCancelIcon)
        {
            this.shouldShowCancelIcon = shouldShowCancelIcon;
            invalidate();
        }
    }
    
    @Override
    public List<Transfer> filterTransfers(List<Transfer> transfers)
    {
        // Hands back the list unchanged, so the observer keeps every transfer.
        return transfers;
    }
    
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        
        // An observer created while the view was detached gets its display here.
        if (mediaObserver != null)
            mediaObserver.setDisplay(this);
    }
    
    @Override
    protected void onDetachedFromWindow()
    {
        // The display is cleared before super, so the observer stops pushing to this view once it
        // leaves the window.
        if (mediaObserver != null)
            mediaObserver.setDisplay(null);
        
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        // Display a few text items with padding on each end.
        
        float textSize = textPaint.getTextSize();
        float h = (float)getHeight();
        float w = (float)getWidth();
        // Room for all drawn items, between the padding at each end.
        float maxTextWidth = w - (textPadding * 2);
        // Baseline roughly centers the text. For example, height 40 and size 20 give 40 - 10 - 4 =
        // 26.
        float textY = h - ((h - textSize) / 2) - 4;
        String status = statusText;
        float statusTextWidth = 0f;
        
        float cancelTL = 0f;
        float cancelTT = 0f;
        float cancelBR = 0f;
        float cancelBB = 0f;
        float cancelWidth = 0f;
        
        if (status != null)
            statusTextWidth = textPaint.measureText(status);
        
        float percentWidth = 0f;
        
        if (percentText != null)
            percentWidth = textPaint.measureText(percentText);
        
        // The small gap exists only when both status and percent text are present. It is half the
        // padding.
        float dividerWidthMini = (statusTextWidth > 0 && percentWidth > 0 ? textPadding / 2 : 0);
        float infoWidth = 0f;
        
        if (shouldShowCancelIcon)
        {
            // A square X at the right end, inset by the padding
            cancelTT = textPadding;
            cancelBR = w - textPadding;
            // A square as tall as the height minus twice the padding, ending one padding from the
            // right. For example, w 300, h 40 and padding 8 give right 292, side 24 and left 268.
            cancelTL = cancelBR - (h - textPadding * 2);
            cancelBB = h - textPadding;
            cancelWidth = cancelBR - cancelTL;
        }
        
        if (infoText != null)
            infoWidth = textPaint.measureText(infoText);
        
        // The wide gap between the info text and the X exists only when both are shown. It is 2.5
        // times the padding.
        float dividerWidthMaxi = (infoWidth > 0 && cancelWidth > 0 ? textPadding * 2.5f : 0);
        float excessWidth = Math.max(statusTextWidth + dividerWidthMini + percentWidth
                + cancelWidth + dividerWidthMaxi + infoWidth - maxTextWidth, 0);
        
        // If only slightly more than the amount available, shrink the dividers.
        
        if (excessWidth > 0 && excessWidth < (dividerWidthMini + dividerWidthMaxi) / 2)
        {
            // Only reached when the dividers add up to more than zero. Both shrink by the same
            // share, enough to take up the excess. For example, padding 8 gives mini 4 and maxi
            // 20; an excess of 6 gives the scale 0.75, so they become 3 and 15.
            float scale = 1 - excessWidth / (dividerWidthMini + dividerWidthMaxi);
            
            dividerWidthMini = (float)Math.floor(dividerWidthMini * scale);
            dividerWidthMaxi = (float)Math.floor(dividerWidthMaxi * scale);
            
            // After scaling, the wide gap is kept at no less than textPadding.
            dividerWidthMaxi = Math.max(dividerWidthMaxi, textPadding);
        }
        
        // The status, percent and cancel X are always kept. Only the info text and its gap can be
        // dropped.
        float midWidth = statusTextWidth + dividerWidthMini + percentWidth + cancelWidth;
        
        // If the total exceeds the maximum, drop the info text.
        
        if (midWidth + dividerWidthMaxi + infoWidth - maxTextWidth > 0)
            dividerWidthMaxi = infoWidth = 0f;
        
        // Recomputed after any drop of the info text. A positive value is what the status text
        // must give up.
        excessWidth = midWidth + dividerWidthMaxi + infoWidth - maxTextWidth;
        
        // If still too wide, truncate the status text.
        if (excessWidth > 0 && status != null)
        {
            // Cuts from the middle, to its width less the excess, floored at 0.
            status = (String)TextUtils.ellipsize(status, textPaint,
                    Math.max(statusTextWidth - excessWidth, 0), TextUtils.TruncateAt.MIDDLE);
            // Measured again, because the ellipsized text can be narrower than the width asked
            // for.
            statusTextWidth = textPaint.measureText(status);
        }
        
        if (statusTextWidth > 0)
        {
            // Draw the status text
            float textX = textPadding;
            // Status starts at the left padding. Without status text, statusTextWidth is 0 and it
            // is skipped.
            canvas.drawText(status, textX, textY, textPaint);
        }
        
        if (percentWidth > 0)
        {
            // Draw the percent text after the status text
            percentTextX = textPadding + statusTextWidth + dividerWidthMini;
            
            // Percent follows the status text and the small gap.
            canvas.drawText(percentText, percentTextX, textY, textPaint);
        }
        
        if (cancelWidth > 0)
        {
            // Draw the X
            canvas.drawLine(cancelTL, cancelTT, cancelBR, cancelBB, textPaint);
            // Two diagonals across the square form the X.
            canvas.drawLine(cancelBR, cancelTT, cancelTL, cancelBB, textPaint);
        }
        
        if (infoWidth > 0)
        {
            // Draw the info text before the X
            float textX = w - textPadding - cancelWidth - dividerWidthMaxi - infoWidth;
            
            // Right-aligned so it ends at the wide gap before the X, or at the right padding when
            // there is no X.
            canvas.drawText(infoText, textX, textY, textPaint);
        }
    }
}
