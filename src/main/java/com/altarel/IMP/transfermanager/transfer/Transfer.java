/*
 * Holds the state, device identities and progress of one media transfer between a remote and a
 * local device, and drives its life cycle. Instances come from create, which builds a
 * DownloadTransfer when the device flag masks allow it, or from createFromRecord, which restores a
 * saved snapshot. Control methods such as start, pause, stop, cancel and fail adjust a
 * TransferMonitor and a ProgressSmoother thread, then go through setState, which updates the
 * source item and posts notifications. Subclasses finish through createLibraryItem and
 * addToLibrary, which hand the result to MediaLibrary and report completion.
 */
package com.altarel.IMP.transfermanager.transfer;

import android.content.Context;
import android.os.SystemClock;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.medialibrary.SaveListener;
import com.altarel.IMP.transfermanager.DnsResolver;
import com.altarel.IMP.transfermanager.DownloadListener;
import com.altarel.IMP.transfermanager.TransferListener;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.pending.records.TransferSnapshot;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.Logger;
import com.altarel.util.Measurable;
import com.altarel.util.NotificationCenter;
import com.altarel.util.PathUtils;
import com.altarel.util.URL;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Base class for device uploads and downloads.
 *
 */
public abstract class Transfer implements SaveListener, TransferListener
{
    private static final String TAG = "RP-Transfer";

    /**
     * Names for the numeric state codes used throughout; setState and the checks below compare
     * state against these values, for example 7 for Waiting and 6 for Error.
     */
    public static HashMap<String, Integer> stateCodes = new HashMap<String, Integer>();
    static
    {
        stateCodes.put("NotStarted", 0);
        stateCodes.put("Started", 2);
        stateCodes.put("Paused", 3);
        stateCodes.put("Completed", 4);
        stateCodes.put("Cancelled", 5);
        stateCodes.put("Error", 6);
        stateCodes.put("Waiting", 7);
        stateCodes.put("Restarting", 8);
    }

    /**
     * Shared by all instances; each constructor call takes the current value and then increments
     * it, so IDs start at 0.
     */
    protected static long idCounter;   // provide a unique transfer ID

    protected final long transferId;

    private int mode;
    protected float progress = 0.0f;
    protected float lastProgress = -1.0f;
    protected int phase;
    protected RequestType requestType;
    protected int errorCode;
    protected int flags;
    protected int extraFlags = 0;

    protected int sourceStatus;
    protected int targetStatus;

    protected long lastChange;

    protected TransferListener stateListener;
    protected TransferMonitor tracker;
    private int priority;

    protected boolean fromDatabase; // transfer was restored from a stored record
    protected long startOffset;
    /**
     * Offset used when resuming; restartFromScratch resets it to 0.
     */
    protected long resumeOffset;
    protected long createdTime;   // time this transfer was created

    protected int retryCount;

    // source device info
    protected String localDeviceId;
    protected String localDeviceName;
    protected Device localDevice;
    protected String sourceDeviceId;
    protected Device remoteDevice;
    protected MediaItem sourceItem;
    protected MediaItem libraryItem;
    protected int remoteDeviceFlags;
    protected int localDeviceFlags;
    protected String remoteDeviceName;
    protected String sourceId;

    // device access URLs
    protected URL streamUrl;
    protected URL thumbnailUrl;
    protected URL previewUrl;
    protected URL artworkUrl;

    protected List<String> groupIds;

    private boolean paused = false;
    protected ProgressSmoother progressSmoother;
    protected long lastUpdated = 0;

    public static enum RequestType
    {
        PING,
        DOWNLOAD,
        DOWNLOAD_CLOUD_MP4,
        PROGRESSIVE_DOWNLOAD,
        DOWNLOAD_PHOTO,
    }

    /**
     * Current state code as listed in stateCodes, starting at NotStarted (0); createFromRecord and
     * stop write it directly, which bypasses setState and its notifications.
     */
    protected int state = 0;
    /**
     * When set, setState changes the state without saving the item or posting notifications, and
     * addToLibrary reports completion through this listener instead.
     */
    protected DownloadListener finishListener = null;

