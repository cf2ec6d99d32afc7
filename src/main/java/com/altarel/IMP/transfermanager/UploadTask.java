package com.altarel.IMP.transfermanager;

import android.os.SystemClock;

/**
 * An upload run by UploadManager once it is ready to start.
 */
public abstract class UploadTask implements TransferTask {

    private final long enqueueTime = SystemClock.elapsedRealtime();

    public long getEnqueueTime() {
        return enqueueTime;
    }

    public abstract boolean isReadyToStart();

    public abstract void cancel();

    @Override
    public void onBeforeExecute() {
    }

    @Override
    public void onAfterExecute() {
        UploadManager.getInstance().removeTask(this);
    }
}
