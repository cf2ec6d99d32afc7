/*
 * Builds the tabs as weighted TextViews in a horizontal LinearLayout. A click maps the tab to its
 * child index and goes through selectTab, the same path as selecting in code. That updates every
 * tab's selected state and alpha, then calls the delegate.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A bar of equally wide text tabs. Each tab carries the tag given to addTab; selecting a tab
 * marks it selected and tells the delegate.
 */
public class TabLayout extends LinearLayout implements View.OnClickListener {

    public interface Delegate {
        /**
         * Receives the selected tab's own TextView.
         */
        void tabLayoutSelectedTabDidChange(TabLayout tabLayout, View tabPaneView);
    }

    private Delegate delegate;
    /**
     * Stays -1 until the first valid selectTab call.
     */
    private int selectedIndex = -1;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public void addTab(int titleResId, int tag) {
        TextView tab = new TextView(getContext());
        tab.setText(titleResId);
        tab.setTag(tag);
        tab.setGravity(Gravity.CENTER);
        // Converts 12 dp to pixels for the current screen density.
        int padding = (int)(12 * getResources().getDisplayMetrics().density);
        tab.setPadding(padding, padding, padding, padding);
        tab.setOnClickListener(this);
        // Zero width with weight 1 gives every tab an equal share.
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
    }

    public int getSelectedTab() {
        return selectedIndex;
    }

    public void selectTab(int index) {
        // An out-of-range index, such as the -1 from indexOfChild for a view that is not a child,
        // is ignored without calling the delegate.
        if (index < 0 || index >= getChildCount()) {
            return;
        }
        selectedIndex = index;
        for (int i = 0; i < getChildCount(); i++) {
            View tab = getChildAt(i);
            tab.setSelected(i == index);
            // Unselected tabs are drawn at half opacity.
            tab.setAlpha(i == index ? 1.f : 0.5f);
        }
        if (delegate != null) {
            // Called even when the tab was already selected.
            delegate.tabLayoutSelectedTabDidChange(this, getChildAt(index));
        }
    }

    @Override
    public void onClick(View tab) {
        selectTab(indexOfChild(tab));
    }
}
