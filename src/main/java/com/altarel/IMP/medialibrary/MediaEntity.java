package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Base class for all content entities (items and containers) in the unified media library model.
 */
public abstract class MediaEntity extends ManagedEntity {

    /**
     * The characters that are considered separators between KeyWord searches
     */
    public static final char SEARCH_STRING_KEYWORD_SEPARATOR = ' ';

    /**
     * The share state - unknown
     */
    public static final int SHARE_STATE_UNKNOWN = 0;
    /**
     * The share state - mine
     */
    public static final int SHARE_STATE_MINE = 1;
    /**
     * The share state - to others
     */
    public static final int SHARE_STATE_BY_ME = 2;
    /**
     * The share state - from others
     */
    public static final int SHARE_STATE_TO_ME = 4;

    /**
     * Share states are single bits so they can be combined; SHARE_STATE_ANY (0xff) covers every
     * bit up to 128.
     */
    public static final int SHARE_STATE_TO_ME_AS_ROOT = 8;
    /**
     * The share state - public
     */
    public static final int SHARE_STATE_PUBLIC = 16;

    /**
     * The share state - all - for predicate building when load items by me and to me
     */
    public static final int SHARE_STATE_ANY = 0xff;

    /**
     * Share duration limit meaning that the duration is not restricted.
     * Any value greater than zero represents the restricted duration.
     */
    public static final int SHARE_DURATION_NOT_RESTRICTED = 0;

    /**
     * Flags - the item is favorited
     */
    public static final int FLAGS_BOOKMARKED = (1 << 0); // 1
    /**
     * Flags - the item is new
     */
    public static final int FLAGS_NEW = (1 << 1); // 2
    /**
     * Flags - the item is not ready in the cloud
     */
    @SuppressWarnings("unused")
    public static final int FLAGS_NOT_READY_IN_CLOUD = (1 << 2); // 4

    /**
     * Flags - the item was automatically inserted into the library (as opposed to user created)
     */
    public static final int FLAGS_WAS_AUTO_INSERTED = (1 << 3); // 8
    /**
     * Flags - the item is the default item in it's container
     */
    public static final int FLAGS_DEFAULT_ITEM = (1 << 5); // 32
    /**
     * Flags - the item's title was automatically generated, based on date
     */
    public static final int FLAGS_AUTO_GENERATED_DATE_TITLE = (1 << 6); // 64
    /**
     * Flags - item title is auto generated, based on location
     */
    public static final int FLAGS_AUTO_GENERATED_LOCATION_TITLE = (1 << 7);
    /**
     * Flags - item title is auto generated, based on date + location
     */
    public static final int FLAGS_AUTO_GENERATED_TITLE = FLAGS_AUTO_GENERATED_LOCATION_TITLE | FLAGS_AUTO_GENERATED_DATE_TITLE; // 192
    /**
     * Flags - the item is a screenshot or app that produced an image
     */
    public static final int FLAGS_SCREENSHOT = (1 << 8); // 256
    /**
     * Flags - the item's title is set to remain unedited by user
     */
    public static final int FLAGS_TITLE_UNEDITABLE = (1 << 9); // 512
    /**
     * Flags - the item is part of a location trip (or home/away) grouping
     */
    public static final int FLAGS_GROUP_TRIP = (1 << 11); // 2048
    /**
     * Flags - the item is part of an away time grouping
     */
    public static final int FLAGS_GROUP_AWAY_FROM_HOME = (1 << 10); // 1024
    /**
     * Flags - the item is part of a premium grouping
     */
    public static final int FLAGS_GROUP_PREMIUM = (1 << 16); // 65536

    /**
     * Flags are single bits of the int stored in PROPERTY_FLAGS. FLAGS_AUTO_GENERATED_TITLE spans
     * two bits, so a nonzero AND with it means either one is set. FLAGS_ANY is 0xffffffff, which
     * is -1 as an int.
     */
    public static final int FLAGS_GROUP_FLASHBACK = (1 << 24); // 16777216
    /**
     * Flags - the item has Feature Extraction analysis performed
     */
    public static final int FLAGS_ANALYSED = (1 << 12); // 4096
    /**
     * Flags - the item contains edits
     */
    public static final int FLAGS_EDITED = (1 << 13); // 8192
    /**
     * Flags - the item is featured
     */
    public static final int FLAGS_FEATURED = (1 << 15); // 32768
    /**
     * Flags - the item is premium
     */
    public static final int FLAGS_PREMIUM = (1 << 14); // 16384
    /**
     * Flags - the item has faces recognized
     */
    public static final int FLAGS_FACES = (1 << 17); // 131072
    /**
     * Flags - the item is a local structure marker
     */
    public static final int FLAGS_ITEM_LOCAL_TRANSIENT = (1 << 18); // 262144
    /**
     * Flags - the item is marked as hidden
     */
    public static final int FLAGS_HIDDEN = (1 << 19); // 524288
    /**
     * Flags - the item is marked as notified
     */
    public static final int FLAGS_NOTIFIED = (1 << 20); // 1048576

