package com.altarel.IMP.realtimes.engine;

/**
 * Told the loudness of the voice narration a CompositionPlayer records.
 */
public interface CompositionPlayerClient
{
    void onRecordingProgressUpdate(int maxAmplitude);
}
