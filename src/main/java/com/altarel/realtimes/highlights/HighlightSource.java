package com.altarel.realtimes.highlights;

import com.altarel.realtimes.MediaItem;

import java.util.List;

/**
 * Finds the highlights of a video item.
 */
public interface HighlightSource {
    List<Highlight> findHighlights(MediaItem videoItem);
}
