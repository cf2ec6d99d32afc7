package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.medialibrary.sql.DatabaseSchema;
import com.altarel.util.URL;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Represents a basic media object in the unified media library model
 */
public abstract class ManagedEntity {
    /**
     * Change mask indicating that all properties are considered changed
     */
    public static final long DEFAULT_ALL_FLAGS_CHANGE  = -1L;
    public static final long DEFAULT_CHANGE_FLAG = 1L;

    /**
     * Bit mask of the properties set since beginChanges. Each set ORs in the property's flags, and
     * DEFAULT_ALL_FLAGS_CHANGE (-1) marks every property as changed.
     */
    private long mPropertyChanges = 0;

    /**
     * Properties already in mValues while the entity is a fault; reading one of them does not
     * trigger the load. Set to null once the fault has fired.
     */
    private PropertySet mNamesOfPrefetchedProperties;
    /**
     * Never null after construction, because every constructor falls back to an empty PropertyMap.
     * Null values are never stored; setting null removes the key.
     */
    private PropertyMap mValues;

    /**
     * Volatile so the unlocked check in fireFaultIfNeeded sees the false written under LOCK, along
     * with the values merged before it.
     */
    private volatile boolean mIsFault;

    // this is the id of the object. Used to locate the object in the backing store.
    private long mObjectID = 0;
    public static final MediaProperty COLUMN_PRIMARY_KEY = DatabaseSchema.idProperty;

    /**
     * An object ID of 0 means no ID has been assigned; hashCode and the equality checks then fall
     * back to identity or content.
     */
    public static final long UNITIALIZED_OBJECT_ID_VALUE = 0;

    /**
     * values is kept as given. When isFault is true, the remaining values are loaded on first
     * access to a property that is not in prefetchedProperties.
     */
    public ManagedEntity(final long objectId, final boolean isFault, @Nullable final PropertyMap values, @Nullable final PropertySet prefetchedProperties) {
        mObjectID = objectId;
        mValues = (null == values) ? new PropertyMap() : values;
        mNamesOfPrefetchedProperties = prefetchedProperties;
        mIsFault = isFault;
    }

    /**
     * With copy true the entity works on a new PropertyMap built from values; otherwise it shares
     * the caller's map. Entities built this way start with ID 0 and are not faults.
     */
    public ManagedEntity(@Nullable final PropertyMap values, final boolean copy) {
        if (null != values)
            mValues = (copy) ? new PropertyMap(values) : values;
        else
            mValues = new PropertyMap();
    }

    public ManagedEntity(final PropertyMap values) {
        this(values, true);
    }

    public ManagedEntity() {
        this((PropertyMap) null);
    }

    final boolean isFault_UNIT_TEST() {
        return mIsFault;
    }

    @NonNull
    final PropertyMap getPrimitiveValues_UNIT_TEST() { return mValues; }

    @Nullable
    final PropertySet getNamesOfPrefetchedProperties_UNIT_TEST() { return mNamesOfPrefetchedProperties;}

    @NonNull
    private final PropertyMap getPrimitiveValues() {
        // A null property forces the full load, since the caller receives the whole map.
        this.fireFaultIfNeeded(null);

        return mValues;
    }

    @Nullable
    protected final Object getPrimitiveValueForProperty(@NonNull final MediaProperty property) {
        this.fireFaultIfNeeded(property);

        return mValues.get(property);
    }

    /**
     * The fault fires before the write, so the later load cannot overwrite the new value.
     * Prefetched properties skip the load and stay protected because onFireFault skips them.
     */
    private final void setPrimitiveValueForProperty(@NonNull final MediaProperty property, @Nullable final Object value) {
        this.fireFaultIfNeeded(property);

        // The change bit is recorded even when the value is removed or unchanged.
        this.updatePropertyChanges(property);

        if (null != value)
            mValues.put(property, value);
        else
            mValues.remove(property);
    }

    /**
     * Double-checked: once the entity is loaded, the first test returns without taking the lock. A
     * null property always loads.
     */
    protected final void fireFaultIfNeeded(@Nullable final MediaProperty property) {

        if (!mIsFault)
            return;

        // LOCK is static, so fault loads of all entities run one at a time.
        synchronized (LOCK) {

            // Another thread may have fired the fault while this one waited for the lock.
            if (mIsFault) {
                if (null != property) {
                    boolean shouldPropertyGetPrefetched = (null != mNamesOfPrefetchedProperties)
                            && mNamesOfPrefetchedProperties.contains(property);
                    if (!shouldPropertyGetPrefetched)
                        onFireFault();
                } else {
                    onFireFault();
                }
            }
        }
    }

