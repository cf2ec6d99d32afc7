/*
 * Builds a Story from media items. When every item has curation info, the result is a HOME_EVENT
 * story whose hero items are auto-selected, up to 100. Otherwise an AD_HOC story is built: the
 * list is shuffled, cut to at most 100 items and sorted by creation date. Each item then gets one
 * scene starting at 0, and up to 20 random scenes are marked selected. createAdHocStory skips all
 * of this and wraps the items as given.
 */
package com.gallavio.montage.factory;

import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Scene;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class StoryFactory {

    private static final int MAX_NUMBER_OF_BEST_ITEMS = 100;
    private static final int MAX_NUMBER_OF_SELECTED_ITEMS = 20;

    /**
     * Scene lengths for photos and videos in the random path. A video's scene is also capped at
     * its own duration.
     */
    private static final long AD_HOC_SCENE_DURATION_PIC = 4000L;
    private static final long AD_HOC_SCENE_DURATION_VID = 5000L;

    public static Story createStory(List<MediaItem> items, String name) {
        // An empty list counts as fully curated and takes the curated path.
        return allItemsHaveCuration(items) ?
                prepareCuratedStory(items, name) : prepareRandomStory(items, name);
    }

    public static Story createAdHocStory(List<MediaItem> items, String name) {
        return new Story(StoryType.AD_HOC, items, name);
    }

    private static Story prepareCuratedStory(List<MediaItem> items, String name) {
        Story story = new Story(StoryType.HOME_EVENT, items, name);
        story.autoSelectHeroItems(MAX_NUMBER_OF_BEST_ITEMS);
        return story;
    }

    private static Story prepareRandomStory(List<MediaItem> items, String name) {
        // Pick some random items and sort them by creation date
        List<MediaItem> bestItems = randomBestItems(items);
        sortItems(bestItems);

        // Create basic scenes for all items
        List<Scene> scenes = createScenes(bestItems);

        // Select some random scenes
        selectRandomScenes(scenes);

        // Create the story
        Story story = new Story(StoryType.AD_HOC, bestItems, name);
        story.setScenes(scenes);
        return story;
    }

    private static List<MediaItem> randomBestItems(List<MediaItem> items) {
        // Shuffles the caller's list in place and returns a subList view of it. The later sort
        // therefore also reorders the front of the caller's list.
        Collections.shuffle(items);
        return items.subList(0, Math.min(MAX_NUMBER_OF_BEST_ITEMS, items.size()));
    }

    private static List<Scene> createScenes(List<MediaItem> items) {
        List<Scene> scenes = new ArrayList<>();
        for (MediaItem mediaItem : items) {
            long endTime;
                if (MediaType.PHOTO.equals(mediaItem.getMediaType())) {
                    endTime = AD_HOC_SCENE_DURATION_PIC;
                } else {
                    // For example, a video lasting 3000 gets a 0–3000 scene, and one lasting 8000
                    // gets 0–5000.
                    endTime = Math.min(mediaItem.getDuration(), AD_HOC_SCENE_DURATION_VID);
                }
            scenes.add(new Scene(mediaItem, 0, endTime));
        }
        return scenes;
    }

    private static void selectRandomScenes(List<Scene> scenes) {
        // Shuffling a copy keeps the scene list in date order while picking random scenes. For
        // example, with 30 scenes, 20 are selected and 10 are not.
        List<Scene> tempList = new ArrayList<>(scenes);
        Collections.shuffle(tempList);
        for (int i = 0; i < MAX_NUMBER_OF_SELECTED_ITEMS && i < tempList.size(); i++) {
            tempList.get(i).setSelected(true);
        }
    }

    private static void sortItems(List<MediaItem> items) {
        Collections.sort(items, (o1, o2) -> {
            Date date1 = o1.getCreationDate();
            Date date2 = o2.getCreationDate();
            if (date1 == null || date2 == null) {
                // Items without a creation date sort before dated ones, and two undated items
                // compare equal.
                return date1 == null ? (date2 == null ? 0 : -1) : 1;
            }
            return date1.compareTo(date2);
        });
    }

    /**
     * A single item with null curation info sends the whole list to the random path.
     */
    private static boolean allItemsHaveCuration(List<MediaItem> items) {
        for (MediaItem item : items) {
            if (item.getCurationInfo() == null) {
                return false;
            }
        }
        return true;
    }

}
