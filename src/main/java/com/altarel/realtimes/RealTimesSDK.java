/*
 * Keeps one process-wide SDK instance, which initialize creates by checking the context,
 * registering for Application activity lifecycle callbacks and validating the API key. Replacing
 * the instance unregisters the previous one. verifyApiKey and trackEvent read that instance under
 * the class lock: trackEvent forwards events to the event tracker. Activity start, stop and
 * destroy callbacks forward to both trackers, each checked for null first.
 */
package com.altarel.realtimes;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.realtimes.sdksupport.KeyValidator;
import com.altarel.realtimes.tracking.EventTracker;
import com.altarel.realtimes.tracking.SDKEvent;
import com.altarel.realtimes.tracking.TrackerPlugin;

/**
 * RealTimes SDK entry point.
 */
public final class RealTimesSDK implements Application.ActivityLifecycleCallbacks {

    // singleton instance
    private static RealTimesSDK instance;

    // validator and configurator for the app
    private final KeyValidator sdkClient;

    // when set, no trackers are created
    private final boolean isStubbed;

    // telemetry aggregator
    private final EventTracker eventTracker;

    // reflects current activity status
    private final TrackerPlugin sessionTracker;

    /**
     * Initializes RealTimes SDK.
     * @param context reference to application context
     * @param sdkKey SDK API key
     */
    public static synchronized void initialize(Context context, String sdkKey) {
        // The new instance is built before the old one is touched, so if the constructor throws on
        // a null context, a non-Application context or a rejected key, the previous instance stays
        // set and registered.
        RealTimesSDK created = new RealTimesSDK(context, sdkKey);
        // The old instance is unregistered only after its replacement has registered itself. The
        // cast cannot fail because the constructor has already rejected non-Application contexts.
        if (instance != null) {
            ((Application) context).unregisterActivityLifecycleCallbacks(instance);
        }
        instance = created;
    }

    /**
     * Verifies the SDK API key.
     */
    static synchronized void verifyApiKey() {
        // Throws when initialize has never succeeded or when the validator reports the key
        // invalid; the StoryBuilder constructor calls this as a guard.
        if (instance == null || !instance.sdkClient.isValid()) {
            throw new InvalidSDKKeyException("SDK API key is either invalid or not set");
        }
    }

    /**
     * Events sent before a successful initialize are silently dropped.
     */
    static synchronized void trackEvent(SDKEvent event) {
        if (instance != null) {
            instance.forwardEvent(event);
        }
    }

    // private constructor request application context and SDK API key
    private RealTimesSDK(Context context, String sdkKey) {
        if (context == null) {
            throw new IllegalArgumentException("RealTimesSDK: missing context");
        }
        if (!(context instanceof Application)) {
            throw new IllegalArgumentException("RealTimesSDK: wrong context type - expect getApplicationContext()");
        }
        Application app = (Application) context;
        // These two steps run before the key check. The application holder stays set even when
        // the key is rejected below; the lifecycle callback is removed again.
        app.registerActivityLifecycleCallbacks(this);
        ApplicationHolder.getInstance().setApplication(app);
        // validate must run before isValid is read, and configure runs only once the key has
        // passed.
        sdkClient = KeyValidator.create(context, sdkKey);
        sdkClient.validate();
        if (!sdkClient.isValid()) {
            app.unregisterActivityLifecycleCallbacks(this);
            throw new InvalidSDKKeyException("SDK API key is either invalid or not set");
        }
        sdkClient.configure();
        isStubbed = true;
        if (isStubbed) {
            eventTracker = null;
            sessionTracker = null;
        } else {
            eventTracker = sdkClient.createTracker(context);
            sessionTracker = sdkClient.createReporter(context);
            if (eventTracker != null && sessionTracker != null) {
                sessionTracker.setTracker(eventTracker);
            }
        }
    }

    private void forwardEvent(SDKEvent event) {
        if (eventTracker != null) {
            eventTracker.dispatch(event);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    /**
     * Runs once for each activity start. The event tracker is resumed and the session tracker
     * started, and either may be null.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        if (eventTracker != null) {
            eventTracker.onResume();
        }
        if (sessionTracker != null) {
            sessionTracker.onStart();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    /**
     * Runs for each activity stop rather than once per app, so each started activity produces one
     * matching stop.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        if (eventTracker != null) {
            eventTracker.onStop();
        }
        if (sessionTracker != null) {
            sessionTracker.onStop();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (eventTracker != null) {
            eventTracker.onPause();
        }
        if (sessionTracker != null) {
            sessionTracker.onDestroy();
        }
    }
}
