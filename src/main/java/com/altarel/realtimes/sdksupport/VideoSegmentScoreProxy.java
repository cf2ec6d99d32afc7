/*
 * Holds the score of one video segment: its start time, duration and score. writeObject writes
 * version 1 and then the three fields, and readObject reads them back in the same order.
 */
package com.altarel.realtimes.sdksupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class VideoSegmentScoreProxy implements Serializable {
    private static final long serialVersionUID = 1L;

    private long mStartTime;

    private long mDuration;

    private float mScore;

    public VideoSegmentScoreProxy(long startTime, long duration, float score) {
        mStartTime = startTime;
        mDuration = duration;
        mScore = score;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getDuration() {
        return mDuration;
    }

    public float getScore() {
        return mScore;
    }

    /**
     * The version int is consumed but not checked, so every stream must have this exact field
     * layout, in the order writeObject writes it.
     */
    private void readObject(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        @SuppressWarnings("unused")
        int version = is.readInt();
        mStartTime = is.readLong();
        mDuration = is.readLong();
        mScore = is.readFloat();
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        int version = 1;
        os.writeInt(version);
        os.writeLong(mStartTime);
        os.writeLong(mDuration);
        os.writeFloat(mScore);
    }
}
