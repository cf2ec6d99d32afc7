/*
 * Base for a session between the app and a device. It holds a Context and an optional listener,
 * which subclasses notify through notifyListener when the session's device changes. start, stop
 * and close do nothing here.
 */
package com.altarel.IMP.device;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Closeable;
import java.io.IOException;

/**
 * A stateful session between a device, and the app.
 */
public abstract class DeviceSession implements Closeable {

    public interface SessionListener {
        void onDeviceChanged(@NonNull DeviceSession session, @NonNull Device device);
    }

    /**
     * Guards only the listener field, so the listener can be swapped from any thread.
     */
    private final Object lock = new Object();

    @NonNull
    private final Context context;
    @Nullable
    private SessionListener listener;

    public DeviceSession(@NonNull Context context) {
        this.context = context;
    }

    @Nullable
    public final SessionListener getListener() {
        synchronized (lock) {
            return listener;
        }
    }

    public final void setListener(@Nullable SessionListener listener) {
        synchronized (lock) {
            this.listener = listener;
        }
    }

    protected void notifyListener(@NonNull Device device) {
        // Reads the listener once through the locked getter and calls it outside the lock. A
        // concurrent setListener therefore cannot null it between the check and the call.
        SessionListener listener = getListener();
        if(listener != null) {
            listener.onDeviceChanged(this, device);
        }
    }

    @NonNull
    public final Context getContext() {
        return context;
    }

    public void start() {
    }

    public void stop() {

    }

    @Override
    public void close() throws IOException {

    }
}
