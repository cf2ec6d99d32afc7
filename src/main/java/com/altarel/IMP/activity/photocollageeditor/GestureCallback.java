package com.altarel.IMP.activity.photocollageeditor;

import android.view.MotionEvent;

/**
 * A gesture detector the collage editor feeds touch events to.
 */
public interface GestureCallback
{
    boolean onTouchEvent(MotionEvent event);
}
