package com.altarel.IMP.realtimes.engine;

/**
 * Playback state and progress of a CompositionPlayer (times in milliseconds).
 */
public interface CompositionPlayerListener
{
    void onPlaybackStarted(boolean isResuming);

    void onPlaybackPaused();

    void onPlaybackStopped(boolean completed);

    void onPlaybackProgressUpdate(long position, long duration);
}
