package com.altarel.realtimes;

import android.content.Context;
import android.util.Log;

import com.altarel.realtimes.tracking.CountedEvent;

import java.util.Date;
import java.util.List;

/**
 * StoryBuilder is a class that is used to generate stories
 * based on media items supplied by a MediaItemProvider.
 */
public class StoryBuilder {

    /**
     * Applied by the constructor; the maximum defaults to 300.
     */
    public static final int DEFAULT_MIN_ITEMS_PER_STORY = 10;

    private int minMediaItemsPerStory;
    private int maxMediaItemsPerStory;
    private MediaItemProvider itemProvider;
    private StoryConsumer storyConsumer;
    private boolean useHomeLocation;
    private Location homeLocation;
    private float granulationFactor;
    private Context context;


    /**
     * Constructs a StoryBuilder.
     */
    public StoryBuilder(Context context) {
        this.context = context;
        // Throws InvalidSDKKeyException if RealTimesSDK.initialize was not called or the key is
        // invalid, so the SDK must be initialized before any builder is created.
        RealTimesSDK.verifyApiKey();
        useHomeLocation = true;
        // -1 is the default, and setGranulationFactor accepts any value.
        granulationFactor = -1;
        minMediaItemsPerStory = DEFAULT_MIN_ITEMS_PER_STORY;
        maxMediaItemsPerStory = 300;
    }

    /**
     * Gets the MediaItemProvider
     *
     * @return the MediaItemProvider, or null if not set
     */
    public MediaItemProvider getMediaItemProvider() {
        return itemProvider;
    }

    /**
     * Sets a MediaItemProvider for the story creation
     */
    public void setMediaItemProvider(MediaItemProvider provider) {
        itemProvider = provider;
    }

    /**
     * Gets the minimum number of media items to be included in a story.
     *
     * @return the minimum number of media items per story
     */
    public int getMinMediaItemsPerStory() {
        return minMediaItemsPerStory;
    }

    /**
     * Gets the StoryConsumer
     *
     * @return the StoryConsumer, or null if not set
     */
    public StoryConsumer getStoryConsumer() { return storyConsumer; }

    /**
     * Sets the StoryConsumer, which will be notified about
     * story creation.
     */
    public void setStoryConsumer(StoryConsumer consumer) {
        storyConsumer = consumer;
    }

    /**
     * Sets the minimum number of media items that a {@link Story}
     * must contain. The number must be greater than 0. The default number
     * is 10.
     *
     * @param minNitems the minimum number of media items per story.
     */
    public void setMinMediaItemsPerStory(int minNitems) {
        // Zero is rejected along with negative values.
        if (minNitems <= 0) {
            throw new IllegalArgumentException("Nitems can not be negative");
        }
        this.minMediaItemsPerStory = minNitems;
    }

    /**
     * Gets the maximum number of media items that a {@link Story}
     * may contain. The default is 300.
     *
     * @return the maximum number of media items per story.
     */
    public int getMaxMediaItemsPerStory() {
        return maxMediaItemsPerStory;
    }


    /**
     * Sets the maximum number of media items that a {@link Story}
     * may contain. The number must be greater than 0.
     * <p>
     * The maximum number cannot be less than the minimum when
     * stories are created.
     *
     * @param maxNitems the maximum number of media items per story.
     */
    public void setMaxMediaItemsPerStory(int maxNitems) {
        if (maxNitems <= 0) {
            throw new IllegalArgumentException("Nitems can not be negative");
        }
        this.maxMediaItemsPerStory = maxNitems;
    }


    /**
     * Returns true if home data will be used in the creation of stories.
     * The default is true.
     *
     * @return true if home data will be used, else false.
     */
    public boolean doesUseHomeLocation() {
        return useHomeLocation;
    }

    /**
     * Sets whether home data is used in the creation of stories.
     *
     * @param useHomeLocation flag for use of home location.
     */
    public void setUseHomeLocation(boolean useHomeLocation) {
        this.useHomeLocation = useHomeLocation;
    }


