/*
 * Builds the scroll index for a sorted query result, reading only section 0 of the result. The
 * query's sort key picks the layout: keys 3, 4 and 5 give one entry each time the first title
 * letter changes. Any other key gives year headers marked as chapters, with month entries under
 * them. buildIndex returns null when the result is empty, when it has fewer than minTitles
 * entities, or when the finished index has fewer than minEntries non-chapter entries.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.ui.view.TableView;
import com.altarel.util.DateFormatCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Index construction utility for sorted list of media entities
 * Indexes: titles or year/month headers
 */
public final class MediaIndexBuilder {

	public static List<TableView.IndexEntry> buildIndex(
			final MediaContentQueryResult results, 
			final MediaContentQueryDescriptor query, 
			final int minTitles, final int minEntries) {

		if (results.getCount() < minTitles ||
				results.isEmpty()) {
			return null;
		}

		List<TableView.IndexEntry> index = null;
		final int sortKey = query.getQueryOptions().getSortKey();
		switch (sortKey) {
		case 3:
			index = buildTitleIndex(results);
			break;
		case 4:
			index = buildTitleIndex(results);
			break;
		case 5:
			index = buildTitleIndex(results);
			break;
		default:
			index = buildDateIndex(results);
		}

		// count entries that are not headers
		int entries = 0;
		// Both builders return a list and never null, so this loop always runs, and only month and
		// letter entries are counted. Example: one year with three months gives four entries,
		// three of them counted, so a minEntries of 4 discards the index.
		for (final TableView.IndexEntry e : index) {
			if (!e.isChapter) {
				++entries;
			}
		}

		if (entries < minEntries) {
			index = null;
		}

		return index;
	}

	private static List<TableView.IndexEntry> buildTitleIndex(final MediaContentQueryResult results) {
		final int n = results.getCount();
		final List<TableView.IndexEntry> index = new ArrayList<>(n);

		// Because the run starts from the empty string, entities with a null or empty title
		// produce no entry until a real letter appears. Uppercasing puts "apple" and "Avocado"
		// under one "A" entry at row 0.
		String title = "";
		for (int i = 0; i < n; ++i) {
			final String entityTitle = results.getEntityAt(0, i).getTitle();
			final String firstLetter = (entityTitle == null || entityTitle.isEmpty()) ? "" : entityTitle.substring(0, 1).toUpperCase();
			if (!firstLetter.equals(title)) {
				final TableView.IndexEntry entry = new TableView.IndexEntry();
				entry.title = firstLetter;
				entry.row = i;
				entry.section = -1;
				index.add(entry);

				title = firstLetter;
			}
		}

		return index;
	}

	private static List<TableView.IndexEntry> buildDateIndex(final MediaContentQueryResult results) {
		final int n = results.getCount();
		final SimpleDateFormat yearFormat = DateFormatCache.getInstance().getYearFormat();
		final SimpleDateFormat monthFormat = DateFormatCache.getInstance().getMonthFormat();
		final List<TableView.IndexEntry> index = new ArrayList<TableView.IndexEntry>(n);

		// -1 never matches a real year or month, so the first dated entity always opens a year
		// header and a month entry.
		int prevMonth = -1;
		int prevYear = -1;

		final Calendar cal = Calendar.getInstance();

		for (int i = 0; i < n; ++i) {
			final Date date = results.getEntityAt(0, i).getReleaseDate();
			// Entities without a release date add no entry and leave the previous year and month
			// in place, so the next dated entity continues the same run.
			if (date != null) {
				cal.setTime(date);

				// year header
				final int y = cal.get(Calendar.YEAR);
				if (y != prevYear) {
					final TableView.IndexEntry entry = new TableView.IndexEntry();
					entry.title = yearFormat.format(date);
					entry.row = i;
					entry.section = -1;
					entry.isChapter = true;
					index.add(entry);

					prevYear = y;
					// Resetting the month forces a month entry after every new year header, even
					// when the month number repeats. Example: December 2020 followed by December
					// 2019 gives a 2019 header followed by a December entry.
					prevMonth = -1;
				}

				// month
				final int m = cal.get(Calendar.MONTH);
				if (m != prevMonth) {
					final TableView.IndexEntry entry = new TableView.IndexEntry();
					entry.title = monthFormat.format(date).toUpperCase();
					entry.row = i;
					entry.section = -1;
					index.add(entry);

					prevMonth = m;
				}
			}
		}

		return index;
	}
}