    public void setValueForProperty(final Object value, final MediaProperty property) {
        this.setPrimitiveValueForProperty(property, value);
    }

    public Object getValueForProperty(final MediaProperty property) {
        return this.getPrimitiveValueForProperty(property);
    }

    public PropertyMap getAllProperties() {

        return new PropertyMap(this.getPrimitiveValues());

    }

    public final long getObjectID() {
        return mObjectID;
    }

    /**
     * hashCode derives from the ID, so changing it while the entity is a key in a hash set or map
     * loses it there.
     */
    public final void setObjectID(final long objectID) {
        this.mObjectID = objectID;
    }

    /**
     * Runs under LOCK. Merges stored values into mValues but skips prefetched properties, which
     * may have been set locally without firing the fault. Stored nulls and properties absent from
     * the store leave mValues unchanged.
     */
    private void onFireFault() {

        PropertyMap persistedValues = MediaLibrary.getInstance().getPropertyMap(this);
        PropertySet existingNamesOfPrefetchedProperties = mNamesOfPrefetchedProperties;

        for (MediaProperty property : persistedValues) {
            boolean wasAlreadyInPrefetchedList = (null != existingNamesOfPrefetchedProperties)
                    && existingNamesOfPrefetchedProperties.contains(property);

            if (wasAlreadyInPrefetchedList)
                continue;

            Object value = persistedValues.get(property);

            if (null != value)
                mValues.put(property, value);

        }


        // mIsFault is cleared last so a thread that reads false through the volatile field also
        // sees the merged values.
        mNamesOfPrefetchedProperties = null;
        mIsFault = false;

        // The hook receives the prefetched set that applied before the load, since the field is
        // already null.
        this.onDidFireFault(mValues, existingNamesOfPrefetchedProperties);
    }

    /**
     * Called under LOCK right after a fault fires; does nothing by default.
     */
    void onDidFireFault(@NonNull final PropertyMap fulfillingPropertyMap, @NonNull final PropertySet prefetchedProperties) {

    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(256);
        // getValues fires the fault, so toString may read from the store.
        PropertyMap values = this.getValues();
        String className = this.getClass().getName();
        int hashCode = this.hashCode();
        String keyValuePairSeparator  = ": ";
        builder.append('\n' + className
                + keyValuePairSeparator
                + hashCode
                + " = {");
        for (MediaProperty property : values) {
            Object value = values.get(property);
            builder.append("\n  \t");
            builder.append(property);
            builder.append(keyValuePairSeparator);
            builder.append(value);
        }

        String closeBrace = "}\n";
        return builder.append(closeBrace).toString();
    }

    /**
     * Uses the object ID as hash code once it is assigned, otherwise the default identity hash code.
     */
    @Override
    public final int hashCode() {

        final long objectId = mObjectID;

        // The cast keeps the low 32 bits, e.g. ID 4294967297 (2^32 + 1) hashes to 1.
        return (int) ((0 == objectId) ? super.hashCode() : objectId);
    }

    @Override
    public boolean equals(Object other) {

        if (other == this)
            return true;

        // With stop on first mismatch the result is only 0 or -1.
        long comparison = mediaEntitieBaseEquals(other, true);

        if (comparison == 0)
            return mediaEntityContainedItemEqual(other);

        return false;
    }

    /**
     * Hook for subclasses to compare state kept outside the property map; the default adds no
     * condition.
     */
    public boolean mediaEntityContainedItemEqual(final Object other) {
        return true;
    }

    /**
     * Compares this entity to another based on object id and content values
     *
     * @param other    the other entity to compare to
     * @param stopOnFirstMismatch if true, returns after first mismatched attribute
     * @return 0 if equivalent, -1 if different, otherwise mask of all items that are different
     */
    public final long mediaEntitieBaseEquals(Object other, final boolean stopOnFirstMismatch) {

        if (other == null)
            return -1;

        if (other == this)
            return 0;

        Class<?> myClass = this.getClass();

        // other must be of this entity's runtime class or a subclass of it.
        if (!myClass.isInstance(other))
            return -1;

        ManagedEntity me = (ManagedEntity) other;

        long myObjectID = this.getObjectID();
        long otherObjectID = me.getObjectID();

        // Entities that both have an assigned object ID are different if the IDs differ
        if ((0 != myObjectID) && (0 != otherObjectID) && (myObjectID != otherObjectID))
            return -1;

        // Fires the fault on both entities, so both maps are complete before they are compared.
        return this.contentValuesEquals(me.getPrimitiveValues(), stopOnFirstMismatch);
    }

