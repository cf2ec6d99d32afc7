package com.altarel.IMP.realtimes.engine;

import com.altarel.IMP.realtimes.compositor.VisualTrackSection;

/**
 * Frames that the engine hands to the visual surface.
 */
public class FrameQueue
{
    /**
     * One frame to draw: its time, the sections of both visual tracks, and whether each side has
     * a new video frame.
     */
    public static class Frame
    {
        public long time;
        public boolean leftVideoFrame;
        public boolean rightVideoFrame;
        public VisualTrackSection leftSection;
        public VisualTrackSection rightSection;
    }
}
