/*
 * Always returns a PassThroughTranscoder built from the given arguments, typed as
 * HelixVideoTranscoder, so callers never name the class that does the work.
 */
package com.altarel.transcoder;

import android.content.Context;

import java.io.File;

/**
 * Makes the transcoder that runs on this device.
 */
public class TranscoderFactory {
    public static HelixVideoTranscoder create(File inputFile, File outputFile, HelixVideoTranscoder.Format format, HelixVideoTranscoder.Profile profile,
            HelixVideoTranscoder.TranscodingListener listener, Context context) {
        return new PassThroughTranscoder(inputFile, outputFile, format, profile, listener, context);
    }
}
