package com.altarel.IMP.realtimes.compositor;

import java.util.ArrayList;
import java.util.List;

/**
 * One of the two visual tracks of a composition: its sections in timeline order.
 */
public class VisualTrack
{
    private final int index;
    private final List<TrackSection> sections = new ArrayList<TrackSection>();
    private int length;

    public VisualTrack(int index)
    {
        this.index = index;
    }

    public int getIndex()
    {
        return index;
    }

    /**
     * Appends a section; the track's length grows to its end.
     */
    public void add(VisualTrackSection section)
    {
        sections.add(section);
        length = Math.max(length, section.getEnd());
    }

    public List<TrackSection> getSections()
    {
        return sections;
    }

    /**
     * The first section that shows at the given time, both ends included, or null.
     */
    public VisualTrackSection getSectionAt(long time)
    {
        for (TrackSection section : sections) {
            if (section.contains(time)) {
                return (VisualTrackSection) section;
            }
        }
        return null;
    }

    /**
     * The end of the first section that ends after the given time, or -1.
     */
    public int getSectionEndTime(long time)
    {
        for (TrackSection section : sections) {
            if (section.getEnd() > time) {
                return section.getEnd();
            }
        }
        return -1;
    }

    /**
     * The start of the last section that starts at or before the given time, or -1.
     */
    public int getSectionStartTime(long time)
    {
        int start = -1;
        for (TrackSection section : sections) {
            if (section.getStart() <= time) {
                start = section.getStart();
            }
        }
        return start;
    }

    public int getLength()
    {
        return length;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        for (TrackSection section : sections) {
            sb.append(section.toString());
        }
        return sb.toString();
    }
}
