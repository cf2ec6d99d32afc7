package com.altarel.IMP.medialibrary;

import java.util.List;

/**
 * Callback definition for media library queries.
 */
public interface MediaLibraryCallback<T extends ManagedEntity> {



	
	/**
	 * Method invoked to notify caller that the query has completed.
	 * 
	 * @param mediaLibrary The media library 
	 * @param query The query
	 * @param objects List of objects that were fetched as a result of the query
	 * @param error Exception that was reported
	 */
	public void onLibraryResult(MediaLibrary mediaLibrary, 
			MediaLibraryQuery query,  
			List<T> objects, Exception error);
	
}
