/*
 * Merges several MediaItem records into one item whose reads resolve across them and whose writes
 * fan out to all of them. Contained items live in a growable array that is filled up to itemCount
 * and kept in descending order of a device-type sort key, so earlier slots win first-non-empty
 * lookups. Insertion also records a primary item (a device mask sharing a bit with 0x8403) and a
 * secondary item (bit 8), which several resolvers prefer. Dirty items, marked by insertion or by
 * filterByDeviceType, are skipped by most typed reads. They still receive every write and still
 * count toward the flag, mask and share-state unions.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altarel.realtimes.Signature;
import com.altarel.util.URL;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public final class VirtualMediaItem extends MediaItem {


	/**
	 * Backing array: only the first itemCount slots are live, they are ordered by descending
	 * getSortKey, and the array grows by two slots when full.
	 */
	private MediaItem[] items;

	private int itemCount;

	/**
	 * Set on insertion to the first inserted item whose device mask shares a bit with 0x8403, and
	 * recomputed by a scan after a removal; castableOrNull returns it and date resolution starts
	 * from it.
	 */
	private MediaItem primaryItem;

	/**
	 * Item whose device mask has bit 8; it is chosen like primaryItem and returned by
	 * remoteOnlyOrNull. getFileSize, resolveStringProperty and the sharpness, vivacity and
	 * signature getters prefer it.
	 */
	private MediaItem secondaryItem;


	/**
	 * Sizes the array to the list, then inserts each item through addItem. Items therefore come
	 * out sorted, any item with an already present object ID is dropped and leaves a spare slot,
	 * and every added item has its dirty flag cleared.
	 */
	public VirtualMediaItem(final @NonNull List<MediaItem> items) {
		this.items = new MediaItem[items.size()];
		for (MediaItem mediaItem : items)
			addItem(mediaItem);
	}
	

	
	public VirtualMediaItem(final @NonNull MediaItem mediaItem) {
		items = new MediaItem[1];
		addItem(mediaItem);
	}

	/**
	 * Starts empty with the given capacity; a capacity of 0 still works, because the first insert
	 * grows the array by two.
	 */
	VirtualMediaItem(int initialCapacity) {
		items = new MediaItem[initialCapacity];
	}

	VirtualMediaItem() {
		this(4);
	}
	

	/**
	 * Always reports an item that is not shared, is virtual and has no enclosing virtual item of
	 * its own.
	 */
	@Override
	public boolean isSharedItem() {
		return false;
	}
	
	@Override
	public boolean isVirtual() {
		return true;
	}
	
	@Override
	public VirtualMediaItem getVirtualItem() {
		return null;
	}
	
	/**
	 * Copies only the live slots into a new list, so later changes to that list do not touch this
	 * item.
	 */
	public List<MediaItem> getContainedItems() {
		List<MediaItem> items = new ArrayList<MediaItem>(this.items.length);
		for (int i = 0; i < itemCount; i++)
			items.add(this.items[i]);
		return items;
	}

	@Override
	public @Nullable MediaItem castableOrNull() {
		return primaryItem;
	}

	@Override
	public @Nullable MediaItem remoteOnlyOrNull() {
		return secondaryItem;
	}

	public void clearState() {

	}



	@Override
	public MediaItem ofDeviceId(String deviceId) {
		// Returns the first contained item, in sorted order and dirty ones included, whose device
		// ID equals deviceId, or null; deviceId must be non-null because equals is called on it.
		MediaItem matchingItem = null;
		for (int i = 0; i < itemCount; i++) {
			MediaItem mediaItem = items[i];
			if (deviceId.equals(mediaItem.getDeviceID())) {
				matchingItem = mediaItem;
				break;
			}
		}
		return matchingItem;
	}

	@Override
	public Object getValueForProperty(MediaProperty property) {
		// Properties with their own resolution rules go to the dedicated getters. All others fall
		// through to a first-non-null scan that skips dirty items and yields null when every item
		// is dirty or unset.
		if (PROPERTY_RELEASE_DATE == property) {
			return getReleaseDate();
		} else if (PROPERTY_TITLE == property) {
			return getTitle();
		} else if (PROPERTY_LOCATION_NAME == property) {
			return getLocationName();
		} else if (fileSize == property) {
			return getFileSize();
		} else if (PROPERTY_LIBRARY_INSERTION_DATE == property) {
			return getLibraryInsertionDate();
		} else if (PROPERTY_LAST_MODIFICATION_DATE == property) {
			return getLastModificationDate();
		} else if (lastPlayedDate == property) {
			return getLastPlayedDate();
		}
		if (PROPERTY_FLAGS == property) {
			return getFlags();
		}

		Object value = null;
		for (int i = 0; i < itemCount; i++) {
			MediaItem mediaItem = items[i];

			// dirty items are skipped
			if (mediaItem.isDirty())
				continue;

			// gets the value for the property
			value = mediaItem.getValueForProperty(property);

			// stops at the first non-null value
			if (value != null)
				break;

		}

		return value;
	}

	@Override
	public PropertyMap getAllProperties() {
		//Optimize so we do not add them more then once.
        PropertyMap map = new PropertyMap(getValues());
		// Collects the union of property keys over every contained item, dirty ones included. Each
		// key is then resolved through getValueForProperty, so values follow the same precedence
		// as single reads. Resolved values overwrite the item's own values from getValues, and
		// null results are left out.
		Collection<MediaProperty> properties = new HashSet<MediaProperty>();
		for (int i = 0; i < itemCount; i++) {
			MediaItem obj = items[i];
			PropertyMap allProperties = obj.getAllProperties();
			if(allProperties != null){
				for (MediaProperty prop : allProperties) 
					properties.add(prop);
			}
	
		}
		
		for (MediaProperty prop : properties) {
			Object value = getValueForProperty(prop);
			if(value != null){
				map.put(prop, value);
			}
		}



		return map;
	}

	@Override
	public void setValueForProperty(Object value, MediaProperty property) {
		// Writes go to every contained item, dirty or not, so a later read from any of them sees
		// the new value.
		for (int i = 0; i < itemCount; i++) {
			final MediaItem mediaItem = items[i];
			mediaItem.setValueForProperty(value, property);
		}
	}
	@Override
	public long getFileSize() {
		final MediaItem preferedMediaItem = remoteOnlyOrNull();

		Object value = null;
		// The secondary item's size is used only when that item is clean and its share state
		// either lacks some SHARE_STATE_TO_ME bit or holds all SHARE_STATE_MINE bits. A non-Long
		// result falls back to the first non-zero size among clean items.
		if (null != preferedMediaItem && !preferedMediaItem.isDirty()) {
			final int shareState = preferedMediaItem.getShareState();
			if ((shareState & SHARE_STATE_TO_ME) != SHARE_STATE_TO_ME
					|| (shareState & SHARE_STATE_MINE) == SHARE_STATE_MINE
			) {
				value = preferedMediaItem.getValueForProperty(fileSize);
			}
		}

		if (value instanceof Long) {
			return ((Long)value).longValue();
		}

		return getValueForLongProperty(fileSize);
	}

	@Override
	public int getFlags(){

		// Union of every item's flags, dirty ones included; getMediaType, getShareState and
		// getDeviceTypeMask combine their values the same way.
		int flags = 0;
		for (int i = 0; i < itemCount; i++) {
			final MediaItem mediaItem = items[i];
			flags |= (mediaItem.getFlags());
		}

		return flags;
	}

	@Override
	public boolean isNew() {
		// True if any contained item, dirty or not, reports itself as new.
		boolean isNew = false;
		for (int i = 0; i < itemCount; i++) {
			final MediaItem mediaItem = items[i];
			if(mediaItem.isNew()){

				isNew = true;
				break;
			}
		}
		return isNew;
	}

	@Override
	public String getTitle() {
		String title = resolveStringProperty(PROPERTY_TITLE);
		if (title == null) {
			title = "";
		}
		return title;
	}

	@Override
	public String getLocationName() {
		return resolveStringProperty(PROPERTY_LOCATION_NAME);
	}

	@Override
	public String getLocationCity() {
		return resolveStringProperty(PROPERTY_LOCATION_CITY);
	}

	@Override
	public String getLocationRegion() {
		return resolveStringProperty(PROPERTY_LOCATION_REGION);
	}

	@Override
	public String getLocationCountry() {
		return resolveStringProperty(PROPERTY_LOCATION_COUNTRY);
	}

	@Override
	public Date getLibraryInsertionDate() {
		return getLibraryDateProperty(PROPERTY_LIBRARY_INSERTION_DATE);
	}
	
	@Override
	public Date getLastSharedFromDate() {
		Date date = null;
		// Latest non-null date over all items, dirty ones included. A null running date is
		// replaced by whatever comes next, while a set date is replaced only by a later one, so
		// the result is null only when no item has a date. getLastSharedToDate below works the
		// same way.
		for (int i = 0; i < itemCount; i++) {
			final MediaItem mediaItem = items[i];
			final Date itemDate = mediaItem.getLastSharedFromDate();
			if(date == null || (itemDate != null && date.before(itemDate))){
				date = itemDate;
			}
		}
		return date ;
	}
	
	@Override
	public Date getLastSharedToDate() {
		Date date = null;
		for (int i = 0; i < itemCount; i++) {
			final MediaItem mediaItem = items[i];
			final Date itemDate = mediaItem.getLastSharedToDate();
			if(date == null || (itemDate != null && date.before(itemDate))){
				date = itemDate;
			}
		}
		return date ;
	}

	@Override
	public int getMediaType() {
		int mediaType = 0;
		for (int i = 0; i < itemCount; i++) {
			final MediaItem mediaItem = items[i];
			mediaType |= mediaItem.getMediaType();
		}
		return mediaType;
	}

	@Override
	public Date getLastModificationDate() {
		return getMaxDateProperty(PROPERTY_LAST_MODIFICATION_DATE);
	}

	@Override
	public Date getLastPlayedDate() {
		return getMaxDateProperty(lastPlayedDate);
	}

	@Override
	public Date getReleaseDate() {
		return resolveDateProperty(PROPERTY_RELEASE_DATE, true);
	}

	@Override
	public double getLastPlayedPosition() {
		// Keeps the largest position reported by any item, dirty ones included; each item is read
		// through its raw double property rather than its own getter.
		double position = 0;
		for (int i = 0; i < itemCount; i++) {
			MediaItem item = items[i];
			double itemPosition = item.getValueForDoubleProperty(lastPlayedPosition);
			if (position == 0 || position < itemPosition) {
				position = itemPosition;
			}
		}
		return position;
	}

	@Override
	public int getPlayCount() {
		// Sums the play counts of all items, dirty ones included.
		int playCount = 0;
		for (int i = 0; i < itemCount; i++) {
			MediaItem item = items[i];
			playCount += item.getPlayCount();
		}
		return playCount;
	}

	@Override
	public int getShareState() {
		int shareState = 0;
		for (int i = 0; i < itemCount; i++) {
			MediaItem item = items[i];
			shareState |= item.getShareState();
		}
		return shareState;
	}

	@Override
	public List<ShareParticipant> getSharedFromParticipants() {
		// Returns the list from the first item, dirty or not, that has a non-empty one. When no
		// item has one, a fresh empty list is returned, so callers never get null;
		// getSharedToParticipants follows the same rule.
		List<ShareParticipant> participants = null;
		int i = 0;
		while (i < itemCount) {
			MediaItem item = items[i];
			participants = item.getSharedFromParticipants();
			if (participants != null && participants.size() > 0) {
				break;
			}
			i++;
		}

		if (participants == null || participants.size() <= 0) {
			participants = new ArrayList<ShareParticipant>();
		}

		return participants;
	}

	@Override
	public List<ShareParticipant> getSharedToParticipants() {
		List<ShareParticipant> participants = null;
		int i = 0;
		while (i < itemCount) {
			MediaItem item = items[i];
			participants = item.getSharedToParticipants();
			if (participants != null && participants.size() > 0) {
				break;
			}
			i++;
		}

		if (participants == null || participants.size() <= 0) {
			participants = new ArrayList<ShareParticipant>();
		}
		return participants;
	}

	@Override
	public String getDeviceID() {
		// Returns the first non-null device ID in sorted order; dirty items are not skipped here.
		for (int i = 0; i < itemCount; i++) {
			MediaItem item = items[i];
			String deviceID = item.getDeviceID();
			if (deviceID != null) {
				return deviceID;
			}
		}
		return null;
	}

	@Override
	public int getDeviceTypeMask() {
		int typeMask = 0;
		for (int i = 0; i < itemCount; i++) {
			MediaItem item = items[i];
			typeMask |= item.getDeviceTypeMask();
		}
		return typeMask;
	}
	
	@Override
	public URL getArtistArtworkUrl() {
		return findURLValue(artistArtworkUrl);
	}

	@Override
	public List<String> getParticipantIds() {
		// Union of the clean items' participant IDs, without duplicates, in order of first
		// appearance.
		List<String> participants = new ArrayList<String>();
		for (int i = 0; i < itemCount; i++) {
			MediaItem mediaItem = items[i];

			if (mediaItem.isDirty())
				continue;

			List<String> itemParticipants = mediaItem.getParticipantIds();
			if (itemParticipants != null) {
				for (String string : itemParticipants) {
					if (!participants.contains(string))
						participants.add(string);
				}
			}
		}

		return participants;
	}
	
	@Override
	public URL getValueForURLProperty(MediaProperty property) {
		// Unlike findURLValue, this lookup does not skip dirty items: the first non-null URL from
		// any item wins.
		URL value = null;

		for (int i = 0; i < itemCount; i++) {
			MediaItem mediaItem = items[i];

			// gets the value for the property
			value = mediaItem.getValueForURLProperty(property);

			// stops at the first non-null value
			if (value != null)
				break;

		}

		return value;
	}

	private URL findURLValue(MediaProperty property) {
		// Same first-non-null scan, but dirty items are skipped; getArtistArtworkUrl reads through
		// this method.
		URL value = null;

		for (int i = 0; i < itemCount; i++) {
			MediaItem mediaItem = items[i];

			if (mediaItem.isDirty())
				continue;

			// gets the value for the property
			value = mediaItem.getValueForURLProperty(property);

			// stops at the first non-null value
			if (value != null)
				break;

		}

		return value;
	}

	@Override
	protected void setValueForURLProperty(MediaProperty property, URL url) {
		for (int i = 0; i < itemCount; i++) {
			final MediaItem mediaItem = items[i];
			mediaItem.setValueForURLProperty(property, url);
		}
	}

	@Override
	public Date getValueForDateProperty(MediaProperty property) {
		Date value = null;
		for (int i = 0; i < itemCount; i++) {
			MediaItem mediaItem = items[i];

			// dirty items are skipped
			if (mediaItem.isDirty())
				continue;

			// gets the value for the property
			value = mediaItem.getValueForDateProperty(property);

			// stops at the first non-null value
			if (value != null)
				break;

		}

		return value;
	}

	@Override
	protected void setValueForDateProperty(MediaProperty property, Date date) {
		for (int i = 0; i < itemCount; i++) {
			final MediaItem mediaItem = items[i];
			mediaItem.setValueForDateProperty(property, date);
		}
	}

	@Override
	public String getValueForStringProperty(MediaProperty property) {
		String value = null;
		for (int i = 0; i < itemCount; i++) {
			MediaItem mediaItem = items[i];

			// dirty items are skipped
			if (mediaItem.isDirty())
				continue;

			// gets the value for the property
			value = mediaItem.getValueForStringProperty(property);

			// stops at the first non-null value
			if (value != null)
				break;

		}

		return value;
	}

	@Override
	protected void setValueForStringProperty(MediaProperty property, String string) {
		for (int i = 0; i < itemCount; i++) {
			final MediaItem mediaItem = items[i];
			mediaItem.setValueForStringProperty(property, string);
		}
	}

	@Override
	public long getValueForLongProperty(MediaProperty property) {
		// Zero counts as unset here. If the first clean item holds 0 and the next holds 42, the
		// result is 42, so a real zero on a higher-ranked item cannot win. The int, float and
		// double getters below follow the same rule.
		long value = 0L;
		for (int i = 0; i < itemCount; i++) {
			MediaItem mediaItem = items[i];

			// dirty items are skipped
			if (mediaItem.isDirty())
				continue;

			// gets the value for the property
			value = mediaItem.getValueForLongProperty(property);

			// stops at the first non-zero value
			if (value != 0L)
				break;

		}

		return value;
	}

	@Override
	protected void setValueForLongProperty(MediaProperty property, long value) {
		for (int i = 0; i < itemCount; i++) {
			final MediaItem mediaItem = items[i];
			mediaItem.setValueForLongProperty(property, value);
		}
	}

	@Override
	public int getValueForIntProperty(MediaProperty property) {
		int value = 0;
		for (int i = 0; i < itemCount; i++) {
			MediaItem mediaItem = items[i];

			// dirty items are skipped
			if (mediaItem.isDirty())
				continue;

			// gets the value for the property
			value = mediaItem.getValueForIntProperty(property);

			// stops at the first non-zero value
			if (value != 0)
				break;

		}

		return value;
	}

	@Override
	protected void setValueForIntProperty(MediaProperty property, int value) {
		for (int i = 0; i < itemCount; i++) {
			final MediaItem mediaItem = items[i];
			mediaItem.setValueForIntProperty(property, value);
		}
	}

	@Override
	public float getValueForFloatProperty(MediaProperty property) {
		float value = 0.0f;
		for (int i = 0; i < itemCount; i++) {
			MediaItem mediaItem = items[i];

			// dirty items are skipped
			if (mediaItem.isDirty())
				continue;

			// gets the value for the property
			value = mediaItem.getValueForFloatProperty(property);

			// stops at the first non-zero value
			if (value != 0.0f)
				break;

		}

		return value;
	}

	@Override
	protected void setValueForFloatProperty(MediaProperty property, float value) {
		for (int i = 0; i < itemCount; i++) {
			final MediaItem mediaItem = items[i];
			mediaItem.setValueForFloatProperty(property, value);
		}
	}

	@Override
	protected double getValueForDoubleProperty(MediaProperty property) {
		double value = 0.0d;
		for (int i = 0; i < itemCount; i++) {
			MediaItem mediaItem = items[i];

			// dirty items are skipped
			if (mediaItem.isDirty())
				continue;

			// gets the value for the property
			value = mediaItem.getValueForDoubleProperty(property);

			// stops at the first non-zero value
			if (value != 0.0d)
				break;

		}

		return value;
	}

	@Override
	protected void setValueForDoubleProperty(MediaProperty property, double value) {
		for (int i = 0; i < itemCount; i++) {
			final MediaItem mediaItem = items[i];
			mediaItem.setValueForDoubleProperty(property, value);
		}
	}



	@Override
	public boolean equals(Object rhs) {

		if (rhs == null)
			return false;

		if (rhs == this)
			return true;

		if (!(rhs instanceof VirtualMediaItem))
			return false;

		final VirtualMediaItem castItem = (VirtualMediaItem) rhs;
		final MediaItem[] lhsItems = this.items;
		final MediaItem[] rhsItems = castItem.items;
		if (lhsItems == null && rhsItems == null)
			return true;

		if ((lhsItems == null && rhsItems != null) || (lhsItems != null && rhsItems == null) || (itemCount != castItem.itemCount))
			return false;

		// Two virtual items match when they hold the same number of live items and each item here
		// equals some item there, in any order.
		int counter = 0;

		for (int i = 0; i < itemCount; i++) {

			final MediaItem item = lhsItems[i];

			for (int j = 0; j < castItem.itemCount; j++) {

				if (item.equals(rhsItems[j])) {
					counter++;
					break;
				}
			}
		}

		return (counter == itemCount);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		String name = getClass().getName();
		builder.append(name + ": " + hashCode());

		// Prints the combined view from getAllProperties first, then each contained item's own
		// string, dirty items included.
		PropertyMap map = getAllProperties();
		builder.append("\n\tCombined virtualized properties ----------------");
		for (MediaProperty prop : map) {
			builder.append("\n\t");

			builder.append(prop.toString());
			builder.append(": ");
			builder.append(map.get(prop));
		}

		int x = 0;
		for (int i = 0; i < itemCount; i++) {
			MediaItem item = items[i];
			builder.append("\n\tContained item: " + x + " properties ------------");
			builder.append("\n\t");
			builder.append(item.toString());
			x++;
		}

		return builder.toString();
	}

	public boolean addItem(MediaItem item) {
		// Public insertion always passes isDirty=false, so adding an item also clears its dirty
		// flag.
		return this.insertItem(item, false);
	}

	protected void removeItem(final MediaItem item) {
		// Removes the first item that equals the given one and closes the gap by shifting later
		// slots left. All live items are then rescanned in sorted order to pick primary and
		// secondary again, and here one item may fill both roles. Nothing happens if no item
		// matches.
		int index = -1;
		for (int i = 0; i < itemCount; i++) {
			MediaItem containedItem = items[i];
			if (containedItem.equals(item)) {
				index = i;
				break;
			}
		}

		if (index >= 0) {
			int shift = itemCount - index - 1;
			if (shift > 0) {
				System.arraycopy(items, index + 1, items, index, shift);
			}

			itemCount--;

			primaryItem = null;
			secondaryItem = null;

			for (int i = 0; i < itemCount; i++) {
				if (null == primaryItem && (items[i].getDeviceTypeMask() & 0x8403) != 0)
					primaryItem = items[i];

				if (null == secondaryItem && (items[i].getDeviceTypeMask() & 8) != 0)
					secondaryItem = items[i];
			}
		}
	}

    private boolean insertSorted(@NonNull final MediaItem itemIn, boolean isDirty) {

        // An item whose object ID is already present is rejected: false is returned and nothing
        // changes.
        final long objectID = itemIn.getObjectID();
        for (int i = 0; i < itemCount; i++) {
            final MediaItem item = items[i];
            if (item.getObjectID() == objectID) {
                return false; // item is already present
            }
        }

        // inserts the item in the appropriate slot,
        // keeping the items in descending order of their sort keys
        final int sortKey = getSortKey(itemIn);
        // pos stops at the first slot whose key is lower than the new key, so the new item goes
        // after every item with an equal or higher key. Example: with keys 115, 105, 35, a new key
        // of 105 gives pos 2.
        int pos = 0;
        for (int i = 0; i < itemCount; i++, pos++) {
            final MediaItem item = items[i];
            int t = getSortKey(item);
            if (sortKey <= t) {
                continue;
            }

            break;
        }

        // final tuning:
        // a dirty item is moved past the next item
        // when that one belongs to the same device
        if (isDirty && pos < itemCount - 1) {
            // Only checked when pos is before the last live slot; if the item at pos has the same
            // device ID, the new item goes one slot further.
            final MediaItem nextItem = items[pos];
            if (nextItem.getDeviceID().equals(itemIn.getDeviceID())) {
                pos++;
            }
        }

        // ensures there is room
        if (itemCount == items.length) {
            // Grows by two slots at a time, and the live entries keep their positions in the new
            // array.
            final MediaItem[] newItems = new MediaItem[items.length + 2];
            System.arraycopy(items, 0, newItems, 0, items.length);
            items = newItems;
        }

        // shifts the items
        if (pos < itemCount) {
            // Opens slot pos by moving the tail one slot to the right.
            System.arraycopy(items, pos, items, pos + 1, itemCount - pos);
        }

        // saves the item and its dirty flag
        items[pos] = itemIn;
        // The item's own dirty flag is overwritten with the requested state, which the read
        // methods then consult.
        itemIn.setDirty(isDirty);

        itemCount++;

        // Primary is taken by the first inserted item sharing a bit with 0x8403. An item is
        // checked for bit 8 and the secondary slot only if it was not taken as primary, and both
        // choices follow insertion order, not sorted order.
        final int deviceTypeMask = itemIn.getDeviceTypeMask();
        if (null == primaryItem && (deviceTypeMask & 0x8403) != 0)
            primaryItem = itemIn;

        else if (null == secondaryItem && (deviceTypeMask & 8) != 0)
            secondaryItem = itemIn;

        return true;
    }

    protected boolean insertItem(@NonNull final MediaItem itemIn, boolean isDirty) {

        return insertSorted(itemIn, isDirty);
    }

    private int getSortKey(MediaItem item) {

        // basic ordering is by device type:
        final int deviceType = item.getDeviceTypeMask();
        int key;
        // The switch matches the whole mask exactly, so a mask with several bits falls to the
        // default. A clean item scores 115 for mask 1 or 2, 105 for 8, 35 for 512, 15 for 4096 and
        // 5 for anything else; a dirty item scores 5 less.
        switch (deviceType) {
            case 8:
                key = 10;
                break;

            case 512:
                key = 3;
                break;

            case 4096:
                key = 1;
                break;

            case 1:
            case 2:
                key = 11;
                break;

            default:
                key = 0;
        }

        // multiplies by 10, so it has one digit left for tuning (see below)
        key *= 10;

        // tune A:
        // non-dirty items rank higher

        if (!item.isDirty())
            key += 5;

        return key;
    }

	private Date getMaxDateProperty(MediaProperty property) {
		// Latest Date among all items, dirty ones included, read through getValueForProperty; a
		// non-Date value counts as missing, and the result is null only when no item has a Date.
		Date dateProperty = null;
		for (int i = 0; i < itemCount; i++) {
			final MediaItem mediaItem = items[i];
			Date value = null;

			final Object propertyValue = mediaItem.getValueForProperty(property);
			if (propertyValue instanceof Date) {
				value = ((Date) propertyValue);
			}

			if (dateProperty == null
					|| (value != null && dateProperty.before(value))) {
				dateProperty = value;
			}
		}
		return dateProperty;
	}
	
	private Date getLibraryDateProperty(MediaProperty property) {
		return resolveDateProperty(property, false);
	}
	
	/**
	 * Starts from the clean primary item's date. For library dates (release false), a clean
	 * secondary item replaces it when the primary has none or the secondary's date is earlier: a
	 * primary at T2 and a secondary at an earlier T1 give T1. Release dates skip the secondary. If
	 * the date is still null, the earliest date among clean items is used.
	 */
	private Date resolveDateProperty(MediaProperty property, boolean release) {
		Date date = null;
		if (primaryItem != null && !primaryItem.isDirty()) {
			final Date localDate = primaryItem.getValueForDateProperty(property);
			date = localDate;
		}

		if (!release) {
			if (secondaryItem != null && !secondaryItem.isDirty()) {
				final Date remoteDate = secondaryItem.getValueForDateProperty(property);
				if (date != null && (remoteDate == null || !remoteDate.before(date))) {
					// keep the same
				} else {
					date = remoteDate;
				}
			}
		}

		if (date == null) {
			for (int i = 0; i < itemCount; i++) {
				final MediaItem mediaItem = items[i];

				if (mediaItem.isDirty())
					continue;

				final Date itemDate = mediaItem.getValueForDateProperty(property);
				if (date == null || (itemDate != null && itemDate.before(date))) {
					date = itemDate;
				}
			}
		}
		return date;
	}

	public String resolveStringProperty(MediaProperty property) {
		String value = null;
		// Same preference as getFileSize: the clean secondary item's string is used unless its
		// share state holds all SHARE_STATE_TO_ME bits without all SHARE_STATE_MINE bits.
		// Otherwise the result is the first non-null string among clean items.
		final MediaItem preferedItem = remoteOnlyOrNull();
		if (null != preferedItem && !preferedItem.isDirty()) {
			final int shareState = preferedItem.getShareState();
			if (
							(shareState & SHARE_STATE_TO_ME) != SHARE_STATE_TO_ME
							|| (shareState & SHARE_STATE_MINE) == SHARE_STATE_MINE
					) {
				value = preferedItem.getValueForStringProperty(property);
			}
		}

		if (value != null)
			return value;

		return getValueForStringProperty(property);
	}

	@Override
	public float getSharpness() {
		// Uses the secondary item's value when that item is curated, and the inherited value
		// otherwise; getVivacity and getSignature do the same.
		return hasPlayablePrimary() ? remoteOnlyOrNull().getSharpness()
				: super.getSharpness();
	}
	
	@Override
	public float getVivacity() {
		return hasPlayablePrimary() ? remoteOnlyOrNull().getVivacity()
				: super.getVivacity();
	}
	
	@Override
	public Signature getSignature() {
		return hasPlayablePrimary() ? remoteOnlyOrNull().getSignature()
				: super.getSignature();
	}
	
	private boolean hasPlayablePrimary() {
		// Tests the item returned by remoteOnlyOrNull, which is the secondary item.
		MediaItem primary = remoteOnlyOrNull();
		return (primary != null && primary.isCurated());
	}

	/**
	 * Items sharing no bit with deviceType get their dirty flag set. Returns whether any item
	 * shares a bit with it.
	 */
	boolean filterByDeviceType(int deviceType) {
        // Matching items keep whatever dirty flag they already had, and every mask, matching or
        // not, goes into the union. Example: masks 1 and 8 with deviceType 8 make the first item
        // dirty and return true. A false result means every item is now dirty.
        int deviceTypes = 0;

        for (int i = 0; i < itemCount; i++) {
            final MediaItem item = items[i];
            final int index = item.getDeviceTypeMask();
            if ((index & deviceType) == 0) {
                item.setDirty(true);
            }
            deviceTypes |= index;
        }

        return (deviceType & deviceTypes) != 0;
    }
}