    protected long lastProgressTime;
    protected Context context;



    /**
     * Runs a short background thread that keeps an eased progress value for the first few percent
     * of a transfer and posts progress notifications while it runs; getProgress reads
     * smoothedProgress from it.
     */
    public static class ProgressSmoother implements Runnable
    {
        private float smoothedProgress;
        private boolean running = false;
        private Thread thread;
        private Transfer transfer;

        public ProgressSmoother(Transfer t)
        {
            transfer = t;
        }

        public void start()
        {
            thread = new Thread(this, "PS");
            running = true;
            thread.start();
        }

        /**
         * Clears running and waits for the thread to exit, which can take up to one 200 ms sleep
         * of the loop; when no thread was started, it only clears the flag.
         */
        public void stop()
        {
            running = false;
            if (thread != null)
            {
                try
                {
                    thread.join();
                }
                catch (InterruptedException e)
                {
                }
                thread = null;
            }
        }

        @Override
        public void run()
        {
            float raw_progress = 0;

            smoothedProgress = 0.0f;
            // raw_progress grows by 0.002 on each 200 ms pass, so the loop ends on its own after
            // about 20 passes (roughly four seconds) unless stop clears running first.
            while (running && raw_progress < 0.04f)
            {
                float current = transfer.progress;
                // While raw_progress is below half the real progress plus 0.04, the shown value is
                // the larger of the two; for example, real 0.01 and raw 0.02 give a bound of 0.045
                // and a shown value of 0.02.
                if (raw_progress < (current / 2 + 0.04f))
                {
                    if (current < raw_progress)
                        smoothedProgress = raw_progress;
                    else
                        smoothedProgress = current;
                }
                else if (smoothedProgress < current)
                {
                    smoothedProgress = current;
                }
                transfer.notifyProgress();
                raw_progress += 0.002f;
                try
                {
                    Thread.sleep(200);
                }
                catch (InterruptedException e)
                {
                }
            }
            // Marks the smoother finished, so getProgress falls back to its combined formula.
            running = false;
        }

        public float getSmoothedProgress()
        {
            return smoothedProgress;
        }

        public boolean isRunning()
        {
            return running;
        }
    }

    //-------------------------------------------------------------------------

    public static Transfer create(Device localDevice, MediaItem item, HelixVideoTranscoder.Profile profile, int flags)
    {
        // Returns null when the remote device is not found by the item's device ID, or when the
        // flag test below fails.
        Transfer transfer = null;

        // The device's ID value serves as its flag bits, which are tested against the masks below.
        int localDeviceFlags = localDevice.getId();

        String sourceDeviceId = item.getDeviceID();
        Device remoteDevice = DeviceManager.getInstance().findByName(sourceDeviceId);

        if (remoteDevice != null)
        {
            int remoteDeviceFlags = remoteDevice.getId();

            // get an item with the correct helix and thumbnail URLs
            if (item.isVirtual())
                item = item.ofDeviceId(sourceDeviceId);

            // A download is built only when the local device has a bit of mask 0x8403 or bit
            // 0x4000 and the remote device has no bit of mask 0x8403; for example, local 0x4000
            // with remote 0x0008 qualifies, but remote 0x0001 does not.
            if (((localDeviceFlags & 0x8403) != 0 ||
                    (localDeviceFlags & 0x4000) != 0) &&
                    (remoteDeviceFlags & 0x8403) == 0)
            {
                transfer = new DownloadTransfer(localDevice, item);
            }

            if (transfer != null)
                logEvent(transfer);

            // Flags of 0 keep the defaults, including priority 2; nonzero flags may raise the
            // priority through setFlags.
            if (transfer != null && flags != 0)
            {
                transfer.setFlags(flags);
            }
        }

        return transfer;
    }

