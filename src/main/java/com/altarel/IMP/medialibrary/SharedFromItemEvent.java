/*
 * Item form of the shared-from event: the no-argument constructor sets event type 1, while the
 * four-argument constructor does not set it.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SharedFromItemEvent extends SharedFromEventBase {

    public SharedFromItemEvent()
    {
        super();
        this.setEventType(1);
    }
    
    public SharedFromItemEvent(long id, boolean isFault, @Nullable PropertyMap values, @NonNull PropertySet fetchedPropertyNames)
    {
        super(id, isFault, values, fetchedPropertyNames);
    }

}
