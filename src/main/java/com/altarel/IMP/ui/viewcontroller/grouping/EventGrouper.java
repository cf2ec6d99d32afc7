/*
 * Splits media items into event groups in one pass that keeps the list's order. Each item joins
 * the current group when LocationMatcher accepts it and it falls on the same day as the group's
 * last item. Otherwise the current group is closed and a new one starts with that item. Only
 * consecutive items can therefore share a group.
 */
package com.altarel.IMP.ui.viewcontroller.grouping;

import com.altarel.IMP.medialibrary.ElementalEventItemGroup;
import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventGrouper {

    public static List<ElementalEventItemGroup> groupItems(List<MediaItem> entities) {    	
    	List<ElementalEventItemGroup> items = new ArrayList<ElementalEventItemGroup>();
    	
    	if (entities == null || entities.size() == 0) {
    		return items;
    	}
    	
    	ElementalEventItemGroup group = null;
    	for (int index = 0; index < entities.size(); index++) {
    		MediaItem item = entities.get(index);
    		// A fresh flag for each item. LocationMatcher sets it when the item joins only through
    		// the time look-ahead.
    		boolean[] joinedByTime = new boolean[1];
    		if (group == null) {
    			group = new ElementalEventItemGroup(item);
    		} else {
    			if (belongsToGroup(group, entities, index, joinedByTime)) {
    				group.addMediaItem(item);
                    // Items joined only by time are not added to the group's locations
                    if (! joinedByTime[0]) {
                        group.addItemToLocation(item);
                    }
    			} else {
    				items.add(group);
    				group = new ElementalEventItemGroup(item);
    			}
    		}  
    	}
    	// The last open group is added after the loop, so a non-empty list always yields at least
    	// one group.
    	items.add(group);
    	
        return items;
    }
    
    private static boolean belongsToGroup(ElementalEventItemGroup aGroup, List<MediaItem> aItems, int itemIndex, boolean[] aJoinedByTime) {
    	
		if(aGroup == null)
		{
			return false;
		}
		MediaItem itemToCheck = aItems.get(itemIndex);
		Date groupLastDate = (aGroup.getLastItem() != null) ? aGroup.getLastItem().getReleaseOrInsertionDate() : null;
		
		// Both tests always run. If the group has no last item and the item's date is null,
		// isSameDay returns true because both dates are null.
		boolean sameLocation = LocationMatcher.canJoinGroup(aGroup, aItems, itemIndex, aJoinedByTime);
		boolean sameDate = DateLocationFormatter.isSameDay(itemToCheck.getReleaseOrInsertionDate(), groupLastDate);
	
		return sameLocation && sameDate;

    }
}