    /**
     * Flags - the item is a zero rated photo
     */
    public static final int FLAGS_ZERO_RATED = (1 << 21); // 2097152

    /**
     * Flags - the item is a temporary fuzzy image using for face grouping medial library scan
     */
    public static final int FLAGS_FUZZY_CANDIDATE = (1 << 22); // 4194304

    /**
     * Flags - the item is a preview of a share that is pending and has yet to be started.
     */
    public static final int FLAGS_PREVIEW = (1 << 23); // 8388608

    /**
     * Flags - any
     */
    public static final int FLAGS_ANY = 0xffffffff;

    /*
     * ------------ PROPERTIES
     */



    /**
     * The globally persistent ID
     */
    public static final MediaProperty PROPERTY_GLOBAL_PERSISTENT_ID = new MediaProperty("GLOBALPERSISTENTID",
                                                                                        1L << 2);

    /**
     * The locally persistent ID
     */
    public static final MediaProperty PROPERTY_PERSISTENT_ID = new MediaProperty("PERSISTENTID", 1L << 3);

    /**
     * The title of the media bookmark
     */
    public static final MediaProperty PROPERTY_TITLE = new MediaProperty("TITLE", 1L << 4);

    /**
     * The device (HOST) holding the media item
     */
    public static final MediaProperty PROPERTY_DEVICE_ID = new MediaProperty("DEVICEID", 1L << 5);

    /**
     * Last modification date
     */
    public static final MediaProperty PROPERTY_LAST_MODIFICATION_DATE = new MediaProperty(
                                                                                          "LASTMODIFICATIONDATE",
                                                                                          1L << 6);

    /**
     * Library insertion date
     */
    public static final MediaProperty PROPERTY_LIBRARY_INSERTION_DATE = new MediaProperty(
                                                                                          "LIBRARYINSERTIONDATE",
                                                                                          1L << 7);

    /**
     * The description of the media bookmark
     */
    public static final MediaProperty PROPERTY_DESCRIPTION = new MediaProperty("DESCRIPTION", 1L << 8);

    /**
     * The share state (when appropriate)
     */
    public static final MediaProperty PROPERTY_SHARE_STATE = new MediaProperty("SHARESTATE", 1L << 9);

    /**
     * The flags
     */
    public static final MediaProperty PROPERTY_FLAGS = new MediaProperty("FLAGS", 1L << 10);


    /**
     * The title normalized for searching
     */
    public final static MediaProperty PROPERTY_TITLE_NORMALIZED = new MediaProperty("TITLE_NORMALIZED", 1L);

    /**
     * The name of the location (the actual place name)
     */
    public final static MediaProperty PROPERTY_LOCATION_NAME = new MediaProperty("LOCATION_NAME", 1L << 11);

    /**
     * The name of the location city
     */
    public final static MediaProperty PROPERTY_LOCATION_CITY = new MediaProperty("CITY", 1L);

    /**
     * The name of the location region
     */
    public final static MediaProperty PROPERTY_LOCATION_REGION = new MediaProperty("REGION", 1L);

    /**
     * The name of the location country
     */
    public final static MediaProperty PROPERTY_LOCATION_COUNTRY = new MediaProperty("COUNTRY", 1L);

    /**
     * The date of this entity's release
     */
    public final static MediaProperty PROPERTY_RELEASE_DATE = new MediaProperty("RELEASEDATE", 1L << 12);

    /**
     * The globally persistent ID of the owner of the album/share
     */
    public final static MediaProperty PROPERTY_OWNERID = new MediaProperty("OWNERID", 1L << 1);

    private static final String TAG = "RP-MediaLibrary";


    /**
     * The participant lists and the conversation event live outside the property map. They are not
     * compared by the equality checks, not tracked in the change mask and not loaded by a fault.
     */
    private List<ShareParticipant> mSharedToParticipant = null;
    private List<ShareParticipant> mSharedFromParticipant = null;
    private ShareEvent mConversationEvent = null;


    /**
     * fetchedPropertyNames lists the properties already present in values while isFault is true.
     */
    public MediaEntity(final long objectID, boolean isFault, @Nullable final PropertyMap values, @NonNull final PropertySet fetchedPropertyNames) {
        super(objectID, isFault, values, fetchedPropertyNames);
    }

