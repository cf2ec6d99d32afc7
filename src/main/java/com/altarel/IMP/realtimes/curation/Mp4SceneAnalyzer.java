/*
 * Finds candidate clips in a media item by reading the time and byte size of each MP4 key frame,
 * passing them to SceneDetector, and turning each detected scene into a Candidate. Release time in
 * ms gives each candidate an absolute offset, and minLength and maxLength bound clip length. If
 * the tables yield no key frames, no scene is found, or anything throws, it falls back to
 * PrefixSceneAnalyzer, which offers one clip from the item's start capped at maxLength.
 */
package com.altarel.IMP.realtimes.curation;

import android.util.Log;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.curation.mp4.Mp4SampleTable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Mp4SceneAnalyzer implements CandidateFinder
{
	private static final String LOGTAG = "RP-VideoCuration";
	
	private long minLength;
	private long maxLength;
	
	public Mp4SceneAnalyzer(long minLength, long maxLength) {
		this.minLength = minLength;
		this.maxLength = maxLength;
	}
	
	@Override
	public List<Candidate> analyze(MediaItem item) {
		InputStream in = null;
		
		try {
			// generate new scene events
			
			in = item.getAssetUrl().openStream();
			Mp4SampleTable mp4SampleScanner = new Mp4SampleTable(in);
			long[] keyFrameTimes = mp4SampleScanner.getKeyFrameTimes();
			// Key-frame byte sizes are the levels SceneDetector compares.
			int[] keyFrameLevels = mp4SampleScanner.getKeyFrameSizes();
			
			if (keyFrameTimes == null || keyFrameLevels == null) {
				Log.e(LOGTAG, "Mp4 parsing failed");
				return analyzeWithPrefixFallback(item);
			}
			
			long releasedMs = item.getReleaseDate().getTime();
			// Seconds become ms by multiplying by 1000 and truncating, e.g. 12.3456 gives 12345.
			long durationMs = (long)(item.getPlaybackDuration() * 1000.0);
			
			SceneDetector sceneDetector = new SceneDetector(
					keyFrameTimes, 
					keyFrameLevels,
					releasedMs, 
					durationMs,
					minLength,
					maxLength);
			List<SceneDetector.Scene> sceneEvents = sceneDetector.detectScenes();
			
			if (sceneEvents.size() == 0) {
				Log.e(LOGTAG, "Video scene detection found no events");
				return analyzeWithPrefixFallback(item);
			}
			
			List<Candidate> ret = new ArrayList<Candidate>();
			
			for (SceneDetector.Scene sceneEvent : sceneEvents) {
				ret.add(new Candidate(
					item, sceneEvent.getStartOffset(), 
					sceneEvent.getLength(), 
					sceneEvent.getScore(), 
					sceneEvent.getOffset()));
			}
			
			return ret;			
		} catch (Exception e) {
			Log.e(LOGTAG, e.getMessage(), e);
			
			// fallback on prefix analyzer
			
			return analyzeWithPrefixFallback(item);
		} finally {
			// Runs on the success path and on every fallback path. Any exception from close is
			// swallowed, so it cannot replace the list being returned.
			try {
				in.close();
			} catch (Exception e) {}
		}
	}

	// fallback on the prefix video analyzer
	
	private List<Candidate> analyzeWithPrefixFallback(MediaItem item) {
		Log.d(LOGTAG, "Fallbacking to PrefixVideoSceneAnalyzer");
		// Only maxLength carries over; the fallback clip has no minimum length.
		PrefixSceneAnalyzer fallbackAnalyzer = new PrefixSceneAnalyzer(maxLength);
		return fallbackAnalyzer.analyze(item);
	}
}
