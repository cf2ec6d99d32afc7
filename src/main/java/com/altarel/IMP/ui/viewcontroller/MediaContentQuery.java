package com.altarel.IMP.ui.viewcontroller;

import android.os.Handler;

import com.altarel.IMP.activity.photocollageeditor.PhotoCollage;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.AlbumGroup;
import com.altarel.IMP.medialibrary.EventGroup;
import com.altarel.IMP.medialibrary.ManagedEntity;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryCallback;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.medialibrary.SortDescriptor;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.IMP.medialibrary.sql.DatabaseSchema;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhoto;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.viewcontroller.sectioning.Section;
import com.altarel.IMP.ui.viewcontroller.sectioning.SectionsGenerator;
import com.altarel.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Runs the library queries for one descriptor one after another and posts the combined result to
 * the listener's handler. State shared with the library callback is guarded by the lock on the
 * pendingQueries list.
 */
public class MediaContentQuery implements MediaLibraryCallback<ManagedEntity> {

    // listener interface

    public interface MediaContentQueryListener {
        /**
         * Posted to the handler before any library work starts, including when preset entities are
         * returned.
         */
        void mediaContentQueryWillBegin(MediaContentQuery query);
        /**
         * Always receives a non-null result; error is null on success and an AbortedException
         * after cancelQuery.
         */
        void mediaContentQueryDidEnd(MediaContentQuery query, MediaContentQueryResult result, Exception error);
    }

    // member variables
    private MediaContentQueryDescriptor queryDescriptor;
    /**
     * Adjusted copy of queryDescriptor that the query builders read; replaced on every startQuery.
     */
    private MediaContentQueryDescriptor activeDescriptor;
    /**
     * Snapshot taken when a run starts, so result processing uses the settings the queries were
     * built with.
     */
    private MediaContentQueryDescriptor pendingDescriptor;
    private TableView.ScrollPosition scrollPosition;
    /**
     * Non-null only while a library operation is in flight; cleared by cancelQuery and by each
     * callback.
     */
    private MediaLibrary.Operation queryHandle;
    private MediaContentQueryListener listener;
    private Handler handler;
    private boolean loaded;
    private List<MediaEntity> presetEntities;
    private List<MediaLibraryQuery> pendingQueries;
    private List<MediaEntity> pendingEntities;
    private List<ShareEvent> pendingShareEvents;
    private Comparator<MediaEntity> sortComparator;
    /**
     * Set by cancelQuery so that the callback still arriving for the aborted operation reports an
     * AbortedException.
     */
    private boolean aborted;

    public MediaContentQuery() {
        this(null);
    }

    /**
     * With a non-null preset list, startQuery never touches the library and returns that list as
     * is.
     */
    public MediaContentQuery(List<MediaEntity> presetEntities) {
        this.presetEntities = presetEntities;
        pendingQueries = new ArrayList<>();
    }

    /**
     * @return the content query descriptor.
     */
    public MediaContentQueryDescriptor getQueryDescriptor() {
        return queryDescriptor;
    }

    /**
     * Sets a new query descriptor.
     *
     * @param queryDescriptor the new descriptor.
     */
    public void setQueryDescriptor(MediaContentQueryDescriptor queryDescriptor) {
        // startQuery dereferences the descriptor unconditionally, so null is rejected here
        // instead.
        if (queryDescriptor == null)
            throw new NullPointerException();

        this.queryDescriptor = queryDescriptor;
    }

    /**
     * @param listener   the query delegate.
     * @param handler  the query delegate handler
     */
    public void setListener(MediaContentQueryListener listener, Handler handler) {
        this.listener = listener;
        if (listener != null) {
            // The no-argument Handler binds to the calling thread's Looper, so without an explicit
            // handler this must be called on a thread that has one.
            this.handler = handler == null ? new Handler() : handler;
        }
        else {
            this.handler = null;
        }
    }

    /**
     * Tells whether an initial query has been executed.
     *
     * @return whether an initial query has been executed.
     */
    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Sets the flag stating that a first query has already taken place.
     *
     * @param loaded the new flag.
     */
    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * @return the potential saved scroll position of this query.
     */
    public TableView.ScrollPosition getScrollPosition() {
        return scrollPosition;
    }

    /**
     * Attaches a scroll position to this query.
     *
     * @param scrollPosition the scroll position to attach.
     */
    public void setScrollPosition(TableView.ScrollPosition scrollPosition) {
        this.scrollPosition = scrollPosition;
    }

    // operations
    public void cancelQuery() {
        // Takes the callback lock so that abort and the aborted flag cannot interleave with a
        // result being processed. Does nothing when no operation is in flight.
        synchronized (pendingQueries) {
            if (queryHandle != null) {
                aborted = true;
                queryHandle.abort();
                queryHandle = null;
            }
        }
    }

