package com.altarel.realtimes;

/**
 * Static factory class for constructing period matcher instances.
 */
public class PeriodMatcherFactory {

    /**
     * Static factory method for obtaining a period matcher corresponding to the given
     * period type.
     *
     * @param periodType    the flashback type for which a matcher is obtained.
     * @return              a period matcher instance for the given period type.
     */
    public static PeriodMatcher forPeriodType(FlashbackPeriodType periodType) {
        // Any type without its own case falls back to the week matcher. A null periodType throws
        // NullPointerException at the switch.
        switch (periodType) {
            case DAY:
                return new DayPeriodMatcher();

            case WEEK:
                return new WeekPeriodMatcher();

            case MONTH:
                return new MonthPeriodMatcher();

            default:
                return new WeekPeriodMatcher();
        }
    }
}
