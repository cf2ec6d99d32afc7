/*
 * Section header bar with a one-line title, an optional subtitle shown only when non-empty, and a
 * multi-select button on the right. Measuring and layout stack the text on the left and give the
 * button its own width at the right edge. Taps on the button move between an inactive mode and an
 * active mode with selectedState 2 or 0, and report the changes to a SectionHeaderDelegate. The
 * multiSelectModeActive and selectedState fields are shared by the public setters, onClick and
 * updateMultiSelectIcon, which draws the icon from them.
 */
package com.altarel.IMP.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.altarel.RealTimesSDK.R;

public class MediaSectionHeaderView extends ViewGroup implements View.OnClickListener
{
    /**
     * Callbacks that onClick makes on the button's taps. The setters in this class never call
     * them.
     */
    public static interface SectionHeaderDelegate
    {
        /**
         * Invoked to determine whether multi-select mode may be entered
         * on a header button tap gesture.
         * 
         * If false, multi-select mode is not entered.
         */
        public boolean sectionHeaderShouldAllowMultiSelectMode(MediaSectionHeaderView view);
        
        /**
         * Invoked from the section header when a single view tap gesture
         * attempts to enter multi-select mode
         */
        public void sectionHeaderDidDetectMultiSelectModeEnterGesture(MediaSectionHeaderView view);
        
        /**
         * Invoked from the section header on a gesture to select all.
         */
        public void sectionHeaderDidDetectSelectAllGesture(MediaSectionHeaderView view);

        /**
         * Invoked from the section header on a gesture to deselect all.
         */
        public void sectionHeaderDidDetectDeselectAllGesture(MediaSectionHeaderView view);
    }
    
    protected TextView titleView;
    protected TextView subtitleView;
    protected ImageButton multiSelectButton;
    protected SectionHeaderDelegate delegate;
    
    /**
     * Starts false. While false the button always shows the off icon, whatever selectedState
     * holds.
     */
    protected boolean multiSelectModeActive;
    /**
     * Holds 0, 1 or 2. Only 2 shows the select-all icon, and 0 and 1 are treated alike in both
     * onClick and updateMultiSelectIcon.
     */
    protected int selectedState;
    
    public MediaSectionHeaderView(Context context)
    {
        super(context);
        setUp(context);
    }

