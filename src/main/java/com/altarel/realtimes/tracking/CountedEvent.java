/*
 * Pairs an event type with a running count that starts at one. PersistentEventTracker merges
 * events of one type by adding their counts, and toMap reports the pair as a single entry keyed by
 * the type name.
 */
package com.altarel.realtimes.tracking;

import java.util.HashMap;

public class CountedEvent implements SDKEvent {
    private static final long serialVersionUID = 1L;

    public enum CountedEventType {
        BLURRY_PHOTOS_COUNT,
        DUPLICATES_PHOTOS_COUNT,
        NON_PERSONAL_PHOTOS_COUNT,
        TOTAL_PHOTOS_COUNT,
        TOTAL_VIDEOS_COUNT,
        TOTAL_STORIES_COUNT,
        CREATE_STORIES_CALLS_COUNT,
        CREATE_FLASHBACKS_IN_TIME_CALLS_COUNT,
        TOTAL_FLASHBACKS_IN_TIME_COUNT,
    }

    private CountedEventType mType;
    private long mCount;

    public CountedEvent(CountedEventType type) {
        mType = type;
        mCount = 1;
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }

        if (other == this) {
            return true;
        }

        if (!(other instanceof CountedEvent)) {
            return false;
        }

        CountedEvent l = (CountedEvent) other;

        // Equality needs both the type and the current count to match, so setCount changes both
        // equality and the hash.
        return mType != l.mType ? false : mCount == l.mCount;
    }

    @Override
    public int hashCode() {
        // Computed in long and cast to int, so very large counts wrap.
        return (int) (31 * mType.hashCode() + 1 + 31L * mCount);
    }

    public void setCount(long count) {
        mCount = count;
    }

    public long getCount() {
        return mCount;
    }

    public CountedEventType getType() {
        return mType;
    }

    @Override
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<String, Object>();

        // The key is the enum constant name, for example TOTAL_PHOTOS_COUNT mapped to its count.
        result.put(mType.toString(), mCount);

        return result;
    }
}