    /**
     * Prepares the queries matching the current descriptor and runs them.
     */
    public void startQuery() {
        Logger.logDebug("RP-MediaLibrary", "query --  query start, preparing querie(s)");

        // collect devices
        ArrayList<String> deviceKeys = collectDeviceIds();

        ArrayList<MediaLibraryQuery> queries = new ArrayList<>(2);

        // prepare for query
        boolean pendingQueries = false;

        // Posted before the preset check so listeners always see will-begin before did-end.
        notifyQueryWillBegin();

        if (presetEntities != null) {
            notifyQueryDidEnd(presetEntities, null, queryDescriptor, null);
            return;
        }

        // Query builders read this copy, but device collection and the folder subtype still read
        // queryDescriptor.
        activeDescriptor = queryDescriptor.copyAdjusted();
        if (deviceKeys.size() > 0) {
            int flags = activeDescriptor.getMediaKinds();
            boolean items = (flags & 1) != 0;
            boolean albums = (flags & 6) != 0;
            boolean folders = (flags & 0x18) != 0;
            boolean realTimes = (activeDescriptor.getRealTimesMode() != 0);
            int folderType = queryDescriptor.getFolderSubtype();
            SortOption sortOption = activeDescriptor.getQueryOptions();
            Comparator<MediaEntity> comparator = null;

            // we determine whether we need to use an app-level sort. If several sub-queries are
            // combined and the sort type is not 2, the sort takes place on the client side
            // instead of the data base
            int selectedRequests = 0;

            if (realTimes) ++selectedRequests;
            if (albums) ++selectedRequests;
            if (items) ++selectedRequests;
            if (folders) ++selectedRequests;

            // Several sub-queries produce separately sorted lists, so their union is sorted here
            // instead. Example: items and albums with sort type 1 give two requests, a comparator
            // is built and sortOption becomes null so no sub-query sorts in the database. With
            // sort type 2 the database sort is kept.
            if ((selectedRequests > 1) &&
                    (sortOption != null) && (sortOption.getSortKey() != 2)) {

                comparator = new MediaContentComparator(sortOption);
                if (!sortOption.isAscending())
                    comparator = Collections.reverseOrder(comparator);

                sortOption = null;
            }

            // collect all queries in one place, to run them sequentially
            MediaLibraryQuery query;

            // The group query is queued first on purpose: it yields the share events that later
            // sub-queries are restricted to when a RealTimes mode is set.
            if (realTimes) {
                query = createGroupQuery(sortOption);
                if (query != null)
                    queries.add(query);
            }

            if (albums) {
                query = createAlbumQuery(deviceKeys, sortOption, folderType);
                if (query != null)
                    queries.add(query);
            }

            if (items) {
                query = createItemQuery(deviceKeys, sortOption);
                if (query != null)
                    queries.add(query);
            }

            if (folders) {
                query = createFolderQuery(deviceKeys, sortOption, folderType);
                if (query != null)
                    queries.add(query);
            }

            if (queries.size() > 0) {
                pendingQueries = true;
                startLibraryQueries(queries, comparator);
            }
        }

        // in case no query was launched, then simulate a call that returns a null result set
        // immediately
        if (!pendingQueries)
            notifyQueryDidEnd(null, null, queryDescriptor, null);
    }

    /**
     * Helper method to generate a standard flags filter.
     *
     * @param includeCameraRoll a flag specifying whether to include the camera roll or not.
     *
     * @return the full property predicate.
     */
    private MediaPropertyPredicate buildFlagsFilter(boolean includeCameraRoll) {
        return new MediaPropertyPredicate(524288,
                MediaEntity.PROPERTY_FLAGS,
                includeCameraRoll ? 8 : 10);
    }

    /**
     * Builds a filter on the origin property of media items.
     *
     * @return the full property predicate.
     */
    private MediaPropertyPredicate buildMediaTypeFilter() {
        return new MediaPropertyPredicate(256,
                MediaItem.localFileOrigin,
                10);
    }

    /**
     * Any non-zero filter adds a flags predicate at the given index; only the value 2 selects the
     * 8 comparison, every other value the 10.
     */
    private void applyTypeFilter(MediaLibraryQuery query, MediaContentQueryDescriptor descriptor, int predicateIndex) {
        int type = descriptor.getPhotoVideoFilter();
        if (type != 0) {
            boolean videoOnly = (type == 2);
            query.addPredicate(new MediaPropertyPredicate(Integer.valueOf(256),
                            MediaEntity.PROPERTY_FLAGS,
                            (videoOnly ? 8 : 10)),
                    predicateIndex);
        }
    }

    /**
     * Builds a property predicate based upon the current search descriptor.
     *
     * @param sortOption the sort description to use.
     *
     * @return the property predicate matching the search criteria.
     */
    private MediaLibraryQuery createGroupQuery(SortOption sortOption) {
        SortDescriptor primarySort = (sortOption != null ? sortOption.createItemSortDescriptor() : null);
        SortDescriptor secondarySort = (sortOption != null ? sortOption.createGroupSortDescriptor() : null);
        MediaLibraryQuery result;
        // Types 4 and 5 are the ones onLibraryResult treats as share-event queries.
        int queryType = (activeDescriptor.getRealTimesMode() == 2 ? 5 : 4);

        result = new MediaLibraryQuery(queryType);
        result.setSortIndex(4, 0);
        result.setSortIndex(5, 0);
        result.setSortIndex(7, 0);
        result.setSortIndex(6, 0);
        result.setSortIndex(9, Integer.MAX_VALUE);
        result.setSortDescriptor(primarySort, 0);
        result.setSortDescriptor(secondarySort, 1);
        result.setSortDescriptor(new SortDescriptor(ShareEvent.SHAREDATE, false));
        result.setSorted(false);

        // process entity filters
        for (MediaPropertyPredicate predicate : activeDescriptor.getEntityFilters())
            result.addPredicate(predicate, queryType);

        return result;
    }

