package com.altarel.IMP.realtimes.engine;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.tracks.TextTrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * STAND-IN for the engine's MediaCodec encoder, which does not run under Robolectric (no codecs,
 * no GL). It writes a real MP4 file of the given duration with isoparser: one timed-text track
 * that spans it, so that the file's movie header holds that duration and MP4 readers, metadata
 * writers and sharing work on it. No picture or sound is encoded.
 */
public class CompositionEncoder
{
    /**
     * Writes an MP4 of durationMs milliseconds to the file, with the text as its one timed text.
     */
    public static void writeMp4(File file, long durationMs, String text) throws IOException
    {
        TextTrackImpl track = new TextTrackImpl();
        track.getSubs().add(new TextTrackImpl.Line(0, Math.max(1, durationMs), text));
        Movie movie = new Movie();
        movie.addTrack(track);
        FileOutputStream out = new FileOutputStream(file);
        try {
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        } finally {
            out.close();
        }
    }

    /**
     * The duration in milliseconds in the movie header of an MP4 file, or -1 if it has none.
     */
    public static long readMp4Duration(File file)
    {
        try {
            IsoFile isoFile = new IsoFile(file.getAbsolutePath());
            try {
                if (isoFile.getMovieBox() == null) {
                    return -1;
                }
                MovieHeaderBox header = isoFile.getMovieBox().getMovieHeaderBox();
                return header.getDuration() * 1000 / header.getTimescale();
            } finally {
                isoFile.close();
            }
        } catch (Exception e) {
            return -1;
        }
    }
}
