// Host stand-in: an upload waiting in the host's queue.
package com.gallavio.client.transfer.upload;

public class PendingUpload {

    public final long itemId;
    public final int refreshablePluginId;
    public final boolean manual;
    public final boolean overWifiOnly;

    PendingUpload(long itemId, int refreshablePluginId, boolean manual, boolean overWifiOnly) {
        this.itemId = itemId;
        this.refreshablePluginId = refreshablePluginId;
        this.manual = manual;
        this.overWifiOnly = overWifiOnly;
    }
}
