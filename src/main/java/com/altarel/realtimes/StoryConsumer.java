package com.altarel.realtimes;

/**
 * Receives the stories a StoryBuilder creates.
 */
public interface StoryConsumer {
    void onStoryCreationStarted(StoryBuilder builder);

    void onStoryCreated(StoryBuilder builder, Story story);

    void onException(Exception e);

    void onStoryCreationCompleted(StoryBuilder builder);
}
