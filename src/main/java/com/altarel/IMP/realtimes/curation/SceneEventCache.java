/*
 * Process-wide singleton mapping an item id to its candidate list. put stores a copy and get
 * returns a copy, so adding to or removing from a list never changes the stored one. get returns
 * null for unknown ids. Only getInstance and resetInstance are synchronized. After a reset, the
 * next getInstance builds an empty cache.
 */
package com.altarel.IMP.realtimes.curation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SceneEventCache implements CandidateCache
{
	private static SceneEventCache instance;
	
	private Map<String, List<Candidate>> cache;
	
	public synchronized static SceneEventCache getInstance() {
		if (instance == null) {
			instance = new SceneEventCache();
		}
		return instance;
	}
	
	public static synchronized void resetInstance() {
		instance = null;
	}
	
	private SceneEventCache() {
		cache = new HashMap<String, List<Candidate>>();
	}
	
	@Override
	public List<Candidate> get(String uniqueId) {
		List<Candidate> list = cache.get(uniqueId);
		return (list != null ? new ArrayList<Candidate>(list) : list);
	}
	
	@Override
	public void put(String uniqueId, List<Candidate> candidates) {
		cache.put(uniqueId, new ArrayList<Candidate>(candidates));
	}
	
	public boolean contains(String uniqueId) {
		return cache.containsKey(uniqueId);
	}
}
