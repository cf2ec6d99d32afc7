package com.altarel.IMP.realtimes.compositor;

import com.altarel.util.URL;

/**
 * A section of a visual track: a video clip or a photo of a given size, from a media item.
 */
public abstract class VisualTrackSection extends TrackSection
{
    private final String mediaItemGpid;
    private final int width;
    private final int height;
    private boolean first;
    private boolean last;

    protected VisualTrackSection(URL url, String mediaItemGpid, int sourceStart, int sourceEnd, int start, int end,
                                 int width, int height)
    {
        super(url, sourceStart, sourceEnd, start, end);
        this.mediaItemGpid = mediaItemGpid;
        this.width = width;
        this.height = height;
    }

    public abstract boolean isVideo();

    public boolean isPhoto()
    {
        return !isVideo();
    }

    public String getMediaItemGpid()
    {
        return mediaItemGpid;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public void setFirst(boolean first)
    {
        this.first = first;
    }

    public void setLast(boolean last)
    {
        this.last = last;
    }

    /**
     * The first section of a composition is its intro (the title card).
     */
    public boolean isIntro()
    {
        return first;
    }

    /**
     * The last section of a composition is its outro.
     */
    public boolean isOutro()
    {
        return last;
    }

    /**
     * Sections made from another section for a transition; the builder only makes source sections.
     */
    public boolean isDerived()
    {
        return false;
    }

    /**
     * A panorama is more than twice as wide as high, or the other way round.
     */
    public boolean isPanoramic()
    {
        return width > 0 && height > 0 && (width > 2 * height || height > 2 * width);
    }

    public int getRenderMode()
    {
        return 0;
    }

    public boolean isFlipped()
    {
        return false;
    }
}
