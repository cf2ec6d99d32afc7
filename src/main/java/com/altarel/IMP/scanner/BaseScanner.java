/*
 * Queries the MediaStore for one kind of media, picked by getType, with date_added after a given
 * time, newest first, and passes each row to scanRow. scanRow resolves the canonical path, asks
 * the media scanner which scan context owns it, and calls the subclass's scanItem. A row counts
 * only if scanItem leaves an entry under that canonical path in the context's items. Column
 * indices live in fields shared by all calls, so readColumnIndices must run on each new cursor
 * before any row is read. mostRecentDate only grows from one scan to the next.
 */
package com.altarel.IMP.scanner;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Reads one kind of media from the MediaStore, newest first, and hands each row whose file a scan
 * context owns to scanItem, which adds the item to that context.
 */
abstract class BaseScanner {
    /**
     * Told of each batch of scanned items; it may throw to stop the scan.
     */
    interface ProgressListener {
        void onProgress(BaseScanner scanner, int count) throws AbortedException;
    }

    protected final MediaScanner mediaScanner;
    private long mostRecentDate;
    /**
     * getColumnIndex gives -1 for a column the cursor lacks; each getColumn helper then returns
     * its default instead of reading.
     */
    private int dataColumn;
    private int sizeColumn;
    private int dateAddedColumn;

    BaseScanner(MediaScanner mediaScanner) {
        this.mediaScanner = mediaScanner;
    }

    /**
     * 1 video, 2 photo, 4 music.
     */
    public abstract int getType();

    /**
     * scanItem must put the item into scanContext.items under canonicalPath for the row to count;
     * scanRow catches any exception it throws and treats that row as not added.
     */
    protected abstract void scanItem(Cursor cursor, ScanContext scanContext, String path, String canonicalPath, long size, boolean allowSkip) throws IOException;

