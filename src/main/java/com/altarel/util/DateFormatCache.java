/*
 * Builds one shared set of SimpleDateFormat objects per process, so callers reuse them instead of
 * rebuilding patterns. getInstance creates the holder lazily, and that first build uses the
 * default locale. initFormats can be called again to rebuild every format for another locale.
 * releaseInstance nulls the formats and drops the singleton, so the next getInstance builds a
 * fresh set. Time patterns follow the system 24-hour setting as read at build time, and getters
 * hand out the shared objects themselves rather than copies.
 */
package com.altarel.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import com.altarel.IMP.ui.application.ApplicationHolder;

/**
 * Singleton class for managing {@link SimpleDateFormat} objects. It avoids
 * having to repeatedly build them.
 */
public final class DateFormatCache {
	/**
	 * Read and written only inside static synchronized methods, so both use the class lock.
	 */
	private static DateFormatCache instance;

	private DateFormatCache() {
		// A null locale makes initFormats fall back to Locale.getDefault().
		initFormats(null);
	}

	/**
	 * Get the {@link DateFormatCache} singleton.
	 * 
	 * @return the {@link DateFormatCache} instance.
	 */
	public synchronized static DateFormatCache getInstance() {
		// Because the check runs under the class lock, concurrent first calls still create only
		// one instance.
		if (instance == null) {
			instance = new DateFormatCache();
		}

		return instance;
    }

	public synchronized static void releaseInstance() {
		if (instance != null) {
			// A caller still holding the old instance will get null from its getters after this.
			instance.clearFormats();
		}
		instance = null;
	}

	private void clearFormats() {
		shortDateFormat = null;
		mediumDateFormat = null;
		shortDateNoYearFormat = null;
		monthYearFormat = null;
		monthDayFormat = null;
		yearFormat = null;
		monthFormat = null;
		isoTimestampFormat = null;
		dateWithYearFormat = null;
		dateTimeFormat = null;
		monthDayTimeFormat = null;
		timeFormat = null;
		exifFormat = null;
	}

	private SimpleDateFormat shortDateFormat;
	private SimpleDateFormat mediumDateFormat;
	private SimpleDateFormat shortDateNoYearFormat;
	private SimpleDateFormat monthYearFormat;
	private SimpleDateFormat monthDayFormat;
	private SimpleDateFormat yearFormat;
	private SimpleDateFormat monthFormat;
	private SimpleDateFormat isoTimestampFormat;
	private SimpleDateFormat dateWithYearFormat;
	private SimpleDateFormat dateTimeFormat;
	private SimpleDateFormat monthDayTimeFormat;
	private SimpleDateFormat timeFormat;
	private SimpleDateFormat exifFormat;

	/**
	 * (Re-)initializes the SimpleDateFormat instances in this DateFormatCache
	 * according to the specified Locale. If locale is not specified, uses the
	 * system default.
	 * 
	 * @param locale
	 *            Locale to use for date formatting. If null, default is used.
	 */
	public synchronized void initFormats(Locale locale) {
		if (locale == null) {
			locale = Locale.getDefault();
		}

		String datePattern;

		// Each format starts from a locale-specific factory instance so that month names and am/pm
		// markers come from the locale, even where applyPattern later replaces the pattern.
		shortDateFormat = (SimpleDateFormat) DateFormat.getDateInstance(
				DateFormat.LONG, locale);

		mediumDateFormat = (SimpleDateFormat) DateFormat.getDateInstance(
				DateFormat.MEDIUM, locale);

		shortDateNoYearFormat = (SimpleDateFormat) DateFormat.getDateInstance(
				DateFormat.LONG, locale);

		String language = locale.getLanguage();
		boolean languageJP = language.equalsIgnoreCase("ja");
		// For zh, ko and ja, the regex "y." replaces each 'y' together with the single character
		// after it by a space.
		if (language.equalsIgnoreCase("zh") || language.equalsIgnoreCase("ko")
				|| languageJP) {
			// for languages which use 'y' after numbers we'll remove all
			// occurrences
			datePattern = shortDateNoYearFormat.toPattern().replaceAll("y.", " ");
		} else {
			// remove occurrences of 'y' which are not surrounded by single
			// quotes
			datePattern = shortDateNoYearFormat.toPattern().replaceAll(
					"('[\\w\\.]*')?([\\s\\.,]*y+[\\s\\.,]*('[\\w\\.]*')?)",
					" ");
		}
		// applyPattern changes the pattern in place and keeps the locale's symbols.
		shortDateNoYearFormat.applyPattern(datePattern);

		monthYearFormat = (SimpleDateFormat) DateFormat.getDateInstance(
				DateFormat.MEDIUM, locale);
		// Fixed patterns like this ignore the locale's ordering and keep only its month names.
		monthYearFormat.applyPattern("MMMM yyyy");

		yearFormat = (SimpleDateFormat) DateFormat.getDateInstance(
				DateFormat.MEDIUM, locale);
		yearFormat.applyPattern("yyyy");

		monthFormat = (SimpleDateFormat) DateFormat.getDateInstance(
				DateFormat.MEDIUM, locale);
		monthFormat.applyPattern("MMM");

		monthDayFormat = (SimpleDateFormat) DateFormat.getDateInstance(
				DateFormat.MEDIUM, locale);
		if (languageJP) {
			monthDayFormat.applyPattern("MMM dd\u65E5");
		} else {
	        monthDayFormat.applyPattern("MMM dd");
        }

		// The fixed US locale keeps digits and the numeric zone offset (e.g. +0900) independent of
		// the user's locale.
		isoTimestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss ZZZ",
				Locale.US);

