package com.altarel.IMP.ui.viewcontroller.sectioning;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.RealTimesSDK.R;

import java.text.Collator;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This class partitions a set of media entities into sub-sets, by each entity's
 * location name.
 */
public final class LocationSectionsGenerator extends SectionsGenerator
{
    /**
     * The context.
     */
    private final Context context;

    /**
     * The default locale.
     */
    private final Locale locale;

    /**
     * An instance of {@link java.text.SimpleDateFormat}, used to obtain a date
     * range string describing a sub-set.
     */
    private final SimpleDateFormat dateFormat;

    /**
     * A calendar, used to compare dates and determine whether they span the
     * same day.
     */
    private final Calendar calendar;

    /**
     * Another calendar, used to compare dates and determine whether they span
     * the same day.
     */
    private final Calendar otherCalendar;

    /**
     * A collator, used to compare the location strings.
     */
    private final Collator collator;

    /**
     * Instantiates a {@link LocationSectionsGenerator}.
     *
     * @param context The context.
     */
    public LocationSectionsGenerator(@NonNull Context context)
    {
        // Only the application context is kept, so the generator never holds an Activity; it is
        // used here only to read the no-location label.
        this.context = context.getApplicationContext();
        locale = Locale.getDefault();
        dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());
        calendar = Calendar.getInstance();
        otherCalendar = Calendar.getInstance();

        collator = Collator.getInstance();
        // Canonical decomposition makes precomposed and combining-mark spellings of a letter
        // compare equal, while tertiary strength still tells case and accents apart, so "paris"
        // and "Paris" open separate sections.
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        collator.setStrength(Collator.TERTIARY);
    }

    /**
     * Partitions media entities into sub-sets by each entity's location name.
     *
     * @param entities The list of entities to partition.
     * @return The list of sections.
     */
    @Override
    @NonNull
    List<Section> groupEntities(@NonNull List<MediaEntity> entities)
    {
        List<Section> sections = new ArrayList<>();

        String lastLocation = null;
        Section currentSection = null;

        // Walk the entities in order, creating a new section whenever the
        // location changes.
        Date earliestDate = null, latestDate = null;
        // sectionRow runs across all sections, so each new section gets the list index of its
        // first entity; for example, runs of 3 and 2 items start at rows 0 and 3.
        int sectionRow = 0, sectionItemCount = 0;
        for (MediaEntity mediaEntity : entities)
        {
            // Every entity must be a MediaItem, or this cast throws ClassCastException.
            MediaItem mediaItem = (MediaItem) mediaEntity;
            String location = locationOf(mediaItem);

            // Handle change in section.
            if (!isSameGroup(location, lastLocation))
            {
                // Finalize previous section.
                if (currentSection != null)
                {
                    currentSection.setItemCount(sectionItemCount);
                    currentSection.setSubtitle(formatDateRange(earliestDate, latestDate));
                }

                currentSection = new Section(sectionRow, location, location);
                currentSection.setDate(location);
                currentSection.setShortTitle(capitalizeFirst(location));
                sections.add(currentSection);

                // The range is reset before the current item's date is folded in below, so that
                // date belongs to the new section.
                earliestDate = latestDate = null;
                lastLocation = location;
                sectionItemCount = 0;
            }

            // Ensure the date range is correct.
            Date currentDate = mediaItem.getReleaseOrInsertionDate();
            // Undated items still count toward the item total but not the range; a section with no
            // dated item gets an empty subtitle.
            if (currentDate != null)
            {
                // Update the earliest date.
                if (earliestDate != null)
                {
                    if (currentDate.before(earliestDate))
                    {
                        earliestDate = currentDate;
                    }
                }
                else
                {
                    earliestDate = currentDate;
                }

                // Update the latest date.
                if (latestDate != null)
                {
                    if (currentDate.after(latestDate))
                    {
                        latestDate = currentDate;
                    }
                }
                else
                {
                    latestDate = currentDate;
                }
            }

            ++sectionRow;
            ++sectionItemCount;
        }

        // Finalize last section.
        if (currentSection != null)
        {
            currentSection.setItemCount(sectionItemCount);
            currentSection.setSubtitle(formatDateRange(earliestDate, latestDate));
        }

        removeTrailingEmpty(sections);

        // Handle empty key.
        if (!sections.isEmpty())
        {
            Section firstSection = sections.get(0);
            // Only the first section is checked for an empty location; when found, it gets a
            // localized label and is moved after the named locations.
            if (firstSection.getTitle().isEmpty())
            {
                firstSection.setTitle(context.getString(R.string.no_location));
                firstSection.setShortTitle("\u2423"); // open box (U+2423)
                // The key follows the localized title, so it no longer equals the empty string.
                firstSection.setKey(firstSection.getTitle());

                // Make empty section last.
                sections.add(sections.remove(0));
            }
        }

        return sections;
    }

    /**
     * Gets the location string for a media item.
     *
     * @param mediaItem The media item.
     * @return The location string.
     */
    @NonNull
    private String locationOf(@NonNull MediaItem mediaItem)
    {
        String location = mediaItem.getLocationName();
        return (location == null) ? "" : location;
    }

    /**
     * Determines whether two location strings belong to the same group.
     *
     * @param x One location string.
     * @param y Another location string.
     * @return {@code true} if the two location strings belong to the same group,
     * otherwise {@code false}.
     */
    private boolean isSameGroup(@Nullable String x, @Nullable String y)
    {
        // Either both are null, or they're the same instance.
        if (x == y)
        {
            return true;
        }

        // If one is null, the other is not.
        if ((x == null) || (y == null))
        {
            return false;
        }

        // At this point, neither of them is null.
        return (collator.compare(x, y) == 0);
    }

    /**
     * Formats a date range as a string or an empty string if either of the
     * two dates passed is {@code null}.
     *
     * @param startDate The start date.
     * @param endDate The end date.
     * @return The date range string or an empty string if either of the two
     * dates passed is {@code null}.
     */
    private String formatDateRange(@Nullable Date startDate, @Nullable Date endDate)
    {
        if ((startDate == null) || (endDate == null))
        {
            return "";
        }

        // Check for same date.
        calendar.setTime(startDate);
        otherCalendar.setTime(endDate);
        // Same day means equal year and day of year in the calendar's time zone; for example,
        // 09:00 and 21:00 on one day yield a single date rather than a range.
        boolean sameDay = (calendar.get(Calendar.YEAR) == otherCalendar.get(Calendar.YEAR)) && (calendar.get(Calendar.DAY_OF_YEAR) == otherCalendar.get(Calendar.DAY_OF_YEAR));
        return sameDay ? dateFormat.format(endDate) : dateFormat.format(startDate) + " - " + dateFormat.format(endDate);
    }

    /**
     * Uppercases the first letter of a string.
     *
     * @param str The string.
     * @return The first letter of the string, uppercased. If the string is
     * {@code null} or empty, an empty string is returned.
     */
    @NonNull
    private String capitalizeFirst(@NonNull String str)
    {
        // Only the first char is returned, uppercased in the default locale, for use as the short
        // title; for example, "berlin" gives "B".
        return ((str != null) && (str.length() >= 1)) ? str.substring(0, 1).toUpperCase(locale) : "";
    }
}
