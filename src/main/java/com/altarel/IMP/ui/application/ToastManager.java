/*
 * Shows long, vertically centered toasts built from a custom layout, posting each one onto the
 * activity through the application holder and dropping it while the app is suspended. The single
 * shared instance subscribes to the app suspend and resume notifications when it is built. Those
 * notifications switch the suspending flag, which every show path checks, and on suspend the
 * notify-on-interrupt flag is loaded from the default shared preferences. Calling release
 * unsubscribes and clears the shared instance, so the next getInstance builds and registers a
 * fresh one.
 */
package com.altarel.IMP.ui.application;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

public final class ToastManager implements NotificationObserver {

    private static ToastManager instance;

    private boolean notifyOnInterrupt = false;
    /**
     * Set on the suspend notification and cleared on resume; while it is true no toast is posted
     * or shown.
     */
    private boolean suspending = false;
    private Context context;
    private int counter = 0;

    // ---- constructors

    private ToastManager() {
        this.context = ApplicationHolder.getInstance().getAppContext();

        NotificationCenter.getInstance().addObserver(this, "app.suspending");
        NotificationCenter.getInstance().addObserver(this, "app.resumed");
    }

    /**
     * Synchronized so that concurrent first calls build and subscribe only one instance.
     */
    public static synchronized ToastManager getInstance() {
        if (ToastManager.instance == null)
            ToastManager.instance = new ToastManager();

        return ToastManager.instance;
    }

    // ---- public methods

    public synchronized void showResource(int resourceId) {
        if (!this.isSuspending())
            this.postToast(this.context.getResources().getString(resourceId));
    }

    public synchronized void showMessage(final String message) {
        // Null or empty messages are ignored, unlike showResource, which posts whatever string the
        // resource yields.
        if (!this.isSuspending() && message != null && message.length() > 0)
            this.postToast(message);
    }

    private void postToast(final String message) {
        ApplicationHolder.getInstance().runOnActivity(new Runnable() {
            @Override
            public void run() {
                // Checked again because the runnable may run after a suspend that arrived
                // following the post.
                if (!ToastManager.this.isSuspending()) {
                    // inflate the custom toast view
                    LayoutInflater li = (LayoutInflater) ToastManager.this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View toastView = li.inflate(R.layout.toast_layout, null);
                    TextView text = (TextView) toastView.findViewById(R.id.text);
                    text.setText(message);

                    // show the toast message centered vertically
                    Toast toast = new Toast(ToastManager.this.context);
                    toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toast.setDuration(Toast.LENGTH_LONG);
                    toast.setView(toastView);
                    toast.show();
                }
            }
        });
    }

    // ---- NotificationObserver methods

    @Override
    public void handleNotification(String notificationName, Object object, Object sender) {
        if (notificationName.equals("app.suspending")) {
            this.setSuspending(true);
            // A missing preference reads as true, so an unset setting enables notification on
            // interrupt.
            this.setNotifyOnInterrupt(this.readNotifyPreference());
        } else if (notificationName.equals("app.resumed")) {
            this.setSuspending(false);
            this.setNotifyOnInterrupt(false);
        }
    }

    // ---- properties

    public synchronized void setNotifyOnInterrupt(boolean notifyOnInterrupt) {
        this.notifyOnInterrupt = notifyOnInterrupt;
    }

    public synchronized boolean isNotifyOnInterrupt() {
        return this.notifyOnInterrupt;
    }

    public synchronized void setSuspending(boolean suspending) {
        this.suspending = suspending;
    }

    public synchronized boolean isSuspending() {
        return this.suspending;
    }

    private static synchronized void clearInstance() {
        ToastManager.instance = null;
    }

    public static void release() {
        // Works on the current instance without creating one, and any failure while unregistering
        // is swallowed.
        ToastManager toastManager = ToastManager.instance;
        if (toastManager != null) {
            try {
                toastManager.unregister();
            } catch (Exception ignore) {

            }
        }
    }

    private void unregister() {
        NotificationCenter.getInstance().removeObserver(this, "app.resumed");
        NotificationCenter.getInstance().removeObserver(this, "app.suspending");
        // Clearing the instance after both observers are removed lets getInstance create a fresh,
        // subscribed manager later.
        ToastManager.clearInstance();
    }

    private boolean readNotifyPreference() {
        return PreferenceManager.getDefaultSharedPreferences(ApplicationHolder.getInstance().getAppContext()).getBoolean("notify_when_interrupted", true);
    }
}