    /**
     * Rebuilds a transfer from a saved snapshot; localDevice and remoteDevice stay null here, and
     * checkDevices later looks them up from the restored IDs.
     */
    public static Transfer createFromRecord(TransferSnapshot transferSnapshot, MediaItem libraryItem)
    {
        int remoteFlags = transferSnapshot.getRemoteDeviceFlags();
        int localFlags = transferSnapshot.getLocalDeviceFlags();

        if (libraryItem.isVirtual())
        {
            libraryItem = libraryItem.ofDeviceId(transferSnapshot.getSourceDeviceId());
        }

        Transfer transfer = null;

        // The same local devices as in create: mask 0x8403 or bit 0x4000.
        if ((localFlags & 0x8403) != 0 || (localFlags & 0x4000) != 0)
        {
            if ((remoteFlags & 0x8403) == 0)
            {
                // The temp and target file URLs are restored, so the rebuilt transfer refers to
                // the same files as before.
                transfer = new DownloadTransfer();
                ((MediaDownloadTransfer)transfer).tempFileUrl =  transferSnapshot.getTempFileUrl();
                ((MediaDownloadTransfer)transfer).targetFileUrl =  transferSnapshot.getTargetFileUrl();
            }
        }

        if (transfer != null)
        {
            transfer.sourceItem = libraryItem;
            transfer.sourceDeviceId = transferSnapshot.getSourceDeviceId();
            transfer.localDeviceId = transferSnapshot.getLocalDeviceId();
            transfer.remoteDeviceFlags = transferSnapshot.getRemoteDeviceFlags();
            transfer.localDeviceFlags = transferSnapshot.getLocalDeviceFlags();
            transfer.remoteDeviceName = transferSnapshot.getRemoteDeviceName();
            transfer.localDeviceName = transferSnapshot.getLocalDeviceName();
            // The state is copied raw rather than through setState, so restoring triggers no
            // notification and no library save.
            transfer.state = transferSnapshot.getState();
            transfer.phase = transferSnapshot.getPhase();
            transfer.flags = transferSnapshot.getFlags();
            transfer.startOffset = transferSnapshot.getStartOffset();
            transfer.fromDatabase = true;
            // The priority comes from the snapshot rather than being derived again from the
            // restored flags.
            transfer.priority = transferSnapshot.getPriority();
            transfer.thumbnailUrl = transferSnapshot.getThumbnailUrl();
            transfer.streamUrl = transferSnapshot.getStreamUrl();
            transfer.artworkUrl = transferSnapshot.getArtworkUrl();
            transfer.previewUrl = transferSnapshot.getPreviewUrl();
            transfer.sourceId = transferSnapshot.getSourceId();
            transfer.extraFlags = transferSnapshot.getExtraFlags();
        }


        return transfer;
    }

    /**
     * Requires a non-null sourceItem; a null localDevice is accepted and gives flags of -1 and an
     * empty name, and an unknown remote device gives the same.
     */
    protected Transfer(Device localDevice, MediaItem sourceItem)
    {

        this();
        this.localDevice = localDevice;
        this.sourceItem = sourceItem;
        remoteDevice = DeviceManager.getInstance().findByName(sourceItem.getDeviceID());
        sourceDeviceId = sourceItem.getDeviceID();
        localDeviceId = localDevice != null ? localDevice.getKey() : null;
        remoteDeviceFlags = remoteDevice != null ? remoteDevice.getId() : -1;
        localDeviceFlags = localDevice != null ? localDevice.getId() : -1;
        remoteDeviceName = remoteDevice != null ? remoteDevice.getDisplayName() : "";
        localDeviceName = localDevice != null ? localDevice.getDisplayName() : "";
    }

    /**
     * Each transfer gets a new ID, the application context, an idle smoother and tracker, and the
     * default priority 2.
     */
    protected Transfer()
    {
        transferId = idCounter++;
        context = ApplicationHolder.getInstance().getBaseContext();
        progressSmoother = new ProgressSmoother(this);
        createdTime = SystemClock.elapsedRealtime();
        tracker = new TransferMonitor(this);
        priority = 2;
    }

