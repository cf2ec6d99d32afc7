/*
 * Renders RealTimes groups into MP4 videos one at a time and hands the saved media items, failed
 * groups and last error to one completion handler. exportGroups skips groups that already have a
 * saved or cached video, builds a progress segment for each remaining group, then starts
 * exportNextGroup, going through a modal progress dialog when progress is shown. Each group
 * resolves a composition, which starts a CompositionExporter. The exporter's completion callback
 * loops back to exportNextGroup, which finishes the previous group before taking the next. Once
 * the queue is empty, invokeCompletionHandler reports, showing a failure dialog first if anything
 * failed, and an app.suspending notification cancels the run.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.PowerManager;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.CompositionExporter;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.RealTimesSDK.R;
import com.altarel.mp4meta.Mp4MetadataWriter;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.PathUtils;
import com.altarel.util.StorageVolumes;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class RealTimesExporter implements RealTimesGroup.CompletionHandler, RealTimesGroup.ProgressHandler, CompositionExporter.Listener, ViewController.PresentationCompletionHandler, NotificationObserver {
    /**
     * Created for each group in startExport, then stopped and cleared in finishExport.
     */
    private CompositionExporter exporter;
    /**
     * A non-null value tells exportNextGroup that a group has ended and still needs finishExport.
     * The save-failed dialog's retry path exports this group again.
     */
    protected RealTimesGroup currentGroup;
    private Composition composition;
    /**
     * In cached mode this is the file reserved in the asset cache. Otherwise it is the encoder's
     * tmp-extension file in the output directory, which finishExport deletes once the item has
     * been built and handed to local storage.
     */
    private File outputFile;
    private File thumbnailFile;
    /**
     * Groups still to render. exportNextGroup takes them from the front, in step with segments.
     */
    private ArrayList<RealTimesGroup> pendingGroups;
    /**
     * One entry for each pending group, in the same order, so that segments.remove(0) always pairs
     * with pendingGroups.remove(0).
     */
    private ArrayList<ProgressSegment> segments;
    private ProgressSegment currentSegment;
    /**
     * The duration from the exporter's result, used as the saved item's playback duration. It is
     * reset to 0 when each export starts.
     */
    private long durationMs;
    protected ArrayList<MediaItem> exportedItems;
    /**
     * A group that failed appears once: the callbacks add it on error, and finishExport adds it
     * only if it is absent.
     */
    private ArrayList<RealTimesGroup> failedGroups;
    /**
     * The current group's error. exportNextGroup clears it for each group, so it reflects only the
     * most recent group.
     */
    private Throwable lastError;

    /**
     * Sum of the offsetRatio of groups already finished, so each new group's progress starts where
     * the previous one ended.
     */
    private float progressOffset;
    /**
     * Length of the last finished output file. showStorageLowDialog reads it to choose its
     * message.
     */
    private long outputSize;
    protected ProgressDialogViewController progressDialog;
    protected String customTitle;
    /**
     * Together with lastSegment, this detects a phase that jumps from 0 straight to 1.
     */
    private double lastProgress;
    private int lastSegment;
    /**
     * Limits dialog updates to one per 100 ms.
     */
    private long lastProgressUpdateTime;
    private String folderName;
    /**
     * Guards completionPending so that only one failure dialog is handled at a time.
     */
    private final Object lock;
    private boolean completionPending;
    /**
     * When true, videos go to the asset cache under assetKey and are never added to local storage
     * by finishExport.
     */
    private boolean isCached;
    /**
     * Cache key from buildFileName, set for each group only in cached mode.
     */
    private String assetKey;
    /**
     * Final .mp4 name in non-cached mode. getOutputFile resolves it against the output directory.
     */
    private String outputName;

    private int titleResId;
    private ExportCompletionHandler completionHandler;
    /**
     * Held weakly so that this exporter does not by itself keep the activity reachable.
     */
    private final WeakReference<Activity> activityRef;
    private boolean useCenteredWatermark;
    private boolean showProgress;
    /**
     * When true, each segment gets a third phase lasting half the video duration.
     */
    private boolean includeTransition;
    /**
     * Acquired by the constructor and released by invokeCompletionHandler, both only when no
     * gallery presentation is active.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * One group's share of overall progress. offsetRatio is its fraction of the duration of all
     * groups. The weights split that share among phase 0 (resolving the composition), phase 1
     * (encoding) and phase 2 (the transition allowance).
     */
    private class ProgressSegment {
        double offsetRatio;
        long duration;
        double[] weights;

        private ProgressSegment() {
            // Three entries, indexed by the phase numbers that updateProgress receives.
            this.weights = new double[3];
        }
    }

    /**
     * notifyCompletionHandler clears the handler after calling it, so a run reports to it once,
     * until exportGroups sets a handler again.
     */
    public interface ExportCompletionHandler {
        void onExportComplete(RealTimesExporter exporter, List<MediaItem> items, List<RealTimesGroup> failedGroups, Throwable reason, boolean cancelled);
    }

    /**
     * Registers for app.suspending, which invokeCompletionHandler removes. When no gallery
     * presentation is active, it takes a wake lock and posts app.suspend.background.activity,
     * matching the resume post and the release at completion.
     */
    public RealTimesExporter(Activity activity) {
        this.lock = new Object();
        this.activityRef = new WeakReference(activity);
        this.titleResId = R.string.rt_preparing_for_share;
        this.customTitle = null;
        this.showProgress = true;
        // getOutputDirectory adds a .nomedia marker only when the folder is this default one.
        this.folderName = ConfigManager.getConfig().getDefaultExportDirectory();
        NotificationCenter.getInstance().addObserver(this, "app.suspending");
        if (!GalleryViewController.isPresentationActive()) {
            if (this.wakeLock == null || !this.wakeLock.isHeld()) {
                this.wakeLock = CompositionPlayer.acquireWakeLock();
            }
            NotificationCenter.getInstance().postNotification("app.suspend.background.activity", null, this);
        }
    }

    /**
     * Hook for subclasses. A non-null task is run by the progress dialog in place of the default
     * runnable, and it keeps exportGroups showing the dialog even when every group was already
     * exported.
     */
    protected Runnable getPreparationTask() {
        return null;
    }

    public final void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    /**
     * The save-failed dialog's retry path also uses this.
     */
    public void exportGroup(RealTimesGroup aGroup, boolean aIsCached, ExportCompletionHandler aCompletionHandler) {
        ArrayList<RealTimesGroup> groups = new ArrayList();
        groups.add(aGroup);
        Logger.logDebug("RP-RealTimes", "exportRealTimes: " + aGroup);
        exportGroups(groups, aIsCached, aCompletionHandler);
    }

    public void exportGroups(Collection<RealTimesGroup> aGroups, boolean aIsCached, ExportCompletionHandler aCompletionHandler) {
        // A copy, so removing already-exported groups leaves the caller's collection untouched.
        this.pendingGroups = new ArrayList(aGroups);
        this.completionHandler = aCompletionHandler;
        this.isCached = aIsCached;
        // Empty input reports at once with empty lists, no error and the cancelled flag false.
        if (aGroups == null || aGroups.size() == 0) {
            invokeCompletionHandler(new ArrayList(), new ArrayList(), null, false);
            return;
        }
        Runnable aTask;
        this.exportedItems = new ArrayList();
        this.failedGroups = new ArrayList();
        Iterator<RealTimesGroup> it = this.pendingGroups.iterator();
        while (it.hasNext()) {
            RealTimesGroup group = it.next();
            // Reuses the group's most recently saved video when there is one. The argument is
            // passed through unchanged.
            MediaItem item = group.getMostRecentlySavedRealTimesVideo(33795);
            // In cached mode, falls back to a video in the asset cache. loadExistingMediaItem
            // deletes a broken cache entry and returns null, so the group is rendered.
            if (this.isCached && item == null) {
                item = loadExistingMediaItem(group);
            }
            if (item != null) {
                File file = item.getAssetUrl().getFile();
                // Only a file that still exists counts. The group then leaves the queue, so it is
                // neither rendered nor given a progress segment.
                if (file != null && file.exists()) {
                    this.exportedItems.add(item);
                    it.remove();
                }
            }
        }
        // With nothing left to render and no preparation task, this reports immediately without
        // any dialog.
        if (this.pendingGroups.size() == 0) {
            aTask = getPreparationTask();
            if (aTask == null) {
                invokeCompletionHandler(this.exportedItems, this.failedGroups, null, false);
                return;
            }
        } else {
            aTask = null;
        }
        // Segments are built only for groups that remain in the queue.
        buildSegments();
        this.lastProgress = 0.0d;
        this.progressOffset = 0.0f;
        this.currentSegment = null;
        // A retry starts afresh: the failed group was already finished, so exportNextGroup must
        // not finish it again with its old error.
        this.currentGroup = null;
        this.lastError = null;
        // The value -1 keeps the first updateProgress call from being taken as a jump of the same
        // phase.
        this.lastSegment = -1;
        this.lastProgressUpdateTime = 0;
        if (this.showProgress) {
            String storyTitle;
            // Uses the custom title, else the first pending group's title, else the first exported
            // item's title. The last case is reached only when every group was already exported
            // and a preparation task exists.
            if (this.customTitle != null && this.customTitle.length() > 0) {
                storyTitle = this.customTitle;
            } else if (this.pendingGroups.size() != 0) {
                storyTitle = this.pendingGroups.get(0).getTitle();
            } else {
                storyTitle = this.exportedItems.get(0).getTitle();
            }
            this.progressDialog = new ProgressDialogViewController();
            this.progressDialog.setTitle(storyTitle);
            this.progressDialog.setProgressText(this.titleResId);
            this.progressDialog.setMaxProgress(100);
            // The default runnable keeps the screen on while encoding and starts the first group.
            // viewControllerDidFinishPresentation turns the flag off again.
            Runnable aCompletionRunnable = aTask;
            if (aCompletionRunnable == null) {
                aCompletionRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Logger.logDebug("RP-RealTimes", "Keep Screen -> ON");
                        RealTimesExporter.this.progressDialog.getView().setKeepScreenOn(true);
                        RealTimesExporter.this.exportNextGroup();
                    }
                };
            }
            // This object is the dialog's completion handler, so dismissal leads to
            // viewControllerDidFinishPresentation.
            this.progressDialog.showModalWithTask(aCompletionRunnable, this);
            return;
        }
        // Without a dialog, the export starts at once on the calling thread.
        exportNextGroup();
    }

    /**
     * A segment's duration is the group's estimated resolve time plus the theme's target duration,
     * or the suggested duration when the target is -1, plus half of that when includeTransition is
     * set. Example: resolve 2000 and video 30000 with no transition gives 32000, with weights
     * 0.0625, 0.9375 and 0. Two groups of 32000 and 16000 get offsetRatio 2/3 and 1/3.
     */
    private void buildSegments() {
        this.segments = new ArrayList(this.pendingGroups.size());
        long totalDuration = 0;
        for (RealTimesGroup group : this.pendingGroups) {
            long queryDuration = group.getEstimatedTimeForResolvingPlayableComposition();
            long videoDuration = group.getTheme().getTargetDuration();
            if (videoDuration == -1) {
                group.computeSuggestedDuration(this.activityRef.get());
                videoDuration = group.getSuggestedDuration();
            }
            long segmentDuration = queryDuration + videoDuration + (this.includeTransition ? videoDuration / 2 : 0);
            ProgressSegment seg = new ProgressSegment();
            seg.duration = segmentDuration;
            // A zero-length segment keeps all weights and its offsetRatio at 0, so it adds nothing
            // to progress.
            if (segmentDuration > 0) {
                seg.weights[0] = ((double) queryDuration) / ((double) segmentDuration);
                seg.weights[1] = ((double) videoDuration) / ((double) segmentDuration);
                // The transition weight is the remainder, so the three weights sum to 1.
                seg.weights[2] = this.includeTransition ? (1.0d - seg.weights[0]) - seg.weights[1] : 0.0d;
            }
            this.segments.add(seg);
            totalDuration += segmentDuration;
        }
        for (ProgressSegment seg : this.segments) {
            // Only segments with a positive duration get a share, which also keeps totalDuration
            // away from 0 in the division.
            if (seg.duration > 0) {
                seg.offsetRatio = ((double) seg.duration) / ((double) totalDuration);
            }
            Logger.logDebug("RP-Application", "rt(" + seg.weights[0] + ", " + seg.weights[1] + ", " + seg.weights[2] + ")");
        }
    }

    /**
     * The segment is a phase index from 0 to 2 within currentSegment. Overall progress is the sum
     * of the earlier phases' weights plus this phase's weight times progress, times the segment's
     * offsetRatio, plus progressOffset, scaled to 0..100. For a single group with weights
     * 0.0625/0.9375/0, phase 1 at 0.5 gives 0.53125, shown as 53.
     */
    protected void updateProgress(int segment, double progress) {
        long now = System.currentTimeMillis();
        // Calls closer than 100 ms apart still update lastProgress and lastSegment, but they do
        // not move the dialog.
        boolean notify = now - this.lastProgressUpdateTime > 100;
        // A phase that jumped straight to completion hands its weight to the remaining phases
        if (this.lastProgress == 0.0d && progress == 1.0d && this.lastSegment == segment) {
            // Example: with weights 0.0625/0.9375/0, phase 1 going from 0 straight to 1 gives a
            // count of 1 and a share of 0.9375, leaving 0.0625/0/0.9375.
            int laterPhaseCount = 2 - segment;
            double share = this.currentSegment.weights[segment] / ((double) laterPhaseCount);
            for (int i = segment + 1; i <= 2; i++) {
                this.currentSegment.weights[i] = share + this.currentSegment.weights[i];
            }
            this.currentSegment.weights[segment] = 0.0d;
            // The jump itself is not shown. Only later calls use the new weights.
            notify = false;
        }
        this.lastProgress = progress;
        this.lastSegment = segment;
        if (notify) {
            double overallProgress;
            if (this.currentSegment != null) {
                overallProgress = 0.0d;
                for (int i = 0; i < segment; i++) {
                    overallProgress += this.currentSegment.weights[i];
                }
                overallProgress += this.currentSegment.weights[segment] * progress;
                overallProgress *= this.currentSegment.offsetRatio;
            } else {
                // Without a segment, the phase progress is taken directly as overall progress.
                overallProgress = progress;
            }
            overallProgress += (double) this.progressOffset;
            this.lastProgressUpdateTime = now;
            if (this.progressDialog != null) {
                // The cast truncates, so 0.53125 shows as 53.
                this.progressDialog.setProgress((int) (100.0d * overallProgress));
            }
        }
    }

    @Override
    public void realTimesGroupDidResolvePlayableComposition(final RealTimesGroup group, final Composition composition, final Throwable error) {
        ApplicationHolder.getInstance().runOnActivity(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    Logger.logError("RP-RealTimes", "realTimesGroupDidResolvePlayableComposition: " + error);
                    RealTimesExporter.this.lastError = error;
                    RealTimesExporter.this.failedGroups.add(group);
                    RealTimesExporter.this.exportNextGroup();
                    return;
                }
                boolean hasWatermark = ConfigManager.getConfig().isWatermarkEnabled();
                Theme theme = group.getTheme();
                if (hasWatermark) {
                    if (theme.getPreviewMode()) {
                        hasWatermark = false;
                    } else if (group.getPremiumFlag()) {
                        hasWatermark = theme.getHasWatermark();
                    } else {
                        hasWatermark = IMPUtil.isWatermarkEnabled();
                    }
                }
                RealTimesExporter.this.startExport(composition, hasWatermark, theme.getEffectivePostrollDuration());
            }
        });
    }

    @Override
    public void realTimesGroupDidUpdateProgress(RealTimesGroup group, int stage, float progress) {
        // Composition resolving is phase 0. The stage argument is not used.
        updateProgress(0, (double) progress);
    }

    /**
     * RESULT_CANCEL finishes the current group as cancelled and reports with the flag true, which
     * skips the failure dialogs. Any other result reports with lastError. The screen flag is cleared on
     * the activity thread.
     */
    @Override
    public void viewControllerDidFinishPresentation(ViewController vc, int result) {
        Logger.logDebug("RP-RealTimes", "Keep Screen -> OFF");
        ApplicationHolder.getInstance().runOnActivity(new Runnable() {
            @Override
            public void run() {
                vc.getView().setKeepScreenOn(false);
            }
        });
        if (result == ViewController.RESULT_CANCEL) {
            finishExport(true);
            completeCancelled();
            return;
        }
        completeWithError();
    }

    private void exportNextGroup() {
        Activity activity = this.activityRef.get();
        // currentGroup is null on the first call because exportGroups resets it. After that, a
        // non-null value is the group that just ended, and it is finished here before the next
        // group starts.
        if (this.currentGroup != null || activity == null) {
            finishExport(false);
        }
        // An empty queue ends the run. dismissProgress reports through the dialog's completion
        // handler, or directly when there is no dialog.
        if (this.pendingGroups.isEmpty()) {
            dismissProgress();
            return;
        }
        this.currentGroup = this.pendingGroups.remove(0);
        // Adds the finished group's share to the offset before switching segments. The first group
        // starts from 0.
        if (this.currentSegment != null) {
            this.progressOffset += (float) this.currentSegment.offsetRatio;
        }
        this.currentSegment = this.segments.remove(0);
        // Cleared so that the new group is judged only on its own errors.
        this.lastError = null;
        // This object serves as both completion and progress handler. The result arrives in
        // realTimesGroupDidResolvePlayableComposition.
        this.currentGroup.resolvePlayableComposition(this, this, activity);
    }

    private void startExport(Composition composition, boolean showWatermark, long aWatermarkDuration) {
        Logger.logDebug("RP-RealTimes", "startExportOfComposition: " + composition);
        this.composition = composition;
        this.durationMs = 0;
        File noMediaFolder = StorageVolumes.getInstance().getNoMediaFolder();
        if (this.isCached) {
            // The same key that loadExistingMediaItem looks up, so a later cached run can reuse
            // this file.
            this.assetKey = buildFileName(this.currentGroup);
            this.outputFile = AssetCacheManager.getInstance().reserveAssetFile(this.assetKey, -1);
            // The thumbnail lives in the no-media folder, named from the output file name with
            // dots turned into underscores and a jpg extension.
            this.thumbnailFile = new File(noMediaFolder, PathUtils.withExtension(this.outputFile.getName().replace('.', '_'), "jpg"));
        } else {
            // buildTempFileName yields a unique base, and ".mp4" is appended. The encoder writes
            // to that name with a tmp extension, deleting any leftover first.
            this.outputName = buildTempFileName(this.currentGroup, ".mp4") + ".mp4";
            File outputDir = getOutputDirectory();
            this.outputFile = new File(outputDir, PathUtils.withExtension(this.outputName, "tmp"));
            if (this.outputFile.exists()) {
                this.outputFile.delete();
            }
            this.thumbnailFile = new File(noMediaFolder, PathUtils.withExtension(this.outputName.replace('.', '_'), "jpg"));
        }
        // A stale thumbnail is removed so that the exporter writes a fresh one.
        if (this.thumbnailFile.exists()) {
            this.thumbnailFile.delete();
        }
        this.exporter = new CompositionExporter(this.composition, this.outputFile, this.thumbnailFile, this, this.activityRef.get());
        this.exporter.setWatermarkEnabled(showWatermark);
        if (showWatermark) {
            AppConfig config = ConfigManager.getConfig();
            // The watermark goes bottom-centre when useCenteredWatermark is set, and at the
            // configured position otherwise.
            this.exporter.setWatermark(config.getWatermarkAssetName(), aWatermarkDuration, this.useCenteredWatermark ? StoryPlayer.StoryWatermarkPosition.BOTTOM_CENTER : config.getWatermarkPosition());
        }
        // Results return through onExportStarted, onExportProgress and onExportCompleted.
        this.exporter.start();
    }

    public String buildFileName(RealTimesGroup aGroup) {
        String storyType = ConfigManager.getConfig().getStoryType();
        Date date = aGroup.getEndDate();
        // Formats the group's end date with the US locale so the digits do not vary by device
        // locale. The name also serves as the asset cache key.
        return storyType + "_" + new SimpleDateFormat("yyyy_MM_dd", Locale.US).format(date) + "_" + aGroup.getSignature() + ".mp4";
    }

    /**
     * The output size is read before the temp file is deleted because the low-storage dialog
     * reports it. In cached mode the cache is told the outcome, and a throw from that check turns
     * the group into a failure. Any lastError at the end adds the current group to failedGroups
     * unless it is already there.
     */
    protected void finishExport(boolean cancelled) {
        // A cancel or any recorded error means no media item is created.
        boolean result = this.lastError == null && !cancelled;
        File outputFile = getOutputFile();
        // getOutputFile is null in non-cached mode until some export has set outputName, and in
        // cached mode until outputFile is set.
        if (outputFile != null) {
            this.outputSize = this.outputFile.length();
            if (this.isCached && this.assetKey != null) {
                try {
                    AssetCacheManager.getInstance().verifyAsset(this.assetKey, result);
                } catch (Throwable error) {
                    result = false;
                    this.lastError = error;
                    Logger.logError("RP-RealTimes", "ACM endCachingAsset failed with error " + error);
                }
            }
        }
        if (result) {
            try {
                // get(0) throws when no device matches. That exception lands in the catch below
                // and turns the group into a failure.
                LocalDevice localStorage = getStorageDevice();
                MediaItem mediaItem = createMediaItem(this.outputFile, localStorage);
                // createMediaItem has already used the old count for the release date. The
                // increment shifts the next video's date by 1 ms.
                this.currentGroup.setNumberOfCreatedVideos(this.currentGroup.getNumberOfCreatedVideos() + 1);
                // Non-cached items are added to local storage together with the tmp file. Cached
                // items stay in the cache and are passed to the event tracker only when all of the
                // group's items are external.
                if (!this.isCached) {
                    localStorage.addMediaItem(mediaItem, this.outputFile);
                    EventTracker.getInstance().getFormatDescription(mediaItem);
                } else if (IMPUtil.allExternal(this.currentGroup.getItems())) {
                    EventTracker.getInstance().getFormatDescription(mediaItem);
                }
                this.exportedItems.add(mediaItem);
            } catch (Exception e) {
                this.lastError = e;
                e.printStackTrace();
            }
        }
        Logger.logDebug("RP-RealTimes", "finishExportOfCurrentComposition: " + this.lastError + " / " + cancelled);
        if (this.lastError != null && !this.failedGroups.contains(this.currentGroup)) {
            this.failedGroups.add(this.currentGroup);
        }
        if (this.exporter != null) {
            // Stops the exporter whether it completed or is being abandoned on cancel.
            this.exporter.stop(true);
            this.exporter = null;
        }
        // The non-cached tmp file is removed. A cached file stays, because the cache owns it.
        if (this.outputFile != null && !this.isCached) {
            this.outputFile.delete();
        }
    }

    /**
     * Writes the group's metadata and computed release date from fromFile into a new file at
     * toFile. Any exception is logged and turned into false.
     */
    private boolean updateFileMetadata(File fromFile, File toFile) {
        try {
            new Mp4MetadataWriter(fromFile.getCanonicalPath()).writeMetadata(this.currentGroup, computeReleaseDate(this.currentGroup), toFile.getCanonicalPath());
            return true;
        } catch (Exception e) {
            Logger.logError("RP-RealTimes", "Failed to update story video file metadata!" + e.toString());
            return false;
        }
    }

    /**
     * Runs on whatever thread delivers onExportCompleted, before the hop to the activity. The
     * encoded file is moved aside to its path plus ".tmp", and metadata is written back to the
     * original path. On failure, any partial output is removed and the untouched file is moved
     * back, so the path holds either the updated video or the encoder's original.
     */
    private void finalizeOutputFile() {
        if (this.outputFile.exists()) {
            File tmpFile = new File(this.outputFile.getAbsolutePath() + ".tmp");
            this.outputFile.renameTo(tmpFile);
            if (!updateFileMetadata(tmpFile, this.outputFile)) {
                if (this.outputFile.getAbsoluteFile().exists()) {
                    this.outputFile.delete();
                }
                tmpFile.renameTo(this.outputFile);
            } else {
                tmpFile.delete();
            }
        }
    }

    /**
     * Both branches end in completeWithError: with a dialog, the RESULT_OK dismissal leads there
     * through viewControllerDidFinishPresentation.
     */
    protected void dismissProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss(ViewController.RESULT_OK);
        } else {
            completeWithError();
        }
    }

    protected void completeCancelled() {
        invokeCompletionHandler(this.exportedItems, this.failedGroups, null, true);
    }

    /**
     * lastError holds only the most recent group's error, so earlier failures appear only in
     * failedGroups.
     */
    protected void completeWithError() {
        invokeCompletionHandler(this.exportedItems, this.failedGroups, this.lastError, false);
    }

    private void invokeCompletionHandler(final List<MediaItem> exportedItems, final List<RealTimesGroup> failedGroups, final Throwable error, final boolean aIsCancelled) {
        // Removing the observer stops a later suspend from cancelling a run that has already
        // reported.
        NotificationCenter.getInstance().removeObserver(this, "app.suspending");
        if (!GalleryViewController.isPresentationActive()) {
            NotificationCenter.getInstance().postNotification("app.resume.background.activity", null, this);
            CompositionPlayer.releaseWakeLock(this.wakeLock);
        }
        Logger.logDebug("RP-RealTimes", "invokeCompletionHandler: " + exportedItems.size() + "/" + failedGroups.size() + "/" + error + "/ " + aIsCancelled);
        // No failures and no error notify directly. A cancel also notifies directly. Any failed
        // group, even with a null error, goes to the failure dialog first.
        if ((failedGroups == null || failedGroups.size() <= 0) && error == null) {
            notifyCompletionHandler(exportedItems, failedGroups, error, aIsCancelled);
        } else if (aIsCancelled) {
            notifyCompletionHandler(exportedItems, failedGroups, error, aIsCancelled);
        } else {
            presentFailureDialog(exportedItems, failedGroups, error, aIsCancelled);
        }
    }

    private void notifyCompletionHandler(List<MediaItem> exportedItems, List<RealTimesGroup> failedGroups, Throwable error, boolean aIsCancelled) {
        if (this.completionHandler != null) {
            try {
                // The handler is cleared in finally, so an exception from it is only logged and no
                // second report reaches it.
                this.completionHandler.onExportComplete(this, exportedItems, failedGroups, error, aIsCancelled);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.completionHandler = null;
            }
        }
    }

    private void presentFailureDialog(final List<MediaItem> exportedItems, final List<RealTimesGroup> failedGroups, final Throwable error, final boolean aIsCancelled) {
        // While a dialog is pending, a second call neither shows a dialog nor notifies. When
        // exports are saved to video, a storage error gets the save wording and other errors get
        // the retry dialog. Otherwise, storage errors get the creation wording and other errors
        // get the connection message.
        if (markCompletionPending()) {
            if (ConfigManager.getConfig().saveRealTimesExportsToVideo()) {
                if (error instanceof NotEnoughStorageException) {
                    showStorageLowDialog(exportedItems, failedGroups, error, aIsCancelled, true);
                } else {
                    showSaveFailedDialog(exportedItems, failedGroups, error, aIsCancelled);
                }
            } else if (error instanceof NotEnoughStorageException) {
                showStorageLowDialog(exportedItems, failedGroups, error, aIsCancelled, false);
            } else {
                showConnectionError(exportedItems, failedGroups, error, aIsCancelled);
            }
        }
    }

    private boolean markCompletionPending() {
        // Test-and-set under the lock, so only one caller wins.
        synchronized (this.lock) {
            if (this.completionPending) {
                return false;
            }
            this.completionPending = true;
            return true;
        }
    }

    private void showConnectionError(final List<MediaItem> exportedItems, final List<RealTimesGroup> failedGroups, final Throwable error, final boolean aIsCancelled) {
        // After the alert closes, the pending flag is cleared before the handler is notified.
        AlertViewController.show(R.string.realtimes_inadequate_connection_title, R.string.realtimes_prep_encode_fail, R.string.ok, new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController vc, int result) {
                RealTimesExporter.this.clearCompletionPending();
                RealTimesExporter.this.notifyCompletionHandler(exportedItems, failedGroups, error, aIsCancelled);
            }
        });
    }

    private void showStorageLowDialog(final List<MediaItem> exportedItems, final List<RealTimesGroup> failedGroups, final Throwable error, final boolean cancelled, boolean forSaving) {
        Activity activity = this.activityRef.get();
        if (activity != null) {
            String deviceType;
            // The message names the device as a phone or a generic device, according to
            // DeviceClassifier.
            String deviceItem = activity.getString(DeviceClassifier.getInstance().isPhone() ? R.string.phone : R.string.device);
            String message;
            // With no output size recorded, a short message without a size is used. Otherwise the
            // detailed message includes the size from the last finishExport, formatted by
            // ViewUtils.formatSize.
            if (this.outputSize == 0) {
                if (forSaving) {
                    deviceType = activity.getString(R.string.device_storage_low_save_short);
                } else {
                    deviceType = activity.getString(R.string.device_storage_low_creation_details);
                }
                message = String.format(deviceType, new Object[]{deviceItem});
            } else {
                deviceType = activity.getString(R.string.device_storage_low_save_details);
                message = String.format(deviceType, new Object[]{deviceItem, ViewUtils.formatSize(this.outputSize, 1048576.0d)});
            }
            AlertViewController.show(R.string.device_storage_low, message, R.string.ok, new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController vc, int result) {
                    RealTimesExporter.this.clearCompletionPending();
                    RealTimesExporter.this.notifyCompletionHandler(exportedItems, failedGroups, error, cancelled);
                }
            });
        }
    }

    private void showSaveFailedDialog(final List<MediaItem> exportedItems, final List<RealTimesGroup> failedGroups, final Throwable error, final boolean cancelled) {
        Activity activity = this.activityRef.get();
        if (activity != null) {
            // The dialog names the first failed group, else the custom title, else a fixed phrase.
            String storyTitle = null;
            if (failedGroups.size() != 0) {
                storyTitle = failedGroups.get(0).getTitle();
            } else if (this.customTitle != null) {
                storyTitle = this.customTitle;
            } else {
                storyTitle = "your story";
            }
            AlertViewController.show(activity.getString(R.string.save_failed), String.format(activity.getString(R.string.saving_not_completed), new Object[]{storyTitle}), activity.getString(R.string.retry), activity.getString(R.string.cancel), null, new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController vc, int result) {
                    RealTimesExporter.this.clearCompletionPending();
                    // Result 1 re-exports currentGroup, the last group taken from the queue, with
                    // the same cached flag and handler. Any other result reports the failure.
                    if (result == 1) {
                        RealTimesExporter.this.exportGroup(RealTimesExporter.this.currentGroup, RealTimesExporter.this.isCached, RealTimesExporter.this.completionHandler);
                    } else {
                        RealTimesExporter.this.notifyCompletionHandler(exportedItems, failedGroups, error, cancelled);
                    }
                }
            });
        }
    }

    private void clearCompletionPending() {
        synchronized (this.lock) {
            this.completionPending = false;
        }
    }

    @Override
    public void onExportStarted(long processedDuration) {
        // Encoding is phase 1. Starting at 0 also primes lastSegment and lastProgress for jump
        // detection.
        updateProgress(1, 0.0d);
    }

    @Override
    public void onExportProgress(long processedDuration, long totalDuration) {
        double progress = 0.0d;
        if (totalDuration > 0) {
            // The ratio is clamped to 0..1, so 15000 of 30000 gives 0.5. A non-positive total
            // reports 0.
            progress = Math.max(Math.min(((double) processedDuration) / ((double) totalDuration), 1.0d), 0.0d);
        }
        updateProgress(1, progress);
    }

    @Override
    public void onExportCompleted(CompositionExporter.ExportResult result, Throwable error) {
        // Metadata is written before the hop to the activity thread. exportNextGroup then runs
        // finishExport for this group.
        finalizeOutputFile();
        ApplicationHolder.getInstance().runOnActivity(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    Logger.logError("RP-RealTimes", "onCompleted: " + error + "/ " + RealTimesExporter.this.currentGroup);
                    RealTimesExporter.this.lastError = error;
                    RealTimesExporter.this.failedGroups.add(RealTimesExporter.this.currentGroup);
                } else {
                    // Saved for createMediaItem's playback duration.
                    RealTimesExporter.this.durationMs = result.getDuration();
                }
                RealTimesExporter.this.exportNextGroup();
            }
        });
    }

    private String buildTempFileName(RealTimesGroup aGroup, String aExt) {
        // The prefix is "realtime_" plus the end date and "_". The suffix is the next free index
        // that IMPUtil.nextFileIndex finds for that prefix and extension in the output directory.
        String dateStr = new SimpleDateFormat("'realtime_'yyyy_MM_dd", Locale.US).format(aGroup.getEndDate()) + "_";
        return dateStr + buildAssetName(dateStr, aExt);
    }

    private String buildAssetName(String aBaseName, String aExt) {
        return "" + IMPUtil.nextFileIndex(aBaseName, aExt, getOutputDirectory());
    }

    private File getOutputFile() {
        // Cached mode returns the reserved cache file. Otherwise this is the final .mp4 path, not
        // the tmp file the encoder writes.
        if (this.isCached) {
            return this.outputFile;
        }
        File dir = getOutputDirectory();
        if (this.outputName != null) {
            return new File(dir, this.outputName);
        }
        return null;
    }

    private File getOutputDirectory() {
        File dir = new File(getStorageDevice().getRootDirectory(), this.folderName);
        // Creates the folder when it is missing. Only the default export folder gets a .nomedia
        // marker, the Android convention that keeps media scanners out. A failure to create it is
        // only logged.
        if (!dir.exists()) {
            dir.mkdirs();
            if (this.folderName.equals(ConfigManager.getConfig().getDefaultExportDirectory())) {
                try {
                    new File(dir, ".nomedia").createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return dir;
    }

    private LocalDevice getStorageDevice() {
        // Takes the first device from DeviceManager's list for flags 1 and casts it to
        // LocalDevice.
        return (LocalDevice) DeviceManager.getInstance().findAllWithFlags(1).get(0);
    }

    private MediaItem createMediaItem(File outputFile, LocalDevice storageDevice) throws IOException {
        String gpid = this.currentGroup.getGPIDForSavedRealTimes(this.composition);
        // The URL points at the final .mp4 path, while the file size below comes from the
        // outputFile argument.
        URL url = URL.forFile(getOutputFile());
        MediaItem mediaItem = new MediaItem();
        mediaItem.setDeviceID(storageDevice.getKey());
        mediaItem.setLibraryInsertionDate(new Date());
        mediaItem.setAssetUrl(url);
        mediaItem.setReleaseDate(computeReleaseDate(this.currentGroup));
        mediaItem.setTitle(this.customTitle == null ? this.currentGroup.getTitle() : this.customTitle);
        mediaItem.setFileName(url.getFileName());
        Logger.logVerbose("RP-RealTimes", "Setting location onto saved object");
        MediaItem firstItemInGroup = this.currentGroup.getTheme().getFirstSceneMediaItem();
        // A location copy that fails is only logged. The item is still returned.
        if (firstItemInGroup != null) {
            try {
                mediaItem.copyLocationFrom(firstItemInGroup, true);
                Logger.logVerbose("RP-RealTimes", "Setting location onto saved object - SUCCESS - took data from MI: " + firstItemInGroup.getAssetUrl());
            } catch (Exception e) {
                Logger.logError("RP-RealTimes", "Error setting geo location for saved story " + e.getMessage());
            }
        } else {
            Logger.logError("RP-RealTimes", "Error determining first item in the story");
        }
        if (this.thumbnailFile != null) {
            mediaItem.setArtworkUrl(URL.forFile(this.thumbnailFile));
        }
        mediaItem.setLocalFileOrigin(256);
        mediaItem.setLocalFileLocation(129);
        mediaItem.setMediaType(16384);
        mediaItem.setAssetSource("realtimes_android");
        mediaItem.setFileSize(outputFile.length());
        mediaItem.setGlobalPersistentID(gpid);
        mediaItem.setVideoWidth(this.composition.getProfile().getWidth());
        mediaItem.setVideoHeight(this.composition.getProfile().getHeight());
        mediaItem.setVideoCodecs(1);
        mediaItem.setAudioCodecs(1);
        mediaItem.setContainerFileType(1);
        // Milliseconds become seconds, so 30500 gives 30.5.
        mediaItem.setPlaybackDuration(((double) this.durationMs) / 1000.0d);
        mediaItem.setPlayCount(1);
        return mediaItem;
    }

    /**
     * Rebuilds a MediaItem for a cached video found under the group's buildFileName key. Any failure,
     * including missing metadata, where parseLong(null) throws NumberFormatException, deletes the
     * cached asset and returns null, so the group is rendered again.
     */
    private MediaItem loadExistingMediaItem(RealTimesGroup aGroup) {
        MediaItem mediaItem = null;
        AssetCacheManager assetCacheManager = AssetCacheManager.getInstance();
        String assetKey = buildFileName(aGroup);
        File outputFile = assetCacheManager.findAssetFile(assetKey);
        if (outputFile != null) {
            LocalDevice storageDevice = getStorageDevice();
            String gpid = aGroup.getGPIDForSavedRealTimes();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(outputFile.getAbsolutePath());
                // Keys 9, 18 and 19 are MediaMetadataRetriever's duration, video width and video
                // height keys. The duration is in milliseconds.
                long durationMs = Long.parseLong(retriever.extractMetadata(9));
                int videoWidth = Integer.parseInt(retriever.extractMetadata(18));
                int videoHeight = Integer.parseInt(retriever.extractMetadata(19));
                URL fileUrl = URL.forFile(outputFile);
                mediaItem = new MediaItem();
                mediaItem.setDeviceID(storageDevice.getKey());
                mediaItem.setLibraryInsertionDate(new Date());
                mediaItem.setAssetUrl(fileUrl);
                mediaItem.setReleaseDate(computeReleaseDate(aGroup));
                mediaItem.setTitle(this.customTitle == null ? aGroup.getTitle() : this.customTitle);
                mediaItem.setLocationName(aGroup.getLocationName());
                mediaItem.setFileName(fileUrl.getFileName());
                // Also sets the exporter's thumbnailFile, using the same naming rule as
                // startExport.
                this.thumbnailFile = new File(StorageVolumes.getInstance().getNoMediaFolder(), PathUtils.withExtension(mediaItem.getFileName().replace('.', '_'), "jpg"));
                if (this.thumbnailFile != null) {
                    mediaItem.setArtworkUrl(URL.forFile(this.thumbnailFile));
                }
                mediaItem.setLocalFileOrigin(256);
                mediaItem.setLocalFileLocation(129);
                mediaItem.setMediaType(16384);
                mediaItem.setAssetSource("realtimes_android");
                mediaItem.setFileSize(outputFile.length());
                mediaItem.setGlobalPersistentID(gpid);
                mediaItem.setVideoWidth(videoWidth);
                mediaItem.setVideoHeight(videoHeight);
                mediaItem.setVideoCodecs(1);
                mediaItem.setAudioCodecs(1);
                mediaItem.setContainerFileType(1);
                mediaItem.setPlaybackDuration(((double) durationMs) / 1000.0d);
            } catch (Exception e) {
                AssetCacheManager.getInstance().deleteAsset(assetKey);
                e.printStackTrace();
                mediaItem = null;
            } finally {
                try {
                    // Released in finally, so the retriever is freed on success and on failure.
                    retriever.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return mediaItem;
    }

    // Offsets the date by the number of videos already created so each saved video gets its own date
    private Date computeReleaseDate(RealTimesGroup group) {
        // Example: with release time T and 0 videos created, the date is T−999 ms. With 2 videos
        // created, it is T−997 ms.
        return new Date((group.getReleaseDate().getTime() - 1000) + ((long) (group.getNumberOfCreatedVideos() + 1)));
    }

    /**
     * On suspend the current group is finished as cancelled. The dialog is dismissed with
     * RESULT_CANCEL, or, when there is no dialog, completion is reported directly with the flag
     * true.
     */
    @Override
    public void handleNotification(String notification, Object object, Object sender) {
        // Other notification names are ignored.
        if (notification.equals("app.suspending")) {
            finishExport(true);
            if (this.progressDialog != null) {
                this.progressDialog.dismiss(ViewController.RESULT_CANCEL);
            } else {
                completeCancelled();
            }
        }
    }
}
