/*
 * Keeps an ordered list of media items plus a list of child groups, and derives group-level values
 * from them: dates, artwork URLs, location names, media types, counts and a RealTimes group. When
 * the object ID is non-zero and the stored item count is positive, getItems loads the items lazily
 * through MediaLibrary; nearly every derived value goes through getItems, so reading it can
 * trigger that load. Computed dates, artwork URLs and the intrinsic RealTimes group are cached.
 * The add and remove methods and setGroups clear those caches through dumpCachedProperties. The
 * location cache is not cleared by them and must be rebuilt with refreshLocations. Before saving,
 * prepareForSave builds the normalized search text from the title and the insertion date.
 */
package com.altarel.IMP.medialibrary;

import android.text.format.DateFormat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.cloud.GeoLocationResolver;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.viewcontroller.grouping.DateLocationFormatter;
import com.altarel.RealTimesSDK.R;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.util.AppEnvironment;
import com.altarel.util.DateFormatCache;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

/*
    MediaItemGroup parents from MediaEntity, includes a list of MediaItems.
*/

public abstract class MediaItemGroup extends MediaEntity {

    /**
     * The item count stored here is what getItems checks before loading items and what getCount
     * returns while no item list is loaded.
     */
    public static final MediaProperty PROPERTY_ITEM_COUNT = new MediaProperty("ITEMCOUNT", 562949953421312L);
    public static final MediaProperty PROPERTY_START_DATE = new MediaProperty("STARTDATE", 1L);
    public static final MediaProperty PROPERTY_GROUP_TYPE = new MediaProperty("GROUPTYPE", 1L); // one of the TYPE_ constants
    public static final MediaProperty PROPERTY_GROUP_SUBTYPE = new MediaProperty("GROUPSUBTYPE", 1L);
    public static final MediaProperty PROPERTY_SHARED_FROM_IDS = new MediaProperty("SHAREDFROMIDS", 1L);
    public static final MediaProperty PROPERTY_SHARED_TO_IDS = new MediaProperty("SHAREDTOIDS", 1L);
    public static final MediaProperty PROPERTY_ARTWORK_URL = new MediaProperty("ARTWORKURL", 32768L);
    public static final MediaProperty PROPERTY_ORDERED = new MediaProperty("ORDERED", 1L);
    public static final MediaProperty PROPERTY_EDITABLE = new MediaProperty("EDITABLE", 1L);
    public static final MediaProperty PROPERTY_PARENT_GROUP_PERSISTENT_ID = new MediaProperty("PARENTGROUPPERSISTENTID", 1L);
    public static final MediaProperty PROPERTY_PARENT_GROUP_PERSISTENT_IDS = new MediaProperty("PARENTGROUPIDS", 1L);

    /**
     * Shared by every caller: getAllPropertyKeys returns this list object itself, so a change made
     * through that return value is seen everywhere.
     */
    private static ArrayList<MediaProperty> SUPPORTED_MEDIA_GROUP_PROPERTIES = null;

    /**
     * Prefix of the persistent IDs built by generateGroupPid.
     */
    public static final String SCHEME_GROUP = "grp://";
    public static final String SCHEME_REALTIMES_VIDEO = "rltms://";
    public static final String SCHEME_DYNAMIC_GROUP = "dyngrp://";

    // Names of system dynamic groups
    public static final String GROUP_NAME_LOCAL_MUSIC_ROOT = "__MUSIC";

    // Group types
    public static final int TYPE_ALBUM = 2;
    /**
     * The type values are distinct powers of two.
     */
    public static final int TYPE_EVENT = 4;
    public static final int TYPE_REALTIMES = 8;
    public static final int TYPE_COLLAGE = 16;
    public static final int TYPE_STICKERED_PHOTO = 32;

    // Group subtypes
    public static final int SUBTYPE_MASK_ANY = (~0);
    public static final int SUB_GROUP_SUGGESTED_REALTIMES = 46;

    // Parent group ids.
    private List<String> mParentGroupIds;

    /**
     * Passes no items and no data, so mMediaItems stays null until getItems installs a list.
     */
    public MediaItemGroup() {
        this(null, null, true);
    }

    /**
     * Leaves mMediaItems null, so the items are loaded on demand by getItems.
     */
    public MediaItemGroup(long oid, boolean isFault, @Nullable PropertyMap data, @NonNull PropertySet fetchedPropertyNames) {
        super(oid, isFault, data, fetchedPropertyNames);
    }

    public MediaItemGroup(List<MediaItem> items, PropertyMap data) {
        this(items, data, true);
    }

