package com.altarel.IMP.device;

/**
 * Thrown when a device cannot serve a request.
 */
public class DeviceException extends Exception {
    public DeviceException(String message) {
        super(message);
    }

    public DeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
