/*
 * Starts a video transcode through the shared TranscodeManager as soon as it is constructed, and
 * lets a caller block until the transcode ends. The manager reports back through the
 * TranscodingListener callbacks. onProgress forwards scaled progress. onStateUpdate records the
 * final state and any error, then releases the semaphore that awaitCompletion waits on. getError
 * and getState hold the outcome once awaitCompletion has returned.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.transcoder.TranscodeManager;
import com.altarel.transcoder.TranscodingException;
import com.altarel.util.Logger;

import java.io.File;
import java.util.concurrent.Semaphore;

public final class RealTimesTranscoder implements HelixVideoTranscoder.TranscodingListener
{
	public interface ProgressListener {
		public void onProgress(RealTimesTranscoder transcoder, float fractionDone);
	}
	
	private final Semaphore      completionSignal;
	private final ProgressListener progressListener;
    private Exception           error; // error in case of failure
    private HelixVideoTranscoder.State state = HelixVideoTranscoder.State.STATE_UKNOWN;
	
	public RealTimesTranscoder(
        File inputFile, File outputFile,
        HelixVideoTranscoder.Profile profile, HelixVideoTranscoder.TimeRange timeRange,
        MediaItem mediaItem,
		final ProgressListener progressListener) {
		this.progressListener = progressListener;
		// Starts with no permits, so awaitCompletion blocks until onStateUpdate releases one. A
		// release that comes first is kept, so waiting after completion returns at once.
		this.completionSignal = new Semaphore(0);

        TranscodeManager transcodeManager = TranscodeManager.getInstance();

        // Picks the bitrate in three steps. If the profile's adjusted bitrate differs from its
        // base bitrate, the base bitrate is used. Otherwise, a source below 1.5 times the adjusted
        // bitrate keeps its own bitrate: with an adjusted 2,000,000 and a source of 2,500,000, the
        // call passes 2,500,000 because it is under 3,000,000. In any other case the manager's
        // default overload chooses.
        if (profile.getAdjustedBitrate() != profile.getBitrate())
        {
            Logger.logError("RP-Transcode", "Temporary bitrate override. Using bitrate=" + profile.getBitrate());
            transcodeManager.transcode(inputFile, outputFile,
                    profile, HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE,
                    timeRange,
                    HelixVideoTranscoder.TranscodingEngine.AUTO_DETECTED,
                    null,
                    profile.getBitrate(),
                    this);
        }
        else if (mediaItem != null && mediaItem.getVideoBitrate() < (1.5*profile.getAdjustedBitrate()))
        {
            transcodeManager.transcode(inputFile, outputFile,
                    profile, HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE,
                    timeRange,
                    HelixVideoTranscoder.TranscodingEngine.AUTO_DETECTED,
                    null,
                    mediaItem.getVideoBitrate(),
                    this);
        }
        else
        {
            transcodeManager.transcode(inputFile, outputFile,
                    profile, timeRange,
                    this);
        }
    }

	public void awaitCompletion() throws InterruptedException
	{
		completionSignal.acquire();
	}
	
	public static void cancelAll()
	{
        TranscodeManager.getInstance().cancelAll();
    }

    public synchronized Exception getError()
    {
        return error;
    }

    public synchronized HelixVideoTranscoder.State getState()
    {
        return state;
    }

    @Override
    public void onStateUpdate(HelixVideoTranscoder.State state, HelixVideoTranscoder transcoder) {
        Logger.logDebug("RP-Application", "trans done: " + state);

		this.state = state;

        // Each call releases one permit, whatever the state. Both finished states leave the error
        // null, and every other state, including canceled, records a TranscodingException.
        switch (state)
        {
            case STATE_FINISHED:
            case STATE_FINISHED_NO_TRANSCODING_NEEDED:
                break;

            case STATE_CANCELED:
                synchronized (this)
                {
                    this.error = new TranscodingException(state);
                }
                break;

            default:
                synchronized (this)
                {
                    this.error = new TranscodingException(state);
                }
                break;
        }

        completionSignal.release();
    }

    @Override
    public void onStateChanged(HelixVideoTranscoder.State state, HelixVideoTranscoder transcoder) {
        Logger.logDebug("RP-Application", "trans state: " + state);
    }

    @Override
    public void onProgress(float progress, HelixVideoTranscoder transcoder) {
        // The transcoder reports progress on a 0 to 100 scale, which is passed on as a fraction,
        // so 50 becomes 0.5. With no listener, progress is ignored.
        if (progressListener != null)
            progressListener.onProgress(this, progress/100.0f);
    }
}
