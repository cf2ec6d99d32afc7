/*
 * Splits a video's key-frame sequence into scenes from each frame's time and integer level, then
 * scores and sizes each scene as a clip. detectScenes first derives the level range and the
 * padding levels from all samples. One forward pass then marks each frame as in or out of a scene,
 * and each decision reads the marks already set for earlier frames. Finally every maximal run of
 * marked frames becomes a Scene. The helpers all read isSceneFrame and the range fields, so they
 * only give meaningful results after the first two steps.
 */
package com.altarel.IMP.realtimes.curation;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds scenes in a video from the times and sizes of its key frames.
 */
public class SceneDetector
{
	/**
	 * Times are relative to the first sample, except offset, which adds the release time to
	 * startTime.
	 */
	public class Scene
	{
		// for start/end detection
		
		private long startTime;							// MS
		private long endTime;							// MS
		
		private long offset;
		private long duration;
		private int peakLevel;
		private long peakTime;
		private int leftGap;
		private int rightGap;
		
		private double rawScore;
		private double score;
		
		// final scene segment for curation
		private long length;							// MS
		private long startOffset;						// MS
		private long endOffset;							// MS
		
		public long getStartOffset() {
			return startOffset;
		}
		
		public long getLength() {
			return length;
		}
		
		public double getScore() {
			return score;
		}
		
		public long getOffset() {
			return offset;
		}
	}
	
	/**
	 * Window in ms for looking back or ahead from a frame; also the span between a frame's
	 * neighbours that counts as long.
	 */
	private static final long MAX_DURATION = 3500;
	/**
	 * Level thresholds are fractions of range, the spread between the lowest and highest level.
	 */
	private static final double MIN_LEVEL_GAP = 0.08d;
	private static final double MIN_PEAK_GAP = 0.02d;
	private static final double MIN_JUMP_GAP = 0.2d;
	/**
	 * Minimum run lengths in ms for the two jump rules of the boundary pass.
	 */
	private static final long MAX_INTERVAL = 500;
	private static final long SECOND_INTERVAL = 1500;
	private static final double ACUTE_JUMP = 0.6d;
	private static final double DIVE_JUMP = 0.2d;
	
	/**
	 * -1 means not yet seen; the first sample replaces it.
	 */
	private int minLevel = -1;						// Video level
	private int maxLevel = -1;						// Video level
	private int range;
	private int quarter;
	private int rightQuarter;
	private int sixth;
	/**
	 * Levels of the virtual frames before the first and after the last sample; see levelAt.
	 */
	private int startBound;
	private int endBound;
	private int minGap;
	
	private long[] times;
	private int[] levels;
	private long releaseTime;						// MS
	private long maxEnd;							// MS
	/**
	 * true for frames inside a scene; each maximal run of true values becomes one Scene.
	 */
	private boolean[] isSceneFrame;
	
	private long minLength;
	private long maxLength;
	
	public SceneDetector(long[] times, int[] levels, long releaseTime, long videoDurationMs, long minLength, long maxLength) {
		this.times = times;
		this.levels = levels; 
		this.releaseTime = releaseTime;
		this.maxEnd = videoDurationMs;
		this.minLength = minLength;
		this.maxLength = maxLength;
	}
	
