/*
 * Produces a playable local copy of the current narration item and hands it, or null, to a
 * callback on the UI thread. The background step looks the item up in the media library and
 * reconciles it once if the lookup finds nothing. If the item is virtual and the primary device
 * already has a copy, that copy is returned. Otherwise, when the network is connected, it
 * subscribes to transfer notifications, requests a download to the primary device and blocks on a
 * one-count latch for up to two minutes. handleNotification records the finished library item and
 * releases the latch, and onCancelled aborts the pending transfer.
 */
package com.altarel.IMP.activity.gallery;

import android.os.AsyncTask;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.realtimes.RealTimesMediaItems;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.action.TransferNotifier;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

class DefaultAudioPreparerTask extends AsyncTask<Void, Void, MediaItem> implements NotificationObserver
{
    /**
     * onDownloadStarted is called from doInBackground on the worker thread,
     * onDownloadProgressChanged from handleNotification, and onCompleted from onPostExecute on the
     * UI thread.
     */
    public interface CompletionCallback
    {
        void onDownloadStarted();
        void onDownloadProgressChanged(float progress);
        void onCompleted(MediaItem mediaItem);
    }

    /**
     * 120000 ms is two minutes; when the wait runs out, the result is whatever mTransferredItem
     * holds at that point, which is null unless state 4 has arrived.
     */
    private static final long TIMEOUT_MS = 120000;

    /**
     * A count of one: the first matching transfer state in cases 4 to 6, or a failed transfer
     * request, releases the wait, and later count-downs have no effect.
     */
    private CountDownLatch mSemaphore = new CountDownLatch(1);
    private CompletionCallback mCallback;
    private String mGpid; // Global Persistent ID of the downloaded media item.
    /**
     * Written only by case 4 in handleNotification and read after the latch is released or the
     * wait times out.
     */
    private MediaItem mTransferredItem;
    /**
     * Kept so onCancelled can abort the download; it stays null when requestTransfer throws.
     */
    private Transfer mTransfer;

    public DefaultAudioPreparerTask(CompletionCallback completionCallback)
    {
        mCallback = completionCallback;
    }

    @Override
    protected MediaItem doInBackground(Void... params) {
        // validate if local media item is synced
        List<MediaItem> list = validateMediaItemIsReconciled(RealTimesMediaItems.getCurrentNarrationItem());

        MediaItem item;
        // A null or empty lookup ends the task with null, so onCompleted receives null.
        if (list == null || list.isEmpty())
        {
            return null;
        }
        else
        {
            item = list.get(0);
        }

        // For a virtual item, the copy keyed by the primary device's key is returned directly,
        // which skips the download.
        if (item.isVirtual())
        {
            Device device = DeviceManager.getInstance().findPrimaryDevice();
            MediaItem localItem = item.ofDeviceId(device.getKey());

            if (localItem != null)
            {
                return localItem;
            }
        }

        // Cancellation is checked between steps so a cancelled task does not start a transfer.
        if (isCancelled())
        {
            return null;
        }

        if (NetworkMonitor.getInstance().isConnected())
        {
            // handleNotification compares every transfer against this ID, so it is set before the
            // observers are registered.
            mGpid = item.getGlobalPersistentID();
            if (isCancelled())
            {
                return null;
            }

            NotificationCenter nc = NotificationCenter.getInstance();

            // Observers are added before the transfer is requested so no early progress or state
            // change is missed.
            nc.addObserver(this, "transfer.progress");
            nc.addObserver(this, "transfer.state.change");

            try
            {
                mCallback.onDownloadStarted();
                scheduleDownloadTransfer(item);
                // The boolean from await is ignored: release and timeout are handled the same way,
                // and mTransferredItem alone decides the result.
                mSemaphore.await(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            // Observers are removed on every path after the wait, including timeout and interrupt,
            // so no later notification reaches this task.
            nc.removeObserver(this, "transfer.progress");
            nc.removeObserver(this, "transfer.state.change");

            if (isCancelled())
            {
                return null;
            }

            if (mTransferredItem != null)
            {
                return mTransferredItem;
            }
        }
        return null;
    }

    /**
     * Queries the library by the item's global persistent ID. An empty result triggers one
     * reconcile and a second query. An AbortedException leaves the first result in place, which
     * doInBackground treats as "no item".
     */
    private List<MediaItem> validateMediaItemIsReconciled(MediaItem targetItem) {
        MediaLibrary library = MediaLibrary.getInstance();
        MediaLibraryQuery qp = MediaLibraryQuery.forPersistentId(targetItem.getGlobalPersistentID());
        qp.setSorted(true);

        List<MediaItem> list = library.queryEntities(qp);

        if(list == null || list.isEmpty()) {
            try {
                library.reconcileNestedRelationships("RTACloud", Arrays.asList(targetItem), null, null, 4, null);
                list = library.queryEntities(qp);
            } catch (AbortedException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    private void scheduleDownloadTransfer(MediaItem item)
    {
        Device device = DeviceManager.getInstance().findPrimaryDevice();

        Set<MediaEntity> items = new HashSet<>();
        items.add(item);

        // The batch is registered with the notifier before the transfer is requested.
        TransferNotifier.getInstance().trackBatch(items, device.getKey());

        TransferManager transferManager = TransferManager.getInstance();
        // The request is bracketed by beginBatch and endBatch; endBatch also runs after a
        // NotEnoughStorageException is caught.
        transferManager.beginBatch();
        try
        {
            mTransfer = device.requestTransfer(item);
        }
        catch (NotEnoughStorageException e)
        {
            e.printStackTrace();
            // No transfer exists to report a state, so the latch is released here to spare the
            // caller the full two-minute wait.
            mSemaphore.countDown();
        }
        transferManager.endBatch();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // If requestTransfer failed, mTransfer is null and there is nothing to abort.
        if (mTransfer != null)
        {
            mTransfer.abort();
        }
    }

    @Override
    protected void onPostExecute(MediaItem mediaItem)
    {
        mCallback.onCompleted(mediaItem);
        // The callback is dropped after its single use, so the finished task holds no reference to
        // it.
        mCallback = null;
    }

    @Override
    public void handleNotification(String notificationName, Object object, Object sender) {
        if ("transfer.state.change" == notificationName)
        {
            Transfer transfer = (Transfer) sender;
            MediaItem item = transfer.getSourceItem();
            // Notifications for transfers of other items are ignored; compareTo returning 0 means
            // the IDs are equal strings.
            if (mGpid.compareTo(item.getGlobalPersistentID()) == 0)
            {
                switch (transfer.getState())
                {
                    // completed: keep the result, then release the waiting task
                    case 4:
                        mTransferredItem = transfer.getLibraryItem();
                    case 5:
                    case 6:
                        // States 4, 5 and 6 release the waiting thread; any other state keeps it
                        // waiting.
                        mSemaphore.countDown();
                    break;

                    default:
                    break;
                }
            }
        }
        else if ("transfer.progress" == notificationName)
        {
            Transfer transfer = (Transfer) sender;
            MediaItem item = transfer.getSourceItem();
            if (mGpid.compareTo(item.getGlobalPersistentID()) == 0)
            {
                // The transfer's progress value is forwarded unchanged.
                mCallback.onDownloadProgressChanged(transfer.getProgress());
            }
        }
    }
}
