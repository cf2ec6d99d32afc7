package com.altarel.IMP.realtimes.engine;

import android.os.SystemClock;

import java.io.File;
import java.io.IOException;

/**
 * STAND-IN for the narration recorder (AudioRecord and an AAC MediaCodec encoder: no microphone
 * or codec under Robolectric). It keeps the recording's clock while it runs, reports no loudness,
 * and saves an MP4 file of the recorded length, so that the narration's duration is real.
 */
public class AudioRecorder
{
    private long recordedMs;
    private long startedAt = -1;

    public void start()
    {
        if (startedAt < 0) {
            startedAt = SystemClock.uptimeMillis();
        }
    }

    public void pause()
    {
        if (startedAt >= 0) {
            recordedMs += SystemClock.uptimeMillis() - startedAt;
            startedAt = -1;
        }
    }

    public long getRecordedDuration()
    {
        return recordedMs + (startedAt >= 0 ? SystemClock.uptimeMillis() - startedAt : 0);
    }

    public int getMaxAmplitude()
    {
        return 0;
    }

    public void save(File file) throws IOException
    {
        pause();
        CompositionEncoder.writeMp4(file, recordedMs, "narration");
    }
}
