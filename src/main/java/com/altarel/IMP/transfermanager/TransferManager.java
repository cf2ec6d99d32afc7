/*
 * Queues file transfers to devices and runs one dispatcher thread that starts them, starting one
 * only while fewer than two known transfers are out of the waiting queue and no batch is open.
 * Callers add transfers through requestTransfer or enqueueTransfer; the dispatcher takes the
 * oldest waiting one and either starts it or, when it was dispatched before or restored from the
 * database, reconnects it. Cancelled or failed transfers sit in a removed list until
 * processTransfer requeues or drops them. The singleton is reference counted through acquire and
 * release, and every list is guarded by lock.
 */
package com.altarel.IMP.transfermanager;

import android.content.Context;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.transfermanager.pending.PendingTransfersTask;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.RealTimesSDK.R;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.Logger;
import com.altarel.util.NetworkMonitor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Keeps the device transfers and starts the waiting ones, at most maxActive at a time and none
 * while a batch is open. Reference counted: the last release captures the unfinished transfers,
 * and the next start resumes them through a PendingTransfersTask.
 */
public class TransferManager implements Runnable {

    /**
     * pendingTask is static so the capture made by shutdown outlives the dropped instance and
     * reaches the next instance's start.
     */
    private static TransferManager instance;
    private static int refCount;
    private static PendingTransfersTask pendingTask;

    private final Object lock = new Object();
    /**
     * transfers holds every known transfer; waiting is the FIFO subset still to be dispatched, so
     * transfers minus waiting counts those out of the queue.
     */
    private final ArrayList<Transfer> transfers = new ArrayList<Transfer>();
    private final ArrayList<Transfer> waiting = new ArrayList<Transfer>();
    private final ArrayList<Transfer> removed = new ArrayList<Transfer>();
    /**
     * Records each transfer dispatched once; a second dispatch reconnects it instead of starting
     * it over.
     */
    private final HashSet<Transfer> started = new HashSet<Transfer>();
    private final int maxActive = 2;
    /**
     * Nesting depth of beginBatch calls; dispatching holds until it is back to zero.
     */
    private int batchDepth;
    private volatile boolean running;
    private Thread thread;

    public static synchronized void acquire(Context context) {
        getInstance();
        refCount++;
    }

    public static synchronized TransferManager getInstance() {
        if (instance == null) {
            instance = new TransferManager();
        }
        return instance;
    }

    public static synchronized void release() {
        // One release more than acquire drives the count to -1; it is reset to zero and the
        // instance still shuts down, so later acquires count from a clean zero.
        if (--refCount > 0) {
            return;
        }
        refCount = 0;
        if (instance != null) {
            instance.shutdown();
            // Dropping the instance makes the next getInstance build a fresh manager whose start
            // launches a new dispatcher.
            instance = null;
        }
    }

