package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.StoryProxy;

/**
 * Converts between the public Story and its serializable StoryProxy, for code outside this package.
 */
public final class StoryProxyConverter {
    public static StoryProxy fromStory(Story story) {
        return story.toStoryProxy();
    }

    public static Story toStory(StoryProxy proxy) {
        return Story.fromStoryProxy(proxy);
    }
}
