/*
 * Provides a local, photo-only device that connects itself once it is enabled, because the
 * constructor turns autoconnect on. Enabling the device runs tryAutoConnect, and disabling or
 * closing it disconnects. connect and disconnect only switch the state between 0 and 3 and do no
 * I/O. Its storage directory is the configured download directory.
 */
package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class SandboxDevice extends Device {
    public SandboxDevice(Context context) {
        super(context, 0x400, "sandbox_rts", "sandbox_rts", 1);

        // Autoconnect is always true here, so the enabled property alone decides whether the
        // device connects.
        setProperty(true, "dev.prop.autoconnect");
    }

    public void connect(HashMap<String, Object> sessionInfo, final CompletionCallback callback) {
        // A second connect while in state 3 returns early and does not run the callback.
        if (getState() == 3) {
            return;
        }

        setState(3);

        if (callback != null) {
            callback.onComplete(this, null);
        }
    }

    @Override
    public void close() throws IOException {
        super.close();

        disconnect();
    }

    @Override
    public void disconnect() {
        // Disconnect only acts from state 3, so calling it before connecting, or calling it twice,
        // does nothing.
        if (getState() != 3) {
            return;
        }

        setState(0);
    }

    private void tryAutoConnect() {
        if (getState() > 1) {
            return;
        }

        // These are identity comparisons, so a property counts as set only when it holds the
        // Boolean.TRUE instance, which autoboxing produces.
        boolean enabled = getProperty("dev.prop.enabled") == Boolean.TRUE;
        boolean autoConnect = getProperty("dev.prop.autoconnect") == Boolean.TRUE;

        if (enabled && autoConnect) {
            connect(null, null);
        }
    }

    @Override
    protected void onPropertyChanged(Object value, String property) {
        if (property.equals("dev.prop.enabled")) {
            if (value == Boolean.TRUE) {
                tryAutoConnect();
            } else {
                disconnect();
            }
        }
    }

    @Override
    public File getStorageDir(boolean createIfNeeded) {
        return ConfigManager.getConfig().resolveRtsDownloadDir(getContext(), createIfNeeded);
    }

    @Override
    public boolean canHandleEntity(MediaEntity entity) {
        return false;
    }

    @Override
    public boolean canHandlePhoto(MediaItem item) {
        return true;
    }

    @Override
    protected boolean canHandleAudio(MediaItem item) {
        return false;
    }

    @Override
    public boolean canHandleVideo(MediaItem item) {
        return false;
    }
}
