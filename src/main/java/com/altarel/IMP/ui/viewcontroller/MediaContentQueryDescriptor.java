package com.altarel.IMP.ui.viewcontroller;

import androidx.annotation.NonNull;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.PropertySet;

import java.util.HashSet;
import java.util.Set;

/**
 * An <code>MediaContentQueryDescriptor</code> describes the entities that
 * should be returned from a content query.
 */
public final class MediaContentQueryDescriptor {

    // the opaque payload associated with the descriptor
    private Object payload;

    // the media kinds allowed as result
    private int mediaKinds;

    // the category filtering
    private int flags;
    
    // inclusion of cloud-based files
    private boolean includeCloud;

    // inclusion of "virtualized" content
    private boolean includeRemote;

    // inclusion of recently-added content
    private boolean includeRecent;

    // whether collection groups that contain no entities are included (true by default)
    private boolean includeEmpty;

    // a flag for specifying whether the result should include shared items
    private boolean includeShared;

    // a flag for specifying whether the result should include locally stored items
    private boolean includeLocal;

    // whether the resulting set has sub-sections (unsectioned if false)
    private boolean sectioned;

    // whether only the first entity should be returned
    private boolean singleItem;

    // a flag used to exclude virtual objects from results
    private boolean excludeVirtual;

    // hint that empty result is acceptable and not to be considered an error
    private boolean allowEmpty;

    // the sort order of the query and section if any
    private int sortOrder;
    
    // the maximum number of results (may not be used)
    private int resultLimit;

    // the group type to filter entities by
    private int groupType;

    // a generic description of query options
    private SortOption queryOptions;

    // the flags the selected groups must have
    private int groupFlags;

    // the search text to apply
    private String searchText;

    // a set of predicates to append to object queries
    private HashSet<MediaPropertyPredicate> entityFilters;

    // the (zero-based) start index
    private int startIndex;

    // the index for sort order
    private int sortIndex;

    // the (zero-based) offset
    private int offset;

    // a flag for hidden items (true by default)
    private boolean includeHidden;

    // an optional restriction to a specific device
    private Device device;

    // an optional group that restricts the query to its entities
    private MediaItemGroup group;

    // the (optional) title of the group represented
    private String title;

    // the set of properties to be fetched for the qualifying entities
    private PropertySet properties;

    // the RealTimes share-event mode (0: none, 1 and 2: group queries of share events)
    private int realTimesMode = 0;

    // the group subtype that albums and folders are restricted to (-1: any)
    private int folderSubtype = -1;

    // the photo/video filter (0: none, 2: videos only, other: photos only)
    private int photoVideoFilter = 0;

    // the storage type items are restricted to, if any
    private String storageType;

    // the local file location items are restricted to (0: any)
    private int itemProperty = 0;

    // the local file origin items are restricted to (0: any)
    private int originFilter = 0;

    // whether the result set is sorted by the library
    private boolean sorted = false;

    // whether the queries are enabled
    private boolean queryEnabled = true;

    // whether the groups are kept when the groups of an album are flattened
    private boolean keepingGroups = false;

    // whether devices are matched by flags rather than by kind when results are delivered
    private boolean matchingDeviceFlags = true;

    /**
     * Constructs a new query descriptor with default filter/sort settings.
     */
    public MediaContentQueryDescriptor() {
        // Fields not set here keep Java defaults: the remaining include flags, excludeVirtual and
        // allowEmpty are false, and payload, searchText, device, group and title are null.
        this.mediaKinds = 1;
        this.flags = 33795;
        // Every bit set. copyAdjusted narrows this for group types 1 and 2.
        this.groupFlags = 0xffffffff;
        this.resultLimit = 0;
        this.sortOrder = 0;
        this.groupType = 0;
        this.queryOptions = new SortOption(0, false);
        this.entityFilters = new HashSet<MediaPropertyPredicate>();
        this.offset = 0;
        this.includeHidden = true;
        this.includeEmpty = true;
        this.sectioned = true;
        this.singleItem = false;
        // -1 lies outside every zero-based index and passes unchanged through the copy
        // constructor.
        this.startIndex = -1;
        this.sortIndex = 0;
        this.properties = new PropertySet();
    }

