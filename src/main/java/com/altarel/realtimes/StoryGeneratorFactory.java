/*
 * Picks RealTimesEventGrouper for a granulation factor of zero or more, otherwise StoryCreator;
 * NaN also yields StoryCreator.
 */
package com.altarel.realtimes;

/**
 * Helper class to Select appropriate StoryGenerator
 *
 */
class StoryGeneratorFactory {

    static StoryGenerator selectGenerator(StoryBuilder storyBuilder) {
        float granularity = storyBuilder.getGranulationFactor();
        if (granularity >= 0f) {
            return new RealTimesEventGrouper();
        }
        return new StoryCreator();
    }
}
