/*
 * Pairs a timeline segment with whether the user has selected it, and is serialized together with
 * the segment. The copy constructor duplicates the segment through the video or photo copy
 * constructor, so the copy holds its own segment object.
 */
package com.altarel.IMP.realtimes;

import java.io.Serializable;

public class SceneSelection implements Serializable {
    private static final long serialVersionUID = 1L;

    private Segment mSegment;
    private boolean mSelected;

    public SceneSelection(Segment segment, boolean isSelected) {
        mSegment = segment;
        mSelected = isSelected;

        // The segment is assigned before this check, but the constructor throws, so no instance
        // with a null segment is ever returned.
        if (mSegment == null) {
            throw new NullPointerException("segment is null");
        }
    }

    public SceneSelection(SceneSelection source) {
        if (source.getSegment().isVideo()) {
            mSegment = new VideoSegment((VideoSegment) source.getSegment());
        } else if (source.getSegment().isPhoto()) {
            mSegment = new PhotoSegment((PhotoSegment) source.getSegment());
        }

        mSelected = source.isSelected();

        // A segment that is neither video nor photo is left null and rejected here.
        if (mSegment == null) {
            throw new NullPointerException("segment is null");
        }
    }

    public Segment getSegment() {
        return mSegment;
    }

    public boolean isSelected() {
        return mSelected;
    }

    public void setSelected(boolean selected) {
        mSelected = selected;
    }

    public boolean isSegmentValid() {
        if (mSegment == null) {
            return false;
        }
        return mSegment.hasValidMedia();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SceneSelection)) {
            return false;
        }

        SceneSelection otherSelection = (SceneSelection) other;

        return (mSegment.equals(otherSelection.mSegment) &&
                mSelected == otherSelection.mSelected);
    }

    /**
     * Compares segments with isEquivalentTo rather than equals, that is by duration, GPID and, for
     * video, the source range. The selected flag must also match.
     */
    public boolean isSameAs(SceneSelection other) {
        return mSegment.isEquivalentTo(other.mSegment) && mSelected == other.mSelected;
    }
}