    /**
     * Builds a property predicate based upon the current search descriptor.
     *
     * @param deviceIds the list of device keys to which the query applies.
     * @param sortOption the sort description to use.
     *
     * @return the property predicate matching the search criteria
     */
    protected MediaLibraryQuery createItemQuery(ArrayList<String> deviceIds,
                                                      SortOption sortOption) {

        MediaLibraryQuery result = null;
        SortDescriptor primarySort = (sortOption != null ? sortOption.createItemSortDescriptor() : null);
        boolean queryShared = activeDescriptor.isIncludeShared();
        String searchText = activeDescriptor.getSearchText();
        boolean restrictByMediaType = activeDescriptor.isExcludeVirtual();
        String ssid = activeDescriptor.getStorageType();

        // check if this is a search of specific media items to handle those separately
        if ((searchText != null) && (searchText.length() > 0)) {

            ArrayList<String> itemIds = new ArrayList<>(1);
            itemIds.add(searchText);
            result = MediaLibraryQuery.forItemsByIds(itemIds, deviceIds, primarySort);

        } else {

            result = MediaLibraryQuery.forItemsOfType(activeDescriptor.getGroupFlags(),
                    deviceIds,
                    activeDescriptor.getItemProperty(),
                    primarySort);

            // apply filter
            int sourceFilter = activeDescriptor.getOriginFilter();
            if (sourceFilter != 0) {
                result.addPredicate(new MediaPropertyPredicate(Integer.valueOf(sourceFilter), MediaItem.localFileOrigin, 8));
            }
        }

        // The storage, flags, type and sharing filters below apply to both branches.
        if ( ssid != null ) {
            result.addPredicate( new MediaPropertyPredicate( ssid, MediaItem.storageType, 1 ) );
        }

        // apply optional filter for media source
        result.addPredicate(buildFlagsFilter(activeDescriptor.isIncludeLocal()));
        if ( restrictByMediaType ){
            result.addPredicate(buildMediaTypeFilter());
        }

        // apply filter for media type (photos, videos)
        applyTypeFilter(result, activeDescriptor, 0);

        // apply optional predicate to handle sharing specifics, if needed
        if (queryShared) {
            result.addPredicate(new MediaPropertyPredicate(Integer.valueOf(1),
                    MediaItem.PROPERTY_SHARE_STATE,
                    9));
        }

        // add the media items of the transfers matching the queried devices
        applyTransferItems(result);

        // configure result set
        result.setSorted(activeDescriptor.isSorted());

        result.setEnabled(activeDescriptor.isQueryEnabled());

        // select the property set to fetch
        result.setPropertySet(activeDescriptor.getProperties());

        return result;
    }

