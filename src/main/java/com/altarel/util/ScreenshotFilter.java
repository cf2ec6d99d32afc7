/*
 * Flags media items whose file name starts with "screenshot_" in any case. It also flags items
 * whose asset source is "ios_camera" and whose ID starts with "iosimg" or whose extension is png.
 */
package com.altarel.util;

import com.altarel.IMP.medialibrary.MediaItem;

public class ScreenshotFilter {

    public static boolean isScreenshotOrCameraCapture(MediaItem mediaItem) {
        return isScreenshotName(mediaItem) || isIosCameraCapture(mediaItem);
    }

    private static boolean isScreenshotName(MediaItem mediaItem) {
        String value = mediaItem.getFileName();
        return value != null && value.toLowerCase().startsWith("screenshot_");
    }

    private static boolean isIosCameraCapture(MediaItem mediaItem) {
        if ("ios_camera".equals(mediaItem.getAssetSource())) {
            if (mediaItem.getGlobalPersistentID().startsWith("iosimg")) {
                return true;
            }

            // getExtension lowercases, so "IMG.PNG" matches.
            if ("png".equals(PathUtils.getExtension(mediaItem.getFileName()))) {
                return true;
            }
        }

        return false;
    }

}
