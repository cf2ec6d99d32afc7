// Host stand-in: the host's media helpers; refreshMediaProvider asks Android's media scanner to
// index the file.
package com.gallavio.util;

import android.content.Context;
import android.media.MediaScannerConnection;

public class MediaUtils {

    private final Context context;

    public MediaUtils(Context context) {
        this.context = context;
    }

    public void refreshMediaProvider(String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
