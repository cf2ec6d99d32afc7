// Host stand-in: the host's analytics service. Nothing is sent anywhere: events are logged and the
// last value of each app-info key is kept in memory.
package com.gallavio.analytics;

import com.gallavio.analytics.constants.AppInfoKey;
import com.gallavio.analytics.constants.Event;
import com.gallavio.util.Log;

import java.util.EnumMap;
import java.util.Map;

public final class Analytics {

    public static final Monitor monitor = new Monitor();

    private Analytics() {
    }

    public static final class Monitor {
        public final Map<AppInfoKey, String> appInfo = new EnumMap<>(AppInfoKey.class);

        public synchronized void sendAppInfo(AppInfoKey key, String value) {
            appInfo.put(key, value);
            Log.info("Analytics", () -> key + " = " + value);
        }

        public void sendEvent(Event event) {
            Log.info("Analytics", () -> "event " + event);
        }
    }
}
