package com.altarel.realtimes.tracking;

/**
 * Listener for events dispatched by an {@link EventTracker}.
 */
public interface EventListener {
    /**
     * Called for each event dispatched through the tracker the listener is attached to.
     */
    void onEvent(SDKEvent event);
}
