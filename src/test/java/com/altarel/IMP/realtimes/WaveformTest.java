/*
 * Feeds a two-second mono PCM tone through Robolectric's media shadows and checks the peaks that
 * AudioSampleReader delivers. The track and its metadata are registered under one data-source key,
 * and every file descriptor is mapped to that key. A pass-through decoder hands the PCM on
 * unchanged. The reader reports through a callback that releases a latch, and the test waits on
 * that latch.
 */
package com.altarel.IMP.realtimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.util.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The waveform of an audio file: the device decoder is Robolectric's pass-through codec. */
@RunWith(RobolectricTestRunner.class)
public class WaveformTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void peaksOfTheDecodedAudioArriveWithTheData() throws Exception {
        ApplicationHolder.getInstance().setApplication(RuntimeEnvironment.getApplication());
        File file = tmp.newFile("tone.m4a");
        // Every file descriptor the reader opens maps to the key "tone", so the empty tone.m4a
        // resolves to the track and duration registered below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tone");
        DataSource source = DataSource.toDataSource("tone");
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1);
        // 8000 Hz × 2 bytes × 2 s gives 32000 bytes, which the loop fills with 16000 alternating
        // samples; 16383 is about half of full scale 32767, which gives the 0.5 peak asserted
        // below.
        ByteBuffer pcm = ByteBuffer.allocate(8000 * 2 * 2).order(ByteOrder.nativeOrder());
        for (int i = 0; i < 16000; i++) {
            pcm.putShort((short) (i % 2 == 0 ? 16383 : -1000));
        }
        ShadowMediaExtractor.addTrack(source, format, pcm.array());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The decoder copies each input buffer straight to its output, so the decoded samples
        // equal the bytes given to the extractor.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4000, 4000, (in, out) -> out.put(in)));

        AudioTrack track = new AudioTrack(AudioTrack.AudioTrackType.values()[0]);
        track.addSection(new AudioTrackSection(URL.forFile(file), 0, 2000, null, 0));
        final CountDownLatch done = new CountDownLatch(1);
        // A one-element array lets the callback, which runs on another thread, hand its result
        // back to the test.
        final AudioSampleReader.AudioSampleInfo[] data = new AudioSampleReader.AudioSampleInfo[1];
        new AudioSampleReader(track, new AudioSampleReader.AudioSampleCallback() {
            @Override public void onProgressChanged(float progress) { }
            @Override public void onDataReady(AudioSampleReader.AudioSampleInfo info) {
                data[0] = info;
                done.countDown();
            }
            // Releasing the latch on error too ends the wait at once; data[0] then stays null and
            // the test fails at getSamples.
            @Override public void onError(Exception e) {
                e.printStackTrace();
                done.countDown();
            }
        }, 200_000, -1).start();

        assertTrue(done.await(20, TimeUnit.SECONDS));
        // one peak per 200 ms step of the 2 s track, as a share of full scale
        float[] peaks = data[0].getSamples();
        // The 2,000,000 µs track divided by the 200,000 µs step passed to the reader gives 10
        // peaks.
        assertEquals(10, peaks.length);
        assertEquals(0.5f, peaks[9], 0.01f);
        assertEquals(2_000_000, data[0].getEndTime());
        assertEquals(200_000, data[0].getStepTime());
    }
}
