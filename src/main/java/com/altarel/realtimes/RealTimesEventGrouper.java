/*
 * Splits the media items from the builder's provider into event stories, read in provider order
 * through a buffered wrapper. An item joins the running group only if it is within a time gap of
 * the group's last item, within a day gap of its first item, and near the last item's location.
 * All three thresholds grow with the builder's granulation factor. A group is closed when an item
 * fails to join or when it reaches the maximum size. Closed groups with at least the minimum count
 * are finalized, returned and passed to the story consumer, and smaller ones are dropped.
 */
package com.altarel.realtimes;

import android.content.Context;
import android.util.Log;

import com.altarel.realtimes.internal.BufferedMediaItemProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RealTimesEventGrouper implements StoryGenerator {


    @Override
    public List<Story> generateStories(StoryBuilder builder) {
        List<Story> stories = new ArrayList<>();

        int localMinMediaItemsInEvent = builder.getMinMediaItemsPerStory();
        int localMaxMediaItemsInEvent = builder.getMaxMediaItemsPerStory();

        Log.d("RTSDK-StoryCreation", "Starting REALTIMES event grouping! Version: " + VersionInfo.SDK_VERSION + " Important thresholds - minItemsInEvent: " + localMinMediaItemsInEvent + " maxItemsInEvent: " + localMaxMediaItemsInEvent);


        Context context = builder.getContext();

        final BufferedMediaItemProvider provider = new BufferedMediaItemProvider(builder.getMediaItemProvider());

        Story runningGroup = null;

        // Declared outside the loop and reset only when a group is closed; while a group is
        // running it is recomputed for every dated item.
        boolean groupItems = false;

        // Items that are null or lack a creation date are skipped without closing the running
        // group.
        for (boolean validNext = provider.moveToFirst(); validNext; validNext = provider.moveToNext()) {

            final MediaItem currentMediaItem = provider.getMediaItem();

            if (currentMediaItem == null) {
                continue;
            }

            Date currentDate = currentMediaItem.getCreationDate();

            if (currentDate != null) {

                if (runningGroup != null) {

                    MediaItem lastMediaItem = runningGroup.getLastItem();
                    Date lastDateInLineup = lastMediaItem.getCreationDate();
                    // The day gap is measured from the group's first item, so it limits the whole
                    // span of a group, while the time gap only limits the spacing between
                    // neighbouring items.
                    Date firstDateInLineup = runningGroup.getMediaItems().get(0).getCreationDate();
                    float granulationLevel = builder.getGranulationFactor();


                    // Check if this media item is within the day gap of the first one in the lineup.
                    boolean onSameDay = isWithinDayGap(firstDateInLineup, currentDate, granulationLevel);

                    groupItems = (
                            (isWithinTimeGap(lastDateInLineup, currentDate, granulationLevel)) &&
                                    onSameDay &&
                                    isNearbyLocation(lastMediaItem, currentMediaItem, granulationLevel)
                    );



                }

                if (groupItems) {
                    runningGroup.addMediaItem(currentMediaItem);
                    runningGroup.addItemToLocation(currentMediaItem);

                }

                // Reasons to break the current lineup and make a new one: non-contiguous media, size over the max items count of event
                if(!groupItems || (runningGroup != null && runningGroup.getCount() >= localMaxMediaItemsInEvent)) {

                    if (runningGroup != null && runningGroup.getCount() >= localMinMediaItemsInEvent) {

                        Log.d("RTSDK-StoryCreation", "Group item is false, Cluster size is: " + runningGroup.getCount());

                        // Group has enough items to make the cut, so add it to final list
                        Story newStory = StoryTitles.finalizeStory(runningGroup, null, context, builder);
                        stories.add(newStory);

                        Log.d("RTSDK-StoryCreation", "Added group to final list and notified story builder!");

                        builder.getStoryConsumer().onStoryCreated(builder, newStory);
                    }


                    // The new group starts from the current item, unless it already went into the finished group.
                    runningGroup = groupItems ? null : StoryTitles.createStory(currentMediaItem, StoryType.HOME_EVENT);
                    // After a group closes because it is full, runningGroup becomes null, so the
                    // next dated item starts a new group through this same branch.
                    groupItems = false;
                }

            } else {
                Log.w("RTSDK-StoryCreation", "Ignoring the MediaItem , since there was no creation date specified ");
            }
        }

        // Finalize last group
        if (runningGroup != null && runningGroup.getCount() >= localMinMediaItemsInEvent) {

            // A valid group is still in progress, so check size
            Story newStory = StoryTitles.finalizeStory(runningGroup, null, context, builder);
            stories.add(newStory);

            builder.getStoryConsumer().onStoryCreated(builder, newStory);
        }

        return stories;
    }

    private boolean isWithinTimeGap(Date firstItemDate, Date secondItemDate, float granulationLevel){

        // Maps granulation 0 to 15 minutes and 1 to 2 hours in milliseconds; at 0.5 this gives
        // 900000 + 0.5 × 6300000 = 4050000 ms (67.5 minutes), and the comparison is strict.
        double maxTimeGap = interpolate(granulationLevel, 0, 1, 15 * 60 * 1000d, 2 * 60 * 60 * 1000d);

        long dateDiff = Math.abs(firstItemDate.getTime() - secondItemDate.getTime());

        return dateDiff < maxTimeGap;
    }

    private boolean isWithinDayGap(Date firstItemDate, Date secondItemDate, float granulationLevel){

        // Maps granulation 0 to 3 hours and 1 to 48 hours; at 0.5 this gives 10800000 + 0.5 ×
        // 162000000 = 91800000 ms (25.5 hours).
        double maxDayGap = interpolate(granulationLevel, 0, 1, 3 * 60 * 60 * 1000d, 48 * 60 * 60 * 1000d);

        long dateDiff = Math.abs(firstItemDate.getTime() - secondItemDate.getTime());

        return dateDiff < maxDayGap;
    }

    private boolean isNearbyLocation(MediaItem item1, MediaItem item2, float granulationLevel){

        // At a granulation of 1 the distance is never checked, so only time and day gaps split
        // groups.
        boolean bypassLocationCheck = ( Math.abs(granulationLevel - 1f) < 1e-05f);

        if (bypassLocationCheck) {
            return true;
        }

        if ( !(item2.hasLocation() && item1.hasLocation() ) )
        {
            // If either location is nil, consider it as nearby
            return true;
        }

        // Compute remaining distance
        double remainingLocationDistanceLimit = interpolate(granulationLevel, 0, 1, 3.10686, 31.068600000000004);


        return item2.getLocation().isWithinRadius(item1.getLocation(), remainingLocationDistanceLimit);
    }

    /**
     * Mapping value in range [first_start, first_end] to [second_start, second_end]
     */
    private double interpolate (double value, double first_start, double first_end, double second_start, double second_end) {
        // Every caller passes 0 and 1 as the source range, so this reduces to second_start + value
        // × (second_end − second_start); values outside [0, 1] extrapolate linearly because
        // nothing clamps them.
        return (value - first_start) * (second_end - second_start) / (first_end - first_start) + second_start;
    }

}
