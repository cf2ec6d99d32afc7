package com.altarel.IMP.exception;

/**
 * Thrown when an operation needs the network and no connection is available.
 */
public class NoConnectionException extends Exception {

    public NoConnectionException() {
        super("no network connection");
    }
}
