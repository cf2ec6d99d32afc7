/*
 * Turns each audio row of a MediaStore cursor into a library MediaItem, taking title, artist, mime
 * type and duration from cursor columns and falling back to the file name or empty values. The
 * column indices are cached by readColumnIndices and must be set for the cursor before scanItem
 * reads rows from it. Each item joins its folder's album group and is stored in the ScanContext
 * under its canonical path until the context commits it.
 */
package com.altarel.IMP.scanner;

import android.database.Cursor;
import android.provider.MediaStore;

import com.altarel.IMP.device.GpidHelper;
import com.altarel.IMP.media.MediaTypes;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.util.URL;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

/**
 * Media item scanner for music
 */
final class MusicScanner extends BaseScanner {
    /**
     * Cursor column indices; getColumnIndex gives -1 for a column the cursor lacks.
     */
    private int titleColumn;
    private int artistColumn;
    private int mimeTypeColumn;
    private int durationColumn;

    public MusicScanner(MediaScanner mediaScanner) {
        super(mediaScanner);
    }

    @Override
    protected void scanItem(Cursor cursor, ScanContext scanContext, String path, String canonicalPath, long size, boolean allowSkip) throws IOException {
        // 8 under a /DCIM/ folder, else 1; the origin below is derived from these flags.
        int scanFlags = scanContext.scanFlags(canonicalPath, true);

        logDebug("scanMusic(" + canonicalPath + ")");

        URL canonicalURL = URL.forPath(canonicalPath);
        String fileName = canonicalURL.getFileName();
        Date timestamp = getFileDate(canonicalPath);

        MediaItem item = new MediaItem();
        item.setDeviceID(scanContext.deviceId);
        item.setLocalFileLocation(scanFlags);
        item.setLocalFileOrigin(scanContext.resolveOrigin(canonicalPath, scanFlags));
        item.setTitle(getColumn(cursor, titleColumn, fileName));
        item.setArtist(getColumn(cursor, artistColumn, (String) null));
        item.setFileName(fileName);
        item.setFileSize(size);
        item.setPersistentID(persistentIdFor(canonicalPath));
        String gpid = GpidHelper.createGpid(fileName, size);
        // A null gpid fails the whole file, so no item without a global id reaches the context.
        if (gpid == null)
            throw new IOException("Could not generated gpid");
        item.setGlobalPersistentID(gpid);
        // MediaStore reports duration in milliseconds; the double cast keeps fractions, so 1500
        // becomes 1.5 seconds.
        item.setPlaybackDuration((double) getColumn(cursor, durationColumn, 0L) / 1000);
        item.setAssetUrl(canonicalURL);
        item.setMediaType(1);
        item.setContainerFileType(MediaTypes.mediaTypeForMime(getColumn(cursor, mimeTypeColumn, "")));
        item.setLibraryInsertionDate(timestamp);
        item.setLastModificationDate(timestamp);
        item.setReleaseDate(timestamp);

        MediaItemGroup group = getOrCreateGroup(canonicalPath, true, scanContext);
        if (group != null) {
            ArrayList<String> grpIds = new ArrayList<String>(1);
            grpIds.add(group.getPersistentID());
            item.setParticipantIds(grpIds);
        }

        // Keyed by canonical path, so a file scanned twice keeps only its latest item.
        scanContext.items.put(canonicalPath, item);
    }

    @Override
    protected void readColumnIndices(Cursor cursor) {
        super.readColumnIndices(cursor);

        titleColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
        artistColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
        mimeTypeColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.MIME_TYPE);
        durationColumn = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
    }

    @Override
    public int getType() {
        // Matches the audio bit (4) of the type mask that MediaStoreObserver passes to
        // requestIncrementalScan.
        return 4;
    }
}
