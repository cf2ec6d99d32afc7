package com.altarel.IMP.realtimes.compositor;

import com.altarel.IMP.realtimes.RealTimesTransition;

/**
 * A span of the composition track that says how the two visual tracks are drawn: one track alone
 * (pass through, fade in, fade out) or a change from one track to the other (blend and the
 * other real transitions). imageIndex picks the variant of a transition's images.
 */
public class Transition extends TrackSection
{
    private RealTimesTransition type;
    private final int fromTrack;
    private final int activeTrack;
    private final boolean change;
    private int nextStart = -1;
    private int imageIndex;

    /**
     * A transition that draws one track.
     */
    public Transition(RealTimesTransition type, int start, int end, int activeTrack)
    {
        super(null, start, end, start, end);
        this.type = type;
        this.fromTrack = activeTrack;
        this.activeTrack = activeTrack;
        this.change = false;
    }

    /**
     * A transition from one track to the other; the track changed to is the active one.
     */
    public Transition(RealTimesTransition type, int start, int end, int fromTrack, int toTrack)
    {
        super(null, start, end, start, end);
        this.type = type;
        this.fromTrack = fromTrack;
        this.activeTrack = toTrack;
        this.change = true;
    }

    public RealTimesTransition getType()
    {
        return type;
    }

    /**
     * Whether this changes from one track to the other, so that its type can be replaced.
     */
    public boolean isChange()
    {
        return change;
    }

    public void setType(RealTimesTransition type, int imageIndex)
    {
        this.type = type;
        this.imageIndex = imageIndex;
    }

    public int getFromTrack()
    {
        return fromTrack;
    }

    public int getActiveTrack()
    {
        return activeTrack;
    }

    public int getImageIndex()
    {
        return imageIndex;
    }

    public int getNextStart()
    {
        return nextStart;
    }

    public void setNextStart(int nextStart)
    {
        this.nextStart = nextStart;
    }

    @Override
    public String toString()
    {
        return "  " + type + " [" + getStart() + ".." + getEnd() + "] " + fromTrack + "->" + activeTrack + "\n";
    }
}
