package com.altarel.IMP.photo.selection;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.realtimes.Signature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Drops near duplicates (similar signatures of neighbours in date order, the lower score goes),
 * moves blurry photos to the chained list, and orders both lists by score.
 */
public class DefaultItemSelector implements ItemSelector {

    /** Descending score: vivacity plus the face score, plus 1 for a face score above 0.5. */
    protected static final Comparator<MediaItem> scoreComparator = new Comparator<MediaItem>() {
        @Override
        public int compare(MediaItem m1, MediaItem m2) {
            return Double.compare(scoreOf(m2), scoreOf(m1));
        }
    };

    private static final Comparator<MediaItem> dateComparator = new Comparator<MediaItem>() {
        @Override
        public int compare(MediaItem m1, MediaItem m2) {
            return Long.compare(timeOf(m1), timeOf(m2));
        }
    };

    @Override
    public SelectionResult select(List<MediaItem> items) {
        List<MediaItem> working = new ArrayList<MediaItem>(items);
        Collections.sort(working, dateComparator);

        List<MediaItem> duplicates = removeDuplicates(working);
        List<MediaItem> blurry = new ArrayList<MediaItem>();
        for (Iterator<MediaItem> iter = working.iterator(); iter.hasNext();) {
            MediaItem item = iter.next();
            if (isBlurry(item)) {
                blurry.add(item);
                iter.remove();
            }
        }

        Collections.sort(working, scoreComparator);
        Collections.sort(blurry, scoreComparator);
        return limit(working, blurry, duplicates);
    }

    /** Lets a subclass cap the primary list; the default keeps every kept item primary. */
    protected SelectionResult limit(List<MediaItem> primary, List<MediaItem> chained, List<MediaItem> duplicates) {
        return new SelectionResult(primary, chained, duplicates);
    }

    /** Versions ending in "c" use the stricter cut-off of -0.7; all others use -0.383. */
    protected boolean isBlurry(MediaItem item) {
        if (!item.isCurated()) {
            return false;
        }
        String version = item.getCurationVersion();
        float limit = (version != null && version.endsWith("c")) ? -0.7f : -0.383f;
        return item.getSharpness() < limit;
    }

    protected List<MediaItem> removeDuplicates(List<MediaItem> items) {
        List<MediaItem> duplicates = new ArrayList<MediaItem>();
        ListIterator<MediaItem> iter = items.listIterator();
        if (!iter.hasNext()) {
            return duplicates;
        }
        MediaItem p1 = iter.next();
        while (iter.hasNext()) {
            MediaItem p2 = iter.next();
            long timeDiff = Math.abs(timeOf(p1) - timeOf(p2));
            Signature s1 = p1.isCurated() ? p1.getSignature() : null;
            Signature s2 = p2.isCurated() ? p2.getSignature() : null;
            if (s1 != null && s2 != null && s2.isSimilarTo(s1, timeDiff)) {
                if (scoreOf(p2) <= scoreOf(p1)) {
                    duplicates.add(p2);
                    iter.remove();
                } else {
                    // p1 sits right before p2: step back to it, drop it, and return past p2
                    duplicates.add(p1);
                    iter.previous();
                    iter.previous();
                    iter.remove();
                    iter.next();
                    p1 = p2;
                }
            } else {
                p1 = p2;
            }
        }
        return duplicates;
    }

    private static double scoreOf(MediaItem item) {
        if (!item.isPhoto() || !item.isCurated()) {
            return -1;
        }
        float faces = item.getFaces();
        return item.getVivacity() + faces + (faces > 0.5f ? 1 : 0);
    }

    private static long timeOf(MediaItem item) {
        Date date = item.getReleaseDate();
        return date != null ? date.getTime() : 0;
    }
}
