/*
 * Holds the three values that MediaLibrarySynchronousQueue reads when deciding whether to coalesce
 * tasks: a priority (normal 1, low 2, coalesce 3), a payload object matched by identity, and a
 * MediaLibraryQuery target matched by equals. Low-priority matches hand their target over through
 * setTarget on the queued task. The base run always throws, so a queued task does useful work only
 * in a subclass that overrides it.
 */
package com.altarel.IMP.medialibrary.executor;

import com.altarel.IMP.medialibrary.MediaLibraryQuery;

public class MediaTask implements Runnable {
    public static final int PRIORITY_NORMAL = 1;
    public static final int PRIORITY_LOW = 2;
    /**
     * Protected, so only code in this package or in subclasses can build tasks that the queue
     * drops on an equal payload and target.
     */
    protected static final int PRIORITY_COALESCE = 3;

    //payload
    private Object payload;
    //target
    private MediaLibraryQuery target;
    //priority
    private int priority;

    public MediaTask() {
        // Normal priority makes the queue skip the duplicate scan for this task entirely.
        this(MediaTask.PRIORITY_NORMAL, null, null);
    }

    public MediaTask(int priority, Object payload, MediaLibraryQuery target) {
        setPriority(priority);
        setPayload(payload);
        setTarget(target);
    }

    @Override
    public void run() {
        // Throws for any instance that does not override run.
        throw new UnsupportedOperationException();
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Object getPayload() {
        return payload;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public MediaLibraryQuery getTarget() {
        return target;
    }

    public void setTarget(MediaLibraryQuery target) {
        this.target = target;
    }
}