    /**
     * Builds a property predicate based upon the current search descriptor.
     *
     * @param deviceIds the list of device keys to which the query applies.
     * @param sortOption the sort description to use.
     *
     * @return the property predicate matching the search criteria.
     */
    protected MediaLibraryQuery createAlbumQuery(ArrayList<String> deviceIds,
                                                       SortOption sortOption,
                                                       int folderMode) {

        MediaLibraryQuery result;
        SortDescriptor primarySort = (sortOption != null ? sortOption.createItemSortDescriptor() : null);
        SortDescriptor secondarySort = (sortOption != null ? sortOption.createGroupSortDescriptor() : null);
        boolean queryShared = activeDescriptor.isIncludeShared();
        boolean singleSection = activeDescriptor.isSingleItem();
        // With a single section and a group, the share-state restriction further down is skipped.
        boolean singleItem = (singleSection && (activeDescriptor.getGroup() != null));
        boolean restrictByMediaType = activeDescriptor.isExcludeVirtual();

        MediaItemGroup group = activeDescriptor.getGroup();

        if (group != null) {

            ArrayList<String> itemIds = new ArrayList<>(1);
            itemIds.add(group.getPersistentID());

            result = MediaLibraryQuery.forGroupIds(itemIds, deviceIds, secondarySort);

        } else {
            result = MediaLibraryQuery.forParentGroupIds(deviceIds, secondarySort);
            // In either RealTimes mode the parent-group predicate is dropped when it carries no
            // value, so top-level albums are not restricted by parent.
            if (activeDescriptor.getRealTimesMode() == 2
                    || activeDescriptor.getRealTimesMode() == 1) {
                MediaPropertyPredicate predicate = result.findPredicate(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS, 0);
                if ((predicate.getValue() == null)) {
                    result.removePredicate(predicate);

                }
            }
        }

        // apply optional filter for media source
        result.addPredicate(buildFlagsFilter(activeDescriptor.isIncludeLocal()));
        if (restrictByMediaType) {
            result.addPredicate(buildMediaTypeFilter(), 0);
        }
        // apply filter for media type (photos, videos)
        applyTypeFilter(result, activeDescriptor, 0);

        // apply the filter for the type of albums
        int filters = activeDescriptor.getMediaKinds();
        int groupTypeFilter = 0;

        // Keeps only the album bits of the content flags; flags 7 give 6, flags 1 give 0.
        if ((filters & 2) != 0)
            groupTypeFilter |= 2;
        if ((filters & 4) != 0)
            groupTypeFilter |= 4;

        result.addPredicate(new MediaPropertyPredicate(Integer.valueOf(groupTypeFilter),
                        MediaItemGroup.PROPERTY_GROUP_TYPE,
                        8),
                1);

        // apply optional predicate to restrict albums to a given subtype
        if (folderMode != -1) {
            result.addPredicate(new MediaPropertyPredicate(Integer.valueOf(folderMode),
                            MediaItemGroup.PROPERTY_GROUP_SUBTYPE,
                            8));
        }

        // apply optional predicate in case we are interested in albums containing a certain type
        // of media item only
        int mediaTypeFilter = activeDescriptor.getGroupFlags();
        if (mediaTypeFilter != 0) {
            result.addPredicate(new MediaPropertyPredicate(Integer.valueOf(mediaTypeFilter),
                            MediaItem.mediaType,
                            8),
                    0);

        }

        // delegate sorts to database
        result.setSortIndex(7, 0);
        result.setSortIndex(6, 0);
        if (singleSection) {
            result.setSortIndex(4, Integer.MAX_VALUE);
            result.setSortIndex(7, 5);
            result.setSorted(true);
        }
        else {
            result.setSortIndex(5, 0);
            result.setSorted(false);
        }

        // apply optional predicate to handle sharing specifics, if needed
        if ((!singleItem) && queryShared) {
            result.addPredicate(new MediaPropertyPredicate(Integer.valueOf(1),
                    MediaItem.PROPERTY_SHARE_STATE,
                    9));
        }

        // apply ownership filter in case an app specific subscriber ID has been specified
        String subscriberId = AppConfig.getSubscriberId();
        if (subscriberId != null) {
            result.addPredicate(new MediaPropertyPredicate(subscriberId,
                    MediaItemGroup.PROPERTY_OWNERID,
                    1));
        }

        result.setSortDescriptor(primarySort, 0);

        // add the media items of the transfers matching the queried devices
        applyTransferItems(result);

        // configure result set
        result.setSorted(activeDescriptor.isSorted());

        result.setEnabled(activeDescriptor.isQueryEnabled());

        // select the property set to fetch
        result.setPropertySet(activeDescriptor.getProperties());

        return result;
    }

    /**
     * Builds a property predicate based upon the current search descriptor.
     *
     * @param deviceIds the list of device keys to which the query applies.
     * @param sortOption the sort description to use.
     *
     * @return the property predicate matching the search criteria.
     */
    protected MediaLibraryQuery createFolderQuery(ArrayList<String> deviceIds,
                                                        SortOption sortOption,
                                                        int folderMode) {

        MediaLibraryQuery result;
        SortDescriptor primarySort = (sortOption != null ? sortOption.createItemSortDescriptor() : null);
        SortDescriptor secondarySort = (sortOption != null ? sortOption.createGroupSortDescriptor() : null);
        boolean singleSection = activeDescriptor.isSingleItem();

        MediaItemGroup group = activeDescriptor.getGroup();

        if (group != null) {

            ArrayList<String> itemIds = new ArrayList<>(1);
            itemIds.add(group.getPersistentID());

            result = MediaLibraryQuery.forGroupIds(itemIds, deviceIds, secondarySort);

        } else {
            result = MediaLibraryQuery.forParentGroupIds(deviceIds, secondarySort);
            if (activeDescriptor.getRealTimesMode() == 2
                    || activeDescriptor.getRealTimesMode() == 1) {
                MediaPropertyPredicate predicate = result.findPredicate(MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS, 0);
                if ((predicate.getValue() == null)) {
                    result.removePredicate(predicate);

                }
            }
        }

        // apply optional filter for media source
        result.addPredicate(buildFlagsFilter(activeDescriptor.isIncludeLocal()));

        // apply the filter for the type of folders
        int filters = activeDescriptor.getMediaKinds();
        int groupTypeFilter = 0;

        // Keeps only the folder bits; flags 0x1F give 0x18.
        if ((filters & 8) != 0)
            groupTypeFilter |= 8;
        if ((filters & 0x10) != 0)
            groupTypeFilter |= 0x10;

        result.addPredicate(new MediaPropertyPredicate(Integer.valueOf(groupTypeFilter),
                        MediaItemGroup.PROPERTY_GROUP_TYPE,
                        8),
                1);

        // apply optional predicate to restrict folders to a given subtype
        if (folderMode != -1) {
            result.addPredicate(new MediaPropertyPredicate(Integer.valueOf(folderMode),
                            MediaItemGroup.PROPERTY_GROUP_SUBTYPE,
                            8));
        }

        // delegate sorts to database
        result.setSortIndex(7, 0);
        result.setSortIndex(6, 0);
        if (singleSection) {
            result.setSortIndex(4, Integer.MAX_VALUE);
            result.setSortIndex(7, 5);
            result.setSorted(true);
        }
        else {
            result.setSortIndex(5, 0);
            result.setSorted(false);
        }

        // apply ownership filter in case an app specific subscriber ID has been specified
        String subscriberId = AppConfig.getSubscriberId();
        if (subscriberId != null) {
            result.addPredicate(new MediaPropertyPredicate(subscriberId,
                    MediaItemGroup.PROPERTY_OWNERID,
                    1));
        }

        result.setSortDescriptor(primarySort, 0);

        // add the media items of the transfers matching the queried devices
        applyTransferItems(result);

        // configure result set
        result.setSorted(activeDescriptor.isSorted());

        result.setEnabled(activeDescriptor.isQueryEnabled());

        // select the property set to fetch
        result.setPropertySet(activeDescriptor.getProperties());

        return result;
    }

