// Host stand-in: the host's RxJava helpers (an error consumer that logs).
package com.gallavio.util;

import io.reactivex.functions.Consumer;

public final class RXUtils {

    public static final Consumer<Throwable> LOG_ERROR =
            t -> Log.error("RXUtils", () -> "Unhandled error", t);

    private RXUtils() {
    }
}
