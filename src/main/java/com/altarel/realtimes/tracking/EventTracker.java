package com.altarel.realtimes.tracking;

import java.util.List;

/**
 * This abstract class provides an interface for registering {@link SDKEvent SDKEvents} produced
 * by RealTimes SDK. Subclasses implement {@code onResume()}, {@code onPause()},
 * and {@code onStop()} to reflect the current state of the SDK. {@code clear()} will be called when the
 * existing events are no longer needed.
 */
public abstract class EventTracker {
    /**
     * Holds one listener at a time; setListener replaces it.
     */
    private EventListener listener;

    /**
     * This method is called by RealTimes SDK to record and optionally process SDKEvent.
     *
     * @param event SDKEvent to record.
     */
    public final void dispatch(SDKEvent event) {
        // The event is stored before the listener runs, so a listener calling getEvents() already
        // sees it.
        store(event);

        if (listener != null) {
            listener.onEvent(event);
        }
    }

    final protected void setListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * Return a list of recorded SDKEvent objects. The SDKEvents must be recorded through {@link #dispatch(SDKEvent)}.
     * @return a List of SDKEvents recorded by calling {@link #dispatch(SDKEvent)}. Never returns null.
     */
    public abstract List<SDKEvent> getEvents();

    /**
     * Called by dispatch() for every event, on the dispatching thread.
     */
    protected abstract void store(SDKEvent event);

    /**
     * Resumes event caching/persisting.
     */
    public abstract void onResume();

    /**
     * Pauses event caching/persisting.
     */
    public abstract void onPause();

    /**
     * Stops caching/persisting of events.
     */
    public abstract void onStop();

    /**
     * Clears all the recorded events.
     */
    public abstract void clear();
}
