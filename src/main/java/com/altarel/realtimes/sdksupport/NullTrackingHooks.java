package com.altarel.realtimes.sdksupport;

import android.content.Context;

import com.altarel.realtimes.tracking.EventTracker;
import com.altarel.realtimes.tracking.TrackerPlugin;

/**
 * A dummy hook that creates no tracker or reporter and always reports
 * itself as valid.
 */
final class NullTrackingHooks extends KeyValidator {

    public NullTrackingHooks() {
        super();
    }

    @Override
    public EventTracker createTracker(final Context applicationContext) {
        return null;
    }

    @Override
    public boolean validate() {
        return true;
    }

    @Override
    public void configure() {
    }

    @Override
    public TrackerPlugin createReporter(final Context applicationContext) {
        return null;
    }



    @Override
    public boolean isValid() {
        return true;
    }

}
