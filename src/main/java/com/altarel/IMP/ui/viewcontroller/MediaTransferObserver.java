/*
 * Shows the progress of the transfers tied to one media entity on a Display, listening to the
 * shared NotificationCenter for "transfer.progress" and "transfer.state.change". Setting the
 * entity or the display triggers a resync. With both present, it registers and pulls the entity's
 * transfers from TransferManager; otherwise it deregisters. Notifications whose transfer matches
 * the entity are re-posted to the main looper, where state changes decide bar visibility and both
 * kinds feed updateProgressBarForTransfers. That method folds the transfers into one status code,
 * an average progress, a colour, a status text and a time-remaining text, then pushes them to the
 * Display.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.res.ResourcesCompat;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import java.util.Iterator;
import java.util.List;

public class MediaTransferObserver implements NotificationObserver
{
    /**
     * Receiver for everything the observer renders; the observer calls it only while it holds a
     * non-null reference to it.
     */
    public interface Display
    {
        // additional filtering of the transfers to display
        public List<Transfer> filterTransfers(List<Transfer> transfers);

        // transfer status/info text
        public void setTransferStatusText(String s);
        public void setTransferInfoText(String s);
        public void setTransferPercentText(String s);

        // transfer progress bar
        public void setTransferProgress(float progress, boolean animate);

        // set progress bar color
        public void setTransferProgressBarColor(int color);

        // Transfer display options
        public int getTransferDisplayOptions();

        /**
         * Callers pass true as the first argument to hide the bar and false to show it.
         */
        public void setProgressBarVisible(boolean hidden, boolean animate);
    }

    /**
     * Bit flags returned by getTransferDisplayOptions; the long-status bit is tested with a
     * bitwise AND, so any other bits are ignored.
     */
    public static final int TRANSFER_DISPLAY_OPTION_NONE                = 0;
    public static final int TRANSFER_DISPLAY_OPTION_LONG_STATUS_TEXT    = 1;

    /**
     * Volatile because handleNotification may read it while a setter writes it; that method copies
     * it into a local before checking it.
     */
    private volatile MediaEntity mMediaEntity;
    private Display mDisplay;

    /**
     * Runs 0 to 3 and advances once per WAITING status message to animate the trailing dots.
     */
    private int mWaitCycle = 0;

    /**
     * Guards registration so the observer is added to each notification name at most once and
     * removed only after it was added.
     */
    private boolean mIsObserving;

    public Display getDisplay()
    {
        return mDisplay;
    }

    /**
     * Resyncs only when the reference actually changes, so setting the same display again does no
     * work.
     */
    public void setDisplay(Display display)
    {
        if (mDisplay!=display)
        {
            mDisplay = display;
            syncProgressDisplay();
        }
    }

    public MediaEntity getMediaEntity()
    {
        return mMediaEntity;
    }

    /**
     * Resyncs only when the reference changes; the new entity decides which transfers are pulled
     * and which notifications match.
     */
    public void setMediaEntity(MediaEntity mediaEntity)
    {
        if (mediaEntity!=mMediaEntity)
        {
            mMediaEntity = mediaEntity;
            syncProgressDisplay();
        }
    }

    /**
     * Registration is lazy: syncProgressDisplay calls this only when both an entity and a display
     * are set.
     */
    private void registerForNotifications()
    {
        if(!mIsObserving)
        {
            NotificationCenter.getInstance().addObserver(this, "transfer.progress");
            NotificationCenter.getInstance().addObserver(this, "transfer.state.change");

            mIsObserving = true;
        }
    }

    private void deregisterFromNotifications()
    {
        if (mIsObserving)
        {
            NotificationCenter nc = NotificationCenter.getInstance();

            if (nc != null) {
                nc.removeObserver(this, "transfer.progress");
                nc.removeObserver(this, "transfer.state.change");
            }

            mIsObserving = false;
        }
    }

    /**
     * Visibility is decided from the unfiltered transfer list. If the Display's filter then
     * removes every transfer, updateProgressBarForTransfers returns early, and the bar is still
     * made visible with its texts left untouched.
     */
    private void syncProgressDisplay()
    {
        boolean hideProgressBar = true;
        if (mMediaEntity != null && mDisplay != null)
        {
            registerForNotifications();

            List<Transfer> transfers = TransferManager.getInstance().getTransfersForEntity(mMediaEntity);

            if (transfers.size() > 0)
            {
                updateProgressBarForTransfers(transfers);
                hideProgressBar = false;
            }
        }
        else
        {
            deregisterFromNotifications();
        }

        // Runs on every path, so clearing the entity or the display also asks a present display to
        // hide the bar.
        updateProgressBarVisibility(hideProgressBar, false);
    }

    private void updateProgressBarVisibility(boolean isHidden, boolean animate)
    {
        if (mDisplay != null) {
            mDisplay.setProgressBarVisible(isHidden, animate);
        }
    }

    /**
     * Status codes produced by getStatusForTransfers; they select the bar colour and the status
     * text, and decide whether the time-remaining and percent texts are shown.
     */
    private static final int TRANSFER_STATUS_RUNNING = 0;
    private static final int TRANSFER_STATUS_SLOW = 1;
    private static final int TRANSFER_STATUS_PAUSED_NO_CONNECTION = 2;
    private static final int TRANSFER_STATUS_PAUSED_WIFI = 3;
    private static final int TRANSFER_STATUS_PAUSED_STREAMING = 4;
    private static final int TRANSFER_STATUS_PAUSED_QUEUED = 5;
    private static final int TRANSFER_STATUS_QUEUED = 6;
    private static final int TRANSFER_STATUS_WAITING = 7;
    private static final int TRANSFER_STATUS_TRANSCODING = 8;

    /**
     * Compared with averaged Transfer.getSpeed values: an average below 1.0 counts as stalling,
     * and one below 20 * 1024 = 20480 counts as slow.
     */
    private static final float STALLING_TRANSFER_RATE_THRESHOLD         = 1.0f;
    private static final float SLOW_TRANSFER_RATE_THRESHOLD             = 20.0f * 1024;
    private static final float SLOW_TRANSFER_REMAINING_TIME_LIMIT       = 5.0f;

    private void updateProgressBarForTransfers(List<Transfer> transfers)
    {
        if (mDisplay == null)
        {
            return;
        }

        // The Display may narrow the list. An empty result leaves the display untouched, which
        // also keeps the division in getOverallProgressForTransfers away from a zero count.
        transfers = mDisplay.filterTransfers(transfers);
        if (transfers.isEmpty())
        {
            return;
        }

        // Single-element arrays serve as out-parameters. getStatusForTransfers fills them with the
        // OR of the transfer flags, a count slot it sets to zero, and the OR of the local device
        // flags.
        int[] flags = new int[1];
        int[] phases = new int[1];
        int[] localFlags = new int[1];
        int status = getStatusForTransfers(transfers, flags, phases, localFlags);

        int purpose = flags[0];
        int phase = phases[0];
        int localDeviceFlags = localFlags[0];

        float progress = getOverallProgressForTransfers(transfers);

        Context context = ApplicationHolder.getInstance().getContext();
        int color = getStatusBarColorWithProgress(status, context);

        String info = null;
        // No time estimate is shown for WAITING or PAUSED_NO_CONNECTION. An active transfer whose
        // valid average rate is below 1.0 and that is not transcoding also lands in
        // PAUSED_NO_CONNECTION, so it shows no time.
        if (status != TRANSFER_STATUS_WAITING && status != TRANSFER_STATUS_PAUSED_NO_CONNECTION)
        {
            info = getTimeRemainingTextForTransfers(transfers);
        }

        String status_message = null;
        if ((mDisplay.getTransferDisplayOptions() & TRANSFER_DISPLAY_OPTION_LONG_STATUS_TEXT)!=0)
        {
            status_message = getStatusMessageWithProgress(progress, purpose, phase, status, localDeviceFlags, true);
        }
        else
        {
            status_message = getStatusMessageWithProgress(progress, purpose, phase, status, localDeviceFlags, false);
        }

        String progressPercent = null;

        // The WAITING status text carries no percentage of its own, so the percent goes to a
        // separate field in that case; every other status gets null there.
        if (status == TRANSFER_STATUS_WAITING)
        {
            progressPercent = getProgressPercent(progress);
        }

        mDisplay.setTransferProgressBarColor(color);
        mDisplay.setTransferStatusText(status_message);
        mDisplay.setTransferInfoText(info);
        mDisplay.setTransferPercentText(progressPercent);

        mDisplay.setTransferProgress(progress, false);
    }

    /**
     * Reacts to one transfer's state change. States 0, 2 and 7 show the bar with animation. States
     * 4, 5 and 6 hide it and skip the refresh when the entity's list holds no transfer other than
     * this one, for example only the changed transfer itself or nothing. Any other state only
     * refreshes.
     */
    private void transferStateDidChange(Transfer transfer)
    {
        // Reads the entity at run time, which may differ from the one matched when the
        // notification arrived.
        List<Transfer> transfers = TransferManager.getInstance().getTransfersForEntity(mMediaEntity);

        boolean updateProgressBar = true;

        int state = transfer.getState();
        switch (state)
        {
            case 0:
            case 2:
            {
                updateProgressBarVisibility(false, true);
            }
            break;

            case 4:
            case 5:
            case 6:
            {
                boolean othersAreIdle = true;

                // Compared by reference; the flag stays true only if every listed transfer is this
                // same object.
                for (Transfer t : transfers) {
                    if (t != transfer) {
                        othersAreIdle = false;
                    }
                }

                if (othersAreIdle) {
                    updateProgressBarVisibility(true, true);
                    updateProgressBar = false;
                }
            }
            break;

            case 7:
            {
                updateProgressBarVisibility(false, true);
            }
            break;
        }

        if (updateProgressBar)
        {
            updateProgressBarForTransfers(transfers);
        }
    }

    private void transferDidChangeProgress(Transfer transfer)
    {
        if(TransferManager.getInstance() != null)
            updateProgressBarForTransfers(TransferManager.getInstance().getTransfersForEntity(mMediaEntity));
    }

    /**
     * Entity and display are copied to locals so the null checks and the match use one snapshot.
     * Matching work is re-posted through mHandler, so the Display is updated on the main looper's
     * thread.
     */
    @Override
    public void handleNotification(final String notificationName, Object object, Object sender)
    {
        final MediaEntity mediaEntity = mMediaEntity;
        final Display display = mDisplay;

        if (mediaEntity != null && display != null && TransferManager.getInstance() != null)
        {
            // The name is compared by reference with the literal, so a match needs the sender to
            // pass that same String instance.
            if ("transfer.state.change" == notificationName)
            {
                // The sender is cast to Transfer; the notification object argument is not read.
                final Transfer transfer = (Transfer)sender;
                if (sameMediaEntities(mediaEntity, transfer.getSourceItem()))
                {
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run() { transferStateDidChange(transfer); }
                    });
                }
            }
            else if ("transfer.progress" == notificationName)
            {
                final Transfer transfer = (Transfer)sender;
                if (sameMediaEntities(mediaEntity, transfer.getSourceItem()))
                {
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run() { transferDidChangeProgress(transfer); }
                    });
                }
            }
        }
    }

    private void onFbUploadFinished()
    {
        updateProgressBarVisibility(true, true);
    }

    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread
     * delivered the notification.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Tries progressively looser matches and returns true on the first hit. It checks the same
     * reference, then equal non-zero object IDs, then equal global persistent IDs. Next it checks
     * a video story whose persistent ID prefixes the other's global persistent ID, and last a
     * group containing the other item. Two nulls match through the reference check; a single null
     * returns false.
     */
    private boolean sameMediaEntities(MediaEntity item1, MediaEntity item2)
    {
        // shortcut
        if (item1==item2)
        {
            return true;
        }

        // ensure
        if (item1==null || item2==null)
        {
            return false;
        }

        // compare ids
        long objectId1 = item1.getObjectID();
        long objectId2 = item2.getObjectID();

        // Zero counts as no ID, so two entities both with ID 0 fall through to the string checks.
        if (objectId1!=0 && objectId2!=0 && objectId1==objectId2)
        {
            return true;
        }

        // compare global and persistent ids
        String globalPersistentID1 = item1.getGlobalPersistentID();
        String globalPersistentID2 = item2.getGlobalPersistentID();

        if (globalPersistentID1!=null && globalPersistentID1.equals(globalPersistentID2))
        {
            return true;
        }

        String persistentID1 = item1.getPersistentID();
        String persistentID2 = item2.getPersistentID();

        // The prefix test runs in both directions, so either argument may be the video story.
        if (item1.isVideoStory() && globalPersistentID2!=null && persistentID1!=null && globalPersistentID2.startsWith(persistentID1))
        {
            return true;
        }

        if (item2.isVideoStory() && globalPersistentID1!=null && persistentID2!=null && globalPersistentID1.startsWith(persistentID2))
        {
            return true;
        }

        if (item1 instanceof MediaItemGroup && item2 instanceof MediaItem)
        {
            if (doesGroupContainsMediaItem((MediaItemGroup)item1, (MediaItem)item2))
            {
                return true;
            }
        }

        if (item1 instanceof MediaItem && item2 instanceof MediaItemGroup)
        {
            if (doesGroupContainsMediaItem((MediaItemGroup)item2, (MediaItem)item1))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Linear scan of the group's items by global persistent ID; an item with a null global
     * persistent ID returns false.
     */
    private boolean doesGroupContainsMediaItem(MediaItemGroup group, MediaItem item)
    {
        String globalPersistentID = item.getGlobalPersistentID();

        if (globalPersistentID!=null)
        {
            for (MediaItem aitem : group.getItems())
            {
                String globalPersistentID2 = aitem.getGlobalPersistentID();

                if (globalPersistentID2!=null && globalPersistentID2.equals(globalPersistentID))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Plain mean of getProgress; progresses 0.2 and 0.6 give 0.4. The list must be non-empty,
     * because 0 / 0 in float arithmetic yields NaN.
     */
    private float getOverallProgressForTransfers(List<Transfer> transfers)
    {
        int count = transfers.size();
        float progress = 0;

        for (Transfer t  : transfers)
        {
            progress += t.getProgress();
        }

        return progress / count;
    }

    /**
     * Starts at PAUSED_NO_CONNECTION and overrides it. Any transfer in state 2 makes the set
     * active. Phase 9 then maps to WAITING for mode 1, TRANSCODING for mode 2, and -1 otherwise.
     * Outside phase 9, a valid average rate below 1.0 keeps PAUSED_NO_CONNECTION. Otherwise the
     * status is SLOW when a valid average is below 20480, else RUNNING, including when no rate is
     * valid. When inactive and every transfer is in state 7, the status is QUEUED, or
     * PAUSED_QUEUED if any progress exceeds 0.1.
     */
    private int getStatusForTransfers(List<Transfer> transfers, int[] outPurpose, int[] outCount, int[] outLDFlags)
    {
        int status = TRANSFER_STATUS_PAUSED_NO_CONNECTION;
        int purpose = 0;
        int transferPhase = 0;
        int transferMode = 0;
        int localDeviceFlags = 0;

        boolean active = false;
        boolean waiting = true;
        boolean hasProgress = false;

        Iterator<Transfer> it = transfers.iterator();
        while (it.hasNext())
        {
            Transfer transfer = it.next();

            int state = transfer.getState();
            // Mode and phase are overwritten on each iteration, so the last transfer's values
            // decide the transcoding check.
            transferMode = transfer.getMode();

            float progress = transfer.getProgress();

            if (state != 7) {
                waiting = false;
            }
            if (!hasProgress && progress > 0.1f) {
                hasProgress = true;
            }

            active = active || state == 2;

            // OR-ing can produce a value that no purpose case matches. For example, 1 | 2 = 3
            // falls to the default message.
            purpose |= transfer.getFlags();
            transferPhase = transfer.getPhase();

            localDeviceFlags |= transfer.getLocalDeviceFlags();
        }

        if (outPurpose!=null)
        {
            outPurpose[0] = purpose;
        }

        if (outCount!=null)
        {
            // The count slot is always set to zero here.
            outCount[0] = 0;
        }

        if (outLDFlags!=null)
        {
            outLDFlags[0] = localDeviceFlags;
        }

        if (active)
        {
            boolean[] returnedValid = new boolean[]{false};
            float bytesPerSecond = getAverageTransferRateForTransfers(transfers, false, returnedValid);
            boolean isSlow = returnedValid[0] && bytesPerSecond < SLOW_TRANSFER_RATE_THRESHOLD;

            returnedValid[0] = false;
            float currentRate = getAverageTransferRateForTransfers(transfers, true, returnedValid);
            boolean isStalling = returnedValid[0] && currentRate < STALLING_TRANSFER_RATE_THRESHOLD;

            boolean isTranscoding = transferPhase == 9;
            if (isTranscoding)
            {
                if (transferMode == 1)
                {
                    status = TRANSFER_STATUS_WAITING;
                }
                else if (transferMode == 2)
                {
                    status = TRANSFER_STATUS_TRANSCODING;
                }
                else
                {
                    status = -1;
                }
            }
            else if (!isStalling)
            {
                if (isSlow)
                {
                    status = TRANSFER_STATUS_SLOW;
                }
                else
                {
                    status = TRANSFER_STATUS_RUNNING;
                }
            }
        }
        else if (waiting)
        {
            status = hasProgress ? TRANSFER_STATUS_PAUSED_QUEUED : TRANSFER_STATUS_QUEUED;
        }

        return status;
    }

    private boolean isTransferManagerPaused()
    {
        return TransferManager.getInstance().isPaused();
    }

    /**
     * Picks a message resource by purpose. count > 0 picks the resources named without -ing
     * (mto_upload), and 0 picks those with it (mto_uploading); purpose 16 instead picks the -ing
     * form for count < 2. entityType receives the OR'd local device flags, and only the exact
     * value 8 selects the upload strings over the send strings for purposes 1 and 4.
     */
    private String getStatusMessageForTransferPurpose(int purpose, boolean longDescriptiveMessage, int count, int entityType)
    {
        Resources resources = ApplicationHolder.getInstance().getResources();

        int message = 0;

        switch (purpose)
        {
            case 1:
            case 4:
                message = entityType==8 ? (count > 0 ? R.string.mto_upload : R.string.mto_uploading) : (count > 0 ? R.string.mto_send : R.string.mto_sending);
                break;

            case 2:
            {
                message = count > 0 ? R.string.mto_download : R.string.mto_downloading;
            }
            break;

            case 8:
            case 32:
            case 256:
                message = R.string.mto_sharing;
                break;

            case 16:
                message = longDescriptiveMessage ? (count < 2 ? R.string.mto_adding_to_album : R.string.mto_add_to_album) : (count < 2 ? R.string.mto_adding : R.string.mto_add);
                break;

            case 128:
                message = longDescriptiveMessage ? (count > 0 ? R.string.mto_upload_higher_quality : R.string.mto_uploading_higher_quality) : (count > 0 ? R.string.mto_upload : R.string.mto_uploading);
                break;

            default:
                message = count > 0 ? R.string.mto_transfer : R.string.mto_transferring;
                break;
        }

        return resources.getString(message);
    }

    /**
     * Only SLOW and the three paused codes get their own colours. RUNNING, PAUSED_STREAMING,
     * QUEUED, WAITING, TRANSCODING and -1 all resolve to the normal colour.
     */
    private int getStatusBarColorWithProgress(int status, Context context)
    {
        // set the status bar color
        int colorId = 0;

        switch (status)
        {
            case TRANSFER_STATUS_RUNNING:
            {
                colorId = R.color.transfer_progress_normal;
            }
            break;

            case TRANSFER_STATUS_SLOW:
            {
                colorId = R.color.transfer_progress_slow;
            }
            break;

            case TRANSFER_STATUS_PAUSED_NO_CONNECTION:
            case TRANSFER_STATUS_PAUSED_QUEUED:
            case TRANSFER_STATUS_PAUSED_WIFI:
            {
                colorId = R.color.transfer_progress_suspended;
            }
            break;

            case TRANSFER_STATUS_PAUSED_STREAMING:
            {
                colorId = R.color.transfer_progress_normal;
            }
            break;

            case TRANSFER_STATUS_QUEUED:
            {
                colorId = R.color.transfer_progress_normal;
            }
            break;

            default:
            {
                colorId = R.color.transfer_progress_normal;
            }
            break;
        }

        // ResourcesCompat resolves the colour against the app theme, including on API levels older
        // than Resources.getColor(int, Theme).
        return ResourcesCompat.getColor(context.getResources(), colorId, context.getTheme());
    }

    /**
     * Builds the status line. Running and transcoding append the percent to the -ing purpose
     * message, and slow adds ": " plus a slow notice. Paused codes show a reason, prefixed in long
     * mode by the non -ing purpose message and two spaces. Queued formats mto_waiting_to around
     * the purpose message, WAITING animates dots, and status -1 yields null.
     */
    private String getStatusMessageWithProgress(float progress, int purpose, int transferPhase, int status, int flags, boolean longMessage)
    {
        Resources resources = ApplicationHolder.getInstance().getResources();
        
        String message = null;

        String progressText = " " + getProgressPercent(progress);

        switch (status)
        {
            case TRANSFER_STATUS_RUNNING:
            case TRANSFER_STATUS_TRANSCODING:
            {
                message = getStatusMessageForTransferPurpose(purpose, longMessage, 0, flags) + progressText;
            }
            break;

            case TRANSFER_STATUS_SLOW:
            {
                int mto = longMessage ? R.string.mto_slow_connection : R.string.mto_slow;

                message = getStatusMessageForTransferPurpose(purpose, longMessage, 0, flags) + progressText + ": " + resources.getString(mto);
            }
            break;

            case TRANSFER_STATUS_PAUSED_WIFI:
            case TRANSFER_STATUS_PAUSED_NO_CONNECTION:
            case TRANSFER_STATUS_PAUSED_STREAMING:
            case TRANSFER_STATUS_PAUSED_QUEUED:
            {
                if (longMessage)
                {
                    message = getStatusMessageForTransferPurpose(purpose, false, 1, flags);
                }

                int mto = 0;
                if (status==TRANSFER_STATUS_PAUSED_NO_CONNECTION)
                {
                    mto = R.string.mto_no_connection;
                }
                else if (status==TRANSFER_STATUS_PAUSED_WIFI)
                {
                    mto = R.string.mto_no_wifi;
                }
                else if (status==TRANSFER_STATUS_PAUSED_STREAMING && longMessage)
                {
                    mto = R.string.mto_waiting_playback_finished;
                }
                else
                {
                    mto = R.string.mto_waiting;
                }

                if (message!=null)
                {
                    message = message + "  " + resources.getString(mto);
                }
                else
                {
                    message = resources.getString(mto);
                }
            }
            break;

            case TRANSFER_STATUS_QUEUED:
            {
                message = String.format(resources.getString(R.string.mto_waiting_to), getStatusMessageForTransferPurpose(purpose, longMessage, 2, flags));
            }
            break;

            case TRANSFER_STATUS_WAITING:
            {
                message = resources.getString(R.string.mto_uploading_animated);
                // Pads two spaces for each missing " ." so the suffix is always six characters.
                // Trace: mWaitCycle 0 gives ticks (4 + 0 - 1) % 4 = 3, so three dots and no
                // padding. Values 1, 2 and 3 give zero, one and two dots, and then the cycle wraps
                // to 0.
                int waitCount = 4;

                int ticks = (waitCount + mWaitCycle - 1) % waitCount;
                for (int i = 0; i < ticks; ++i)
                {
                    message += " .";
                }
                int renderTicks = waitCount - ticks - 1;
                for (int i = 0; i < renderTicks; ++i)
                {
                    message += "  ";
                }
                ++mWaitCycle;

                if (mWaitCycle >= waitCount) mWaitCycle = 0;
            }
            break;

            default:
                break;
        }

        return message;
    }

    private String getProgressPercent(float progress)
    {
        // Rounds up, so 0.423 shows as 43% and any positive progress shows at least 1%.
        return ((int)Math.ceil(progress*100) + "%");
    }

    /**
     * Averages getSpeed over transfers that are active and report a positive speed; speeds 10 and
     * 30 give 20. When none qualify, outValid is false and 0 is returned, so callers can ignore
     * the value.
     */
    private float getAverageTransferRateForTransfers(List<Transfer> transfers, boolean useCurrentRate, boolean[] outValid)
    {
        int validCount = 0;
        float average = 0.0f;
        for (Transfer t : transfers)
        {
            boolean isEstimateValid = t.getSpeed() > 0;
            if (t.isActive() && isEstimateValid)
            {
                average += t.getSpeed();
                ++validCount;
            }
        }

        boolean valid = (validCount > 0);

        if (outValid!=null) outValid[0] = valid;
        if (valid) average /= validCount;

        return average;
    }

    /**
     * Largest positive time remaining, truncated to int; outValid is false when no transfer
     * reports more than zero.
     */
    private int getMaxTimeRemainingForTransfers(List<Transfer> transfers, boolean[] outValid)
    {
        boolean valid = false;
        int mtr = 0;
        for (Transfer t : transfers)
        {
            if (t.getTimeRemaining() > 0)
            {
                valid = true;
                mtr = Math.max(mtr, (int) t.getTimeRemaining());
            }
        }

        if (outValid!=null) outValid[0] = valid;

        return mtr;
    }

    /**
     * Formats seconds. Under 60 it gives "45s" for 45. Under 3600 it gives whole minutes, so 125
     * becomes "2m". Longer times become hours and minutes: 3725 s is 62 minutes, giving "1h, 2m".
     * Returns null when no estimate is valid.
     */
    private String getTimeRemainingTextForTransfers(List<Transfer> transfers)
    {
        String timeRemaining = null;
        boolean[] isEstimateValid = new boolean[]{false};
        int estimatedTimeRemainingInSec = getMaxTimeRemainingForTransfers(transfers, isEstimateValid);
        if (isEstimateValid[0])
        {
            if (estimatedTimeRemainingInSec < 60)
            {
                timeRemaining = Integer.toString(estimatedTimeRemainingInSec) + "s";
            }
            else if (estimatedTimeRemainingInSec < 60*60)
            {
                timeRemaining = Integer.toString(estimatedTimeRemainingInSec/60) + "m";
            }
            else
            {
                int minsRemaining = estimatedTimeRemainingInSec / 60;
                timeRemaining = Integer.toString(minsRemaining/60) + "h, " + Integer.toString(minsRemaining%60) + "m";
            }
        }

        return timeRemaining;
    }

    private static final int IMPERATIVE_LEVEL_NONE  = 0;
    private static final int IMPERATIVE_LEVEL_SOME  = 1;
    private static final int IMPERATIVE_LEVEL_ALL   = 2;

    private static final int WAIT_CYCLE_LENGTH      = 4;
}
