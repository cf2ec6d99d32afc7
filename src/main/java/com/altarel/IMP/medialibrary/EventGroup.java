/*
 * Both constructors pass straight to MediaItemGroup and then set the group type, so an EventGroup
 * is an event group whichever way it is built.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * EventGroup is the built-in event group type (group type 4).
 */
public class EventGroup extends MediaItemGroup {

    public EventGroup(PropertyMap propertyMap, boolean copy)
    {
        super(propertyMap, copy);
        setGroupType(TYPE_EVENT);
    }

    public EventGroup(long groupID, boolean isFault, @Nullable PropertyMap propertyMap, @NonNull PropertySet propertySet)
    {
        super(groupID, isFault, propertyMap, propertySet);
        setGroupType(TYPE_EVENT);
    }
}
