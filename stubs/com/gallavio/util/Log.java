// Host stand-in: the host's logger with lazily built messages, written to android.util.Log.
package com.gallavio.util;

import java.util.function.Supplier;

public final class Log {

    private static final String DEFAULT_TAG = "Gallavio";

    private Log() {
    }

    public static void info(String tag, Supplier<String> message) {
        android.util.Log.i(tag, message.get());
    }

    public static void error(String tag, Supplier<String> message) {
        android.util.Log.e(tag, message.get());
    }

    public static void error(String tag, Supplier<String> message, Throwable t) {
        android.util.Log.e(tag, message.get(), t);
    }

    public static void error(Supplier<String> message) {
        android.util.Log.e(DEFAULT_TAG, String.valueOf(message.get()));
    }
}
