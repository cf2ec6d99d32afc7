/*
 * Tracks a two-finger twist and reports its angle. onTouchEvent follows pointer IDs: the first
 * finger down becomes the primary pointer, and the next one becomes the secondary. When the second
 * finger lands, the start positions of both fingers are fixed. Each move with both IDs set
 * recomputes the angle between the start line and the current line through the two fingers, stores
 * it for getAngle, and calls the listener. Lifting or cancelling clears the IDs, so later moves
 * are ignored until a second finger lands again.
 */
package com.altarel.IMP.activity.photocollageeditor;

import android.view.MotionEvent;

public final class RotationGestureDetector implements GestureCallback
{
    public interface RotationListener
    {
        void onRotate(final RotationGestureDetector detector);
    }

    public RotationGestureDetector(final RotationListener listener)
    {
        this.listener = listener;

        primaryPointerId = MotionEvent.INVALID_POINTER_ID;
        secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
    }

    public float getAngle()
    {
        // Degrees in [-180, 180] from the latest move. The start line is saved only when the
        // second finger lands, so the value is measured from that moment, not from the previous
        // move.
        return angle;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
            {
                primaryPointerId = event.getPointerId(event.getActionIndex());
                break;
            }
            case MotionEvent.ACTION_POINTER_DOWN:
            {
                // Set the the second pointer ID.
                secondaryPointerId = event.getPointerId(event.getActionIndex());

                // Save the first and second pointer coordinates.
                firstPointerX = event.getX(event.findPointerIndex(primaryPointerId));
                firstPointerY = event.getY(event.findPointerIndex(primaryPointerId));
                secondPointerX = event.getX(event.findPointerIndex(secondaryPointerId));
                secondPointerY = event.getY(event.findPointerIndex(secondaryPointerId));

                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                // Compute the rotation angle.
                if (primaryPointerId != MotionEvent.INVALID_POINTER_ID && secondaryPointerId != MotionEvent.INVALID_POINTER_ID)
                {
                    float primaryPointerEndX = event.getX(event.findPointerIndex(primaryPointerId));
                    float primaryPointerEndY = event.getY(event.findPointerIndex(primaryPointerId));
                    float secondaryPointerEndX = event.getX(event.findPointerIndex(secondaryPointerId));
                    float secondaryPointerEndY = event.getY(event.findPointerIndex(secondaryPointerId));
                    // The start coordinates go into the parameters named new and the current ones
                    // into those named old. The result is the start line's angle minus the current
                    // line's angle.
                    angle = computeAngle(secondPointerX, secondPointerY, // Start two-pointer coordinate.
                                         firstPointerX, firstPointerY,
                                         secondaryPointerEndX, secondaryPointerEndY, // End two-pointer coordinates.
                                         primaryPointerEndX, primaryPointerEndY);

                    // Notify listener.
                    if (listener != null)
                    {
                        listener.onRotate(this);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
            {
                // When the primary finger lifts, the other pointer at index 0 or 1 becomes
                // primary, so one finger is still tracked for the next ACTION_POINTER_DOWN.
                if (event.getPointerId(event.getActionIndex()) == primaryPointerId)
                {
                    primaryPointerId = event.getPointerId(event.getActionIndex() == 0 ? 1 : 0);
                }
                // Clearing the secondary ID stops angle updates until another finger lands and a
                // fresh start line is saved.
                secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            {
                primaryPointerId = MotionEvent.INVALID_POINTER_ID;
                secondaryPointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }
            case MotionEvent.ACTION_UP:
            {
                primaryPointerId = MotionEvent.INVALID_POINTER_ID;
                break;
            }
        }

        // Every event is reported as consumed, whatever its action.
        return true;
    }

    /**
     * May be null; moves then still update the angle but notify no one.
     */
    private RotationListener listener;

    private float firstPointerX;
    private float firstPointerY;

    private float secondPointerX;
    private float secondPointerY;

    private float angle;

    /**
     * INVALID_POINTER_ID means no finger is tracked in that slot; ACTION_MOVE computes an angle
     * only while both IDs are valid.
     */
    private int primaryPointerId;
    private int secondaryPointerId;

    private float computeAngle(final float newSecondX, final float newSecondY,
                               final float newFirstX, final float newFirstY,
                               final float oldSecondX, final float oldSecondY,
                               final float oldFirstX, final float oldFirstY)
    {
        // Example: start fingers at (0,0) and (100,0) give 0 rad, and current fingers at (0,0) and
        // (0,100) give π/2, so the result is 0 - 90 = -90 degrees.
        float oldAngle = (float) Math.atan2(newSecondY - newFirstY, newSecondX - newFirstX);
        float newAngle = (float) Math.atan2(oldSecondY - oldFirstY, oldSecondX - oldFirstX);

        // Compute the angle delta and return it.
        float degrees = (float) Math.toDegrees(oldAngle - newAngle);

        // Normalize angle
        degrees %= 360;
        // Java's % keeps the sign of its left operand. These two steps fold the value into [-180,
        // 180]: 350 becomes -10, and -270 becomes 90.
        if (degrees < -180.0f)
        {
            degrees += 360.0f;
        }
        if (degrees > 180.0f)
        {
            degrees -= 360.0f;
        }
        return degrees;
    }
}