    /**
     * Attaches the media items of current transfers to the query. Only runs when the descriptor
     * shows transfers and at least one transfer exists; transfers without a media item are left
     * out.
     */
    private void applyTransferItems(MediaLibraryQuery result) {
        if (activeDescriptor.isIncludeRemote()) {

            ArrayList<Device> devices = DeviceManager.getInstance().findAllOfKind(activeDescriptor.getFlags());
            List<Transfer> transferedItems = TransferManager.getInstance().getTransfers(devices);

            if (transferedItems.size() > 0) {
                List<ManagedEntity> itemsToDisplay = new ArrayList<ManagedEntity>();
                for (Transfer transfer : transferedItems) {
                    MediaItem transferMediaItem = transfer.getSourceItem();
                    if (transferMediaItem != null) {
                        List<String> groupIds = transfer.getGroupIds();
                        if (groupIds != null) {
                            // Copies the participant ids into a new list before storing them on
                            // the transfer's media item, which is modified in place.
                            ArrayList<String> participantIds = new ArrayList<String>(groupIds.size());
                            for (String participantId : groupIds) {
                                participantIds.add(participantId);
                            }
                            transferMediaItem.setParticipantIds(participantIds);
                        }

                        itemsToDisplay.add(transferMediaItem);
                    }
                }

                result.setManagedEntities(itemsToDisplay);
                result.setFlagged(Boolean.valueOf(true));
            }
        }
    }

    /**
     * Helper method to collect all device keys to which the current query applies.
     *
     * @return the list of matching device keys.
     */
    private ArrayList<String> collectDeviceIds() {

        // collect devices
        ArrayList<String> deviceIds = new ArrayList<String>();
        Device activeDevice = queryDescriptor.getDevice();

        // An explicit device takes precedence over the device flags; either way only devices in
        // state 3 are kept.
        if (activeDevice != null) {

            if (isDeviceAvailable(activeDevice))
                deviceIds.add(activeDevice.getKey());

        } else {
            ArrayList<Device> devices = DeviceManager.getInstance().findAllWithFlags(queryDescriptor.getFlags());
            for (Device device : devices) {
                if (isDeviceAvailable(device))
                    deviceIds.add(device.getKey());
            }
        }

        return deviceIds;
    }

    /**
     * Tells whether a given device can be queried.
     *
     * @param device the device instance.
     *
     * @return whether the device can be used for querying.
     */
    private boolean isDeviceAvailable(Device device) {
        return device.getState() == 3;
    }

    /** sets up a query to run sequentially */
    protected final void startLibraryQueries( List<MediaLibraryQuery> queries, Comparator<MediaEntity> comparator ) {
        // Resets all per-run state under the callback lock, so a new run discards the queue and
        // results of the previous one.
        synchronized(pendingQueries) {
            aborted = false;
            pendingQueries.clear();
            pendingQueries.addAll(queries);
            pendingEntities = new ArrayList<>();
            pendingShareEvents = new ArrayList<>();
            sortComparator = comparator;
            pendingDescriptor = new MediaContentQueryDescriptor(activeDescriptor);

            if ( pendingQueries.size() > 0 ) {
                // Only the first query starts here; each callback starts the next one.
                runLibraryQuery( pendingQueries.get(0) );
            }
        }
    }

    /** actual call to run a single media library query */
    private void runLibraryQuery( MediaLibraryQuery query ) {
        synchronized(pendingQueries) {
            MediaLibrary manager = MediaLibrary.getInstance();
            queryHandle = manager.newOperation();
            // The library calls onLibraryResult on completion.
            manager.executeQueryAsync(query, 3, queryHandle, this);
        }
    }

