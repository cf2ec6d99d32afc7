package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

/**
 * Stand-in (stubs/) for the partner's cloud storage, a service that is not part of this SDK. It never
 * connects and handles no media, so the cloud stays absent when a configuration asks for it.
 */
public class PartnerCloudDevice extends Device {
    public PartnerCloudDevice(Context context) {
        super(context, 8, "PartnerCloud", "Cloud", 0);
    }

    @Override
    public boolean canHandleEntity(MediaEntity entity) {
        return false;
    }

    @Override
    protected boolean canHandlePhoto(MediaItem photo) {
        return false;
    }

    @Override
    protected boolean canHandleVideo(MediaItem video) {
        return false;
    }

    @Override
    protected boolean canHandleAudio(MediaItem audio) {
        return false;
    }
}
