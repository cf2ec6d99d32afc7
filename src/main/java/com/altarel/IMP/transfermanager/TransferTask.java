package com.altarel.IMP.transfermanager;

/**
 * A task run by a transfer executor, told before and after it runs on the worker thread.
 */
public interface TransferTask extends Runnable {

    void onBeforeExecute();

    void onAfterExecute();
}
