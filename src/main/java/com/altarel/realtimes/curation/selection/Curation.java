/*
 * Defines the curation contract and its result holder, which bundles the list of kept items with
 * three lists of items set aside during curation; the lists are stored and returned as the same
 * objects that were passed in.
 */
package com.altarel.realtimes.curation.selection;

import com.altarel.realtimes.MediaItem;

import java.util.Iterator;
import java.util.List;

public interface Curation {

	public static class CurationResult {
		private List<MediaItem> items;
		private List<MediaItem> blurryItems;
		private List<MediaItem> duplicateItems;
		private List<MediaItem> nonPersonalItems;


		public CurationResult(List<MediaItem> items, List<MediaItem> blurryItems, List<MediaItem> duplicateItems, List<MediaItem> nonPersonalItems) {
			this.items = items;
			this.blurryItems = blurryItems;
			this.duplicateItems = duplicateItems;
			this.nonPersonalItems = nonPersonalItems;
		}

		/**
		 * Iterates the kept items in the order the curator left them, which for PhotoCurator is
		 * descending score.
		 */
		public Iterator<MediaItem> iterate() {
			return items.iterator();
		}

		public List<MediaItem> getNonPersonalItems() {
			return nonPersonalItems;
		}
		public List<MediaItem> getSharpItems() {
			return blurryItems;
		}

		public List<MediaItem> getUniqueItems() {
			return duplicateItems;
		}

	}

}