    /**
     * Constructs a new query descriptor by copying the specified
     * query descriptor.
     * @param descriptor the query descriptor to copy.
     */
    public MediaContentQueryDescriptor(MediaContentQueryDescriptor descriptor) {
        // Every field is carried over. payload, queryOptions, device and group refer to the same
        // objects as in the source descriptor.
        this.payload = descriptor.payload;
        this.mediaKinds = descriptor.mediaKinds;
        this.flags = descriptor.flags;
        this.groupFlags = descriptor.groupFlags;
        this.sortOrder = descriptor.sortOrder;
        this.resultLimit = descriptor.resultLimit;
        this.groupType = descriptor.groupType;
        // Both descriptors hold the same SortOption instance.
        this.queryOptions = descriptor.queryOptions;
        this.searchText = descriptor.searchText;
        // A new HashSet, so filters added to the copy do not reach the source. The predicates
        // themselves are shared.
        this.entityFilters = new HashSet<MediaPropertyPredicate>(descriptor.entityFilters);
        this.offset = descriptor.offset;
        this.includeHidden = descriptor.includeHidden;
        this.device = descriptor.device;
        this.group = descriptor.group;
        this.excludeVirtual = descriptor.excludeVirtual;
        this.includeShared = descriptor.includeShared;
        this.includeLocal = descriptor.includeLocal;
        this.singleItem = descriptor.singleItem;
        this.includeCloud = descriptor.includeCloud;
        this.includeEmpty = descriptor.includeEmpty;
        this.sectioned = descriptor.sectioned;
        this.includeRemote = descriptor.includeRemote;
        this.includeRecent = descriptor.includeRecent;
        this.sortIndex = descriptor.sortIndex;
        this.allowEmpty = descriptor.allowEmpty;
        this.properties = new PropertySet(descriptor.properties);
        this.startIndex = descriptor.startIndex;
        this.title = descriptor.title;
        this.realTimesMode = descriptor.realTimesMode;
        this.folderSubtype = descriptor.folderSubtype;
        this.photoVideoFilter = descriptor.photoVideoFilter;
        this.storageType = descriptor.storageType;
        this.itemProperty = descriptor.itemProperty;
        this.originFilter = descriptor.originFilter;
        this.sorted = descriptor.sorted;
        this.queryEnabled = descriptor.queryEnabled;
        this.keepingGroups = descriptor.keepingGroups;
        this.matchingDeviceFlags = descriptor.matchingDeviceFlags;
    }

    /**
     * Returns the media kinds that will be included in the result set.
     */
    public int getMediaKinds() {
        return mediaKinds;
    }

    /**
     * Sets the media kinds to include in the result set.
     * @param mediaKinds the media kinds to include.
     */
    public void setMediaKinds(int mediaKinds) {
        this.mediaKinds = mediaKinds;
    }

    /**
     * Returns the flags that the selected entities must have.
     */
    public int getFlags() {
        return flags;
    }
    
    /**
     * Sets the flags that the selected entities must have.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /**
     * Returns the flags that the selected <em>groups</em> must have.
     */
    public int getGroupFlags() {
        return groupFlags;
    }
    
    /**
     * Sets the flags that the selected <em>groups</em> must have.
     */
    public void setGroupFlags(int groupFlags) {
        this.groupFlags = groupFlags;
    }

    /**
     * Returns the sort order of the query container.
     */
    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * Sets the sort order of the result.
     */
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Returns the limit on the number of returned entities.
     */
    public int getResultLimit() {
        return resultLimit;
    }

    /**
     * Sets whether to include collection groups that contain no entities.
     * @param includeEmpty <code>true</code> to include collection groups that
     * contain no entities, <code>false</code> for those to be excluded.
     * The default value is <code>true</code>.
     */
    public void setIncludeEmpty(boolean includeEmpty) {
        this.includeEmpty = includeEmpty;
    }
    
