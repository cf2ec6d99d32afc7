package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off, so that only the tabs change its page.
 */
public class CustomPager extends ViewPager
{
    private boolean mPagingEnabled = true;

    public CustomPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled)
    {
        mPagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return mPagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }
}
