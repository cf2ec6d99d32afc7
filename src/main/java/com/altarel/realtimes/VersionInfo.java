package com.altarel.realtimes;

/**
 * This class provides static methods for obtaining version-related information,
 * such as the version of the current SDK.
 */
public class VersionInfo {

    /**
     * The current version of the SDK.
     */
    public final static String SDK_VERSION = "2.5.45";

    /**
     * This class cannot be instantiated.
     */
    private VersionInfo() {
    }
}
