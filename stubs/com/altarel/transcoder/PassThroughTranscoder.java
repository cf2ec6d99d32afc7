package com.altarel.transcoder;

import android.content.Context;

import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.EditListBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.googlecode.mp4parser.authoring.Edit;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.BetterFragmenter;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;
import com.googlecode.mp4parser.util.Path;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the device's codec pipeline: the transcoder TranscoderFactory makes. MediaCodec
 * does not run here, so the input's video and audio tracks are demuxed with isoparser, cut to the
 * time range without decoding or re-encoding, and muxed into an MP4 file; the profile's size and
 * bitrate are not applied. Each track starts at the key frame at or before the range, and an edit
 * list presents the range itself. States, progress, range and cancelling work as
 * HelixVideoTranscoder defines them.
 */
class PassThroughTranscoder extends HelixVideoTranscoder {
    private Movie input;
    private final Movie output = new Movie();

    PassThroughTranscoder(File inputFile, File outputFile, Format format, Profile profile, TranscodingListener listener, Context context) {
        super(inputFile, outputFile, format, profile, listener, context);
    }

    @Override
    void initCodecs() throws Exception {
        if (format != Format.FORMAT_MP4_NON_PROGRESSIVE && format != Format.FORMAT_MP4_PROGRESSIVE) {
            throw new IOException("Unsupported output format " + format + " for " + inputFile);
        }
        checkBoxes(inputFile);
        input = MovieCreator.build(inputFile.getAbsolutePath());
        List<Track> tracks = input.getTracks();
        for (int i = 0; i < tracks.size(); i++) {
            if (videoTrack == -1 && "vide".equals(tracks.get(i).getHandler())) {
                videoTrack = i;
            } else if (audioTrack == -1 && "soun".equals(tracks.get(i).getHandler())) {
                audioTrack = i;
            }
        }
        if (videoTrack == -1) {
            throw new TranscodingException(State.STATE_FAILED, "No video track in " + inputFile);
        }
        Track video = tracks.get(videoTrack);
        long inputDurationMs = video.getDuration() * 1000 / video.getTrackMetaData().getTimescale();
        long toMs = (range.getTo() > 0 && range.getTo() < inputDurationMs) ? range.getTo() : inputDurationMs;
        durationMs = Math.max(0, toMs - range.getFrom());
    }

    @Override
    void runPipeline() throws Exception {
        output.addTrack(cut(input.getTracks().get(videoTrack), true));
        if (audioTrack != -1) {
            output.addTrack(cut(input.getTracks().get(audioTrack), false));
        }
        Container mp4 = new DefaultMp4Builder() {
            {
                // isoparser's fragmenter gives no chunk to a track of one key frame lasting up to 1 s: one chunk then
                setFragmenter(track -> {
                    long[] chunks = new BetterFragmenter(2).sampleNumbers(track);
                    return chunks.length > 0 ? chunks : new long[] {1};
                });
            }

            @Override
            public long getTimescale(Movie movie) {
                return 1000;
            }
        }.build(output);
        // isoparser counts an edit in whole seconds in the headers and in another timescale in the
        // edit list: both get the range's duration in the movie's milliseconds
        Path.<MovieHeaderBox>getPath(mp4, "moov/mvhd").setDuration(durationMs);
        for (TrackHeaderBox tkhd : Path.<TrackHeaderBox>getPaths(mp4, "moov/trak/tkhd")) {
            tkhd.setDuration(durationMs);
        }
        for (EditListBox elst : Path.<EditListBox>getPaths(mp4, "moov/trak/edts/elst")) {
            elst.getEntries().get(0).setSegmentDuration(durationMs);
        }
        try (FileOutputStream out = new FileOutputStream(outputFile)) {
            mp4.writeContainer(out.getChannel());
        }
    }

    /**
     * The track's samples from the sync sample at or before the range's start up to its end, with
     * an edit that presents the range. Walking the video samples reports the progress.
     */
    private Track cut(Track track, boolean video) throws TranscodingException {
        long timescale = track.getTrackMetaData().getTimescale();
        long from = range.getFrom() * timescale / 1000 + startOffset(track);
        long to = from + durationMs * timescale / 1000;
        long[] durations = track.getSampleDurations();
        long[] syncSamples = track.getSyncSamples();
        int first = 0;
        int end = 0;
        long firstTime = 0;
        long time = 0;
        long lastMs = 0;
        for (int i = 0; i < durations.length && time < to; i++) {
            if (time <= from && (syncSamples == null || Arrays.binarySearch(syncSamples, i + 1) >= 0)) {
                first = i;
                firstTime = time;
            }
            if (video && time >= from) {
                throwIfCanceled();
                frameCount++;
                long doneMs = (time - from) * 1000 / timescale;
                updateProgress((int) (doneMs - lastMs));
                lastMs = doneMs;
            }
            time += durations[i];
            end = i + 1;
        }
        Track cut = new CroppedTrack(track, first, end);
        cut.getEdits().add(new Edit(from - firstTime, timescale, 1.0, durationMs / 1000.0));
        return cut;
    }

    /**
     * A device's extractor refuses a file that is not an MP4. isoparser reads for ever a box that
     * runs past the end of the file, so each top-level box has to fit in the file.
     */
    private static void checkBoxes(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            for (long at = 0, size; at < in.length(); at += size) {
                in.seek(at);
                size = in.readInt() & 0xFFFFFFFFL;
                in.readInt();
                size = size == 1 ? in.readLong() : size == 0 ? in.length() - at : size;
                if (size < 8 || at + size > in.length()) {
                    throw new IOException("Not an MP4 file: " + file);
                }
            }
        }
    }

    /** The media time that the input's edit list presents first, in the track's timescale. */
    private static long startOffset(Track track) {
        for (Edit edit : track.getEdits()) {
            if (edit.getMediaTime() >= 0) {
                return edit.getMediaTime();
            }
        }
        return 0;
    }

    @Override
    void drainCodecs() throws Exception {
        // Nothing is queued in the stand-in pipeline; runPipeline writes the whole file.
    }

    @Override
    State transcode() {
        setState(State.STATE_TRANSCODING);
        try {
            initCodecs();
            runPipeline();
            drainCodecs();
            completeProgress();
            setState(State.STATE_FINISHED);
        } catch (TranscodingException e) {
            error = e;
            setState(e.getState());
        } catch (Exception e) {
            error = e;
            setState(State.STATE_FAILED);
        } finally {
            if (input != null) {
                for (Track track : input.getTracks()) {
                    try {
                        track.close();
                    } catch (IOException e) {
                        // the input is only read
                    }
                }
                input = null;
            }
        }
        notifyStateUpdate(state);
        return state;
    }
}
