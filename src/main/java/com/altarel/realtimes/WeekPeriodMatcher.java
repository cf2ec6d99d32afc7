/*
 * Delegates to PeriodDates.isInSameWeek, so items from the target's own year never match.
 */
package com.altarel.realtimes;

import java.util.Date;

class WeekPeriodMatcher implements PeriodMatcher {

    @Override
    public boolean matches(Date targetDate, MediaItem item) {
        return PeriodDates.isInSameWeek(targetDate, item);
    }
}
