/*
 * Finds bursts of activity in a video from the byte sizes of its key frames, treating larger
 * frames as more activity. detectScenes() first derives the size range and boundary values from
 * all samples. It then flags each sample as in or out of a scene in one forward pass, where the
 * helpers look only back at flags already set. Finally it turns each run of flagged samples into a
 * scored Scene. Indices before the first or after the last sample read as startBound and endBound
 * sizes, and index sampleCount reads as the video duration.
 */
package com.altarel.realtimes.highlights;

import java.util.ArrayList;
import java.util.List;

public class SceneDetector {

	private int startBound;
	private int endBound;
	private long durationMs;

	private long minClipMs, maxClipMs;

	private int minSize = -1;
	private int maxSize = -1;

	private int span;
	private int leadSpan;
	private int tailSpan;
	private int stepSpan;

	private long times[];
	private int sizes[];
	private boolean[] sceneFlags;

	private int threshold;

	private long creationTimeMs;

	public SceneDetector(long[] times, int[] sizes, long creationTimeMs, long durationMs, long minClipMs, long maxClipMs) {
		this.times = times;
		this.sizes = sizes;
		this.creationTimeMs = creationTimeMs;
		this.durationMs = durationMs;
		this.minClipMs = minClipMs;
		this.maxClipMs = maxClipMs;
	}

	public List<Scene> detectScenes() {
		List<Scene> scenes = new ArrayList<Scene>();

		// calculate span
		for (int i = 0; i < sampleCount(); i++) {
			int size = sizeAt(i);
			minSize = minSize == -1 || size < minSize ? size : minSize;
			maxSize = (maxSize == -1 || size > maxSize) ? size : maxSize;
		}
		// Example: sizes from 10000 to 70000 give span 60000, lead and tail spans 15000 and
		// stepSpan 10000.
		span = maxSize - minSize;
		leadSpan = span / 4;
		tailSpan = span / 4;
		stepSpan = span / 6;
		// Sizes assumed before the first and after the last sample, never below minSize.
		startBound = Math.max(minSize, sizeAt(0) - leadSpan);
		endBound = Math.max(minSize, sizeAt(sampleCount() - 1) - tailSpan);
		threshold = (int) (span * 0.08);

		// detect scenes
		sceneFlags = new boolean[sampleCount()];
		sceneFlags[0] = true;
		for (int i = 0; i < sampleCount(); i++) {
			int size = sizeAt(i);
			// A sample after a flagged one stays flagged unless an exit holds: it sits over 8% of
			// span below the recent peak (u) with one of r1–r3 and one of r4–r6, or the next
			// sample rises at least 20% of span above it (r11) while r7 with r8, or r9 with r10,
			// holds.
			if (i > 0 && sceneFlags[i - 1]) {
				// test if the last one was in an on scene
				int pHiBefore = pHighBefore(i);
				int streak = streakBefore(i);
				long tLastBefore = timeBefore(i);
				long tNextAfter = timeAfter(i);
				int prevSize = sizeBefore(i);
				int nextSize = sizeAfter(i);
				long timeSinceExp = gapDuration(i);
				int aPHigh = pHighBefore(i);

				boolean u = pHiBefore > 0 ? (pHiBefore - sizeAt(i)) / (double) span > .08 : false;
				boolean r1 = streak >= 2;
				boolean r2 = tLastBefore > 0 && tNextAfter > 0 && (tNextAfter - tLastBefore) > 3500;
				boolean r3 = (nextSize - prevSize) / (double) span <= .08;
				boolean r4 = tLastBefore > 0 && tNextAfter > 0 && (tNextAfter - tLastBefore) > 3500;
				boolean r5 = pHiBefore > 0 ? (pHiBefore - nextSize) / (double) span >= .02 : false;
				boolean r6 = (nextSize - size) / (double) span >= .2;
				boolean r7 = (timeSinceExp > 500);
				boolean r8 = ((nextSize - aPHigh) / (double) span) > .6;
				boolean r9 = timeSinceExp > 1500;
				boolean r10 = nextSize > 0 && aPHigh > 0 ? (nextSize - aPHigh) / (double) span > .2 : false;
				boolean r11 = (nextSize - size) / (double) span >= .2;
				sceneFlags[i] = (!u || !(r1 || r2 || r3) || !(r4 || r5 || r6)) && ((!r7 || !r8) && (!r9 || !r10) || !r11);
			} else {
				// Entering a scene needs a rise of more than 8% of span over the minimum of the
				// preceding gap; at i = 0 that minimum is startBound.
				int minBehind = minSizeBehind(i);
				sceneFlags[i] = (size - minBehind) / (double) span > .08;

			}
		}

		// write scenes
		for (int i = 0; i < sampleCount();) {
			while (i < sampleCount() && !sceneFlags[i]) {
				i++;
			}

			// start scene
			int ss = i;
			while (i < sampleCount() && sceneFlags[i]) {
				i++;
			}

			// end scene
			int es = i;
			// If the samples end unflagged, this run is empty at sampleCount, starts at
			// durationMs, and the duration check below drops it whenever minClipMs is positive.
			Scene scene = new Scene();

			int pHiInScene = maxInScene(ss, es);
			int pLastMin = minSizeBehind(ss);
			int pNextMin = minSizeAhead(es);

			scene.startMs = timeAt(ss);
			scene.endMs = timeAt(es);
			scene.absoluteStartMs = creationTimeMs + scene.startMs;
			scene.lengthMs = scene.endMs - scene.startMs;
			scene.peakSize = sizeAt(pHiInScene);
			scene.peakTime = timeAt(pHiInScene);
			// A scene starting at sample 0 has no gap before it, so the default lead span is used.
			scene.leadingSpan = ss == 0 ? leadSpan : scene.peakSize - pLastMin;
			scene.trailingSpan = scene.peakSize - pNextMin;
			// Length adds whole seconds only, capped at 4: peak 40000, lead 10000, trail 6000,
			// stepSpan 5000 and 2700 ms give 40000 + 7500 + 1980 + 10000 = 59480.
			scene.weightedScore = scene.peakSize + scene.leadingSpan * 0.75 + scene.trailingSpan * 0.33
					+ stepSpan * ((Math.min(scene.lengthMs, 4000) / 1000));
			scene.normalizedScore = scene.weightedScore / (double) maxSize;
			// Clamps into [minClipMs, maxClipMs]: with 2000 and 6000, a 1200 ms scene gives 2000
			// and a 9000 ms one gives 6000.
			scene.clipLength = Math.max(Math.min(scene.lengthMs, maxClipMs), minClipMs);
			scene.relativeStart = scene.startMs;
			scene.clipEnd = scene.relativeStart + scene.clipLength;

			// Clips that would run past the video's end are left out.
			if (scene.clipEnd <= durationMs) {
				scenes.add(scene);
			}
		}
		return scenes;
	}

