package com.altarel.IMP.realtimes.compositor;

import com.altarel.util.URL;

/**
 * A clip of a video, its source range placed on the timeline.
 */
public class VideoSection extends VisualTrackSection
{
    public VideoSection(URL url, String mediaItemGpid, int sourceStart, int sourceEnd, int start, int end,
                        int width, int height)
    {
        super(url, mediaItemGpid, sourceStart, sourceEnd, start, end, width, height);
    }

    @Override
    public boolean isVideo()
    {
        return true;
    }
}
