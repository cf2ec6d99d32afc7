package com.altarel.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Implements notifications for exchanging messages among objects
 * within a local scope.
 */
public final class NotificationCenter {
    /**
     * Guards observers and spareArray. The static instance and refCount are guarded by the class
     * monitor instead.
     */
    private final Object lock = new Object();
    /**
     * Observers are held weakly. A caller must keep its own strong reference, or the observer is
     * silently dropped.
     */
    private HashMap<String, ArrayList<WeakReference<NotificationObserver>>> observers;
    private NotificationObserver[] spareArray;

    public static void acquire() {
        synchronized (NotificationCenter.class) {
            if (refCount == 0) {
                instance = new NotificationCenter();
            }
            ++refCount;
        }
    }

    public static void release() {
        synchronized (NotificationCenter.class) {
            --refCount;
            if (refCount <= 0) {
                // Clearing observers means anyone still holding the old instance finds no
                // observers to notify.
                getInstance().clearObservers();
                instance = null;
                refCount = 0;
            }
        }
    }

    /**
     * Returns the default notification center. Assumes the notification
     * center has been prepared for use by calling acquire().
     */
    public static NotificationCenter getInstance() {
        return instance;
    }

    private static NotificationCenter instance = null;
    private static int refCount = 0;

    /** Initializes a newly allocated notification center instance. */
    private NotificationCenter() {
        observers = new HashMap<>();
    }

    /**
     * Adds an observer for a given notification, reusing a slot whose
     * observer has been garbage collected if there is one.
     *
     * @param observer An object conforming to NotificationObserver.
     * @param notification The notification this observer will receive.
     */
    public void addObserver(final NotificationObserver observer, final String notification) {
        if (observer == null) {
            throw new NullPointerException("NC: observer may not be null: + observer");
        }
        if (notification == null) {
            throw new NullPointerException("NC: notification may not be null" + notification);
        }
        synchronized (lock) {
            ArrayList<WeakReference<NotificationObserver>> list = observers.get(notification);
            if (list == null) {
                list = new ArrayList<WeakReference<NotificationObserver>>();
                observers.put(notification, list);
            }

            // There is no duplicate check. Adding the same observer twice makes it receive each
            // notification twice.
            int size = list.size();
            for (int i = 0; i < size; ++i) {
                WeakReference<NotificationObserver> ref = list.get(i);
                if (ref.get() == null) {
                    list.set(i, new WeakReference<>(observer));
                    return;
                }
            }
            list.add(new WeakReference<>(observer));
        }
    }

    /**
     * Removes an observer. Silent no-op if the specified observer isn't in the list
     * of observers for this notification.
     */
    public void removeObserver(final NotificationObserver observer, final String notification) {
        if (observer == null) {
            throw new NullPointerException("NC: observer may not be null: + observer");
        }
        if (notification == null) {
            throw new NullPointerException("NC: notification may not be null" + notification);
        }
        synchronized (lock) {
            final ArrayList<WeakReference<NotificationObserver>> list = observers.get(notification);
            if (list == null) {
                return;
            }

            int size = list.size();
            for (int i = 0; i < size; ++i) {
                // Compares by identity and removes only the first match. An emptied list is
                // dropped so the map does not keep dead keys.
                if (list.get(i).get() == observer) {
                    list.remove(i);
                    break;
                }
            }
            if (list.isEmpty()) {
                observers.remove(notification);
            }
        }
    }

    /** Removes all observers. */
    private void clearObservers() {
        synchronized (lock) {
            observers.clear();
        }
    }

    /** Tells all registered observers of a notification event. */
    public void postNotification(final String notification, final Object object, final Object sender) {
        if (notification == null) {
            throw new NullPointerException("NC: notification may not be null" + notification);
        }

        final NotificationObserver[] o;
        int count = 0;

        // Observers are snapshotted under the lock and called outside it. An observer can
        // therefore add or remove observers, including itself, without deadlock; such changes
        // apply from the next post.
        synchronized (lock) {
            final ArrayList<WeakReference<NotificationObserver>> list = observers.get(notification);
            if (list == null) {
                // Nothing registered for this notification type.
                return;
            }
            final int size = list.size();
            // The array may be longer than size. Only the first count slots are filled.
            o = obtainArray(size);
            // Collect the observers that are still alive.
            for (int i = 0; i < size; ++i) {
                NotificationObserver ref = list.get(i).get();
                if (ref != null) {
                    o[count++] = ref;
                }
            }
        }

        for (int i = 0; i < count; ++i) {
            try {
                o[i].handleNotification(notification, object, sender);
            } catch (Exception e) {
                Logger.logErrorWithTrace("nc", "NC: dropped exception while posting \"" + notification + "\" from " + sender, e);
            }
            // Clearing each slot keeps the recycled array from holding strong references to
            // observers.
            o[i] = null;
        }
        synchronized (lock) {
            recycleArray(o);
        }
    }

    // Performance hack: reuse an array instead of allocating a new one
    // for each notification posted.
    private NotificationObserver[] obtainArray(final int size) {
        // Must be called under lock. Taking the spare array sets the field to null, so a post
        // running at the same time on another thread allocates its own.
        NotificationObserver[] obs = spareArray;
        if (obs != null && size <= obs.length) {
            spareArray = null;
        }
        else {
            obs = new NotificationObserver[size];
        }
        return obs;
    }

    private void recycleArray(final NotificationObserver[] array) {
        // Arrays longer than 512 are not kept, which caps the memory held between posts.
        if (array.length <= 512) {
            spareArray = array;
        }
        else {
            spareArray = null;
        }
    }
}
