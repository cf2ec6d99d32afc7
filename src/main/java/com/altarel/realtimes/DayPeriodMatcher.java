package com.altarel.realtimes;

import java.util.Date;

/**
 * Class defining a day-based period matcher algorithm in accordance with the
 * PeriodMatcher protocol
 */
class DayPeriodMatcher implements PeriodMatcher {
    @Override
    public boolean matches(Date startDate, MediaItem mediaItem) {
        // Matches when the item is an anniversary of startDate, as PeriodDates defines it.
        return PeriodDates.isAnniversary(startDate, mediaItem);
    }
}
