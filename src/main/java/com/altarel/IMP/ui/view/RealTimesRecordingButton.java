/*
 * Draws a record button from two inputs. startRecordingAnimation and stopRecordingAnimation switch
 * the dot between circle and square. setMaxAmplitude sizes the ring only while amplitude updates
 * are on. Each change invalidates, and onDraw derives every shape from the current size.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The narration's record button: a red dot, squared while recording, with a ring that grows with
 * the loudness of the recording (an amplitude of 0 to 32767).
 */
public class RealTimesRecordingButton extends View
{
    private static final float MAX_AMPLITUDE = 32767f;

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mIsRecording;
    private boolean mIsReceivingAmplitudeUpdates;
    private float mLevel;

    public RealTimesRecordingButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mDotPaint.setColor(Color.rgb(0xE5, 0x39, 0x35));
        mRingPaint.setColor(Color.argb(0x80, 0xE5, 0x39, 0x35));
        setClickable(true);
    }

    public void setIsReceivingAmplitudeUpdates(boolean receiving)
    {
        mIsReceivingAmplitudeUpdates = receiving;
        if (!receiving) {
            // Turning updates off shrinks the ring back to the dot.
            mLevel = 0;
            invalidate();
        }
    }

    public void setMaxAmplitude(int amplitude)
    {
        if (mIsReceivingAmplitudeUpdates) {
            // Scaled to a level of 0 to 1 and capped at 1, so 16384 gives about 0.5.
            mLevel = Math.min(1f, amplitude / MAX_AMPLITUDE);
            invalidate();
        }
    }

    public void startRecordingAnimation()
    {
        mIsRecording = true;
        invalidate();
    }

    public void stopRecordingAnimation()
    {
        mIsRecording = false;
        mLevel = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy);
        float dot = radius * 0.6f;
        // The ring grows from the dot radius at level 0 to the full half-size at level 1. With a
        // radius of 50, level 0.5 gives 30 + 20 * 0.5 = 40.
        canvas.drawCircle(cx, cy, dot + (radius - dot) * mLevel, mRingPaint);
        if (mIsRecording) {
            // The half-side is 0.7 of the dot radius, so the square's corners stay inside the
            // circle it replaces.
            canvas.drawRect(cx - dot * 0.7f, cy - dot * 0.7f, cx + dot * 0.7f, cy + dot * 0.7f, mDotPaint);
        } else {
            canvas.drawCircle(cx, cy, dot, mDotPaint);
        }
    }
}
