package com.altarel.IMP.realtimes.curation;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * This class returns, naively, a single candidate scene
 * that is equal to the (truncated) length of the given item, starting 
 * at the beginning of the item.
 */
public class PrefixSceneAnalyzer implements CandidateFinder {
	private long maxDurationMs;

	public PrefixSceneAnalyzer(long maxDurationMs) {
		this.maxDurationMs = maxDurationMs;
	}
	
	@Override
	public List<Candidate> analyze(MediaItem item) {
		List<Candidate> ret = new ArrayList<Candidate>();
		long itemDurationMs = (long)(item.getPlaybackDuration() * 1000.0);
		long offsetMs = item.getReleaseDate().getTime();
		ret.add(new Candidate(item, 0, Math.min(itemDurationMs, maxDurationMs), 1.0d, offsetMs));
		return ret;
	}
}
