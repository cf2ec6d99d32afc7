package com.altarel.IMP.activity.photocollageeditor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.DateFormatCache;
import com.altarel.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Displays the progress as collages are being exported.
 */
final public class PhotoCollageExportDialog extends ViewController
        implements View.OnClickListener,
                   PhotoCollageExporter.OnExportCompleteListener,
                   PhotoCollageExporter.OnExportProgressListener {
    private Throwable error;
    private ArrayList<PhotoCollage> collages;
    private ArrayList<MediaItem> exportedItems = new ArrayList<>(0);
    private ArrayList<PhotoCollage> failedCollages = new ArrayList<PhotoCollage>(0);
    private boolean cancelled;
    private ProgressBar progressBar;
    private TextView progressText;
    private TextView percentageText;
    private PhotoCollage currentCollage;
    private PhotoCollageExporter currentExporter;
    private boolean skipLibrary;
    private boolean showDate;
    private int completedCount;

    /**
     * Replaces any previous queue with a one-element list that exportNext consumes.
     */
    public void setCollage(@NonNull PhotoCollage collage) {
        collages = new ArrayList<>(1);
        collages.add(collage);
    }

    public void setCollages(@NonNull List<PhotoCollage> collages) {
        // The list is copied, so removing collages during export leaves the caller's list
        // unchanged.
        this.collages = new ArrayList<>(collages);
    }

    /**
     * Sets the flag that is passed to the exporter to choose where the exported collage is stored.
     * @param value True to keep the collage as a file in the asset cache without adding it to the
     *              local device's media library; false to save it in the media library.
     */
    public void setSkipLibrary(boolean value) {
        skipLibrary = value;
    }

    public void setShowDate(boolean value) {
        this.showDate = value;
    }

    /**
     * Returns the first exported collage or null if no collage was exported successfully.
     */
    @Nullable
    public MediaItem getFirstExportedItem() {
        return exportedItems.isEmpty() ? null : exportedItems.get(0);
    }

    @NonNull
    public List<MediaItem> getExportedItems() {
        // Returns the live list, which grows as each export succeeds.
        return exportedItems;
    }

    /**
     * Returns the error if encountered during export.
     */
    @Nullable
    public Throwable getError() {
        return error;
    }

    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Light_Dialog_Alert;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.photo_collage_exporter_layout, container, false);
        progressText = contentView.findViewById(R.id.progress_text);
        percentageText = contentView.findViewById(R.id.percentage_text);
        progressBar = contentView.findViewById(R.id.progress_bar);
        contentView.findViewById(R.id.cancel_button).setOnClickListener(this);
        return contentView;
    }

    private void updateProgress(int progress) {
        // Does nothing until onCreateContentView has found the progress bar.
        if (progressBar != null) {
            // Progress counts 100 units per collage, so 150 of a maximum of 300 is 50%. The
            // ceiling rounds partial percentages up, and the clamp keeps the label within 0 to
            // 100.
            int perc = (int) Math.ceil((float) progress / (float) progressBar.getMax() * 100);
            perc = Math.max(Math.min(perc, 100), 0);

            Logger.logDebug("RP-Application", "progress: " + progress + ", perc: " + perc + ", max progress: " + progressBar.getMax());

            percentageText.setText(Integer.toString(perc) + "%");
            progressBar.setProgress(progress);
        }
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        // The maximum is read before exportNext removes the first collage, so it covers every
        // queued collage. For example, 3 collages give a maximum of 300.
        progressBar.setMax(getMaxProgress());
        progressBar.setProgress(0);

        exportNext();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.cancel_button) {
            // Setting the flag first stops exportNext from starting another collage. The dialog
            // then closes with RESULT_CANCEL.
            cancelExport();
            dismiss(RESULT_CANCEL);
        }
    }

    private void cancelExport() {
        // Cancelled is only set while an export is running.
        if (currentExporter != null) {
            cancelled = true;
            currentExporter.cancel();
            currentExporter = null;
        }
    }

    private void exportNext() {
        // An empty queue closes the dialog with RESULT_OK. After a cancel the queue is left as it
        // is and nothing more starts.
        if (collages.isEmpty()) {
            dismiss(RESULT_OK);
        } else if (!cancelled) {
            currentCollage = collages.remove(0);
            currentExporter = new PhotoCollageExporter(getActivity(), currentCollage, 1600);
            if (showDate) {
                Date releaseDate = currentCollage.getReleaseDate();
                String title = DateFormatCache.getInstance().getDateWithYearFormat().format(releaseDate);
                currentExporter.setTitle(title);
            }

            // The dialog is both the progress listener and the completion listener.
            currentExporter.start(skipLibrary, this, this);
        }
    }

    private int getMaxProgress() {
        return collages.size() * 100;
    }

    /**
     * Called when a collage was exported with some progress.
     */
    @Override
    public void onProgress(final PhotoCollageExporter exporter, final float progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int perc = (int) Math.ceil(progress * 100);
                // The finished collages' share is added to the current one. For the second collage
                // at 0.42 after one has completed, 100 + 42 = 142.
                int complPerc = completedCount * 100;
                int currentProgress = complPerc + perc;

                updateProgress(currentProgress);
            }
        });
    }

    /**
     * Called to report the export results; the results are handled on the UI thread.
     *
     * @param exporter The exporter invoking the callback.
     * @param collage The collage configuration.
     * @param item The media item for the collage.
     * @param error This parameter is non-null if export failed for any reason.
     */
    @Override
    public void onComplete(final PhotoCollageExporter exporter, final PhotoCollage collage, final MediaItem item, final Throwable error) {
        // Listener may be called on a non-UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Errors that arrive after a cancel are neither recorded nor counted as failures.
                if (error == null) {
                    exportedItems.add(item);
                } else if (!cancelled) {
                    // Only the first error is kept.
                    if (PhotoCollageExportDialog.this.error == null) {
                        PhotoCollageExportDialog.this.error = error;
                    }

                    failedCollages.add(currentCollage);
                }

                // The count goes up on success and on failure alike, so the progress baseline
                // always advances.
                completedCount++;

                exportNext();
            }
        });
    }
}
