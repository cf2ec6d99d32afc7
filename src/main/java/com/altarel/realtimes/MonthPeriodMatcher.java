package com.altarel.realtimes;

import java.util.Date;

/**
 * Class defining a month-based period matcher algorithm in accordance with the
 * PeriodMatcher protocol
 */
class MonthPeriodMatcher implements PeriodMatcher {
    @Override
    public boolean matches(Date startDate, MediaItem mediaItem) {
        // Matches items that PeriodDates places in the same month as startDate.
        return PeriodDates.isInSameMonth(startDate, mediaItem);
    }
}
