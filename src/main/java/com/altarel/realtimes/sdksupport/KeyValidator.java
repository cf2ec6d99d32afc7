/*
 * Defines the key-validation contract and picks an implementation: create returns an
 * SDKKeyValidator unless Build.FINGERPRINT is null, and implementations check a key, report
 * validity, build tracking objects and apply partner configuration.
 */
package com.altarel.realtimes.sdksupport;

import android.content.Context;
import android.os.Build;

import com.altarel.realtimes.tracking.EventTracker;
import com.altarel.realtimes.tracking.TrackerPlugin;

public abstract class KeyValidator {
    public static KeyValidator create(Context context, String certificate) {
        return Build.FINGERPRINT == null ? new NullTrackingHooks() : new SDKKeyValidator(context, certificate);
    }

    public abstract boolean validate();

    public abstract EventTracker createTracker(Context context);

    public abstract TrackerPlugin createReporter(Context context);

    public abstract boolean isValid();

    public abstract void configure();
}
