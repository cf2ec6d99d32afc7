package com.altarel.IMP.realtimes.engine;

import android.graphics.Bitmap;

/**
 * What a CompositionPlayer shows: the size of its playback and the last frame it saved.
 */
public interface CompositionPlayerObserver
{
    void onPlaybackSizeUpdate(int width, int height);

    void onLastFrameSaved(Bitmap bitmap);
}
