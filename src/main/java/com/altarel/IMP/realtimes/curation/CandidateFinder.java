package com.altarel.IMP.realtimes.curation;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.List;

/**
 * Finds the candidate scenes of a video item.
 */
public interface CandidateFinder {

    List<Candidate> analyze(MediaItem item);
}
