package com.altarel.realtimes.curation.selection;

import com.altarel.realtimes.ElementalStory;
import com.altarel.realtimes.ElementalStoryGrouper;
import com.altarel.realtimes.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A photos-only curator that attempts to select a maximum number of
 * items from a collection of photos. The steps are as follows:
 * 
 * 1. Remove duplicates, blurry and non-personal items
 * 2. Add qualifying items from Elemental Stories to Curated
 * 3. Fill in from ES
 * 4. Fill with remaining using top score
 *
 */
public class LimitedPhotoCurator extends PhotoCurator {

    /**
     * Stories with more unselected items come first.
     */
    private static Comparator<ElementalStory> storyOrder = new Comparator<ElementalStory>() {
        
        @Override
        public int compare(ElementalStory s1, ElementalStory s2) {
            
            return s2.getNonSelectedCount() - s1.getNonSelectedCount();
        }
    };
    
    private int maxItems;
    
    /**
     * @param max
     *            maximum number of items to select
     */
    public LimitedPhotoCurator(int max) {
        this.maxItems = max;
    }

    @Override
    public CurationResult curate(List<MediaItem> items) {

        // Sorts and filters the caller's list in place, unlike PhotoCurator, which copies it.
        Collections.sort(items, dateComparator);
        
        // 1. Remove duplicates, blurry, non-personal
        List<MediaItem> duplicateItems = removeDuplicates(items);
        List<MediaItem> blurryItems = removeBlurry(items);
        List<MediaItem> nonPersonalItems = removeNonPersonal(items);

        // 2. Add all relevant items from ES
        List<ElementalStory> stories = ElementalStoryGrouper.buildElementalStories(items);        
        // Takes at most one item from each story of 3 or more items, stopping at maxItems.
        List<MediaItem> curated = selectStoryItems(stories);  
        
        if (curated.size()>=maxItems) {
                // early exit if no more items may be added
                return new CurationResult(curated, blurryItems, duplicateItems, nonPersonalItems);
        }
        
        // 3. Fill in from ES 
        fillFromStories(curated, stories);
        
        // 4. Fill with remaining using top-score
        fillWithRemaining(curated,stories);
        
        return new CurationResult(curated, blurryItems, duplicateItems, nonPersonalItems);
    }

    List<MediaItem> selectStoryItems(List<ElementalStory> stories) {
        List<MediaItem> curated = new ArrayList<MediaItem>();
        
        Collections.sort(stories, storyOrder);
        
        for (ElementalStory es : stories) {
            // Note: we only select stories with 3 or more items.
            if (es.getItemCount()>=3) {
                if (curated.size()<maxItems)
                    curated.add(es.selectNextItem());
            }
        }
        return curated;
    }

    void fillFromStories(List<MediaItem> curated, List<ElementalStory> stories) {
        
        // repeatedly select from stories until 2/3 of maxItems filled
        
        int filledLimit = (int) (maxItems*0.66);
        boolean itemsSelected = true;
        // Ends when a whole pass selects nothing, so the loop stops even if no story qualifies.
        while(itemsSelected && curated.size()<filledLimit) {
            // stories are re-sorted on each pass
            Collections.sort(stories, storyOrder);
            itemsSelected = false;
            for (int i=0; i<stories.size() && curated.size()<filledLimit; i++){
                ElementalStory es = stories.get(i);
                if (isQualifyingStory(es)) {                    
                    // add the story's next item to curated    
                    curated.add(es.selectNextItem());
                    itemsSelected = true;
                }
            }
        }
    }
    
    /**
     * Example: a story of 10 with 3 selected passes 3 < 3.3. With a maxItems of 10, (int)3.3 = 3
     * >= 3 also passes. Because equality is allowed, a story can end one item above
     * (int)(0.33*maxItems).
     */
    boolean isQualifyingStory(ElementalStory story) {
        // now: 1.) 3+ items not already selected  2.) fewer than 33% of ES selected
        // 3.) no more than 33% of maxItems selected from it
        if (story.getNonSelectedCount() >= 3) {
             if (story.getSelectedCount()<(0.33*story.getItemCount())) {
                 if ((int) (0.33*maxItems)>=story.getSelectedCount()) {
                     return true;
                 }
             }
        }
        return false;
    }

    /**
     * Adds unselected story items in descending score order until maxItems is reached.
     */
    void fillWithRemaining(List<MediaItem> curated, List<ElementalStory> stories) {
        // collect the remaining items of all stories and sort
        List<MediaItem> remaining = new ArrayList<MediaItem>();
        for (ElementalStory story : stories) {
            remaining.addAll(story.getNonSelectedItems());
        }
        Collections.sort(remaining, scoreComparator);
        
        for (int i=0; i <remaining.size() && curated.size()<maxItems; i++){
            curated.add(remaining.get(i));
        }
        
    }
}
