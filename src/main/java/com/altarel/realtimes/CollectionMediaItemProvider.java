/*
 * Serves the items of a caller-supplied collection one at a time through a cursor-like interface.
 * moveToFirst creates a fresh iterator and loads the first item, so it must run before moveToNext
 * can return anything. getMediaItem returns the current item, or null before the first move or
 * after the end.
 */
package com.altarel.realtimes;

import java.util.Collection;
import java.util.Iterator;

/**
 * Simple media item provider.
 */
public class CollectionMediaItemProvider implements MediaItemProvider {

	private Iterator<MediaItem> mIterator;
	private MediaItem mCurrentItem;
	private Collection<MediaItem> mItems;
	
	/**
	 * Constructs collection media item provider.
	 * @param items collection of media items.
	 */
	 public CollectionMediaItemProvider(Collection<MediaItem> items) {
		 // The collection is held by reference, not copied, so later changes to it show up on the
		 // next moveToFirst.
		 if (items == null) {
			 throw new NullPointerException("Expecting non-null Collection of MediaItems");
		 }
		 mItems = items;
	 }
	
	@Override
	public boolean moveToFirst() {
		mIterator = mItems.iterator();
		if (mIterator.hasNext()) {
			mCurrentItem = mIterator.next();
			return true;
		}
		return false;
	}

	@Override
	public boolean moveToNext() {
		// Before any moveToFirst there is no iterator, so this reports no item.
		if (mIterator == null) {
			return false;
		}
		if (mIterator.hasNext()) {
			mCurrentItem = mIterator.next();
		} else {
			// Clearing the current item at the end makes getMediaItem return null once iteration
			// is exhausted.
			mCurrentItem = null;
		}
		
		return mCurrentItem != null;
	}

	@Override
	public MediaItem getMediaItem() {
		return mCurrentItem;
	}

}
