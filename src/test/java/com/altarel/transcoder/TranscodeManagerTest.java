/*
 * Runs TranscodeManager and HelixVideoTranscoder on small MP4 files from Mp4Files.write, or on a
 * text file, and checks both the listener's callbacks, in order, and the output's boxes read back
 * with isoparser. Every callback appends to the shared events list, and each final state update
 * also releases one permit on finals. Transcodes started through TranscodeManager are awaited on
 * that semaphore with a timeout; those run by calling transcode() on a HelixVideoTranscoder return
 * their state directly.
 */
package com.altarel.transcoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.altarel.realtimes.Mp4Files;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.SampleToChunkBox;
import com.googlecode.mp4parser.util.Path;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Job 8: TranscodeManager runs a transcode to its final state, on an MP4 file the test writes. */
@RunWith(RobolectricTestRunner.class)
public class TranscodeManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds State values, Float progress and "final" strings, so its toString shows the exact
     * order of callbacks.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Starts with no permits; each onStateUpdate adds one, so tryAcquire(n, ...) waits for n
     * transcodes to end.
     */
    private final Semaphore finals = new Semaphore(0);

    private final HelixVideoTranscoder.TranscodingListener listener = new HelixVideoTranscoder.TranscodingListener() {
        public void onStateChanged(HelixVideoTranscoder.State state, HelixVideoTranscoder t) { events.add(state); }
        public void onProgress(float progress, HelixVideoTranscoder t) { events.add(progress); }
        public void onStateUpdate(HelixVideoTranscoder.State state, HelixVideoTranscoder t) { events.add("final " + state); finals.release(); }
    };

    @Test
    public void transcodeWritesTheRangeAsAnMp4AndReportsFinished() throws Exception {
        // With these four sample sizes, the range 1000 to 3000 ms keeps the samples at 1 and 2 s,
        // so the output lasts 2000 ms.
        File input = Mp4Files.write(folder.newFile("in.mp4"), new int[] {100, 200, 300, 400});
        File output = new File(folder.getRoot(), "out.mp4");
        TranscodeManager.getInstance().transcode(input, output, HelixVideoTranscoder.Profile.HD720,
                new HelixVideoTranscoder.TimeRange(1000, 3000), listener);
        assertTrue(finals.tryAcquire(10, TimeUnit.SECONDS));
        // Progress goes from 50 to 100 before STATE_FINISHED, and the final update comes after the
        // last state change.
        assertEquals("[STATE_TRANSCODING, 50.0, 100.0, STATE_FINISHED, final STATE_FINISHED]", events.toString());
        try (IsoFile mp4 = new IsoFile(output.getAbsolutePath())) {
            MovieHeaderBox mvhd = Path.getPath(mp4, "moov/mvhd");
            // The movie header's duration, in its timescale's units, is turned into milliseconds:
            // duration * 1000 / timescale.
            assertEquals(2000, mvhd.getDuration() * 1000 / mvhd.getTimescale());
            // the key frames at 1 and 2 s, of 200 and 300 bytes
            assertArrayEquals(new long[] {200, 300}, Path.<SampleSizeBox>getPath(mp4, "moov/trak/mdia/minf/stbl/stsz").getSampleSizes());
        }
    }

    @Test
    public void aFileThatIsNotAnMp4FailsAndALaterShortCutHasItsChunks() throws Exception {
        File text = folder.newFile("notvideo.mp4");
        // A text file with an .mp4 name fails the first transcode.
        Files.write(text.toPath(), "this is not a video\n".getBytes());
        File output = new File(folder.getRoot(), "out.mp4");
        TranscodeManager.getInstance().transcode(text, new File(folder.getRoot(), "text.mp4"), HelixVideoTranscoder.Profile.HD720,
                new HelixVideoTranscoder.TimeRange(0, 2000), listener);
        // under 1 s from a key frame
        TranscodeManager.getInstance().transcode(Mp4Files.write(folder.newFile("in.mp4"), new int[] {100, -200}), output,
                HelixVideoTranscoder.Profile.HD720, new HelixVideoTranscoder.TimeRange(0, 900), listener);
        // Two permits, one for each transcode; the expected string shows the failing run ends
        // before the second one starts.
        assertTrue(finals.tryAcquire(2, 10, TimeUnit.SECONDS));
        assertEquals("[STATE_TRANSCODING, STATE_FAILED, final STATE_FAILED, STATE_TRANSCODING, 100.0, STATE_FINISHED, final STATE_FINISHED]",
                events.toString());
        try (IsoFile mp4 = new IsoFile(output.getAbsolutePath())) {
            // A cut of under a second leaves a single entry in the sample-to-chunk box and a
            // single chunk offset.
            assertEquals(1, Path.<SampleToChunkBox>getPath(mp4, "moov/trak/mdia/minf/stbl/stsc").getEntries().size());
            assertEquals(1, Path.<ChunkOffsetBox>getPath(mp4, "moov/trak/mdia/minf/stbl/stco").getChunkOffsets().length);
        }
    }

    @Test
    public void unsupportedFormatFailsAndACancelledTranscodeStops() throws Exception {
        File in = Mp4Files.write(folder.newFile("in.mp4"), new int[] {100, 100});
        // HLS output through the long form of transcode is expected to end in STATE_FAILED,
        // checked through the last event only.
        TranscodeManager.getInstance().transcode(in, new File(folder.getRoot(), "out.m3u8"), HelixVideoTranscoder.Profile.HD720,
                HelixVideoTranscoder.Format.FORMAT_HLS, new HelixVideoTranscoder.TimeRange(0, -1),
                HelixVideoTranscoder.TranscodingEngine.AUTO_DETECTED, null, 1000000, listener);
        assertTrue(finals.tryAcquire(10, TimeUnit.SECONDS));
        assertEquals("final STATE_FAILED", events.get(events.size() - 1));

        HelixVideoTranscoder transcoder = HelixVideoTranscoder.create(in, new File(folder.getRoot(), "c.mp4"),
                HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE, HelixVideoTranscoder.Profile.HD720, listener,
                HelixVideoTranscoder.TranscodingEngine.SURFACE_ANDROID_WRITER, null);
        // Cancelling before transcode() makes that call return STATE_CANCELED.
        transcoder.cancel();
        assertEquals(HelixVideoTranscoder.State.STATE_CANCELED, transcoder.transcode());
        try {
            // With SURFACE_HELIX_WRITER, create itself throws TranscodingException; the
            // AssertionError is reached only if it returns.
            HelixVideoTranscoder.create(in, in, HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE, HelixVideoTranscoder.Profile.HD720,
                    listener, HelixVideoTranscoder.TranscodingEngine.SURFACE_HELIX_WRITER, null);
            throw new AssertionError("the Helix writer engine is not supported");
        } catch (TranscodingException e) {
            assertEquals(HelixVideoTranscoder.State.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE, e.getState());
        }
    }

    @Test
    public void eachTranscoderKeepsItsOwnRange() throws Exception {
        File in = Mp4Files.write(folder.newFile("in.mp4"), new int[] {100, 200, 300, 400});
        File cut = new File(folder.getRoot(), "cut.mp4");
        HelixVideoTranscoder first = HelixVideoTranscoder.create(in, cut, HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE,
                HelixVideoTranscoder.Profile.HD720, listener, HelixVideoTranscoder.TranscodingEngine.AUTO_DETECTED, null);
        // The second transcoder is created after this range is set; the first must still cut to
        // 2000 ms, so the range belongs to each instance.
        first.setRange(new HelixVideoTranscoder.TimeRange(1000, 3000));
        HelixVideoTranscoder.create(in, new File(folder.getRoot(), "whole.mp4"), HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE,
                HelixVideoTranscoder.Profile.HD720, listener, HelixVideoTranscoder.TranscodingEngine.AUTO_DETECTED, null);
        // Called directly, transcode() runs to its end and returns the final state.
        assertEquals(HelixVideoTranscoder.State.STATE_FINISHED, first.transcode());
        try (IsoFile mp4 = new IsoFile(cut.getAbsolutePath())) {
            MovieHeaderBox mvhd = Path.getPath(mp4, "moov/mvhd");
            assertEquals(2000, mvhd.getDuration() * 1000 / mvhd.getTimescale());
        }
    }
}
