// Host stand-in: the host's analytics app-info keys that the glue sends.
package com.gallavio.analytics.constants;

public enum AppInfoKey {
    BACKGROUND_REFRESH,
    USER_DEVICE
}
