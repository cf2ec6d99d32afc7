/*
 * Notification subtype adding no state or behavior; its constructor passes the object ID, fault
 * flag, nullable values and fetched property names straight to Notification.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class LibraryUpdateNotification extends Notification {

	/**
	 * Creates a LibraryUpdateNotification instance.
	 */
	public LibraryUpdateNotification(long objectID, boolean isFault, 
			@Nullable PropertyMap values, @NonNull PropertySet fetchedPropertyNames) {
		
		super(objectID, isFault, values, fetchedPropertyNames);
	}
}
