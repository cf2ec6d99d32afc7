package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LibraryChangeNotification extends Notification {

	/**
	 * Creates a LibraryChangeNotification instance.
	 */
	public LibraryChangeNotification(long propertyID, boolean deviceTypeDeletesItems, 
			@Nullable PropertyMap removedItems, @NonNull PropertySet categories) {
		
		// Passes every argument unchanged to Notification and adds no state of its own.
		super(propertyID, deviceTypeDeletesItems, removedItems, categories);
	}
}
