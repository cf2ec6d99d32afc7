/*
 * Share event whose start and end times are the long values of the itemsSharedTo and sharedTo
 * properties, kept through the inherited long property accessors. isValid always returns false.
 * The constructors only forward to ShareEvent.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class SharedToEventBase extends ShareEvent
{
    public final static MediaProperty itemsSharedTo = new MediaProperty("ITEMSHAREDTO", 1);
    public final static MediaProperty sharedTo      = new MediaProperty("SHAREDTO",    1);

    public SharedToEventBase()
    {
        super();
    }
    
    public SharedToEventBase(long id, boolean isFault, @Nullable PropertyMap values, @NonNull PropertySet fetchedPropertyNames)
    {
        super(id, isFault, values, fetchedPropertyNames);
    }

    /**
     * Start time comes from the itemsSharedTo property, written by setItemsSharedTo.
     */
    @Override
    public long getStartTime()
    {
        return getValueForLongProperty(itemsSharedTo);
    }

    public void setItemsSharedTo(long inItemsSharedTo)
    {
        this.setValueForLongProperty(itemsSharedTo, inItemsSharedTo);
    }

    /**
     * End time comes from the sharedTo property, written by setSharedTo.
     */
    @Override
    public long getEndTime()
    {
        return getValueForLongProperty(sharedTo);
    }

    public void setSharedTo(long inSharedTo)
    {
        this.setValueForLongProperty(sharedTo, inSharedTo);
    }

    @Override
    public boolean isValid()
    {
        return false;
    }
}