    /**
     * Callback to get notified of operation results being handled.
     */
    @Override
    public final void onLibraryResult(MediaLibrary library, MediaLibraryQuery query, List<ManagedEntity> resultSet, Exception error) {

        // Runs on the library's callback thread; listener notification goes through the handler.
        synchronized(pendingQueries) {
            // process pending items
            List<MediaEntity> presetEntities = null;
            List<Section> presetSections = null;
            boolean isolatedQuery = false;

            // take a local reference to the descriptor of the running queries
            MediaContentQueryDescriptor descriptor = pendingDescriptor;
            int flags = descriptor.getMediaKinds();
            isolatedQuery = (descriptor.getRealTimesMode() != 0);

            // The finished operation's handle is dropped first, so cancelQuery has nothing to
            // abort from here on.
            queryHandle = null;

            if (aborted) {
                error = new AbortedException();
            }

            // A query missing from the queue belongs to an earlier run that was replaced by
            // startLibraryQueries, so its result is dropped without notifying.
            if (pendingQueries.indexOf(query) == -1) {
                return;
            }

            if (resultSet != null) {
                // Share-event queries feed the share events list; all other queries feed the
                // entity list, with other entity types ignored.
                if ((query.getType() == 4)
                        || (query.getType() == 5)) {
                    for (ManagedEntity entity : resultSet) {
                        if (entity instanceof ShareEvent)
                            pendingShareEvents.add((ShareEvent) entity);
                    }

                } else {
                    for (ManagedEntity entity : resultSet) {
                        if (entity instanceof MediaEntity)
                            pendingEntities.add((MediaEntity) entity);
                    }
                }
            }

            // Any error, including an abort, discards the whole run; the listener gets the error
            // and no entities.
            if (error != null) {
                pendingQueries.clear();
                pendingEntities.clear();
                pendingShareEvents.clear();
            }

            if (error == null) {

                // remove the query that just terminated
                pendingQueries.remove(query);
                MediaLibraryQuery nextQuery;

                // process queue as long as items are around
                while (!pendingQueries.isEmpty()) {
                    nextQuery = pendingQueries.get(0);

                    // With a RealTimes mode set, each remaining query is narrowed to the entities
                    // named by matching share events, and skipped when there are none. The first
                    // query that still needs to run is started and this callback ends.
                    boolean dontSkipLoop = (!isolatedQuery || applyShareFilter(nextQuery, pendingShareEvents));
                    if (dontSkipLoop) {
                        runLibraryQuery(nextQuery);
                        return;

                    } else {
                        // no share event matches this query, so it is skipped
                        pendingQueries.remove(nextQuery);
                    }
                }

                // once all operations have executed their query, we notify the UI of the newly
                // received result set
                List<MediaEntity> entities = pendingEntities;

                // reconcile the entities with the share events that reference them
                if (isolatedQuery)
                    entities = buildSharedEntities(entities, pendingShareEvents);

                // if the query currently has the flags of an album query and is grouped, we
                // flatten the collection we got from the first pass
                if (((flags & 6) != 0) &&
                        (descriptor.getGroup() != null) && descriptor.isSingleItem()) {
                    entities = flattenGroups(entities, descriptor.isKeepingGroups());
                }

                // filter curated video stories if required
                removeCuratedStories(entities, descriptor);

                // sort the list if a custom comparator has been specified previously
                if (sortComparator != null)
                    Collections.sort(entities, sortComparator);

                // let subclasses filter the result set
                entities = filterEntities(entities, descriptor);

                // sectioning is done if requested and if a sort option is available
                if (descriptor.isSectioned() && (descriptor.getQueryOptions() != null)) {
                    presetSections = SectionsGenerator.generateSections(descriptor.getQueryOptions(),
                            entities,
                            ApplicationHolder.getInstance().getSectioningContext());
                }

                presetEntities = entities;
            }

            pendingEntities = null;
            pendingDescriptor = null;
            aborted = false;
            Logger.logDebug("RP-MediaLibrary", "query --  query end, before UI notification");
            notifyQueryDidEnd(presetEntities, presetSections, descriptor, error);
        }
    }

    /**
     * Notifies the UI client that the query is about to begin.
     */
    private void notifyQueryWillBegin() {
        if (listener != null) {
            // invoke operation result callback
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Listener exceptions are caught so they cannot escape the handler's thread.
                    try {
                        listener.mediaContentQueryWillBegin(MediaContentQuery.this);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Notifies the UI client that the query has ended.
     */
    private void notifyQueryDidEnd(final List<MediaEntity> entities,
                                   final List<Section> sections,
                                   final MediaContentQueryDescriptor contentQuery,
                                   final Exception error) {
        if (listener != null) {
            // invoke operation result callback
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // put the entity array back in an item group
                    MediaContentQueryResult result = null;

                    if (entities != null) {
                        try {
                            // Entities are delivered only if at least one device still matches the
                            // descriptor's flags when this runs. Otherwise, or if the lookup
                            // throws, the result carries null entities but keeps the sections.
                            ArrayList<Device> devices = contentQuery.isMatchingDeviceFlags() ?
                                      DeviceManager.getInstance().findAllWithFlags(contentQuery.getFlags()) :
                                      DeviceManager.getInstance().findAllOfKind(contentQuery.getFlags());

                            if (devices.size() > 0)
                                result = new MediaContentQueryResult(entities, sections);

                        } catch (Exception e) {
                            result = null;
                        }
                    }

                    if (result == null)
                        result = new MediaContentQueryResult(null, sections);

                    try {
                        listener.mediaContentQueryDidEnd(MediaContentQuery.this, result, error);

                    } catch (Exception e) {
                        Logger.logErrorQuietly("RP-Application", "onQueryDidEnd(): ", e);
                    }
                }
            });
        }
    }

