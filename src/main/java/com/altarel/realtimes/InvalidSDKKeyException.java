package com.altarel.realtimes;

/**
 * Thrown when the SDK API key is missing, not valid or expired.
 */
public class InvalidSDKKeyException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidSDKKeyException(String message) {
        super(message);
    }
}
