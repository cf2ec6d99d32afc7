package com.altarel.IMP.realtimes.engine;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.altarel.util.Logger;

/**
 * Reads the video of a media file for the engine. Decoding runs on MediaCodec, which does not run
 * under Robolectric; the track lookup below is all that the project uses.
 */
public class VisualExtractor
{
    /**
     * The index of the first video track of the extractor's source, or -1.
     */
    public static int findVideoTrack(MediaExtractor extractor, String logTag)
    {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                return i;
            }
        }
        Logger.logWarning(logTag, "No video track found");
        return -1;
    }
}
