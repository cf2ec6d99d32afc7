/*
 * Lets the platform's pinch-scale detector serve as a GestureCallback; its inherited onTouchEvent
 * fulfils the interface, and no behavior is added.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.view.ScaleGestureDetector;

import androidx.annotation.NonNull;

public final class ZoomGestureDetector extends ScaleGestureDetector implements GestureCallback
{
    public ZoomGestureDetector(@NonNull Context context, @NonNull OnScaleGestureListener listener)
    {
        super(context, listener);
    }
}
