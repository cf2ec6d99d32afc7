/*
 * Turns a video's key-frame sizes into scored highlight clips. findHighlights opens the item
 * through the content resolver, lets SampleTableParser read sync-sample times and sizes, and runs
 * SceneDetector with the creation time, duration and clip length limits. Each resulting Scene
 * becomes a Highlight with its relative start, clip length, normalized score and absolute start.
 * When the tables yield nothing, no scene is found or an exception is thrown, the result of a
 * FallbackHighlighter built with maxClipMs is returned instead.
 */
package com.altarel.realtimes.highlights;

import android.content.Context;
import android.util.Log;

import com.altarel.realtimes.MediaItem;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class SceneCurator implements HighlightSource {

	private long minClipMs, maxClipMs;
	private Context context;

	public SceneCurator(Context context, long minClipMs, long maxClipMs) {
		this.minClipMs = minClipMs;
		this.maxClipMs = maxClipMs;
		this.context = context;
	}

	@Override
	public List<Highlight> findHighlights(MediaItem videoItem) {
		InputStream fis = null;
		List<Highlight> highlights = null;
		try {
			fis = context.getContentResolver().openInputStream(videoItem.getAssetUri());
			SampleTableParser st = new SampleTableParser(fis);

			long[] times = st.getTimesMs();
			int[] sizes = st.getSelectedSizes();
			if (times == null || sizes == null) {
				return fallbackHighlights(videoItem);
			}
			long creationTimeMs = videoItem.getCreationDate().getTime();

			long durationMs = videoItem.getDuration();

			SceneDetector sd = new SceneDetector(times, sizes, creationTimeMs, durationMs, minClipMs, maxClipMs);
			List<SceneDetector.Scene> scenes = sd.detectScenes();
			if (scenes.size() == 0) {
				Log.e("RP-VideoCuration", "Video scene detection found no events");
				return fallbackHighlights(videoItem);
			} else {
				highlights = new ArrayList<Highlight>();
				for (SceneDetector.Scene scene : scenes) {
					Highlight highlight = new Highlight(videoItem, scene.getRelativeStart(), scene.getClipLength(), scene.getNormalizedScore(), scene.getAbsoluteStartMs());
					highlights.add(highlight);
				}
			}
		} catch (Exception e) {
			return fallbackHighlights(videoItem);
		} finally {
			try {
				// Runs after the early returns too; close failures, including a stream that was
				// never opened, are swallowed so they cannot replace the result.
				fis.close();
			} catch (Exception e) {
			}
		}
		return highlights;
	}

	private List<Highlight> fallbackHighlights(MediaItem videoItem) {
		return new FallbackHighlighter(maxClipMs).findHighlights(videoItem);
	}
}
