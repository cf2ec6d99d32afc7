package com.altarel.realtimes;

import android.content.Intent;

import com.altarel.realtimes.sdksupport.MediaItemProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo collage viewer returns its result in the form of an Intent. This class 
 * provides an accessor for that data.
 */
public class PhotoCollageViewerResponse {
	private List<MediaItem> savedPhotos;

    PhotoCollageViewerResponse(Intent intent) throws RealTimesException {
		// Unchecked cast, so an extra of another type throws ClassCastException. A missing extra
		// leaves savedPhotos null.
		ArrayList<MediaItemProxy> savedPhotosProxy = (ArrayList<MediaItemProxy>) intent.getSerializableExtra("SavedPhotos");
		if (savedPhotosProxy != null) {
			savedPhotos = new ArrayList<MediaItem>();
			for (MediaItemProxy proxy : savedPhotosProxy) {
				savedPhotos.add(MediaItem.fromProxy(proxy));
			}
		}
	}

	/**
	 * @return The list of media items which were saved as a result of creating a photo collage in the
	 * photo collage viewer
	 */
	public List<MediaItem> getSavedCollagePhotoItems() {
		// Returns a new list on every call, empty when nothing was saved, so callers can change it
		// freely.
		return savedPhotos != null ? new ArrayList<MediaItem>(savedPhotos) : new ArrayList<MediaItem>(0);
	}
	
}