    /**
     * With copy true the group works on its own copy, so later adds and removes do not touch the
     * caller's list; with copy false the caller's list is shared and mutated. A null or empty list
     * leaves mMediaItems null, which lets getItems still try a library load.
     */
    public MediaItemGroup(List<MediaItem> items, PropertyMap data, boolean copy) {
        super(data, copy);

        if (items != null && items != null && items.size() > 0) {
            if (copy)
                mMediaItems = new ArrayList<>(items);
            else
                mMediaItems = items;
        }
    }

    public MediaItemGroup(PropertyMap data, boolean copy) {
        // Delegates with no items, so this group starts with mMediaItems unset.
        this((List<MediaItem>)null, data, copy);
    }

    protected List<MediaItemGroup> mChildGroups;
    protected List<MediaItem> mMediaItems;

    public static ArrayList<MediaProperty> getAllPropertyKeys() {
        return SUPPORTED_MEDIA_GROUP_PROPERTIES;
    }

    static {
        // Static initializers run in textual order, so this block has to stay after the field
        // declaration that sets the list to null; otherwise that null would replace the filled
        // list.
        SUPPORTED_MEDIA_GROUP_PROPERTIES = new ArrayList<>(22);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_GLOBAL_PERSISTENT_ID);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_PERSISTENT_ID);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_TITLE);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_DEVICE_ID);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_LAST_MODIFICATION_DATE);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_LIBRARY_INSERTION_DATE);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_DESCRIPTION);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_SHARE_STATE);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_ITEM_COUNT);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_GROUP_TYPE);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_GROUP_SUBTYPE);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_RELEASE_DATE);
        SUPPORTED_MEDIA_GROUP_PROPERTIES.add(PROPERTY_START_DATE);
    }

    // helpers to embed story date number in 'grp://' pid
    public String generateGroupPid(Object... params) {
        return SCHEME_GROUP + "real/?date=" + getGroupStartDateNumber(this);
    }

    /**
     * Despite the name, the value comes from the last item, not the first. Because getLastItem
     * goes through getItems, this can trigger a library load. The result is 0 when there is no
     * item or neither date is set.
     */
    public static long getGroupStartDateNumber(MediaItemGroup g) {
        long groupNumber = 0L;

        // groupStartDate is the date of lastItem in group with the fall back order:
        // 1. item's releaseDate
        // 2. item's libraryInsertionDate

        Date date = null;
        MediaItem lastItem = g.getLastItem();

        if (lastItem != null) {
            date = lastItem.getReleaseDate();
            if (date == null) {
                date = lastItem.getLibraryInsertionDate();
            }

        }

        if (date != null) {
            groupNumber = date.getTime();
        }


        return groupNumber;
    }

    public static String dateRangeStringForMediaItemGroup(MediaItemGroup item) {
        return dateRangeStringForMediaItemGroup(item, true);
    }

    /**
     * Forwards groupLength unchanged and always passes false as the second argument to the shared
     * date-range formatter.
     */
    public static String dateRangeStringForMediaItemGroup(MediaItemGroup item, boolean groupLength) {
        return DateLocationFormatter.getDateRangeTitle(item, false, groupLength, ApplicationHolder.getInstance().getAppContext());
    }

    public static String locationRangeStringForMediaItemGroup(MediaItemGroup item) {
        return DateLocationFormatter.getLocationTitle(item, GeoLocationResolver.getInstance().getHomeLocation(), ApplicationHolder.getInstance().getAppContext());
    }

    /**
     * Uses the first item, unlike getGroupStartDateNumber, which uses the last. Returns null when
     * the group is empty or that item has neither a release date nor an insertion date.
     */
    public static String dateStringForMediaItemGroup(MediaItemGroup item) {
        String ret = null;

        MediaItem firstItem = item.getFirstItem();
        Date date = null;

        if (firstItem != null) {
            date = firstItem.getReleaseDate();
        }

        if (date == null) {
            if (firstItem != null) {
                date = firstItem.getLibraryInsertionDate();
            }
        }

        if (date != null) {
            ret = DateFormatCache.getInstance().getMediumDateFormat().format(date);
        }
        return ret;
    }


    /*
        Basic accessor for a group's artwork URL.
    */
    public URL getArtworkURL() {
        return getValueForURLProperty(PROPERTY_ARTWORK_URL);
    }

    public void setArtworkURL(URL url) {
        setValueForURLProperty(PROPERTY_ARTWORK_URL, url);
    }

    /**
     * Any call to getItems installs a list, so this returns true after the first such call even if
     * nothing was loaded.
     */
    public boolean itemsInitialzed() {
        return mMediaItems != null;
    }

    public List<MediaItem> getItems() {
        return getItems(true);
    }

    /**
     * Stores the reference without copying. Unlike addMediaItem, it leaves cached dates, artwork
     * URLs and the RealTimes group as they were.
     */
    void setItems(List<MediaItem> items) {
        mMediaItems = items;
    }

    /**
     * A load is attempted only when fetchAllItems is true, the object ID is non-zero and the
     * stored item count is above zero. A failed load is logged and swallowed. If the list is still
     * null afterwards, an empty one is installed, so later calls skip the load entirely. Passing
     * false, as mediaEntityContainedItemEqual does, never touches the library.
     */
    List<MediaItem> getItems(boolean fetchAllItems) {
        if (mMediaItems == null) {
            if (fetchAllItems && getObjectID() != 0 && getValueForIntProperty(PROPERTY_ITEM_COUNT) > 0) {
                try {
                    // The result of getNamesOfKind(-1) is passed unchanged as the device list for
                    // the library fill.
                    ArrayList<String> allDevices = DeviceManager.getInstance().getNamesOfKind(-1);
                    MediaLibrary.getInstance().fillGroupItems(this, null, allDevices, null);
                } catch (Exception e) {
                    Logger.logErrorQuietly("RP-MediaLibrary", "Delayed group loading failed", e);
                }
            }

            // The capacity is 0 when a load was eligible but produced nothing, and 5 for groups
            // that are being built in memory.
            if (mMediaItems == null)
                mMediaItems = new ArrayList<>(fetchAllItems && getObjectID() != 0 ? 0 : 5);
        }

        return mMediaItems;
    }

    /**
     * Never returns null; the list is created on first use.
     */
    public List<MediaItemGroup> getGroups() {
        if (mChildGroups == null) {
            mChildGroups = new ArrayList<>(1);
        }

        return mChildGroups;
    }

    /**
     * A null argument is allowed; getGroups replaces it with a new empty list on the next call.
     */
    public void setGroups(List<MediaItemGroup> items) {
        mChildGroups = items;
        dumpCachedProperties();
    }

    // changing the title invalidates the search tag
    @Override
    public void setTitle(String value) {
        super.setTitle(value);
        resetSearchFlag();
    }

    public List<MediaEntity> getChildEntities() {
        // Items come first and child groups after them, the same index order that getChild and
        // getEntityAt use.
        ArrayList<MediaEntity> entities = new ArrayList<MediaEntity>(getItems().size() + getGroups().size());

        entities.addAll(getItems());
        entities.addAll(getGroups());

        return entities;
    }

    /**
     * With 3 items, index 4 maps to child group 1. An index past both lists, or a negative one,
     * throws from List.get.
     */
    public MediaEntity getChild(int index) {
        List<MediaItem> items = getItems();
        if (index < items.size()) {
            return items.get(index);
        }

        return getGroups().get(index - items.size());
    }

    /*
        Builds a flat list of the non-RealTimes items of this group and of all its nested groups.
    */
    public List<MediaItem> getNestedItemsForRealTimes() {
        // Depth-first order: this group's own qualifying items come before those of each child
        // group, and each child group in turn may load its items from the library.
        List<MediaItem> items = getItems();
        ArrayList<MediaItem> flatItems = new ArrayList<MediaItem>(items.size());

        for (MediaItem item : items) {
            if (item.isRealTimesVideo() == false) {
                flatItems.add(item);
            }
        }

        for (MediaItemGroup group : getGroups()) {
            List<MediaItem> items2 = group.getNestedItemsForRealTimes();
            flatItems.addAll(items2);
        }

        return flatItems;
    }

    /**
     * Example with 4 cached URLs: a request for 2 returns a new list holding the first 2 and keeps
     * the cache; a request for 4 returns the cached list itself; a request for 6 fetches again and
     * replaces the cache. If the library returns fewer URLs than requested, every later call with
     * the same maxURLs fetches again.
     */
    public List<URL> getArtworkURLs(int maxURLs) {
        // always use the cached set if the group is big enough else reset the cache
        if (mCachedArtworkUrls == null || mCachedArtworkUrls.size() < maxURLs) {
            mCachedArtworkUrls = getPrimitiveArtworkURLs(maxURLs);
        } else if (maxURLs < mCachedArtworkUrls.size()) {
            List<URL> shortList = new ArrayList<>(maxURLs);
            int cnt = 0;

            for (URL tmp : mCachedArtworkUrls) {
                shortList.add(tmp);

                cnt++;

                if (cnt == maxURLs)
                    break;
            }

            return shortList;
        }

        return mCachedArtworkUrls;
    }

    /**
     * Only an AbortedException becomes an empty list; any other exception from fetchUrls reaches
     * the caller.
     */
    protected List<URL> getPrimitiveArtworkURLs(int maxURLs) {
        List<URL> ret;
        try {
            ret = MediaLibrary.getInstance().fetchUrls(getObjectID(), maxURLs, null);
        } catch (AbortedException e) {
            ret = new ArrayList<>(1);
        }

        return ret;
    }

    /**
     * With a loaded list of 3 items and 2 child groups, the result is 5. Before loading, it
     * reports the stored item count without triggering a load, and child groups are not added.
     */
    public int getCount() {
        return (mMediaItems != null ? (mMediaItems.size() + (mChildGroups == null ? 0 : mChildGroups.size())) : getValueForIntProperty(PROPERTY_ITEM_COUNT));
    }

    /*
        Returns the media types of all contained items combined as bit fields.
    */
    public int getMediaTypes() {
        // An empty group yields 0.
        int types = 0;

        for (MediaItem mi : getItems()) {
            types |= mi.getMediaType();
        }

        return types;
    }

    /*
        Returns the last MediaItem of this group, or null if it has no items.
    */
    public MediaItem getLastItem() {
        // Used by getGroupStartDateNumber, so the pid date follows the item order in the list.
        return getItems().size() > 0 ? getItems().get(getItems().size() - 1) : null;
    }

    /*
        Returns the first MediaItem of this group, or null if it has no items.
    */
    public MediaItem getFirstItem() {
        return getItems().size() > 0 ? getItems().get(0) : null;
    }

    /*
        Returns the entity at the position, counting the items first and the child groups after them.
    */
    public MediaEntity getEntityAt(int index) {
        // An index past both lists throws from List.get, as in getChild.
        MediaEntity ret = null;

        int nItems = getItems().size();

        if (index < nItems) {
            ret = getItems().get(index);
        } else {
            ret = getGroups().get(index - nItems);
        }
        return ret;
    }

    /**
     * Set by getArtworkURLs and cleared by dumpCachedProperties.
     */
    private List<URL> mCachedArtworkUrls;

    @Override
    public Date getLastModificationDate() {
        Date ret = null;

        /*
            For groups the date is synthesized from the contained items.
        */
        for (MediaItem item : getItems()) {
            // Only the last shared-to dates count. A null date never replaces a found one, and a
            // null first value is replaced by the next date. For example, dates null, 3000, 2000
            // give 3000.
            Date d = item.getLastSharedToDate();

            if (ret == null || (d != null && ret.before(d)))
                ret = d;
        }

        // With a latest date of 5000 ms, the reported value is 4999 ms. The Date returned by the
        // item is adjusted in place rather than copied.
        if (ret != null) {
            // report one millisecond before the latest item date
            ret.setTime(ret.getTime() - 1);

        }

        return ret;
    }

    @Override
    public Date getLibraryInsertionDate() {
        Date ret;

        // A stored value wins; the latest insertion date among the items is used only when nothing
        // is stored.
        ret = super.getLibraryInsertionDate();

        if (ret == null) {
            for (MediaItem item : getItems()) {
                Date d = item.getLibraryInsertionDate();

                if (ret == null || (d != null && ret.before(d)))
                    ret = d;
            }
        }

        return ret;
    }

    @Override
    public void setLibraryInsertionDate(Date date) {
        // Writes the stored property only; the getter falls back to the items while this property
        // is null.
        setValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE, date);
    }

    @Override
    public Date getReleaseDate() {

        // Fallback order: stored release date, then the latest release date of the items and child
        // groups, then the stored insertion date. The last step calls the super getter, so it does
        // not use the item-based fallback of this class's getLibraryInsertionDate.
        Date ret = super.getReleaseDate();

        if (ret == null) {
            ret = getEdgeDateKeeper(true).getLatest();
        }

        if (ret == null) {
            ret = super.getLibraryInsertionDate();
        }

        return ret;
    }

    /**
     * Latest play date among the items, with nulls skipped as in getLastModificationDate; null for
     * an empty group.
     */
    public Date getLastPlayedDate() {
        Date ret = null;

        for (MediaItem item : getItems()) {
            Date d = item.getLastPlayedDate();

            if (ret == null || (d != null && ret.before(d)))
                ret = d;
        }

        return ret;
    }

    /**
     * Same maximum of last shared-to dates as getLastModificationDate, but without the
     * one-millisecond shift.
     */
    public Date getLibraryManualInsertionDate() {
        Date ret = null;

        for (MediaItem item : getItems()) {
            Date d = item.getLastSharedToDate();

            if (ret == null || (d != null && ret.before(d)))
                ret = d;
        }

        return ret;
    }

    /**
     * Latest last shared-from date among the items; null when none is set.
     */
    public Date getLibraryAutoInsertionDate() {
        Date ret = null;

        for (MediaItem item : getItems()) {
            Date d = item.getLastSharedFromDate();

            if (ret == null || (d != null && ret.before(d)))
                ret = d;
        }

        return ret;
    }

    /**
     * getItems may first load the stored items, so the new item is appended after them. The cached
     * locations are not updated.
     */
    public void addMediaItem(MediaItem item) {
        getItems().add(item);
        dumpCachedProperties();
    }

    public void addMediaItemGroup(MediaItemGroup group) {
        getGroups().add(group);
        dumpCachedProperties();
    }

    public void addMediaItems(Collection<MediaItem> items) {
        getItems().addAll(items);
        dumpCachedProperties();
    }

    /**
     * List.remove removes only the first element that is equal to the argument; a null argument
     * changes nothing and keeps the caches.
     */
    public void removeMediaItem(MediaItem item) {
        if (item != null) {
            getItems().remove(item);
            dumpCachedProperties();
        }
    }

    /**
     * May trigger an item load. Equality is decided by the items' equals.
     */
    public boolean containsMediaItem(MediaItem item) {
        boolean ret = false;

        if (item != null) {
            ret = getItems().contains(item);
        }

        return ret;
    }

    /**
     * Returns true only if every item qualifies: a plain item needs flag bit 8, and a virtual item
     * needs at least one contained item with that bit. An empty group returns false. For items [A
     * flagged, V containing x unflagged and y flagged], the result is true; one unflagged plain
     * item makes it false.
     */
    public boolean isAutoUploaded() {
        boolean ret = false;

        for (MediaItem item : getItems()) {
            ret = false;
            if (item instanceof VirtualMediaItem) {
                List<MediaItem> items = ((VirtualMediaItem) item).getContainedItems();

                if (items != null) {
                    // a virtual item counts if any of its contained items is flagged
                    for (MediaItem mi : items) {
                        if ((mi.getFlags() & 8) != 0) {
                            ret = true;
                            break;
                        }
                    }
                }
            } else {
                ret = ((item.getFlags() & 8) != 0);
            }

            if (!ret)
                break;
        }

        return ret;
    }

    @Override
    public boolean mediaEntityContainedItemEqual(Object object) {

        if (object == null) {
            return false;
        }

        if (object == this) {
            return true;
        }

        if (!(object instanceof MediaItemGroup)) {
            return false;
        }

        MediaItemGroup rhs = (MediaItemGroup) object;

        // compare the items
        List<MediaItem> lhsItems = this.getItems(false);
        List<MediaItem> rhsItems = rhs.getItems(false);

        boolean ret = compareTwoLists(lhsItems, rhsItems);

        if (ret)
            ret = compareTwoLists(this.getParentGroupPersistentIDs(), rhs.getParentGroupPersistentIDs());

        if (ret)
            ret = compareTwoLists(this.getSharedFromParticipants(), rhs.getSharedFromParticipants());

        if (ret)
            ret = compareTwoLists(this.getSharedToParticipants(), rhs.getSharedToParticipants());

        return ret;
    }

    @Override
    public double getShareDurationLimit() {
        // Limits of 0, 30 and 10 give 10; zero limits are ignored, and 0 is returned when every
        // item reports 0.
        double ret = 0.0;

        // iterate all items and return the smallest non-zero duration
        for (MediaItem mediaItem : this.getItems()) {
            double itemDurationLimit = mediaItem.getShareDurationLimit();

            if (itemDurationLimit != 0.0 && (ret == 0.0 || itemDurationLimit < ret))
                ret = itemDurationLimit;
        }

        return ret;
    }

    /*
        Returns the stored start date for persistent groups, else the earliest date of the contained items.
    */
    public Date getStartDate() {
        return getStartDate(true);
    }

    public void setStartDate(Date startDate) {
        this.setValueForDateProperty(PROPERTY_START_DATE, startDate);
    }

    /**
     * For a persistent group the stored value is returned even when it is null, with no fallback
     * to the items, unlike getEndDate. For an in-memory group only the items are scanned, not the
     * child groups, using release dates or insertion dates depending on checkReleaseDate.
     */
    public Date getStartDate(boolean checkReleaseDate) {
        Date ret = null;

        if (getObjectID() != 0) {
            ret = getValueForDateProperty(PROPERTY_START_DATE);
        } else {
            ret = getEdgeDateKeeper(checkReleaseDate).getEarliest();
        }

        return ret;
    }


    /*
        Returns the stored release date for persistent groups, else the latest date of the contained items and groups.
    */
    public Date getEndDate() {
        return getEndDate(true);
    }

    /**
     * Falls back to the computed latest date whenever the stored release date is null; that
     * computation covers child groups as well as items.
     */
    public Date getEndDate(boolean checkReleaseDate) {
        Date ret = null;

        if (getObjectID() != 0) {
            ret = getValueForDateProperty(PROPERTY_RELEASE_DATE);
        }

        if (ret == null) {
            ret = getEdgeDateKeeper(checkReleaseDate).getLatest();
        }
        return ret;
    }

    /**
     * A cached group always answers true. Otherwise all of these must hold: the platform check
     * passes, getDeviceTypeMask shares a bit with 0x208, and at least one nested item that is not
     * a RealTimes video exists. Building that nested list can load every nested group's items.
     */
    public boolean canCreateIntrinsicRealTimesGroup() {
        boolean ret = false;

        // can we create a intrinsic quik story from the group?
        if (mRealTimesGroup != null) {
            ret = true;
        } else if (AppEnvironment.isJellyBeanMr2OrLater()) {
            // no semantic RealTimes group yet available, detect whether we could create one.
            if ((this.getDeviceTypeMask() & 0x208) != 0) {

                // check to see if there is at least one valid quik item
                // NOTE: the code to create the intrinsic group also calls this method to get the list items
                List<MediaItem> items = getNestedItemsForRealTimes();

                if (items.size() > 0) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /*
        Cached intrinsic RealTimes group built from the nested items.
    */
    RealTimesGroup mRealTimesGroup;

    /**
     * Returns null when canCreateIntrinsicRealTimesGroup is false. The nested item list is built a
     * second time here after the check has already built it once.
     */
    public RealTimesGroup getIntrinsicRealTimesGroup() {
        if (mRealTimesGroup == null && canCreateIntrinsicRealTimesGroup() == true) {
            List<MediaItem> items = getNestedItemsForRealTimes();
            mRealTimesGroup = new RealTimesGroup(this, items);
            // Intrinsic groups built here always get subtype RT_INTRINSIC_BASE_GROUP.
            mRealTimesGroup.setGroupSubtype(RealTimesGroup.RT_INTRINSIC_BASE_GROUP);

            Logger.logDebug("RP-Application", "reading theme: " + mRealTimesGroup.getTheme());
        }

        return mRealTimesGroup;
    }

    public int getGroupSubtype() {
        return getValueForIntProperty(PROPERTY_GROUP_SUBTYPE);
    }

    public void setGroupSubtype(int value) {
        setValueForIntProperty(PROPERTY_GROUP_SUBTYPE, value);
    }

    /**
     * Never returns null; a missing list is replaced by an empty one that is kept.
     */
    public List<String> getParentGroupPersistentIDs() {
        if (mParentGroupIds == null) {
            mParentGroupIds = new ArrayList<>();
        }
        return mParentGroupIds;
    }

    public void setParentGroupPersistentIDs(List<String> items) {
        // never store null, use an empty list instead
        if (items == null) {
            mParentGroupIds = new ArrayList<>();
        } else {
            mParentGroupIds = items;
        }
    }

    public int getGroupType() {
        return getValueForIntProperty(PROPERTY_GROUP_TYPE);
    }

    public void setGroupType(int value) {
        setValueForIntProperty(PROPERTY_GROUP_TYPE, value);
    }

    @Override
    public Object getValueForProperty(MediaProperty key) {
        Object ret = null;

        if (PROPERTY_LIBRARY_INSERTION_DATE.equals(key)) {
            ret = getLibraryInsertionDate();
        } else if (PROPERTY_LAST_MODIFICATION_DATE.equals(key)) {
            ret = getLastModificationDate();
        } else if (PROPERTY_LOCATION_NAME.equals(key)) {
            ret = getLocationName();
        } else {
            ret = super.getValueForProperty(key);
        }

        return ret;
    }

    @Override
    public void prepareForSave() {
        generateSearchTag();
    }

    /**
     * Work is skipped while a non-empty normalized title is already stored, so the title setter
     * has to reset it for a new title to be indexed.
     */
    protected final void generateSearchTag() {

        boolean needUpdate = false;

        // check whether we have indexed the title
        String searchTitle = getValueForStringProperty(PROPERTY_TITLE_NORMALIZED);
        needUpdate = (searchTitle == null || searchTitle.isEmpty() ? true : false);

        if (needUpdate == false) {
            return;
        }

        String title = IMPUtil.removeAccents(getTitle());

        StringBuilder sb = new StringBuilder();

        // Each part is preceded by a space; a title "Beach" adds " Beach", and then the
        // long-format insertion date follows after another space.
        if (title != null && !title.isEmpty()) {
            sb.append(' ');
            sb.append(title);
        }

        // curated video stories are not indexed by their library insertion date
        if( isCuratedVideoStory() == false ) {
            // This is the overridden getter, so the date may come from the items when none is
            // stored.
            Date libraryInsertionDate = getLibraryInsertionDate();

            if (libraryInsertionDate != null) {
                sb.append(' ');
                sb.append(IMPUtil.removeAccents(DateFormat.getLongDateFormat(ApplicationHolder.getInstance().getAppContext()).format(libraryInsertionDate)));
            }
        }

        // With no title and no usable date, an empty string is stored, and the next save
        // regenerates it because empty counts as not yet indexed.
        setValueForStringProperty(PROPERTY_TITLE_NORMALIZED, sb.toString());
    }

    @Override
    protected long contentValuesEquals(PropertyMap other, boolean stopOnFirstDifference) {
        HashSet<MediaProperty> skippedProperties = new HashSet<>(4);

        // the last modification date is derived from the children
        skippedProperties.add(PROPERTY_LAST_MODIFICATION_DATE);

        // The item count and the normalized title are skipped as well; the title text is rebuilt
        // by generateSearchTag, and the insertion date getter can derive its value from the items.
        skippedProperties.add(PROPERTY_LIBRARY_INSERTION_DATE);

        skippedProperties.add(PROPERTY_ITEM_COUNT);

        skippedProperties.add(PROPERTY_TITLE_NORMALIZED);

        return contentValuesEquals(other, skippedProperties, stopOnFirstDifference);
    }

    /*
        Location data of the contained items, built lazily. It has to be refreshed if the group contents change.
    */

    private Locations mLocations;

    public void initializeLocations() {
        initializeLocations(false);
    }

    public void refreshLocations() {
        initializeLocations(true);
    }

    /**
     * Each accessor builds the location data first when it is missing, so none of them sees a null
     * field.
     */
    public boolean isMediaItemInLocations(MediaItem mi, double distanceInMeters) {
        initializeLocations();
        return mLocations.isNearby(mi, distanceInMeters);
    }

    public boolean isMediaItemInLocationNames(MediaItem mi) {
        initializeLocations();
        return mLocations.hasLocationName(mi.getLocationName());
    }

    public int getLocationsCount() {
        initializeLocations();
        return mLocations.size();
    }

    public boolean hasLocationPlaceNames() {
        initializeLocations();
        return mLocations.hasName();
    }

    public Locations getLocations() {
        initializeLocations();
        return mLocations;
    }

    /**
     * Adds the item only to the location data, not to the group's item list.
     */
    public void addItemToLocation(MediaItem mi) {
        initializeLocations();
        mLocations.addItem(mi);
    }

    public boolean hasGeoLocation() {
        initializeLocations();
        return mLocations.hasLocations();
    }

    /**
     * A forced refresh rebuilds from the current items, which may load them from the library.
     */
    private void initializeLocations(boolean forceRefresh) {
        if (forceRefresh || mLocations == null) {
            mLocations = new Locations();

            for (MediaItem mediaItem : getItems()) {
                mLocations.addItem(mediaItem);
            }
        }
    }


    /*
        Persistent records read PROPERTY_LOCATION_NAME directly; other groups derive the name from their items' locations.
    */
    @Override
    public String getLocationName() {
        // A persistent group returns the stored name, which can be null. Otherwise the first name
        // in the location data is used, and "" when there is none.
        String ret = "";
        if (getObjectID() != 0) {
            ret = getValueForStringProperty(PROPERTY_LOCATION_NAME);
        } else {
            ret = getLocations().getNames().getFirst();

            if (ret == null) {
                ret = "";
            }
        }

        return ret;
    }

    @Override
    public void setLocationName(String nameToUse) {
        setValueForStringProperty(PROPERTY_LOCATION_NAME, nameToUse);
    }

    /*
        Drops the data cached from the group's contents.
    */

    private void dumpCachedProperties() {
        dumpCachedRealTimesGroup();
        invalidateDateEdgeKeeper();
        mCachedArtworkUrls = null;
    }

    private void dumpCachedRealTimesGroup() {
        mRealTimesGroup = null;
    }

    /*
        EdgeDateKeeper caches the earliest and latest dates of the group's contents.
     */

    EdgeDateKeeper mEdgeDateKeeper;

    /**
     * Only one keeper exists at a time. A request in the other date mode discards the cached
     * dates, so alternating the mode recomputes them on every call.
     */
    private EdgeDateKeeper getEdgeDateKeeper(boolean checkReleaseDate) {

        if (mEdgeDateKeeper != null) {
            // if it is using the libraryInsertedDate but now it requests the releaseDate, or vise versa
            // we need to recompute the edgeKeeper
            if (mEdgeDateKeeper.isUsingReleaseDate() != checkReleaseDate) {
                invalidateDateEdgeKeeper();
            }
        }

        if (mEdgeDateKeeper == null) {
            mEdgeDateKeeper = new EdgeDateKeeper(checkReleaseDate);
        }
        return mEdgeDateKeeper;
    }

    private void invalidateDateEdgeKeeper() {
        mEdgeDateKeeper = null;
    }

    /**
     * A non-static inner class that reads the outer group's current items and groups. Its results
     * stay cached until dumpCachedProperties or a mode switch drops the keeper, but a computed
     * null is not cached and is recomputed on each call.
     */
    private class EdgeDateKeeper {
        private Date earliest = null;
        private Date latest = null;
        private boolean useReleaseDate = true;

        public EdgeDateKeeper(boolean checkReleaseDate) {
            useReleaseDate = checkReleaseDate;
        }

        public boolean isUsingReleaseDate() {
            return useReleaseDate;
        }

        /**
         * Only the items are scanned, not the child groups. Dates of 10, null and 5 ms give 5; a
         * null date never replaces a found one.
         */
        public Date getEarliest() {
            if (earliest == null) {
                Date ret = null;

                if (!getItems().isEmpty()) {
                    for (MediaItem item : getItems()) {
                        Date d = useReleaseDate ? item.getReleaseDate() : item.getLibraryInsertionDate();

                        if (ret == null || (d != null && d.before(ret)))
                            ret = d;
                    }
                }
                earliest = ret;
            }

            return earliest;
        }

        /**
         * Scans the items and then the child groups. A child group's getReleaseDate may run that
         * child's own keeper and fallbacks, so the work recurses down the tree.
         */
        public Date getLatest() {
            if (latest == null) {
                Date ret = null;

                if (!getItems().isEmpty()) {
                    for (MediaItem item : getItems()) {
                        Date d = useReleaseDate ? item.getReleaseDate() : item.getLibraryInsertionDate();

                        if (ret == null || (d != null && d.after(ret)))
                            ret = d;
                    }
                }

                if (!getGroups().isEmpty()) {
                    for (MediaItemGroup group : getGroups()) {
                        Date d = useReleaseDate ? group.getReleaseDate() : group.getLibraryInsertionDate();

                        if (ret == null || (d != null && d.after(ret))) {
                            ret = d;
                        }
                    }
                }

                latest = ret;
            }

            return latest;
        }
    }

    @Override
    public ShareEvent createNewShareToMeEvent() {
        // Returns a new share-event object of the group type on each call.
        return new SharedFromGroupEvent();
    }

    @Override
    public ShareEvent createNewShareByMeEvent() {
        return new SharedToGroupEvent();
    }

    @Override
    public String getAugmentedTitle() {
        String title = this.getTitle();

        Date releaseDate = this.getReleaseDate();
        // A missing release date turns the date part into an empty string.
        String addenda = releaseDate != null ? DateFormatCache.getInstance().getDateTimeFormat().format(releaseDate) : "";

        // use the date as the title if the title is missing or empty
        if (title == null || title.length() == 0) {
            title = addenda;
        } else {
            String defaultFormat = ApplicationHolder.getInstance().getResources().getString(R.string.mi_default_format_title);
            // The resource format receives the title first and the formatted date second.
            title = String.format(defaultFormat, title, addenda);
        }

        return title;
    }

    /**
     * The proxies follow the item order, and loading the items may go through the library. When
     * mediaId is null, the group's persistent ID is used instead.
     */
    public StoryProxy toStoryProxy(String mediaId) {
        ArrayList<MediaItemProxy> proxyMedia = new ArrayList<>();
        for (MediaItem mediaItem : getItems()) {
            MediaItemProxy proxy = mediaItem.toProxy();
            proxyMedia.add(proxy);
        }
        String id = mediaId == null ? getPersistentID() : mediaId;
        return new StoryProxy(id, null, getTitle(), false, 0, null, proxyMedia);
    }
}
