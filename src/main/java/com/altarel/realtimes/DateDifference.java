package com.altarel.realtimes;

import java.util.Date;

/**
 * The time between two dates. A missing first date counts as an unbounded gap.
 */
class DateDifference {
    private final long millis;

    DateDifference(Date first, Date second) {
        millis = (first == null || second == null) ? Long.MAX_VALUE : Math.abs(second.getTime() - first.getTime());
    }

    /** Whole hours between the dates; Integer.MAX_VALUE when a date is missing. */
    int getHours() {
        return (int) Math.min(Integer.MAX_VALUE, millis / 3600000L);
    }
}
