package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LibraryUpdateNotification extends Notification {

	/**
	 * Creates a LibraryUpdateNotification instance.
	 */
	public LibraryUpdateNotification(long propertyID, boolean deviceTypeDeletesItems, 
			@Nullable PropertyMap removedItems, @NonNull PropertySet categories) {
		
		// Passes every argument unchanged to Notification and adds no state of its own.
		super(propertyID, deviceTypeDeletesItems, removedItems, categories);
	}
}
