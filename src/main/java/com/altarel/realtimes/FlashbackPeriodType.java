package com.altarel.realtimes;

/**
 * The length of the period a "this period in time" flashback covers.
 */
public enum FlashbackPeriodType {
    DAY,
    WEEK,
    MONTH
}
