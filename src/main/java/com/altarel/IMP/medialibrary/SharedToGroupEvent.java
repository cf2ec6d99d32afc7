/*
 * Group form of the shared-to event: the no-argument constructor sets event type 2, and the
 * four-argument constructor leaves the event type unset.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SharedToGroupEvent extends SharedToEventBase {

    public SharedToGroupEvent()
    {
        super();
        this.setEventType(2);
    }
    
    public SharedToGroupEvent(long id, boolean isFault, @Nullable PropertyMap values, @NonNull PropertySet fetchedPropertyNames)
    {
        super(id, isFault, values, fetchedPropertyNames);
    }
}
