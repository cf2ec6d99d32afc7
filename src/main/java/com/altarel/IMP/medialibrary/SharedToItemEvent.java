/*
 * Item form of the shared-to event: the no-argument constructor sets event type 1, and the
 * four-argument constructor leaves the event type unset.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SharedToItemEvent extends SharedToEventBase {

    public SharedToItemEvent()
    {
        super();

        this.setEventType(1);
    }
    
    public SharedToItemEvent(long id, boolean isFault, @Nullable PropertyMap values, @NonNull PropertySet fetchedPropertyNames)
    {
        super(id, isFault, values, fetchedPropertyNames);
    }
}
