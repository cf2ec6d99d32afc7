package com.altarel.realtimes.highlights;

import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives, naively, one highlight from the start of the video, as long as the video but at most
 * maxClipMs.
 */
public class FallbackHighlighter implements HighlightSource {
    private long maxClipMs;

    public FallbackHighlighter(long maxClipMs) {
        this.maxClipMs = maxClipMs;
    }

    @Override
    public List<Highlight> findHighlights(MediaItem videoItem) {
        List<Highlight> ret = new ArrayList<Highlight>();
        long absoluteStart = (videoItem.getCreationDate() != null) ? videoItem.getCreationDate().getTime() : 0;
        ret.add(new Highlight(videoItem, 0, Math.min(videoItem.getDuration(), maxClipMs), 1.0d, absoluteStart));
        return ret;
    }
}