    public MediaSectionHeaderView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setUp(context);
    }
    
    protected void setUp(Context context)
    {
        Resources res = context.getResources();
        // Left and right padding come from separate dimensions, and the same vertical padding is
        // used for top and bottom.
        int ph = res.getDimensionPixelSize(R.dimen.mshv_padding_left);
        int phr = res.getDimensionPixelSize(R.dimen.mshv_padding_right);
        int pv = res.getDimensionPixelSize(R.dimen.mshv_padding_v);

        multiSelectModeActive = false;
        // Starts at 2, the same value onClick sets when it enters multi-select mode.
        selectedState = 2;

        setPadding(ph, pv, phr, pv);
        setBackgroundResource(R.color.theme_light_background);
        setAlpha(0.9f);
        setFocusable(false);

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.rpc_text_size_subheading));
        titleView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.text_subheading_on_light, context.getTheme()));
        titleView.setSingleLine(true);
        // Long titles lose characters from the middle, so both ends stay readable.
        titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        addView(titleView);
        
        subtitleView = new TextView(context);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.rpc_text_size_caption));
        subtitleView.setTextColor(ResourcesCompat.getColor(context.getResources(), R.color.text_disable_on_light, context.getTheme()));
        subtitleView.setSingleLine(true);
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        // Starts GONE, so onMeasure and onLayout leave no space for it until setSubtitle gives it
        // text.
        subtitleView.setVisibility(GONE);
        addView(subtitleView);
        
        multiSelectButton = new ImageButton(context);
        multiSelectButton.setBackgroundResource(0);
        // The left padding is the gap between the text and the icon. It is part of the button's
        // measured width, so onMeasure and onLayout also take it away from the text.
        multiSelectButton.setPadding(res.getDimensionPixelSize(R.dimen.mshv_title_share_gap), 0, 0, 0);
        multiSelectButton.setImageResource(R.drawable.btn_action_multiselect_off);
        // The header itself is the listener, and onClick checks that the source is this button.
        multiSelectButton.setOnClickListener(this);
        addView(multiSelectButton);
    }

    public String getTitle()
    {
        return (String)titleView.getText();
    }
    
    public void setTitle(String title)
    {
        // A null title becomes an empty string, so getTitle's cast gets a value.
        titleView.setText(title == null ? "" : title);
        // Relayout because a new title can change the measured width.
        requestLayout();
    }

    public void setTitleColor(int color)
    {
        titleView.setTextColor(color);
    }

    public String getSubtitle()
    {
        return (String)subtitleView.getText();
    }
    
    public void setSubtitle(String subtitle)
    {
        // The null check comes first, so a null subtitle counts as empty and hides the view.
        subtitleView.setText(subtitle == null ? "" : subtitle);
        
        if (subtitleView.getText().length() > 0)
            subtitleView.setVisibility(VISIBLE);
        else
            subtitleView.setVisibility(GONE);

        requestLayout();
    }

    public void setSubtitleColor(int color)
    {
        subtitleView.setTextColor(color);
    }
    
    public void setShowsMultiSelectButton(boolean show)
    {
        // The button's visibility decides whether onMeasure and onLayout keep space for it at the
        // right.
        if (show)
            multiSelectButton.setVisibility(VISIBLE);
        else
            multiSelectButton.setVisibility(GONE);
    }
    
    /**
     * Only updates the field and the icon. Unlike onClick, it never calls the delegate.
     */
    public void setMultiSelectModeActive(boolean multiSelectModeActive)
    {
        if (this.multiSelectModeActive != multiSelectModeActive)
        {
            this.multiSelectModeActive = multiSelectModeActive;
            updateMultiSelectIcon();
        }
    }
    
    public int getSelectedState()
    {
        return selectedState;
    }

    public void setSelectedState(int selectedState)
    {
        if (this.selectedState != selectedState)
        {
            this.selectedState = selectedState;
            // The icon is redrawn only in active mode, because the inactive icon does not depend
            // on selectedState.
            if (multiSelectModeActive)
                updateMultiSelectIcon();
        }
    }
    
    public SectionHeaderDelegate getDelegate()
    {
        return delegate;
    }
    
    public void setDelegate(SectionHeaderDelegate delegate)
    {
        this.delegate = delegate;
    }
    
    @Override
    protected LayoutParams generateDefaultLayoutParams() 
    {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override 
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
    {
        // A spec with size 0 and mode UNSPECIFIED. It is used as the height spec for every child,
        // and for both axes of the button, so they take their natural size.
        final int widthUnspecMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecSize =  MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize =  MeasureSpec.getSize(heightMeasureSpec);
    
        int shareButtonHeight = 0;
        int shareButtonWidth = 0;
        
        if (multiSelectButton.getVisibility() != GONE)
        {
            multiSelectButton.measure(widthUnspecMeasureSpec, widthUnspecMeasureSpec);
            shareButtonWidth = multiSelectButton.getMeasuredWidth();
            shareButtonHeight = multiSelectButton.getMeasuredHeight();
        }
    
        // The text gets what remains after padding and the button, floored at 0. For example,
        // width 400, padding 16 + 16 and a button 48 wide give the text at most 320.
        final int textWidth = Math.max(widthSpecSize - getPaddingLeft() - getPaddingRight() - shareButtonWidth, 0);
        final int textWidthMeasureSpec = MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST);
        titleView.measure(textWidthMeasureSpec, widthUnspecMeasureSpec);
        int subtitleHeight = 0;
        int subtitleWidth = 0;
        if (subtitleView.getVisibility() != GONE)
        {
            subtitleView.measure(textWidthMeasureSpec, widthUnspecMeasureSpec);
            subtitleWidth = subtitleView.getMeasuredWidth();
            subtitleHeight = subtitleView.getMeasuredHeight();
        }

        int finalWidth, finalHeight;
        // The wider of the two text lines decides the width when it is not fixed by the parent.
        final int textMaxWidth = Math.max(titleView.getMeasuredWidth(), subtitleWidth);

        if (widthSpecMode == MeasureSpec.EXACTLY)
            finalWidth = widthSpecSize;
        else
        {
            // Wraps the content and then respects the suggested minimum. Under AT_MOST it is then
            // capped at the parent's limit.
            finalWidth = getPaddingLeft() + textMaxWidth + shareButtonWidth + getPaddingRight();
            finalWidth = Math.max(finalWidth, getSuggestedMinimumWidth());
            if (widthSpecMode == MeasureSpec.AT_MOST)
                finalWidth = Math.min(finalWidth, widthSpecSize);
        }
    
        if (heightSpecMode == MeasureSpec.EXACTLY)
            finalHeight = heightSpecSize;
        else
        {
            // Takes the taller of the stacked text and the button. For example, a title of 20, a
            // subtitle of 16 and a button of 40 need 40 plus padding.
            finalHeight = getPaddingTop() + Math.max(titleView.getMeasuredHeight() + subtitleHeight, 
                                                     shareButtonHeight) + getPaddingBottom();
            finalHeight = Math.max(finalHeight, getSuggestedMinimumHeight());
            if (heightSpecMode == MeasureSpec.AT_MOST)
                finalHeight = Math.min(finalHeight, heightSpecSize);
        }
    
        setMeasuredDimension(finalWidth, finalHeight);
    }
    
    @Override 
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) 
    {
        int l = getPaddingLeft();
        int t = getPaddingTop();

        // Content size is floored at 0, so padding larger than the view cannot give negative
        // widths.
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        width = Math.max(width, 0);

        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        height = Math.max(height, 0);
    
        int height1 = titleView.getMeasuredHeight();
        int height2 = 0;
        if (subtitleView.getVisibility() != GONE)
            height2 = subtitleView.getMeasuredHeight();
        
        int shareButtonWidth = 0;
    
        if (multiSelectButton.getVisibility() != GONE)
            shareButtonWidth = multiSelectButton.getMeasuredWidth();
    
        // Centers the text block vertically. For example, a content height of 60 with a title of
        // 20 and a subtitle of 16 gives y = 12. It goes negative if the text is taller than the
        // content.
        int y = (height - (height1 + height2)) / 2;
        // The title's right edge stops where the button begins.
        titleView.layout(l, t + y, l + width - shareButtonWidth, t + y + height1);

        if (subtitleView.getVisibility() != GONE)
            subtitleView.layout(l, t + y + height1, l + width - shareButtonWidth, t + y + height1 + height2);

        if (multiSelectButton.getVisibility() != GONE)
            multiSelectButton.layout(l + width - shareButtonWidth, t, l + width, t + height);
    }
    
    @Override
    public void onClick(View view)
    {
        if (view == multiSelectButton)
        {
            // Records the state before the tap, so the delegate calls below can tell which change
            // happened.
            boolean multiSelectModeActiveWasOn = multiSelectModeActive;
            int prevSelectedState = selectedState;

            // toggle between the modes
            if (multiSelectModeActive == false)
            {
                multiSelectModeActive = true;
                selectedState = 2;      // ON
            }
            else if (selectedState == 0 || selectedState == 1)
                selectedState = 2;      // ON
            else
                selectedState = 0;      // OFF
            
            if (delegate != null)
            {
                // On entering multi-select mode, the delegate may refuse. If it accepts, it gets
                // the enter call and a select-all call, and syncing prevSelectedState stops the
                // block below from sending select-all again. If it refuses, both fields go back to
                // inactive with state 2.
                if (multiSelectModeActiveWasOn == false && multiSelectModeActive)
                    if (delegate.sectionHeaderShouldAllowMultiSelectMode(MediaSectionHeaderView.this))
                    {
                        delegate.sectionHeaderDidDetectMultiSelectModeEnterGesture(MediaSectionHeaderView.this);
                        delegate.sectionHeaderDidDetectSelectAllGesture(MediaSectionHeaderView.this);
                        prevSelectedState = selectedState;
                    }
                    else
                    {
                        multiSelectModeActive = false;
                        selectedState = 2;      // ON
                    }
                    
                // In active mode, a real change is reported as select-all (to 2) or deselect-all
                // (to 0). Without a delegate, the fields still change but nothing is reported.
                if (multiSelectModeActive && prevSelectedState != selectedState)
                {
                    if (selectedState == 2)
                        delegate.sectionHeaderDidDetectSelectAllGesture(MediaSectionHeaderView.this);
                    else if (selectedState == 0)
                        delegate.sectionHeaderDidDetectDeselectAllGesture(MediaSectionHeaderView.this);
                }
            }
            
            // Runs in every branch, so the icon always matches the fields after a tap, including
            // after a refusal.
            updateMultiSelectIcon();
        }
    }
    
    private void updateMultiSelectIcon()
    {
        // The off icon is the default, so the inactive mode, and any value not listed, show it.
        int imageRes = R.drawable.btn_action_multiselect_off;
        
        if (multiSelectModeActive)
        {
            switch (selectedState) {
                case 0:
                case 1:
                    // Display as DESELECTED
                    imageRes = R.drawable.btn_action_multiselect_off;
                    break;

                case 2:
                    // Display as SELECTED
                    imageRes = R.drawable.btn_action_multiselect_all;
                    break;
                }

        }
        
        multiSelectButton.setImageResource(imageRes);
    }
    
    /**
     * Returning true consumes every touch that reaches the header itself, so taps on its text or
     * padding do not fall through to views behind it. The button's touches go to the child first.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Eat the action
        return true;
    }
}
