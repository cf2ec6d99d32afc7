package com.altarel.realtimes;

import java.util.List;

/**
 * StoryGeneratorFactory picks the implementation from the builder's granulation factor.
 */
public interface StoryGenerator {

    /**
     * generate stories given a StoryBuilder
     * @param storyBuilder
     * @return list of stories
     */
    List<Story> generateStories(StoryBuilder storyBuilder);
}
