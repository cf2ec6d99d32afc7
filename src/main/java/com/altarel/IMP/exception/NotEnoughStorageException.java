package com.altarel.IMP.exception;

import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.application.ToastManager;
import com.altarel.RealTimesSDK.R;

/**
 * Thrown when the storage lacks the bytes an operation needs.
 */
public class NotEnoughStorageException extends Exception {

    private final long neededBytes;

    public NotEnoughStorageException(long neededBytes) {
        super("not enough storage: " + neededBytes + " bytes needed");
        this.neededBytes = neededBytes;
    }

    /** Tells the user how much storage must be freed. */
    public void handleError() {
        long megabytes = (neededBytes + (1 << 20) - 1) >> 20;
        ToastManager.getInstance().showMessage(ApplicationHolder.getInstance().getBaseContext()
                .getString(R.string.not_enough_storage_message, megabytes));
    }
}
