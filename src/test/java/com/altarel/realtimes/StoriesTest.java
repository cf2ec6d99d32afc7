/*
 * Runs StoryBuilder's story creation over in-memory photos. builder() makes an instance without
 * calling its constructor, sets the context by reflection and the options by setters, and installs
 * a StoryConsumer. That consumer records callbacks into calls and stories into created. Each test
 * builds photos at chosen times and places, runs one creation call, then checks the callback
 * sequence and the stories' types, sizes, flashback years and titles.
 */
package com.altarel.realtimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Job 3, behind the key: StoryBuilder's constructor refuses without a key (RealTimesSDKTest), and
 * no key can pass, so the builder is made here without running it; everything after is the SDK's
 * own story creation.
 */
@RunWith(RobolectricTestRunner.class)
public class StoriesTest {
    /**
     * Location takes longitude first and latitude second, matching the order photo() passes them
     * in.
     */
    private static final Location HOME = new Location(-122.42, 37.77);
    private static final Location AWAY = new Location(-74.0, 40.71);

    /**
     * calls holds started, completed and any exception text in order, so an exception would show
     * up in the asserted string.
     */
    private final List<Story> created = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();

    private StoryBuilder builder(List<MediaItem> items) throws Exception {
        Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        unsafeField.setAccessible(true);
        // allocateInstance gives an object whose fields hold only their defaults, so what the
        // tests need is set right after: the context through ReflectionHelpers and the rest
        // through the setters.
        StoryBuilder builder = (StoryBuilder) ((sun.misc.Unsafe) unsafeField.get(null)).allocateInstance(StoryBuilder.class);
        ReflectionHelpers.setField(builder, "context", RuntimeEnvironment.getApplication());
        // Stories are held to between 3 and 300 items; a home location is given even though
        // useHomeLocation is false.
        builder.setGranulationFactor(-1);
        builder.setMinMediaItemsPerStory(3);
        builder.setMaxMediaItemsPerStory(300);
        builder.setUseHomeLocation(false);
        builder.setHomeLocation(HOME);
        builder.setMediaItemProvider(new CollectionMediaItemProvider(items));
        builder.setStoryConsumer(new StoryConsumer() {
            public void onStoryCreationStarted(StoryBuilder b) { calls.add("started"); }
            public void onStoryCreated(StoryBuilder b, Story story) { created.add(story); }
            public void onException(Exception e) { calls.add("exception " + e); }
            public void onStoryCreationCompleted(StoryBuilder b) { calls.add("completed"); }
        });
        return builder;
    }

    private static MediaItem photo(int year, int month, int day, int hour, Location where) {
        Calendar cal = Calendar.getInstance();
        // clear() zeroes every field first, so minutes, seconds and milliseconds are 0, and photos
        // at the same hour get the same time and identifier.
        cal.clear();
        cal.set(year, month, day, hour, 0);
        MediaItem item = new MediaItem(MediaType.PHOTO, "p" + cal.getTimeInMillis());
        item.setCreationDate(cal.getTime());
        // Each photo gets its own Location copy, or none when where is null.
        item.setLocation(where == null ? null : new Location(where.getLongitude(), where.getLatitude()));
        return item;
    }

    @Test
    public void createStoriesGivesAHomeEventAndATrip() throws Exception {
        List<MediaItem> items = new ArrayList<>();
        // Five photos at home on one day, then two a day away on three days, then one more home
        // photo alone on the 20th.
        for (int h = 10; h < 15; h++) items.add(photo(2020, Calendar.MARCH, 1, h, HOME));
        for (int d = 10; d < 13; d++) {
            items.add(photo(2020, Calendar.MARCH, d, 9, AWAY));
            items.add(photo(2020, Calendar.MARCH, d, 18, AWAY));
        }
        items.add(photo(2020, Calendar.MARCH, 20, 12, HOME));
        builder(items).createStories();

        // No exception callback falls between start and completion.
        assertEquals("[started, completed]", calls.toString());
        // The lone photo of the 20th is in neither story: the home event holds the five photos of
        // the 1st, and the trip holds the six away.
        assertEquals(2, created.size());
        assertEquals(StoryType.HOME_EVENT, created.get(0).getStoryType());
        assertEquals(5, created.get(0).getMediaItems().size());
        assertEquals(StoryType.TRIP_EVENT, created.get(1).getStoryType());
        assertEquals(6, created.get(1).getMediaItems().size());
    }

    @Test
    public void flashbacksGiveOneStoryPerEarlierYear() throws Exception {
        List<MediaItem> items = new ArrayList<>();
        for (int year = 2019; year >= 2017; year--) {
            // Two photos each on 5 June of the three previous years, plus a July photo in 2016
            // that a DAY flashback for 5 June must not collect.
            items.add(photo(year, Calendar.JUNE, 5, 10, null));
            items.add(photo(year, Calendar.JUNE, 5, 12, null));
        }
        items.add(photo(2016, Calendar.JULY, 5, 12, null));
        Calendar today = Calendar.getInstance();
        today.clear();
        today.set(2020, Calendar.JUNE, 5, 8, 0);
        builder(items).createThisPeriodInTimeFlashbacks(today.getTime(), FlashbackPeriodType.DAY);

        // The flashbacks come back nearest year first, with years difference 1, 2 and 3, each
        // holding its two photos.
        assertEquals("[started, completed]", calls.toString());
        assertEquals(3, created.size());
        for (int i = 0; i < 3; i++) {
            FlashbackPeriodInTime flashback = (FlashbackPeriodInTime) created.get(i);
            assertEquals(i + 1, flashback.getYearsDifference());
            assertEquals(FlashbackPeriodType.DAY, flashback.getFlashbackType());
            assertEquals(2, flashback.getMediaItems().size());
        }
    }

    @Test
    public void everyFlashbackIsTitled() throws Exception {
        List<MediaItem> items = new ArrayList<>();
        for (int year = 2019; year >= 2018; year--) {
            items.add(photo(year, Calendar.JUNE, 5, 10, null));
            items.add(photo(year, Calendar.JUNE, 5, 12, null));
        }
        Calendar today = Calendar.getInstance();
        today.clear();
        today.set(2020, Calendar.JUNE, 5, 8, 0);
        builder(items).createThisPeriodInTimeFlashbacks(today.getTime(), FlashbackPeriodType.DAY);

        assertEquals(2, created.size());
        for (Story story : created) {
            // Each flashback's title is exactly its start date formatted with
            // StoryTitles.dateFormat.
            assertEquals(StoryTitles.dateFormat.format(story.getStartDate()), story.getTitle());
        }
    }
}
