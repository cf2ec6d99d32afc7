/*
 * Plays an audio track silently by running a clock: while playing, the position is the uptime
 * elapsed since playStartedAt, and while paused it is held in positionMs. play schedules the
 * completion runnable for the time left, and pause, seek and release cancel it. Prepared, seek and
 * completion reach their listeners through the main-looper handler, so they arrive after the call
 * returns. prepare must run before play, since durationMs stays 0 until then.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;

/**
 * STAND-IN for the engine's audio player (decoding with MediaCodec into an android AudioTrack,
 * which do not play under Robolectric). It keeps a clock over the track's length: prepare, play,
 * pause, seek and completion reach the listeners on the main thread; no sound is made.
 */
public class AudioPlayer
{
    public enum AudioPlayerType
    {
        SimpleAudioPlayer
    }

    /**
     * Every listener call goes through this main-looper handler, whatever thread calls the player.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediaProducerWrapper wrapper = new MediaProducerWrapper(this);
    private final AudioTrack track;
    private final Activity activity;
    private OnCompletionListener completionListener;
    private OnPreparedListener preparedListener;
    private OnSeekCompleteListener seekListener;
    private int durationMs;
    private int positionMs;
    private long playStartedAt;
    private boolean playing;

    /**
     * Leaves the position at the end, so a later play posts this again with a delay of 0 and
     * completes at once.
     */
    private final Runnable completion = new Runnable() {
        @Override
        public void run() {
            positionMs = durationMs;
            playing = false;
            if (completionListener != null) {
                completionListener.onCompletion(wrapper);
            }
        }
    };

    /**
     * The type and volume are not stored.
     */
    public AudioPlayer(AudioTrack track, Activity activity, AudioPlayerType type, float volume)
    {
        this.track = track;
        this.activity = activity;
    }

    public void setCompletionListener(OnCompletionListener listener)
    {
        completionListener = listener;
    }

    public void setPreparedListener(OnPreparedListener listener)
    {
        preparedListener = listener;
    }

    public void setSeekListener(OnSeekCompleteListener listener)
    {
        seekListener = listener;
    }

    /**
     * The length is the first section's, or the rest of its source's when the section is open-ended.
     */
    public void prepare()
    {
        // The track needs a section at time 0, which alone sets the length.
        AudioTrackSection section = track.getSectionAt(0L);
        // A closed section gives end minus start, e.g. 0..5000 gives 5000. An open one, whose end
        // is not past its start, gives the source length minus sourceStart, e.g. 12000 - 2000 =
        // 10000. An unreadable source (-1) gives 0.
        durationMs = section.getEnd() > section.getStart() ? section.getEnd() - section.getStart()
                : Math.max(0, AudioExtractor.getDuration(section, activity) - section.getSourceStart());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (preparedListener != null) {
                    preparedListener.onPrepared(wrapper, false);
                }
            }
        });
    }

    public void play()
    {
        if (!playing) {
            // Backdates the start so elapsed time resumes from positionMs: at position 3000 and
            // uptime 10000 it is 7000.
            playStartedAt = SystemClock.uptimeMillis() - positionMs;
            playing = true;
            handler.postDelayed(completion, durationMs - positionMs);
        }
    }

    public void pause()
    {
        // Read before playing is cleared, because getPositionMs only uses the clock while playing.
        positionMs = getPositionMs();
        playing = false;
        handler.removeCallbacks(completion);
    }

    public void stop()
    {
        pause();
        positionMs = 0;
    }

    public void release()
    {
        pause();
        // Also drops prepared and seek notices still pending.
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isPlaying()
    {
        return playing;
    }

    public int getPositionMs()
    {
        if (!playing) {
            return positionMs;
        }
        return (int) Math.min(durationMs, SystemClock.uptimeMillis() - playStartedAt);
    }

    public void seekTo(int ms)
    {
        boolean wasPlaying = isPlaying();
        // Pausing, clamping and then playing again reschedules completion for the new time left: a
        // seek to 15000 on a 10000 ms track lands at 10000 and completes at once.
        pause();
        positionMs = Math.max(0, Math.min(durationMs, ms));
        if (wasPlaying) {
            play();
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (seekListener != null) {
                    seekListener.onSeekComplete(wrapper);
                }
            }
        });
    }
}
