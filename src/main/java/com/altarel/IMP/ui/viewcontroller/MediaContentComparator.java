/*
 * Orders media entities, items and groups alike, for one SortOption. It picks the sort property by
 * entity kind, reads each entity's value for that property, and compares the two values in a way
 * chosen by the sort key. Keys 0 and 1 compare dates, keys 3, 4 and 8 compare strings ignoring
 * case, and key 5 compares whole numbers. Any other key throws IllegalStateException. The raw
 * Comparator entry point casts both arguments to MediaEntity before delegating.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaProperty;

import java.util.Comparator;
import java.util.Date;

public final class MediaContentComparator implements Comparator {
	
	private final int sortKey;
	private final MediaProperty itemSortProperty;
	private final MediaProperty groupSortProperty;

	@Override 
	public int compare(Object lhs, Object rhs) {
		return compareEntities((MediaEntity) lhs, (MediaEntity) rhs);
	}

	/**
	 * Constructs a MediaContentComparator instance.
	 */
	public MediaContentComparator(SortOption sortOption) {
		
		// Calling the property getters here makes a key outside 0 to 8 fail with
		// IllegalArgumentException when the comparator is built, not later in the middle of a
		// sort. The option's ascending flag is not copied, so results from this comparator are in
		// ascending order.
		this.sortKey = sortOption.getSortKey();
		this.itemSortProperty = sortOption.getItemSortProperty();
		this.groupSortProperty = sortOption.getGroupSortProperty();
	}
	
	/**
	 * Compares two media entities, items as well as groups.
	 */
	public int compareEntities(final MediaEntity lhs, final MediaEntity rhs) {

		final MediaProperty lhsSortProperty = getSortProperty(lhs);
		final MediaProperty rhsSortProperty = getSortProperty(rhs);

		// An entity that is neither an item nor a group has no property, so it sorts before one
		// that has a property. If both entities lack a property, the comparison continues with a
		// null property.
		if ((lhsSortProperty == null) && (rhsSortProperty != null)) {
			return -1;
		} else if ((lhsSortProperty != null) && (rhsSortProperty == null)) {
			return 1;
		}

		final Object lhsValue = lhs.getValueForProperty(lhsSortProperty);
		final Object rhsValue = rhs.getValueForProperty(rhsSortProperty);

		switch (sortKey) {
		case 0:
		case 1:
			// A missing date counts as the current time, so undated entities sort after every past
			// date. Two undated entities compare equal because both share the same now instance.
			// Example: null against a 2015 date gives a positive result.
			Date now = new Date();
			Date lhsDate = (lhsValue != null) ? (Date)lhsValue : now;
			Date rhsDate = (rhsValue != null) ? (Date)rhsValue : now;

			return lhsDate.compareTo(rhsDate);
		case 3:
		case 4:
		case 8:
			// A missing string counts as empty, which sorts before any non-empty string.
			String lhsFileName = (lhsValue != null) ? (String)lhsValue : "";
			String rhsFileName = (rhsValue != null) ? (String)rhsValue : "";
			return lhsFileName.compareToIgnoreCase(rhsFileName);
		case 5:
			// Long and Integer values are widened to long. Null or any other type counts as 0.
			long lhsValueLong = 0;
			if (lhsValue instanceof Long) {
				lhsValueLong = (Long)lhsValue;
			} else if (lhsValue instanceof Integer) {
				lhsValueLong = (Integer)lhsValue;
			}

			long rhsValueLong = 0;
			if (rhsValue instanceof Long) {
				rhsValueLong = (Long)rhsValue;
			} else if (rhsValue instanceof Integer) {
				rhsValueLong = (Integer)rhsValue;
			}

			// Only the sign of the difference is returned, as -1, 0 or 1. For example, 10 against
			// 3 gives 1.
			long diff = lhsValueLong - rhsValueLong;
			if (diff < 0) {
				return -1;
			} else if (diff > 0) {
				return 1;
			} else {
				return 0;
			}
		default:
			// Keys 2, 6 and 7 reach this branch.
			throw new IllegalStateException();
		}
	}
	
	private MediaProperty getSortProperty(final MediaEntity entity) {
		if (entity instanceof MediaItem) {
			return this.itemSortProperty;
		} else if (entity instanceof MediaItemGroup) {
			return this.groupSortProperty;
		}
		return null;
	}

	@Override
	public String toString() {
		return "MediaContentComparator [mSortKey=" + sortKey + ", mItemSortKey="
				+ itemSortProperty + ", mGroupSortKey=" + groupSortProperty + "]";
	}


}