    /**
     * With copy false the entity shares the caller's map.
     */
    public MediaEntity(final PropertyMap values, boolean copy) {
        super(values, copy);
    }

    /**
     * Copies the given map by default.
     */
    public MediaEntity(final PropertyMap values) {
        this(values, true);
    }

    public MediaEntity() {
        this((PropertyMap) null);
    }


    /**
     * Get the globally persistent ID
     * @return the globally persistent ID
     */
    public String getGlobalPersistentID() {
        return getValueForStringProperty(PROPERTY_GLOBAL_PERSISTENT_ID);
    }
    /**
     * Set the globally persistent ID
     * @param globalID - the globally persistent ID
     */
    public void setGlobalPersistentID(String globalID) {
        // The ID is written to the verbose log before it is stored.
        Logger.logVerbose(TAG, "setGlobalPersistentID: " + globalID);
        setValueForStringProperty(PROPERTY_GLOBAL_PERSISTENT_ID, globalID);
    }

    /**
     * Get the locally persistent ID
     * @return the locally persistent ID
     */
    public String getPersistentID() {
        return getValueForStringProperty(PROPERTY_PERSISTENT_ID);
    }

    /**
     * Set the locally persistent ID
     * @param persistentID - the locally persistent ID
     */
    public void setPersistentID(String persistentID) {
        setValueForStringProperty(PROPERTY_PERSISTENT_ID, persistentID);
    }

    /**
     * Get the title
     * @return the title
     */
    public String getTitle()
    {
        return getValueForStringProperty(PROPERTY_TITLE);
    }

    /**
     * Set the title
     * @param title - the title
     */
    public void setTitle(String title)
    {
        setValueForStringProperty(PROPERTY_TITLE, title);
    }

    /**
     * Gets the fully augmented item title. Sub classes can augment the title accordingly
     * @return the augmented title
     */
    public String getAugmentedTitle(){
        return getTitle();
    }

    /**
     * Get the device ID
     * @return the device ID
     */
    public String getDeviceID()
    {
        return getValueForStringProperty(PROPERTY_DEVICE_ID);
    }

    /**
     * Set the device ID
     * @param deviceID - the device ID
     */
    public void setDeviceID(String deviceID)
    {
        setValueForStringProperty(PROPERTY_DEVICE_ID, deviceID);
    }

    /**
     * Get the last modification date
     * @return the last modification date
     */
    public Date getLastModificationDate() {
        return (Date)getValueForDateProperty(PROPERTY_LAST_MODIFICATION_DATE);
    }

    /**
     * Set the last modification date
     */
    public void setLastModificationDate(Date date)
    {
        //There are cases when we need to set the lastModificationDate to null
        //In other cases, we do not want to update the lastModificationDate if it is older than the existing one
        if (date != null) {
            // A non-null date is stored only if it is not older than the current value. An equal
            // date is stored again and marks the property changed. Reading the current value can
            // fire the fault.
            Date dateToSet = doNotMoveBackDate(date, PROPERTY_LAST_MODIFICATION_DATE);
            if (dateToSet != null)
                setValueForDateProperty(PROPERTY_LAST_MODIFICATION_DATE, date);

        } else {
            // null always clears the date, bypassing the no-moving-back rule.
            setValueForDateProperty(PROPERTY_LAST_MODIFICATION_DATE, date);
        }
    }

