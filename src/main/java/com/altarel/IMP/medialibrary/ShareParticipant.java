/*
 * Represents a person taking part in a share as a media entity. Its email, names, ids, status and
 * dates live in the inherited property store and are read and written through typed property
 * accessors. Next to those properties it keeps two in-memory lists of related entities, one for
 * the shared-from direction and one for the shared-to direction, and every constructor creates
 * both lists empty. Several inherited entity features are overridden as no-ops or fixed values.
 * Equality adds the two lists to the inherited comparison, and content comparison skips four
 * bookkeeping properties.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class ShareParticipant extends MediaEntity {

    /**
     * Entities in the shared-from direction; the copy constructor puts its target entity here. The
     * getter returns this same list, so changes callers make to it are seen by equals.
     */
    private List<MediaEntity> sharedFromEntities;
    /**
     * Entities in the shared-to direction, filled only through addSharedToEntity or by callers
     * changing the list returned from getSharedToEntities.
     */
    private List<MediaEntity> sharedToEntities;

    /**
     * Property keys read and written by the typed getters and setters below; each pairs a stored
     * name with a long value handed to MediaProperty.
     */
    public static final MediaProperty PROPERTY_SHARE_ID_TYPE = new MediaProperty("SHAREIDTYPE", 1L << 53);
    public static final MediaProperty PROPERTY_STATUS = new MediaProperty("STATUS", 1L << 54);
    public static final MediaProperty PROPERTY_LAST_SHARED_FROM_DATE = new MediaProperty("LASTSHAREDFROMDATE", 1L << 55);
    public static final MediaProperty PROPERTY_LAST_SHARED_TO_DATE = new MediaProperty("LASTSHAREDTODATE", 1L << 56);
    public static final MediaProperty PROPERTY_EMAIL = new MediaProperty("EMAIL", 1L << 57);
    public static final MediaProperty PROPERTY_FIRST_NAME = new MediaProperty("FIRSTNAME", 1L << 58);
    public static final MediaProperty PROPERTY_IMAGE_URL = new MediaProperty("IMAGEURL", 1L << 0);
    public static final MediaProperty PROPERTY_LAST_NAME = new MediaProperty("LASTNAME", 1L << 59);
    public static final MediaProperty PROPERTY_SHARED_ID = new MediaProperty("SHAREDID", 1L << 60);
    public static final MediaProperty PROPERTY_USER_ID = new MediaProperty("USERID", 1L << 61);
    public static final MediaProperty PROPERTY_MDN = new MediaProperty("MDN", 1L << 62);
    public static final MediaProperty PROPERTY_AUTH_MODE = new MediaProperty("AUTHMODE", 1L);
    public static final MediaProperty PROPERTY_SOURCES = new MediaProperty("SOURCES", 1L);

    public static final MediaProperty PROPERTY_ITEMS_SHARED_FROM = new MediaProperty("ITEMSSHAREDFROM", 1L);
    public static final MediaProperty PROPERTY_SHARED_FROM = new MediaProperty("SHAREDFROM", 1L);


    public static final MediaProperty PROPERTY_ITEM_SHARED_TO = new MediaProperty("ITEMSHAREDTO", 1L);
    public static final MediaProperty PROPERTY_SHARED_TO = new MediaProperty("SHAREDTO", 1L);

    /**
     * MediaEntity handles the id, fault flag, optional property map and required property set;
     * only the two relation lists are created here.
     */
    public ShareParticipant(long itemID, boolean isFault, @Nullable PropertyMap propertyMap, @NonNull PropertySet propertySet) {
        super(itemID, isFault, propertyMap, propertySet);
        sharedFromEntities = new ArrayList<>();
        sharedToEntities = new ArrayList<>();
    }

    /**
     * Builds a new participant from another one. It copies the last shared-to date, shared id,
     * modification date, email, status, share date and owner, and records toEntity as the only
     * shared-from entity. First and last name, user id, mdn and the shared-to list are not carried
     * over.
     */
    public ShareParticipant(ShareParticipant from, MediaEntity toEntity) {
        // The no-arg constructor must run first so the relation lists exist before
        // addSharedFromEntity is called below.
        this();
        setLastSharedToDate(from.getLastSharedToDate());
        setSharedId(from.getSharedId());
        setLastModificationDate(from.getLastModificationDate());
        setEmail(from.getEmail());
        setStatus(from.getStatus());

        // The share date is stored under a ShareEvent key, so it is moved as a raw object through
        // the generic property calls instead of a typed accessor.
        Object shareDate = from.getValueForProperty(ShareEvent.SHAREDATE);
        setValueForProperty(shareDate, ShareEvent.SHAREDATE);

        addSharedFromEntity(toEntity);

        setOwnerID(from.getOwnerID());
    }

    /**
     * Builds from an existing property map through MediaEntity and starts both relation lists
     * empty.
     */
    public ShareParticipant(PropertyMap propertyMap) {
        super(propertyMap);
        sharedFromEntities = new ArrayList<>();
        sharedToEntities = new ArrayList<>();
    }

    /**
     * Same as the map constructor, with the copy flag passed straight to MediaEntity.
     */
    public ShareParticipant(PropertyMap propertyMap, boolean copy) {
        super(propertyMap, copy);
        sharedFromEntities = new ArrayList<>();
        sharedToEntities = new ArrayList<>();
    }

    public ShareParticipant() {
        super();
        sharedFromEntities = new ArrayList<>();
        sharedToEntities = new ArrayList<>();
    }

    public String getEmail() {
        return getValueForStringProperty(PROPERTY_EMAIL);
    }

    public void setEmail(String email) {
        setValueForStringProperty(PROPERTY_EMAIL, email);
    }

    public int getShareIdType() {
        return getValueForIntProperty(PROPERTY_SHARE_ID_TYPE);
    }

    public void setShareIdType(int shareIdType) {
        setValueForIntProperty(PROPERTY_SHARE_ID_TYPE, shareIdType);
    }

    public String getSharedId() {
        return getValueForStringProperty(PROPERTY_SHARED_ID);
    }

    public void setSharedId(String sharedId) {
        setValueForStringProperty(PROPERTY_SHARED_ID, sharedId);
    }

    public void setLastSharedToDate(Date sharedToDate) {
        setValueForDateProperty(PROPERTY_LAST_SHARED_TO_DATE, sharedToDate);
    }

    public Date getLastSharedToDate() {
        return getValueForDateProperty(PROPERTY_LAST_SHARED_TO_DATE);
    }

    public Date getLastSharedFromDate() {
        return getValueForDateProperty(PROPERTY_LAST_SHARED_FROM_DATE);
    }

    public String getFirstName() {
        return getValueForStringProperty(PROPERTY_FIRST_NAME);
    }

    public void setFirstName(String firstName) {
        setValueForStringProperty(PROPERTY_FIRST_NAME, firstName);
    }

    public String getLastName() {
        return getValueForStringProperty(PROPERTY_LAST_NAME);
    }

    public void setLastName(String lastName) {
        setValueForStringProperty(PROPERTY_LAST_NAME, lastName);
    }

    public String getUserId() {
        return getValueForStringProperty(PROPERTY_USER_ID);
    }

    public void setUserId(String userId) {
        setValueForStringProperty(PROPERTY_USER_ID, userId);
    }

    public String getMdn() {
        return getValueForStringProperty(PROPERTY_MDN);
    }

    public void setMdn(String mdn) {
        setValueForStringProperty(PROPERTY_MDN, mdn);
    }

    public int getStatus() {
        return getValueForIntProperty(PROPERTY_STATUS);
    }

    public void setStatus(int status) {
        setValueForIntProperty(PROPERTY_STATUS, status);
    }

    public int getAuthMode() {
        return getValueForIntProperty(PROPERTY_AUTH_MODE);
    }

    public void setAuthMode(int authmode) {
        setValueForIntProperty(PROPERTY_AUTH_MODE, authmode);
    }

    public int getSources() {
        return getValueForIntProperty(PROPERTY_SOURCES);
    }

    public void setSources(int sources) {
        setValueForIntProperty(PROPERTY_SOURCES, sources);
    }

    /**
     * Returns the live list rather than a copy, so adding to it changes this participant and the
     * result of equals.
     */
    public List<MediaEntity> getSharedFromEntities() {
        return sharedFromEntities;
    }

    public List<MediaEntity> getSharedToEntities() {
        return sharedToEntities;
    }

    /**
     * Appends without checking for null or duplicates, so an entity added twice appears twice and
     * counts twice in equals.
     */
    public void addSharedToEntity(MediaEntity entity) {
        sharedToEntities.add(entity);
    }

    public void addSharedFromEntity(MediaEntity entity) {
        sharedFromEntities.add(entity);
    }

    /**
     * Participants carry no release date: the getter reports null and the setter ignores its
     * argument.
     */
    @Override
    public Date getReleaseDate()
    {
        return null;
    }

    @Override
    public void setReleaseDate(Date date)
    {

    }

    /**
     * Share state is fixed at 0 here, and setShareState discards its argument.
     */
    @Override
    public int getShareState()
    {
        return 0;
    }

    @Override
    public void setShareState(int state)
    {

    }

    /**
     * Flags are likewise fixed at 0, and setFlags discards its argument.
     */
    @Override
    public int getFlags()
    {
        return 0;
    }

    @Override
    public void setFlags(int flag)
    {

    }

    /**
     * Equal only when the inherited comparison passes and both relation lists match element by
     * element in the same order, using each entity's own equals. Two participants whose lists hold
     * the same entities in different orders are therefore not equal.
     */
    @Override
    public boolean equals(Object object)
    {
        if(super.equals(object) == false)
            return false;

        ShareParticipant otherShareParticipant = (ShareParticipant) object;
        List<MediaEntity> entityList1 = getSharedFromEntities();
        List<MediaEntity> entityList2 = otherShareParticipant.getSharedFromEntities();

        if(getSharedToEntities().equals(otherShareParticipant.getSharedToEntities()) && entityList1.equals(entityList2))
        {
            return true;
        }
        return false;
    }

    /**
     * Compares stored values against propertyMap while skipping the modification date, library
     * insertion date, share note and event id. Two participants that differ only in those four
     * properties therefore compare as equal in content; the long result and the
     * stop-on-first-difference behaviour come from the three-argument overload.
     */
    @Override
    protected long contentValuesEquals(PropertyMap propertyMap, boolean stopOnFirstDifference)
    {
        // excluded properties
        HashSet<MediaProperty> excludedProperties = new HashSet<MediaProperty>(2);

        // ignore last modification date
        excludedProperties.add(PROPERTY_LAST_MODIFICATION_DATE);

        // ignore insertion date
        excludedProperties.add(PROPERTY_LIBRARY_INSERTION_DATE);

        // ignore shareNote
        excludedProperties.add(ShareEvent.SHARENOTE);

        // ignore eventId
        excludedProperties.add(ShareEvent.EVENTID);

        // get content value equality
        return contentValuesEquals(propertyMap, excludedProperties, stopOnFirstDifference);
    }

    /**
     * Participants do not produce share events: both factory methods return null, so callers must
     * handle a null result.
     */
    @Override
    public ShareEvent createNewShareByMeEvent()
    {
        return null;
    }

    @Override
    public ShareEvent createNewShareToMeEvent()
    {
        return null;
    }
}
