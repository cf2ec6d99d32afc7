/*
 * Read-only view of a saved transfer record: the identity of its remote and local devices, its
 * progress state and resume offset, and the URLs of its source stream, images, temporary and final
 * files.
 */
package com.altarel.IMP.transfermanager.pending.records;

import com.altarel.util.URL;

/**
 * The stored state of a transfer that Transfer.createFromRecord rebuilds it from.
 */
public interface TransferSnapshot {

    String getSourceDeviceId();
    String getLocalDeviceId();
    int getRemoteDeviceFlags();
    int getLocalDeviceFlags();
    String getRemoteDeviceName();
    String getLocalDeviceName();
    int getState();
    int getPhase();
    int getFlags();
    long getStartOffset();
    int getPriority();
    URL getStreamUrl();
    URL getThumbnailUrl();
    URL getPreviewUrl();
    URL getArtworkUrl();
    URL getTempFileUrl();
    URL getTargetFileUrl();
    String getSourceId();
    int getExtraFlags();
}
