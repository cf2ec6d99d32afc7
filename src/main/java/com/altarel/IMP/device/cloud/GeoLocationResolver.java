/*
 * Fills in missing place names for library media items that have coordinates, using a low-priority
 * worker thread owned by a process-wide singleton. scheduleResolve starts the worker but keeps
 * restarts at least five seconds apart. Each pass queries up to 50 unnamed items and copies
 * locations from items that share a global persistent ID or lie near a recently seen location. It
 * then saves the named items and announces them in one library notification. The worker stops when
 * a pass finds nothing or names nothing, and library-change notifications restart it when new
 * unnamed items with coordinates arrive.
 */
package com.altarel.IMP.device.cloud;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.Location;
import com.altarel.IMP.medialibrary.Locations;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.medialibrary.SortDescriptor;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GeoLocationResolver implements NotificationObserver {

    private static final String TAG = "RP-MediaLibrary";

    private static GeoLocationResolver sInstance; // singleton

    /**
     * Set and cleared by the suspend and resume notifications; while it is true, the worker keeps
     * sleeping in five-second steps instead of resolving.
     */
    private boolean mInBackground;

    /**
     * The worker waits on this monitor after a pass until the pending count is zero or below, or
     * until the worker stops.
     */
    private final Object mWaitLock = new Object(); // monitor lock
    /**
     * Guards mPendingCount and mPendingResolved, which are changed through the synchronized
     * helpers from whichever thread calls them.
     */
    private final Object mStateLock = new Object(); // mutex

    /**
     * Items saved during the current pass but not yet announced; flushResolved sends them in one
     * notification and then swaps in a new list.
     */
    List<MediaItem> mPendingItems = new ArrayList<MediaItem>(50);
    private ResolverThread mResolverThread = null;

    /**
     * Both counters start at -1. resolveItems sets them to 0 on each pass, and flushResolved adds
     * each batch size to mPendingResolved.
     */
    private int mPendingCount = -1;
    private int mPendingResolved = -1;
    /**
     * Time of the last worker stop; it is zero until the first stop, so the first scheduleResolve
     * starts the worker at once.
     */
    private long mLastRunTime;
    /**
     * Set by the first scheduleResolve and never cleared. Until then, library changes are ignored
     * and unnamed home locations are kept for a retry.
     */
    private boolean mActive = false;

    /**
     * Cache of locations taken from persistent-ID matches, which resolveByCoordinates searches; it
     * starts over empty once it holds 50 entries.
     */
    private Locations mRecentLocations = new Locations();
    private Location mHomeLocation = null;
    /**
     * A home location that could not be named yet; the worker retries it at the top of each loop
     * iteration.
     */
    private Location mPendingLocation = null;

    /**
     * Non-null only while a delayed scheduleResolve is pending, so at most one retry timer exists
     * at a time.
     */
    private Timer mRetryTimer = null;

    private boolean mHomeLocationEnabled;
    private boolean mUseAutomaticHomeLocation;

    /**
     * Creates the single instance lazily under the class lock; constructing it also registers it
     * for the three notifications.
     */
    public static synchronized GeoLocationResolver getInstance() {

        if (sInstance == null) {
            sInstance = new GeoLocationResolver();
        }

        return sInstance;
    }

    private GeoLocationResolver() {
        // initialize system settings
        mHomeLocationEnabled = AppConfig.getBoolean("HomeLocation_enabled", true);

        // The automatic flag chooses between the key that setHomeLocation writes and a separate
        // manual key.
        mUseAutomaticHomeLocation = AppConfig.getBoolean("HomeLocation_use_automatic", true);
        if (mUseAutomaticHomeLocation) {
            mHomeLocation = (Location) AppConfig.getObject("HomeLocation", (Object) null);
        } else {
            mHomeLocation = (Location) AppConfig.getObject("HomeLocation_manual_setting", (Object) null);
        }

        // register notification observers
        NotificationCenter.getInstance().addObserver(this, "app.suspend.background.activity");
        NotificationCenter.getInstance().addObserver(this, "app.resume.background.activity");
        NotificationCenter.getInstance().addObserver(this, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
    }

    public void scheduleResolve() {
        // once scheduled, the resolver follows the library's added items
        mActive = true;

        // check elapsed time since last run
        long elpasedTime = System.currentTimeMillis() - mLastRunTime;
        // Keeps runs at least 5000 ms apart. For example, if the worker stopped 2000 ms ago, a
        // timer calls this method again after 3000 ms.
        if (elpasedTime < 5000) {
            scheduleDelayedResolve(5000 - elpasedTime);
            return;
        }

        // check worker thread
        boolean shouldStart = (mResolverThread == null || !mResolverThread.isRunning());
        // Only one worker runs at a time. A stopped thread object is replaced rather than
        // restarted, because a Java thread can be started only once.
        if (shouldStart) {
            mResolverThread =  new ResolverThread();
            mResolverThread.start();
        }
    }

    private void scheduleDelayedResolve(long delay) {
        // If a timer is already pending it wins, and a later call with a shorter delay does not
        // reschedule. The task clears the field before calling back, so the callback may schedule
        // again.
        if (mRetryTimer == null) {
            mRetryTimer = new Timer();
            mRetryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    mRetryTimer = null;
                    scheduleResolve();
                }
            }, delay);
        }
    }

    public boolean isResolverRunning() {
        return (mResolverThread != null && mResolverThread.isRunning());
    }

    /**
     * Runs one resolve pass and returns whether the worker should continue. It returns false when
     * the query found nothing, or when every queried item is still unnamed, since the next query
     * would return the same items. For example, 50 queried with 50 still unnamed gives false,
     * while 50 queried with 10 unnamed gives true.
     */
    public boolean resolveItems() {
        List<MediaItem> items = queryUnresolvedItems();
        List<MediaItem> unresolved = resolveAndFilter(items);
        int numUnresolved = unresolved.size();

        setPendingCount(0);
        resetResolved();

        if (numUnresolved > 0) {
            onItemsResolved(unresolved);
            flushResolved();
            // stop if this pass named nothing, since the same items would be queried again
            if (numUnresolved == items.size()) {
                return false;
            }
        } else {
            // stop if no entities were loaded (i.e., empty library)
            int numItems = items.size();
            // Returns false when the query found no candidates at all, which makes the worker
            // stop.
            if (numItems == 0) {
                return false;
            }

            // flush pending items
            flushResolved();
        }

        return true;
    }

    /**
     * Names one coordinate pair by wrapping it in a temporary item and checking only the
     * recent-locations cache. A match becomes the home location; with no match, the location is
     * kept for the worker to retry, but only before scheduleResolve has run.
     */
    public void resolveLocation(Location location) {
        MediaItem temp = new MediaItem();

        temp.setLatitude(location.getLatitude());
        temp.setLongitude(location.getLongitude());

        List<MediaItem> items = new ArrayList<MediaItem>(1);
        items.add(temp);

        items = resolveByCoordinates(items);
        if (items.size() > 0) {
            setHomeLocation(new Location(items.get(0)));
        } else if (!mActive) {
            mPendingLocation = location;
        }
    }

    public Location getHomeLocation() {
        return mHomeLocation;
    }

    /**
     * Persists the location under the automatic-setting key and also keeps it in memory.
     */
    public void setHomeLocation(Location homeLocation) {
        AppConfig.putObject("HomeLocation", homeLocation);

        mHomeLocation = homeLocation;
    }

    /**
     * Builds the worker's batch query: at most 50 items, sorted on release date, with predicates
     * on location name, longitude and latitude.
     */
    private List<MediaItem> queryUnresolvedItems() {
        // setup query
		MediaLibraryQuery q = new MediaLibraryQuery(0);
        q.setSortIndex(0, 50);

        // additional constraints
        q.addPredicate(new MediaPropertyPredicate(null, MediaItem.PROPERTY_LOCATION_NAME, 0));
        q.addPredicate(new MediaPropertyPredicate(null, MediaItem.longitude, 2));
        q.addPredicate(new MediaPropertyPredicate(null, MediaItem.latitude, 2));

        q.setSortDescriptor(new SortDescriptor(MediaItem.PROPERTY_RELEASE_DATE, false));

        // When no device matches the flag mask, no device predicate is added, so the query covers
        // every device.
        List<Device> devices = DeviceManager.getInstance().findAllWithFlags(33795);
        if (devices != null && devices.size() > 0) {
            List<String> deviceIDs = new ArrayList<String>(devices.size());
            for (Device device : devices) {
                deviceIDs.add(device.getKey());
            }

            q.addPredicate(new MediaPropertyPredicate(deviceIDs, MediaItem.PROPERTY_DEVICE_ID, 5));
        }

        // fetch items
        return MediaLibrary.getInstance().queryEntities(q);
    }

    /**
     * Matching by persistent ID runs first so that its locations reach the recent cache before the
     * coordinate pass searches it. Both passes change the items in place, and the items still
     * without a name are returned in their original order.
     */
    private List<MediaItem> resolveAndFilter(List<MediaItem> items) {
        // persistent ID
        saveAll(resolveByPersistentId(items));

        // coordinates
        saveAll(resolveByCoordinates(items));

        // filter unresolved items
        return filterUnnamed(items);
    }

    private List<MediaItem> filterUnnamed(List<MediaItem> items) {
        List<MediaItem> unnamed = new ArrayList<MediaItem>(items.size());

        for (MediaItem item : items) {
            if (item.getLocationName() == null) {
                unnamed.add(item);
            }
        }

        return unnamed;
    }

    private List<MediaItem> resolveByCoordinates(List<MediaItem> items) {
        List<MediaItem> out = new ArrayList<MediaItem>();

        // for lookup
        for (MediaItem item : items) {
            // check status
            if (item.getLocationName() != null) {
                // Items already named, including those named by the persistent-ID pass, are
                // skipped and not returned a second time.
                continue;
            }

            // attempt to lookup location
            Location location = new Location(item);
            // Looks for a cached location within 0.5 of this item's coordinates, measured the way
            // Locations.findNearby measures.
            Location nearby = mRecentLocations.findNearby(location, 0.5);

            // check results
            if (nearby != null) {
                item.copyLocationFrom(nearby, false);
                out.add(item);
            }
        }

        return out;
    }

    /**
     * Copies locations onto items from other library items that share their global persistent ID,
     * using one query over all collected IDs. Items without an ID are left out. If there are no
     * IDs or no results, no item is changed and the list is empty.
     */
    private List<MediaItem> resolveByPersistentId(List<MediaItem> items) {
        List<MediaItem> output = new ArrayList<MediaItem>();
        List<String> persistentIds = new ArrayList<String>();

        // prepare lookup
        for (MediaItem item : items) {
            String persistentId = item.getGlobalPersistentID();
            if (persistentId != null) {
                persistentIds.add(persistentId);
            }
        }

        // execute query
        if (persistentIds.size() > 0) {
            // prepare query
            MediaLibraryQuery q = new MediaLibraryQuery(0);

            // attempt to match entities by globalPersistendID
            q.addPredicate(new MediaPropertyPredicate(null, MediaItem.PROPERTY_LOCATION_NAME, 2));
            q.addPredicate(new MediaPropertyPredicate(null, MediaItem.longitude, 2));
            q.addPredicate(new MediaPropertyPredicate(null, MediaItem.latitude, 2));
            q.addPredicate(new MediaPropertyPredicate(persistentIds, MediaItem.PROPERTY_GLOBAL_PERSISTENT_ID, 5));

            // find entities with matching persistent ID
            List<MediaItem> results = MediaLibrary.getInstance().queryEntities(q);
            if (results.size() > 0) {
                // map IDs
                HashMap<String, MediaItem> mapped = new HashMap<String, MediaItem>();
                // Items are keyed by ID, so when several items share an ID, only the last one put
                // into the map receives a location.
                for (MediaItem item : items) {
                    mapped.put(item.getGlobalPersistentID(), item);
                }

                // match items
                for (MediaItem result : results) {
                    MediaItem item = mapped.get(result.getGlobalPersistentID());
                    if (item != null) {
                        item.copyLocationFrom(result, false);
                        output.add(item);

                        // Each matched source location is cached so that nearby items in this pass
                        // and in later passes can be named by coordinates.
                        addRecentLocation(result);
                    }
                }
            }
        }

        return output;
    }

    private void saveResolvedItem(MediaItem item) {

        // Items still without a name are dropped here, so only named items are saved and counted
        // in the next flush.
        if (item.getLocationName() == null) {
    		return;
    	}

        // A name with no city, region or country is still saved; it is only logged.
        if (item.getLocationCity() == null && item.getLocationRegion() == null && item.getLocationCountry() == null) {
            Logger.logInfo(TAG, "!!getplaces  EMPTY data for  : " + item);
        }

        MediaLibrary.getInstance().saveEntity(item);
    	mPendingItems.add(item);
    }

    private void addRecentLocation(MediaItem result) {
        // At 50 entries the cache is replaced with an empty one rather than trimmed.
        if (mRecentLocations.size() >= 50) {
            // start anew
            mRecentLocations = new Locations();
        }

        mRecentLocations.addLocation(new Location(result));
    }

    private void saveAll(List<MediaItem> items) {
    	for (MediaItem item : items) {
    		saveResolvedItem(item);
    	}
    }

    /**
     * Announces the saved items through notifyRemoved with this resolver as sender. It then swaps
     * in a new list instead of clearing the one handed to the notification.
     */
    private void flushResolved() {
    	int count = mPendingItems.size();
    	if (count > 0) {
            // update resolved counter
            addResolved(count);

            // flush feedback items
            MediaLibraryNotification.notifyRemoved(mPendingItems, this, null);

            // reset state
            mPendingItems = new ArrayList<MediaItem>(50);

            Logger.logDebug(TAG, "Resolved n = "  + count + " in suplemental GEO location lookup");
    	}
    }

    /**
     * Worker loop: it waits 2.5 s at minimum priority, then retries any pending home location on
     * each iteration. It idles 5 s at a time while the library is writing or the app is in the
     * background. Otherwise it waits 3 s and runs resolveItems, until that returns false or an
     * exception ends the thread.
     */
    private class ResolverThread extends Thread {
        /**
         * Cleared only by stopRunning, which also records mLastRunTime for the restart spacing in
         * scheduleResolve.
         */
        private boolean mRunning = true;

        @Override
        public void run() {
            try {
                // look for some labor
                setPriority(Thread.MIN_PRIORITY);
                sleep(2500);

                // prepare run loop
                while (isRunning()) {
                    // retry if run was interrupted
                    if (mPendingLocation != null) {
                        Location location = mPendingLocation;
                        // The field is cleared before the retry. Because the worker only starts
                        // after scheduleResolve sets mActive, a retry that fails again is not
                        // stored back.
                        mPendingLocation = null;
                        resolveLocation(location);
                    }

                    // adjust timeout based on state
                    if (hasPendingWork()) {
                        sleep(5000);
                    } else {
                        sleep(3000);

                        // stop if the worker has been stopped
                        if (!isRunning()) {
                            // continue goes back to the loop test, which is now false and ends the
                            // loop.
                            continue;
                        }

                        // stop if no entities were loaded (i.e., empty library)
                        if (!resolveItems()) {
                            stopRunning();
                        }

                        // wait if worker hasn't stopped, i.e., still waiting for feedback
                        if (!isRunning()) {
                            continue;
                        }

                        // wait for processing to finish, isolate state changes (zero crossing trigger)
                        synchronized (mWaitLock) {
                            // The wait is skipped when the pending count is already zero or below;
                            // resolveItems sets it to 0 on each pass.
                            while (!isQueueEmpty() && isRunning()) {
                                mWaitLock.wait();
                            }
                        }

                        // continue to next iteration
                    }
                }
            } catch (Exception e) {
                // Any exception, including an interrupted sleep, ends the worker and records the
                // stop time.
                Logger.logErrorQuietly(TAG, "GEO Location Resolver thread failed with exception ", e);
                stopRunning();
            }
        }

        public boolean isRunning() {
            return mRunning;
        }

        public void stopRunning() {
            mRunning = false;
            mLastRunTime = System.currentTimeMillis();
        }

        /**
         * Returns true, which delays the next pass, while the library reports active threads or
         * the app is in the background.
         */
        public boolean hasPendingWork() {
            // check if DB write is in progress
            if (MediaLibrary.getInstance().getActiveThreadCount() > 0) {
                return true;
            } else if (mInBackground) {
                return true;
            }

            // resume run
            return false;
        }
    }

    // STATE MANAGEMENT

    private boolean isQueueEmpty() {
        synchronized (mStateLock) {
            // Counts both zero and the initial -1 as empty.
            return mPendingCount <= 0;
        }
    }

    private void setPendingCount(int count) {
        synchronized (mStateLock) {
            mPendingCount = count;
        }
    }

    private void addResolved(int increment) {
        synchronized (mStateLock) {
            mPendingResolved += increment;
        }
    }

    private void resetResolved() {
        synchronized (mStateLock) {
            mPendingResolved = 0;
        }
    }

    // NOTIFICATION OBSERVER INTERFACE

    @Override
    public void handleNotification(String name, Object object, Object sender) {

        // Background notifications only toggle a flag that the worker polls. A library change can
        // restart the worker only after scheduleResolve has run once and only while no worker is
        // running.
        switch (name) {
            case "app.suspend.background.activity":
                mInBackground = true;
                break;

            case "app.resume.background.activity":
                mInBackground = false;
                break;

            case "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE":
                // check if we should process this change
                if (!(object instanceof MediaLibraryNotification) || !mActive) {
                    return;
                }

                // check if we're already loading
                if (isResolverRunning()) {
                    return;
                }

                // accept entity changes
                MediaLibraryNotification notification = (MediaLibraryNotification) object;

                // peek at the collections of added items to see if the new items are appropriate for processing
                boolean shouldReschedule = false;

                List addedEntities = notification.getAddedEntities();
                if (addedEntities != null) {
                    for (Object entity : addedEntities) {
                        if (entity instanceof MediaItem) {
                            MediaItem mi = (MediaItem) entity;
                            // A longitude of exactly 0.0 is treated as having no coordinates. One
                            // added unnamed item is enough, so the scan stops at the first one.
                            if (mi.getLongitude() != 0.0 && mi.getLocationName() == null) {
                                shouldReschedule = true;
                                Logger.logDebug(TAG, "We need to resolve more entities, since some were added without a name.");
                                break;
                            }
                        }
                    }
                }

                if (shouldReschedule) {
                    // scheduleResolve still applies the five-second spacing after the last stop.
                    scheduleResolve();
                }

                break;

            default:
                break;
        }
    }

    // no-op

    private void onItemsResolved(List<MediaItem> items) {
    }
}
