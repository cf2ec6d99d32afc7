// Host stand-in: makes the host's pending uploads; items above the server's 2 GB limit are refused.
package com.gallavio.client.transfer.upload;

import com.gallavio.storage.Tuple;

public final class PendingUploadFactory {

    public static final long MAX_UPLOAD_SIZE = 2L * 1024 * 1024 * 1024;

    private PendingUploadFactory() {
    }

    public static PendingUpload createManualUpload(Tuple item, int refreshablePluginId, boolean overWifiOnly)
            throws ItemIsOversizeException {
        long size = item.getLongFieldOrDefault(item.getColIndexOrThrow("size"), 0L);
        if (size > MAX_UPLOAD_SIZE) {
            throw new ItemIsOversizeException("Item " + item.getKey() + " has " + size + " bytes");
        }
        return new PendingUpload((Long) item.getKey(), refreshablePluginId, true, overWifiOnly);
    }
}
