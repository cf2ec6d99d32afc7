/*
 * Decides whether a media item may join an item group by location. isSameLocation accepts an item
 * near the group's locations or sharing one of its names. canJoinGroup adds a look-ahead: an item
 * away from the group can still join when one of the next two items returns to the group and is
 * within an hour of the group's last item, or when the speed from the group to the item is high.
 * Time-based joins are reported through the single-element aJoinedByTime array.
 */
package com.altarel.IMP.ui.viewcontroller.grouping;

import com.altarel.IMP.medialibrary.ManagedEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.util.List;

public class LocationMatcher {
    static boolean isSameLocation(MediaItemGroup aItemGroup, MediaItem secondItem) {

		boolean nearby = false;
		// Name matching runs only when the coordinate test did not already succeed.
		if(aItemGroup.hasGeoLocation() && secondItem.hasCoordinates()) {
			nearby = aItemGroup.getLocations().isNearby(secondItem, 2.5);
		}
		
		boolean sameLocationName = false;
		if(! nearby) {
			String secondItemLocationName = secondItem.getLocationName();
			if(secondItemLocationName != null) {
				sameLocationName = aItemGroup.getLocations().hasLocationName(secondItemLocationName);
			}
		}

		return nearby || sameLocationName;
	}

    static boolean canJoinGroup(MediaItemGroup aItemGroup, List<? extends ManagedEntity> aItems, int itemIndex,
                                                boolean[] aJoinedByTime) {
        
        boolean result = true;
        MediaItem firstItem = (MediaItem)aItems.get(itemIndex);
        
        if (isSameLocation(aItemGroup, firstItem)) {
            return true;
        }

        MediaItem secondItem = (MediaItem)(itemIndex + 1 < aItems.size() ? aItems.get(itemIndex + 1)  : null);
        MediaItem thirdItem = (MediaItem)(itemIndex + 2 < aItems.size() ? aItems.get(itemIndex + 2) : null);
        
        
        // The time test runs when the group has place names and the item has a name. Failing that,
        // with coordinates present, it runs only beyond 22.5 (2.5 * 9) from the center. If neither
        // applies, result stays true and the item joins.
        boolean testByTime = false;
        if(aItemGroup.hasLocationPlaceNames() && firstItem.getLocationName() != null) {
            testByTime = true;
        } else if (aItemGroup.hasGeoLocation() && firstItem.hasCoordinates()) {
            double distance = getDistance(aItemGroup, firstItem);
            if(!(distance <= (2.5 * 9))) {
                testByTime = true;
            }
        }
        
        if (testByTime) {
            if (secondItem != null && isSameLocation(aItemGroup, secondItem)) {
                // The matching look-ahead item is kept in thirdItem, so the time test below
                // measures it against the group's last item.
                thirdItem = secondItem;
            } else if (thirdItem != null && isSameLocation(aItemGroup, thirdItem)) {
                // Do nothing, third item is already set and it's OK
            } else { // neither of the next two items belongs to the group, this one does NOT
                thirdItem = null;
            }
            
            // The speed threshold is 2.5 * 60 * 6 = 900 and is measured for firstItem. A
            // look-ahead item 30 minutes from the group's last item passes the one-hour limit.
            if (thirdItem != null && ((getTimeDifference(aItemGroup, thirdItem)) <= 60*60*1000 || (getSpeedKmh(aItemGroup, firstItem) > (2.5 * 60 * 6)))) {
                result = true;
                aJoinedByTime[0] = true;
            } else {
                result = false;
            }
        }
        
        return result;
    }

    private static double getSpeedKmh(MediaItemGroup aItemGroup, MediaItem secondItem) {
        // distance per hour
        double result = (double)getTimeDifference(aItemGroup, secondItem)/(60 * 1000 * 60);
        result = getDistance(aItemGroup, secondItem)/result;
        return result;
    }

    private static long getTimeDifference(MediaItemGroup aItemGroup, MediaItem secondItem) {
        // Requires a non-null last item in the group and non-null dates on both items.
        return Math.abs(aItemGroup.getLastItem().getReleaseOrInsertionDate().getTime() - secondItem.getReleaseOrInsertionDate().getTime());
    }
    
    private static double getDistance(MediaItemGroup aItemGroup, MediaItem aItem) {
        return aItemGroup.getLocations().distanceFromCenter(aItem.toLocation());
    }
}
