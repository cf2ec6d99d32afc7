/*
 * Starts the shared services the tests need, in order: notification center, network monitor, media
 * library, event tracker and device manager, and opts the Mixpanel instance out of tracking; stop
 * releases them in reverse order.
 */
package com.altarel.IMP;

import android.app.Application;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.NotificationCenter;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

/** The SDK services that the host starts before stories, transfers and actions run, for the tests. */
public final class HostServices {

    private HostServices() {
    }

    public static void start(Application app) {
        NotificationCenter.acquire();
        NetworkMonitor.acquire(app);
        MediaLibrary.open(app);
        EventTracker.initialize(app);
        // Reads its token from EventTracker, so this call must come after EventTracker.initialize.
        MixpanelAPI.getInstance(app, EventTracker.getInstance().getMixpanelToken()).optOutTracking();
        DeviceManager.initialize(app);
        DeviceManager.getInstance().setRunning(true);
    }

    public static void stop() {
        DeviceManager.release();
        EventTracker.release();
        MediaLibrary.release();
        NetworkMonitor.release();
        NotificationCenter.release();
    }
}