    /**
     * Restricts the given query to the entities referenced by the share events of the matching
     * type.
     *
     * @return whether the query still needs to run.
     */
    private boolean applyShareFilter(MediaLibraryQuery query, List<ShareEvent> events) {
        List<Long> involvedEntityIds = new ArrayList<>();
        int queryType = query.getType();

        // Type 5 queries always run without restriction.
        if (queryType != 5) {
            int eventType;
            // Query type 0 matches events of type 1, type 1 matches type 2, and any other type
            // matches type 0.
            switch (queryType) {
                case 0:
                    eventType = 1;
                    break;

                case 1:
                    eventType = 2;
                    break;

                default:
                    eventType = 0;
                    break;
            }

            // collect the ids of the entities referenced by the events of that type
            for (ShareEvent event : events) {
                // The event's start time is the value used as the entity id in the predicate.
                if (event.getEventType() == eventType)
                    involvedEntityIds.add(event.getStartTime());
            }

            boolean activeQuery = !involvedEntityIds.isEmpty();

            // add a predicate matching the id list to the media query
            if (activeQuery)
                query.addPredicate(new MediaPropertyPredicate(involvedEntityIds, DatabaseSchema.idProperty, 5));

            return activeQuery;
        }

        return true;
    }

    /**
     * Helper method to filter out curated video stories in case the query descriptor asks for
     * them to be excluded.
     *
     * @param entities   the collection to be filtered.
     * @param descriptor the descriptor specifying the query filters.
     */
    private void removeCuratedStories(List<MediaEntity> entities, MediaContentQueryDescriptor descriptor) {
        // Removes entries in place, so the list must be mutable; only done when content flag 8 is
        // set and the fetch is not sectioned.
        boolean filterStories = ((descriptor.getMediaKinds() & 8) != 0);
        boolean sectioned = descriptor.isSectioned();

        if (filterStories && !sectioned) {
            Iterator<MediaEntity> it = entities.iterator();
            MediaEntity entity;

            while (it.hasNext()) {
                entity = it.next();

                if (entity.isVideoStory() && entity.isCuratedVideoStory())
                    it.remove();
            }
        }
    }

    /**
     * Helper method to flatten a path from an album based hierarchy to an item only list.
     *
     * @param entities the collection to flatten.
     * @param keepGroups tells whether we keep the intermediate albums of the hierarchy.
     *
     * @return the transformed list.
     */
    private List<MediaEntity> flattenGroups(List<MediaEntity> entities, boolean keepGroups) {
        // Each group is replaced by its child groups followed by its items, with the group itself
        // first when keepGroups is set. Non-group entities pass through unchanged.
        List<MediaEntity> result = new ArrayList<MediaEntity>(entities.size());

        for (MediaEntity entity : entities) {

            if (entity instanceof MediaItemGroup) {
                MediaItemGroup group = (MediaItemGroup) entity;
                if (entity.isAlbum()) {
                    group.getIntrinsicRealTimesGroup();
                }
                if (keepGroups) {
                    result.add(group);
                }

                // grab groups and items
                result.addAll(group.getGroups());
                result.addAll(group.getItems());

            } else {
                result.add(entity);
            }
        }

        return result;
    }

