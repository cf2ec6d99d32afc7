package com.altarel.realtimes;

import android.content.Intent;

import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * This class encapsulates the player's response, providing easy access to a returned collection
 * of stories saved in the player, stories to be saved as albums, and saved story videos.
 * Instances are constructed from the result of {@link StoryPlayer} calls.
 */
public class StoryPlayerResponse {

    /** The collection of stories saved in the player */
    private List<Story> savedStories;

    /** The collection of stories created as albums in the player */
    private List<Story> createdAlbumStories;

    /**
     * Saved story videos from the SavedVideos extra. This stays null when the extra is absent.
     */
    private List<MediaItem> savedStoryVideoItems;

    /**
     * Constructs an instance with the collections of saved stories, album stories
     * and saved story videos.
     *
     * @param result the result object.
     * @throws RealTimesException if unable to construct a {@link Story} from a
     *          {@link StoryProxy} object.
     */
    StoryPlayerResponse(Intent result) throws RealTimesException {

        // Get any saved stories, converting each story proxy into a story.

        ArrayList<StoryProxy> savedStoryProxies =
                (ArrayList<StoryProxy>) result.getSerializableExtra("SavedStories");
        // An absent extra leaves the list null, and the getters turn that into an empty list. The
        // result must be non-null, and an extra of another type throws ClassCastException;
        // onActivityResult reports both as the exception.
        if (savedStoryProxies != null) {
            savedStories = new ArrayList<Story>();
            for (StoryProxy storyProxy : savedStoryProxies) {
                savedStories.add(Story.fromStoryProxy(storyProxy));
            }
        }

        // Get any album stories, converting each story proxy into a story.

        ArrayList<StoryProxy> albumStoryProxies =
                (ArrayList<StoryProxy>) result.getSerializableExtra("AlbumStories");
        if (albumStoryProxies != null) {
            createdAlbumStories = new ArrayList<Story>();
            for (StoryProxy storyProxy : albumStoryProxies) {
                createdAlbumStories.add(Story.fromStoryProxy(storyProxy));
            }
        }

        // Every proxy is converted eagerly, so a failure on any one of them fails the whole
        // response.
        ArrayList<MediaItemProxy> savedStoryMediaProxies =
                (ArrayList<MediaItemProxy>) result.getSerializableExtra("SavedVideos");
        if (savedStoryMediaProxies != null) {
            savedStoryVideoItems = new ArrayList<MediaItem>();
            for (MediaItemProxy mediaItemProxy : savedStoryMediaProxies) {
                savedStoryVideoItems.add(MediaItem.fromProxy(mediaItemProxy));
            }
        }
    }

    /**
     * Returns a collection of stories that were saved in the player.
     *
     * @return  the collection of saved stories.
     */
    public List<Story> getSavedStories() {
        // Each call returns a new list, never null, so callers may change it without affecting
        // this response.
        return savedStories != null ? new ArrayList<>(savedStories) : new ArrayList<>(0);
    }

    /**
     * Returns a collection of stories that were created as albums.
     *
     * @return  the collection of created stories.
     */
    public List<Story> getCreatedAlbumStories() {
        return createdAlbumStories != null ? new ArrayList<>(createdAlbumStories) : new ArrayList<>(0);
    }

    /**
     * Returns a collection of saved story videos.
     *
     * @return  the collection of saved story video items.
     */
    public List<MediaItem> getSavedStoryVideoItems() {
        return savedStoryVideoItems != null ? new ArrayList<>(savedStoryVideoItems) : new ArrayList<>(0);
    }
}