    /** Starts the dispatcher, and resumes the transfers captured by the last release. */
    public void start() {
        synchronized (lock) {
            // A second start on the same instance returns here, so the pending task is taken only
            // once per instance.
            if (thread != null) {
                return;
            }
            running = true;
            thread = new Thread(this, "TransferManager");
            thread.start();
        }
        final PendingTransfersTask task;
        synchronized (TransferManager.class) {
            // Taking and clearing the task under the class lock hands it to exactly one starter.
            task = pendingTask;
            pendingTask = null;
        }
        if (task != null) {
            // The pending task runs on its own thread so waiting for devices blocks neither the
            // caller nor the dispatcher.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    task.run();
                    task.onFinished();
                }
            }, "PendingTransfers").start();
        }
    }

    private void shutdown() {
        List<Transfer> unfinished;
        synchronized (lock) {
            // running false plus notifyAll wakes the dispatcher from its wait so its loop ends.
            running = false;
            lock.notifyAll();
            // Copied under lock; the transfers are cancelled outside it, after the resume task is
            // stored.
            unfinished = new ArrayList<Transfer>(transfers);
            transfers.clear();
            waiting.clear();
            started.clear();
            removed.clear();
        }
        if (!unfinished.isEmpty()) {
            ResumeTask task = new ResumeTask(unfinished);
            synchronized (TransferManager.class) {
                pendingTask = task;
            }
            // the partial files stay for the resume
            for (Transfer t : unfinished) {
                t.cancelTransfer();
            }
        }
    }

    /**
     * Creates the transfer of item to device and queues it. Throws when the device's storage
     * lacks the item's size.
     */
    public Transfer requestTransfer(Device device, MediaItem item) throws NotEnoughStorageException {
        File dir = device.getStorageDir(true);
        long needed = item.getFileSize();
        // A null storage dir skips the check. For 500 MB needed and 200 MB usable, the exception
        // carries the 300 MB shortfall.
        if (dir != null && dir.getUsableSpace() < needed) {
            throw new NotEnoughStorageException(needed - dir.getUsableSpace());
        }
        Transfer transfer = Transfer.create(device, item, HelixVideoTranscoder.Profile.NOCOMPRESS, 0);
        // Transfer.create can yield null; then nothing is queued and null is returned.
        if (transfer != null) {
            enqueueTransfer(transfer);
        }
        return transfer;
    }

    public void enqueueTransfer(Transfer transfer) {
        synchronized (lock) {
            // Taking it out of removed keeps findTransfer and processTransfer from seeing a stale
            // entry; the contains checks keep both lists free of duplicates.
            removed.remove(transfer);
            if (!transfers.contains(transfer)) {
                transfers.add(transfer);
            }
            if (!waiting.contains(transfer)) {
                waiting.add(transfer);
            }
            // Wakes the dispatcher at once instead of after its 500 ms poll.
            lock.notifyAll();
        }
    }

    /** A stopped transfer waits again; it resumes from where it stopped. */
    public void requeue(Transfer transfer, boolean cancelRestrictedTransfers) {
        synchronized (lock) {
            // Only a transfer still known and not already waiting is added; with no notify, the
            // dispatcher sees it on its next poll, within 500 ms.
            if (transfers.contains(transfer) && !waiting.contains(transfer)) {
                waiting.add(transfer);
            }
        }
    }

    public void unregister(Transfer transfer) {
        synchronized (lock) {
            transfers.remove(transfer);
            waiting.remove(transfer);
            started.remove(transfer);
            // Removing it frees a slot, so the dispatcher is woken to fill it.
            lock.notifyAll();
        }
    }

    /** A cancelled or failed transfer is kept until processTransfer hands it back. */
    public void notifyRemoved(Transfer transfer) {
        synchronized (lock) {
            if (!removed.contains(transfer)) {
                removed.add(transfer);
            }
        }
        Logger.logDebug("RP-Transfer", "transfer removed: " + transfer);
    }

    /** A removed transfer marked waiting again is queued for a retry; any other is dropped. */
    public void processTransfer(Transfer transfer) {
        synchronized (lock) {
            removed.remove(transfer);
        }
        if (transfer.getState() == 7) {
            enqueueTransfer(transfer);
        }
    }

    public void beginBatch() {
        synchronized (lock) {
            batchDepth++;
        }
    }

    public void endBatch() {
        synchronized (lock) {
            // Extra endBatch calls leave the depth at zero instead of negative; notifyAll lets
            // held transfers start as soon as the last batch closes.
            if (batchDepth > 0) {
                batchDepth--;
            }
            lock.notifyAll();
        }
    }

    public boolean isPaused() {
        return !NetworkMonitor.getInstance().isConnected();
    }

    public boolean skipsDeviceCheck() {
        return false;
    }

    /** Looks a transfer up by its notifier key: the item's global id, "_" and the target device id. */
    public Transfer findTransfer(String key) {
        synchronized (lock) {
            // transfers is searched before removed. Example key: global id "abc" and device "dev1"
            // give "abc_dev1".
            for (List<Transfer> list : new List[] { transfers, removed }) {
                for (Transfer t : list) {
                    if (key.equals(t.getSourceItem().getGlobalPersistentID() + "_" + t.getLocalDeviceId())) {
                        return t;
                    }
                }
            }
        }
        return null;
    }

    public List<Transfer> getTransfers(MediaItem item) {
        List<Transfer> result = new ArrayList<Transfer>();
        String gpid = item.getGlobalPersistentID();
        synchronized (lock) {
            for (Transfer t : transfers) {
                // An item without a global id matches nothing and yields an empty list.
                if (gpid != null && gpid.equals(t.getSourceItem().getGlobalPersistentID())) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    /** The transfers into any of the devices. */
    public List<Transfer> getTransfers(List<Device> devices) {
        HashSet<String> keys = new HashSet<String>();
        for (Device device : devices) {
            keys.add(device.getKey());
        }
        List<Transfer> result = new ArrayList<Transfer>();
        synchronized (lock) {
            for (Transfer t : transfers) {
                // Device keys are compared with each transfer's local device id, so only transfers
                // into those devices are returned.
                if (keys.contains(t.getLocalDeviceId())) {
                    result.add(t);
                }
            }
        }
        return result;
    }

    public List<Transfer> getTransfersForEntity(MediaEntity entity) {
        return entity instanceof MediaItem ? getTransfers((MediaItem) entity) : new ArrayList<Transfer>();
    }

    public String buildStatusMessage(int canceled, int paused, int active, int failed, int completed, int total) {
        // The format arguments go in a different order from the parameters: active, paused,
        // completed, failed, canceled, total.
        return ApplicationHolder.getInstance().getBaseContext().getString(R.string.transfermanager_status,
                active, paused, completed, failed, canceled, total);
    }

    /** Starts waiting transfers while fewer than maxActive run and no batch is open. */
    @Override
    public void run() {
        while (running) {
            Transfer next = null;
            boolean resume = false;
            synchronized (lock) {
                // Example: five transfers with three waiting leaves two out of the queue, so
                // nothing starts until one is unregistered or requeued. The 500 ms wait also
                // bounds how long a requeue goes unseen.
                if (batchDepth == 0 && !waiting.isEmpty() && transfers.size() - waiting.size() < maxActive) {
                    next = waiting.remove(0);
                    // started.add is false on a second dispatch, so a transfer requeued after a
                    // stop reconnects; ones restored from the database always reconnect.
                    resume = !started.add(next) || next.isFromDatabase();
                } else {
                    try {
                        lock.wait(500);
                    } catch (InterruptedException e) {
                    }
                }
            }
            if (next != null) {
                try {
                    if (resume) {
                        if (next.isFromDatabase()) {
                            // a restored transfer looks its devices up again
                            next.checkDevices();
                        }
                        next.reconnect();
                    } else {
                        next.start();
                    }
                } catch (Exception e) {
                    // An exception from start or reconnect fails only that transfer; the loop
                    // keeps dispatching.
                    Logger.logErrorQuietly("RP-Transfer", "transfer failed to start: " + next, e);
                    next.fail();
                }
            }
        }
    }

    /** Waits for the devices of the captured transfers, then queues them again. */
    private static class ResumeTask extends PendingTransfersTask {

        ResumeTask(List<Transfer> unfinished) {
            captureTransfers(unfinished, null);
            HashMap<String, Device> deviceMap = new HashMap<String, Device>();
            for (Transfer t : unfinished) {
                // Both ends of each transfer are listed; the map folds repeated ids into one
                // entry, each with a null device.
                deviceMap.put(t.getSourceDeviceId(), null);
                deviceMap.put(t.getLocalDeviceId(), null);
            }
            devices = deviceMap.entrySet();
        }

        @Override
        public void onFinished() {
            Logger.logDebug("RP-Transfer", "pending transfers resumed: " + snapshots.size());
        }
    }
}
