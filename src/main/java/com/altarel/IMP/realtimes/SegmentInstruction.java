package com.altarel.IMP.realtimes;

/**
 * How one segment enters the composition: the first fades in (type 2), a cut follows the previous
 * segment (type 0), a blend overlaps the previous segment for the transition duration (type 1),
 * and type 3 blends in and also fades out at its end.
 */
public class SegmentInstruction
{
    public static final int TYPE_CUT = 0;
    public static final int TYPE_BLEND = 1;
    public static final int TYPE_FIRST = 2;
    public static final int TYPE_BLEND_FADE_OUT = 3;

    private final int type;
    private final Segment segment;
    private long transitionDuration;

    private SegmentInstruction(int type, Segment segment, long transitionDuration)
    {
        this.type = type;
        this.segment = segment;
        this.transitionDuration = transitionDuration;
    }

    public static SegmentInstruction createFirst(Segment segment, long fadeInDuration)
    {
        return new SegmentInstruction(TYPE_FIRST, segment, fadeInDuration);
    }

    public static SegmentInstruction createCut(Segment segment)
    {
        return new SegmentInstruction(TYPE_CUT, segment, 0);
    }

    public static SegmentInstruction createBlend(Segment previousSegment, Segment segment, long blendDuration)
    {
        return new SegmentInstruction(TYPE_BLEND, segment, blendDuration);
    }

    public int getType()
    {
        return type;
    }

    public Segment getSegment()
    {
        return segment;
    }

    public long getTransitionDuration()
    {
        return transitionDuration;
    }

    public void setTransitionDuration(long transitionDuration)
    {
        this.transitionDuration = transitionDuration;
    }
}
