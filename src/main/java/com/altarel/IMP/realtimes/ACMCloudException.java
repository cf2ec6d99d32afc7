package com.altarel.IMP.realtimes;

/**
 * Reported by AssetCacheManager when a cloud item could not be downloaded or a device failed
 * while the assets were prepared; wraps the recorded error.
 */
public class ACMCloudException extends Exception {

    public ACMCloudException(Throwable cause) {
        super(cause != null ? cause.getMessage() : "cloud asset error", cause);
    }
}