    /**
     * Compares this entity to another based on object id and content values, skipping the given properties
     *
     * @return 0 if equivalent, -1 if different, otherwise mask of all items that are different
     */
    public final long mediaEntitieBaseEquals(Object other, final Set<MediaProperty> ignoredProperties, final boolean stopOnFirstMismatch) {

        if (other == null)
            return -1;

        Class<?> myClass = this.getClass();

        if (!myClass.isInstance(other))
            return -1;

        ManagedEntity me = (ManagedEntity) other;

        long myObjectID = this.getObjectID();
        long otherObjectID = me.getObjectID();

        // Entities that both have an assigned object ID are different if the IDs differ
        if ((0 != myObjectID) && (0 != otherObjectID) && ( myObjectID != otherObjectID))
            return -1;

        return this.contentValuesEquals(me.getPrimitiveValues(), ignoredProperties, stopOnFirstMismatch);
    }

    /**
     * Order-insensitive: equal sizes plus mutual containsAll, and two null lists are equal.
     * Duplicates are not counted, e.g. [a, a, b] and [a, b, b] compare equal.
     */
    protected final <T> boolean compareTwoLists(List<T> my, List<T> other) {

        if ((my == null) && (other == null))
            return true;

        if ((my == null) && (other != null))
            return false;

        if ((my != null) && (other == null))
            return false;

        if (my.size() != other.size())
            return false;

        if ((!my.containsAll(other)) || !other.containsAll(my))
            return false;

        return true;
    }

    /**
     * Checks if another entity's content values are the same as this one
     * @param otherValues other content values to compare to
     * @param ignoredProperties properties to skip in the comparison, may be null
     * @param stopOnFirstDifference - if true, return immediately after found first difference
     * @return 0 if equivalent, -1 if different, otherwise mask of all items that are different
     */
    protected final long contentValuesEquals(final PropertyMap otherValues, final Set<MediaProperty> ignoredProperties,
                                             final boolean stopOnFirstDifference) {

        long returnValue = 0;
        PropertyMap values = this.getPrimitiveValues();

        if (values == otherValues)
            return 0;

        if (otherValues == null)
            return -1;

        // Only this entity's keys are visited; a property present only in otherValues does not
        // count as a difference.
        for (MediaProperty key : values) {

            if ((null != ignoredProperties) && (ignoredProperties.contains(key)))
                continue;

            Object mine = values.get(key);
            Object other = otherValues.get(key);

            if (!equal(mine, other)) {
                if (stopOnFirstDifference)
                    return -1;
                else {
                    // e.g. differing TITLE (1<<4) and FLAGS (1<<10) give 16 | 1024 = 1040.
                    // Properties that share a flag bit, such as those using 1L, cannot be told
                    // apart in the mask.
                    returnValue |= key.getFlags();
                }
            }
        }

        return returnValue;
    }

    /**
     * Compares this entity's contents values to another based on equality of all its content values
     * @param otherValues other content values to compare to
     * @return 0 if equivalent, -1 if different, otherwise mask of all items that are different
     */
    protected long contentValuesEquals(final PropertyMap otherValues, final boolean stopOnFirstDifference) {
        return contentValuesEquals(otherValues, (Set<MediaProperty>) null, stopOnFirstDifference);
    }

    /**
     * Compares 2 objects, this would be useful for comparing 2 instances per property, as opposed to comparing
     * both instances' PropertyMaps
     */
    protected static boolean equal(Object one,  Object two) {

        // null matches only null. Arrays, such as blob values, fall to Object.equals and match
        // only the same array instance.
        if (one == two)
            return true;

        if (one == null)
            return false;

        return one.equals(two);
    }

    public void prepareForSave() {

    }

    public final PropertyMap getValues() {
        return getPrimitiveValues();
    }

    public void beginChanges() {
        // Starts a fresh change mask; sets made before this call are forgotten.
        mPropertyChanges = 0;
    }

    public void endChanges() {
        // Notifies only if at least one property was set since beginChanges or the mask was set to
        // a nonzero value.
        if (mPropertyChanges != 0) {
            MediaLibraryNotification.notifyChanged(null, java.util.Collections.singletonList(this), null, this, null);
        }
    }