    /**
     * Helper method for logging transfer source and destination to EventTracker.
     */
    protected static void logEvent(Transfer transfer)
    {
        // The checks are ordered: bit 8 wins over mask 0x8403, and only a device with neither
        // starts a Send_To event, which needs a non-null local device for its key.
        int localDeviceFlags = transfer.getLocalDeviceFlags();
        MediaItem item = transfer.getSourceItem();
        Device localDevice = transfer.getLocalDevice();

        // A virtual item is resolved to its device-specific copy, so the Download event key
        // carries that copy's device ID.
        MediaItem deviceItem = item.isVirtual() ? item.ofDeviceId(item.getDeviceID()) : item;

        if ((localDeviceFlags & 8) != 0)
        {
            EventTracker.getInstance().startEvent(item.getGlobalPersistentID() + "Cloud_Upload");
        }
        else if ((localDeviceFlags & 0x8403) != 0)
        {
            EventTracker.getInstance().startEvent(item.getGlobalPersistentID() + "Download" + deviceItem.getDeviceID());
        }
        else if ((localDeviceFlags & 8) == 0 && (localDeviceFlags & 0x8403) == 0)
        {
            EventTracker.getInstance().startEvent(item.getGlobalPersistentID() + "Send_To" + localDevice.getKey());
        }
    }

    /**
     * Helper method to trim a file name so that its UTF-8 encoded base name stays within
     * 250 bytes, less the given bias and the extension.
     *
     * @param fileName the desired filename
     * @param bias number of bytes to reserve in addition to the extension
     * @return the trimmed filename
     *
     */
    public static String trimName(String fileName, int bias)
    {
        // Budget example: a bias of 10 and the extension mp4 leave 250-10-3-1 = 236 bytes for the
        // base name, where the 1 reserves the dot; the budget subtracts the extension's character
        // count, not its byte count.
        Charset charset = Charset.forName("UTF-8");
        String extension = PathUtils.getExtension(fileName);
        String baseName = PathUtils.getBaseName(fileName);

        int len = baseName.length();
        int desiredLen = 250 - bias - extension.length() - 1;

        byte[] trimmed = baseName.getBytes(charset);
        // Drops one trailing character at a time and re-encodes, so multi-byte characters count by
        // their UTF-8 size; a base name of 240 ASCII characters ends at 236. The budget must not
        // be negative, since the loop cannot shorten past an empty base name.
        while (trimmed.length > desiredLen)
        {
            baseName = baseName.substring(0, len-1);
            trimmed = baseName.getBytes(charset);
            --len;
        }

        String trimmedName = (extension.length() > 0) ? baseName + "." + extension : baseName;
        Logger.logVerbose(TAG, "trimmed " + fileName + " to " + trimmedName);

        return trimmedName;
    }

    //-------------------------------------------------------------------------

    // suspend the transfer
    public void suspend()
    {
        // The item's original location value is saved so resume can restore it; bit 0x20 is set on
        // top of it and the transfer moves to Waiting.
        savedFlags = sourceItem.getLocalFileLocation();
        sourceItem.setLocalFileLocation(savedFlags | 0x20);

        setState(7);
    }

    public void resume() {
        // Restores the value saved by suspend, which is 0 if suspend never ran, and stops the
        // tracker; the state is left unchanged.
        sourceItem.setLocalFileLocation(savedFlags);
        if (tracker != null)
            tracker.stop();
    }
    protected int savedFlags;

    // begin the transfer
    public void start()
    {
        // Synthetic transfers skip the progress reset and tracking and only move to Started; the
        // base isProgressSmoothed returns false, so the smoother thread runs only for subclasses
        // that override it.
        if (!isSynthetic())
        {
            progress = 0.0f;
            if (isProgressSmoothed())
                progressSmoother.start();
            // The tracker's sample interval is sized from the source file's size.
            tracker.setSampleInterval(sourceItem.getFileSize());
            tracker.start();
        }

        setState(2);
    }

    // pause the transfer
    public void pause()
    {
        tracker.pause();
        // Stopping the smoother joins its thread, so pause can block for up to one smoother sleep.
        progressSmoother.stop();

        setState(3);
    }

