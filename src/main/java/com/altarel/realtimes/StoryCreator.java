package com.altarel.realtimes;

import android.content.Context;
import android.util.Log;

import com.altarel.realtimes.internal.BufferedMediaItemProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class StoryCreator implements StoryGenerator {
    static final StoryType homeEventType = StoryType.HOME_EVENT;
    static final StoryType awayEventType = StoryType.AWAY_EVENT;
    static final StoryType tripEventType = StoryType.TRIP_EVENT;

    static boolean isSameDay(Date startDate, Date endDate) {
        boolean value = false;

        do {
            // Reference equality also covers both dates being null, which counts as the same day.
            if (startDate == endDate) {
                value = true;
                break;
            }

            // a null date can only be the same as the other null date
            if ((startDate == null) || (endDate == null))
                break;

            // these dates aren't more than 24 hours apart
            long startTime = startDate.getTime();
            long endTime = endDate.getTime();

            // make time positive
            long timeDelta = (startTime > endTime) ? (startTime - endTime) : (endTime - startTime);

            // Quick rejection, since two times more than 24 hours apart can never share a day
            // index.
            if (timeDelta > 86400000L)
                break;

            // both times must fall on the same local day
            long startDay = (startTime + StoryTitles.calendar.getTimeZone().getOffset(startTime)) / 86400000L;
            long endDay = (endTime + StoryTitles.calendar.getTimeZone().getOffset(endTime)) / 86400000L;

            if (startDay != endDay)
                break;

            value = true;
        }
        while (false);

        return value;
    }

    private static void notifyStories(StoryBuilder storyBuilder, List<Story> stories) {
        for (Story story : stories) {
            notifyStoryCreated(storyBuilder, story);
        }
    }

    private static void notifyStoryCreated(StoryBuilder storyBuilder, Story story) {
        StoryConsumer storyConsumer = storyBuilder.getStoryConsumer();

        // Without a consumer, stories are still returned but nobody is notified.
        if (storyConsumer != null) {
            storyConsumer.onStoryCreated(storyBuilder, story);
        }
    }

    private static boolean isCountAheadOfLast(Story story, List<Story> stories, int threshold) {
        boolean value = false;

        do {
            int countOfStories = stories.size();

            // With no held-back groups nothing is published.
            if (countOfStories == 0)
                break;

            Story lastStory = stories.get(stories.size() - 1);
            int delta = story.getCount() - lastStory.getCount();

            value = (delta >= threshold);
        }
        while (false);

        return value;
    }

    private static boolean meetsThreshold(Story story, Location homeLocation, int threshold, int awayThreshold) {
        boolean value = false;

        do {
            // A missing group never qualifies.
            if (story == null)
                break;

            // home events must have a certain number of items to be valid
            // away events will be accepted only if they have a larger number of items
            boolean awayFromHome = isAwayFromStory(story, homeLocation);
            int minCount = awayFromHome ? awayThreshold : threshold;

            if (story.getCount() < minCount)
                break;

            value = true;
        }
        while (false);

        return value;
    }

    // returns true if the first location is away from the home location
    static boolean isAwayFrom(Location location, Location homeLocation) {
        boolean value = false;

        do {
            // With no home, no location, or no geo position the item counts as at home.
            if ((homeLocation == null) || (location == null))
                break;

            if (!location.hasGeoLocation())
                break;

            value = !homeLocation.isWithinRadius(location, 60.0);
        }
        while (false);

        return value;
    }

    static boolean isAwayFromStory(Story story, Location homeLocation) {
        Location location = story.getLocations().getCenterLocation();
        return isAwayFrom(location, homeLocation);
    }

    static Location inferHomeLocation(StoryBuilder storyBuilder) {
        Location homeLocation = null;

        do {
            LocationCellMap locationCellMap = new LocationCellMap();

            LocationCell currentCell = null;
            LocationCell bestCell;

            // collect the item locations into cells and pick the most populated one as home
            MediaItemProvider mediaItemProvider = storyBuilder.getMediaItemProvider();
            // A single pass groups located items into cells. Consecutive items near the current
            // cell skip the map lookup.
            boolean moreItems = mediaItemProvider.moveToFirst();

            while (moreItems) {
                MediaItem mediaItem = mediaItemProvider.getMediaItem();

                if (mediaItem == null) {
                    moreItems = mediaItemProvider.moveToNext();
                    continue;
                }

                Location location = mediaItem.getLocation();

                if (location != null) {
                    // if we have a current cell and the item is near that cell then just keep going
                    // if we're not near then we're going to try to insert the cell into the list
                    if (currentCell != null) {
                        if (!currentCell.isNear(location)) {
                            // here we are near a different cell or we need to create a new one
                            LocationCell bestMatchCell = locationCellMap.findCell(location);

                            if (bestMatchCell != null) {
                                // good we found an existing cell so update that one
                                currentCell = bestMatchCell.recordVisit();

                                // accumulate the actual location item
                                currentCell.addLocation(location);
                            }
                            else {
                                // didn't find a match, create a new cell and add it to the list
                                currentCell = new LocationCell(location);
                                locationCellMap.insertSorted(currentCell);
                            }
                        }
                        else {
                            // accumulate the actual location item
                            currentCell.addLocation(location);
                        }
                    }
                    else {
                        // now we need to update the list of cells
                        currentCell = locationCellMap.findCell(location);

                        if (currentCell == null) {
                            currentCell = new LocationCell(location);
                            locationCellMap.insertSorted(currentCell);
                        }
                        else {
                            // accumulate the actual location item
                            currentCell.addLocation(location);
                        }
                    }
                }

                moreItems = mediaItemProvider.moveToNext();
            }

            int totalPopulation = locationCellMap.getTotalPopulation();

            // With fewer than 10 items counted in the cells, no home is inferred and the builder
            // is left unchanged.
            if (totalPopulation < 10)
                break;

            bestCell = locationCellMap.getTopCell();

            if (bestCell == null)
                break;

            // save off the center location of this top cell
            homeLocation = bestCell.getCenter();

            // find the most qualified location (the one closest to the center) and take that city,region,country and place name info
            ArrayList<Location> locationArray = bestCell.getLocations();
            if (locationArray != null) {
                Location bestLocation = null;
                double latitude = homeLocation.getLatitude();
                double longitude = homeLocation.getLongitude();
                double minDistance = Double.MAX_VALUE;

                for (Location itemLocation : locationArray) {
                    double latitude2 = itemLocation.getLatitude();
                    double longitude2 = itemLocation.getLongitude();

                    double xDistance;
                    double yDistance;
                    double magnitude;

                    xDistance = Location.latitudeDistance(latitude2, latitude);
                    yDistance = Location.longitudeDistance(longitude2, longitude, latitude2, latitude);

                    magnitude = Math.sqrt((yDistance * yDistance) + (xDistance * xDistance));
                    if (minDistance > magnitude) {
                        minDistance = magnitude;
                        bestLocation = itemLocation;
                    }
                }

                // Only the place names are copied. The coordinates stay at the cell center.
                if (bestLocation != null) {
                    homeLocation.setCity(bestLocation.getCity());
                    homeLocation.setCountry(bestLocation.getCountry());
                    homeLocation.setPlacename(bestLocation.getPlacename());
                    homeLocation.setRegion(bestLocation.getRegion());
                }

            }

            // update the story builder so that the other methods will work correctly
            storyBuilder.setHomeLocation(homeLocation);
        }
        while (false);

        return homeLocation;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public List<Story> generateStories(StoryBuilder storyBuilder) {
        Story currentEvent = null;
        Story currentTrip = null;
        List<Story> events = new ArrayList<>();
        List<Story> possibleEvents = new ArrayList<>();
        int minItemsPerStory = storyBuilder.getMinMediaItemsPerStory();
        // Away from home groups need more than twice the normal minimum, e.g. a minimum of 5 gives
        // 11.
        int minItemsPerAwayFromHomeEvent = minItemsPerStory * 2 + 1;
        int maxItemsPerStory = storyBuilder.getMaxMediaItemsPerStory();
        // Away groups are capped at 60% of the maximum, truncated, e.g. a maximum of 20 gives 12
        // and a maximum of 7 gives 4.
        int maxItemsPerEvent = (int) ((float) maxItemsPerStory * 0.6F);
        // With a minimum of 5 and a maximum of 8 the away cap is 4, so no away group could ever
        // qualify and away items never start one.
        boolean allowAwayFromHomeEvents = maxItemsPerEvent > minItemsPerStory;
        Log.d("RTSDK-StoryCreation", "Starting REALTIMES GROUPING! Version: " + VersionInfo.SDK_VERSION +
                " Important thresholds - minItemsInTripOrHomeEvent: " + minItemsPerStory +
                " minItemsInAwayFromHomeEvent: " + minItemsPerAwayFromHomeEvent +
                " maxItemsInTripOrHomeEvent: " + maxItemsPerStory);
        Location homeLocation = null;

        do {
            // When doesUseHomeLocation() is false, the home location set on the builder is used as
            // is. When it is true, home is inferred from the items, and a successful inference
            // also stores it on the builder.
            if (!storyBuilder.doesUseHomeLocation()) {
                homeLocation = storyBuilder.getHomeLocation();
            } else {
                homeLocation = inferHomeLocation(storyBuilder);
            }

            if (homeLocation != null) {
                Log.d("RTSDK-StoryCreation", homeLocation.toString());
            }

        }
        while (false);

        Context realtimesContext = storyBuilder.getContext();

        // allow the story builder to look ahead in order to create groups and trips
        // this is imperative to creating the tripEventType move type properly
        BufferedMediaItemProvider bufferedMediaItemProvider = new BufferedMediaItemProvider(storyBuilder.getMediaItemProvider());

        boolean moreItems = bufferedMediaItemProvider.moveToFirst();
        while (moreItems) {
            MediaItem mediaItem = bufferedMediaItemProvider.getMediaItem();

            if (mediaItem == null) {
                moreItems = bufferedMediaItemProvider.moveToNext();
                continue;
            }

            // we don't accept media items without a creation date
            Date currentDate = mediaItem.getCreationDate();

            if (currentDate == null) {
                Log.w("RTSDK-StoryCreation", "Ignoring the MediaItem "  + ", since there was no creation date specified ");
                moreItems = bufferedMediaItemProvider.moveToNext();
                continue;
            }

            boolean awayFromHome = isAwayFrom(mediaItem.getLocation(),homeLocation);
            boolean groupItem = false;
            boolean inTrip = false;
            // A one element array lets acceptsCursorItem report whether the item was accepted as a
            // cursor item.
            boolean cursorItem[] = new boolean[1];

            if (currentEvent != null) {
                MediaItem previousMediaItem = currentEvent.getLastItem();
                // A missing previous date makes isSameDay return false, so the item is not grouped
                // under the same day rule.
                Date previousDate = previousMediaItem != null ? previousMediaItem.getCreationDate() : null;

                if (StoryMatcher.matchesLocation(currentEvent, mediaItem)) {
                    // determine whether this item matches the current event
                    DateDifference dateDifference = new DateDifference(previousDate, currentDate);
                    int hours = dateDifference.getHours();

                    // if we know the home location and we're not away from it, then the item must be from the same day
                    if ((homeLocation != null) && !awayFromHome) {
                        groupItem = isSameDay(currentDate, previousDate);
                    } else {
                        // otherwise allow a gap of up to 48 hours since the last item
                        if (hours <= 48)
                            groupItem = true;
                    }
                }
                else if (StoryMatcher.acceptsCursorItem(currentEvent, bufferedMediaItemProvider,cursorItem) ) {
                    groupItem = isSameDay(currentDate, previousDate);
                }
            }

            // process the current group event
            if (groupItem) {
                // groupItem is only set while currentEvent is non-null.
                currentEvent.addMediaItem(mediaItem);

                // don't adjust the location if it's a cursor item
                if (!cursorItem[0]) {
                    currentEvent.addItemToLocation(mediaItem);
                }
            }

            // currentEvent == null? or full?
            boolean createNewGroup = !groupItem || ((currentEvent != null) && (currentEvent.getCount() >= (currentEvent.getStoryType() == awayEventType ? maxItemsPerEvent : maxItemsPerStory)));

            // if the item was not grouped or the current group is full, close the current group
            if (createNewGroup) {
                // if current group has collected some items then create an Event from it
                if (currentEvent != null)
                    Log.d("RTSDK-StoryCreation", "Group item is " + inTrip +", Cluster size is: " + currentEvent.getCount());

                if (meetsThreshold(currentEvent, homeLocation, minItemsPerStory, minItemsPerAwayFromHomeEvent)) {
                    Log.d("RTSDK-StoryCreation", "Should add event is true");
                    Story event = StoryTitles.finalizeStory(currentEvent, homeLocation, realtimesContext, storyBuilder);

                    // While a trip is open, finished groups are held back and published only if
                    // the trip ends well ahead of them.
                    if (currentTrip != null) {
                        Log.d("RTSDK-StoryCreation", "Added group to possible list of events since trip is active!");
                        possibleEvents.add(event);
                    } else {
                        events.add(event);
                        Log.d("RTSDK-StoryCreation", "Added group to final list and notified story builder!");
                        notifyStoryCreated(storyBuilder, event);
                    }
                }

                // replace current group with a new group
                // start a new current group with this one item
                // determine the move type
                StoryType moveTypeForGroupItem = homeEventType;  // assume not away

                // an item without a location counts as away unless the surrounding items are near home
                if (awayFromHome || (mediaItem.getLocation() == null && !StoryMatcher.isNearLocationSameDay(bufferedMediaItemProvider,homeLocation))) {
                    moveTypeForGroupItem = awayEventType;
                }
                // if away from home events are not allowed, we just ignore this item for now
                // and let the next one create the new group
                if ( (awayFromHome == false) || (awayFromHome && allowAwayFromHomeEvents) ) {
                    currentEvent = StoryTitles.createStory(mediaItem, moveTypeForGroupItem);
                } else {
                    currentEvent = null;
                }
            }


            // here we attempt to create trips from the current group items since they
            // are in and out of each of different home and away locations

            if ( (currentTrip != null) && currentTrip.getCount() > maxItemsPerStory &&
                    ((currentEvent != null && currentEvent.getCount() <= 1)) )
            {
                Log.d("RTSDK-StoryCreation", "Ending current trip because of max items!");

                if (currentTrip.getCount() >= minItemsPerStory) {
                    Log.d("RTSDK-StoryCreation","Added trip: " + currentTrip.getTitle());

                    events.add(StoryTitles.finalizeStory(currentTrip, homeLocation, realtimesContext, storyBuilder));
                    notifyStoryCreated(storyBuilder, currentTrip);
                }

                // add possible events to list and notify
                if (isCountAheadOfLast(currentTrip, possibleEvents, minItemsPerAwayFromHomeEvent)) {
                    Log.d("RTSDK-StoryCreation","Adding " + possibleEvents.size() + " events during trip");
                    notifyStories(storyBuilder, possibleEvents);
                    events.addAll(possibleEvents);
                }

                // Held-back groups that were not published are dropped together with the trip.
                possibleEvents.clear();
                currentTrip = null;
            }

            // currentTrip == null ?
            if (currentTrip == null) {
                // create a trip only if the item is away from home
                // (not in time so we will deal with that next)
                // but only if it was not in a cursor.

                if (awayFromHome && !cursorItem[0]) {
                    // if there is a currentEvent already then use it as the initial item in the trip
                    if ((currentEvent != null) && (currentEvent.getCount() > 0)) {
                        // make a new trip from the current event
                        currentTrip = StoryTitles.copyStory(currentEvent, tripEventType);
                    } else {
                        // create a new trip from the item
                        currentTrip = StoryTitles.createStory(mediaItem, tripEventType);
                    }
                }
            } else {
                MediaItem previousMediaItem = currentTrip.getLastItem();
                Date previousDate = previousMediaItem != null ? previousMediaItem.getCreationDate() : null;

                // here we determine if we need to end the current trip
                DateDifference dateDifference = new DateDifference(previousDate, currentDate);
                int hours = dateDifference.getHours();

                // here we determine if we should add this item to the current trip
                // an item back home ends the trip, and so does an item without a location after a long gap
                if ((!cursorItem[0] && !awayFromHome && mediaItem.hasLocation()) || (!mediaItem.hasLocation() && hours > 96)) {
                    Log.d("RTSDK-StoryCreation", "Ending trip, size is: " + currentTrip.getCount());

                    if (currentTrip.getCount() >= minItemsPerStory) {
                        // if we have a group that precedes this item, then remove it from the trip
                        // but only if the group contains more than one item.
                        if ((currentEvent != null) && (currentEvent.getCount() > 1)) {
                            Log.d("RTSDK-StoryCreation", "Current event straddles end of trip, removing " + currentEvent.getCount() + " items from trip!");

                            // remove the items
                            for (MediaItem item : currentEvent.getItems()) {
                                currentTrip.removeMediaItem(item);
                            }
                        }

                        Log.d("RTSDK-StoryCreation", "Adding trip with " + currentTrip.getCount() + " items");
                        events.add(StoryTitles.finalizeStory(currentTrip, homeLocation, realtimesContext, storyBuilder));
                        notifyStoryCreated(storyBuilder, currentTrip);

                        // add possible events to list and notify
                        if (isCountAheadOfLast(currentTrip, possibleEvents, minItemsPerAwayFromHomeEvent)) {
                            Log.d("RTSDK-StoryCreation","Adding " + possibleEvents.size() + " events during trip");
                            notifyStories(storyBuilder, possibleEvents);
                            events.addAll(possibleEvents);
                        }
                    }

                    possibleEvents.clear();
                    currentTrip = null;
                } else {
                    // the item may still belong to the current trip
                    // it is added if the time gap is small, it is a cursor item or it is close enough to the trip

                    // distance between current item and current trip is less than 60 km
                    Location saveLocation = currentTrip.getLocations().getCenterLocation();
                    Location itemLocation = mediaItem.getLocation();

                    // The item stays in the trip if the gap is at most 96 hours, it is a cursor
                    // item, or it lies within the 60.0 radius of the trip's center.
                    if ((hours <= 96) || cursorItem[0] ||
                            ((itemLocation != null) && (itemLocation.isWithinRadius(saveLocation, 60.0)))) {
                        currentTrip.addMediaItem(mediaItem);
                        currentTrip.addItemToLocation(mediaItem);
                        inTrip = true;
                    }

                    if (!inTrip || (currentTrip != null && currentTrip.getCount() >= maxItemsPerStory)) {

                        Log.d("RTSDK-StoryCreation", "Ending trip, size is: " + currentTrip.getCount());

                        boolean startWithCurrentGroup = false;

                        // A trip below minItemsPerStory is dropped without being published.
                        // possibleEvents is then not cleared and carries over to the next trip.
                        if (currentTrip.getCount() >= minItemsPerStory) {
                            // if we have a group that precedes this item, then remove it from the trip
                            // because it starts a new trip
                            // but only if we have more than one item in the group.
                            if ((currentEvent != null) && (currentEvent.getCount() > 1)) {
                                Log.d("RTSDK-StoryCreation", "Current event straddles end of trip, removing " + currentEvent.getCount() + " items from trip!");

                                // remove the items
                                for (MediaItem item : currentEvent.getItems())
                                {
                                    currentTrip.removeMediaItem(item);
                                }

                                startWithCurrentGroup = true;
                            }

                            Log.d("RTSDK-StoryCreation", "Adding trip with " + currentTrip.getCount() + " items");
                            events.add(StoryTitles.finalizeStory(currentTrip, homeLocation, realtimesContext, storyBuilder));
                            notifyStoryCreated(storyBuilder, currentTrip);

                            // add possible events to list and notify
                            if (isCountAheadOfLast(currentTrip, possibleEvents, minItemsPerAwayFromHomeEvent)) {
                                Log.d("RTSDK-StoryCreation","Adding " + possibleEvents.size() + " events during trip");
                                notifyStories(storyBuilder, possibleEvents);
                                events.addAll(possibleEvents);
                            }

                            possibleEvents.clear();
                        }

                        // The next trip starts from the group that was taken out of the ended
                        // trip, or else from the current item.
                        currentTrip = startWithCurrentGroup ? StoryTitles.copyStory(currentEvent, tripEventType) : StoryTitles.createStory(mediaItem, tripEventType);
                    }
                }
            }

            moreItems = bufferedMediaItemProvider.moveToNext();
        }

        // now process the residual group and see if it meets the threshold
        if (meetsThreshold(currentEvent, homeLocation, minItemsPerStory, minItemsPerAwayFromHomeEvent)) {

            Story event = StoryTitles.finalizeStory(currentEvent, homeLocation, realtimesContext, storyBuilder);

            if (currentTrip != null) {
                Log.d("RTSDK-StoryCreation", "Added group to possible list of events since trip is active!");
                possibleEvents.add(event);
            } else {
                Log.d("RTSDK-StoryCreation", "Added group to final list and notified story builder!");
                events.add(event);
                notifyStoryCreated(storyBuilder, event);
            }
        }

        // process the residual trip
        if ((currentTrip != null) && (currentTrip.getCount() >= minItemsPerStory)) {
            Log.d("RTSDK-StoryCreation", "Ending trip, size is: " + currentTrip.getCount());

            Log.d("RTSDK-StoryCreation","Adding trip with " + currentTrip.getCount() + " items");
            events.add(StoryTitles.finalizeStory(currentTrip, homeLocation, realtimesContext, storyBuilder));
            notifyStoryCreated(storyBuilder, currentTrip);

            // add possible events to list and notify
            if (isCountAheadOfLast(currentTrip, possibleEvents, minItemsPerAwayFromHomeEvent)) {
                Log.d("RTSDK-StoryCreation","Adding " + possibleEvents.size() + " events during trip");
                notifyStories(storyBuilder, possibleEvents);
                events.addAll(possibleEvents);
            }

            possibleEvents.clear();
        }

        // Stories are listed in the order they closed, with published held-back groups following
        // their trip.
        return events;
    }
}
