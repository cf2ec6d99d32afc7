/*
 * Keeps one reference-counted instance that listens for connectivity broadcasts on its own
 * background thread. It records the current network type and posts connect and disconnect
 * notifications through NotificationCenter. Each acquire must be matched by a release. The first
 * acquire creates the instance and registers the receiver; the last release unregisters it, quits
 * the thread and clears the instance. getInstance returns null before the first acquire and after
 * the last release.
 */
package com.altarel.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;

public final class NetworkMonitor {
    private Context context;
    private ConnectivityReceiver receiver;
    private HandlerThread handlerThread;
    private Handler handler;

    private static NetworkMonitor instance = null;
    private static int refCount = 0;

    /**
     * Registering with this handler makes onReceive run on the "NetworkManager" thread rather than
     * the main thread.
     */
    private NetworkMonitor(Context context) {
        this.context = context;
        this.receiver = new ConnectivityReceiver();
        this.handlerThread = new HandlerThread("NetworkManager");
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        this.context.registerReceiver(this.receiver, filter, null, this.handler);
    }

    public static synchronized void acquire(Context context) {
        if (refCount == 0) {
            // The application context lets the instance outlive the caller that first acquired it.
            instance = new NetworkMonitor(context.getApplicationContext());
        }

        ++refCount;
    }

    public static NetworkMonitor getInstance() {
        return instance;
    }

    public static synchronized void release() {
        --refCount;

        // An extra release drives the count below zero, and it is reset to 0. For example,
        // acquire, release, release leaves 0, so the next acquire creates a new instance.
        if (refCount <= 0) {
            if (instance != null) {
                try {
                    instance.stop();
                }
                catch (IOException e) {
                }
            }
            refCount = 0;
            instance = null;
        }
    }

    /**
     * After stop, the receiver, thread and handler are gone, and this instance cannot listen
     * again.
     */
    public void stop() throws IOException {
        context.unregisterReceiver(receiver);
        handlerThread.quit();
        handlerThread = null;
        receiver = null;
        handler = null;
    }

    public boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (connMgr != null && connMgr.getActiveNetworkInfo() != null ? connMgr.getActiveNetworkInfo().isConnected() : false);
    }

    private String networkType;

    /**
     * Null until the first connect broadcast and again after a disconnect.
     */
    public String getNetworkType() {
        return networkType;
    }

    /**
     * A "mobile" network records its subtype name, while other types record their type name. The
     * type is set before the connect notification and cleared after the disconnect one, so
     * observers read the current value. NotificationCenter must be acquired; otherwise the failure
     * is caught and printed by the receiver.
     */
    private void handleConnectivityChange(Intent intent) {
        final NetworkInfo info = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (info.isConnected()) {
            final String networkTypeName = info.getTypeName();
            Logger.logDebug("RP-Application", "Network connected: " + networkTypeName + " (" + info.getSubtypeName() + ")");
            networkType = networkTypeName.equalsIgnoreCase("mobile") ? info.getSubtypeName() : networkTypeName;
            NotificationCenter.getInstance().postNotification(NetworkManagerDidConnectNotification, info, this);
        }
        else {
            Logger.logDebug("RP-Application", "Network disconnected: " + info.getTypeName());
            NotificationCenter.getInstance().postNotification(NetworkManagerDidDisconnectNotification, info, this);
            networkType = null;
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores null intents and any other action.
            if (intent != null && intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                try {
                    handleConnectivityChange(intent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Notifications */
    public static final String NetworkManagerDidConnectNotification = "com.altarel.nm.didConnect";
    public static final String NetworkManagerDidDisconnectNotification = "com.altarel.nm.didDisconnect";
}