    /**
     * Get the date the item was inserted into the library
     * @return the date the item was inserted into the library
     */
    public Date getLibraryInsertionDate()
    {
        return (Date)getValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE);
    }

    /**
     * Set the date the item was inserted into the library
     */
    public void setLibraryInsertionDate(Date date)
    {
        if (date != null) {
            // Same rule as the modification date: never moved back, but null clears it.
            Date dateToSet = doNotMoveBackDate(date, PROPERTY_LIBRARY_INSERTION_DATE);
            if (dateToSet != null)
                setValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE, date);
        } else {
            setValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE, date);
        }
    }

    /*
     * Get the entity release date.
     */
    public Date getReleaseDate() {
        return (Date)getValueForDateProperty(PROPERTY_RELEASE_DATE);
    }

    /*
     * Set the entity release date.
     */
    public void setReleaseDate(Date date) {
        // Unlike the modification and insertion dates, the release date may move back.
        setValueForDateProperty(PROPERTY_RELEASE_DATE, date);
    }

    /**
     * Get the description
     * @return the description
     */
    public String getDescription()
    {
        return getValueForStringProperty(PROPERTY_DESCRIPTION);
    }

    /**
     * Set the description
     * @param description - the description
     */
    public void setDescription(String description)
    {
        setValueForStringProperty(PROPERTY_DESCRIPTION, description);
    }

    /**
     * Get the share state
     * @return the share state, one of the SHARE_STATE_ values
     */
    public int getShareState() {
        // An unset state reads as 0, which is SHARE_STATE_UNKNOWN.
        return getValueForIntProperty(PROPERTY_SHARE_STATE);
    }

    /**
     * Set the share state
     * @param shareState - the share state, one of the SHARE_STATE_ values
     */
    public void setShareState(int shareState) {
        setValueForIntProperty(PROPERTY_SHARE_STATE, shareState);
    }

    /**
     * Get the flags
     *
     * @return the flags
     */
    public int getFlags()
    {
        // Unset reads as 0, so no flag appears set.
        return getValueForIntProperty(PROPERTY_FLAGS);
    }

    /**
     * Set the flags
     * @param flags - the flags (combination FLAGS_A, FLAGS_B, ... )
     */
    public void setFlags(int flags) {
        // Replaces the whole mask; the single-flag setters read it first to change one bit.
        setValueForIntProperty(PROPERTY_FLAGS, flags);
    }

    /**
     * Get the device.
     *
     * @return the device, or NULL if unknown.
     */
    public Device getDevice() {

        String deviceID = this.getDeviceID();
        DeviceManager manager = DeviceManager.getInstance();

        return manager.findByName(deviceID);
    }

    /**
     * Get the device type.
     *
     * @return the device type, or 0 if unknown.
     */
    public int getDeviceTypeMask() {

        Device device = this.getDevice();

        // The device's ID serves as the type mask; 0 when no device matches the stored device ID.
        return (null != device) ? device.getId() : 0;
    }

    /**
     * Check if the media item is new, based on its conversation event
     * @return True if the item is new, False otherwise
     */
    public boolean isNew()
    {
        ShareEvent shareEvent = this.getConversationEvent();
        // Based only on the conversation event; FLAGS_NEW is not read here. Requires a valid event
        // whose flag is not set.
        return shareEvent != null && shareEvent.isValid() && !shareEvent.isFlagSet();
    }

    /**
     * Check if the media item is default item
     * @return True if the item is default item in a container, false otherwise
     */
    public final boolean isDefaultItem()
    {
        final int mask = FLAGS_DEFAULT_ITEM;
        return ((getFlags() & mask) != 0);
    }

    /**
     * Checks if the item is created as a preview
     * @return True if the item is a preview, false otherwise
     */
    public final boolean isPreview() {
        return ((getFlags() & FLAGS_PREVIEW) != 0);
    }

    /**
     * Set whether or not the item is considered a preview
     * @param isPreview set to true to consider the item a preview, otherwise false
     */
    public final void setIsPreview(boolean isPreview) {
        // Rewrites the whole mask, e.g. 33 (bookmarked and default item) becomes 33 | 8388608 =
        // 8388641, and clearing returns it to 33.
        setFlags(isPreview ? (getFlags() | FLAGS_PREVIEW) : (getFlags() & ~FLAGS_PREVIEW));
    }

    /**
     * Check if the media item is playable
     * @return True if the item is playable, false otherwise
     */
    public boolean isPlayable()
    {
        return false;
    }

    public List<ShareParticipant> getSharedFromParticipants() {
        // Created on first read, so this never returns null. A null passed to the setter is
        // replaced by a new empty list on the next read.
        if (this.mSharedFromParticipant == null)
            mSharedFromParticipant = new ArrayList<ShareParticipant>(1);

        return mSharedFromParticipant;

    }

    public void setSharedFromParticipants(List<ShareParticipant> sharedFrom) {
        mSharedFromParticipant = sharedFrom;
    }

    public List<ShareParticipant> getSharedToParticipants() {
        // Same lazy creation as the shared-from list.
        if (this.mSharedToParticipant == null)
            mSharedToParticipant = new ArrayList<ShareParticipant>(1);

        return mSharedToParticipant;
    }

    public void setSharedToParticipants(List<ShareParticipant> sharedTo) {
        mSharedToParticipant = sharedTo;
    }

    public ShareEvent getConversationEvent() {
        return mConversationEvent;
    }

    public void setConversationEvent(ShareEvent conversationEvent) {
        mConversationEvent = conversationEvent;
    }

    /**
     * The date this item was shared
     *
     * @return the date this item was shared, or null if not known
     */
    public Date getShareDate()
    {
        ShareEvent shareEvent = getConversationEvent();
        return shareEvent != null ? shareEvent.getShareDate() : null;
    }


    public boolean isDynamicGroup() {
        return false;
    }

    /**
     * Set the location name
     *
     * @param locationName - the location name
     */
    public void setLocationName(String locationName) {

        setValueForStringProperty(PROPERTY_LOCATION_NAME, locationName);

        // The location name affects searching, so clear the normalized title.
        this.resetSearchFlag();
    }

    /**
     * Get the location name
     *
     * @return the location name
     */
    public String getLocationName() {
        // The base version returns an empty string and does not read PROPERTY_LOCATION_NAME.
        return "";
    }

    /**
     * Get the location city
     *
     * @return the location city
     */
    public String getLocationCity() {
        return "";
    }

    /**
     * Get the location region
     *
     * @return the location region
     */
    public String getLocationRegion() {
        return "";
    }

    /**
     * Get the location country
     *
     * @return the location country
     */
    public String getLocationCountry() {
        return "";
    }

    /**
     * Set the globally persistent ID of the media entity owner.
     *
     * @param ownerID - the globally persistent ID of the media entity owner
     */
    public void setOwnerID(final String ownerID) {

        setValueForStringProperty(PROPERTY_OWNERID, ownerID);

    }

    /**
     * Get the globally persistent ID of the media entity owner.
     *
     * @return the globally persistent ID of the media entity owner
     */
    public String getOwnerID() {

        return getValueForStringProperty(PROPERTY_OWNERID);

    }

    /**
     * Check if the media item is hidden.
     * @return True if the item is marked as hidden, False otherwise
     */
    public boolean isHidden()
    {
        final int mask = FLAGS_HIDDEN;

        return ((getFlags() & mask) != 0);
    }

    public boolean isSavedStory() {
        return false;
    }

    public boolean isVideoStory() {
        return false;
    }

    public boolean isStory() {
        return false;
    }

    /*
     * Default implementation. Can be overidden.
     * Clears the normalized title used for searching.
     */
    protected void resetSearchFlag() {

        final MediaProperty titleNormalizedProperty = MediaEntity.PROPERTY_TITLE_NORMALIZED;
        // null removes the normalized title and marks the change mask with its flag 1L, a bit
        // shared with the city, region and country properties.
        this.setValueForStringProperty(titleNormalizedProperty, null);

    }

    /**
     * Set whether the item is hidden
     *
     * @param isHidden - True if the item is marked as hidden, False otherwise
     */
    public void setHidden( boolean isHidden)
    {
        final int mask = FLAGS_HIDDEN;
        int flags = getFlags();
        // e.g. flags 524289 (hidden and bookmarked) become 1 when unhidden; all other bits stay.
        setFlags( (isHidden)? flags | mask : flags &~ mask);
    }

    /*
     * Default implementation. Can be overidden.
     * Indicates whether or not this item was edited or not.
     */
    public boolean isEdited() {
        return ((getFlags() & FLAGS_EDITED) != 0);
    }



    /*
     * Entity type checks
     */
    public boolean isAlbum() {
        // Every type check returns false at this level.
        return false;
    }

    public boolean isAudio() {
        return false;
    }


    public boolean isCuratedVideoStory() {
        return false;
    }

    public boolean isExternal() {
        return false;
    }

    public boolean isRealTimesVideo() {
        return false;
    }

    public boolean isStickeredPhoto() {
        return false;
    }

    public boolean isVideo() {
        return false;
    }

    public boolean isVirtual() {
        return false;
    }

    public boolean isSuggestedStory() {
        return false;
    }

    public boolean isCustomAction() {
        return false;
    }

    public boolean isEventGroup() {
        return false;
    }

    public boolean isPhotoCollageImage() {
        return false;
    }

    public boolean isPhotoCollage() {
        return false;
    }

    public boolean isPhoto() {
        return false;
    }

    public double getShareDurationLimit() {
        // SHARE_DURATION_NOT_RESTRICTED widened to 0.0; any value above zero is a restricted
        // duration.
        return SHARE_DURATION_NOT_RESTRICTED;
    }

    public String getRelatedShareID() {
        ShareEvent shareEvent = getConversationEvent();
        // null when there is no conversation event.
        return (shareEvent != null) ? shareEvent.getEventId() : null;
    }

    /**
     * Creates a new ShareByMe instance.
     *
     * @return A new instance of ShareByMe or null if the media entity type does not support sharing.
     */
    public abstract ShareEvent createNewShareByMeEvent();

    /**
     * Creates a new ShareToMe instance.
     *
     * @return A new instance of ShareToMe or null if the media entity type does not support sharing.
     */
    public abstract ShareEvent createNewShareToMeEvent();
}
