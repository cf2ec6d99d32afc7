package com.altarel.realtimes;

/**
 * Thrown when an SDK request (playback, collage viewing, shared storage) cannot be carried out.
 */
public class RealTimesException extends Exception {
    private static final long serialVersionUID = 1L;

    public RealTimesException(String message) {
        super(message);
    }
}
