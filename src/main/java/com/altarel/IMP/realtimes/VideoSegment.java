/*
 * A Segment for one section of a video. It adds the start time and duration of that section within
 * the underlying file, plus a cached start time that can be set separately. Its resolved URL is a
 * thumbnail image, and its key, date and equivalence test all include the source start time.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

public class VideoSegment extends Segment {
    private static final long serialVersionUID = 0L;

    // Specific section of the underlying file requested by this source.
    private long mSourceStartTime;
    private long mSourceDuration;
    /**
     * Equal to the source start time after every constructor. The copy constructor takes the
     * source's start time, not its cached value; only setCachedSourceStartTime changes it later.
     */
    private long mCachedSourceStartTime;

    public VideoSegment(URL url, int width, int height, long sourceStartTime, long sourceDuration, long duration) {
        super(url, width, height, duration);

        this.mSourceStartTime = sourceStartTime;
        this.mCachedSourceStartTime = sourceStartTime;
        this.mSourceDuration = sourceDuration;
   }

    public VideoSegment(MediaItem mediaItem, long sourceStartTime, long sourceDuration, long duration) {
        super(mediaItem, duration);

        this.mSourceStartTime = sourceStartTime;
        this.mCachedSourceStartTime = sourceStartTime;
        this.mSourceDuration = sourceDuration;
    }

    public VideoSegment(VideoSegment videoSegmentToClone) {
        super(videoSegmentToClone);

        this.mSourceStartTime = videoSegmentToClone.getSourceStartTime();
        this.mCachedSourceStartTime = videoSegmentToClone.getSourceStartTime();
        this.mSourceDuration = videoSegmentToClone.getSourceDuration();
    }

    @Override
    public long getSourceStartTime() {
        return mSourceStartTime;
    }

    /**
     * The thumbnail is built from this start time, so the cached URL is cleared. setSourceDuration
     * does not clear it.
     */
    public void setSourceStartTime(long sourceStartTime) {
        this.mSourceStartTime = sourceStartTime;
        invalidateUrlCache();
    }

    @Override
    public long getSourceDuration() {
        return mSourceDuration;
    }

    public void setSourceDuration(long sourceDuration) {
        this.mSourceDuration = sourceDuration;
    }

    @Override
    public void setCachedSourceStartTime(long cachedSourceStartTime) {
        this.mCachedSourceStartTime = cachedSourceStartTime;
    }

    @Override
    public long getCachedSourceStartTime() {
        return mCachedSourceStartTime;
    }

    /**
     * Returns null without a media item. Off a cast device the item's artwork URL is used. On a
     * cast device a thumbnail is requested from the castable asset's path, at the start time
     * raised to at least 60 and multiplied by 1000: 30 becomes 60000, and 90 becomes 90000.
     */
    @Override
    protected URL resolveUrl() {
        if (mediaItem == null) {
            return null;
        }
        if (!mediaItem.isOnCastDevice()) {
            return mediaItem.getArtworkUrl();
        } else {
            long castSafeStartTime = Math.max(mSourceStartTime, 60L);
            return ImageManager.getInstance().thumbnailUrl(mediaItem.castableOrNull().getAssetUrl().getPath(), castSafeStartTime * 1000L, 2);
        }
    }

    @Override
    public int getMediaType() {
        return 0;
    }

    @Override
    public boolean isVideo() {
        return true;
    }

    @Override
    public boolean isEquivalentTo(Segment otherSegment) {
        if (!(otherSegment instanceof VideoSegment)) {
            return false;
        }

        VideoSegment otherSource = (VideoSegment) otherSegment;

        return (super.isEquivalentTo(otherSegment) &&
                mSourceStartTime == otherSource.mSourceStartTime &&
                mSourceDuration == otherSource.mSourceDuration);
    }

    @Override
    public long getDateMillis() {
        // Shifts the item's date by the source start time, so sections of one video get dates that
        // grow with their start time.
        return super.getDateMillis() + mSourceStartTime;
    }

    @Override
    public String getKey() {
        // A GPID of abc, a start of 5000 and a duration of 3000 give abc-5000-3000. A null GPID
        // appears as the text null.
        return mMediaItemGPID + "-" + mSourceStartTime + "-" + mDuration;
    }

}