    protected void readColumnIndices(Cursor cursor) {
        dataColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
        sizeColumn = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
        dateAddedColumn = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_ADDED);
    }

    /**
     * The newest date_added (seconds) of the items scanned so far.
     */
    public long getMostRecentDate() {
        return mostRecentDate;
    }

    /**
     * Scans up to max items added after since (seconds).
     */
    public int scan(int max, long since, boolean allowSkip) throws AbortedException {
        // Because batchSize is Integer.MAX_VALUE and there is no listener, no progress is
        // reported.
        return scan(Integer.MAX_VALUE, max, since, allowSkip, null);
    }

    /**
     * Scans up to max items added after since, telling the listener after every batchSize items.
     */
    public int scan(int batchSize, int max, long since, ProgressListener listener) throws AbortedException {
        return scan(batchSize, max, since, false, listener);
    }

    private int scan(int batchSize, int max, long since, boolean allowSkip, ProgressListener listener) throws AbortedException {
        int count = 0;
        int batch = 0;
        // since is exclusive: a row whose date_added equals since is not returned.
        Cursor cursor = mediaScanner.getContentResolver().query(getContentUri(), null,
                MediaStore.MediaColumns.DATE_ADDED + " > ?", new String[]{String.valueOf(since)},
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
        // With no cursor, nothing is scanned and the listener is never told.
        if (cursor == null)
            return 0;
        try {
            readColumnIndices(cursor);
            while (count < max && cursor.moveToNext()) {
                mediaScanner.checkAborted();
                if (scanRow(cursor, allowSkip)) {
                    count++;
                    // batch counts only added rows. For example, with batchSize 10 and 25 added
                    // rows, the listener hears 10, then 10, then 5 after the loop.
                    if (++batch >= batchSize && listener != null) {
                        // If the listener throws AbortedException, the finally block still closes
                        // the cursor, and the rows of the unfinished batch are never reported.
                        listener.onProgress(this, batch);
                        batch = 0;
                    }
                }
            }
        } finally {
            cursor.close();
        }
        if (batch > 0 && listener != null)
            listener.onProgress(this, batch);
        return count;
    }

    /**
     * Scans the MediaStore row of the given file; true when an item was added.
     */
    public boolean scanPath(String path) {
        Cursor cursor = mediaScanner.getContentResolver().query(getContentUri(), null,
                MediaStore.MediaColumns.DATA + " = ?", new String[]{path}, null);
        if (cursor == null)
            return false;
        try {
            readColumnIndices(cursor);
            // Only the first matching row is scanned; with no row, the result is false.
            return cursor.moveToFirst() && scanRow(cursor, false);
        } finally {
            cursor.close();
        }
    }

    private boolean scanRow(Cursor cursor, boolean allowSkip) {
        String path = getColumn(cursor, dataColumn, (String) null);
        if (path == null)
            return false;
        try {
            String canonicalPath = new File(path).getCanonicalPath();
            ScanContext scanContext = mediaScanner.findDirectoryOwner(canonicalPath);
            if (scanContext == null)
                return false;
            // A missing, zero or negative MediaStore size falls back to the length of the file on
            // disk.
            long size = getColumn(cursor, sizeColumn, 0L);
            if (size <= 0)
                size = new File(canonicalPath).length();
            scanItem(cursor, scanContext, path, canonicalPath, size, allowSkip);
            // scanItem may choose not to add the item, for example when skipping it, so the result
            // comes from the context's items rather than from scanItem returning.
            if (!scanContext.items.containsKey(canonicalPath))
                return false;
            // A missing date_added reads as 0, which leaves the maximum unchanged.
            mostRecentDate = Math.max(mostRecentDate, getColumn(cursor, dateAddedColumn, 0L));
            return true;
        } catch (Exception ex) {
            // one unreadable file does not stop the scan
            logError("scan failed: " + path, ex);
            return false;
        }
    }

    private Uri getContentUri() {
        // Type 1 maps to video and 2 to images; any other value, including 4, maps to audio.
        switch (getType()) {
            case 1:
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            case 2:
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            default:
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
    }

    // ---- helpers for scanItem

    protected String getColumn(Cursor cursor, int column, String def) {
        return (column < 0 || cursor.isNull(column)) ? def : cursor.getString(column);
    }

    protected int getColumn(Cursor cursor, int column, int def) {
        return (column < 0 || cursor.isNull(column)) ? def : cursor.getInt(column);
    }

    protected long getColumn(Cursor cursor, int column, long def) {
        return (column < 0 || cursor.isNull(column)) ? def : cursor.getLong(column);
    }

    protected double getColumn(Cursor cursor, int column, double def) {
        return (column < 0 || cursor.isNull(column)) ? def : cursor.getDouble(column);
    }

    /**
     * A date column in milliseconds; 0 counts as absent.
     */
    protected Date getColumn(Cursor cursor, int column, Date def) {
        // The column is read as milliseconds; a missing, zero or negative value gives def.
        long millis = getColumn(cursor, column, 0L);
        return (millis > 0) ? new Date(millis) : def;
    }

    protected Date getFileDate(String path) {
        return mediaScanner.getFileDate(path);
    }

    protected String persistentIdFor(String canonicalPath) {
        return mediaScanner.toSandboxUrl(canonicalPath);
    }

    protected MediaItemGroup getOrCreateGroup(String path, boolean useCache, ScanContext scanContext) {
        return mediaScanner.getOrCreateGroup(path, useCache, scanContext);
    }

    /**
     * The asset source named by the item's origin.
     */
    protected String resolveAssetSource(MediaItem item) {
        int origin = item.getLocalFileOrigin();
        // Any origin other than 256 or 16 maps to android_local.
        return (origin == 256) ? "realtimes_android" : (origin == 16) ? "android_camera" : "android_local";
    }

    protected void logDebug(String message) {
        mediaScanner.logDebug(message);
    }

    protected void logError(String message, Exception ex) {
        mediaScanner.logError(message, ex);
    }
}
