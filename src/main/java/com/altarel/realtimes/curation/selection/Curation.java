package com.altarel.realtimes.curation.selection;

import com.altarel.realtimes.MediaItem;

import java.util.Iterator;
import java.util.List;

public interface Curation {

	/**
	 * Holds the selection plus the items taken out by each filter. Lists are stored and returned
	 * as given, not copied.
	 */
	public static class CurationResult {
		private List<MediaItem> items;
		private List<MediaItem> sharpItems;
		private List<MediaItem> uniqueItems;
		private List<MediaItem> nonPersonalItems;


		public CurationResult(List<MediaItem> items, List<MediaItem> sharpItems, List<MediaItem> uniqueItems, List<MediaItem> nonPersonalItems) {
			this.items = items;
			this.sharpItems = sharpItems;
			this.uniqueItems = uniqueItems;
			this.nonPersonalItems = nonPersonalItems;
		}

		public Iterator<MediaItem> iterate() {
			return items.iterator();
		}

		public List<MediaItem> getNonPersonalItems() {
			return nonPersonalItems;
		}
		public List<MediaItem> getSharpItems() {
			return sharpItems;
		}

		public List<MediaItem> getUniqueItems() {
			return uniqueItems;
		}

	}

}
