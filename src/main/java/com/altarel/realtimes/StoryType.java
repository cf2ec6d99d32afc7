package com.altarel.realtimes;

/**
 * The {@code enum StoryType} class represents a generated story category.
 */
public enum StoryType {
    /**
     * RealTimesEventGrouper starts every event group with this type.
     */
    HOME_EVENT,
    AWAY_EVENT,
    TRIP_EVENT,
    AD_HOC,
    FLASHBACK,
    AUTO_ALL_ITEMS;
}
