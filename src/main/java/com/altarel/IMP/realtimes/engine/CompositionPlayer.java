package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.util.Logger;

/**
 * STAND-IN for the engine's composition player, which decodes the composition's videos and photos
 * with MediaCodec and draws them with GL on the window surface; neither runs under Robolectric.
 * It keeps the playback clock over the composition's duration: prepare, play, pause, stop, seek,
 * progress and completion reach the callbacks as the real player sends them, each render frame
 * advances the clock, and the last frame saved is the photo on screen. When the composition's
 * narration is a recording, the narration is recorded (AudioRecorder) while it plays.
 */
public class CompositionPlayer
{
    public static final Object LOCK = EngineSync.LOCK;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediaProducerWrapper wrapper = new MediaProducerWrapper(this);
    private final Composition composition;
    private final long duration;
    private final AudioRecorder recorder;
    private CompositionPlayerListener listener;
    private CompositionPlayerCallback callback;
    private CompositionPlayerDelegate delegate;
    private CompositionPlayerClient client;
    private CompositionPlayerObserver observer;
    private PowerManager.WakeLock wakeLock;
    private PhotoExtractor.Scaling scaling = PhotoExtractor.Scaling.aspectFit;
    private RealTimesFilter filter;
    private RealTimesTransition transition;
    private long position;
    private long playStartedAt;
    private boolean playing;
    private boolean released;

    /**
     * Prepares at once; onPrepared is posted, so the callbacks set after construction get it.
     */
    public CompositionPlayer(EglWindowSurface surface, Composition composition, Activity activity)
    {
        this.composition = composition;
        this.duration = (composition != null) ? composition.getMaxTrackLength() : 0;
        AudioTrack narration = (composition != null) ? composition.getNarrationTrack() : null;
        this.recorder = (narration != null && narration.getType() == AudioTrack.AudioTrackType.RecordingNarration)
                ? new AudioRecorder() : null;
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onPrepared(wrapper, false);
                }
            }
        });
    }

    public static PowerManager.WakeLock acquireWakeLock()
    {
        Context context = ApplicationHolder.getInstance().getAppContext();
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "RealTimes:engine");
        wakeLock.acquire();
        return wakeLock;
    }

    public static void releaseWakeLock(PowerManager.WakeLock wakeLock)
    {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    public void setListener(CompositionPlayerListener listener)
    {
        this.listener = listener;
    }

    public void setCallback(CompositionPlayerCallback callback)
    {
        this.callback = callback;
    }

    public void setDelegate(CompositionPlayerDelegate delegate)
    {
        this.delegate = delegate;
    }

    public void setClient(CompositionPlayerClient client)
    {
        this.client = client;
    }

    public void setObserver(CompositionPlayerObserver observer)
    {
        this.observer = observer;
    }

    public void setWakeLock(PowerManager.WakeLock wakeLock)
    {
        this.wakeLock = wakeLock;
    }

    public long getDuration()
    {
        return duration;
    }

    public int getCurrentPosition()
    {
        if (!playing) {
            return (int) position;
        }
        return (int) Math.min(duration, SystemClock.uptimeMillis() - playStartedAt);
    }

    public boolean isPlaying()
    {
        return playing;
    }

    /**
     * Starts from the current position, or from the start after the end was reached.
     */
    public void play()
    {
        if (released || isPlaying()) {
            return;
        }
        if (position >= duration) {
            position = 0;
        }
        final boolean isResuming = position > 0;
        startClock();
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPlaybackStarted(isResuming);
                }
            }
        });
    }

    public void pause()
    {
        if (!isPlaying()) {
            return;
        }
        halt();
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPlaybackPaused();
                }
            }
        });
    }

    public void stop()
    {
        halt();
        notifyStopped(false);
    }

    public void seekTo(long ms)
    {
        boolean wasPlaying = isPlaying();
        halt();
        position = Math.max(0, Math.min(duration, ms));
        if (wasPlaying) {
            startClock();
        }
        post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    delegate.onSeekComplete(wrapper);
                }
            }
        });
    }

    /**
     * One frame of the render loop (the time in nanoseconds): advances the clock, reports the
     * progress and the recording's loudness, and the completion at the end.
     */
    public void renderFrame(long frameTimeNanos)
    {
        if (!isPlaying()) {
            return;
        }
        long current = getCurrentPosition();
        if (listener != null) {
            listener.onPlaybackProgressUpdate(current, duration);
        }
        if (recorder != null && client != null) {
            client.onRecordingProgressUpdate(recorder.getMaxAmplitude());
        }
        if (current >= duration) {
            halt();
            position = duration;
            notifyStopped(true);
        }
    }

    public void refreshFrame()
    {
    }

    public PhotoExtractor.Scaling setSurfaceSize(PhotoExtractor.Scaling scaling, final int width, final int height,
                                                 int offsetX, int offsetY, float zoom)
    {
        this.scaling = scaling;
        post(new Runnable() {
            @Override
            public void run() {
                if (observer != null) {
                    observer.onPlaybackSizeUpdate(width, height);
                }
            }
        });
        return scaling;
    }

    public PhotoExtractor.Scaling toggleScaling()
    {
        scaling = (scaling == PhotoExtractor.Scaling.aspectFill) ? PhotoExtractor.Scaling.aspectFit
                : PhotoExtractor.Scaling.aspectFill;
        return scaling;
    }

    public void setFilter(RealTimesFilter filter)
    {
        this.filter = filter;
    }

    public void setTransition(RealTimesTransition transition)
    {
        this.transition = transition;
    }

    /**
     * Stops the render loop and hands the observer the last frame: the photo on screen, or none.
     */
    public void stopRendering(boolean releaseEgl)
    {
        halt();
        if (observer == null) {
            return;
        }
        Bitmap frame = null;
        VisualTrackSection section = (composition != null && composition.getVisualTrack(0) != null)
                ? composition.getVisualTrack(0).getSectionAt(position) : null;
        if (section == null && composition != null && composition.getVisualTrack(1) != null) {
            section = composition.getVisualTrack(1).getSectionAt(position);
        }
        if (section != null && section.isPhoto() && section.getUrl() != null && section.getUrl().isFileScheme()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 4;
            frame = BitmapFactory.decodeFile(section.getUrl().getPath(), options);
        }
        observer.onLastFrameSaved(frame);
    }

    /**
     * Releasing stops the playback, and the listener still set then hears of the stop.
     */
    public void release()
    {
        halt();
        released = true;
        handler.removeCallbacksAndMessages(null);
        notifyStopped(false);
    }

    public void resetForRestart()
    {
        halt();
        position = 0;
    }

    /**
     * Writes the recorded narration to the file of the composition's recording narration.
     */
    public void saveRecording()
    {
        if (recorder == null) {
            return;
        }
        try {
            recorder.save(composition.getNarrationTrack().getSectionAt(0L).getUrl().getFile());
        } catch (Exception e) {
            Logger.logError("RP-RT-Engine", "Error saving the narration: " + e);
        }
    }

    /**
     * Runs the clock on from the current position, and the recording with it.
     */
    private void startClock()
    {
        playStartedAt = SystemClock.uptimeMillis() - position;
        playing = true;
        if (recorder != null) {
            recorder.start();
        }
    }

    private void halt()
    {
        if (isPlaying()) {
            position = getCurrentPosition();
            playing = false;
            if (recorder != null) {
                recorder.pause();
            }
        }
    }

    private void notifyStopped(final boolean completed)
    {
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPlaybackStopped(completed);
                }
            }
        });
    }

    private void post(Runnable runnable)
    {
        handler.post(runnable);
    }
}
