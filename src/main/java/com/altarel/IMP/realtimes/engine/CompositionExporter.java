/*
 * Exports on a thread of its own, which runs every listener callback. export takes the
 * composition's longest track length and reports start and ten progress steps, checking the stop
 * flag before each. It then writes the MP4 and the thumbnail, and reports completion once: with
 * the result, or with the Throwable that ended it.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.realtimes.StoryPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CancellationException;

/**
 * STAND-IN for the engine's exporter, which renders the composition with GL into a MediaCodec
 * encoder; neither runs under Robolectric. On its own thread it reports the start, the progress
 * over the composition's duration and the completion, and writes a real MP4 file of that duration
 * (CompositionEncoder) and a JPEG thumbnail of the first photo.
 */
public class CompositionExporter
{
    public interface Listener
    {
        void onExportStarted(long processedDuration);

        void onExportProgress(long processedDuration, long totalDuration);

        void onExportCompleted(ExportResult exportResult, Throwable exception);
    }

    public static class ExportResult
    {
        private final long duration;

        public ExportResult(long duration)
        {
            this.duration = duration;
        }

        public long getDuration()
        {
            return duration;
        }
    }

    /**
     * Progress comes in these equal parts: 25000 ms is reported as 2500, 5000 and so on up to
     * 25000.
     */
    private static final int PROGRESS_STEPS = 10;

    private final Composition composition;
    private final File outputFile;
    private final File thumbnailFile;
    private final Listener listener;
    /**
     * Volatile because stop runs on the caller's thread and export reads it on its own thread.
     */
    private volatile boolean stopped;
    /**
     * The text becomes the MP4's timed-text line only when enabled and set; otherwise the line is
     * empty.
     */
    private boolean watermarkEnabled;
    private String watermark;
    private long watermarkDuration;
    private StoryPlayer.StoryWatermarkPosition watermarkPosition;

    /**
     * The activity is not stored.
     */
    public CompositionExporter(Composition composition, File outputFile, File thumbnailFile, Listener listener,
                               Activity activity)
    {
        this.composition = composition;
        this.outputFile = outputFile;
        this.thumbnailFile = thumbnailFile;
        this.listener = listener;
    }

    public void setWatermarkEnabled(boolean enabled)
    {
        watermarkEnabled = enabled;
    }

    public void setWatermark(String watermark, long duration, StoryPlayer.StoryWatermarkPosition position)
    {
        this.watermark = watermark;
        this.watermarkDuration = duration;
        this.watermarkPosition = position;
    }

    public void start()
    {
        new Thread("CompositionExporter") {
            @Override
            public void run() {
                export();
            }
        }.start();
    }

    /**
     * Stops an export that is running; a cancelled export completes with a CancellationException.
     */
    public void stop(boolean cancel)
    {
        // Seen only before a progress step, so a stop after the tenth step still lets the file and
        // thumbnail be written.
        stopped = true;
    }

    private void export()
    {
        long duration = composition.getMaxTrackLength();
        try {
            listener.onExportStarted(0);
            for (int step = 1; step <= PROGRESS_STEPS; step++) {
                if (stopped) {
                    throw new CancellationException("Export stopped");
                }
                // The multiply comes first in long arithmetic, so the last step reports exactly
                // the duration, e.g. 25003.
                listener.onExportProgress(duration * step / PROGRESS_STEPS, duration);
            }
            CompositionEncoder.writeMp4(outputFile, duration, watermarkEnabled && watermark != null ? watermark : "");
            writeThumbnail();
        } catch (Throwable t) {
            listener.onExportCompleted(null, t);
            return;
        }
        // Outside the try, so a failure in this callback is not reported through the listener a
        // second time.
        listener.onExportCompleted(new ExportResult(duration), null);
    }

    private void writeThumbnail() throws Exception
    {
        Bitmap thumbnail = null;
        // The composition needs at least one visual section.
        VisualTrackSection first = (VisualTrackSection) composition.getAllVisualSections().get(0);
        if (first.isPhoto() && first.getUrl() != null && first.getUrl().isFileScheme()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at a quarter of each side, e.g. 4000x3000 to 1000x750, as the fallback uses
            // a quarter of the profile.
            options.inSampleSize = 4;
            thumbnail = BitmapFactory.decodeFile(first.getUrl().getPath(), options);
        }
        // Used when the section is not a local photo or decoding gives null: a dark gray quarter
        // of the profile, e.g. 1920x1080 gives 480x270.
        if (thumbnail == null) {
            thumbnail = Bitmap.createBitmap(composition.getProfile().getWidth() / 4,
                    composition.getProfile().getHeight() / 4, Bitmap.Config.ARGB_8888);
            thumbnail.eraseColor(Color.DKGRAY);
        }
        FileOutputStream out = new FileOutputStream(thumbnailFile);
        try {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } finally {
            // Closed even when compress throws, which then fails the export.
            out.close();
        }
    }
}
