/*
 * Sends aggregated SDK usage to Mixpanel at most once per ten days. Once a tracker is attached,
 * onStart launches a background thread that checks a next-report time in shared preferences. The
 * thread merges each recorded event's map into one property map, tracks it as SDK_USAGE_INFO and
 * clears the tracker. onEvent, onStop and onDestroy do nothing, so reporting starts only from
 * onStart.
 */
package com.altarel.realtimes.tracking.providers;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.altarel.realtimes.tracking.EventTracker;
import com.altarel.realtimes.tracking.SDKEvent;
import com.altarel.realtimes.tracking.TrackerPlugin;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MixpanelReporter extends TrackerPlugin {
    private volatile Thread reportThread;
    private final Context context;
    private final String token;

    public MixpanelReporter(@NonNull Context context, String token) {
        this.context = context;
        this.token = token;
    }

    @Override
    public void onStart() {
        if (getTracker() != null) {
            reportUsage();
        }
    }

    private void reportUsage() {
        // Returns while a previous report thread is still running; that thread resets the field
        // when it finishes.
        if (reportThread != null) {
            return;
        }

        reportThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = context.getSharedPreferences("com.altarel.realtimes.realtimes_sdk_preferences", Context.MODE_PRIVATE);
                long next = prefs.getLong("sdk_next_report_time", 0);
                long now = System.currentTimeMillis();

                // The next time is written before any report is made, so the ten-day window
                // advances even when there are no events to send.
                if (next < now) {
                    prefs.edit().putLong("sdk_next_report_time", now + TimeUnit.DAYS.toMillis(10)).apply();

                    if (next != 0) { // Skip reporting if it is the first ever app startup
                        EventTracker tracker = getTracker();
                        List<SDKEvent> events = tracker.getEvents();

                        if (!events.isEmpty()) {
                            HashMap<String, Object> data = new HashMap<String, Object>();

                            for (SDKEvent e: events) {
                                try {
                                    // All maps share one key space, so for equal keys the later
                                    // event's value wins; an event whose toMap throws is skipped.
                                    data.putAll(e.toMap());
                                } catch (Exception ex) {
                                    // Ignore
                                }
                            }

                            MixpanelAPI mixpanel = MixpanelAPI.getInstance(context, token);

                            mixpanel.trackMap("SDK_USAGE_INFO", data);

                            // Clearing after tracking means the next report covers only events
                            // recorded since this one.
                            tracker.clear();
                        }
                    }
                }

                reportThread = null;
            }
        });

        reportThread.start();
    }

    @Override
    public void onEvent(SDKEvent event) {
    }

    @Override
    public void onStop() {
        // Ignore
    }

    @Override
    public void onDestroy() {
        // Ignore
    }
}
