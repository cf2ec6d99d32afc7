/*
 * Runs one of two callbacks when a broadcast arrives, depending on whether the active network is
 * connected. It saves the broadcast's context for isConnected. It copies the callbacks under a
 * lock and runs them outside it. Any exception, including one from a callback, is printed.
 */
package com.altarel.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import androidx.annotation.NonNull;

public final class ConnectivityChangeReceiver extends BroadcastReceiver {
    private Context context;
    private final Object lock = new Object();
    private Runnable onConnected;
    private Runnable onDisconnected;

    /**
     * Returns false when there is no connectivity manager or no active network.
     */
    public static boolean isNetworkConnected(@NonNull Context context) {
        ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return conMgr != null && conMgr.getActiveNetworkInfo() != null
                ? conMgr.getActiveNetworkInfo().isConnected()
                : false;
    }

    /**
     * Uses the context saved by the latest onReceive, so a broadcast must have arrived first.
     */
    public boolean isConnected() {
        return isNetworkConnected(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            this.context = context;
            Runnable onConnected, onDisconnected;
            synchronized (lock) {
                onConnected = this.onConnected;
                onDisconnected = this.onDisconnected;
            }

            // With no callback set, the connectivity query is skipped.
            if (onConnected == null && onDisconnected == null) {
                return;
            }

            boolean connected = isConnected();
            if (connected) {
                if (onConnected != null) {
                    onConnected.run();
                }
            }
            else if (onDisconnected != null) {
                onDisconnected.run();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
