// Host stand-in: the host's gallery plugin (id 2048): the photos and videos of a device folder
// (<home>/local, each subfolder a native folder) in its media table, refreshed by scanning it.
package com.gallavio.client.source.local;

import android.media.MediaMetadataRetriever;

import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.SourcePlugin;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class GalleryPlugin extends RefreshablePlugin implements SourcePlugin, LocalItemMetadataFiller {

    public static final int ID = 2048;

    private static final String[] COLUMNS = {"id", "guid", "name", "item_path", "thumbnail_path", "preview_path",
            "media_type", "creation_date", "duration", "size", "last_modified", "native_folder_name", "client_properties"};
    private static final int L = Table.TYPE_LONG, S = Table.TYPE_STRING;
    private static final int[] TYPES = {L, S, S, S, S, S, S, L, L, L, L, S, S};
    private static final List<String> PICTURES = Arrays.asList("jpg", "jpeg", "png", "gif", "webp", "heic");
    private static final List<String> VIDEOS = Arrays.asList("mp4", "mov", "3gp", "m4v", "webm");

    private final File localFolder;
    private long lastScan;

    public GalleryPlugin(SQLiteDatabase db, File localFolder, File remoteFolder) {
        super(ID, new Table(db, "media", COLUMNS, TYPES), remoteFolder);
        this.localFolder = localFolder;
    }

    @Override
    public Table getMediaMetadata() {
        return getMetadataTable();
    }

    @Override
    public File getLocalFolder() {
        return localFolder;
    }

    @Override
    public String getMediaType(File file) {
        String extension = StringUtil.getFileExtension(file.getName());
        extension = extension == null ? "" : extension.toLowerCase();
        return PICTURES.contains(extension) ? "picture" : VIDEOS.contains(extension) ? "video" : null;
    }

    /**
     * Adds or updates the rows of the folder's media files. A refresh that is not forced skips
     * the scan while the folder is unchanged since the last one.
     */
    @Override
    public synchronized boolean refresh(boolean forced) {
        if (!forced && lastScan != 0 && lastModified(localFolder) <= lastScan) {
            return true;
        }
        lastScan = System.currentTimeMillis();
        LocalOperationsHandler handler = new LocalOperationsHandler(getMediaMetadata(), this,
                new DefaultLocalTwinDetectionPolicy(), new DefaultLocalUpdateDetectionPolicy(),
                new SourceDigitalLifeConstraint(this, false), new SourceExcludedItemsConstraint(this));
        return scan(localFolder, handler);
    }

    private boolean scan(File folder, LocalOperationsHandler handler) {
        boolean ok = true;
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                ok &= file.isDirectory() ? scan(file, handler) : handler.handleAddOrUpdateOperation(file);
            }
        }
        return ok;
    }

    private static long lastModified(File folder) {
        long last = folder.lastModified();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                last = Math.max(last, file.isDirectory() ? lastModified(file) : file.lastModified());
            }
        }
        return last;
    }

    /** The file name is the item's guid, as the server knows it. */
    @Override
    public void fillMetadata(Tuple tuple, File file) {
        String mediaType = getMediaType(file);
        tuple.setField(tuple.getColIndexOrThrow("guid"), file.getName());
        tuple.setField(tuple.getColIndexOrThrow("name"), file.getName());
        tuple.setField(tuple.getColIndexOrThrow("item_path"), "file://" + file.getAbsolutePath());
        tuple.setField(tuple.getColIndexOrThrow("media_type"), mediaType);
        tuple.setField(tuple.getColIndexOrThrow("creation_date"), file.lastModified());
        tuple.setField(tuple.getColIndexOrThrow("size"), file.length());
        tuple.setField(tuple.getColIndexOrThrow("last_modified"), file.lastModified());
        tuple.setField(tuple.getColIndexOrThrow("native_folder_name"), file.getParentFile().getName());
        if ("video".equals(mediaType)) {
            tuple.setField(tuple.getColIndexOrThrow("duration"), videoDuration(file));
        }
    }

    private static long videoDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration == null ? 0L : Long.parseLong(duration);
        } catch (RuntimeException e) {
            return 0L;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignore) {
            }
        }
    }
}
