package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * AlbumGroup provides a convenience wrapper for built-in album group type.
 */
public class AlbumGroup extends MediaItemGroup {

    public AlbumGroup(ArrayList<MediaItem> mediaItems, PropertyMap propertyMap)
    {
        this(mediaItems, propertyMap, true);
    }

    public AlbumGroup(ArrayList<MediaItem> mediaItems, PropertyMap propertyMap, boolean copy)
    {
        super(mediaItems, propertyMap, copy);
        // Every constructor ends in one of the two that set TYPE_ALBUM after the superclass
        // constructor has run.
        setGroupType(TYPE_ALBUM);
    }

    /**
     * Constructor.
     */
    public AlbumGroup()
    {
        // Creates a group with no items and no property map, auto-updating by default.
        this(null, null);
    }

    /**
     * Constructor
     *
     * @param propertyMap The property map object.
     */
    public AlbumGroup(PropertyMap propertyMap, boolean copy)
    {
        this(null, propertyMap, copy);
    }

    /**
     * Constructor
     *
     * @param groupID The unique ID for this entity.
     * @param propertyMap The property map object.
     */
    public AlbumGroup(long groupID, boolean isFault, @Nullable PropertyMap propertyMap, @NonNull PropertySet propertySet)
    {
        super(groupID, isFault, propertyMap, propertySet);
        setGroupType(TYPE_ALBUM);
    }

    @Override
    public String generateGroupPid(Object... params)
    {
        return "rltms://album/?pid=" + getPersistentID();
    }

    @Override
    public final boolean isAlbum()
    {
        return true;
    }
}
