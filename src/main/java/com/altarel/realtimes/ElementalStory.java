/*
 * Builds a story from one seed item and lets a caller pick items one at a time, highest curation
 * score first. Unpicked items wait in a priority queue, and selectNextItem moves the head into the
 * selected list. Items added later through addMediaItem join the story list and the queue.
 */
package com.altarel.realtimes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Class representing an "elemental" story that starts from a single item.
 * Items are selected in order of descending curation score.
 */
public class ElementalStory extends Story {

    /**
     * Returns -1 when the first item scores higher, so the queue head is the highest score. Every
     * item must have curation info, or the comparison throws. The comparator never returns 0, so
     * the order among equal scores is not fixed.
     */
    private PriorityQueue<MediaItem> mNonSelectedItems = new PriorityQueue<MediaItem>(10, new Comparator() {
        @Override
        public int compare(Object arg0, Object arg1) {
            return compareScores((MediaItem) arg0, (MediaItem) arg1);
        }
        public int compareScores(MediaItem item0, MediaItem item1) {

            double score0 = item0.getCurationInfo().getScore();
            double score1 = item1.getCurationInfo().getScore();
            if (score1 < score0) {
                return -1;
            } else {
                return 1;
            }
        }
    });

    private List<MediaItem> mSelectedItems;

    /**
     * Constructs elemental story from single item.
     *
     * @param item - the single item.
     */
    public ElementalStory(MediaItem item) {
        // The seed goes into a mutable copy of the list for the story and separately into the
        // queue.
        super(StoryType.AWAY_EVENT, new ArrayList<MediaItem>(Collections.singletonList(item)), "");
        mNonSelectedItems.add(item);
        mSelectedItems = new ArrayList<MediaItem>();
    }

    @Override
    protected void addMediaItem(MediaItem item) {
        super.addMediaItem(item);
        mNonSelectedItems.add(item);
    }

    /**
     * Call only while getNonSelectedCount() > 0; on an empty queue poll returns null, and that
     * null is still added to the selected list and counted.
     */
    public MediaItem selectNextItem() {
        MediaItem nextSelected = mNonSelectedItems.poll();
        mSelectedItems.add(nextSelected);
        return nextSelected;
    }

    public List<MediaItem> getNonSelectedItems() {
        // The copy follows the queue's internal heap order, which PriorityQueue does not guarantee
        // to be sorted.
        return new ArrayList<MediaItem>(mNonSelectedItems);
    }

    public int getSelectedCount() {
        return mSelectedItems.size();
    }

    public int getNonSelectedCount() {
        return mNonSelectedItems.size();
    }

    /**
     * Counts every item in the story, selected or not.
     */
    public int getItemCount() {
        return getItems().size();
    }

}