    // restart a paused transfer
    public void reactivate()
    {
        // Phase 1 marks a restart from scratch, which returns to Waiting rather than Started.
        if (phase == 1)
            setState(7);
        else
            setState(2);

        tracker.resume();
    }

    public  void reconnect()
    {
        tracker.setSampleInterval(sourceItem.getFileSize());
        tracker.start();

        setState(2);
    }

    // pause the transfer and hand it back to the transfer manager
    public void stop()
    {
        // pause posts the Paused change; the state is then set to Waiting directly, so no
        // notification is posted for Waiting before the manager requeues the transfer.
        pause();
        state = 7;
        TransferManager xferMgr = TransferManager.getInstance();
        xferMgr.requeue(this, true);
    }

    // pause the transfer and hand it back to the transfer manager
    public void stopWithPolicy(boolean cancelRestrictedTransfers)
    {
        // Same as stop, except that the caller chooses the flag passed to requeue.
        pause();
        state = 7;
        TransferManager xferMgr = TransferManager.getInstance();
        xferMgr.requeue(this, cancelRestrictedTransfers);
    }

    // cancel the transfer with error code 0
    public void abort()
    {
        cancel(0);
    }

    // cancel the transfer
    public void cancel(int code)
    {
        // The error code is stored even for a plain cancel; abort passes 0.
        setErrorCode(code);
        progressSmoother.stop();

        // remove from the transfer manager
        TransferManager xferMgr = TransferManager.getInstance();
        if (xferMgr != null)
        {
            xferMgr.unregister(this);
            xferMgr.notifyRemoved(this);
        }

        // keep the error state if it is already set
        if (state != 6)
            setState(5);
    }

    // fail the transfer
    public void fail()
    {
        failWithCode(1);
    }

    // fail the transfer with an error code
    public void failWithCode(int code)
    {
        // Unlike cancel, this overwrites any earlier state with Error.
        setErrorCode(code);
        progressSmoother.stop();

        // remove from the transfer manager
        TransferManager.getInstance().unregister(this);
        TransferManager.getInstance().notifyRemoved(this);
        setState(6);
    }

    // stop progress tracking and mark the transfer cancelled
    public void cancelTransfer()
    {
        // Stops progress tracking and marks the transfer Cancelled but, unlike cancel, leaves it
        // registered with the manager and keeps its error code.
        tracker.stop();
        progressSmoother.stop();

        setState(5);
    }

    public void pollTracker()
    {
    }

    public void refreshTracker()
    {
    }

    // put the transfer into the waiting state
    public void markWaiting()
    {
        setState(7);
    }

    // clear progress and resume offset and wait to restart the transfer
    public void restartFromScratch()
    {
        // The state becomes Waiting before phase becomes 1, so listeners notified by setState
        // still see the old phase; a new start event is then logged for the restart.
        progress = 0.0f;
        resumeOffset = 0;
        setState(7);
        phase = 1;

        Transfer.logEvent(this);
    }

    public int getState()
    {
        return state;
    }

    protected void setState(int newState)
    {
        // only process actual state transitions
        synchronized (this)
        {
            // Both blocks lock the same object, and Java monitors are reentrant, so the whole
            // method, including the library save request and the notifications below, runs under
            // this transfer's lock.
            boolean dispatch = false;

            synchronized (this)
            {
                if (this.state != newState)
                {
                    this.state = newState;
                    // Setting the same state again is ignored; a change is dispatched only when no
                    // finishListener is set.
                    dispatch = finishListener == null;
                }
            }

            if (dispatch)
            {
                // update the item's modification date for these states
                if (newState == 2
                        || newState == 1
                        || newState == 5)
                {
                    try
                    {
                        MediaItem item = getSourceItem();
                        item.setLastModificationDate(new Date());
                        if (item.getPlayCount() == 0)
                            item.setPlayCount(1);

                        MediaLibrary.getInstance().saveEntityAsync(item, this);
                    }
                    catch (Exception e)
                    {
                        Logger.logError(TAG, "error updating library: " + e.getMessage());
                    }
                }

                notifyStateChanged();
            }
        }
    }