		dateWithYearFormat = (SimpleDateFormat) DateFormat.getDateInstance(
				DateFormat.MEDIUM, locale);
		if (languageJP) {
			dateWithYearFormat.applyPattern("yyyy\u5E74 MMM dd\u65E5");
		} else {
			dateWithYearFormat.applyPattern("MMM dd, yyyy");
        }

		String timePattern;

		// The choice is read once here, so changing the device's 24-hour setting has no effect
		// until initFormats runs again.
		if (android.text.format.DateFormat
				.is24HourFormat(ApplicationHolder.getInstance().getAppContext())) {
			timePattern = "HH:mm";
		} else if (languageJP) {
			// Puts the am/pm marker before the hour with no space.
			timePattern = "ah:mm";
		} else {
	        timePattern = "hh:mm a";
        }

		// Only the locale symbols matter here, since the date pattern is fully replaced by a
		// time-only one.
		timeFormat = (SimpleDateFormat) DateFormat.getDateInstance(
				DateFormat.MEDIUM, locale);
		timeFormat.applyPattern(timePattern);

		dateTimeFormat = (SimpleDateFormat) DateFormat.getDateInstance(
				DateFormat.MEDIUM, locale);
		if (languageJP) {
			dateTimeFormat.applyPattern("yyyy\u5E74 MMM dd\u65E5, "
					+ timePattern);
		} else {
			// For a 12-hour non-Japanese setup this yields "MMM dd, yyyy, hh:mm a".
			dateTimeFormat.applyPattern("MMM dd, yyyy, " + timePattern);
	    }

		monthDayTimeFormat = (SimpleDateFormat) DateFormat.getDateInstance(
				DateFormat.MEDIUM, locale);
		if (languageJP) {
			// Uses a single-letter d, so unlike monthDayFormat the day is not zero-padded.
			monthDayTimeFormat.applyPattern("MMM" + "d\u65E5" + " "
					+ timePattern);
		} else {
			monthDayTimeFormat.applyPattern("MMM dd, " + timePattern);
        }

		exifFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
		// EXIF timestamps carry no zone, so parsing them as UTC gives the same Date on every
		// device.
		exifFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Returns a SimpleDateFormat for use in parsing exif datestamps, which is
	 * always based on the UTC time zone.
	 * 
	 * @return the SimpleDateFormat for parsing exif datestamps
	 */
	public SimpleDateFormat getExifFormat() {
		// SimpleDateFormat keeps mutable state, so threads sharing this object must serialize
		// their use of it.
		return exifFormat;
	}

	public SimpleDateFormat getIsoTimestampFormat() {
		return isoTimestampFormat;
	}

	public SimpleDateFormat getMediumDateFormat() {
		return mediumDateFormat;
	}

	public SimpleDateFormat getYearFormat() {
		return yearFormat;
	}

	public SimpleDateFormat getMonthFormat() {
		return monthFormat;
	}

	public SimpleDateFormat getDateWithYearFormat() {
		return dateWithYearFormat;
	}

	public SimpleDateFormat getDateTimeFormat() {
		return dateTimeFormat;
	}
}
