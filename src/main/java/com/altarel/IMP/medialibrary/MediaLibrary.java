package com.altarel.IMP.medialibrary;

import android.content.Context;
import android.database.Cursor;

import com.altarel.IMP.medialibrary.executor.MediaLibrarySynchronousQueue;
import com.altarel.IMP.medialibrary.executor.MediaTask;
import com.altarel.IMP.medialibrary.sql.MediaLibraryDatabase;
import com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The media library: entities stored in MediaLibraryDatabase, read and written here, on the
 * caller's thread or asynchronously on the library's worker thread. Every change is posted as a
 * MediaLibraryNotification, or collected in the batch of an Operation.
 */
public final class MediaLibrary {
    private static MediaLibrary instance;
    private static int refCount;

    private final MediaLibraryDatabase database;
    private final ThreadPoolExecutor executor;
    // writes run one at a time, reads go straight to the database
    private final Object writeLock = new Object();

    /**
     * Handle of a running library operation. An aborted operation drops its change notifications,
     * and queries run for it report an AbortedException. With a batch, the changes are collected
     * and posted once when the operation is closed.
     */
    public static final class Operation {
        private volatile boolean open = true;
        private final boolean batch;
        private final List<ManagedEntity> added = new ArrayList<>();
        private final List<ManagedEntity> updated = new ArrayList<>();
        private final List<ManagedEntity> removed = new ArrayList<>();

        public Operation(boolean batch) {
            this.batch = batch;
        }

        public boolean isOpen() {
            return open;
        }

        public boolean hasBatch() {
            return batch;
        }

        public synchronized <T extends ManagedEntity> void addToBatch(List<T> addedEntities, List<T> updatedEntities, List<T> removedEntities) {
            added.addAll(addedEntities);
            updated.addAll(updatedEntities);
            removed.addAll(removedEntities);
        }

        public void abort() {
            open = false;
        }

        /**
         * Ends the operation and posts the collected changes as one notification.
         */
        public void close(Object sender) {
            List<ManagedEntity> a, u, r;
            synchronized (this) {
                if (!open)
                    return;
                open = false;
                a = new ArrayList<>(added);
                u = new ArrayList<>(updated);
                r = new ArrayList<>(removed);
            }
            MediaLibraryNotification.notifyChanged(a, u, r, sender, null);
        }

        void checkAborted() throws AbortedException {
            if (!open)
                throw new AbortedException();
        }
    }

