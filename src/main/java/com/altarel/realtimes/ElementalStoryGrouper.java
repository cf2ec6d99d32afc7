/*
 * Groups an ordered list of media items into consecutive stories: the first item opens a story,
 * each following item joins it while canJoinStory accepts it, and the first rejected item closes
 * that story and opens the next. canJoinStory needs StoryMatcher to accept the item and
 * StoryCreator to place it on the same day as the story's last item. A one-slot boolean array
 * returns a flag from StoryMatcher that decides whether a joined item also feeds the story's
 * location.
 */
package com.altarel.realtimes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ElementalStoryGrouper {

    public static List<ElementalStory> buildElementalStories(List<MediaItem> mediaItems) {
        List<ElementalStory> stories = new ArrayList<>();

        // A null or empty input gives an empty list, which also ensures currentStory is non-null
        // when it is added after the loop.
        if ( mediaItems == null || mediaItems.size() == 0) {
            return stories;
        }

        ElementalStory currentStory = null;

        MediaItem item;

        for ( int itemIndex = 0; itemIndex < mediaItems.size(); itemIndex++ ) {
            item = mediaItems.get(itemIndex);

            // A new array each pass starts at false, so a flag set while testing one item never
            // carries over to the next.
            boolean storyJoined_considerAutoOnlyStoryGroups[] = new boolean[1];

            if (currentStory == null) {

                currentStory = new ElementalStory(item);
            }
            else if ( canJoinStory(currentStory, mediaItems, itemIndex, storyJoined_considerAutoOnlyStoryGroups ) ) {

                currentStory.addMediaItem(item);

                // Only add the item to the story location when the join was not flagged
                if ( storyJoined_considerAutoOnlyStoryGroups[0] == false ) {
                    currentStory.addItemToLocation(item);
                }
            }
            else {
                stories.add(currentStory);
                currentStory = new ElementalStory(item);
            }
        }

        // The story still open when the loop ends is always kept, even if it holds one item.
        stories.add(currentStory);

        return stories;
    }

   /*
     * Determines if the item may join the story based on location and date
     */
    static private boolean canJoinStory(final ElementalStory story,
                                        final List<MediaItem> consecutiveMediaItems,
                                        final int currentItemIndex,
                                        boolean storyJoined_considerAutoOnlyStoryGroups[]) {

        if (story == null) {
            return false;
        }

        final MediaItem currentItem = consecutiveMediaItems.get(currentItemIndex);
        final MediaItem lastItemInStory = story.getLastItem();
        final Date lastDate = lastItemInStory != null ? lastItemInStory.getCreationDate() : null;

        // Both checks run before the && is evaluated, so acceptsListItem always runs and may set
        // the flag even when the day test fails.
        final boolean isNearby = StoryMatcher.acceptsListItem(story, consecutiveMediaItems, currentItemIndex, storyJoined_considerAutoOnlyStoryGroups);
        final boolean onSameDay = StoryCreator.isSameDay(currentItem.getCreationDate(), lastDate);

        return isNearby && onSameDay;
    }


}
