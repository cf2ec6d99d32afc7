/*
 * Exercises MediaLibrary against a real SQLite file under Robolectric. It covers saving, querying,
 * bulk updates, counting and deleting, reconciling a device's items and groups, storing stories
 * and collages, async calls, batched operations, faults, and schema upgrade or refusal. An
 * observer registered on NotificationCenter collects every change notification so tests can see
 * what was posted and when. setUp adds the observer before opening the library, so the first
 * save's notification is caught. tearDown releases the library before NotificationCenter.
 */
package com.altarel.IMP.medialibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.medialibrary.sql.ColumnDef;
import com.altarel.IMP.medialibrary.sql.DatabaseSchema;
import com.altarel.IMP.medialibrary.sql.EntityTable;
import com.altarel.IMP.medialibrary.sql.MediaLibraryDatabase;
import com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Job 1: the media library in a real SQLite database.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    /**
     * Each posting appends one entry, so get(0) is the first notification since setUp and size()
     * counts postings.
     */
    private final List<MediaLibraryNotification<?>> changes = new ArrayList<>();
    private final NotificationObserver observer = new NotificationObserver() {
        @Override
        public void handleNotification(String notification, Object object, Object sender) {
            // The cast assumes every posting under this name carries a MediaLibraryNotification;
            // any other object would throw ClassCastException here.
            changes.add((MediaLibraryNotification<?>) object);
        }
    };
    private MediaLibrary library;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationHolder.getInstance().setApplication(app);
        NotificationCenter.acquire();
        NotificationCenter.getInstance().addObserver(observer, "NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE");
        MediaLibrary.open(app);
        library = MediaLibrary.getInstance();
    }

    @After
    public void tearDown() {
        MediaLibrary.release();
        NotificationCenter.release();
    }

    /**
     * The release date comes from the title length at 1000 ms per character, so "b" gets 1000 and
     * "kept2" gets 5000.
     */
    private static MediaItem item(String id, String device, String title, int flags) {
        MediaItem item = new MediaItem();
        item.setPersistentID(id);
        item.setDeviceID(device);
        item.setTitle(title);
        item.setMediaType(65536);
        item.setFlags(flags);
        item.setReleaseDate(new Date(1000L * title.length()));
        return item;
    }

    /**
     * Query type 0 with one predicate on the device ID and an ascending title sort. The tests rely
     * on the sort: titles saved as b, a come back as a, b.
     */
    private static MediaLibraryQuery onDevice(String device) {
        MediaLibraryQuery predicate = new MediaLibraryQuery(0);
        predicate.addPredicate(new MediaPropertyPredicate(device, MediaEntity.PROPERTY_DEVICE_ID, 0));
        predicate.setSortDescriptor(new SortDescriptor(MediaEntity.PROPERTY_TITLE, true));
        return predicate;
    }

    private static List<String> titles(List<MediaItem> items) {
        List<String> titles = new ArrayList<>();
        for (MediaItem item : items)
            titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void savesQueriesUpdatesCountsAndDeletes() {
        // One saveEntities call with three items must post a single notification listing all three
        // as added, not one notification per item.
        library.saveEntities(Arrays.asList(item("p1", "local", "b", 0), item("p2", "local", "a", 0), item("p3", "other", "c", 0)));
        assertEquals(3, changes.get(0).getAddedEntities().size());

        List<MediaItem> items = library.queryEntities(onDevice("local"));
        assertEquals(Arrays.asList("a", "b"), titles(items));
        // Stored rows come back with a non-zero object ID, which later tests use as the row's
        // identity.
        assertTrue(items.get(0).getObjectID() != 0);

        // saving a known entity updates its row
        items.get(0).setTitle("z");
        library.saveEntity(items.get(0));
        // items.get(0) was "a", so renaming it "z" moves it after "b", and no third local row
        // appears.
        assertEquals(Arrays.asList("b", "z"), titles(library.<MediaItem>queryEntities(onDevice("local"))));

        // Sets bit 4096 in the flags of every local item. Both were saved with flags 0, so each
        // must read back exactly 4096.
        library.updateEntities(onDevice("local"), Collections.singletonList(new UpdateOperation(4096, MediaEntity.PROPERTY_FLAGS, UpdateOperation.OperationType.BIT_SET)));
        for (MediaItem updated : library.<MediaItem>queryEntities(onDevice("local")))
            assertEquals(4096, updated.getFlags());

        assertEquals(2, library.countEntities(onDevice("local")));
        // deleteEntities returns the number of rows removed, 2 here. The "other" item stays, so
        // the unfiltered type-0 count ends at 1.
        assertEquals(2, library.deleteEntities(onDevice("local")));
        assertEquals(0, library.countEntities(onDevice("local")));
        assertEquals(1, library.countEntities(new MediaLibraryQuery(0)));
    }

    @Test
    public void countOfAQueryWithAddedEntitiesCountsTheWholeList() {
        library.saveEntities(Arrays.asList(item("p1", "local", "b", 0), item("p2", "local", "a", 0), item("p3", "other", "c", 0)));
        MediaLibraryQuery predicate = onDevice("local");
        // The managed list holds the one "other" item. With flagged set, the query must return the
        // 2 local matches plus that 1 entity, and countEntities must agree with the list size, 3.
        predicate.setManagedEntities(new ArrayList<ManagedEntity>(library.<MediaItem>queryEntities(onDevice("other"))));
        predicate.setFlagged(true);

        assertEquals(3, library.queryEntities(predicate).size());
        assertEquals(3, library.countEntities(predicate));
    }

    @Test
    public void reconcileDeviceAddsUpdatesRemovesAndLinksGroups() throws Exception {
        AlbumGroup album = new AlbumGroup();
        album.setPersistentID("local://local/DCIM");
        album.setDeviceID("local");
        album.setTitle("DCIM");
        MediaItem kept = item("p1", "local", "kept", 0);
        kept.setParticipantIds(Collections.singletonList("local://local/DCIM"));
        // The first reconcile stores both items and the album. kept's participant ID equals the
        // album's persistent ID, which is how its membership is expressed.
        library.reconcileDevice("local", Arrays.asList(kept, item("p2", "local", "gone", 0)), Collections.singletonList(album), null, 4, null);

        // a second full reconcile without p2 removes it and keeps p1 as the same row
        MediaItem again = item("p1", "local", "kept2", 0);
        // Only p1 is passed and groups are null. The test expects p2 removed, p1's row updated in
        // place, and the album kept.
        library.reconcileDevice("local", Collections.singletonList(again), null, null, 4, null);
        List<MediaItem> items = library.queryEntities(onDevice("local"));
        assertEquals(Collections.singletonList("kept2"), titles(items));
        // kept is the instance from the first reconcile, so the library must have written its
        // object ID back onto it, and the renamed row keeps that ID.
        assertEquals(kept.getObjectID(), items.get(0).getObjectID());

        // the item's membership was written, and the group's items load from it
        MediaLibraryQuery groups = new MediaLibraryQuery(1);
        groups.addPredicate(new MediaPropertyPredicate("local://local/DCIM", MediaEntity.PROPERTY_PERSISTENT_ID, 0));
        List<MediaItemGroup> stored = library.queryEntities(groups);
        assertEquals(1, stored.size());
        assertTrue(stored.get(0) instanceof AlbumGroup);
        assertEquals(1, stored.get(0).getValueForIntProperty(MediaItemGroup.PROPERTY_ITEM_COUNT));
        // Restricted to device "local" and with no query, the group's items load from the stored
        // membership and show the renamed title kept2.
        library.fillGroupItems(stored.get(0), null, Collections.singletonList("local"), null);
        assertEquals(Collections.singletonList("kept2"), titles(stored.get(0).getItems()));
    }

    @Test
    public void reconcileStoriesSavesEachStoryWithItsItems() throws Exception {
        RealTimesGroup story = new RealTimesGroup();
        story.setPersistentID("rltms://story/1");
        story.setDeviceID("local");
        story.setTitle("trip");
        story.setGroupSubtype(64);
        story.addMediaItem(item("p1", "local", "x", 0));
        story.addMediaItem(item("p2", "local", "y", 0));
        library.reconcileStories(Collections.singletonList(story), null, 8, 64, 4, null);
        // Reconciling the same story twice must still leave one stored group with both of its
        // items counted, not a duplicate.
        library.reconcileStories(Collections.singletonList(story), null, 8, 64, 4, null);

        // The 8 here matches the 8 passed as the third reconcileStories argument above.
        List<MediaItemGroup> stored = library.queryEntities(MediaLibraryQuery.forGroupType(8, null));
        assertEquals(1, stored.size());
        assertEquals(64, stored.get(0).getGroupSubtype());
        assertEquals(2, stored.get(0).getValueForIntProperty(MediaItemGroup.PROPERTY_ITEM_COUNT));

        // group type 16 reads back as a collage, which the group table binds
        PhotoCollage collage = new PhotoCollage((PropertyMap) null, false);
        collage.setPersistentID("collage/1");
        collage.setDeviceID("local");
        library.reconcileStories(Collections.singletonList(collage), null, 16, 16, 4, null);
        assertTrue(library.queryEntities(MediaLibraryQuery.forGroupType(16, null)).get(0) instanceof PhotoCollage);
    }

    @Test
    public void groupItemsWithALimitAreTheFirstInSortOrder() throws Exception {
        RealTimesGroup story = new RealTimesGroup();
        story.setPersistentID("rltms://story/1");
        story.setDeviceID("local");
        story.addMediaItem(item("p1", "local", "c", 0));
        story.addMediaItem(item("p2", "local", "a", 0));
        story.addMediaItem(item("p3", "local", "b", 0));
        library.reconcileStories(Collections.singletonList(story), null, 8, 64, 4, null);

        MediaLibraryQuery predicate = new MediaLibraryQuery(0);
        predicate.setSortDescriptor(new SortDescriptor(MediaEntity.PROPERTY_TITLE, true));
        // With 2 as the second argument, the test expects only the first two items in title order.
        // From c, a, b it keeps a and b.
        predicate.setSortIndex(5, 2);
        library.fillGroupItems(story, predicate, null, null);
        assertEquals(Arrays.asList("a", "b"), titles(story.getItems()));
    }

    @Test
    public void asyncQueryAndSaveReportOnTheWorker() throws Exception {
        final CountDownLatch saved = new CountDownLatch(1);
        library.saveEntitiesAsync(Collections.singletonList(item("p1", "local", "a", 0)), new SaveListener() {
            @Override
            public void mediaLibraryDidSave(MediaLibrary mediaLibrary, Exception saveException) {
                saved.countDown();
            }
        });
        // Both async calls report through callbacks; each latch waits up to 5 seconds, and a
        // missed callback fails the assertTrue.
        assertTrue(saved.await(5, TimeUnit.SECONDS));

        final List<MediaItem> result = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        // The query starts only after the save callback has fired, so the saved item must be
        // visible to it.
        library.executeQueryAsync(onDevice("local"), new MediaLibraryCallback<MediaItem>() {
            @Override
            public void onLibraryResult(MediaLibrary mediaLibrary, MediaLibraryQuery query, List<MediaItem> objects, Exception error) {
                result.addAll(objects);
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(Collections.singletonList("a"), titles(result));
    }

    @Test
    public void operationBatchesChangesUntilClosedAndAbortDropsThem() throws Exception {
        // An operation created with true holds back notifications. Both reconcileDeviceChanges
        // calls post nothing until close, which then posts one notification with both added items.
        MediaLibrary.Operation batch = new MediaLibrary.Operation(true);
        library.reconcileDeviceChanges("local", null, Collections.singletonList(item("p1", "local", "a", 0)), null, null, null, 2, batch);
        library.reconcileDeviceChanges("local", null, Collections.singletonList(item("p2", "local", "b", 0)), null, null, null, 2, batch);
        assertTrue(changes.isEmpty());
        batch.close(library);
        assertEquals(1, changes.size());
        assertEquals(2, changes.get(0).getAddedEntities().size());

        // This operation is aborted before use, so the reconcile may throw AbortedException, which
        // is swallowed. Either way p3 must not be stored, leaving the local count at 2.
        MediaLibrary.Operation aborted = library.newOperation();
        aborted.abort();
        try {
            library.reconcileDeviceChanges("local", null, Collections.singletonList(item("p3", "local", "c", 0)), null, null, null, 2, aborted);
        } catch (AbortedException expected) {
        }
        assertEquals(2, library.countEntities(onDevice("local")));
    }

    @Test
    public void endChangesPostsTheEntityAsUpdated() {
        MediaItem item = item("p1", "local", "a", 0);
        // The item was never saved. A change wrapped in beginChanges and endChanges still posts
        // exactly one notification, naming this same instance as updated and none as removed.
        item.beginChanges();
        item.setTitle("b");
        item.endChanges();
        assertEquals(1, changes.size());
        assertSame(item, changes.get(0).getUpdatedEntities().get(0));
        assertTrue(changes.get(0).getRemovedEntities().isEmpty());
    }

    @Test
    public void faultLoadsItsValuesFromTheLibrary() {
        library.saveEntity(item("p1", "local", "a", 0));
        long id = library.<MediaItem>queryEntities(onDevice("local")).get(0).getObjectID();
        // Clearing the cache forces the fault below to read its title from the database rather
        // than from an in-memory copy.
        library.clearCache(0);

        PropertySet prefetched = new PropertySet(0);
        MediaItem fault = new MediaItem(id, true, null, prefetched);
        // The fault is built from only the stored object ID. Reading its title must fill it from
        // the library, giving "a".
        assertEquals("a", fault.getTitle());
    }

    @Test
    public void updateOperationAcceptsClearWithoutProperty() {
        // the check reads the parameter, not the unset field
        assertNotNull(new UpdateOperation(null, null, UpdateOperation.OperationType.CLEAR));
        try {
            // A SET without a property must be refused with IllegalArgumentException. Reaching the
            // next line means it was accepted, and the test fails.
            new UpdateOperation(1, null, UpdateOperation.OperationType.SET);
            throw new AssertionError("a SET without property is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void queryByIdsHonoursTheLimit() {
        library.saveEntities(Arrays.asList(item("p1", "local", "a", 0), item("p2", "local", "b", 0), item("p3", "local", "c", 0)));
        List<Long> ids = new ArrayList<>();
        for (MediaItem item : library.<MediaItem>queryEntities(onDevice("local")))
            ids.add(item.getObjectID());
        // A second MediaLibraryDatabase opens the same application's file alongside the library;
        // finally closes it so the handle does not outlive the test.
        MediaLibraryDatabase database = new MediaLibraryDatabase(RuntimeEnvironment.getApplication());
        database.openDatabase();
        try {
            // The limit is passed as the string "2", so only two of the three IDs come back as
            // rows.
            assertEquals(2, database.queryEntitiesByIds(ids, MediaItem.class, null, "2").size());
        } finally {
            database.close();
        }
    }

    /**
     * Builds a CREATE TABLE statement from the schema table's columns in order, stopping before
     * the column bound to stop. If stop is never found, every column is included. For columns A,
     * B, C with stop on C's property, the result is CREATE TABLE T (A typeA, B typeB).
     */
    private static String columnsBefore(EntityTable table, MediaProperty stop) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + table.tableName + " (");
        for (ColumnDef column : table.columns) {
            if (column.property == stop)
                break;
            // The separator is skipped for the first column, so the column list never starts with
            // a comma.
            sql.append(column.columnName == table.columns[0].columnName ? "" : ", ").append(column.columnName).append(' ').append(column.columnType);
        }
        return sql.append(')').toString();
    }

    @Test
    public void upgradesAVersionOneDatabase() throws Exception {
        // The library opened in setUp is released and its file deleted, so a hand-built version-1
        // file can take its place.
        MediaLibrary.release();
        Application app = RuntimeEnvironment.getApplication();
        app.deleteDatabase("medialibrary.db");
        SQLiteDatabase db = app.openOrCreateDatabase("medialibrary.db", 0, null);
        // version 1 had the leading columns of today's tables, in the same order
        DatabaseSchema schema = new DatabaseSchema();
        // Each table gets only the columns before the named property, matching the version-1
        // layout described above.
        db.execSQL(columnsBefore(schema.getTable(0), MediaItem.lastItemSharedFromDate));
        db.execSQL(columnsBefore(schema.getTable(1), MediaItemGroup.PROPERTY_ITEM_COUNT));
        db.execSQL(columnsBefore(schema.getTable(2), ShareParticipant.PROPERTY_USER_ID));
        db.execSQL("CREATE TABLE ZMEDIAGROUPENTRY (ZGROUP INTEGER, ZITEM INTEGER, ZINDEX integer)");
        db.execSQL("CREATE TABLE ZSHAREDFROM (" + DatabaseSchema.shareFromEventsIdsColumn + " INTEGER, " + DatabaseSchema.shareToEventsIdsColumn + " INTEGER)");
        db.execSQL("CREATE TABLE ZSHAREDTO (" + DatabaseSchema.shareToEventsIdColumn + " INTEGER, " + DatabaseSchema.shareToEventsGroupColumn + " INTEGER)");
        // One row is written straight into the old table; after reopening, the upgrade must keep
        // it readable through the current schema.
        db.execSQL("INSERT INTO ZMEDIAITEM (PERSISTENTID, DEVICEID, TITLE, MEDIATYPE) VALUES ('p1', 'local', 'old', 65536)");
        // Setting the SQLite user version to 1 makes the next open treat the file as version 1.
        db.setVersion(1);
        db.close();

        MediaLibrary.open(app);
        library = MediaLibrary.getInstance();
        List<MediaItem> items = library.queryEntities(onDevice("local"));
        assertEquals(Collections.singletonList("old"), titles(items));
        library.saveEntity(item("p2", "local", "new", 0));
        // The old row and the newly saved one both match device local, so the upgraded tables also
        // accept writes.
        assertEquals(2, library.countEntities(onDevice("local")));
    }

    @Test
    public void refusesANewerDatabase() {
        MediaLibrary.release();
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = app.openOrCreateDatabase("medialibrary.db", 0, null);
        // The test expects 16 to be newer than the library's own schema, so opening counts as a
        // downgrade and must throw.
        db.setVersion(16);
        db.close();
        try {
            MediaLibrary.open(app);
            throw new AssertionError("a downgrade is refused");
        } catch (SQLitePersistentStoreDowngradeException expected) {
        }
        // The refused open must leave no library instance behind.
        assertFalse(MediaLibrary.getInstance() != null);
        // The refused file is deleted and a fresh library opened, leaving an open instance for
        // tearDown to release.
        app.deleteDatabase("medialibrary.db");
        MediaLibrary.open(app);
    }
}
