/*
 * Group form of the shared-from event: the no-argument constructor sets event type 2, while the
 * four-argument constructor does not set it.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SharedFromGroupEvent extends SharedFromEventBase {

    public SharedFromGroupEvent()
    {
        super();

        this.setEventType(2);
    }

    public SharedFromGroupEvent(long id, boolean isFault, @Nullable PropertyMap values, @NonNull PropertySet fetchedPropertyNames)
    {
        super(id, isFault, values, fetchedPropertyNames);
    }
}
