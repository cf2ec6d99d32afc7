package com.altarel.IMP.transfermanager;

/**
 * Receives the progress and the outcome of a BaseTransfer.
 */
public interface TransferListener {

    void onTransferProgress(BaseTransfer transfer);

    void onTransferComplete(BaseTransfer transfer);

    /** error may be null when the server refused the request. */
    void onTransferFailed(BaseTransfer transfer, Exception error);
}
