/*
 * Turns touches on the player surface into taps through a GestureDetector built in the
 * constructor. A confirmed single tap runs performClick, so the view's ordinary click listener
 * fires, and a double tap goes to the listener set with setOnDoubleTapListener. doCleanup nulls
 * both the listener and the detector, after which onTouchEvent returns false for every event.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceView;

/**
 * The player's surface. A single tap clicks it; a double tap goes to its double-tap listener.
 */
public class RealTimesSurfaceView extends SurfaceView
{
    public interface SurfaceViewOnDoubleTapListener
    {
        boolean surfaceViewOnDoubleTap(MotionEvent e);
    }

    private SurfaceViewOnDoubleTapListener mDoubleTapListener;
    private GestureDetector mGestureDetector;

    public RealTimesSurfaceView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true makes onTouchEvent report the down event as consumed, so the view
                // keeps receiving the rest of the gesture and the taps can be recognised.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // With no listener set, the double tap is reported as unhandled.
                return mDoubleTapListener != null && mDoubleTapListener.surfaceViewOnDoubleTap(e);
            }
        });
    }

    public void setOnDoubleTapListener(SurfaceViewOnDoubleTapListener listener)
    {
        mDoubleTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Whatever the detector reports is the view's answer, so a null detector after doCleanup
        // makes every touch unhandled.
        return mGestureDetector != null && mGestureDetector.onTouchEvent(event);
    }

    /**
     * Drops the listeners, so that a surface left behind no longer reaches the editor.
     */
    public void doCleanup()
    {
        mDoubleTapListener = null;
        mGestureDetector = null;
        setOnClickListener(null);
    }
}