    /**
     * Returns whether to include collection groups that contain no entities.
     * @return <code>true</code> if collection groups with no entities are included, otherwise <code>false</code>.
     */
    public boolean isIncludeEmpty() {
        return includeEmpty;
    }

    /**
     * Returns the search text applied to the result set, if any.
     */
    public String getSearchText() {
        return searchText;
    }

    /**
     * Returns the zero-based starting index in the result set.
     */
    public int getStartIndex() {
        return startIndex;
    }

    /**
     * Returns the device the query belongs to, if any.
     * @return the device the query is restricted to.
     */
    public Device getDevice() {
        return device;
    }
    
    /**
     * Returns the group the query belongs to, if any.
     * @return the group the query is restricted to.
     */
    public MediaItemGroup getGroup() {
        return this.group;
    }

    /**
     * Returns whether the query is limited to a single entity.
     * @return <code>true</code> if the query is limited to a single
     * entity, otherwise <code>false</code>.
     */
    public boolean isSingleItem() {
        return singleItem;
    }

    /**
     * Returns whether the query includes cloud-stored content.
     * @return <code>true</code> if the query includes cloud-stored content, otherwise <code>false</code>.
     */
    public boolean isIncludeCloud() {
        return includeCloud;
    }

    /**
     * Returns whether the query excludes virtual entities.
     * @return <code>true</code> if the query excludes virtual entities, otherwise <code>false</code>.
     */
    public boolean isExcludeVirtual() {
        return excludeVirtual;
    }

    /**
     * Sets whether the query excludes virtual entities.
     * @param excludeVirtual <code>true</code> to exclude <code>virtual</code>
     * entities from returned values, otherwise <code>false</code>.
     */
    public void setExcludeVirtual(boolean excludeVirtual) {
        this.excludeVirtual = excludeVirtual;
    }

    /**
     * Returns the group type to filter entities by.
     */
    public int getGroupType() {
        return groupType;
    }

    /**
     * Sets the group type to filter entities by.
     */
    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    /**
     * Returns the query options describing restrictions on the types
     * of objects returned in the query results.
     */
    public SortOption getQueryOptions() {
        return this.queryOptions;
    }

    /**
     * Sets the query options describing restrictions on the types
     * of objects returned in the query results.
     */
    public void setQueryOptions(SortOption queryOptions) {
        this.queryOptions = queryOptions;
    }

    /**
     * Returns whether the query includes shared content.
     * @return <code>true</code> if the query includes shared content, otherwise <code>false</code>.
     */
    public boolean isIncludeShared() {
        return includeShared;
    }

    /**
     * Returns whether the query includes cached local content.
     * @return <code>true</code> if the query includes cached content, otherwise <code>false</code>.
     */
    public boolean isIncludeLocal() {
        return includeLocal;
    }

    /**
     * Returns the zero-based offset in the result set.
     */
    public int getOffset() {
        return this.offset;
    }

    /**
     * Sets whether the query includes hidden entities.
     * @param includeHidden <code>true</code> to include
     * <code>hidden</code> entities in the returned values,
     * otherwise <code>false</code>. The default value is
     * <code>true</code>.
     */
    public void setIncludeHidden(boolean includeHidden) {
        this.includeHidden = includeHidden;
    }

    /**
     * Returns whether the query includes hidden entities.
     * @return <code>true</code> if the query includes
     * hidden entities, otherwise <code>false</code>.
     */
    public boolean isIncludeHidden() {
        return includeHidden;
    }

    /**
     * Returns a flag determining if sections are returned with query results.
     * @return <code>true</code> if sections are returned together with query results.
     */
    public boolean isSectioned() {
        return this.sectioned;
    }

    /**
     * Returns a flag indicating whether results include virtual entities
     * that correspond to media on a remote device.
     * @return <code>true</code> if results include such entities,
     * otherwise <code>false</code>.
     * @see #isIncludeShared()
     * @see #isIncludeLocal()
     */
    public boolean isIncludeRemote() {
        return includeRemote;
    }