	private int maxInScene(int ss, int es) {
		int peakIndex = -1;
		int peakValue = -1;
		for (int i = ss; i < es; i++) {
			int v = sizeAt(i);
			if (v > peakValue) {
				peakValue = v;
				peakIndex = i;
			}
		}
		return peakIndex;
	}

	/**
	 * Steps back over the flagged run before ss, then takes the smallest size in the unflagged gap
	 * before it, counting only samples within 3500 ms of that run's first sample; with no gap it
	 * returns startBound.
	 */
	private int minSizeBehind(int ss) {
		int i;
		// go back until !sceneFlags[i]
		for (i = ss - 1; i >= 0 && sceneFlags[i];) {
			i--;
		}
		if (i < 0) {
			return startBound;
		}
		int ssFirst = i;
		long tLast = timeAt(i + 1);
		int min = -1;
		// minimum size over the gap, limited to 3500 ms before its end
		for (i = ssFirst; i >= 0 && !sceneFlags[i]; i--) {
			if (i >= ssFirst || tLast - timeAt(i) <= 3500) {
				int size = sizeAt(i);
				if (min == -1 || size < min) {
					min = size;
				}
			} else {
				break;
			}
		}
		return min;
	}

	private int streakBefore(int i) {
		int streak = 0;
		for (int current = i - 1; current >= 0 && sceneFlags[current]; current--) {
			streak++;
		}
		return streak;

	}

	private long timeBefore(int i) {
		return (timeAt(i - 1));
	}

	/**
	 * Largest size among the flagged samples directly before i that lie within 3500 ms of sample i
	 * − 1; −1 when sample i − 1 is unflagged.
	 */
	private int pHighBefore(int i) {
		int high = -1;
		int current = i - 1;

		while (current >= 0 && (timeAt(i - 1) - timeAt(current)) <= 3500 && sceneFlags[current]) {
			int size = sizeAt(current);
			high = Math.max(high, size);
			current--;
		}
		return high;

	}

	private long timeAfter(int i) {
		return timeAt(i + 1);
	}

	/**
	 * Index sampleCount maps to durationMs so a scene reaching the last sample ends at the video's
	 * end; any other out-of-range index gives −1.
	 */
	private long timeAt(int i) {
		if (i >= 0 && i < sampleCount()) {
			return times[i];
		} else {
			if (i == sampleCount()) {
				return durationMs;
			} else {
				return -1;
			}
		}
	}

	private int sizeBefore(int i) {
		return sizeAt(i - 1);
	}

	private int sizeAfter(int i) {
		return sizeAt(i + 1);
	}

	private int sizeAt(int i) {
		if (i < 0) {
			return startBound;
		} else if (i > sampleCount() - 1) {
			return endBound;
		} else {
			return sizes[i];
		}
	}

	public class Scene {
		private long relativeStart;
		private long startMs, endMs;
		private long clipEnd;
		private long lengthMs;
		private int peakSize;
		private long clipLength;
		private long peakTime;
		private double weightedScore;
		private double normalizedScore;
		private int leadingSpan;
		private int trailingSpan;
		private long absoluteStartMs;

		public long getRelativeStart() {
			return relativeStart;
		}

		public long getClipLength() {
			return clipLength;
		}

		public double getNormalizedScore() {
			return normalizedScore;
		}

		public long getAbsoluteStartMs() {
			return absoluteStartMs;
		}

	}

	/**
	 * Time from the first sample of the flagged run ending at expStart − 1 to sample expStart; 0
	 * when sample expStart − 1 is unflagged.
	 */
	private long gapDuration(int expStart) {
		// find gap before expStart
		long prevSceneEnd = 0;
		int gapStart = expStart - 1;
		while (gapStart >= 0 && sceneFlags[gapStart]) {
			gapStart--;
		}
		prevSceneEnd = timeAt(gapStart + 1);
		long now = timeAt(expStart);
		return now - prevSceneEnd;
	}

	/**
	 * Smallest size from expEnd onward over unflagged samples and the endBound slot at
	 * sampleCount, while within 3500 ms of the scene's last sample.
	 */
	private int minSizeAhead(int expEnd) {
		int min = sizeAt(expEnd);
		int current = expEnd;
		while ((current >= sampleCount() || !sceneFlags[current]) && (current <= sampleCount() && timeAt(current) - timeBefore(expEnd) <= 3500)) {
			min = Math.min(min, sizeAt(current));
			current++;
		}
		return min;
	}

	/**
	 * Guards against times and sizes of different lengths.
	 */
	private int sampleCount() {
		return Math.min(times.length, sizes.length);
	}

}
