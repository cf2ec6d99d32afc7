/*
 * Builds the download task for a media item: a photo is fetched whole, and any other item gets a
 * Range header that limits it to the first range bytes.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.util.URL;

public class RealTimesDownloadFactory {
    protected static RangedDownloadTask createDownload(MediaItem mediaItem, URL url, URL destination, long range) {
        if (mediaItem.isPhoto()) {
            // Plain download
            return new RangedDownloadTask(url, destination);
        } else {
            return new RangedDownloadTask(url, destination, range);
        }
    }
}