    public Device getRemoteDevice()
    {
        return remoteDevice;
    }

    public int getRemoteDeviceFlags()
    {
        return remoteDeviceFlags;
    }

    public String getSourceDeviceId()
    {
        return sourceDeviceId;
    }

    public String getRemoteDeviceName()
    {
        return remoteDeviceName;
    }

    public Device getLocalDevice()
    {
        return localDevice;
    }

    public int getLocalDeviceFlags()
    {
        return localDeviceFlags;
    }

    public String getLocalDeviceId()
    {
        return localDeviceId;
    }

    public String getLocalDeviceName()
    {
        return localDeviceName;
    }

    public MediaItem getSourceItem()
    {
        return sourceItem;
    }

    public int getRetryCount()
    {
        return retryCount;
    }

    public long getStartOffset()
    {
        return startOffset;
    }

    // set the start offset only if none is set yet
    public void initStartOffset(long offset)
    {
        // A stored 0 counts as unset, so an offset of 0 can still be replaced later.
        if (startOffset == 0)
            startOffset = offset;
    }

    public int getSourceStatus()
    {
        return sourceStatus;
    }

    public int getTargetStatus()
    {
        return targetStatus;
    }

    public int getMode()
    {
        return mode;
    }

    public int getPhase()
    {
        return phase;
    }

     /*
     * getProgress - get progress of transfer (0-1)
     */
    public float getProgress()
    {

        // While the smoother runs, its eased value is returned unchanged.
        if (progressSmoother.isRunning())
            return progressSmoother.getSmoothedProgress();

        float tfProgress = 0;
        if (isActive())
        {
            // Example: smoothed 0.04 and progress 0.5 give 0.29, so the max below returns 0.5;
            // smoothed 0.04 and progress 0.02 give 0.05, which is above the raw 0.02. Inactive
            // transfers report raw progress, capped at 1.
            tfProgress = progressSmoother.getSmoothedProgress() + progress / 2;
        }

        return Math.min(Math.max(tfProgress, progress), 1.0f);


    }

    public boolean isBusy()
    {
        return tracker.isShortReady();
    }

    public boolean isPaused()
    {
        return tracker.isLongReady();
    }

    public float getSpeed()
    {
        return tracker.getShortAverage();
    }

    public float getTimeRemaining()
    {
        return tracker.getLongAverage();
    }

    public long getLastChange()
    {
        return lastChange;
    }

    public boolean isActive()
    {
        // NotStarted and Waiting count as inactive; Paused, Completed, Cancelled and Error all
        // count as active.
        return (state != 0) && (state != 7);
    }

    public boolean isFailed()
    {
        // Cancelled counts as failed, as well as Error.
        return state == 5 || state == 6;
    }

    public boolean isPausedState()
    {
        return state == 3;
    }

    public boolean isRestarted()
    {
        // Only a phase above 1 counts; restartFromScratch itself sets phase 1, which is not
        // counted.
        return phase > 1;
    }

    public boolean isFromDatabase()
    {
        return fromDatabase;
    }

    public int getFlags()
    {
        return flags;
    }

    public void setFlags(int flags)
    {
        this.flags = flags;
        // Either bit 0x20 or bit 0x100 raises the priority to 1 from the default 2; clearing those
        // bits later does not lower it again.
        if ((flags & 0x20) != 0 || (flags & 0x100) != 0)
            priority = 1;
    }

    public int getPriority()
    {
        return priority;
    }

    public MediaItem getLibraryItem()
    {
        return libraryItem;
    }


    public String getStreamUrl()
    {
        // A null URL is reported as an empty string, as in the three getters below.
        return streamUrl != null ? streamUrl.toString() : "";
    }

    public String getThumbnailUrl()
    {
        return thumbnailUrl != null ? thumbnailUrl.toString() : "";
    }

    public String getPreviewUrl()
    {
        return previewUrl != null ? previewUrl.toString() : "";
    }

