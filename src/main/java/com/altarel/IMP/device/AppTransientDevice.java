/*
 * A second app-local device (type id 32768, key "app_transient") that accepts no media kind. When
 * it connects, it registers its configured transient download directory with the MediaScanner
 * singleton under its key. State handling mirrors the sandbox device: connect sets 3, disconnect
 * sets 0, and "dev.prop.enabled" drives both through onPropertyChanged.
 */
package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.scanner.MediaScanner;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class AppTransientDevice extends Device {
    public AppTransientDevice(Context context) {
        super(context, 32768, "app_transient", "App Transient", 1);

        setProperty(Boolean.TRUE, "dev.prop.autoconnect");
    }

    @Override
    public void close()
            throws IOException {
        super.close();

        disconnect();
    }

    public void connect(HashMap<String, Object> inOptions, CompletionCallback inCompletionCallback) {
        if (getState() == 3)
            return;

        // The state becomes CONNECTED before registration. A failed registration therefore still
        // leaves the device connected, and the callback still receives no error.
        setState(3);

        // registration failures are ignored
        try {
            // The true argument passes the create flag through to the configuration, so the
            // directory is resolved with creation requested before it is registered.
            MediaScanner.getInstance().register(getKey(), getStorageDir(true));
        } catch (Exception e) {
        }

        if (null != inCompletionCallback)
            inCompletionCallback.onComplete(this, null);
    }

    @Override
    public void disconnect() {
        if (getState() != 3)
            return;

        setState(0);
    }

    private void autoConnect() {
        // States 2 and 3 are skipped, so only a disconnected or unreachable device auto-connects.
        if (getState() > 1)
            return;

        boolean isEnabled = (getProperty("dev.prop.enabled") == Boolean.TRUE);
        boolean isAutoConnect = (getProperty("dev.prop.autoconnect") == Boolean.TRUE);

        if (isEnabled && isAutoConnect)
            connect((HashMap<String, Object>) null, null);
    }

    @Override
    protected void onPropertyChanged(Object inValue, String inName) {
        if (inName.equals("dev.prop.enabled")) {
            if (inValue == Boolean.TRUE)
                autoConnect();
            else
                disconnect();
        }
    }

    @Override
    public File getStorageDir(boolean create) {
        return ConfigManager.getConfig().resolveTransientDownloadDir(getContext(), create);
    }

    @Override
    public boolean canHandleEntity(MediaEntity entity) {
        return false;
    }

    @Override
    public boolean canHandlePhoto(MediaItem photo) {
        return false;
    }

    @Override
    protected boolean canHandleAudio(MediaItem audio) {
        return false;
    }

    @Override
    public boolean canHandleVideo(MediaItem video) {
        return false;
    }
}
