package com.altarel.IMP.medialibrary;

/**
 * Thrown when a library operation or a scan is aborted before it completes.
 */
public class AbortedException extends Exception {
    public AbortedException() {
        super("aborted");
    }
}
