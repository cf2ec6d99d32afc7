package com.altarel.standin;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the device's media store (the system's MediaStore provider, authority "media"), which
 * Robolectric does not have. One SQLite table per media kind (images, video, audio) over the files of
 * the external storage volume: each query first lists the photos, videos and audio files found there
 * (folders with a .nomedia file aside) and drops the rows of files that are gone, then runs as asked.
 * A row has the columns the SDK's scanner reads: the file's path, size, date (date_added in seconds
 * and datetaken from its last change), MIME type, title (its name), and the picture size and duration
 * as the metadata retriever reads them. Cursors are told when their table's URI changes. A row's
 * thumbnail (MediaStore's Thumbnails.getThumbnail) is its picture, or a video's frame, at the size of
 * the kind asked: within 512x384 keeping its shape (mini), its middle square at 96x96 (micro). Registered
 * with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public final class MediaStoreProvider extends ContentProvider {
    private static final Map<String, String> TYPES = Map.of("jpg", "image/jpeg", "jpeg", "image/jpeg",
            "png", "image/png", "mp4", "video/mp4", "3gp", "video/3gpp", "m4a", "audio/mp4", "mp3", "audio/mpeg");
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        for (String table : new String[]{"images", "video", "audio"})
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, date_added INTEGER, mime_type TEXT, title TEXT, datetaken INTEGER, width INTEGER, height INTEGER, duration INTEGER)");
        return true;
    }

    /** content://media/external/TABLE/media[/ID] */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String table = uri.getPathSegments().get(1);
        Set<String> gone = new HashSet<>();
        try (Cursor rows = db.query(table, new String[]{"_data"}, null, null, null, null, null)) {
            while (rows.moveToNext())
                gone.add(rows.getString(0));
        }
        add(Environment.getExternalStorageDirectory(), table, gone);
        for (String path : gone)
            db.delete(table, "_data = ?", new String[]{path});
        if (uri.getPathSegments().size() > 3) {
            selection = selection == null ? "_id = " + Long.parseLong(uri.getLastPathSegment())
                    : "(" + selection + ") AND _id = " + Long.parseLong(uri.getLastPathSegment());
        }
        Cursor cursor = db.query(table, projection, selection, args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /** Adds a row for each file of that kind under the folder that has none; the others leave gone. */
    private void add(File folder, String table, Set<String> gone) {
        File[] files = folder.listFiles();
        if (files == null || new File(folder, ".nomedia").exists())
            return;
        for (File file : files) {
            String name = file.getName();
            String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US));
            if (file.isDirectory()) {
                add(file, table, gone);
            } else if (type != null && table.startsWith(type.substring(0, 5)) && !gone.remove(file.getPath())) {
                ContentValues values = new ContentValues();
                values.put("_data", file.getPath());
                values.put("_size", file.length());
                values.put("date_added", file.lastModified() / 1000);
                values.put("datetaken", file.lastModified());
                values.put("mime_type", type);
                values.put("title", name.substring(0, name.lastIndexOf('.')));
                if (table.equals("images")) {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(file.getPath(), bounds);
                    values.put("width", bounds.outWidth);
                    values.put("height", bounds.outHeight);
                } else {
                    try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                        retriever.setDataSource(file.getPath());
                        values.put("duration", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        values.put("width", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                        values.put("height", retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    } catch (Exception unreadable) {
                        // a file the retriever cannot read is listed without them
                    }
                }
                db.insert(table, null, values);
            }
        }
    }

    /** content://media/external/TABLE/media/ID with the size asked (ContentResolver.loadThumbnail): a JPEG thumbnail */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        Point size = opts == null ? null : opts.getParcelable(ContentResolver.EXTRA_SIZE, Point.class);
        Bitmap picture = null;
        try (Cursor row = query(uri, new String[]{"_data"}, null, null, null);
             MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            if (size != null && row.moveToFirst()) {
                if (uri.getPathSegments().get(1).equals("images")) {
                    picture = BitmapFactory.decodeFile(row.getString(0));
                } else {
                    retriever.setDataSource(row.getString(0));
                    picture = retriever.getFrameAtTime();
                }
            }
        } catch (Exception unreadable) {
            // no picture: no thumbnail
        }
        if (picture == null)
            throw new FileNotFoundException(uri.toString());
        float scale = Math.min(1f, (float) Math.max(size.x, size.y) / Math.max(picture.getWidth(), picture.getHeight()));
        Bitmap thumbnail = size.x == size.y ? ThumbnailUtils.extractThumbnail(picture, size.x, size.y)
                : Bitmap.createScaledBitmap(picture, Math.round(scale * picture.getWidth()), Math.round(scale * picture.getHeight()), true);
        try {
            File file = File.createTempFile("thumbnail", ".jpg", getContext().getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            file.delete();
            return new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
