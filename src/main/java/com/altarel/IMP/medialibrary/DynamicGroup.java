package com.altarel.IMP.medialibrary;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.List;

/**
 * DynamicGroup represents a dynamically built group of media items.
 */

public class DynamicGroup extends MediaItemGroup {


    /**
     * {@inheritDoc}
     */


    @Override
    protected List<URL> getPrimitiveArtworkURLs(int maxCount)
    {
        // Get media items contained in the group.

        List<MediaItem> mediaItems = (List<MediaItem>) getItems();

        // Create the list that will hold the artwork URLs.

        ArrayList<URL> urls = new ArrayList<>(maxCount);
        // count counts items visited, not URLs found, so items without artwork still use up the
        // limit. With maxCount 3 and the second item lacking artwork, only 2 URLs come back. A
        // maxCount of 0 never matches, so every item is scanned.
        int count = 0;

        // Get URLs from the items contained in the group.

        for (MediaItem item : mediaItems) {
            URL url = item.getArtworkUrl();

            if (url != null) {
                urls.add(url);
            }

            if (++count == maxCount) {
                break;
            }
        }

        return urls;
    }


    /**
     * {@inheritDoc}
     *
     * If the location name is empty, iterate over the groups within and return the first one
     * that has a non-empty location name.
     */

    @Override
    public String getLocationName()
    {
        String name = super.getLocationName();

        // If this group's own name is null or empty, the first subgroup with a non-empty name is
        // used. The result is never null.
        if ((name == null) || (name.length() == 0)) {
            List<MediaItemGroup> groups = getGroups();

            if (groups != null) {
                for (MediaItemGroup group : groups) {
                    name = group.getLocationName();

                    if ((name != null) && (name.length() > 0)) {
                        break;
                    }
                }
            }
        }

        return ((name == null) ? "" : name);
    }


    /**
     * {@inheritDoc}
     *
     * This implementation returns a string built from the group's start date followed by the sum
     * of the sizes of all items.
     */

    @Override
    public String generateGroupPid(Object... params)
    {
        // The pid depends only on the start date and the total file size. Items of 100 and 250
        // bytes give size=350, so adding or removing items changes the pid.
        long size = 0;

        for (MediaItem item : getItems()) {
            long fileSize = item.getFileSize();

            if (fileSize != 0) {
                size += fileSize;
            }
        }

        return "dyngrp://real/?date=" + getGroupStartDateNumber(this) + "&size=" + size;
    }


    @Override
    public String getDeviceID()
    {
        return DeviceManager.getInstance().findFirstWithFlags(1).getKey();
    }


    /**
     * Return <code>true</code> to indicate dynamic group.
     */

    @Override
    public boolean isDynamicGroup()
    {
        return true;
    }
}
