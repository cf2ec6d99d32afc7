// Host stand-in: a failed call to the host's server API (SAPI).
package com.gallavio.sapisync;

public class SapiException extends Exception {
    public SapiException(String message, Throwable cause) {
        super(message, cause);
    }
}
