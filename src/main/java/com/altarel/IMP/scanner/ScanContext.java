package com.altarel.IMP.scanner;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.media.MediaTypes;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The scan state of one registered device directory: the items and albums a scan found under it,
 * committed into the media library under the device's id.
 */
final class ScanContext {
    final String deviceId;
    final String rootPath;
    private final File directory;
    final HashMap<String, MediaItem> items = new HashMap<>();
    final HashMap<String, MediaItemGroup> groupsByName = new HashMap<>();
    private MediaLibrary.Operation operation;

    ScanContext(String deviceId, File rootFolder) {
        this.deviceId = deviceId;
        this.directory = rootFolder;
        String path;
        try {
            path = rootFolder.getCanonicalPath();
        } catch (IOException e) {
            path = rootFolder.getAbsolutePath();
        }
        this.rootPath = path;
    }

    File getDirectory() {
        return directory;
    }

    /**
     * The file's location flags: 8 for the camera folders (DCIM), 1 for any other place.
     */
    int scanFlags(String canonicalPath, boolean fromMediaStore) {
        return canonicalPath.contains("/DCIM/") ? 8 : 1;
    }

    /**
     * Where the file came from: 256 made by RealTimes, 16 the camera, 0 otherwise.
     */
    int resolveOrigin(String canonicalPath, int scanFlags) {
        String fileName = new File(canonicalPath).getName();
        String exportDir = ConfigManager.getConfig().getDefaultExportDirectory();
        if (fileName.startsWith("realtime_") || fileName.startsWith("rt_") || (exportDir != null && canonicalPath.contains("/" + exportDir + "/")))
            return 256;
        return ((scanFlags & 8) != 0) ? 16 : 0;
    }

    /**
     * Counts the media files in the folder, and in its subfolders when recursive.
     */
    int countItems(String path, boolean recursive) {
        int count = 0;
        File[] files = new File(path).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    if (recursive)
                        count += countItems(file.getPath(), true);
                } else if (MediaTypes.mediaTypeForPath(file.getName()) != 0) {
                    count++;
                }
            }
        }
        return count;
    }

    void prepare() {
        items.clear();
        groupsByName.clear();
        operation = MediaLibrary.getInstance().newOperation();
    }

    void cancel() {
        MediaLibrary.Operation op = operation;
        if (op != null)
            op.abort();
    }

    /**
     * Adds or updates the found items and their albums.
     */
    void commitDelta() throws AbortedException {
        if (!items.isEmpty())
            MediaLibrary.getInstance().reconcileDeviceChanges(deviceId, null, new ArrayList<>(items.values()), null, new ArrayList<>(groupsByName.values()), null, 2, operation);
    }

    void commit() throws AbortedException {
        commitDelta();
    }

    /**
     * Makes the library's items of this device the found ones, removing items no longer there.
     */
    void commitAll() throws AbortedException {
        MediaLibrary.getInstance().reconcileDevice(deviceId, new ArrayList<>(items.values()), new ArrayList<>(groupsByName.values()), null, 4, operation);
    }

    void finish() {
        items.clear();
        groupsByName.clear();
        operation = null;
    }

    @Override
    public String toString() {
        return deviceId + " @ " + rootPath;
    }
}
