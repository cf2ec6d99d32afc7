package com.altarel.IMP.realtimes.curation;

import com.altarel.IMP.medialibrary.MediaItem;

/**
 * A scored stretch of a video item: it starts srcStart ms into the item, lasts length ms, and
 * absStart is its start on the absolute (release date) time line.
 */
public class Candidate {

    private final MediaItem item;
    private final long sourceStart;
    private final long duration;
    private final double score;
    private final long start;

    public Candidate(MediaItem item, long srcStart, long length, double score, long absStart) {
        this.item = item;
        this.sourceStart = srcStart;
        this.duration = length;
        this.score = score;
        this.start = absStart;
    }

    public MediaItem getMediaItem() {
        return item;
    }

    public String getGpid() {
        return item.getGlobalPersistentID();
    }

    public long getStart() {
        return start;
    }

    public long getSourceStart() {
        return sourceStart;
    }

    public long getDuration() {
        return duration;
    }

    public double getScore() {
        return score;
    }
}