    private MediaLibrary(MediaLibraryDatabase database) {
        this.database = database;
        this.executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new MediaLibrarySynchronousQueue<Runnable>());
    }

    /**
     * Opens the library on the first call; calls must be balanced by release.
     */
    public static synchronized void open(Context context) throws SQLitePersistentStoreDowngradeException {
        if (refCount == 0) {
            MediaLibraryDatabase db = new MediaLibraryDatabase(context.getApplicationContext());
            // set first: an upgrade step works through the library
            instance = new MediaLibrary(db);
            try {
                db.openDatabase();
            } catch (RuntimeException e) {
                instance.executor.shutdown();
                instance = null;
                throw e;
            }
        }
        refCount++;
    }

    public static synchronized void release() {
        if (--refCount <= 0) {
            refCount = 0;
            if (instance != null) {
                instance.executor.shutdown();
                try {
                    instance.executor.awaitTermination(5, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                instance.database.close();
                instance = null;
            }
        }
    }

    /**
     * Null while the library is not open.
     */
    public static synchronized MediaLibrary getInstance() {
        return instance;
    }

    public Operation newOperation() {
        return new Operation(false);
    }

    // ---- queries

    public <T extends ManagedEntity> List<T> queryEntities(MediaLibraryQuery predicate) {
        List<T> result = new ArrayList<>();
        Class<?> entityClass = entityClassForType(predicate.getType());
        Cursor cursor = database.queryCursor(predicate);
        try {
            while (cursor.moveToNext()) {
                @SuppressWarnings("unchecked")
                T entity = (T) database.createEntityFromCursor(cursor, entityClass);
                if (entity != null)
                    result.add(entity);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    public <T extends ManagedEntity> List<T> queryItems(MediaLibraryQuery predicate) {
        return queryEntities(predicate);
    }

    public int countEntities(MediaLibraryQuery predicate) {
        return database.countItems(predicate);
    }

    public <T extends ManagedEntity> void executeQueryAsync(MediaLibraryQuery predicate, MediaLibraryCallback<T> callback) {
        executeQueryAsync(predicate, MediaTask.PRIORITY_NORMAL, null, callback);
    }

    /**
     * Runs the query on the worker thread and reports to the callback there. Queued queries for
     * the same callback are coalesced by the priority (see MediaLibrarySynchronousQueue).
     */
    public <T extends ManagedEntity> void executeQueryAsync(MediaLibraryQuery predicate, int priority, final Operation op, final MediaLibraryCallback<T> callback) {
        executor.execute(new MediaTask(priority, callback, predicate) {
            @Override
            public void run() {
                MediaLibraryQuery target = getTarget();
                List<T> result = new ArrayList<>();
                Exception error = null;
                try {
                    if (op != null)
                        op.checkAborted();
                    result = queryEntities(target);
                    if (op != null)
                        op.checkAborted();
                } catch (Exception e) {
                    error = e;
                }
                if (callback != null)
                    callback.onLibraryResult(MediaLibrary.this, target, result, error);
            }
        });
    }

    /**
     * The stored values of the entity, for loading a fault.
     */
    public PropertyMap getPropertyMap(ManagedEntity entity) {
        return database.loadPropertyMap(entity);
    }

    /**
     * Loads the group's items that are on the given devices (all devices for null).
     */
    public void fillGroupItems(MediaItemGroup group, MediaLibraryQuery predicate, List<String> deviceIds, Operation op) throws AbortedException {
        List<ManagedEntity> entities = database.getGroupItems(group.getObjectID(), predicate != null ? predicate : new MediaLibraryQuery(0));
        if (op != null)
            op.checkAborted();
        List<MediaItem> items = new ArrayList<>(entities.size());
        for (ManagedEntity entity : entities) {
            MediaItem item = (MediaItem) entity;
            if (deviceIds == null || deviceIds.contains(item.getDeviceID()))
                items.add(item);
        }
        group.setItems(items);
    }

    /**
     * Up to maxURLs artwork URLs of the group's items, oldest first.
     */
    public List<URL> fetchUrls(long groupID, int maxURLs, Operation op) throws AbortedException {
        List<URL> urls = new ArrayList<>();
        Cursor cursor = database.getGroupArtworkCursor(groupID);
        try {
            while (urls.size() < maxURLs && cursor.moveToNext()) {
                if (op != null)
                    op.checkAborted();
                urls.add(new URL(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return urls;
    }

    // ---- saving

    public void saveEntity(ManagedEntity entity) {
        List<ManagedEntity> list = new ArrayList<>(1);
        list.add(entity);
        saveEntities(list);
    }

    public void saveEntities(List<? extends ManagedEntity> entities) {
        List<ManagedEntity> added = new ArrayList<>();
        List<ManagedEntity> updated = new ArrayList<>();
        synchronized (writeLock) {
            for (ManagedEntity entity : entities) {
                (store(entity) ? added : updated).add(entity);
                if (entity instanceof MediaItemGroup)
                    writeGroupEntries((MediaItemGroup) entity);
            }
        }
        MediaLibraryNotification.notifyChanged(added, updated, null, this, null);
    }

    public void saveEntityAsync(final ManagedEntity entity, final SaveListener listener) {
        List<ManagedEntity> list = new ArrayList<>(1);
        list.add(entity);
        saveEntitiesAsync(list, listener);
    }

    public void saveEntitiesAsync(final List<? extends ManagedEntity> entities, final SaveListener listener) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                saveEntities(entities);
            }
        }, listener);
    }

    /**
     * Saves the groups with their items as stories of the given type; each keeps its own subtype
     * (the callers give the subtype the stories had).
     */
    public void saveGroups(List<? extends MediaItemGroup> groups, List<ShareParticipant> participants, int groupType, int groupSubtype, int options, Operation op) throws AbortedException {
        List<ManagedEntity> added = new ArrayList<>();
        List<ManagedEntity> updated = new ArrayList<>();
        synchronized (writeLock) {
            for (MediaItemGroup group : groups) {
                if (op != null)
                    op.checkAborted();
                group.setGroupType(groupType);
                for (MediaItem item : group.getItems())
                    (upsert(item) ? added : updated).add(item);
                (upsert(group) ? added : updated).add(group);
                writeGroupEntries(group);
            }
            saveParticipants(participants);
        }
        MediaLibraryNotification.notifyChanged(added, updated, null, this, op);
    }

    /**
     * Brings the given stories into the library, replacing the stored ones with the same id.
     */
    public void reconcileStories(List<? extends MediaItemGroup> stories, List<ShareParticipant> participants, int groupType, int groupSubtype, int options, Operation op) throws AbortedException {
        saveGroups(stories, participants, groupType, groupSubtype, options, op);
    }

    // ---- reconciling a device's contents

    /**
     * Makes the library's items of the device the given ones: new items are added, known ones
     * updated and the others removed. Items join the groups named by their participant ids.
     */
    public void reconcileDevice(String deviceID, List<? extends MediaEntity> items, List<? extends MediaItemGroup> groups, List<ShareParticipant> participants, int options, Operation op) throws AbortedException {
        MediaLibraryQuery predicate = new MediaLibraryQuery(0);
        predicate.addPredicate(new MediaPropertyPredicate(deviceID, MediaEntity.PROPERTY_DEVICE_ID, 0));
        List<MediaItem> stored = queryEntities(predicate);
        HashSet<String> keep = new HashSet<>();
        for (MediaEntity item : items)
            keep.add(item.getPersistentID());
        List<MediaEntity> removed = new ArrayList<>();
        for (MediaItem item : stored) {
            if (!keep.contains(item.getPersistentID()))
                removed.add(item);
        }
        reconcileDeviceChanges(deviceID, removed, items, null, groups, participants, options, op);
    }

    /**
     * Applies changes of a device: removes the removed items and groups, adds or updates the
     * others, and links items into the groups named by their participant ids.
     */
    public void reconcileDeviceChanges(String deviceID, List<? extends MediaEntity> removedItems, List<? extends MediaEntity> items, List<? extends MediaItemGroup> removedGroups, List<? extends MediaItemGroup> groups, List<ShareParticipant> participants, int options, Operation op) throws AbortedException {
        List<ManagedEntity> added = new ArrayList<>();
        List<ManagedEntity> updated = new ArrayList<>();
        List<ManagedEntity> removed = new ArrayList<>();
        synchronized (writeLock) {
            database.beginTransaction();
            try {
                HashMap<String, MediaItemGroup> groupsByID = new HashMap<>();
                if (groups != null) {
                    for (MediaItemGroup group : groups) {
                        if (op != null)
                            op.checkAborted();
                        if (group.getDeviceID() == null)
                            group.setDeviceID(deviceID);
                        (upsert(group) ? added : updated).add(group);
                        groupsByID.put(group.getPersistentID(), group);
                    }
                }
                if (items != null) {
                    List<Long> entries = new ArrayList<>();
                    for (MediaEntity entity : items) {
                        if (op != null)
                            op.checkAborted();
                        if (entity.getDeviceID() == null)
                            entity.setDeviceID(deviceID);
                        (upsert(entity) ? added : updated).add(entity);
                        if (entity instanceof MediaItem)
                            collectEntries((MediaItem) entity, deviceID, groupsByID, entries);
                    }
                    if (!entries.isEmpty())
                        database.insertGroupEntries(entries);
                }
                remove(removedItems, removed);
                remove(removedGroups, removed);
                saveParticipants(participants);
                database.markTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
        MediaLibraryNotification.notifyChanged(added, updated, removed, this, op);
    }

    /**
     * Adds or updates the device's items together with the groups they belong to.
     */
    public void reconcileNestedRelationships(String deviceID, List<MediaItem> items, List<? extends MediaItemGroup> groups, List<ShareParticipant> participants, int options, Operation op) throws AbortedException {
        reconcileDeviceChanges(deviceID, null, items, null, groups, participants, options, op);
    }

    // ---- updating and deleting

    public int deleteEntities(MediaLibraryQuery predicate) {
        List<ManagedEntity> removed = queryEntities(predicate);
        int count;
        synchronized (writeLock) {
            count = database.deleteItems(predicate);
        }
        MediaLibraryNotification.notifyRemoved(removed, this, null);
        return count;
    }

    public void updateEntities(MediaLibraryQuery predicate, List<UpdateOperation> operations) {
        synchronized (writeLock) {
            database.updateItems(predicate, operations);
            database.dumpStorage(predicate.getType());
        }
        MediaLibraryNotification.notifyChanged(null, queryEntities(predicate), null, this, null);
    }

    public void updateEntities(final MediaLibraryQuery predicate, final List<UpdateOperation> operations, SaveListener listener) {
        Exception error = null;
        try {
            updateEntities(predicate, operations);
        } catch (Exception e) {
            error = e;
        }
        if (listener != null)
            listener.mediaLibraryDidSave(this, error);
    }

    public void updateEntitiesAsync(final MediaLibraryQuery predicate, final List<UpdateOperation> operations, SaveListener listener) {
        runAsync(new Runnable() {
            @Override
            public void run() {
                updateEntities(predicate, operations);
            }
        }, listener);
    }

    // ---- state

    /**
     * The number of library tasks running on the worker thread.
     */
    public int getActiveThreadCount() {
        return executor.getActiveCount();
    }

    /**
     * Drops the cached entities; they are read again from the database when needed.
     */
    public void clearCache(int level) {
        for (int type = 0; type < 3; type++)
            database.dumpStorage(type);
    }

    // ---- internals

    private void runAsync(final Runnable work, final SaveListener listener) {
        executor.execute(new MediaTask() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    work.run();
                } catch (Exception e) {
                    Logger.logErrorQuietly("RP-MediaLibrary", "library task failed", e);
                    error = e;
                }
                if (listener != null)
                    listener.mediaLibraryDidSave(MediaLibrary.this, error);
            }
        });
    }

    private static Class<?> entityClassForType(int type) {
        switch (type) {
            case 0:
                return MediaItem.class;
            case 1:
                return MediaItemGroup.class;
            case 2:
                return ShareParticipant.class;
            case 3:
                return Notification.class;
            case 4:
                return SharedFromEventBase.class;
            default:
                return SharedToEventBase.class;
        }
    }

    /**
     * Inserts or updates the entity by its object id; true when it was inserted.
     */
    private boolean store(ManagedEntity entity) {
        entity.prepareForSave();
        if (entity.getObjectID() != 0 && database.updateEntity(entity) > 0)
            return false;
        entity.setObjectID(database.insertEntity(entity, false));
        return true;
    }

    /**
     * Takes the object id of the stored entity with the same persistent id on the same device,
     * then stores it; true when it was inserted.
     */
    private boolean upsert(ManagedEntity entity) {
        if (entity.getObjectID() == 0 && entity instanceof MediaEntity && ((MediaEntity) entity).getPersistentID() != null) {
            MediaEntity mediaEntity = (MediaEntity) entity;
            MediaLibraryQuery predicate = new MediaLibraryQuery(entity instanceof MediaItemGroup ? 1 : 0);
            predicate.addPredicate(new MediaPropertyPredicate(mediaEntity.getPersistentID(), MediaEntity.PROPERTY_PERSISTENT_ID, 0));
            predicate.addPredicate(new MediaPropertyPredicate(mediaEntity.getDeviceID(), MediaEntity.PROPERTY_DEVICE_ID, 0));
            List<ManagedEntity> stored = queryEntities(predicate);
            if (!stored.isEmpty())
                entity.setObjectID(stored.get(0).getObjectID());
        }
        return store(entity);
    }

    /**
     * Rewrites the group's item entries from its loaded items; a group whose items were never
     * loaded keeps its entries.
     */
    private void writeGroupEntries(MediaItemGroup group) {
        if (!group.itemsInitialzed())
            return;
        database.deleteGroupEntriesByGroup(java.util.Collections.singletonList(group.getObjectID()));
        List<Long> entries = new ArrayList<>();
        for (MediaItem item : group.getItems()) {
            if (item.getObjectID() == 0)
                upsert(item);
            entries.add(group.getObjectID());
            entries.add(item.getObjectID());
        }
        if (!entries.isEmpty())
            database.insertGroupEntries(entries);
    }

    /**
     * Adds (group, item) pairs for the groups the item names by persistent id, looking up groups
     * that were not passed in.
     */
    private void collectEntries(MediaItem item, String deviceID, HashMap<String, MediaItemGroup> groupsByID, List<Long> entries) {
        for (String groupID : item.getParticipantIds()) {
            MediaItemGroup group = groupsByID.get(groupID);
            if (group == null) {
                MediaLibraryQuery predicate = new MediaLibraryQuery(1);
                predicate.addPredicate(new MediaPropertyPredicate(groupID, MediaEntity.PROPERTY_PERSISTENT_ID, 0));
                predicate.addPredicate(new MediaPropertyPredicate(deviceID, MediaEntity.PROPERTY_DEVICE_ID, 0));
                List<MediaItemGroup> stored = queryEntities(predicate);
                if (stored.isEmpty())
                    continue;
                group = stored.get(0);
                groupsByID.put(groupID, group);
            }
            entries.add(group.getObjectID());
            entries.add(item.getObjectID());
        }
    }

    private void remove(List<? extends ManagedEntity> entities, List<ManagedEntity> removed) {
        if (entities == null)
            return;
        for (ManagedEntity entity : entities) {
            if (entity.getObjectID() != 0 && database.deleteEntity(entity) > 0)
                removed.add(entity);
        }
    }

    private void saveParticipants(List<ShareParticipant> participants) {
        if (participants != null) {
            for (ShareParticipant participant : participants)
                store(participant);
        }
    }
}