	public List<Scene> detectScenes() {
		List<Scene> scenes = new ArrayList<Scene>();
		
		for (int i = 0; i < sampleCount(); i++) {
			int level = levelAt(i);
			minLevel = minLevel == -1 ? level : Math.min(minLevel, level);
			maxLevel = maxLevel == -1 ? level : Math.max(maxLevel, level);
		}
		
		range = maxLevel - minLevel;
		quarter = range / 4;
		rightQuarter = range / 4;
		sixth = range / 6;
		startBound = Math.max(minLevel, levelAt(0) - quarter);
		endBound = Math.max(minLevel, levelAt(sampleCount() - 1) - rightQuarter);
		minGap = (int) (range * 0.08);
		
		// find boundary
		
		isSceneFrame = new boolean[sampleCount()];
		// Index 0 takes the else branch below and is recomputed against startBound. For example,
		// range 1000, quarter 250, first level 600 and minLevel 100 give startBound 350, and (600
		// - 350) / 1000 = 0.25 > 0.08, so it stays true.
		isSceneFrame[0] = true;
		
		for (int i = 0; i < sampleCount(); i++) {
			int level = levelAt(i);
			
			// A frame after a marked frame stays marked unless an end rule fires. Any other frame
			// starts a scene only if it rises more than 8% of range above the low point of the gap
			// before it.
			if (i > 0 && isSceneFrame[i - 1]) {
				int maxPrevLevel = maxLevelWithin(i, MAX_DURATION);
				int followingBoundCount = countPrecedingSceneFrames(i);
				
				long timeBefore = timeBefore(i);
				long timeAfter = timeAfter(i);
				
				int levelBefore = levelBefore(i);
				int levelAfter = levelAfter(i);
				
				long interval = gapLength(i);
				
				int maxForwardLevel = maxLevelWithin(i, MAX_DURATION);
				
				boolean hasPrevPeak = maxPrevLevel > 0 ? 
						(maxPrevLevel - levelAt(i)) / (double) range > MIN_LEVEL_GAP : 
						false;
						
				boolean hasFollowingBounds = followingBoundCount >= 2;
				
				boolean hasLongNowAndAgain = timeBefore > 0 && timeAfter > 0 ?
						(timeAfter - timeBefore) > MAX_DURATION :
						false;
						
				boolean hasFlatGapAfter = (levelAfter - levelBefore) / (double) range <= MIN_LEVEL_GAP;
						
				boolean hasPrevLongGap = timeBefore > 0 && timeAfter > 0 ?
						(timeAfter - timeBefore) > MAX_DURATION :
						false;
						
				boolean hasForwardPeak = maxPrevLevel > 0 ?
						(maxPrevLevel - levelAfter) / (double) range >= MIN_PEAK_GAP :
						false;
				
				boolean hasStrongJumpAfterPeak = (levelAfter - level) / (double) range >= MIN_JUMP_GAP;
						
				boolean hasLongInterval = interval > MAX_INTERVAL;
				
				// floating-point division
				boolean hasAcuteJump = (levelAfter - maxForwardLevel) / (double) range > ACUTE_JUMP;
				
				boolean hasSecondLongInterval = interval > SECOND_INTERVAL;
				
				boolean hasDive = levelAfter > 0 && maxForwardLevel > 0 ? 
						(levelAfter - maxForwardLevel) / (double) range > DIVE_JUMP :
						false;
						
				boolean hasStrongJumpAfterDive = (levelAfter - level) / (double) range >= MIN_JUMP_GAP;
						
				// The first rule ends a run when the level has dropped from the run's recent peak.
				// For example, range 1000, peak 900, current 800, previous 850 and next 700 give
				// hasPrevPeak (0.1 > 0.08), hasFlatGapAfter (-0.15 <= 0.08) and hasForwardPeak
				// (0.2 >= 0.02), so the frame is unmarked. The second rule ends a run longer than
				// 500 ms (or 1500 ms) when the next frame exceeds the peak by more than 60% (or
				// 20%) of range and is at least 20% above the current frame.
				if ((hasPrevPeak && (hasFollowingBounds || hasPrevLongGap || hasFlatGapAfter) && (hasLongNowAndAgain || hasForwardPeak || hasStrongJumpAfterPeak)) || 
						(((hasLongInterval && hasAcuteJump) || (hasSecondLongInterval && hasDive)) && hasStrongJumpAfterDive)) {
					isSceneFrame[i] = false;
				} else {
					isSceneFrame[i] = true;
				}
			} else {
				int minGapLevel = minLevelOfGap(i);
				isSceneFrame[i] = (level - minGapLevel) / (double) range > MIN_LEVEL_GAP;
			}
		}
		
		// Each pass skips unmarked frames and takes the marked run [gapIndex, nextGapIndex).
		// Trailing unmarked frames leave an empty run at sampleCount that starts at maxEnd; the
		// end check drops it whenever minLength is positive.
		for (int gapIndex = 0; gapIndex < sampleCount(); ) {
			// skip frames that aren't scene boundaries
			
			while (gapIndex < sampleCount() && !isSceneFrame[gapIndex]) {
				gapIndex++;
			}
			
			// skip frames that are scene boundaries
			
			int nextGapIndex = gapIndex;
			
			while (nextGapIndex < sampleCount() && isSceneFrame[nextGapIndex]) {
				nextGapIndex++;
			}
			
			Scene scene = new Scene();
			int peakIndex = peakIndex(gapIndex, nextGapIndex);
			int gapLevel=  minLevelOfGap(gapIndex);
			int minLevelAhead = minLevelAhead(nextGapIndex);
			
			scene.startTime = timeAt(gapIndex);
			// When the run reaches the last sample, timeAt(sampleCount) returns maxEnd, so the
			// scene lasts to the video's end.
			scene.endTime = timeAt(nextGapIndex);
			scene.offset = releaseTime + scene.startTime;
			scene.duration = scene.endTime - scene.startTime;
			
			int peakLevel = scene.peakLevel = levelAt(peakIndex);
			scene.peakTime = timeAt(peakIndex);
			// The first run has no gap before it, so a quarter of range stands in for its left
			// drop.
			scene.leftGap = gapIndex == 0 ? quarter : scene.peakLevel - gapLevel;
			scene.rightGap = scene.peakLevel - minLevelAhead;
			
			// Whole seconds of duration, capped at 4, each add a sixth of range. For example, peak
			// 1000, leftGap 300, rightGap 600, duration 2500 and sixth 200 give 1000 + 225 + 198 +
			// 400 = 1823; with maxLevel 1200 the score is about 1.52.
			scene.rawScore = peakLevel + (scene.leftGap * 0.75d) + (scene.rightGap * 0.33d) + ((Math.min(scene.duration, 4 * 1000L) / 1000L) * sixth);
			scene.score = scene.rawScore / (double) maxLevel;
			
			// Clamped to the length bounds, e.g. a duration of 800 with minLength 2000 and
			// maxLength 5000 gives 2000.
			scene.length = Math.max(Math.min(scene.duration, maxLength), minLength);
			scene.startOffset = scene.startTime;
			scene.endOffset = scene.startOffset + scene.length;
			
			// A clip must end within the video, e.g. a start of 9000 plus a length of 2000 in a
			// 10000 ms video is dropped.
			if (scene.endOffset <= maxEnd) {
				scenes.add(scene);	
			}
			
			gapIndex = nextGapIndex;
		}
		
		return scenes;
	}
	
