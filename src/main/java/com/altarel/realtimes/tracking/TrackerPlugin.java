package com.altarel.realtimes.tracking;

/**
 * Plugin is an object attached to a Tracker object that listens to the events it dispatches.
 */
public abstract class TrackerPlugin implements EventListener {
    private EventTracker tracker;

    public final EventTracker getTracker() {
        return tracker;
    }

    /**
     * Makes this plugin the tracker's only listener and replaces any previous one. Passing null
     * clears only this reference; the old tracker keeps its listener.
     */
    public final void setTracker(EventTracker tracker) {
        this.tracker = tracker;

        if (this.tracker != null) {
            this.tracker.setListener(this);
        }
    }

    public abstract void onStart();

    public abstract void onStop();

    public abstract void onDestroy();
}
