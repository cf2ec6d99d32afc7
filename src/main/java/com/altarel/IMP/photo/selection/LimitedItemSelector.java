/*
 * Caps the primary selection at maxItems. After DefaultItemSelector has dropped duplicates, moved
 * blurry items aside and sorted both lists by score, the overflow of the primary list goes to the
 * front of the chained list, ahead of the blurry items.
 */
package com.altarel.IMP.photo.selection;

import com.altarel.IMP.medialibrary.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects at most maxItems primary photos; the best of the rest lead the chained list.
 */
public class LimitedItemSelector extends DefaultItemSelector {

    private final int maxItems;

    public LimitedItemSelector(int maxItems) {
        this.maxItems = maxItems;
    }

    @Override
    protected SelectionResult limit(List<MediaItem> primary, List<MediaItem> chained, List<MediaItem> duplicates) {
        if (primary.size() <= maxItems) {
            return super.limit(primary, chained, duplicates);
        }
        // Example: with maxItems 3 and five primary items, items 4 and 5 (already best first) head
        // the chained list, while the lists passed in stay unchanged.
        List<MediaItem> more = new ArrayList<MediaItem>(primary.subList(maxItems, primary.size()));
        more.addAll(chained);
        return super.limit(new ArrayList<MediaItem>(primary.subList(0, maxItems)), more, duplicates);
    }
}
