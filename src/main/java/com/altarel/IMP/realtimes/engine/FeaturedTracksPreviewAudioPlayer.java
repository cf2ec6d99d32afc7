/*
 * Streams an audio file or URL to the speaker by decoding it on a background thread:
 * MediaExtractor reads compressed samples from the first track, MediaCodec decodes them, and an
 * AudioTrack set up for 16-bit PCM in stream mode plays the output. play starts a new thread that
 * first waits for any earlier play thread to end. That thread then calls prepare to open the
 * source and build the codec and track, and runPlayLoop feeds and drains the codec until end of
 * stream, stop, cancel or interrupt. A shared lock guards the state and the two control flags and
 * is the monitor awaitStop sleeps on. State changes and errors reach the listener asynchronously
 * through the Handler given to the constructor.
 */
package com.altarel.IMP.realtimes.engine;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Process;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class FeaturedTracksPreviewAudioPlayer {

    /**
     * Codes passed to Listener.onError; when prepare fails it reports its own specific code and
     * run then adds ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET, so one failed preparation can deliver two
     * errors, while anything thrown on the play thread becomes UNSPECIFIED_ERROR.
     */
    public enum FeaturedTracksPreviewAudioPlayerError {
        ITEM_TO_PREVIEW_NOT_SET,
        ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET,
        MEDIA_EXTRACTOR_DATASOURCE_ERROR,
        MEDIA_FORMAT_ERROR,
        WRONG_MIME_TYPE,
        MEDIA_CODEC_IO_ERROR,
        MEDIA_CODEC_INIT_ERROR,
        UNSPECIFIED_ERROR
    }

    /**
     * RETRIEVING is set by play and again by prepare, PLAYING once codec and track are running,
     * and STOPPED at construction, after the loop ends and after anything thrown on the play
     * thread.
     */
    public enum FeaturedTracksPreviewAudioPlayerState {
        RETRIEVING,
        PLAYING,
        STOPPED
    }

    /**
     * Callbacks are posted to the constructor's Handler, so they run on that handler's thread in
     * the order they were posted.
     */
    public interface Listener {
        void onStateChanged(FeaturedTracksPreviewAudioPlayerState newState);
        void onError(FeaturedTracksPreviewAudioPlayerError error);
    }

    private Listener listener;

    private Handler handler = new Handler();

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    // Objects used by MediaExtractor
    private MediaExtractor extractor;

    // Objects used by MediaCodec
    private MediaCodec codec;
    /**
     * Format values filled by prepare and cleared by releaseResources; like the codec, extractor
     * and track they are used without the lock, relying on each play thread joining the previous
     * one first.
     */
    private String trackMime = null;
    private int sampleRate = 0;
    private int channelCount = 0;
    /**
     * Time of the last sample read, reused as the timestamp of the empty end-of-stream input
     * buffer.
     */
    private long presentationTime = 0;

    // Objects used by AudioTrack
    private AudioTrack audioTrack;

    // Threading related
    private Thread playThread;

    // State
    private FeaturedTracksPreviewAudioPlayerState state = FeaturedTracksPreviewAudioPlayerState.RETRIEVING;
    /**
     * Set by stop to end the loop; the loop itself clears it at start and sets it again on exit.
     */
    private boolean inputEnded = false;

    // Controls
    private boolean stopRequested = false;
    /**
     * Guards state, inputEnded and stopRequested, and is the monitor awaitStop waits on and
     * setState notifies.
     */
    private final Object lock = new Object();

    private boolean isInputEnded() {
        synchronized (lock) {
            return inputEnded;
        }
    }

    private void setInputEnded(boolean inputEnded) {
        synchronized (lock) {
            this.inputEnded = inputEnded;
        }
    }

    private boolean isStopRequested() {
        synchronized (lock) {
            return stopRequested;
        }
    }

    private void setStopRequested(boolean stopRequested) {
        synchronized (lock) {
            this.stopRequested = stopRequested;
        }
    }

    public boolean isPlaying() {
        synchronized (lock) {
            return state == FeaturedTracksPreviewAudioPlayerState.PLAYING;
        }
    }

    public boolean isStopped() {
        synchronized (lock) {
            return state == FeaturedTracksPreviewAudioPlayerState.STOPPED;
        }
    }

    /**
     * Same value as isStopRequested; once cancel sets it, no method here clears it.
     */
    public boolean isStopFlagSet() {
        synchronized (lock) {
            return stopRequested;
        }
    }

    /**
     * Starts in STOPPED, overriding the field initializer, so awaitStop returns at once before the
     * first play; the given handler replaces the default one, and a null handler makes every
     * notification a no-op.
     */
    public FeaturedTracksPreviewAudioPlayer(Handler handler) {
        synchronized (lock) {
            state = FeaturedTracksPreviewAudioPlayerState.STOPPED;
        }
        this.handler = handler;
    }

    /**
     * Returns at once on the caller's thread; a cancelled player ignores the call, and a null or
     * empty path only reports ITEM_TO_PREVIEW_NOT_SET.
     */
    public void play(final String path, final Map<String, String> headers) {

        if (isStopRequested()) {
            return;
        }

        if (path == null || path.isEmpty()) {
            notifyError(FeaturedTracksPreviewAudioPlayerError.ITEM_TO_PREVIEW_NOT_SET);
            return;
        }

        // The earlier thread is interrupted and flagged to end but not waited for here; the new
        // thread does the join.
        final Thread previousThread = playThread;
        if (previousThread != null) {
            stop();
        }

        // Set before the thread starts so an awaitStop call made right after play does not see the
        // previous STOPPED state.
        setState(FeaturedTracksPreviewAudioPlayerState.RETRIEVING);

        playThread = new Thread("FeaturedTracksPreviewAudioPlayer Loop") {

            @Override
            public void run() {
                try {
                    // The previous play thread shares the codec, extractor and track fields, so it
                    // must end before this one prepares.
                    boolean interrupted = false;
                    while (previousThread != null && previousThread.isAlive()) {
                        try {
                            previousThread.join();
                        } catch (InterruptedException e) {
                            interrupted = true;
                        }
                    }
                    // Restores the interrupt swallowed during the join; prepare still runs, but
                    // runPlayLoop's condition then sees the flag and ends at once, releasing what
                    // prepare built.
                    if (interrupted) {
                        interrupt();
                    }
                    // Returns true if preparation was successful.
                    if (prepare(path, headers)) {
                        runPlayLoop();
                    } else {
                        // prepare can fail after creating the extractor or codec, so whatever it
                        // left in the fields is freed here.
                        releaseResources();
                        notifyError(FeaturedTracksPreviewAudioPlayerError.ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET);
                    }
                } catch (Throwable throwable) {
                    // Forcing STOPPED here wakes awaitStop callers even when the loop never
                    // reached its own exit path.
                    releaseResources();
                    setState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
                    notifyError(FeaturedTracksPreviewAudioPlayerError.UNSPECIFIED_ERROR);
                    throwable.printStackTrace();
                }
            }
        };
        playThread.start();
    }

    /**
     * Does not wait: the loop notices the interrupt or inputEnded after its current step, then
     * releases resources and moves to STOPPED; call awaitStop to wait for that.
     */
    public void stop() {

        if (playThread != null) {
            playThread.interrupt();
        }

        setInputEnded(true);
    }

    /**
     * Permanent, unlike stop: the flag also makes later play and prepare calls return early, and
     * the loop checks it on every pass.
     */
    public void cancel() {

        setStopRequested(true);
    }

    /**
     * Method that allows you to wait for the AudioPlayer to transition to FeaturedTracksPreviewAudioPlayerState.STOPPED
     * @param timeoutMS 0 will wait indefinitely, >0 wait timeoutMS and exit if state has not changed.
     * @return true: state is FeaturedTracksPreviewAudioPlayerState.STOPPED, false: state is anything except FeaturedTracksPreviewAudioPlayerState.STOPPED after timeoutMS has elapsed.
     */
    public boolean awaitStop(long timeoutMS) {

        // A timeout of zero or less waits through notifications until STOPPED; a positive timeout
        // allows a single timed wait, so any wake-up that still finds another state returns false
        // rather than waiting out the remainder.
        synchronized (lock) {
            while (state != FeaturedTracksPreviewAudioPlayerState.STOPPED) {
                // if error on wait condition or timeout expired, return false
                if (timeoutMS <= 0) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                        return false;
                    }
                    continue;
                }
                try {
                    lock.wait(timeoutMS);
                } catch (Exception e) {
                    return false;
                }

                if (state != FeaturedTracksPreviewAudioPlayerState.STOPPED) {
                    return false;
                }
            }

            // If here, we have exited the wait loop with state == FeaturedTracksPreviewAudioPlayerState.STOPPED
            return true;
        }
    }

    private void runPlayLoop() {

        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        ByteBuffer[] codecInputBuffers  = null;
        ByteBuffer[] codecOutputBuffers = null;
        // Before API 21 buffers are reached through these arrays, indexed by the ids the dequeue
        // calls return; later levels fetch each buffer by id.
        if (Build.VERSION.SDK_INT < 21) {
            // Before Lollipop
            codecInputBuffers  = codec.getInputBuffers();
            codecOutputBuffers = codec.getOutputBuffers();
        }

        // Without this reset the loop would exit at once, since both stop and the previous run's
        // exit leave the flag true.
        setInputEnded(false);
        setState(FeaturedTracksPreviewAudioPlayerState.PLAYING);
        notifyState(FeaturedTracksPreviewAudioPlayerState.PLAYING);

        boolean isOutputEOS = false;
        boolean isInputEOS = false;
        // Dequeue calls below wait at most 1000 microseconds, so the stop, cancel and interrupt
        // checks here are polled often.
        while (!isOutputEOS && !isInputEnded() && !isStopRequested() && !Thread.currentThread().isInterrupted()) {

            // Feed input to decoder
            if (!isInputEOS) {
                final int inputBufferId = codec.dequeueInputBuffer(1000);
                if (inputBufferId >= 0) {
                    final ByteBuffer inputBuffer = Build.VERSION.SDK_INT < 21 ? codecInputBuffers[inputBufferId] : codec.getInputBuffer(inputBufferId);
                    int sampleSize = extractor.readSampleData(inputBuffer, 0);
                    if (sampleSize < 0) {
                        // We shouldn't stop the playback at this point, just pass the EOS
                        // flag to decoder, we will get it again from the
                        // dequeueOutputBuffer
                        isInputEOS = true;
                        sampleSize = 0;
                    } else {
                        presentationTime = extractor.getSampleTime();
                    }
                    // A zero-size buffer carrying the end-of-stream flag tells the decoder no
                    // input follows; the isInputEOS guard then stops further feeding.
                    codec.queueInputBuffer(inputBufferId, 0, sampleSize, presentationTime, isInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                    if (!isInputEOS) {
                        // process next sample
                        extractor.advance();
                    }
                }
            }

            // Retrieve decoded data from decoder as PCM, play over speakers
            final int outputBufferId = codec.dequeueOutputBuffer(info, 1000);
            if (outputBufferId >= 0) {
                if (info.size > 0) {

                    // info.size bytes are copied from the buffer's current position; in stream
                    // mode the write blocks until the track accepts them, which paces decoding to
                    // playback speed.
                    ByteBuffer outputBuffer = Build.VERSION.SDK_INT < 21 ? codecOutputBuffers[outputBufferId] : codec.getOutputBuffer(outputBufferId);

                    final byte[] chunk = new byte[info.size];
                    outputBuffer.get(chunk);
                    ((Buffer) outputBuffer).clear();
                    if (chunk.length > 0) {
                        audioTrack.write(chunk, 0, chunk.length);
                    }
                }

                // Empty buffers are released too; the end-of-stream buffer is often empty
                codec.releaseOutputBuffer(outputBufferId, false);
                // Only this output flag ends normal playback, so samples still inside the codec
                // after the input end are played first.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    isOutputEOS = true;
                }
            } else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED && Build.VERSION.SDK_INT < 21) {
                codecOutputBuffers = codec.getOutputBuffers();
            }
        }

        // Playback finished or stop was requested.
        releaseResources();
        // STOPPED is set before the listener is told, waking awaitStop callers; the resource
        // fields are already null by then.
        setState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
        setInputEnded(true);
        notifyState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
    }

    /**
     * Returns false without an error if cancel was called; on other failures it reports its own
     * error first, and objects it already created stay in the fields for the caller to release.
     */
    private boolean prepare(String path, Map<String, String> headers)  {

        if (isStopRequested()) {
            return false;
        }

        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);

        setState(FeaturedTracksPreviewAudioPlayerState.RETRIEVING);
        notifyState(FeaturedTracksPreviewAudioPlayerState.RETRIEVING);

        extractor = new MediaExtractor();

        // Retrieve Track Format
        MediaFormat track = null;

        if (path != null) {
            try {
                if (headers != null && !headers.isEmpty()) {
                    extractor.setDataSource(path, headers);
                } else {
                    extractor.setDataSource(path);
                }
            } catch (Exception e) {
                notifyError(FeaturedTracksPreviewAudioPlayerError.MEDIA_EXTRACTOR_DATASOURCE_ERROR);
                return false;
            }
        }

        try {
            // Only track 0 is used; a format that lacks a sample rate or channel count throws here
            // and is reported as MEDIA_FORMAT_ERROR.
            track = extractor.getTrackFormat(0);
            trackMime = track.getString(MediaFormat.KEY_MIME);
            sampleRate = track.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = track.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        } catch (Exception e) {
            notifyError(FeaturedTracksPreviewAudioPlayerError.MEDIA_FORMAT_ERROR);
            return false;
        }

        // Initialize Decoder for Mime type
        if (track == null || !trackMime.startsWith("audio/")) {
            notifyError(FeaturedTracksPreviewAudioPlayerError.WRONG_MIME_TYPE);
            return false;
        }
        try {
            codec = MediaCodec.createDecoderByType(trackMime);
        } catch (IOException e) {
            notifyError(FeaturedTracksPreviewAudioPlayerError.MEDIA_CODEC_IO_ERROR);
            return false;
        }
        if (codec != null) {
            codec.configure(track, null /* surface */, null /* crypto */, 0 /* flags */);
            codec.start();
        } else {
            notifyError(FeaturedTracksPreviewAudioPlayerError.MEDIA_CODEC_INIT_ERROR);
            return false;
        }

        // Initialize AudioTrack for PCM output
        final int channelConfiguration = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        final int minSize = AudioTrack.getMinBufferSize(sampleRate, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT);
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfiguration, AudioFormat.ENCODING_PCM_16BIT, minSize, AudioTrack.MODE_STREAM);
        // The track starts before any data arrives, so PCM plays as soon as the loop writes it;
        // selectTrack below must precede the loop, since readSampleData reads only selected
        // tracks.
        audioTrack.play();

        // Select the first track for extraction
        extractor.selectTrack(0);

        return true;
    }

    /**
     * Null checks let this run after a partial prepare or a second time; the track is flushed so
     * queued PCM is dropped rather than played before release.
     */
    private void releaseResources() {

        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }

        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.release();
            audioTrack = null;
        }

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        trackMime = null;
        sampleRate = 0;
        channelCount = 0;
        presentationTime = 0;
    }

    private void setState(FeaturedTracksPreviewAudioPlayerState newState) {
        synchronized (lock) {
            state = newState;
            // awaitStop waits for STOPPED only; waking it on other states would end its timed wait early.
            if (newState == FeaturedTracksPreviewAudioPlayerState.STOPPED) {
                lock.notifyAll();
            }
        }
    }

    /**
     * Nothing is posted if either the listener or the handler is null at call time.
     */
    private void notifyState(final FeaturedTracksPreviewAudioPlayerState state) {
        if (listener != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStateChanged(state);
                }
            });
        }
    }

    /**
     * Posted like notifyState, so errors and state changes reach the listener in the order they
     * occurred.
     */
    private void notifyError(final FeaturedTracksPreviewAudioPlayerError error) {
        if (listener != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(error);
                }
            });
        }
    }
}
