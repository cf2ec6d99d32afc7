package com.altarel.realtimes;

import java.util.List;

/**
 * Flashback Story
 * 
 */
public class Flashback extends Story {

	/**
	 * Constructs flashback.
	 * 
	 * @param items
	 *            - initial list of items.
	 * @param title
	 *            - title or name of the event
	 */
	public Flashback(List<MediaItem> items, String title) {
		super(StoryType.FLASHBACK, items, title);
	}

	/**
	 * Starts with no items and no title.
	 */
	public Flashback() {
		super(StoryType.FLASHBACK);
	}
}