    /**
     * Sets whether recently added items should be included in the query results.
     * @param includeRecentItems <code>true</code> to include recently added items.
     */
    public void setIncludeRecent(boolean includeRecentItems) {
        this.includeRecent = includeRecentItems;
    }

    /**
     * Returns whether recent items should be included in the results.
     * @return <code>true</code> if recent items are included in the results, otherwise <code>false</code>.
     */
    public boolean isIncludeRecent() {
        return includeRecent;
    }

    /**
     * Returns the index for the sort order specified for the query.
     */
    public int getSortIndex() {
        return sortIndex;
    }

    /**
     * Returns the title of an object representing the results of the query, if any.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns a flag indicating whether the query permits empty results.
     */
    public boolean isAllowEmpty() {
        return this.allowEmpty;
    }

    /**
     * Sets a flag indicating whether the query permits empty results.
     */
    public void setAllowEmpty(boolean allowEmpty) {
        this.allowEmpty = allowEmpty;
    }

    /**
     * Returns the property set of the descriptor.
     */
    public @NonNull PropertySet getProperties() {
        // Returns the held instance, so changing it changes this descriptor.
        return this.properties;
    }

    /**
     * Sets the property set of the descriptor.
     */
    public void setProperties(@NonNull PropertySet propertySet) {
        this.properties = new PropertySet(propertySet);
    }

    /**
     * Returns entity-level filters combined by conjuction.
     */
    public Set<MediaPropertyPredicate> getEntityFilters() {
        // Returns the live set, so adding a predicate changes this descriptor's filters. Copies
        // made afterwards get their own set.
        return this.entityFilters;
    }

    /**
     * Copies the descriptor and adjusts the copy according to its group type.
     * @return the adjusted copy, whose group type is reset to zero.
     */
    public MediaContentQueryDescriptor copyAdjusted() {
        // Example for group type 1 with the default groupFlags 0xffffffff and mediaKinds 0x1f: the
        // copy gets groupFlags 0x0000ff00 and mediaKinds 0x01. Group type 2 gives groupFlags
        // 0x00010000 instead.
        MediaContentQueryDescriptor result = new MediaContentQueryDescriptor(this);

        // Media kinds are narrowed only when bit 0 is set. Otherwise they pass unchanged, even for
        // types 1 and 2.
        boolean includeMemories = (getMediaKinds() & 1) != 0;

        switch (groupType) {
        case 1:
            // restrict the group flags and drop the grouped media kinds
            result.setGroupFlags(groupFlags & 0xff00);
            if (includeMemories) {
                result.setMediaKinds(mediaKinds & ~0x1e);
            }
            break;

        case 2:
            // restrict the group flags and drop the grouped media kinds
            result.setGroupFlags(groupFlags & 0x10000);
            if (includeMemories) {
                result.setMediaKinds(mediaKinds & ~0x1e);
            }
            break;

        default:
            // keep all settings as-is
            break;
        }

        // Every copy ends with type 0, so adjusting a copy again changes nothing. Types other than
        // 1 and 2 lose their type without other changes.
        result.setGroupType(0);
        return result;
    }

    public int getRealTimesMode() { return realTimesMode; }

    public int getFolderSubtype() { return folderSubtype; }

    public int getPhotoVideoFilter() { return photoVideoFilter; }

    public String getStorageType() { return storageType; }

    public int getItemProperty() { return itemProperty; }

    public int getOriginFilter() { return originFilter; }

    public boolean isSorted() { return sorted; }

    public boolean isQueryEnabled() { return queryEnabled; }

    public boolean isKeepingGroups() { return keepingGroups; }

    public boolean isMatchingDeviceFlags() { return matchingDeviceFlags; }

    /**
     * Returns the opaque payload associated with the descriptor, if any.
     *
     * @return the opaque payload associated with the query descriptor.
     */
    public Object getPayload() { return payload; }

    /**
     * Sets the opaque payload associated with the descriptor.
     *
     * @param payload the opaque payload associated with the query descriptor.
     */
    public void setPayload(Object payload) {
        this.payload = payload;
    }
}