	/**
	 * Highest level among the marked frames just before index, walking back while they stay within
	 * time ms of frame index - 1. Returns -1 if frame index - 1 is unmarked.
	 */
	private int maxLevelWithin(int index, long time) {
		int ret = -1;
		int start = index - 1;
		int i = start;
		
		while (i >= 0 && timeAt(start) - timeAt(i) <= time && isSceneFrame[i]) {
			ret = Math.max(ret, levelAt(i));
			i--;
		}
		
		return ret;
	}
	
	private int countPrecedingSceneFrames(int index) {
		int ret = 0;
		int i = index - 1;
		
		while (i >= 0 && isSceneFrame[i]) {
			ret++;
			i--;
		}
		
		return ret;
	}
	
	private long timeBefore(int index) {
		return timeAt(index - 1);
	}
	
	private long timeAfter(int index) {
		return timeAt(index + 1);
	}
	
	/**
	 * One past the last sample reads as the video duration; any other out-of-range index gives -1.
	 */
	private long timeAt(int index) {
		if (index >= 0 && index < sampleCount()) {
			return times[index];
		} else if (index == sampleCount()) {
			return maxEnd;
		}
		
		return  -1;
	}
	
	private int levelBefore(int index) {
		return levelAt(index - 1);
	}
	
	private int levelAfter(int index) {
		return levelAt(index + 1);
	}
	
	/**
	 * Indexes before the first sample read startBound and those after the last read endBound, so
	 * edge frames always have neighbours.
	 */
	private int levelAt(int index) {
		if (index < 0) {
			return startBound;
		} else if (index > (sampleCount() - 1)) {
			return endBound;
		}
		
		return levels[index];
	}
	 
	/**
	 * Skips back over the marked run before index, then takes the lowest level of the unmarked gap
	 * before it. The gap's last frame is always included, and earlier ones only within
	 * MAX_DURATION of the run's start. For example, gap frames at 1000, 3000 and 5000 ms before a
	 * run at 6000 take 5000 and 3000 but not 1000. Returns startBound when no gap precedes.
	 */
	private int minLevelOfGap(int index) {
		int start = index - 1;
		int i = start;
		
		while (i >= 0 && isSceneFrame[i]) {
			i--;
		}
		
		if (i < 0) {
			return startBound;
		}
		
		long initialTime = timeAt(i + 1);
		int gapEnd = i;
		
		int ret = -1;
		
		while (i >= 0 && !isSceneFrame[i] && (gapEnd <= i || (initialTime - timeAt(i) <= MAX_DURATION))) {
			int level = levelAt(i);
			ret = ret == -1 ? level : Math.min(ret, level);
			i--;
		}
		
		return ret;
	}
	
	/**
	 * Time from the first frame of the marked run before index up to index. It is 0 when index - 1
	 * is unmarked, since both times then come from index.
	 */
	private long gapLength(int index) {
		int start = index - 1;
		int i = start;
		
		while (i >= 0 && isSceneFrame[i]) {
			i--;
		}
		
		return timeAt(index) - timeAt(i + 1);
	}
	
	/**
	 * The first index of the highest level wins ties; an empty range returns -1.
	 */
	private int peakIndex(int startIndex, int endIndex) {
		int index = -1;
		int level = -1;
		
		for (int i = startIndex; i < endIndex; i++) {
			int curLevel = levelAt(i);
			
			if (curLevel > level) {
				level = curLevel;
				index = i;
			}
		}
		
		return index;
	}
	
	/**
	 * Lowest level from index onward across unmarked frames, including the padding frame at
	 * sampleCount, within MAX_DURATION of the run's last frame index - 1.
	 */
	private int minLevelAhead(int index) {
		int start = index - 1;
		int ret = levelAt(index);
		int i = index;
		
		while ((i >= sampleCount() || !isSceneFrame[i]) && (i <= sampleCount() && timeAt(i) - timeAt(start) <= MAX_DURATION)) {
			ret = Math.min(ret, levelAt(i));
			i++;
		}
		
		return ret;
	}
	
	private int sampleCount() {
		// The shorter array sets the count, so no index passes the end of either.
		return Math.min(times.length, levels.length);
	}
}
