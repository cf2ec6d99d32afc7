/*
 * Represents one local storage volume as a library device. Connecting registers the root directory
 * with MediaScanner under the device key, and disconnecting unregisters it. Both steps are gated
 * on the device state, so repeated calls do nothing. Toggling the enabled property drives connect
 * and disconnect when autoconnect is set. importItemFile places a new file at an item's asset
 * path, records the item in MediaLibrary under this device's key and asks the system media scanner
 * to index the file.
 */
package com.altarel.IMP.device.local;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.util.PathUtils;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

/**
 * A storage volume of this device. Connecting registers its root with the media scanner, which
 * brings the volume's photos, videos and music into the library under this device's key.
 */
public class LocalDevice extends Device {
    private final File rootDir;

    /**
     * Autoconnect is set on construction, so enabling the device later connects it through
     * onPropertyChanged.
     */
    public LocalDevice(Context context, int id, String key, String displayName, File rootDir) {
        super(context, id, key, displayName, 1);
        this.rootDir = rootDir;
        setProperty(Boolean.TRUE, "dev.prop.autoconnect");
    }

    public File getRootDir() {
        return rootDir;
    }

    public File getRootDirectory() {
        return rootDir;
    }

    /**
     * The name of the root directory, e.g. "0" for /storage/emulated/0.
     */
    public String getDirName() {
        return rootDir.getName();
    }

    /**
     * Moves the file (when given) to the item's asset path, adds the item to the library as this
     * device's, and lets the system media index see the file.
     */
    public void importItemFile(MediaItem item, File file) throws IOException {
        File target = item.getAssetUrl().getFile();
        // Comparing canonical paths skips the move when the file already sits at the target, even
        // if it was reached by another path; a null file also skips the move and only registers
        // the item.
        if (file != null && !file.getCanonicalPath().equals(target.getCanonicalPath())) {
            target.getParentFile().mkdirs();
            // An existing target is removed first so the rename does not collide with it. If the
            // rename still fails, the IOException leaves the item out of the library and
            // unscanned.
            if (target.exists())
                target.delete();
            if (!file.renameTo(target))
                throw new IOException("can't move to: " + target);
        }

        item.setDeviceID(getKey());
        // the id a later scan of the file gives it
        if (item.getPersistentID() == null) {
            MediaScanner scanner = MediaScanner.getInstance();
            String path = target.getCanonicalPath();
            item.setPersistentID(scanner != null ? scanner.toSandboxUrl(path) : "sbx:/" + path);
        }

        try {
            // The item is reported as a single addition under this device's key. An
            // AbortedException is swallowed so that the system scan below still runs.
            MediaLibrary.getInstance().reconcileDeviceChanges(getKey(), null, Collections.singletonList(item), null, null, null, 2, null);
        } catch (AbortedException ignored) {
        }

        // Hands the target path to the platform media scanner without a callback, so the method
        // returns before indexing finishes.
        MediaScannerConnection.scanFile(getContext(), new String[]{target.getPath()}, null, null);
    }

    public void addItem(MediaItem item, File file) throws IOException {
        importItemFile(item, file);
    }

    public void addMediaItem(MediaItem item, File file) throws IOException {
        importItemFile(item, file);
    }

    public void connect(HashMap<String, Object> inOptions, CompletionCallback inCompletionCallback) {
        // Returns when already in state 3, so a second connect neither registers again nor calls
        // the callback.
        if (getState() == 3)
            return;

        setState(3);

        // registration failures are ignored; the scanner may not be running
        try {
            // Any exception here is caught, so the state stays 3 and the callback still runs even
            // if registration failed.
            MediaScanner.getInstance().register(getKey(), rootDir);
        } catch (Exception e) {
        }

        if (null != inCompletionCallback)
            inCompletionCallback.onComplete(this, null);
    }

    @Override
    public void disconnect() {
        // Acts only from state 3, so disconnecting a device that never connected changes nothing.
        if (getState() != 3)
            return;

        MediaScanner scanner = MediaScanner.getInstance();
        if (scanner != null)
            scanner.unregister(getKey());

        setState(0);
    }

    @Override
    public void close() throws IOException {
        // The parent's close runs before disconnect, so the scanner registration is removed last.
        super.close();

        disconnect();
    }

    @Override
    protected void onPropertyChanged(Object inValue, String inName) {
        if (inName.equals("dev.prop.enabled")) {
            if (inValue == Boolean.TRUE) {
                // Enabling connects only from state 0 or 1 and only with autoconnect set. Any
                // value other than Boolean.TRUE counts as disabling and disconnects.
                if (getState() <= 1 && getProperty("dev.prop.autoconnect") == Boolean.TRUE)
                    connect((HashMap<String, Object>) null, null);
            } else {
                disconnect();
            }
        }
    }

    @Override
    public File getStorageDir(boolean create) {
        // Always returns the root directory; the create flag is not used.
        return rootDir;
    }

    @Override
    public boolean isAvailable() {
        return rootDir.isDirectory();
    }

    @Override
    public boolean canHandleEntity(MediaEntity entity) {
        return canHandleMedia(entity);
    }

    @Override
    protected boolean canHandlePhoto(MediaItem photo) {
        return true;
    }

    @Override
    protected boolean canHandleVideo(MediaItem video) {
        return true;
    }

    @Override
    protected boolean canHandleAudio(MediaItem audio) {
        return true;
    }

    @Override
    public boolean canHandleUrl(URL url) {
        String root = rootDir.getAbsolutePath();
        // Accepts only file URLs whose path equals the root or lies under it; for example, a file
        // URL for the root itself gives true, while a null or http URL gives false.
        return url != null && url.isFileScheme() && (url.getPath().equals(root) || PathUtils.isChildPath(url.getPath(), root));
    }
}
