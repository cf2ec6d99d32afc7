/*
 * Runs transcodes one after another on a single background thread behind one shared instance. Each
 * transcode call wraps its arguments in a Job, adds it to the jobs list and queues it on the
 * executor. The job removes itself from the list when it ends. cancelAll flags every listed job,
 * so a queued job fails at start with STATE_CANCELED and a running one cancels its transcoder.
 */
package com.altarel.transcoder;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs transcodes one at a time on a background thread. Each listener gets one onStateUpdate with
 * the final state, also when the transcode could not start or was cancelled while queued.
 */
public class TranscodeManager {
    private static TranscodeManager instance;

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final List<Job> jobs = new ArrayList<Job>();

    /**
     * The method is synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized TranscodeManager getInstance() {
        if (instance == null) {
            instance = new TranscodeManager();
        }
        return instance;
    }

    /** Transcodes to MP4 with the profile's bitrate for this device. */
    public void transcode(File inputFile, File outputFile, HelixVideoTranscoder.Profile profile, HelixVideoTranscoder.TimeRange range,
            HelixVideoTranscoder.TranscodingListener listener) {
        // No Context is passed here, so the created transcoder receives null.
        transcode(inputFile, outputFile, profile, HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE, range,
                HelixVideoTranscoder.TranscodingEngine.AUTO_DETECTED, null, profile.getAdjustedBitrate(), listener);
    }

    public void transcode(File inputFile, File outputFile, HelixVideoTranscoder.Profile profile, HelixVideoTranscoder.Format format,
            HelixVideoTranscoder.TimeRange range, HelixVideoTranscoder.TranscodingEngine engine, Context context, int bitrate,
            HelixVideoTranscoder.TranscodingListener listener) {
        Job job = new Job(inputFile, outputFile, profile, format, range, engine, context, bitrate, listener);
        // The jobs list is used from caller threads and from the executor thread, so every access
        // holds its lock. The job is listed before execute, so a cancelAll right after this call
        // already reaches it.
        synchronized (jobs) {
            jobs.add(job);
        }
        executor.execute(job);
    }

    /** Cancels the running transcode and every queued one. */
    public void cancelAll() {
        synchronized (jobs) {
            for (Job job : jobs) {
                job.cancel();
            }
        }
    }

    private class Job implements Runnable {
        private final File inputFile;
        private final File outputFile;
        private final HelixVideoTranscoder.Profile profile;
        private final HelixVideoTranscoder.Format format;
        private final HelixVideoTranscoder.TimeRange range;
        private final HelixVideoTranscoder.TranscodingEngine engine;
        private final Context context;
        private final int bitrate;
        private final HelixVideoTranscoder.TranscodingListener listener;
        private HelixVideoTranscoder transcoder;
        /**
         * transcoder and canceled are guarded by the Job's own monitor, which cancel and the start
         * block in run both hold.
         */
        private boolean canceled;

        Job(File inputFile, File outputFile, HelixVideoTranscoder.Profile profile, HelixVideoTranscoder.Format format,
                HelixVideoTranscoder.TimeRange range, HelixVideoTranscoder.TranscodingEngine engine, Context context, int bitrate,
                HelixVideoTranscoder.TranscodingListener listener) {
            this.inputFile = inputFile;
            this.outputFile = outputFile;
            this.profile = profile;
            this.format = format;
            this.range = range;
            this.engine = engine;
            this.context = context;
            this.bitrate = bitrate;
            this.listener = listener;
        }

        synchronized void cancel() {
            canceled = true;
            if (transcoder != null) {
                transcoder.cancel();
            }
        }

        @Override
        public void run() {
            try {
                // Because this block shares the Job's lock with cancel, a cancel either lands
                // first and is seen here, or lands later and reaches the transcoder created here.
                synchronized (this) {
                    if (canceled) {
                        throw new TranscodingException(HelixVideoTranscoder.State.STATE_CANCELED);
                    }
                    transcoder = HelixVideoTranscoder.create(inputFile, outputFile, format, profile, listener, engine, context);
                }
                transcoder.setRange(range);
                transcoder.bitrate = bitrate;
                transcoder.transcode();
            } catch (TranscodingException e) {
                // When the cancel check threw, transcoder is still null, so the listener receives
                // the canceled state with a null transcoder.
                listener.onStateUpdate(e.getState(), transcoder);
            } finally {
                // Runs on every exit path, so a job that has ended, whether finished, failed or
                // canceled, is no longer reached by cancelAll.
                synchronized (jobs) {
                    jobs.remove(this);
                }
            }
        }
    }
}
