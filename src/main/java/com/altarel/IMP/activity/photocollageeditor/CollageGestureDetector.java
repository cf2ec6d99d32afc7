package com.altarel.IMP.activity.photocollageeditor;

import android.content.Context;
import android.view.GestureDetector;

import androidx.annotation.NonNull;

/**
 * Unchanged GestureDetector that can also be passed wherever a GestureCallback is expected.
 */
public final class CollageGestureDetector extends GestureDetector implements GestureCallback
{
    public CollageGestureDetector(@NonNull Context context, @NonNull OnGestureListener listener)
    {
        super(context, listener);
    }
}
