package com.altarel.IMP.realtimes.curation;

import java.util.List;

/**
 * Keeps the candidates found for an item, keyed by the item's unique id.
 */
public interface CandidateCache {

    List<Candidate> get(String uniqueId);

    void put(String uniqueId, List<Candidate> candidates);
}
