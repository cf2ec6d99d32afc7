/*
 * Base class for one clip on a timeline, tied to a media item by GPID and carrying a play
 * duration. Only the GPID, the user-created flag and the duration are serialized. The media item,
 * URL, fallback size and resolved-URL cache are transient, so they are empty after deserialization
 * until set again. Subclasses supply resolveUrl; getResolvedUrl caches its result until
 * invalidateUrlCache clears it.
 */
package com.altarel.IMP.realtimes;

import android.media.ExifInterface;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

import java.io.Serializable;
import java.util.Date;

public abstract class Segment implements Serializable {
    private static final long serialVersionUID = 0L;

    private transient URL cachedUrl;

    // GPID of the underlying media item.
    protected String mMediaItemGPID;

    // Whether the segment was created by the user.
    private boolean mUserCreated;

    protected long mDuration;

    // Underlying media item used by this source.
    protected transient MediaItem mediaItem;
    protected transient URL url;

    // Used when media item is unavailable, or not set
    private transient int width;
    private transient int height;

    /**
     * A segment whose url equals either placeholder fails hasValidMedia.
     */
    public static URL videoPlaceholderUrl = new URL("asset://video?p=null");
    public static URL imagePlaceholderUrl = new URL("asset://image?p=null");

    protected Segment(URL url, int width, int height, long duration) {
        mMediaItemGPID = null;
        this.mediaItem = null;

        this.url = url;
        this.width = width;
        this.height = height;
        this.mDuration = duration;
    }

    protected Segment(MediaItem mediaItem, long duration) {
        this.mediaItem = mediaItem;
        this.mMediaItemGPID = mediaItem.getGlobalPersistentID();
        this.url = mediaItem.getAssetUrl();
        this.mDuration = duration;
    }

    /**
     * Copies the duration, the media item reference, the GPID and the user-created flag. The url,
     * width and height stay unset, and the clone starts with an empty URL cache.
     */
    protected Segment(Segment segmentToClone) {
        this.mDuration = segmentToClone.getDuration();
        this.mediaItem = segmentToClone.getMediaItem();
        this.mMediaItemGPID = segmentToClone.getMediaItemGPID();
        this.mUserCreated = segmentToClone.isUserCreated();
    }

    public String getMediaItemGPID() {
        return mMediaItemGPID;
    }

    public MediaItem getMediaItem() {
        return mediaItem;
    }

    /**
     * Clears the cached resolved URL so that the next getResolvedUrl resolves against the new
     * item. setUrl does not clear the cache.
     */
    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
        invalidateUrlCache();
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public URL getUrl() {
        return this.url;
    }

    /**
     * Swaps the media item's dimensions for an EXIF orientation of 90 or 270 degrees, so a
     * 1920x1080 item rotated by 90 reports a width of 1080.
     */
    public int getWidth() {
        if (mediaItem == null) {
            return width;
        }
        if (mediaItem.getOrientation() == ExifInterface.ORIENTATION_ROTATE_90 || mediaItem.getOrientation() == ExifInterface.ORIENTATION_ROTATE_270) {
            return mediaItem.getVideoHeight();
        }
        return mediaItem.getVideoWidth();
    }

    public int getHeight() {
        if (mediaItem == null) {
            return height;
        }
        if (mediaItem.getOrientation() == ExifInterface.ORIENTATION_ROTATE_90 || mediaItem.getOrientation() == ExifInterface.ORIENTATION_ROTATE_270) {
            return mediaItem.getVideoWidth();
        }
        return mediaItem.getVideoHeight();
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    /**
     * Uses the item's release or insertion date, or 0 when there is no item or no date.
     */
    public long getDateMillis() {
        if (mediaItem != null) {
            Date d = mediaItem.getReleaseOrInsertionDate();
            if (d != null) {
                return d.getTime();
            }
        }

        return 0;
    }

    public boolean isUserCreated() {
        return mUserCreated;
    }

    public void setUserCreated(boolean isUserCreated) {
        this.mUserCreated = isUserCreated;
    }

    public boolean isVideo() {
        return false;
    }

    public boolean isPhoto() {
        return false;
    }

    public abstract long getSourceStartTime();
    public abstract void setCachedSourceStartTime(long cachedStartTime);
    public abstract long getSourceDuration();
    public abstract int getMediaType();
    public abstract long getCachedSourceStartTime();

    public abstract String getKey();
    protected abstract URL resolveUrl();

    /**
     * Resolves lazily and only once. A null result is not cached, so resolveUrl runs again on the
     * next call.
     */
    public URL getResolvedUrl() {
        if (cachedUrl == null) {
            cachedUrl = resolveUrl();
        }

        return cachedUrl;
    }

    protected void invalidateUrlCache() {
        cachedUrl = null;
    }

    /**
     * Segments are equivalent when their durations match and their GPIDs are equal or both null.
     * Subclasses add their own fields to this test.
     */
    public boolean isEquivalentTo(Segment otherSegment) {
        if (otherSegment == null) {
            return false;
        }

        if (mDuration != otherSegment.mDuration) {
            return false;
        }

        return (mMediaItemGPID != null) ? mMediaItemGPID.equals(otherSegment.mMediaItemGPID) :
                (otherSegment.mMediaItemGPID == null);
    }

    /**
     * Needs a media item and a url that is neither placeholder.
     */
    public boolean hasValidMedia() {
        return (mediaItem != null &&
                !imagePlaceholderUrl.equals(this.url) &&
                !videoPlaceholderUrl.equals(this.url));
    }
}
