/*
 * Creates stories and builds their titles. finalizeStory is the last step for a story: it titles
 * the story from its place, city, region and country names when it has locations, falls back to a
 * date-range title marked as automatic, and then has the story push identifiers to its items and
 * compute its own identifier. Trip-event titles pick the broadest shared level (one place, one
 * city, one region, one country or two countries) and compare it with the last location to decide
 * which names go into the "Trip to" formats.
 */
package com.altarel.realtimes;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class StoryTitles {

    static final Calendar calendar = Calendar.getInstance();
    /**
     * Medium date style in the default locale, fixed when the class loads, so later locale changes
     * do not reach it.
     */
    static final SimpleDateFormat dateFormat =  (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

    /**
     * Starts a story from one item and records that item's location in the story's tracker.
     */
    static Story createStory(final MediaItem item, final StoryType storyType) {
        Story story = new Story(storyType);
        story.addMediaItem(item);
        story.addItemToLocation(item);
        return story;
    }

    /**
     * The copy holds the same item objects and rebuilds its location tracker from them; the
     * original story is left as it is.
     */
    static Story copyStory(final Story story, final StoryType storyType) {
        Story copy = new Story(storyType);
        copy.getItems().addAll(story.getItems());
        copy.initializeLocations();
        return copy;
    }

    static Story finalizeStory(Story story, Location lastLocation, Context context, final StoryBuilder storyBuilder) {
        final int locationCount = story.getLocations().getLocationCount();
        final boolean isTripEvent = story.getStoryType() == StoryType.TRIP_EVENT;

        String title = null;
        // Without locations the location title is skipped; a location title that comes out null
        // also leads to the date title.
        if (locationCount > 0) {
            title = locationTitle(story, lastLocation, context);
        }

        boolean isAuto = false;
        if (title == null) {
            title = dateRangeTitle(story, isTripEvent, context);
            // Only titles derived from dates are flagged as automatic.
            isAuto = true;
        }

        story.setTitle(title, isAuto);
        story.populateIdentifiersToMediaItems();
        story.computeIdentifier();

        return story;
    }

    /**
     * Non-trip stories get "secondary - primary", latest distinct place name first: places A then
     * B give "B - A". For trip events, lastLocation is read only when there is a second place name
     * and the single-city case does not apply.
     */
    static String locationTitle(Story story, final Location lastLocation, final Context context) {
        final boolean isTripEvent = story.getStoryType() == StoryType.TRIP_EVENT;
        final LocationTracker locations = story.getLocations();

        String title = null;
        String place1 = locations.getPlaceNames().getPrimary();
        String place2 = locations.getPlaceNames().getSecondary();
        if (!isTripEvent) {
            if (place1 != null && place2 != null) {
                title =  place2 + " - " + place1;
            } else if (place1 != null) {
                title = place1;
            }
            return title;
        }

        String city1 = locations.getCities().getPrimary();
        String city2 = locations.getCities().getSecondary();
        String region1 = locations.getRegions().getPrimary();
        String region2 = locations.getRegions().getSecondary();
        String country1 = locations.getCountries().getPrimary();
        String country2 = locations.getCountries().getSecondary();

        // With one distinct place name, the trip is titled after that place.
        if (place2 == null) {
            // same place if we have it
                if (place1 != null) {
                    title = tripToTitle(place1, context);
                }
        } else if (place2 != null) {
            // two different place names in the same city
            if (city1 != null && city2 == null && region2 == null) {
                // Both places share one city and there is no second region.
                title = tripToTitle(city1, context);
            } else if (region1 != null && region2 == null) {
                // same state
                String itemState = lastLocation.getRegion();
                if (itemState != null && !itemState.equals(region1)) {
                    title = tripToTitle(region1, context);
                } else {
                    if (city2 != null) {
                        title = tripBetweenTitle(city2, city1, context);
                    }
                }
            } else if (country1 != null && country2 == null) {
                // same country, different state
                String itemCountry = lastLocation.getCountry();
                if (itemCountry != null && !itemCountry.equals(country1)) {
                    title = tripToTitle(country1, context);
                } else {
                    if (region2 != null) {
                        title = tripBetweenTitle(region2, region1, context);
                    }
                }
            } else if (country2 != null) {
                // different countries
                String itemCountry = lastLocation.getCountry();
                if (itemCountry != null && itemCountry.equals(country2)) {
                    String region = locations.regionForCountry(itemCountry, false);
                    if (region != null) {
                        title = tripBetweenTitle(region, country1, context);
                    }
                } else {
                    if (itemCountry != null && itemCountry.equals(country1)) {
                        String region = locations.regionForCountry(itemCountry, true);
                        if (region != null) {
                            title = tripBetweenTitle(country2, region, context);
                        }
                    } else {
                        title = tripBetweenTitle(country2, country1, context);
                    }
                }
            }
        }
        // Any branch that produced no title, for example because a region was missing, falls back
        // to the place names.
        if (title == null) {
            if (place1 != null && place2 != null) {
                title = tripBetweenTitle(place2, place1, context);
            } else if (place1 != null) {
                title = tripToTitle(place1, context);
            }
        }
        return title;
    }

    public static String dateRangeTitle(final Story story, final boolean isTripEvent, final Context context) {
        final Date startDate = story.getStartDate();
        final Date endDate = story.getEndDate();
        String title = null;
        // If either date is missing the title is null, and finalizeStory then stores that null.
        if (startDate != null && endDate != null) {
            final Date firstDate;
            final Date secondDate;

            // The dates are put in order, so the earlier one always comes first in the range.
            if (!endDate.before(startDate)) {
                firstDate = startDate;
                secondDate = endDate;
            } else {
                firstDate = endDate;
                secondDate = startDate;
            }

            final Calendar secondCal = Calendar.getInstance();
            final Calendar firstCal = Calendar.getInstance();
            secondCal.setTime(secondDate);
            firstCal.setTime(firstDate);
            // secondCal holds the later date. The range form is used unless both dates fall on the
            // same calendar day.
            if (secondCal.get(Calendar.YEAR) != firstCal.get(Calendar.YEAR) || secondCal.get(Calendar.DAY_OF_YEAR) != firstCal.get(Calendar.DAY_OF_YEAR)) {
                title = dateFormat.format(firstDate) + " - " + dateFormat.format(secondDate);
            } else {
                // single day
                title = dateFormat.format(firstDate);
            }
        }

        // Trip events wrap the date text, giving "Trip on " followed by the single date or the
        // range.
        if (isTripEvent && title != null) {
            title = tripOnDateTitle(title, context);
        }
        return title;
    }

    private static String tripToTitle(final String placeName, Context context) {
        String title = null;
        if (placeName != null) {
            // A null name gives a null title, so the caller's title stays unset.
            title = String.format("Trip to %1$s", placeName);
        }
        return title;
    }

    private static String tripBetweenTitle(final String placeName1, final String placeName2, Context context) {
        String title = null;
        if ((placeName1 != null) & (placeName2 != null)) {
            title = String.format("Trip to %1$s and %2$s", placeName1, placeName2);
        }
        return title;
    }

    private static String tripOnDateTitle(final String dateString, Context context) {
        return formatTitle(dateString, "Trip on %1$s");
    }

    private static String formatTitle(final String arg1, final String formatString) {
        return String.format(formatString, arg1);
    }
}
