/*
 * Callback taking the saved MediaLibrary and an Exception from the save.
 */
package com.altarel.IMP.medialibrary;

public interface SaveListener {
	void mediaLibraryDidSave(MediaLibrary library, Exception saveException);
}
