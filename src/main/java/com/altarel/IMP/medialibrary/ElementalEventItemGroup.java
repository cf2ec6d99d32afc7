package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Provides list of candidates for one event.
 */
public class ElementalEventItemGroup extends MediaItemGroup {
    private List<MediaItem> polled;
    private PriorityQueue<MediaItem> queue;


    public ElementalEventItemGroup(MediaItem seed) {
        mMediaItems = new ArrayList<MediaItem>();
        mMediaItems.add(seed);
        // Items are ordered by vivacity, highest first. Ties are never reported as equal, so equal
        // items come out in no fixed order.
        queue = new PriorityQueue(10, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem m1, MediaItem m2) {
                return compareByDate(m1, m2);
            }
            public int compareByDate(MediaItem m1, MediaItem m2) {
                return m2.getVivacity() < m1.getVivacity() ? -1 : 1;
            }
        });
        queue.add(seed);
        polled = new ArrayList<>();
    }

    @Override
    public void addMediaItem(MediaItem item) {
        mMediaItems.add(item);
        queue.add(item);
    }

    /**
     * Returns MediaItems in a order of decreasing vivacity
     */
    public MediaItem pollNext() {
        // On an empty queue, poll() returns null, and that null is not added to polled or
        // counted.
        MediaItem item = queue.poll();
        if (item != null) {
            polled.add(item);
        }
        return item;
    }

    public List<MediaItem> getPendingItems() {
        // The copy is in the queue's internal heap order, not in vivacity order.
        return new ArrayList<>(queue);
    }

    /**
     * Returns the number of items already polled.
     */
    public int getPolledCount() {
        return polled.size();
    }

    /**
     * Returns the number of items pending review.
     */
    public int getPendingCount() {
        return queue.size();
    }

    /**
     * Returns the number of items in the group.
     */
    public int getItemCount() {
        return mMediaItems.size();
    }
}
