/*
 * Describes a span of audio from a media item by a source start and duration fixed at
 * construction. The cached source start simply mirrors the source start, and setting it is refused
 * with an exception.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

/**
 * A segment holding a span of audio from a media item, given by its start time and duration in the source.
 */
public class AudioSegment extends Segment
{
    private static final long serialVersionUID = 0;
    
    private long mSourceStartTime;
    private long mSourceDuration;
    
    /**
     * inPoint and duration become the source start and source duration, while parentDuration goes
     * to the superclass unchanged.
     */
    public AudioSegment(MediaItem mediaItem, long inPoint, long duration, long parentDuration)
    {
        super(mediaItem, parentDuration);
        mSourceStartTime = inPoint;
        mSourceDuration = duration;
    }
    
    @Override
    protected URL resolveUrl()
    {
        return null;
    }
    
    @Override
    public String getKey()
    {
        return "";
    }

    @Override
    public long getSourceStartTime()
    {
        return mSourceStartTime;
    }

    @Override
    public long getSourceDuration()
    {
        return mSourceDuration;
    }

    @Override
    public void setCachedSourceStartTime(long cachedSourceStartTime)
    {
        throw new RuntimeException("Method not supported!");
    }

    /**
     * This never differs from getSourceStartTime, since the cached value cannot be set.
     */
    @Override
    public long getCachedSourceStartTime()
    {
        return mSourceStartTime;
    }

    @Override
    public int getMediaType()
    {
        return 2;
    }
}
