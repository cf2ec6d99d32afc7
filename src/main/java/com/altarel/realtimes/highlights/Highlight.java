package com.altarel.realtimes.highlights;

import com.altarel.realtimes.MediaItem;

/**
 * A scored clip of a video: start and end relative to the video, in milliseconds.
 */
public class Highlight {
    private MediaItem item;
    private long start;
    private long length;
    private double score;
    private long absoluteStart;

    public Highlight(MediaItem item, long relativeStart, long clipLength, double score, long absoluteStart) {
        this.item = item;
        this.start = relativeStart;
        this.length = clipLength;
        this.score = score;
        this.absoluteStart = absoluteStart;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return start + length;
    }

    public double getScore() {
        return score;
    }
}