    /*
     * This method scans a query result and generates a new one handling social events attached
     * to the elements. When an item shows up twice because it is part of two events acting as
     * source for the query, these entities are reconciled.
     */
    private List<MediaEntity> buildSharedEntities(List<MediaEntity> entities, List<ShareEvent> events) {
        // Result order follows the events, not the entities; entities not referenced by a usable
        // event are left out.
        ArrayList<MediaEntity> result = new ArrayList<>(entities.size());
        HashSet<Long> sourceIds = new HashSet<>();
        HashSet<Long> targetIds = new HashSet<>();
        HashMap<Long, MediaEntity> objectIdsToMediaItems = new HashMap<>();
        HashMap<Long, MediaEntity> objectIdsToAlbums = new HashMap<>();
        MediaEntity oldEntity;
        MediaEntity newEntity;
        Long objectId;

        // build dictionaries with object ids to local entities
        for (MediaEntity entity : entities) {

            // Virtual items are indexed by their remote item's object id, and only when they have
            // one.
            if (entity instanceof VirtualMediaItem) {
                newEntity = entity;
                MediaItem remoteItem = ((VirtualMediaItem) entity).remoteOnlyOrNull();
                if (remoteItem != null)
                    objectIdsToMediaItems.put(remoteItem.getObjectID(), newEntity);

            } else if (entity instanceof MediaItem)
                objectIdsToMediaItems.put(entity.getObjectID(), entity);

            else if (entity instanceof MediaItemGroup) {
                objectIdsToAlbums.put(entity.getObjectID(), entity);
            }
        }

        // we check for each event which of its entries is involved in the query result and update
        // the entities accordingly. If two events describe the same entity, the extra participants
        // are stored in the event found first
        boolean reflectiveShare;

        for (ShareEvent event : events) {

            // discard all events without any valid participant
            boolean validEvent = false;

            // An event counts only if some participant is of a kind other than 2 and has flag bit
            // 2 set.
            for (ShareParticipant participant : event.getParticipants()) {
                boolean statusFlag =  (participant.getShareIdType() != 2);

                if (statusFlag) {
                    statusFlag = ((participant.getFlags() & 2) != 0);

                    if (statusFlag) {
                        validEvent = true;
                        break;
                    }
                }
            }

            if (!validEvent)
                continue;

            reflectiveShare = event.isValid();
            boolean processingFromEvents;

            // fetch the media entity associated with the event
            switch (event.getEventType()) {
                case 1:
                    newEntity = objectIdsToMediaItems.get(event.getStartTime());
                    processingFromEvents = true;
                    break;

                case 2:
                    newEntity = objectIdsToAlbums.get(event.getStartTime());
                    processingFromEvents = false;
                    break;

                default:
                    newEntity = null;
                    processingFromEvents = true;
                    break;
            }

            // verify that the entity is valid
            if ((newEntity == null) || (reflectiveShare && ((newEntity.getShareState() & MediaEntity.SHARE_STATE_TO_ME_AS_ROOT) == 0)))
                continue;

            objectId = newEntity.getObjectID();

            // add new entity to result and verify for redundancy
            boolean redundantEvent;

            // Repeats are tracked separately for items and albums, keyed by object id.
            if (processingFromEvents) {
                redundantEvent = sourceIds.contains(objectId);
                if (!redundantEvent)
                    sourceIds.add(objectId);

            } else {
                redundantEvent = targetIds.contains(objectId);
                if (!redundantEvent)
                    targetIds.add(objectId);
            }

            if (redundantEvent) {
                // Only the last added entry is compared, so merging happens only for consecutive
                // events on the same entity.
                oldEntity = (result.isEmpty() ? null : result.get(result.size()-1));
                boolean entityExists = (oldEntity != null) && (oldEntity.getObjectID() == objectId);

                if (!reflectiveShare && entityExists) {
                    String newPersistentId = event.getEventId();
                    String oldPersistentId = oldEntity.getConversationEvent().getEventId();

                    // fold entities of the same event together
                    if ((oldPersistentId != null) &&
                        (newPersistentId != null) &&
                        oldPersistentId.equals(newPersistentId)) {

                        // Participants are appended to the earlier event's own list, and no new
                        // entry is added.
                        oldEntity.getConversationEvent().getParticipants().addAll(event.getParticipants());
                        continue;
                    }
                }

                // make a copy of the entity
                if (newEntity instanceof MediaItemGroup) {

                    if (newEntity.isAlbum()) {
                        newEntity = new AlbumGroup(newEntity.getValues(), false);
                    }
                    else if (newEntity.isVideoStory())
                        newEntity = new RealTimesGroup(newEntity.getValues(), false);

                    else if (newEntity.isPhotoCollage())
                        newEntity = new PhotoCollage(newEntity.getValues(), false);
                    else if (newEntity.isStickeredPhoto())
                        newEntity = new StickeredPhoto(newEntity.getValues(), false);
                    else if (newEntity.isEventGroup())
                        newEntity = new EventGroup(newEntity.getValues(), false);
                    else
                        logError("transformSocialInfo: Unexpected group type, please add it " + newEntity.getClass());

                } else if (newEntity instanceof VirtualMediaItem)
                    newEntity = new VirtualMediaItem(((VirtualMediaItem)newEntity).getContainedItems());

                else if (newEntity instanceof MediaItem)
                    newEntity = new MediaItem(newEntity.getValues(), false);

                else
                    continue;

                // The copy gets the original object id back; virtual items are excluded.
                if (!newEntity.isVirtual())
                    newEntity.setObjectID(objectId);
            }

            // generate the share array based on participants

            if (reflectiveShare)
                newEntity.setSharedFromParticipants(event.getParticipants());
            else
                newEntity.setSharedToParticipants(event.getParticipants());

            newEntity.setConversationEvent(event);
            result.add(newEntity);
        }

        return result;
    }

    private void logError(String msg) {
        Logger.logVerbose("RP-Application", "[" + this + "] " + msg);
    }

    /**
     * Filters a local entity list.
     * This could be overridden by child classes to exclude some content
     * that should not be displayed.
     */
    protected List<MediaEntity> filterEntities(List<MediaEntity> entities,
            MediaContentQueryDescriptor descriptor) {
        return entities;
    }

}
