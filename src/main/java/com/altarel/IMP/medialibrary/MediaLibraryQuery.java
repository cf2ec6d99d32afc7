/*
 * Builds and holds the filter and sort description for a media library fetch. Each query keeps six
 * predicate sets and six sort-descriptor lists, indexed 0 to 5. The type given to the constructor
 * picks which slot the one-argument methods such as addPredicate, getPredicates and
 * setSortDescriptor read and write. The static factories create a query of type 0, 1 or 2, add
 * MediaPropertyPredicate objects built from ids, devices and other values, and usually set one
 * sort descriptor. In most of them a list of several values gets comparison code 5 and a single
 * value gets code 0. The query also carries a per-key sort index table, a few flags, and an entity
 * list whose MediaItems get dates stamped each time the list is read.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.sql.DatabaseSchema;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public final class MediaLibraryQuery
{
    /**
     * Set to true only by forSavedRealTimes among the factories here; callers read it through
     * isSorted.
     */
    private boolean sorted;
    private boolean complete;
    private boolean enabled;
    private boolean flagged;
    /**
     * Slot index used by every one-argument accessor. The constructor does not check it, so a
     * value outside 0 to 5 makes getPredicates, addPredicate and setSortDescriptor throw
     * IllegalArgumentException.
     */
    private int type;
    private PropertySet propertySet;
    /**
     * Six sets, one per type index, all created in the constructor so lookups for 0 to 5 never see
     * null. Adding a predicate equal to one already present leaves the set unchanged, as decided
     * by MediaPropertyPredicate's equals and hashCode.
     */
    private ArrayList<HashSet<MediaPropertyPredicate>> predicateSets;
    /**
     * Parallel to predicateSets: one list per type index. In practice each holds zero or one
     * descriptor when filled through setSortDescriptor, but setSortDescriptors can store a longer
     * list.
     */
    private ArrayList<List<SortDescriptor>> sortDescriptorLists;
    /**
     * Twelve entries indexed by sort key, with defaults set in the constructor; setSortIndex and
     * getSortIndex do no range check.
     */
    private int[] sortIndexes;
    
    /**
     * Holds the caller's list object as given; getManagedEntities modifies the MediaItems inside
     * it.
     */
    private List<ManagedEntity> managedEntities;

    /**
     * Item query (type 0) that always filters on the group's saved-realtimes global id, optionally
     * narrows to a set of devices, and is marked sorted.
     */
    public static MediaLibraryQuery forSavedRealTimes(RealTimesGroup group, List<String> sharerDeviceIds, SortDescriptor sort)
    {
        MediaLibraryQuery predicate = new MediaLibraryQuery(0);

        // fetch saved realtimes with specified id and device
        String persistentId = group.getGPIDForSavedRealTimes();
        
        // A null or empty device list adds no device predicate, so items from every device can
        // match.
        if (sharerDeviceIds != null && sharerDeviceIds.size() > 0)
        {
            // The whole list goes in with code 5 even when it has one entry; for example ["d1"]
            // still becomes a list predicate here.
            MediaPropertyPredicate filter = new MediaPropertyPredicate(sharerDeviceIds, MediaItem.PROPERTY_DEVICE_ID, 5);
            predicate.addPredicate(filter);            
        }
        
        MediaPropertyPredicate gpidPredicate = new MediaPropertyPredicate(persistentId, MediaItem.PROPERTY_GLOBAL_PERSISTENT_ID, 0);
        predicate.addPredicate(gpidPredicate);
        // A null sort clears the type-0 sort list, leaving the query without a sort descriptor
        // even though the sorted flag is set next.
        predicate.setSortDescriptor(sort);
        predicate.setSorted(true);

        return predicate;
    }
    
    /**
     * Group query (type 1) with four code-0 predicates on group type, subtype, release date and
     * title. inputDate must not be null, because its getTime is called directly and the date is
     * compared as epoch milliseconds.
     */
    public static MediaLibraryQuery forGroupTitleAndDate(String inputTitle, Date inputDate)
    {
        MediaLibraryQuery predicate = new MediaLibraryQuery(1);
        
        predicate.addPredicate(new MediaPropertyPredicate(8, MediaItemGroup.PROPERTY_GROUP_TYPE, 0));
        predicate.addPredicate(new MediaPropertyPredicate(64, MediaItemGroup.PROPERTY_GROUP_SUBTYPE, 0));
        predicate.addPredicate(new MediaPropertyPredicate(inputDate.getTime(), MediaItemGroup.PROPERTY_RELEASE_DATE, 0));
        predicate.addPredicate(new MediaPropertyPredicate(inputTitle, MediaItemGroup.PROPERTY_TITLE, 0));
        
        // constrain to the current user
        String userGuid = AppConfig.getSubscriberId();

        // Without a subscriber id no owner constraint is added, so groups of any owner with the
        // same title and date can match.
        if (userGuid != null)
        {
            MediaPropertyPredicate ownerIdPredicate = new MediaPropertyPredicate(userGuid, MediaItemGroup.PROPERTY_OWNERID, 1);
            predicate.addPredicate(ownerIdPredicate);
        }
            
        // The second argument is the ascending flag, so this sorts by library insertion date,
        // oldest first.
        predicate.setSortDescriptor(new SortDescriptor(MediaItemGroup.PROPERTY_LIBRARY_INSERTION_DATE, true));
        
        return predicate;
    }
    
    /**
     * Matches on the per-device persistent id property, not the global one; see
     * forItemsWithProperty for how single and multiple ids are encoded.
     */
    public static MediaLibraryQuery forItemsByIds(ArrayList<String> persistentIds, ArrayList<String> deviceIds, SortDescriptor sort)
    {
        return forItemsWithProperty(persistentIds, deviceIds, MediaItem.PROPERTY_PERSISTENT_ID, sort);
    }
    
    /**
     * Zero for mediaType or location and a null or empty deviceId each mean "no predicate for that
     * field". With all three at those values the query has no predicates, only the sort.
     */
    public static MediaLibraryQuery forItemTypeAndDevice(int mediaType, String deviceId, int location, SortDescriptor sort)
    {
        MediaLibraryQuery predicate = new MediaLibraryQuery(0);
        
        if (mediaType != 0)
            predicate.addPredicate(new MediaPropertyPredicate(mediaType, MediaItem.mediaType, 8));
        
        if (deviceId != null && deviceId.length() > 0)
            predicate.addPredicate(new MediaPropertyPredicate(deviceId, MediaItem.PROPERTY_DEVICE_ID, 0));
        
        if (location != 0)
            predicate.addPredicate(new MediaPropertyPredicate(location, MediaItem.localFileLocation, 8));
 
        predicate.setSortDescriptor(sort);
        return predicate;
    }

    // passing global persistent ids
    public static MediaLibraryQuery forItemPersistentIds(List<String> persistentIds, List<String> deviceIds, SortDescriptor sort)
    {
        MediaLibraryQuery predicate = new MediaLibraryQuery(0);

        if (persistentIds != null && persistentIds.size() > 0)
        {
            MediaPropertyPredicate filter = new MediaPropertyPredicate(persistentIds, MediaItem.PROPERTY_GLOBAL_PERSISTENT_ID, 5);
            predicate.addPredicate(filter);
        }

        if (deviceIds != null && deviceIds.size() > 0)
        {
            MediaPropertyPredicate filter = new MediaPropertyPredicate(deviceIds, MediaItem.PROPERTY_DEVICE_ID, 5);
            predicate.addPredicate(filter);
        }

        predicate.setSortDescriptor(sort);
        return predicate;
    }

    /**
     * Batch constraint predicate
     *
     * @param typeFilter items with specified type
     * @param deviceIds list of devices type can apply to
     * @param locationFilter items with specified local file location
     * @param sort specified sort descriptor
     * @return the query
     */
    public static MediaLibraryQuery forItemsOfType(int typeFilter, ArrayList<String> deviceIds, int locationFilter, SortDescriptor sort)
    {
        int deviceIdCount = (deviceIds == null ? 0 : deviceIds.size());

        MediaLibraryQuery predicate = forItemTypeAndDevice(typeFilter, (deviceIdCount == 1 ? deviceIds.get(0) : null), locationFilter, sort);

        if (deviceIdCount > 1)
        {
            MediaPropertyPredicate filter = new MediaPropertyPredicate(deviceIds, MediaItem.PROPERTY_DEVICE_ID, 5);
            predicate.addPredicate(filter);
        }

        return predicate;
    }

    /**
     * Group query (type 1). For both ids and devices, several values become one code-5 predicate,
     * exactly one becomes a code-0 predicate on that value, and null or empty adds nothing.
     */
    public static MediaLibraryQuery forGroupIds(List<String> persistentIds, List<String> deviceIds, SortDescriptor sort)
    {
        MediaLibraryQuery predicate = new MediaLibraryQuery(1);
        
        int idCount = (persistentIds != null ? persistentIds.size() : 0);
        int deviceCount = (deviceIds != null ? deviceIds.size() : 0);
         
        if (idCount > 0)
        {
            MediaPropertyPredicate predicateProperty = (idCount > 1 ? new MediaPropertyPredicate(persistentIds, MediaItemGroup.PROPERTY_PERSISTENT_ID, 5)
                                                                : new MediaPropertyPredicate(persistentIds.get(0), MediaItemGroup.PROPERTY_PERSISTENT_ID, 0));
            predicate.addPredicate(predicateProperty);
        }
        
        if (deviceCount > 0)
        {
            MediaPropertyPredicate predicateProperty = (deviceCount > 1 ? new MediaPropertyPredicate(deviceIds, MediaItemGroup.PROPERTY_DEVICE_ID, 5)
                                                                : new MediaPropertyPredicate(deviceIds.get(0), MediaItemGroup.PROPERTY_DEVICE_ID, 0));
            predicate.addPredicate(predicateProperty);
        }
        
        predicate.setSortDescriptor(sort);

        return predicate;
    }
    
    /**
     * Same pattern as forGroupIds on the parent-ids property, except that the no-parents case
     * still adds a predicate.
     */
    public static MediaLibraryQuery forGroupsWithParents(List<String> parentIds, List<String> deviceIds, SortDescriptor sort)
    {
        MediaLibraryQuery predicate = new MediaLibraryQuery(1);
        
        int parentIdCount = (parentIds != null ? parentIds.size() : 0);
        int deviceCount = (deviceIds != null ? deviceIds.size() : 0);
        
        if (parentIdCount > 0)
        {
            MediaPropertyPredicate predicateProperty = (parentIdCount > 1 ? new MediaPropertyPredicate(parentIds, MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS, 5)
                                                                       : new MediaPropertyPredicate(parentIds.get(0), MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS, 0));
            predicate.addPredicate(predicateProperty);
        }
        else
        {
            // With null or empty parentIds a code-0 predicate with a null value is added, rather
            // than leaving parent ids unconstrained.
            predicate.addPredicate(new MediaPropertyPredicate(null, MediaItemGroup.PROPERTY_PARENT_GROUP_PERSISTENT_IDS, 0));
        }
        
        if (deviceCount > 0)
        {
            MediaPropertyPredicate predicateProperty = (deviceCount > 1 ? new MediaPropertyPredicate(deviceIds, MediaItemGroup.PROPERTY_DEVICE_ID, 5)
                                                                    : new MediaPropertyPredicate(deviceIds.get(0), MediaItemGroup.PROPERTY_DEVICE_ID, 0));
            predicate.addPredicate(predicateProperty);
        }
        
        predicate.setSortDescriptor(sort);
        
        return predicate;
    }
    
    public static MediaLibraryQuery forParentGroupIds(ArrayList<String> deviceIds, SortDescriptor sort)
    {
        // Passing null parents always takes the null-value branch of forGroupsWithParents, plus
        // any device constraint.
        return forGroupsWithParents(null, deviceIds, sort);
    }
    
    public static MediaLibraryQuery forGroupType(int groupType, SortDescriptor sort)
    {
        // Wrapping the single type in a list makes addListPredicate take its one-element branch,
        // giving a code-0 predicate on group type in a type-1 query.
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(groupType);
        
        return forGroupListProperty(list, MediaItemGroup.PROPERTY_GROUP_TYPE, sort);
    }
    
    /**
     * Looks up the user of the first device that DeviceManager finds with flags 8. Because the
     * list gets at most one id, the result is either a code-0 predicate on that id or the
     * null-owner fallback below.
     */
    private static MediaPropertyPredicate ownerGuidPredicate()
    {
        DeviceManager deviceManager = DeviceManager.getInstance();
        
        ArrayList<String> list = new ArrayList<String>();
        
        // cloud device
        Device cloudDevice = deviceManager.findFirstWithFlags(8);
        if (cloudDevice != null && cloudDevice.getUser() != null)
            list.add(cloudDevice.getUser().getUserId());
        
        int userCount = list.size();

        MediaPropertyPredicate ownerIdPredicate;

        if ( userCount > 0)
            ownerIdPredicate = (userCount > 1 ? new MediaPropertyPredicate(list, ShareParticipant.PROPERTY_OWNERID, 5)
                                                   : new MediaPropertyPredicate(list.get(0), ShareParticipant.PROPERTY_OWNERID, 0));
        else
        {
            // With no guid, the fallback matches a null owner and an error is logged. The caller
            // still receives a predicate.
            ownerIdPredicate = new MediaPropertyPredicate(null, ShareParticipant.PROPERTY_OWNERID, 0);
            Logger.logError("RP-MediaLibrary", "MediaPropertyPredicate: No user guids for device type cloud.");
        }

        return ownerIdPredicate;
    }
    
    // participants
    public static MediaLibraryQuery forParticipantIds(List<String> sharedIds, SortDescriptor sort)
    {
        MediaLibraryQuery predicate = new MediaLibraryQuery(2);
        
        int sharedIdCount = sharedIds.size();
        
        // An empty list adds no shared-id predicate, but the owner predicate below is still added,
        // so the query is never left with no predicates.
        if (sharedIdCount > 0)
        {
            MediaPropertyPredicate baseIdPredicate = (sharedIdCount > 1 ? new MediaPropertyPredicate(sharedIds, ShareParticipant.PROPERTY_SHARED_ID, 5)
                                                                     : new MediaPropertyPredicate(sharedIds.get(0), ShareParticipant.PROPERTY_SHARED_ID, 0));
            predicate.addPredicate(baseIdPredicate);
        }
     
        predicate.addPredicate(ownerGuidPredicate());

        predicate.setSortDescriptor(sort);
        
        return predicate;
    }
    
    /**
     * Item query on the database row id. An empty list produces a null-value predicate through
     * addListPredicate rather than no predicate.
     */
    public static MediaLibraryQuery forLibraryIds(List<Long> ids, SortDescriptor sort)
    {
        return forListProperty(ids, DatabaseSchema.idProperty, sort);
    }

    /**
     * Picks the predicate form by list size: [7] gives predicate(7, code 0), [7, 9] gives
     * predicate(list, code 5), [] gives predicate(null, code 0). It then replaces the sort list of
     * the query's own type. A null list throws NullPointerException at size.
     */
    private static <T> MediaLibraryQuery addListPredicate(MediaLibraryQuery predicate, List<T> propertyList, MediaProperty property, SortDescriptor sort)
    {
        int listCount = propertyList.size();

        MediaPropertyPredicate predicateProperty;
        
        if (listCount > 1)
            predicateProperty = new MediaPropertyPredicate(propertyList, property, 5);
        else if (listCount == 1)
            predicateProperty = new MediaPropertyPredicate(propertyList.get(0), property, 0);
        else
            predicateProperty = new MediaPropertyPredicate(null, property, 0);

        predicate.addPredicate(predicateProperty);
        predicate.setSortDescriptor(sort);
        
        return predicate;
    }

    /**
     * Type-0 (item) variant of the list helper.
     */
    private static <T> MediaLibraryQuery forListProperty(List<T> propertyList, MediaProperty property, SortDescriptor sort)
    {
        MediaLibraryQuery predicate = new MediaLibraryQuery(0);
        
        return addListPredicate(predicate, propertyList, property, sort);
    }
    
    /**
     * Type-1 (group) variant of the list helper.
     */
    private static <T> MediaLibraryQuery forGroupListProperty(List<T> propertyList, MediaProperty property, SortDescriptor sort)
    {
        MediaLibraryQuery predicate = new MediaLibraryQuery(1);
        
        return addListPredicate(predicate, propertyList, property, sort);
    }

    /**
     * Wraps the id in a one-element list, so forGlobalIds adds a single code-0 predicate on the
     * global persistent id property; a null id becomes that predicate's value.
     */
    public static MediaLibraryQuery forPersistentId(String persistentId)
    {
        ArrayList<String> persistentIds = new ArrayList<String>(1);
        persistentIds.add(persistentId);
        return forGlobalIds(persistentIds);
    }
    
    /**
     * An empty list adds no predicate and no sort is set, so the result is an unconstrained item
     * query; a null list throws at size.
     */
    public static MediaLibraryQuery forGlobalIds(List<String> globalIds)
    {
        MediaLibraryQuery predicate = new MediaLibraryQuery(0);

        int listCount = globalIds.size();
        if (listCount > 0)
        {
            MediaPropertyPredicate predicateProperty;
            if (listCount > 1)
                predicateProperty = new MediaPropertyPredicate(globalIds, MediaItem.PROPERTY_GLOBAL_PERSISTENT_ID, 5);
            else
            {
                String persistentId = globalIds.get(0);
                predicateProperty = new MediaPropertyPredicate(persistentId, MediaItem.PROPERTY_GLOBAL_PERSISTENT_ID, 0);
            }
            predicate.addPredicate(predicateProperty);
        }
        return predicate;
    }

    /**
     * Both values are compared with code 0, including when either is null, since nothing checks
     * them.
     */
    public static MediaLibraryQuery forPersistentAndDevice(String persistentId, String deviceId)
    {
        MediaLibraryQuery predicate = new MediaLibraryQuery(0);

        predicate.addPredicate(new MediaPropertyPredicate(persistentId, MediaItem.PROPERTY_PERSISTENT_ID, 0));
        predicate.addPredicate(new MediaPropertyPredicate(deviceId, MediaItem.PROPERTY_DEVICE_ID, 0));

        return predicate;
    }
    
    /**
     * Same shape as forPersistentAndDevice but on the global persistent id property.
     */
    public static MediaLibraryQuery forGlobalAndDevice(String globalId, String deviceId)
    {
        MediaLibraryQuery predicate = new MediaLibraryQuery(0);

        predicate.addPredicate(new MediaPropertyPredicate(globalId, MediaItem.PROPERTY_GLOBAL_PERSISTENT_ID, 0));
        predicate.addPredicate(new MediaPropertyPredicate(deviceId, MediaItem.PROPERTY_DEVICE_ID, 0));

        return predicate;
    }

    public static MediaLibraryQuery forUrl(URL url)
    {
        MediaLibraryQuery predicate = new MediaLibraryQuery(0);

        // The asset URL is matched by its string form; a null url throws NullPointerException
        // here.
        String urlString = url.toString();

        predicate.addPredicate(new MediaPropertyPredicate(urlString, MediaItem.assetUrl, 0));

        return predicate;
    }

    /**
     * Adds the code-0 group-id predicate to the slot of the query's current type and returns the
     * same instance, so it can be chained after a factory.
     */
    static MediaLibraryQuery withLongValue(MediaLibraryQuery predicate, Long value)
    {
        predicate.addPredicate(new MediaPropertyPredicate(value, MediaItem.groupIds, 0));

        return predicate;
    }

    /**
     * Allocates all six predicate sets and sort lists up front, so every accessor can assume a
     * non-null container for indexes 0 to 5.
     */
    public MediaLibraryQuery(int type)
    {
        this.type = type;

        propertySet = new PropertySet(0);

        predicateSets = new ArrayList<HashSet<MediaPropertyPredicate>>(6);

        for (int i = 0; i < 6; i++)
            predicateSets.add(new HashSet<MediaPropertyPredicate>());

        sortDescriptorLists = new ArrayList<List<SortDescriptor>>(6);
        for (int i = 0; i < 6; i++)
            sortDescriptorLists.add(new ArrayList<SortDescriptor>());

        sorted = false;
        complete = false;
        flagged = false;
        sortIndexes = new int[12];
        
        // reset, then create default constraints
        for (int i = 0; i < sortIndexes.length; i++)
            sortIndexes[i] = Integer.MAX_VALUE;
        
        sortIndexes[3] = 0;
        sortIndexes[2] = 0;
        sortIndexes[4] = 0;
        sortIndexes[7] = 0;
        sortIndexes[6] = 0;
        sortIndexes[7] = 0;
        sortIndexes[8] = 0;
        sortIndexes[9] = 0;
        sortIndexes[10] = 0;
        sortIndexes[11] = 0;
    }

    public int getType()
    {
        return type;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
    
    /**
     * The field gets a new PropertySet built from the argument rather than the argument object
     * itself.
     */
    public void setPropertySet(@NonNull PropertySet propertySet)
    {
        this.propertySet = new PropertySet(propertySet);
    }

    /**
     * Returns the live set for the query's type, so adding to or removing from it changes this
     * query.
     */
    public Set<MediaPropertyPredicate> getPredicates()
    {
        return getPredicateSet(type);
    }

    /**
     * Linear scan that keeps the last match, so when several predicates share the property and
     * comparison, which one is returned follows HashSet iteration order. Returns null when none
     * match.
     */
    public MediaPropertyPredicate findPredicate(MediaProperty inProperty, int inComparison)
    {
        Set<MediaPropertyPredicate> set = getPredicates();
        MediaPropertyPredicate result = null;

        for (MediaPropertyPredicate predicate : set)
        {
            if (predicate.getComparison() == inComparison && predicate.getProperty().equals(inProperty))
                result = predicate;
        }

        return result;
    }

    /**
     * Range-checks the index and returns the stored set itself, not a copy.
     */
    public Set<MediaPropertyPredicate> getPredicateSet(int type)
    {
        if (type < 0 || type > 5)
            throw new IllegalArgumentException();

        return predicateSets.get(type);
    }

    public void addPredicate(MediaPropertyPredicate predicate)
    {
        if (predicate == null)
            throw new IllegalArgumentException();

        addPredicate(predicate, type);
    }

    /**
     * Adds into a slot other than the query's own type when type differs; nulls are rejected
     * before the range check.
     */
    public void addPredicate(MediaPropertyPredicate predicate, int type)
    {
        if (predicate == null)
            throw new IllegalArgumentException();

        Set<MediaPropertyPredicate> predicateSet = getPredicateSet(type);

        predicateSet.add(predicate);
    }

    /**
     * A null argument clears the existing set in place, so references from earlier getPredicates
     * calls see the change. A non-null argument swaps in a new HashSet holding the given elements,
     * and earlier references keep pointing at the old set.
     */
    public void setPredicateSet(Set<MediaPropertyPredicate> predicates, int type)
    {
        if (predicates == null)
            getPredicateSet(type).clear();
        else
        {
            if (type < 0 || type > 5)
                throw new IllegalArgumentException();

            predicateSets.set(type, new HashSet<MediaPropertyPredicate>(predicates));
        }
    }

    public void removePredicate(MediaPropertyPredicate predicate)
    {
        removePredicate(predicate, type);
    }

    /**
     * A null predicate is ignored, and the type is then not range-checked either.
     */
    public void removePredicate(MediaPropertyPredicate predicate, int type)
    {
        if (predicate != null)
        {
            Set<MediaPropertyPredicate> predicateSet = getPredicateSet(type);

            predicateSet.remove(predicate);
        }
    }

    public SortDescriptor getSortDescriptor()
    {
        // only the first sort descriptor is returned
        return getFirstSortDescriptor(type);
    }

    /**
     * Returns null when the list for that type is empty, for example after
     * setSortDescriptor(null).
     */
    public SortDescriptor getFirstSortDescriptor(int type)
    {
        List<SortDescriptor> sortDescriptors = getSortDescriptors(type);

        SortDescriptor sortDescriptor = null;

        if (sortDescriptors.size() > 0)
            sortDescriptor = sortDescriptors.get(0);

        return sortDescriptor;
    }
    
    public void setSortDescriptor(SortDescriptor sortDescriptor)
    {
        setSortDescriptor(sortDescriptor, type);
    }

    /**
     * Null empties the list for that type. Any other value replaces the whole list with just that
     * descriptor, so calling this twice keeps only the second.
     */
    public void setSortDescriptor(SortDescriptor sortDescriptor, int type)
    {
        List<SortDescriptor> sortDescriptors = getSortDescriptors(type);

        if (sortDescriptor == null)
        {
            if (sortDescriptors.size() > 0)
                sortDescriptors.clear();
        }
        else
        {
            sortDescriptors.clear();
            sortDescriptors.add(sortDescriptor);
        }
    }
    
    /**
     * The range check happens through getSortDescriptors before anything changes. A non-null list
     * is stored as the very object passed in, so later changes the caller makes to it show up in
     * this query.
     */
    public void setSortDescriptors(List<SortDescriptor> sortDescriptors, int type)
    {
        List<SortDescriptor> sdList = this.getSortDescriptors(type);

        if (sortDescriptors == null)
            sdList.clear();
        else
            sortDescriptorLists.set(type,  sortDescriptors);
    }

    public List<SortDescriptor> getSortDescriptors(int type)
    {
        if (type < 0 || type > 5)
            throw new IllegalArgumentException();

        return sortDescriptorLists.get(type);
    }
    
    public void setSorted(boolean sorted)
    {
        this.sorted = sorted;
    }

    public boolean isSorted()
    {
        return sorted;
    }

    public boolean isComplete()
    {
        return complete;
    }
    
    /**
     * sortKey must be 0 to 11, or the array access throws ArrayIndexOutOfBoundsException.
     */
    public void setSortIndex(int sortKey, int sortIndex)
    {
        sortIndexes[sortKey] = sortIndex;
    }

    public int getSortIndex(int sortKey)
    {
        return sortIndexes[sortKey];
    }

    /**
     * Item query (type 0) on an arbitrary property. Several ids or devices become one code-5
     * predicate, exactly one becomes a code-0 predicate, and null or empty adds nothing for that
     * field.
     */
    private static MediaLibraryQuery forItemsWithProperty(ArrayList<String> propertyIds, ArrayList<String> deviceIds, MediaProperty property, SortDescriptor sort)
    {
        MediaLibraryQuery predicate = new MediaLibraryQuery(0);

        int idCount = (propertyIds != null ? propertyIds.size() : 0);
        int deviceCount = (deviceIds != null ? deviceIds.size() : 0);

        if (idCount > 0)
        {
            MediaPropertyPredicate predicateProperty = (idCount > 1 ? new MediaPropertyPredicate(propertyIds, property, 5)
                                                                : new MediaPropertyPredicate(propertyIds.get(0), property, 0));
            predicate.addPredicate(predicateProperty);
        }

        if (deviceCount > 0)
        {
            MediaPropertyPredicate predicateProperty = (deviceCount > 1 ? new MediaPropertyPredicate(deviceIds, MediaItem.PROPERTY_DEVICE_ID, 5)
                                                                : new MediaPropertyPredicate(deviceIds.get(0), MediaItem.PROPERTY_DEVICE_ID, 0));
            predicate.addPredicate(predicateProperty);
        }

        predicate.setSortDescriptor(sort);

        return predicate;
    }
    
    public void setManagedEntities(List<ManagedEntity> managedEntities)
    {
        this.managedEntities = managedEntities;

        return;
    }

    
    /**
     * Each call re-stamps the dates relative to the current time, so two calls give the same items
     * different dates.
     */
    public List<ManagedEntity> getManagedEntities()
    {
        stampInsertionDates(managedEntities);

        return  managedEntities;
    }

    /**
     * The Boolean is unboxed on assignment, so passing null throws NullPointerException.
     */
    public void setFlagged(Boolean flagSet)
    {
        flagged = flagSet;
    }

    public boolean isFlagged()
    {
        return flagged;
    }

    /**
     * Debug text such as "Type: ITEM;    p[ITEM]:A && B  sortyBy [Sort key: X  ASC]". Predicates
     * within a set appear in HashSet order, and type index 3 prints as UNKNOWN.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        builder.append("Type: " + typeName(type) + ";  ");
        int i, j;
        Iterator<MediaPropertyPredicate> iterator;
        MediaPropertyPredicate predicate;

        for (i = 0; i < predicateSets.size(); i++)
        {
            j = 0;
            iterator = predicateSets.get(i).iterator();

            while (iterator.hasNext())
            {
                predicate = iterator.next();
                if (j == 0)
                    builder.append("  p[" + typeName(i) + "]:");
                else
                    builder.append(" && ");

                builder.append(predicate.toString());

                j++;
            }
        }

        // The counter is not reset per list, so one bracket pair wraps the descriptors of all six
        // slots, separated by commas.
        j = 0;

        for (i = 0; i < 6; i++)
        {
            List<SortDescriptor> sortDescriptorList = sortDescriptorLists.get(i);

            if (sortDescriptorList != null)
            {
                for (SortDescriptor sortDescriptor : sortDescriptorList)
                {
                    if (j == 0)
                        builder.append("  sortyBy [" + sortDescriptor.toString());
                    else
                        builder.append(", " + sortDescriptor.toString());

                    j++;
                }
            }
        }

        if (j > 0)
            builder.append("]");

        return builder.toString();
    }


    /**
     * Copies only the sort lists, not predicates, type or flags. Because setSortDescriptors stores
     * the list objects as given, both queries end up sharing the same six lists.
     */
    protected void copyTo(MediaLibraryQuery to)
    {
        int count = 6;

        for (int i = 0; i < count; i++)
        {
            List<SortDescriptor> sortDescriptors = getSortDescriptors(i);

            to.setSortDescriptors(sortDescriptors, i);
        }
        return;
    }

    /**
     * Stamps each MediaItem with a distinct time counting down from the end. With three entities
     * at time T, the first gets T+3000 ms, the second T+2000 and the third T+1000, so earlier
     * positions always get later dates. A null list is left alone.
     */
    private void stampInsertionDates(List<ManagedEntity> entities)
    {
        Date libraryInsertionDate = new Date();
        Date stampedDate;

        if (entities != null)
        {
            int count = entities.size();
            int i = 0;

            for (ManagedEntity entity : entities)
            {
                stampedDate = new Date(libraryInsertionDate.getTime() + 1000L * (count-i));

                if (entity instanceof MediaItem)
                {
                    MediaItem item = (MediaItem)entity;
                    item.setLibraryInsertionDate(stampedDate);
                    item.setLastModificationDate(stampedDate);
                }

                // The index advances for non-MediaItem entries too, so they still use up a time
                // slot.
                i++;
            }
        }

        return;
    }

    /**
     * Index 3 and any value outside 0 to 5 give "UNKNOWN".
     */
    private String typeName(int type)
    {
        String result = "UNKNOWN";

        switch (type)
        {
            case 0:
                result = "ITEM";
                break;

            case 1:
                result = "GROUP";
                break;

            case 2:
                result = "PARTICIPANT";
                break;

            case 4:
                result = "SHARE_FROM_EVENT";
                break;

            case 5:
                result = "SHARE_TO_EVENT";
                break;
        }

        return result;
    }

}
