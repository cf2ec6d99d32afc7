/*
 * Groups media items into flashback stories for a target date. buildStories walks the item
 * provider in order and keeps one open story at a time. Each item the period matcher accepts joins
 * that story while its year offset from the target year stays the same. A change of offset, a
 * non-matching item after a story of two or more items, or the end of the data closes the story:
 * it is titled through StoryTitles.finalizeStory, added to the result and reported to the story
 * consumer when one is set.
 */
package com.altarel.realtimes;

import android.content.Context;

import com.altarel.realtimes.internal.BufferedMediaItemProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

class StoryCollector {

    List<Story> buildStories(Date creationDate, StoryBuilder storyBuilder, FlashbackPeriodType periodType, Context context) {
        List<Story> stories = new ArrayList<Story>();

        Story currentStory = null;
        boolean moveToNext = true;

        // Year offset of the open story, computed as target year minus the item's year; an item
        // from two years before the target has offset 2.
        int currentYearOffset = -1;

        final StoryConsumer storyConsumer = storyBuilder.getStoryConsumer();
        final BufferedMediaItemProvider itemProvider = new BufferedMediaItemProvider(storyBuilder.getMediaItemProvider());
        // When moveToFirst returns false the loop never runs and an empty list is returned.
        moveToNext = itemProvider.moveToFirst();

        final PeriodMatcher periodMatcher = PeriodMatcherFactory.forPeriodType(periodType);

        final Calendar cal = Calendar.getInstance();
        cal.setTime(creationDate);
        int currentYear = cal.get(Calendar.YEAR);
        Calendar itemCal = Calendar.getInstance();
 
        while (moveToNext) {
            MediaItem item = itemProvider.getMediaItem();

            if (item != null) {
                if (item.getCreationDate() == null) {   // skip items without a creation date
                    // Advancing here and continuing skips the moveToNext at the bottom, so each
                    // pass moves exactly one item.
                    moveToNext = itemProvider.moveToNext();
                    continue;
                }
                if (periodMatcher.matches(creationDate, item)) {
                    if (currentStory != null) {
                        itemCal.setTime(item.getCreationDate());
                        int yearOffset = currentYear - itemCal.get(Calendar.YEAR);
                        if (currentYearOffset == yearOffset) {
                            currentStory.addMediaItem(item);
                        } else {
                            // moved to another year
                            if (currentStory.getCount() >= 1) {
                                // The returned story replaces the open one; a new period then
                                // starts from the current item with its own offset.
                                currentStory = StoryTitles.finalizeStory(currentStory, null, context, storyBuilder);
                                stories.add(currentStory);

                                if (storyConsumer != null) {
                                    storyConsumer.onStoryCreated(storyBuilder, currentStory);
                                }
                                currentStory = createPeriod(item, periodType, yearOffset);
                                currentYearOffset = yearOffset;
                            }
                        }
                    } else {
                        itemCal.setTime(item.getCreationDate());
                        currentYearOffset = currentYear - itemCal.get(Calendar.YEAR);
                        currentStory = createPeriod(item, periodType, currentYearOffset);
                    }
                } else {
                    // A story holding a single item is not closed here; it stays open, and a later
                    // match with the same offset can still join it.
                    if (currentStory != null && currentStory.getCount() > 1) {
                        currentStory = StoryTitles.finalizeStory(currentStory, null, context, storyBuilder);
                        stories.add(currentStory);

                        if (storyConsumer != null) {
                            storyConsumer.onStoryCreated(storyBuilder, currentStory);
                        }
                        currentStory = null;
                        // The offset is reset only when the story is closed, so an open story
                        // keeps its year.
                        currentYearOffset = -1;
                    }
                }
            }
            moveToNext = itemProvider.moveToNext();
        }
        // The last story also goes through finalizeStory here, which sets its title and
        // identifiers.
        if (currentStory != null && currentStory.getCount() >= 1) {
            currentStory = StoryTitles.finalizeStory(currentStory, null, context, storyBuilder);
            stories.add(currentStory);

            if (storyConsumer != null) {
                storyConsumer.onStoryCreated(storyBuilder, currentStory);
            }
        }
        return stories;
    }

    /**
     * Each period starts with its first item, so its count is at least one.
     */
    private FlashbackPeriodInTime createPeriod(MediaItem item, FlashbackPeriodType periodType, int yearOffset) {
        FlashbackPeriodInTime period = new FlashbackPeriodInTime(periodType, yearOffset);
        period.addMediaItem(item);
        return period;
    }
}
