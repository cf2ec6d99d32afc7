// Host stand-in: the host's analytics events that the glue sends.
package com.gallavio.analytics.constants;

public enum Event {
    MONTAGE_PLAY,
    MONTAGE_SAVE
}
