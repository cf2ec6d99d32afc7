/*
 * Wraps MediaMuxer to write transcoded tracks into an MPEG-4 file. Only the two MP4 formats are
 * accepted. Callers then follow MediaMuxer's call order: add every track, start, write the
 * samples, stop and release.
 */
package com.altarel.transcoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writes the transcoded tracks into the output container through android.media.MediaMuxer.
 */
public class Muxer {
    private final MediaMuxer muxer;

    private Muxer(MediaMuxer muxer) {
        this.muxer = muxer;
    }

    /**
     * Both MP4 formats are written as MPEG-4; the streaming formats are not supported.
     */
    public static Muxer create(String inputPath, String outputPath, HelixVideoTranscoder.Format format, Context context) throws IOException {
        // Any other format throws IOException before the output file is opened; inputPath appears
        // only in the message.
        if (format != HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE && format != HelixVideoTranscoder.Format.FORMAT_MP4_PROGRESSIVE) {
            throw new IOException("Unsupported output format " + format + " for " + inputPath);
        }
        return new Muxer(new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
    }

    /**
     * The returned index is the track argument for writeSampleData; all tracks must be added
     * before start.
     */
    public int addTrack(MediaFormat format) {
        return muxer.addTrack(format);
    }

    public void start() {
        muxer.start();
    }

    public void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        muxer.writeSampleData(track, buffer, info);
    }

    public void stop() {
        muxer.stop();
    }

    public void release() {
        muxer.release();
    }
}
