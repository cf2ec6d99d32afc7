/*
 * Groups items by file size into fifteen fixed bands, from over 4 GiB down to a band for zero or
 * negative sizes. The constructor builds the bands in descending threshold order. groupEntities
 * looks up each item's band with groupFor and opens a new section when it differs from the
 * previous item's. The list must therefore be ordered by size for each band to appear once. Each
 * section takes its title and key from the band's label and its short title from the short label,
 * and its date object holds the band's byte threshold.
 */
package com.altarel.IMP.ui.viewcontroller.sectioning;

import android.content.Context;

import androidx.annotation.NonNull;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.RealTimesSDK.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Sectionizer to group items by their file size.
 *
 * @see SectionsGenerator#groupEntities(List)
 */
public final class SizeSectionsGenerator extends SectionsGenerator {

    private static final class SizeGroup {
        int labelResId;
        int shortLabelResId;

        /**
         * Exclusive lower bound: an item belongs to this band when its size is strictly greater
         * than this value.
         */
        long maxBytes;

        SizeGroup(int resId, int shortResId, long maxSize) {
            this.labelResId = resId;
            this.shortLabelResId = shortResId;

            this.maxBytes = maxSize;
        }
    }

    private Context context;
    private SizeGroup[] sizeGroups;

    /**
     * Size sectionizer constructor.
     *
     * @param context The current application context.
     */
    public SizeSectionsGenerator(@NonNull Context context) {
        // Only the application context is kept, so the generator does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.sizeGroups = new SizeGroup[15];

        int i = 0;
        // Each threshold starts with a long literal so the multiplication is done in long: 4L *
        // 1024 * 1048576 is 4294967296, which would overflow an int.
        int unit = 1024 * 1024;

        sizeGroups[i++] = new SizeGroup(R.string.afsgr_size_grouping_1, R.string.afsgr_size_grouping_1_short, 4L * 1024 * unit);
        sizeGroups[i++] = new SizeGroup(R.string.afsgr_size_grouping_2, R.string.afsgr_size_grouping_2_short, 3L * 1024 * unit);
        sizeGroups[i++] = new SizeGroup(R.string.afsgr_size_grouping_3, R.string.afsgr_size_grouping_3_short, 2L * 1024 * unit);
        sizeGroups[i++] = new SizeGroup(R.string.afsgr_size_grouping_4, R.string.afsgr_size_grouping_4_short, 1L * 1024 * unit);
        sizeGroups[i++] = new SizeGroup(R.string.afsgr_size_grouping_5, R.string.afsgr_size_grouping_5_short, 750L * unit);
        sizeGroups[i++] = new SizeGroup(R.string.afsgr_size_grouping_6, R.string.afsgr_size_grouping_6_short, 500L * unit);
        sizeGroups[i++] = new SizeGroup(R.string.afsgr_size_grouping_7, R.string.afsgr_size_grouping_7_short, 250L * unit);
        sizeGroups[i++] = new SizeGroup(R.string.afsgr_size_grouping_8, R.string.afsgr_size_grouping_8_short, 100L * unit);
        sizeGroups[i++] = new SizeGroup(R.string.afsgr_size_grouping_9, R.string.afsgr_size_grouping_9_short,  50L * unit);
        sizeGroups[i++] = new SizeGroup(R.string.afsgr_size_grouping_10, R.string.afsgr_size_grouping_10_short, 25L * unit);
        sizeGroups[i++] = new SizeGroup(R.string.afsgr_size_grouping_11, R.string.afsgr_size_grouping_11_short, 10L * unit);
        sizeGroups[i++] = new SizeGroup(R.string.afsgr_size_grouping_12, R.string.afsgr_size_grouping_12_short,  5L * unit);
        sizeGroups[i++] = new SizeGroup(R.string.afsgr_size_grouping_13, R.string.afsgr_size_grouping_13_short, 1L * unit);
        // Threshold 0 takes sizes from 1 byte up to 1 MiB. The -1 band takes exactly 0, and
        // groupFor's fallback also sends negative sizes there.
        sizeGroups[i++] = new SizeGroup(R.string.afsgr_size_grouping_14, R.string.afsgr_size_grouping_14_short, 0);
        sizeGroups[i] = new SizeGroup(R.string.afsgr_size_grouping_15, R.string.afsgr_size_grouping_15_short, -1);
    }

    @NonNull
    @Override
    List<Section> groupEntities(@NonNull List<MediaEntity> list) {

        List<Section> sections = new ArrayList<>();

        Section previous = null;
        SizeGroup previousGroup = null;

        int previousIndex = 0;      // start of current group
        int currentIndex = 0;       // items examined so far

        for (MediaEntity next: list) {

            MediaItem nextItem = (MediaItem) next;
            long nextSize = nextItem.getFileSize();
            SizeGroup nextGroup = groupFor(nextSize);

            // Bands are compared by reference, which works because groupFor only returns instances
            // from this generator's own array.
            if (nextGroup != previousGroup) {
                if (previous != null) {   // group size now known
                    previous.setItemCount(currentIndex - previousIndex);
                }

                previousIndex = currentIndex;
                previousGroup = nextGroup;

                String title = context.getString(nextGroup.labelResId);

                // The title doubles as the key, so two sections for the same band, as an unsorted
                // list would produce, are equal under Section.equals.
                previous = new Section(previousIndex, title, title);
                previous.setDate(nextGroup.maxBytes);
                previous.setShortTitle(context.getString(nextGroup.shortLabelResId));

                sections.add(previous);
            }

            currentIndex++;
        }

        if (previous != null) {     // no op if list was empty
            previous.setItemCount(currentIndex - previousIndex);
        }

        removeTrailingEmpty(sections);

        return sections;
    }

    /**
     * Scans from the largest threshold down and returns the first band the size exceeds. 600 MiB
     * is not above 750 MiB but is above 500 MiB, so it gets band 6; exactly 500 MiB falls to band
     * 7.
     */
    private SizeGroup groupFor(long size) {
        for (SizeGroup next: sizeGroups) {
            if (size > next.maxBytes) {
                return next;
            }
        }

        return sizeGroups[sizeGroups.length - 1];
    }
}
