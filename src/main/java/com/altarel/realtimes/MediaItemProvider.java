package com.altarel.realtimes;

/**
 * Walks a set of media items for a StoryBuilder, one item at a time.
 */
public interface MediaItemProvider {
    /** Moves to the first item; false when there is none. */
    boolean moveToFirst();

    /** Moves to the next item; false past the last one. */
    boolean moveToNext();

    /** The current item. */
    MediaItem getMediaItem();
}