    public String getArtworkUrl()
    {
        return artworkUrl != null ? artworkUrl.toString() : "";
    }

    public int getDefaultProfile()
    {
        return HelixVideoTranscoder.Profile.NOCOMPRESS.ordinal();
    }

    public long getCreatedTime()
    {
        return createdTime;
    }

    //-------------------------------------------------------------------------

    protected void setErrorCode(int code)
    {
        errorCode = code;
    }

    protected void notifyStateChanged()
    {
        // Each dispatched change posts transfer.state.change; Completed (4) also posts
        // transfer.complete, with this transfer as sender.
        NotificationCenter.getInstance().postNotification("transfer.state.change", null, this);
        if (getState() == 4)
        {
            NotificationCenter.getInstance().postNotification("transfer.complete", this, this);
        }

        // Tracking follows the local flags as in logEvent: mask 0x8403 tracks a download, neither
        // bit 8 nor mask 0x8403 tracks a send, and a device with bit 8 but no 0x8403 bit is not
        // tracked here.
        if ((getLocalDeviceFlags() & 0x8403) != 0)
            EventTracker.getInstance().trackDownload(getSourceItem(), getState());
        else if ((getLocalDeviceFlags() & 8) == 0 && (getLocalDeviceFlags() & 0x8403) == 0)
            EventTracker.getInstance().trackSendTo(getSourceItem(), getState(), getLocalDeviceId(), getLocalDeviceFlags());

        Logger.logDebug(TAG, "posting state change notification: " + state);
    }

    // post an notification for progress made on this transfer
    public void notifyProgress()
    {
        // Phase 10 suppresses the notification, but the time of this call is still recorded; the
        // smoother thread also calls this every 200 ms while it runs.
        if (phase != 10)
            NotificationCenter.getInstance().postNotification("transfer.progress", null, this);
        lastProgressTime = SystemClock.elapsedRealtime();
    }

    // get the offset to resume at
    public long getResumeOffset()
    {
        return resumeOffset;
    }

    public void setResumeOffset(long resumeOffset)
    {
        this.resumeOffset = resumeOffset;
    }

    //-------------------------------------------------------------------------
    // common tasks following a download or upload

    // add the given source item to the library
    protected void addToLibrary(MediaItem newItem, MediaItemGroup targetGroup)
    {
        // Unregisters first, so the manager no longer holds the transfer even if the library
        // update below fails.
        TransferManager.getInstance().unregister(this);

        // When both arguments are null, nothing is reconciled and the method only marks
        // completion.
        if (newItem != null || targetGroup != null)
        {
            List<MediaItem> items = new ArrayList<MediaItem>();
            // If only a group is given, the list stays empty.
            if (newItem != null)
                items.add(newItem);
            List<MediaItemGroup> groups = null;
            if (targetGroup != null)
            {
                groups = new ArrayList<MediaItemGroup>();
                groups.add(targetGroup);
            }

            try
            {
                if (newItem != null)
                    logItem("Transfer New", newItem);
                // Reconciles the new item and group into the local device's library, so
                // localDevice must be set; errors are logged and completion still follows.
                MediaLibrary.getInstance().reconcileDeviceChanges(localDevice.getKey(), null,
                        items, null, groups, null, 2, null);
            }
            catch (Exception e)
            {
                Logger.logError(TAG, "error updating library: " + e.getMessage());
            }
        }

        // When finishListener is set, setState posts nothing, so the onProgress call below is that
        // listener's only completion signal.
        setState(4);

        if (finishListener != null)
            finishListener.onProgress(this, phase);
    }

