/*
 * Wraps an unbounded LinkedBlockingDeque as a BlockingQueue that can refuse incoming MediaTask
 * items that match one already queued. Both offer variants run isDuplicate before handing the item
 * to the deque, and put goes through offer, so every insertion path applies the same check.
 * Removal, peeking, size and iteration go straight to the deque. For priority-2 tasks, a match
 * passes the newcomer's target to the queued task instead of queuing a second task. For priority-3
 * tasks, a match on both payload and target simply drops the newcomer.
 */
package com.altarel.IMP.medialibrary.executor;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.util.Logger;

import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class MediaLibrarySynchronousQueue<T> extends AbstractQueue<T> implements Serializable, BlockingQueue<T> {
    /**
     * Read once per instance, at construction; with it false, isDuplicate writes no debug lines.
     */
    boolean LOG = Logger.getTagLevel("RP-MediaLibrary") <= 3;
    /** The queued items  */
    LinkedBlockingDeque<T> mQueue = new LinkedBlockingDeque<>();
    
    @Override
    public T poll() {
        return mQueue.poll();
    }

    @Override
    public T peek() {
        return mQueue.peek();
    }

    @Override
    public boolean offer(@NonNull T t) {
        // The duplicate scan and the insert are two separate steps, not one atomic operation.
        boolean foundDuplicate = isDuplicate(t);

        if (!foundDuplicate) {
            return mQueue.offer(t);
        }
        // Reached only when isDuplicate said true, so a dropped duplicate also returns true. The
        // caller cannot tell it apart from an item that was queued.
        return foundDuplicate;
    }

    @Override
    public void put(T t) throws InterruptedException {
        // Never blocks, because the deque has no capacity bound and offer does not wait. The
        // boolean result is discarded.
        this.offer(t);
    }

    @Override
    public boolean offer(T t, long l, @NonNull TimeUnit timeUnit) throws InterruptedException {
        boolean foundDuplicate = isDuplicate(t);
        if (!foundDuplicate) {
            // The deque is unbounded, so the timeout does not come into play for a non-duplicate
            // item.
            return mQueue.offer(t, l, timeUnit);
        }
        return foundDuplicate;
    }

    @Override
    public T take() throws InterruptedException {
        return mQueue.take();
    }

    @Override
    public T poll(long l, @NonNull TimeUnit timeUnit) throws InterruptedException {
        return mQueue.poll(l, timeUnit);
    }

    @Override
    public int remainingCapacity() {
        // Matches the deque created with its default, unbounded capacity.
        return Integer.MAX_VALUE;
    }

    @Override
    public int drainTo(@NonNull Collection<? super T> collection) {
        if (collection == null) {
            throw new NullPointerException();
        }
        // Draining into itself would keep adding what it removes, so the BlockingQueue contract
        // forbids it.
        if (collection == this) {
            throw new IllegalArgumentException();
        }

        int n = 0;
        T task;
        while ( (task= poll())!=null) {
            collection.add(task);
            ++n;
        }
        return n;
    }

    @Override
    public int drainTo(@NonNull Collection<? super T> collection, int i) {
        if (collection == null) {
            throw new NullPointerException();
        }
        if (collection == this) {
            throw new IllegalArgumentException();
        }

        int n = 0;
        T task;
        // With i zero or negative, the loop body never runs and 0 is returned. For example, with 5
        // queued items and i = 3, three are moved and two stay.
        while ( n<i && (task= poll())!=null) {
            collection.add(task);
            ++n;
        }
        return n;
    }

    @Override
    @NonNull
    public Iterator<T> iterator() {
        return mQueue.iterator();
    }

    @Override
    public int size() {
        return mQueue.size();
    }

    /** Checks the incoming item against the queued tasks. With priority 2 a queued task with the
     * same payload takes over the incoming task's target; with priority 3 a queued task with the
     * same payload and an equal target makes the incoming task redundant.
     *
     * @param t the incoming item
     * @return true if t should not be queued
     */
    protected boolean isDuplicate(T t) {
        boolean foundDuplicate = false;

        // Anything that is not a MediaTask is never treated as a duplicate.
        if (t instanceof MediaTask) {
            MediaTask incomingTask = (MediaTask) t;
            int priority = incomingTask.getPriority();

            // tasks with normal priority are never coalesced
            if (priority==MediaTask.PRIORITY_NORMAL) {
                return foundDuplicate;
            }

            // Walks the deque's weakly consistent iterator, so tasks taken by consumers during the
            // scan may or may not be seen. Priorities other than 2 and 3 match no case and end up
            // returning false.
            for (T task : mQueue) {
                if (task instanceof MediaTask) {
                    MediaTask t2 = (MediaTask) task;
                    switch (priority) {
                        case MediaTask.PRIORITY_LOW:
                            // Payloads are compared by reference identity, not equals, so two
                            // equal but distinct payload objects do not match.
                            if (t2.getPayload() == incomingTask.getPayload()) {
                                // keep the queued task, giving it the incoming task's target, as long
                                // as it is still queued after the target was set
                                t2.setTarget(incomingTask.getTarget());
                                // If the queued task was taken between the scan and this check,
                                // the break below lets the scan continue. When nothing else
                                // matches, the incoming task is queued even though the taken task
                                // already received its target.
                                if (mQueue.contains(t2)) {
                                    if (LOG) Logger.logDebug("RP-MediaLibrary", "Removing duplicate task ");
                                    return true;
                                }
                            }
                            break;
                        case MediaTask.PRIORITY_COALESCE:
                            if (t2.getPayload() == incomingTask.getPayload()) {
                                MediaLibraryQuery p1 = t2.getTarget();
                                MediaLibraryQuery p2 = incomingTask.getTarget();
                                // A null and a non-null target never match. Two null targets count
                                // as the same target, via the else branch below.
                                if (p1!=null) {
                                    if(p1.equals(p2)) {
                                        if (LOG) Logger.logDebug("RP-MediaLibrary", "Removing duplicate task ");
                                        return true;
                                    }
                                } else if (p2==null) {
                                    if (LOG) Logger.logDebug("RP-MediaLibrary", "Removing duplicate task ");
                                    return true;
                                }
                            }
                            break;
                    }
                }
            }
        }

        return foundDuplicate;
    }

    private static final long serialVersionUID = 1l;
}
