package com.altarel.IMP.realtimes.compositor;

import com.altarel.util.URL;

/**
 * A span of a track: the source range [sourceStart, sourceEnd] of a media URL placed on the
 * timeline at [start, end], all in milliseconds. An end of -1 means "to the end of the source".
 */
public class TrackSection
{
    private URL url;
    private int sourceStart;
    private int sourceEnd;
    private int start;
    private int end;

    public TrackSection(URL url, int sourceStart, int sourceEnd, int start, int end)
    {
        this.url = url;
        this.sourceStart = sourceStart;
        this.sourceEnd = sourceEnd;
        this.start = start;
        this.end = end;
    }

    public URL getUrl()
    {
        return url;
    }

    public int getSourceStart()
    {
        return sourceStart;
    }

    public void setSourceStart(int sourceStart)
    {
        this.sourceStart = sourceStart;
    }

    public int getSourceEnd()
    {
        return sourceEnd;
    }

    public void setSourceEnd(int sourceEnd)
    {
        this.sourceEnd = sourceEnd;
    }

    public int getStart()
    {
        return start;
    }

    public void setStart(int start)
    {
        this.start = start;
    }

    public int getEnd()
    {
        return end;
    }

    public void setEnd(int end)
    {
        this.end = end;
    }

    public int getDuration()
    {
        return end - start;
    }

    /**
     * How far the timeline time is into the section, from 0 to 1.
     */
    public float getProgress(long time)
    {
        int duration = getDuration();
        if (duration <= 0) {
            return 1.0f;
        }
        return Math.max(0.0f, Math.min(1.0f, (time - getStart()) / (float) duration));
    }

    /**
     * Whether the timeline time falls in this section, both ends included.
     */
    public boolean contains(long time)
    {
        return time >= start && (end < 0 || time <= end);
    }

    @Override
    public String toString()
    {
        return "  [" + start + ".." + end + "] <- " + url + " [" + sourceStart + ".." + sourceEnd + "]\n";
    }
}
