/*
 * Immutable pair of a numeric sort key and a direction. It maps the key to the media property used
 * for items and to the one used for groups, and wraps either property in a SortDescriptor that
 * carries the direction. Keys 0 through 8 are mapped, and key 2 maps to no property for both items
 * and groups. Any other key passes the constructor and fails with IllegalArgumentException only
 * when a property is requested. Equality and hashing use both fields.
 */
package com.altarel.IMP.ui.viewcontroller;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.SortDescriptor;

public final class SortOption {

	private final int sortKey;
	private final boolean ascending;

	public SortOption(int sortKey, boolean ascending) {
		super();
		this.sortKey = sortKey;
		this.ascending = ascending;
	}

	public int getSortKey() {
		return sortKey;
	}

	public boolean isAscending() {
		return ascending;
	}

	/**
	 * Returns null when the key has no item property, which among the mapped keys happens only for
	 * key 2.
	 */
	public SortDescriptor createItemSortDescriptor() {
		final MediaProperty sortProperty = getItemSortProperty();
		if (sortProperty != null) {
			return new SortDescriptor(sortProperty, ascending);
		} else {
			return null;
		}
	}

	/**
	 * Returns null for key 2, the same as the item factory.
	 */
	public SortDescriptor createGroupSortDescriptor() {
		final MediaProperty sortProperty = getGroupSortProperty();
		if (sortProperty != null) {
			return new SortDescriptor(sortProperty, ascending);
		} else {
			return null;
		}
	}

	/**
	 * For key 5, items sort by size while groups sort by item count. For key 7, items sort by
	 * genre (the artist id) while groups use the library insertion date.
	 */
	public MediaProperty getItemSortProperty() {
		MediaProperty itemSortProperty = null;
		switch (sortKey) {
		case 0:
			itemSortProperty = MediaItem.PROPERTY_RELEASE_DATE;
			break;
		case 1:
			itemSortProperty = MediaItem.PROPERTY_LIBRARY_INSERTION_DATE;
			break;
		case 2:
			itemSortProperty = null;
			break;
		case 3:
			itemSortProperty = MediaItem.PROPERTY_TITLE;
			break;
		case 4:
			itemSortProperty = MediaItem.PROPERTY_LOCATION_NAME;
			break;
		case 5:
			itemSortProperty = MediaItem.fileSize;
			break;
		case 6:
			itemSortProperty = MediaItem.PROPERTY_LAST_MODIFICATION_DATE;
			break;
		case 7:
			itemSortProperty = MediaItem.artistId;
			break;
		case 8:
			itemSortProperty = MediaItem.PROPERTY_TITLE_NORMALIZED;
			break;
		default:
			throw new IllegalArgumentException();
		}
		return itemSortProperty;
	}

	public MediaProperty getGroupSortProperty() {
		MediaProperty groupSortProperty = null;
		switch (sortKey) {
		case 0:
			groupSortProperty = MediaItemGroup.PROPERTY_RELEASE_DATE;
			break;
		case 1:
			groupSortProperty = MediaItemGroup.PROPERTY_LIBRARY_INSERTION_DATE;
			break;
		case 2:
			groupSortProperty = null;
			break;
		case 3:
			groupSortProperty = MediaItemGroup.PROPERTY_TITLE;
			break;
		case 4:
			groupSortProperty = MediaItemGroup.PROPERTY_LOCATION_NAME;
			break;
		case 5:
			groupSortProperty = MediaItemGroup.PROPERTY_ITEM_COUNT;
			break;
		case 6:
			groupSortProperty = MediaItemGroup.PROPERTY_LAST_MODIFICATION_DATE;
			break;
		case 7:
			// Uses the same property as key 1, so groups sort identically under keys 1 and 7.
			groupSortProperty = MediaItemGroup.PROPERTY_LIBRARY_INSERTION_DATE;
			break;
		case 8:
			groupSortProperty = MediaItemGroup.PROPERTY_TITLE_NORMALIZED;
			break;
		default:
			throw new IllegalArgumentException();
		}
		return groupSortProperty;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false. Hashing the same
		// two fields that equals compares keeps the two methods consistent.
		result = prime * result + (ascending ? 1231 : 1237);
		result = prime * result + sortKey;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof SortOption) {
			final SortOption that = (SortOption) obj;
			if (that.ascending == this.ascending &&
					that.sortKey == this.sortKey) {
				return true;
			}
		}
		return false;
	}

}
