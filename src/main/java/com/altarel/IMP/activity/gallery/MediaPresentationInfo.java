/*
 * Holds the ordered playlist of media entities for a presentation, together with a start index, an
 * optional notification and an auto-start flag. The constructor rejects empty lists and
 * out-of-range indexes and copies the list. The static factories turn an initial entity and an
 * optional list into a playlist: groups and RealTimes groups are handled specially, and other
 * lists keep only non-action MediaItems. isValidInfo is the gate GalleryViewController applies: a
 * playlist passes only if every entity is a video story.
 */
package com.altarel.IMP.activity.gallery;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.Notification;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class MediaPresentationInfo
{
    public MediaPresentationInfo(int initialIndex, List<MediaEntity> playlist)
    {
        if (playlist == null || playlist.size() == 0)
        {
            throw new IllegalArgumentException("MediaPresentationInfo: missing media entities!");
        }

        // Valid indexes run from 0 to size - 1; for three entities, 3 throws.
        if (initialIndex < 0 || initialIndex > playlist.size() - 1)
        {
            throw new IndexOutOfBoundsException("MediaPresentationInfo: invalid initialIndex: " + initialIndex);
        }

        mInitialIndex = initialIndex;
        mInitialEntity = playlist.get(mInitialIndex);

        // The list is copied, so later changes to the caller's list do not affect the playlist.
        mMediaPlaylist = new ArrayList<MediaEntity>(playlist);
    }

    public int getInitialIndex()
    {
        return mInitialIndex;
    }

    public void setNotification(Notification notification)
    {
        mNotification = notification;
    }

    public Notification getNotification()
    {
        return mNotification;
    }

    public MediaEntity getInitialItem()
    {
        return mInitialEntity;
    }

    public MediaEntity getItemAtIndex(int index)
    {
        // An out-of-range index returns null instead of throwing.
        if (index < 0 || index >= mMediaPlaylist.size())
        {
            return null;
        }

        return mMediaPlaylist.get(index);
    }

    public List<MediaEntity> getMediaEntities()
    {
        // Returns the internal list itself, so changes made by a caller change the playlist.
        return mMediaPlaylist;
    }

    public static MediaPresentationInfo getPresentationInfoForEntities(MediaEntity initialItem, List<MediaEntity> entities)
    {
        // Dispatches on the initial entity: none, a RealTimes group, a media item group, or a
        // custom action, which is rejected. Any other entity falls through to the playlist logic
        // below.
        if (initialItem == null)
        {
            return getPresentationInfoForEntities(entities);
        }
        else if (initialItem instanceof RealTimesGroup)
        {
            return getPresentationInfoForRealTimes(initialItem, entities);
        }
        else if (initialItem instanceof MediaItemGroup)
        {
            return getPresentationInfoForMediaItems(((MediaItemGroup) initialItem).getItems());
        }
        else if (initialItem.isCustomAction())
        {
            throw new IllegalArgumentException("getPresentationInfoForEntities - Invalid initalItem: " + initialItem);
        }

        List<MediaEntity> mediaList = new ArrayList<MediaEntity>();
        int startIndex = 0;

        if (entities != null && entities.size() != 0)
        {
            // -1 marks "not yet found" so only the first equal entry sets the index. Example: for
            // [A, action, B, C] with initial item B, the list becomes [A, B, C] and startIndex
            // becomes 1.
            startIndex = -1;

            for (MediaEntity entity : entities)
            {
                if (entity instanceof MediaItem && !entity.isCustomAction())
                {
                    mediaList.add(entity);
                    if (startIndex == -1 && entity.equals(initialItem))
                    {
                        startIndex = mediaList.size() - 1;
                    }
                }
            }
        }
        else
        {
            mediaList.add(initialItem);
        }

        // If the initial item is not in the filtered list, -1 becomes 0. If the filter keeps
        // nothing, the constructor throws IllegalArgumentException.
        return new MediaPresentationInfo(Math.max(0, startIndex), mediaList);
    }

    private static MediaPresentationInfo getPresentationInfoForRealTimes(MediaEntity initialItem, List<MediaEntity> entities)
    {
        List<MediaEntity> mediaList = new ArrayList<MediaEntity>();
        // The entity list is ignored; the playlist is only the group.
        mediaList.add(initialItem);
        return new MediaPresentationInfo(0, mediaList);
    }

    private static MediaPresentationInfo getPresentationInfoForMediaItems(List<MediaItem> items)
    {
        if (items == null || items.size() == 0)
        {
            throw new IllegalArgumentException("getPresentationInfoForMediaItems - Invalid argument: " + items);
        }

        List<MediaEntity> entities = new ArrayList<MediaEntity>();
        for (MediaEntity item : items)
        {
            entities.add(item);
        }

        // The group's items are copied in order and start at index 0; an empty group throws.
        return new MediaPresentationInfo(0, entities);
    }

    private static MediaPresentationInfo getPresentationInfoForEntities(List<MediaEntity> entities)
    {
        if (entities == null || entities.size() == 0)
        {
            throw new IllegalArgumentException("getPresentationInfoForEntities - Invalid argument: " + entities);
        }

        List<MediaEntity> playlist = new ArrayList<MediaEntity>();
        for (MediaEntity entity : entities)
        {
            if (entity instanceof MediaItem && !entity.isCustomAction())
            {
                playlist.add(entity);
            }
        }

        // If no entity passes the filter, the empty playlist makes the constructor throw.
        return new MediaPresentationInfo(0, playlist);
    }

    public void setIsAutoStartMode(boolean isAutoStartMode)
    {
        this.mIsAutoStartMode = isAutoStartMode;
    }

    public boolean getIsAutoStartMode() {
        return this.mIsAutoStartMode;
    }

    public static boolean isValidInfo(MediaPresentationInfo info) {
        if (info == null || info.mMediaPlaylist == null || info.mMediaPlaylist.isEmpty()) {
            return false;
        }
        // The first entity that is not a video story is logged, and the check fails without
        // looking at the rest.
        for (MediaEntity entity : info.mMediaPlaylist) {
            if (!isSupportedMediaType(entity)) {
                Logger.logDebug("RP-Gallery", "invalid media type: " + entity);
                return false;
            }
        }
        return true;
    }

    static boolean isSupportedMediaType(MediaEntity mediaEntity)
    {
        return mediaEntity.isVideoStory();
    }

    private List<MediaEntity> mMediaPlaylist;
    private MediaEntity mInitialEntity;
    private Notification mNotification;

    private int mInitialIndex;
    /**
     * Defaults to auto-start; playStory overwrites it from the configuration.
     */
    private boolean mIsAutoStartMode = true;

    public static MediaPresentationInfo getPresentationInfoWithSpecialTypeGroup(RealTimesGroup group) {
        List<MediaEntity> mediaList = new ArrayList<MediaEntity>();
        // The group is wrapped in a single spinner entity at index 0.
        mediaList.add(new GalleryRealTimesGroupWithSpinner(group));
        return new MediaPresentationInfo(0, mediaList);
    }
}
