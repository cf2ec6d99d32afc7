/*
 * Keeps the sections of one audio track in the order they were added, finds the section playing at
 * a given time by a linear scan, and carries a length that stays -1 until it is set.
 */
package com.altarel.IMP.realtimes.compositor;

import java.util.ArrayList;
import java.util.List;

/**
 * An audio track: the music or narration of a composition, or a recording being made.
 */
public class AudioTrack
{
    public enum AudioTrackType
    {
        RegularAudio, Narration, RecordingNarration
    }

    private final AudioTrackType type;
    private final List<TrackSection> sections = new ArrayList<TrackSection>();
    /**
     * -1 marks a length not yet set; nothing here derives it from the sections.
     */
    private int length = -1;

    public AudioTrack(AudioTrackType type)
    {
        this.type = type;
    }

    public AudioTrackType getType()
    {
        return type;
    }

    public void addSection(AudioTrackSection section)
    {
        sections.add(section);
    }

    public List<TrackSection> getSections()
    {
        return sections;
    }

    /**
     * The first section that plays at the given time, or null.
     */
    public AudioTrackSection getSectionAt(long time)
    {
        // Where sections overlap, the one added first wins. addSection accepts only
        // AudioTrackSection, but getSections returns the live list, so anything added through it
        // must be one too or the cast fails.
        for (TrackSection section : sections) {
            if (section.contains(time)) {
                return (AudioTrackSection) section;
            }
        }
        return null;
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
        // Joins each section's own text with no separator; an empty track gives "".
        for (TrackSection section : sections) {
            sb.append(section.toString());
        }
        return sb.toString();
    }
}
