/*
 * Keeps SDK events in memory and persists them to the private file sdk_events. CountedEvents are
 * merged per type into counters and other events go to a list, all under one static lock. The
 * constructor loads the file in the background, and onPause and onStop start a background save
 * that is skipped when the content hash is unchanged. clear empties memory and deletes the file.
 */
package com.altarel.realtimes.tracking.providers;

import android.content.Context;

import com.altarel.realtimes.tracking.CountedEvent;
import com.altarel.realtimes.tracking.CountedEvent.CountedEventType;
import com.altarel.realtimes.tracking.EventTracker;
import com.altarel.realtimes.tracking.SDKEvent;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PersistentEventTracker extends EventTracker {
    /**
     * Static, so every instance shares it; it guards both collections, lastSavedHash,
     * pendingDelete and the reset of saveThread.
     */
    private static final Object lock = new Object();
    private final Context context;
    private volatile List<SDKEvent> events;
    private volatile HashMap<CountedEventType, CountedEvent> counters;
    private volatile Thread saveThread;
    private int lastSavedHash;
    /**
     * Set by clear while a save is in flight, so the save thread deletes the file again after
     * writing.
     */
    private boolean pendingDelete;

    public PersistentEventTracker(Context context) {
        this.context = context;

        events = new ArrayList<SDKEvent>();
        counters = new HashMap<CountedEventType, CountedEvent>();

        // Load failures are swallowed, leaving the collections empty.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadFromFile();
                } catch (Exception e) {
                    // Ignore errors
                }
            }
        }).start();
    }

    @Override
    public final List<SDKEvent> getEvents() {
        ArrayList<SDKEvent> result;

        synchronized (lock) {
            result = new ArrayList<SDKEvent>();
            result.addAll(events);
            result.addAll(counters.values());
        }

        return result;
    }

    @Override
    public void onResume() {
        // Ignore
    }

    @Override
    public void onPause() {
        scheduleSave();
    }

    @Override
    public void onStop() {
        scheduleSave();
    }

    @Override
    public final void clear() {
        // If a save thread is running it may rewrite the file after the delete below, so
        // pendingDelete makes it delete again.
        synchronized (lock) {
            counters.clear();
            events.clear();

            pendingDelete = saveThread != null;
        }

        context.deleteFile("sdk_events");
    }

    @Override
    protected void store(SDKEvent event) {
        synchronized (lock) {
            if (event instanceof CountedEvent) {
                CountedEvent countedEvent = (CountedEvent) event;
                CountedEvent existingCounter = counters.get(countedEvent.getType());

                if (existingCounter != null) {
                    // Adds the incoming count to the stored counter: a stored 3 plus a new event
                    // of 1 gives 4. The first event of a type is stored itself and is mutated by
                    // later merges.
                    existingCounter.setCount(existingCounter.getCount() + countedEvent.getCount());
                } else {
                    counters.put(countedEvent.getType(), countedEvent);
                }
            } else {
                events.add(event);
            }
        }
    }

    private void scheduleSave() {
        // Calls made while a save is in flight are dropped, not queued.
        if (saveThread != null) {
            return;
        }

        saveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    saveToFile();
                } catch (Exception e) {
                    // ignore error
                }

                // Resetting saveThread and acting on pendingDelete under the lock pairs with
                // clear, which reads saveThread under the same lock.
                synchronized (lock) {
                    saveThread = null;

                    if (pendingDelete) {
                        pendingDelete = false;
                        context.deleteFile("sdk_events");
                    }
                }
            }
        });

        saveThread.start();
    }

    private synchronized void saveToFile() {
        int hash = computeHash();

        synchronized (lock) {
            if (lastSavedHash == hash) {
                return;
            }
        }

        // The old file is removed first, so a failed write leaves no file.
        context.deleteFile("sdk_events");

        HashMap<CountedEventType, CountedEvent> savedCounters = new HashMap<CountedEventType, CountedEvent>();
        ArrayList<SDKEvent> savedEvents = new ArrayList<SDKEvent>();
        ObjectOutputStream os = null;

        // The data is copied under the lock and written outside it, so store is not blocked by
        // file I/O.
        synchronized (lock) {
            savedCounters.putAll(counters);
            savedEvents.addAll(events);
        }

        try {
            os = new ObjectOutputStream(context.openFileOutput("sdk_events", Context.MODE_PRIVATE));

            os.writeInt(1); // Serialisation version

            // After the version come the counter count, type and counter pairs, then the event
            // count and each event; loadFromFile reads them back in the same order.
            os.writeInt(savedCounters.size());

            for (CountedEventType type: savedCounters.keySet()) {
                os.writeObject(type);
                os.writeObject(savedCounters.get(type));
            }

            os.writeInt(savedEvents.size());

            for (SDKEvent event: savedEvents) {
                os.writeObject(event);
            }

            os.flush();

            synchronized (lock) {
                // Recorded only after a successful flush, so a failed write is retried on the next
                // save.
                lastSavedHash = hash;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ioex) {
                    // ignore
                }
            }
        }
    }

    private synchronized void loadFromFile() {
        ObjectInputStream is;
        int version;

        try {
            is = new ObjectInputStream(context.openFileInput("sdk_events"));
            version = -1;

            try {
                version = is.readInt(); // 0-th version starts from 1
            } catch (IOException e) {
                // File is broken. Ignore.
            }

            // An unreadable or unknown version deletes the file. A missing file makes
            // openFileInput throw, and nothing is loaded.
            if (version != 1) {
                context.deleteFile("sdk_events");
                is.close();

                return;
            }
        } catch (Exception e) {
            return;
        }

        HashMap<CountedEventType, CountedEvent> loadedCounters = new HashMap<CountedEventType, CountedEvent>();
        ArrayList<SDKEvent> loadedEvents = new ArrayList<SDKEvent>();

        try {
            int size = is.readInt();

            // A read error partway through keeps the entries already read, and they are still
            // installed below.
            for (int i = 0; i < size; i++) {
                CountedEventType type = (CountedEventType) is.readObject();
                CountedEvent event = (CountedEvent) is.readObject();

                loadedCounters.put(type, event);
            }

            size = is.readInt();

            for (int i = 0; i < size; i++) {
                SDKEvent event = (SDKEvent) is.readObject();

                loadedEvents.add(event);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }

        synchronized (lock) {
            counters.clear();
            events.clear();

            counters.putAll(loadedCounters);
            events.addAll(loadedEvents);

            // Set from the loaded content, so a save with no new events writes nothing.
            lastSavedHash = computeHash();
        }
    }

    private int computeHash() {
        synchronized (lock) {
            // Both collections empty give 31*0 + 1 + 31*1 = 32, which differs from the initial
            // lastSavedHash of 0, so an empty tracker is still written once.
            return 31 * counters.hashCode() + 1 + 31 * events.hashCode();
        }
    }
}
