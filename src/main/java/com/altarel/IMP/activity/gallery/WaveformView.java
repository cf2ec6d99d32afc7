/*
 * Draws one vertical line per pixel column from samples supplied by a DataSource, and colours the
 * columns at or after the start position differently. Drawing also drives loading: when some
 * columns have no data yet, onDraw asks the source for the next chunk once, and reload clears that
 * flag so a later draw may ask again. Touches move the start marker and report begin, each move
 * and end to the position-change listener. They are ignored when there is no listener or no known
 * duration.
 */
package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the loudness of an audio file across its width (times in microseconds), with the chosen
 * start position and the played position; dragging moves the start position, which always leaves
 * at least the minimum selectable range before the end.
 */
public class WaveformView extends View
{
    public interface DataSource
    {
        long getFileDuration();

        long getPerSampleRange();

        long getSampleBufferRange();

        boolean hasAvailableDataForTime(long time);

        float getSampleAtIndex(int index);

        int indexOfSampleAtTime(long time);

        void requestNextChunk();
    }

    public interface WaveformOnPositionChangeListener
    {
        void onPositionChangeWillBegin();

        void onPositionChangeDidEnd();

        void onPositionChange(long position);
    }

    private final Paint mWavePaint = new Paint();
    private final Paint mSelectedPaint = new Paint();
    private final Paint mMarkerPaint = new Paint();
    private DataSource mDataSource;
    private WaveformOnPositionChangeListener mListener;
    private long mStartPosition;
    private long mPlayedPosition;
    /**
     * Enforced only while dragging; setStartPosition stores its value as given.
     */
    private long mMinSelectableRange;
    /**
     * Set when a chunk is requested and cleared by reload, so a series of redraws before the data
     * arrives asks for it only once.
     */
    private boolean mChunkRequested;

    public WaveformView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mWavePaint.setColor(Color.GRAY);
        mSelectedPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        mMarkerPaint.setColor(Color.WHITE);
        mMarkerPaint.setStrokeWidth(3);
    }

    public void setDataSource(DataSource dataSource)
    {
        mDataSource = dataSource;
        invalidate();
    }

    public void setOnPositionChangeListener(WaveformOnPositionChangeListener listener)
    {
        mListener = listener;
    }

    /**
     * New samples have arrived: draws again and may ask for the next chunk.
     */
    public void reload()
    {
        mChunkRequested = false;
        invalidate();
    }

    public void setStartPosition(long position)
    {
        mStartPosition = position;
        invalidate();
    }


    public void setPlayedPosition(long position)
    {
        mPlayedPosition = position;
        invalidate();
    }

    public void setMinSelectableRange(long range)
    {
        mMinSelectableRange = range;
    }

    private long getDuration()
    {
        return (mDataSource != null) ? mDataSource.getFileDuration() : 0;
    }

    private float timeToX(long time)
    {
        long duration = getDuration();
        // Maps a time to a pixel column. For example, time 30,000,000 of a 60,000,000 duration on
        // a 400-pixel view gives x = 200.
        return (duration <= 0) ? 0 : time * (float) getWidth() / duration;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        long duration = getDuration();
        if (duration <= 0) {
            return;
        }
        int width = getWidth();
        float middle = getHeight() / 2f;
        boolean missingData = false;
        for (int x = 0; x < width; x++) {
            // Column x stands for x / width of the duration. With 60,000,000 and 400 pixels,
            // column 100 is time 15,000,000. Multiplying before dividing, in long, keeps the
            // precision.
            long time = duration * x / width;
            if (!mDataSource.hasAvailableDataForTime(time)) {
                missingData = true;
                continue;
            }
            // Negative samples count as silence. A sample of 0.5 on a view 100 px high reaches 25
            // px above and below the middle. Every line is at least 1 px on each side, so quiet
            // parts stay visible.
            float sample = Math.max(0, mDataSource.getSampleAtIndex(mDataSource.indexOfSampleAtTime(time)));
            float half = Math.max(1, sample * middle);
            canvas.drawLine(x, middle - half, x, middle + half, time >= mStartPosition ? mSelectedPaint : mWavePaint);
        }
        canvas.drawLine(timeToX(mStartPosition), 0, timeToX(mStartPosition), getHeight(), mMarkerPaint);
        canvas.drawLine(timeToX(mPlayedPosition), middle - 4, timeToX(mPlayedPosition), middle + 4, mMarkerPaint);
        // The request is made only while the buffer covers less than the whole file, so a source
        // that holds the full duration is not asked again.
        if (missingData && !mChunkRequested && mDataSource.getSampleBufferRange() < duration) {
            mChunkRequested = true;
            mDataSource.requestNextChunk();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        long duration = getDuration();
        if (duration <= 0 || mListener == null || getWidth() <= 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mListener.onPositionChangeWillBegin();
                // falls through: the touch point is the first new position
            case MotionEvent.ACTION_MOVE:
                // Converts the touch x back to a time: x 100 on a 400-pixel view of 60,000,000
                // gives 15,000,000. The clamp keeps at least mMinSelectableRange after the start.
                // With a range of 10,000,000 the start cannot pass 50,000,000, and a touch left of
                // the view gives 0.
                long time = (long) (event.getX() * duration / getWidth());
                mStartPosition = Math.max(0, Math.min(time, duration - mMinSelectableRange));
                mListener.onPositionChange(mStartPosition);
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mListener.onPositionChangeDidEnd();
                return true;
        }
        return false;
    }
}