    /**
     * Returns the home location as a {@link Location} object,
     * or null if the location was not set.
     *
     * @return the home location
     */
    public Location getHomeLocation() {
        return homeLocation;
    }

    /**
     * Sets the home location used in story creation.
     *
     * @param location the home location
     */
    public void setHomeLocation(Location location) {
        homeLocation = location;
    }

    /**
     * Returns the location granulation factor.
     *
     * @return the granulation factor.
     */
    public float getGranulationFactor() {
        return granulationFactor;
    }

    /**
     * Sets the location granulation factor, which
     * determines the granularity of location clustering.
     * Default value is -1.
     *
     * @param factor the granulation factor.
     */
    public void setGranulationFactor(float factor) {
        granulationFactor = factor;
    }


    /**
     * Creates stories using the builder's current information
     * and notifies the StoryConsumer.
     * <p>
     * Throws an IllegalStateException if one or more required builder
     * variables are not set.
     */
    public void createStories() {
        // Max against min is checked only here, so the two setters can be called in either order.
        // Equal values pass.
        if (maxMediaItemsPerStory < minMediaItemsPerStory) {
            throw new IllegalStateException("MaxMediaItemsPerStory has to be larger than MinMediaItemsPerStory");
        }

        // These checks throw before any consumer callback is made.
        if (storyConsumer == null) {
            throw new IllegalStateException("StoryConsumer not set");
        }

        if (itemProvider == null) {
            throw new IllegalStateException("ItemProvider not set");
        }
        try {
            // Failures in tracking or in onStoryCreationStarted are printed and do not stop
            // generation.
            RealTimesSDK.trackEvent(new CountedEvent(CountedEvent.CountedEventType.CREATE_STORIES_CALLS_COUNT));

            storyConsumer.onStoryCreationStarted(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            StoryGenerator generator = StoryGeneratorFactory.selectGenerator(this);
            List<Story> stories = generator.generateStories(this);

            CountedEvent evt = new CountedEvent(CountedEvent.CountedEventType.TOTAL_STORIES_COUNT);
            // Counts the stories the generator returned.
            evt.setCount(stories.size());
            RealTimesSDK.trackEvent(evt);
        } catch (Exception e) {
            Log.e("RTSDK-StoryCreation", "RT Story creation was aborted.", e);
            // Generation failures reach onException, and completion still runs afterwards. If
            // onException itself throws, the exception leaves this method and
            // onStoryCreationCompleted is not called.
            storyConsumer.onException(e);
        }
        try {
            storyConsumer.onStoryCreationCompleted(this);
        } catch (Exception e) {
            Log.e("RTSDK-StoryCreation", "Story notification completion failed.", e);
        }
    }

    Context getContext() {
        return context;
    }

    /**
     * Create story flashbacks for the requested time flashback period.
     */
    public void createThisPeriodInTimeFlashbacks(Date selectedDate, FlashbackPeriodType flashbackPeriod) {

        // Unlike createStories, no min/max check is made here.
        if (storyConsumer == null) {
            throw new IllegalStateException("StoryConsumer not set");
        }

        if (itemProvider == null) {
            throw new IllegalStateException("ItemProvider not set");
        }
        try {
            RealTimesSDK.trackEvent(new CountedEvent(CountedEvent.CountedEventType.CREATE_FLASHBACKS_IN_TIME_CALLS_COUNT));

            storyConsumer.onStoryCreationStarted(this);

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            StoryCollector flashbackCollector = new StoryCollector();
            // Failures here are passed to onException without being logged.
            List<Story> stories =  flashbackCollector.buildStories(selectedDate, this, flashbackPeriod, context);

            CountedEvent evt = new CountedEvent(CountedEvent.CountedEventType.TOTAL_FLASHBACKS_IN_TIME_COUNT);
            evt.setCount(stories.size());
            RealTimesSDK.trackEvent(evt);
        } catch (Exception e) {
            storyConsumer.onException(e);
        }

        try {
            storyConsumer.onStoryCreationCompleted(this);
        } catch (Exception e) {
            // failures of the completion notification are ignored
        }
    }
}