    // create a media item used to populate a local library entry
    protected MediaItem createLibraryItem(String sourceGuid)
    {
        logItem("Source", sourceItem);

        // The new item starts as a copy of all source properties and is then moved to the local
        // device: its asset URL is the thumbnail URL, the global ID is kept, and the persistent ID
        // is the given guid, which may be null.
        MediaItem item = new MediaItem(sourceItem.getAllProperties(), true);
        item.setDeviceID(localDevice.getKey());
        item.setLibraryInsertionDate(new Date());
        item.setAssetUrl(thumbnailUrl);
        item.setPersistentID(sourceGuid);
        item.setGlobalPersistentID(sourceItem.getGlobalPersistentID());

        // A nonzero source or target status overrides the source width or height; for example, a
        // source status of 1280 sets the width to 1280, while 0 keeps the source item's width.
        int s = getSourceStatus();
        item.setVideoWidth(s == 0 ? sourceItem.getVideoWidth() : s);
        s = getTargetStatus();
        item.setVideoHeight(s == 0 ? sourceItem.getVideoHeight() : s);

        // Stored so that getLibraryItem returns this item after the call.
        this.libraryItem = item;

        return item;
    }

    //-------------------------------------------------------------------------

    @Override
    public void mediaLibraryDidSave(MediaLibrary ml, Exception e)
    {
        if (e != null)
        {
            Logger.logDebug(TAG, "Error saving media item");
        }
    }

    // look up both devices and check that they are available and reachable
    public boolean checkDevices()
    {
        // Both devices are looked up again by ID, replacing any earlier references, and each must
        // be found and in state 3.
        remoteDevice = DeviceManager.getInstance().findByName(sourceDeviceId);
        localDevice = DeviceManager.getInstance().findByName(localDeviceId);
        boolean success = remoteDevice != null && remoteDevice.getState() == 3;
        success = success && localDevice != null && localDevice.getState() == 3;

        if (success)
        {
            // When a device has a bit of mask 0x188, its URL host must also resolve, with 4000
            // passed to DnsResolver.resolve; the remote device is checked first, and only one of
            // the two is resolved.
            if ((remoteDevice.getId() & 0x188) != 0)
                success = DnsResolver.resolve(remoteDevice.getUrlString(), 4000);
            else if ((localDevice.getId() & 0x188) != 0)
                success = DnsResolver.resolve(localDevice.getUrlString(), 4000);
        }
        return success;
    }

    // return true if the remote device is known and available
    public boolean isRemoteOnline()
    {
        boolean success = false;

        Device device = DeviceManager.getInstance().findByName(sourceDeviceId);
        if (device != null)
        {
            success = device.getState() == 3;
        }

        return success;
    }

    // log all properties of an item
    protected void logItem(String prefix, MediaItem item)
    {
        StringBuilder sb = new StringBuilder();
        if (prefix != null)
        {
            sb.append(prefix).append(' ');
        }
        // The item is labelled by its hash code in hex, followed by one line per property.
        sb.append("MediaItem: ").append(Integer.toHexString(item.hashCode()));
        PropertyMap props = item.getAllProperties();
        for (MediaProperty id : props)
        {
            sb.append("\n\t").append(id.toString()).append(": ").append(props.get(id));
        }

        Logger.logDebug(TAG, sb.toString());
    }

    public List<String> getGroupIds()
    {
        Logger.logVerbose(TAG, "getGroupIds " + groupIds);
        return groupIds;
    }

    public void setGroupIds(List<String> groupIds)
    {
        Logger.logVerbose(TAG, "setGroupIds " + groupIds);
        this.groupIds = groupIds;
    }

    /**
     * Subclasses return true to make start run the progress smoother.
     */
    public boolean isProgressSmoothed()
    { return false; }

    public void onUrlUpdated(String filePath, URL newUrl, HashMap<String, String> newItemIds)
    {
    }


    public Measurable getExtraInfo()
    {
        return null;
    }

    public String getSubtitle()
    {
        return "";
    }

    public int getProgressStep()
    {
        return 0;
    }

    /**
     * Subclasses return true to make start skip the progress reset and tracking.
     */
    protected boolean isSynthetic()
    {
        return false;
    }

    public String getSourceName()
    {
        return sourceId;
    }

    public String getTitle()
    {
        return null;
    }

    public abstract int getTypeCode();

    public String getDescription()
    {
        return "";
    }

    public String getDetail()
    {
        return "";
    }
}
