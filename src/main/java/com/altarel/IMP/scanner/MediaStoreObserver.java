package com.altarel.IMP.scanner;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

/**
 * Requests an incremental scan of the changed media type when the MediaStore changes, unless
 * paused (while the scanner itself has the system scan files).
 */
final class MediaStoreObserver extends ContentObserver {
    private final MediaScanner scanner;
    private volatile boolean paused;

    MediaStoreObserver(MediaScanner scanner) {
        super(new Handler(Looper.getMainLooper()));
        this.scanner = scanner;
    }

    void pause() {
        paused = true;
    }

    void resume() {
        paused = false;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        if (paused)
            return;
        String changed = (uri != null) ? uri.toString() : "";
        int types = changed.startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString()) ? 1
                : changed.startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()) ? 2
                : changed.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()) ? 4 : 7;
        scanner.requestIncrementalScan(types, null);
    }
}