    /**
     * Provides a bit mask of the changes that have been made
     */
    public long getPropertyChanges() {
        return mPropertyChanges;
    }

    void setPropertyChanges(long change) {
        mPropertyChanges = change;
    }

    protected void updatePropertyChanges(final MediaProperty property) {
        // Once the mask is -1 it stays -1 until beginChanges.
        if (mPropertyChanges != DEFAULT_ALL_FLAGS_CHANGE) {
            mPropertyChanges |= property.getFlags();
        }
    }

    /**
     * @return populated URL, or null if not found
     */
    public URL getValueForURLProperty(final MediaProperty property) {

        return (URL) getPrimitiveValueForProperty(property);

    }

    public final boolean hasValueForProperty(final MediaProperty property) {
        // Absent and null are the same here, since null values are removed. Fires the fault unless
        // the property was prefetched.
        return (null != this.getPrimitiveValueForProperty(property));
    }

    protected void setValueForURLProperty(final MediaProperty property, final URL url) {

        setPrimitiveValueForProperty(property, url);

    }

    /**
     * @return the date, or null if not found
     */
    public Date getValueForDateProperty(final MediaProperty property) {
        return (Date) getPrimitiveValueForProperty(property);

    }

    protected void setValueForDateProperty(final MediaProperty property, final Date date) {
        setPrimitiveValueForProperty(property, date);

    }

    /**
     * @return the String, or null if not found
     */
    public String getValueForStringProperty(final MediaProperty property) {

        return (String) getPrimitiveValueForProperty(property);
    }

    protected void setValueForStringProperty(final MediaProperty property, final String value) {
        setPrimitiveValueForProperty(property, value);
    }

    /**
     * @return the long value, or 0 if not found
     */
    public long getValueForLongProperty(final MediaProperty property) {
        // The cast throws ClassCastException when the property holds another type; e.g. a value
        // stored with setValueForIntProperty is an Integer, not a Long.
        Long value = (Long) getPrimitiveValueForProperty(property);

        return (null != value) ? value : 0L;
    }

    /**
     * Store a long property.
     */
    protected void setValueForLongProperty(final MediaProperty property, final long value) {

        // The boxed value is never null, so even 0 is stored and hasValueForProperty then returns
        // true.
        setPrimitiveValueForProperty(property, value);
    }

    /**
     * @return the int value, or 0 if not found
     */
    public int getValueForIntProperty(final MediaProperty property) {

        Integer value = (Integer) getPrimitiveValueForProperty(property);

        return (null != value) ? value : 0;

    }

    protected void setValueForIntProperty(final MediaProperty property, final int value) {

        setPrimitiveValueForProperty(property, value);

    }

    /**
     * @return the float value, or 0 if not found
     */
    public float getValueForFloatProperty(final MediaProperty property) {

        Float value = (Float) getPrimitiveValueForProperty(property);

        return (null != value) ? value : 0f;

    }

    protected void setValueForFloatProperty(final MediaProperty property, final float value) {

        setPrimitiveValueForProperty(property, value);

    }

    /**
     * @return the double value, or 0 if not found
     */
    protected double getValueForDoubleProperty(final MediaProperty property) {

        Double value = (Double) getPrimitiveValueForProperty(property);

        return (null != value) ? value : 0d;

    }

    /**
     * Store a double property.
     */
    protected void setValueForDoubleProperty(final MediaProperty property, final double value) {

        setPrimitiveValueForProperty(property, value);

    }


    /**
     * @return the blob value, or null if not found
     */
    public byte[] getValueForBlobProperty(final MediaProperty property) {

        return (byte[]) getPrimitiveValueForProperty(property);

    }

    protected void setValueForBlobProperty(final MediaProperty property, final byte[] value) {

        setPrimitiveValueForProperty(property, value);

    }

    /**
     * Keeps a date property from moving back in time.
     * @return the given date if it is not older than the stored one, otherwise null
     */
    protected Date doNotMoveBackDate(Date currentValue, final MediaProperty property) {
        // With no stored date, any date passes, and an equal time is kept. E.g. with 1000 ms
        // stored, 999 gives null and 1000 gives 1000. A null return means the date was rejected or
        // the input was null.
        if (currentValue != null) {
            Date oldDate = getValueForDateProperty(property);
            if ((oldDate != null) && (oldDate.getTime() > currentValue.getTime()))
                currentValue = null;
        }
        return currentValue;
    }

    private static final Object LOCK = new Object();
}
