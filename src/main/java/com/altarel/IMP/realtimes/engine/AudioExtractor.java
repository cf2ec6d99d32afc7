package com.altarel.IMP.realtimes.engine;

import android.content.Context;
import android.media.MediaMetadataRetriever;

import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.util.URL;

import java.io.File;

/**
 * STAND-IN for the engine's audio decoder (MediaExtractor and MediaCodec, which do not decode under
 * Robolectric). It only measures: the duration of an audio source, from its metadata, or from the
 * movie header when the source is an MP4 file.
 */
public class AudioExtractor
{
    /**
     * The duration of the section's whole source in milliseconds, or -1 when it cannot be read.
     */
    public static int getDuration(AudioTrackSection section, Context context)
    {
        URL url = section.getSource();
        if (url == null || !url.isFileScheme()) {
            return -1;
        }
        File file = url.getFile();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (duration != null) {
                return Integer.parseInt(duration);
            }
        } catch (RuntimeException e) {
            // not readable this way: the movie header is tried below
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing to release
            }
        }
        return (int) CompositionEncoder.readMp4Duration(file);
    }

    /**
     * The length of the source from the section's source start to its end, or -1 when unknown or
     * empty.
     */
    public static int getSegmentLength(AudioTrackSection section, Context context)
    {
        int length = getDuration(section, context) - section.getSourceStart();
        return (length > 0) ? length : -1;
    }
}
