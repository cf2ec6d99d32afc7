package com.altarel.IMP.photo.selection;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.Iterator;
import java.util.List;

/**
 * Selects the photos worth showing from a list of curated items.
 */
public interface ItemSelector {

    SelectionResult select(List<MediaItem> items);

    /**
     * The primary items are the selection, best first; the chained items may top it up; the
     * duplicates were dropped as near copies of a kept item.
     */
    class SelectionResult {
        private final List<MediaItem> primary;
        private final List<MediaItem> chained;
        private final List<MediaItem> duplicates;

        public SelectionResult(List<MediaItem> primary, List<MediaItem> chained, List<MediaItem> duplicates) {
            this.primary = primary;
            this.chained = chained;
            this.duplicates = duplicates;
        }

        public Iterator<MediaItem> primaryIterator() {
            return primary.iterator();
        }

        public Iterator<MediaItem> chainedIterator() {
            return chained.iterator();
        }

        public Iterator<MediaItem> itemIterator() {
            return duplicates.iterator();
        }
    }
}
