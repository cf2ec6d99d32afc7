package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * EventGroup is the built-in event group type (group type 4).
 */
public class EventGroup extends MediaItemGroup {

    public EventGroup(PropertyMap propertyMap, boolean isAutoUpdating)
    {
        super(propertyMap, isAutoUpdating);
        setGroupType(TYPE_EVENT);
    }

    public EventGroup(long groupID, boolean isAutoUpdating, @Nullable PropertyMap propertyMap, @NonNull PropertySet propertySet)
    {
        super(groupID, isAutoUpdating, propertyMap, propertySet);
        setGroupType(TYPE_EVENT);
    }
}
