/*
 * Decides whether a media item belongs to a story being built, using the story's locations, the
 * item's place name and coordinates, and the timing of the next one or two items. A far-away or
 * differently named item is accepted only when a following item comes back to the story's
 * location, so a short detour can stay in the story; the caller learns of that case through
 * secondItem[0]. Distances are measured to the story's location center, and times from its last
 * item.
 */
package com.altarel.realtimes;

import com.altarel.realtimes.internal.BufferedMediaItemProvider;

import java.util.List;

/**
 * Helper class for matching story distances, and locations
 *
 */
class StoryMatcher {

    static boolean matchesLocation(Story story, MediaItem item) {
        boolean matches = false;
        if (story.hasGeoLocation() && item.hasLocation()) {
            // Radius check around the story's last added location; isWithinRadius also counts a
            // place-name match.
            matches = story.getLocations().isWithinRadius(item, 2.5);
        }
        if (!matches) {
            String itemPlaceName = item.getPlaceName();
                if (itemPlaceName != null) {
                    matches = story.getLocations().matchesPlaceName(itemPlaceName);
                }
        }
        return matches;
    }

    /**
     * Unlike acceptsListItem, this method does not call matchesLocation on the current item first,
     * so any named item in a story with place names goes through the look-ahead.
     */
    static boolean acceptsCursorItem(Story story, BufferedMediaItemProvider itemProvider, boolean[] secondItem) {
        final MediaItem item = itemProvider.getMediaItem();
        // item has a place name or lies far away: check 1 or 2 items forward
        if ((story.hasLocationPlaceNames() && item.getPlaceName() != null)
            || (story.hasGeoLocation() && item.hasLocation() && !(distanceTo(story, item) <= 22.5))) {
            MediaItem item1 = itemProvider.getMediaItemAt(1);
            // With no next item there is nothing to confirm a return, so the item is rejected.
            if (item1 == null) {
                return false;
            }

            MediaItem item2 = itemProvider.getMediaItemAt(2);
            MediaItem plusItem = null;
            if (item1 != null && matchesLocation(story, item1)) {
                plusItem = item1;
            } else {
                if (item2 != null && matchesLocation(story, item2)) {
                    plusItem = item2;
                }
            }
            if (plusItem != null) {
                // The detour is refused when the returning item lies more than an hour (3600000
                // ms) after the story's last item and the speed to the current item is 900
                // distance units per hour or less; a faster move is kept.
                if ((timeDifference(story, plusItem) > 3600000) && !(travelSpeed(story, item) > 900)) {
                    return false;
                }
                // secondItem is an out-parameter; this method only ever sets it to true, never
                // back to false.
                secondItem[0] = true;
                return true;
            }
            return false;
        }
        return true;
    }

    static boolean acceptsListItem(Story story, List<MediaItem> items, int index, boolean[] secondItem) {
        final MediaItem item = items.get(index);
        if (matchesLocation(story, item)) {
            return true;
        }

        // Look-ahead items are null past the end of the list.
        MediaItem item1 = ((index + 1) < items.size() ? items.get(index + 1) : null);
        MediaItem item2 = ((index + 2) < items.size() ? items.get(index + 2) : null);

        if ((story.hasLocationPlaceNames() && item.getPlaceName() != null)
                || (story.hasGeoLocation() && item.hasLocation() && !(distanceTo(story, item) <= 22.5))) {

            MediaItem plusItem = null;
            if (item1 != null && matchesLocation(story, item1)) {
                plusItem = item1;
            } else {
                if (item2 != null && matchesLocation(story, item2)) {
                    plusItem = item2;
                }
            }
            if (plusItem != null) {
                if ((timeDifference(story, plusItem) > 3600000) && !(travelSpeed(story, item) > 900)) {
                    return false;
                }
                secondItem[0] = true;
                return true;
            }
            return false;
        }

        return true;
    }

    private static double travelSpeed(Story story, MediaItem item) {
        // Divides the distance to the center by the hours since the story's last item: a distance
        // of 100 over 1800000 ms (0.5 h) gives 200. A zero time gap yields Infinity, or NaN when
        // the distance is also zero.
        return distanceTo(story, item) / (timeDifference(story, item) / 3600000.0);
    }

    private static long timeDifference(Story story, MediaItem item) {
        return Math.abs(story.getLastItem().getCreationDate().getTime() - item.getCreationDate().getTime());
    }

    private static double distanceTo(Story story, MediaItem item) {
        return story.getLocations().distanceToCenter(item.getLocation());
    }

    /**
     * Returns false only when one of the next three items, taken on the same day as the cursor
     * item, has a location more than 60 from the given location. Items without a location are
     * passed over, and running out of items or reaching another day ends the check with true.
     */
    public static boolean isNearLocationSameDay(BufferedMediaItemProvider cursor, Location location) {
        MediaItem nextItem, item = cursor.getMediaItem();
        for (int offset = 1; offset <= 3; ++offset) {
            nextItem = cursor.getMediaItemAt(offset);
            if (nextItem == null) {
                return true;
            }

            if (!StoryCreator.isSameDay(item.getCreationDate(), nextItem.getCreationDate())) {
                return true;
            }

            Location nextLocation = nextItem.getLocation();
            if (nextLocation != null) {
                if (location.distanceTo(nextLocation) > 60.0) {
                    return false;
                }
            }
        }

        return true;
    }

}
