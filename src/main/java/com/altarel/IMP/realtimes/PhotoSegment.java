/*
 * Represents a still image in a composition. Its source always starts at 0 and spans the segment's
 * whole duration, its URL comes from the media item's artwork, and its key is the inherited media
 * item GPID. Setting a cached source start is refused with an exception.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

/**
 * This class represents a PhotoSegment that may be inserted in a composition
 */
public class PhotoSegment extends Segment
{
    private static final long serialVersionUID = 0;

    public PhotoSegment(MediaItem mediaItem, long duration)
    {
        super(mediaItem, duration);
    }
    
    public PhotoSegment(URL url, int width, int height, long duration)
    {
        super(url, width, height, duration);
    }
    
    public PhotoSegment(MediaItem mediaItem)
    {
        // Without an explicit duration, the photo lasts 4420.
        this(mediaItem, 4420L);
    }

    public PhotoSegment(PhotoSegment segment) {
        super(segment);
    }

    @Override
    public long getSourceStartTime()
    {
        return 0;
    }
    
    @Override
    public long getSourceDuration()
    {
        return getDuration();
    }
    
    @Override
    public void setCachedSourceStartTime(long cachedSourceStartTime)
    {
        // Photos have no movable source start, so this always throws.
        throw new RuntimeException("Method not supported!");
    }
    
    @Override
    public long getCachedSourceStartTime()
    {
        return 0;
    }
    
    @Override
    public int getMediaType()
    {
        return 1;
    }
    
    @Override
    public boolean isPhoto()
    {
        return true;
    }

    @Override
    protected URL resolveUrl()
    {
        // Returns null when no media item is set.
        if (mediaItem != null) {
            return mediaItem.getArtworkUrl();
        }
        
        return null;
    }
    
    @Override
    public String getKey()
    {
        return mMediaItemGPID;
    }
}
