package com.altarel.transcoder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import com.altarel.realtimes.Mp4Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Job 8: TranscodeManager runs a transcode to its final state. MediaExtractor is native, so the
 * test hands Robolectric's extractor the input's video track.
 */
@RunWith(RobolectricTestRunner.class)
public class TranscodeManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Object> events = new ArrayList<>();
    private final CountDownLatch done = new CountDownLatch(1);

    private final HelixVideoTranscoder.TranscodingListener listener = new HelixVideoTranscoder.TranscodingListener() {
        public void onStateChanged(HelixVideoTranscoder.State state, HelixVideoTranscoder t) { events.add(state); }
        public void onProgress(float progress, HelixVideoTranscoder t) { events.add(progress); }
        public void onStateUpdate(HelixVideoTranscoder.State state, HelixVideoTranscoder t) { events.add("final " + state); done.countDown(); }
    };

    private File input(byte[] samples) throws Exception {
        File file = Mp4Files.write(folder.newFile("in.mp4"), new int[] {100, 100});
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        format.setLong(MediaFormat.KEY_DURATION, 2_000_000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, samples);
        return file;
    }

    @Test
    public void transcodeWritesTheOutputAndReportsFinished() throws Exception {
        byte[] samples = "sample data of the video track".getBytes();
        File output = new File(folder.getRoot(), "out.mp4");
        TranscodeManager.getInstance().transcode(input(samples), output, HelixVideoTranscoder.Profile.HD720,
                new HelixVideoTranscoder.TimeRange(0, -1), listener);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("[STATE_TRANSCODING, 100.0, STATE_FINISHED, final STATE_FINISHED]", events.toString());
        assertArrayEquals(samples, Files.readAllBytes(output.toPath()));
    }

    @Test
    public void unsupportedFormatFailsAndACancelledTranscodeStops() throws Exception {
        File in = input(new byte[10]);
        TranscodeManager.getInstance().transcode(in, new File(folder.getRoot(), "out.m3u8"), HelixVideoTranscoder.Profile.HD720,
                HelixVideoTranscoder.Format.FORMAT_HLS, new HelixVideoTranscoder.TimeRange(0, -1),
                HelixVideoTranscoder.TranscodingEngine.AUTO_DETECTED, null, 1000000, listener);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals("final STATE_FAILED", events.get(events.size() - 1));

        HelixVideoTranscoder transcoder = HelixVideoTranscoder.create(in, new File(folder.getRoot(), "c.mp4"),
                HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE, HelixVideoTranscoder.Profile.HD720, listener,
                HelixVideoTranscoder.TranscodingEngine.SURFACE_ANDROID_WRITER, null);
        transcoder.cancel();
        assertEquals(HelixVideoTranscoder.State.STATE_CANCELED, transcoder.transcode());
        try {
            HelixVideoTranscoder.create(in, in, HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE, HelixVideoTranscoder.Profile.HD720,
                    listener, HelixVideoTranscoder.TranscodingEngine.SURFACE_HELIX_WRITER, null);
            throw new AssertionError("the Helix writer engine is not supported");
        } catch (TranscodingException e) {
            assertEquals(HelixVideoTranscoder.State.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE, e.getState());
        }
    }
}
