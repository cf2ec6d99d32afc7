/*
 * Static date tests that decide whether a media item's creation date falls on the same
 * anniversary, in the same week or in the same month as a target date, but in a different year.
 * Each test reads fields through Calendar.getInstance, so the default time zone and locale decide
 * the year, month, day and week numbers.
 */
package com.altarel.realtimes;

import java.util.Calendar;
import java.util.Date;

class PeriodDates {

    /**
     * Only items from a strictly earlier year qualify, and then both month and day of month must
     * equal the target's.
     */
    static boolean isAnniversary(Date targetDate, MediaItem item) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(targetDate);
        Calendar itemCal = Calendar.getInstance();
        itemCal.setTime(item.getCreationDate());
        if (cal.get(Calendar.YEAR) <= itemCal.get(Calendar.YEAR)) {
            return false;
        }
        if (cal.get(Calendar.MONTH) == itemCal.get(Calendar.MONTH) && cal.get(Calendar.DAY_OF_MONTH) == itemCal.get(Calendar.DAY_OF_MONTH)) {
            return true;
        }
        return false;
    }

    static boolean isInSameWeek(Date targetDate, MediaItem item) {
        // Items from the same year as the target never count.
        if (isSameYear(targetDate, item.getCreationDate())) {
            return false;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(targetDate);
        int dateWeek = cal.get(Calendar.WEEK_OF_YEAR);
        cal.setTime(item.getCreationDate());

        if (dateWeek == 1) {    // could be last week of prev year
            // With a week-1 target, items in weeks 1 and 2 of any other year match.
            if (cal.get(Calendar.WEEK_OF_YEAR) > 2) {
                return false;
            }
            return true;
        }

        if (dateWeek == 53) {   // could be first week of next year
            // With a week-53 target, items in weeks 52 and 53 match.
            if (cal.get(Calendar.WEEK_OF_YEAR) < 52) {
                return false;
            }
            return true;
        }

        if (dateWeek != cal.get(Calendar.WEEK_OF_YEAR)) {
            return false;
        }
        return true;
    }

    static boolean isInSameMonth(Date targetDate, MediaItem item) {
        // Unlike isAnniversary, the item's year may be earlier or later than the target's, as long
        // as it differs.
        if (isSameYear(targetDate, item.getCreationDate())) {
            return false;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(targetDate);
        int dateMonth = cal.get(Calendar.MONTH);
        cal.setTime(item.getCreationDate());
        if (dateMonth != cal.get(Calendar.MONTH)) {
            return false;
        }
        return true;
    }


    private static boolean isSameYear(Date date1, Date date2) {
        int year1, year2;

        // One Calendar is reused for both dates; each setTime fully replaces the previous time.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date1);
        year1 = cal.get(Calendar.YEAR);

        cal.setTime(date2);
        year2 = cal.get(Calendar.YEAR);

        return year1 == year2 ? true : false;
    }
}
