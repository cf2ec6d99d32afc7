package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;

import com.altarel.IMP.configuration.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Manager class for handling system permissions requests
 */
public final class PermissionRequestManager {

    /**
     * Supplies the activity that requests are issued from. It is read only once, at construction.
     */
    interface ActivityProvider {
        Activity getTargetActivity();
    }

    /**
     * Interface holding callbacks to be invoked when a permissions request operation is completed
     */
    public interface RequestCallback {

        /**
         * Invoked on request completion
         * @param permissions list of requested permissions
         * @param grantStatus boolean array indicating which requested permissions were granted
         */
        void onRequestCompleted(String[] permissions, boolean[] grantStatus);
    }

    private Activity activity;
    // a list of all requested permissions so far
    private List<String> requestedPermissions;
    private int requestCode = 0x64;
    private SparseArray<RequestCallback> callbacks = new SparseArray<>();

    // ---- Constructors

    @SuppressWarnings("unused")
    private PermissionRequestManager() {
        this.activity = null;
    }

    /**
     * Throws IllegalArgumentException when the provider, or the activity it returns, is null.
     */
    public PermissionRequestManager(ActivityProvider activityProvider) {
        this.activity = (activityProvider != null) ?  activityProvider.getTargetActivity() : null;

        if (this.activity == null)
            throw new IllegalArgumentException("PermissionRequestManager - missing handler activity");

        this.requestedPermissions = AppConfig.getStringList("requested.system.permissions");

        // A null value starts the list empty.
        if (this.requestedPermissions == null)
            this.requestedPermissions = new ArrayList<>();
    }

    /**
     * Forwards callback to be invoked once request has completed
     * @param requestCode request ticket used to identify the callback
     * @param permissions list of requested permissions
     * @param grantStatus boolean array indicating which requested permissions were granted
     */
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantStatus) {
        // Results for tickets with no registered callback are ignored. This includes requests made
        // with a null callback.
        RequestCallback callback = this.callbacks.get(requestCode);

        if (callback != null) {
            boolean[] result = new boolean[permissions.length];

            // An empty grant array, as delivered for an interrupted request, leaves every entry
            // false. The result always has one entry per permission.
            if (grantStatus.length > 0) {
                for (int i = 0; i < grantStatus.length; ++i)
                    result[i] = grantStatus[i] == PackageManager.PERMISSION_GRANTED;
            }

            // Callback exceptions are swallowed so that the ticket is still removed below.
            try {
                callback.onRequestCompleted(permissions, result);
            } catch (Exception ignore) {}

            // the request is done, drop its callback
            this.callbacks.delete(requestCode);
        }
    }

    /**
     * Pending callbacks are dropped, so results arriving after this call are ignored.
     */
    public void release() {
        // save all requested permissions for later reference
        AppConfig.putStringList("requested.system.permissions", this.requestedPermissions);
        this.callbacks.clear();
        this.activity = null;
    }

    /**
     * Checks if the specified permission is missing
     *
     * @return true if the specified permission hasn't been granted, false otherwise
     */
    public boolean isPermissionMissing(String permission) {
        return ActivityCompat.checkSelfPermission(this.activity, permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Issues a request to obtain the specified permission.
     *
     * @param permission name of the permission to request.
     * @param callback object to be notified about the request result.
     *
     * @see #requestPermissions(String[], RequestCallback)
     */
    public void requestPermission(String permission, RequestCallback callback) {
        this.requestPermissions(new String[]{permission}, callback);
    }

    /**
     * Requests the specified permissions.
     *
     * @param permissions list of permissions to request
     * @param callback object to be notified about the request result.
     *
     * @see #requestPermission(String, RequestCallback)
     */
    public void requestPermissions(String[] permissions, RequestCallback callback) {
        int callbackTicket = this.nextRequestCode();

        // Tickets repeat every 100 requests, so a callback still pending under a reused ticket is
        // replaced by SparseArray.
        if (callback != null)
            this.callbacks.append(callbackTicket, callback);

        // Duplicates are skipped, so the list holds each permission once, in first-request order.
        for (String permission : permissions) {
            if (!this.requestedPermissions.contains(permission))
                this.requestedPermissions.add(permission);
        }

        ActivityCompat.requestPermissions(this.activity, permissions, callbackTicket);
    }

    /**
     * Returns the next ticket number used to request a system permission,
     * cycling within the range 100 to 199.
     */
    private int nextRequestCode() {
        final int base = 0x64;
        final int range = 100;

        // Starting from 100, the first ticket is 101. From 199 it wraps: (99 + 1) % 100 + 100 =
        // 100. The sequence is 101..199, then 100, 101 and so on.
        this.requestCode = (this.requestCode - base + 1) % range + base;

        return this.requestCode;
    }

}
