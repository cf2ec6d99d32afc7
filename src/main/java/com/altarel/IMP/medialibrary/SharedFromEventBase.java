/*
 * Share event whose start and end times are the long values of two properties, "items shared from"
 * and "shared from", read and written through the inherited long property accessors. isValid
 * always returns true. The no-argument constructor builds a fresh event, while the four-argument
 * one passes stored id, fault flag and values up to ShareEvent.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class SharedFromEventBase extends ShareEvent
{
    public final static MediaProperty itemsSharedFrom = new MediaProperty("ITEMSSHAREDFROM", 1);
    public final static MediaProperty sharedFrom      = new MediaProperty("SHAREDFROM",     1);

    public SharedFromEventBase()
    {
        super();
    }
    
    public SharedFromEventBase(long id, boolean isFault, @Nullable PropertyMap values, @NonNull PropertySet fetchedPropertyNames)
    {
        super(id, isFault, values, fetchedPropertyNames);
    }
    
    /**
     * Start time comes from the itemsSharedFrom property, so setItemsSharedFrom sets what this
     * returns.
     */
    @Override
    public long getStartTime()
    {
        return getValueForLongProperty(itemsSharedFrom);
    }

    public void setItemsSharedFrom(long inItemsSharedFrom)
    {
        this.setValueForLongProperty(itemsSharedFrom, inItemsSharedFrom);
    }

    /**
     * End time comes from the sharedFrom property, written by setSharedFrom.
     */
    @Override
    public long getEndTime()
    {
        return getValueForLongProperty(sharedFrom);
    }

    public void setSharedFrom(long inSharedFrom)
    {
        this.setValueForLongProperty(sharedFrom, inSharedFrom);
    }

    @Override
    public boolean isValid()
    {
        return true;
    }
}
