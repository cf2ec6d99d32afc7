/*
 * Holds one scene: its media item, start time, duration and whether it is selected. writeObject
 * writes a version int and then the four fields in a fixed order, and readObject reads them back
 * in that same order.
 */
package com.altarel.realtimes.sdksupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SceneProxy implements Serializable {
    private static final long serialVersionUID = 1L;

    private MediaItemProxy mMediaItem;

    private long mStartTime;

    private long mDuration;

    private boolean mSelected;

    public SceneProxy(MediaItemProxy mediaItem, long startTime, long duration, boolean selected) {
        mMediaItem = mediaItem;
        mStartTime = startTime;
        mDuration = duration;
        mSelected = selected;
    }

    public MediaItemProxy getMediaItem() {
        return mMediaItem;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getDuration() {
        return mDuration;
    }

    public boolean isSelected() {
        return mSelected;
    }

    /**
     * The read order must match writeObject exactly, or every field after the first mismatch is
     * read from the wrong bytes. The version is read only to consume it and is never checked.
     */
    private void readObject(ObjectInputStream is) throws IOException,
            ClassNotFoundException {
        @SuppressWarnings("unused")
        int version = is.readInt();
        mMediaItem = (MediaItemProxy) is.readObject();
        mStartTime = is.readLong();
        mDuration = is.readLong();
        mSelected = is.readBoolean();
    }

    private void writeObject(ObjectOutputStream os) throws IOException {
        int version = 1;
        os.writeInt(version);
        os.writeObject(mMediaItem);
        os.writeLong(mStartTime);
        os.writeLong(mDuration);
        os.writeBoolean(mSelected);
    }
}
