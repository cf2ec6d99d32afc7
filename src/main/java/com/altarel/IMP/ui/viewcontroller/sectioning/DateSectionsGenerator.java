package com.altarel.IMP.ui.viewcontroller.sectioning;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;

import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * A sectioning tool which groups MediaItem objects by date and location.
 * Data are separated into appropriate categories, and a representative title string is generated
 * for each grouping.
 *
 * Uses a calendar to avoid comparing localized date strings.
 */
public final class DateSectionsGenerator extends SectionsGenerator {

    private final SimpleDateFormat dateFormat;

    private final Calendar startCalendar;
    private final Calendar endCalendar;

    private final Collator collator;

    private final MediaProperty property;

    /**
     * Date sectionizer constructor. Creates a section for every unique day of the specified
     * date field. Assumes that entities are sorted on that field.
     *
     * @param property The MediaProperty containing the dates to be sorted on.
     */
    public DateSectionsGenerator(@NonNull MediaProperty property) {
        dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

        startCalendar = Calendar.getInstance();
        endCalendar = Calendar.getInstance();

        collator = Collator.getInstance();
        // Tertiary strength treats differences in case or accents as different locations.
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        collator.setStrength(Collator.TERTIARY);

        this.property = property;
    }

    @Override
    /*package*/ @NonNull
    List<Section> groupEntities(@NonNull List<MediaEntity> list) {
        List<Section> sections = new ArrayList<>();
        Section previous = null;

        Date previousDate = null;
        String previousLocation = null;

        Date minDate = null;
        Date maxDate = null;

        // The open section spans previousIndex up to currentIndex, and their difference is its
        // item count.
        int previousIndex = 0;      // start of current group
        int currentIndex = 0;       // items examined so far

        for (MediaEntity next: list) {

            MediaItem nextItem = (MediaItem) next;
            String nextLocation = locationNameOf(nextItem);
            Date nextDate = (Date) nextItem.getValueForProperty(property);

            // locationNameOf never returns null while previousLocation starts as null, so the
            // first item always opens a section, even when its date is null.
            if (!sameDay(nextDate, previousDate) || !sameString(nextLocation, previousLocation)) {
                if (previous != null) {
                    finishSection(previous, minDate, maxDate, currentIndex - previousIndex);
                }

                previousIndex = currentIndex;

                minDate = null;
                maxDate = null;

                previousDate = nextDate;
                previousLocation = nextLocation;

                // now deal with the date string and the item that starts the section
                previous = new Section(previousIndex, nextLocation, "");
                previous.setDate(nextDate);
                previous.setShortTitle(nextLocation);

                sections.add(previous);
            }

            // update date range
            if (nextDate != null) {
                if (minDate != null) {
                    if (nextDate.before(minDate)) {
                        minDate = nextDate;
                    }
                } else {
                    minDate = nextDate;
                }

                if (maxDate != null) {
                    if (nextDate.after(maxDate)) {
                        maxDate = nextDate;
                    }
                } else {
                    maxDate = nextDate;
                }
            }

            currentIndex++;
        }

        if (previous != null) {
            finishSection(previous, minDate, maxDate, currentIndex - previousIndex);
        }

        removeTrailingEmpty(sections);

        return sections;
    }

    /**
     * Sets the item count, title, subtitle and key of the given section from its date range and location.
     *
     * @param section The section to be modified.
     * @param minDate The earliest date for items in the section, or {@code null}.
     * @param maxDate The latest date for items in the section, or {@code null}.
     * @param countInSection The number of items in the section.
     */
    private void finishSection(@NonNull Section section, @Nullable Date minDate, @Nullable Date maxDate, int countInSection) {
        String startDate = (minDate != null) ? dateFormat.format(minDate) : "";
        String endDate = (maxDate != null) ? dateFormat.format(maxDate): "";

        String dateString = formatRange(minDate, startDate, maxDate, endDate);
        String title;

        section.setItemCount(countInSection);

        // A section without a location takes the date range as its title and short title. With a
        // location, the range becomes the subtitle.
        if (section.getTitle().isEmpty()) {
            title = "";

            section.setTitle(dateString);
            section.setShortTitle(dateString);
            section.setSubtitle("");
        } else {
            title = section.getTitle();
            section.setSubtitle(dateString);
        }

        // The key is the formatted earliest date followed by the location, or just the date string
        // when the location is empty.
        section.setKey(startDate + title);
    }

    @NonNull
    private String locationNameOf(@NonNull MediaItem item) {
        String name = item.getLocationName();

        return (name != null) ? name : "";
    }

    /**
     * Locale-aware string comparison.
     */
    private boolean sameString(@Nullable String string1, @Nullable String string2) {
        if (string1 == string2) {
            return true;
        }

        if (string1 != null && string2 != null) {
            return collator.compare(string1, string2) == 0;
        }

        return false;
    }

    /**
     * Returns {@code true} if the given dates occur on the same day (24-hour period).
     */
    private boolean sameDay(@NonNull Date date1, @NonNull Date date2) {
        // Two null dates count as the same day; a single null never matches.
        if (date1 == date2) {
            return true;
        }

        if (date1 != null && date2 != null) {
            long diff = date1.getTime();
            long offset = date2.getTime();

            // if items are 24h+ apart then they do *not* belong to the same day
            if (Math.abs(diff - offset) > 24L * 3600 * 1000) {
                return false;
            }

            // correct the date
            diff += startCalendar.getTimeZone().getOffset(diff);
            offset += startCalendar.getTimeZone().getOffset(offset);

            // now see if they fall on the same 24h boundary
            return (diff / (24L * 3600 * 1000)) == (offset / (24L * 3600 * 1000));
        }

        return false;
    }

    /**
     * Stitch date strings together.
     */
    private String formatRange(@Nullable Date startDate, @NonNull String startString, @Nullable Date endDate, @NonNull String endString) {
        String string;

        if (startDate != null && endDate != null) {
            startCalendar.setTime(startDate);
            endCalendar.setTime(endDate);

            // The range collapses to a single date when both ends fall on the same calendar day in
            // the default time zone.
            if (startCalendar.get(Calendar.YEAR) != endCalendar.get(Calendar.YEAR)
                    || startCalendar.get(Calendar.DAY_OF_YEAR) != endCalendar.get(Calendar.DAY_OF_YEAR)) {
                string = startString + " - " + endString;
            } else {
                string = endString;     // already formatted
            }
        } else {
            string = "";
        }

        return string;
    }
}
