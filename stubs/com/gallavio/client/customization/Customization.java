// Host stand-in: the host's build customization; the automatic sync runs every 60 minutes.
package com.gallavio.client.customization;

public class Customization {

    private static final int AUTO_SYNC_PERIOD_MINUTES = 60;

    public int getAutoSyncPeriod() {
        return AUTO_SYNC_PERIOD_MINUTES;
    }
}
