/*
 * Models the app's own sandbox storage as a local device (type id 16384, key "app") that accepts
 * only audio items and files them into the media library. Connecting and disconnecting only move
 * the state between 3 (CONNECTED) and 0 (DISCONNECTED). Setting "dev.prop.enabled" to true reaches
 * connect through onPropertyChanged and autoConnect, and setting it to anything else disconnects.
 * importItemFile is the one path that adds content: it sets the item's device and persistent IDs,
 * optionally moves a downloaded file into place, then reconciles the item into the MediaLibrary
 * singleton.
 */
package com.altarel.IMP.device;

import android.content.Context;
import android.media.MediaScannerConnection;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.scanner.MediaScanner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppSandboxDevice extends Device {

    //  Constructors:
    public AppSandboxDevice(Context context) {
        // Starts in state 1 (UNREACHABLE). The autoconnect flag set next only fills the property
        // map, because onPropertyChanged reacts to "dev.prop.enabled" alone.
        super(context, 16384, "app", "App Sandbox", 1);

        setProperty(Boolean.TRUE, "dev.prop.autoconnect");
    }

    //  Methods:
    public void connect(HashMap<String, Object> inOptions, CompletionCallback inCompletionCallback) {
        // This takes a HashMap, so it overloads rather than overrides the base connect(Map, ...).
        // A repeat call while connected returns without invoking the callback.
        if (getState() == 3)
            return;

        setState(3);

        if (null != inCompletionCallback)
            inCompletionCallback.onComplete(this, null);
    }

    @Override
    public void close()
            throws IOException {
        super.close();

        disconnect();
    }

    @Override
    public void disconnect() {
        if (getState() != 3)
            return;

        setState(0);
    }

    private void autoConnect() {
        // Only states 0 and 1 may auto-connect. Both property checks compare identity with
        // Boolean.TRUE, so the stored value must be that instance, as autoboxing of true gives.
        if (getState() > 1)
            return;

        boolean isEnabled = (getProperty("dev.prop.enabled") == Boolean.TRUE);
        boolean isAutoConnect = (getProperty("dev.prop.autoconnect") == Boolean.TRUE);

        // The HashMap cast selects this class's connect overload instead of the no-op base one.
        if (isEnabled && isAutoConnect)
            connect((HashMap<String, Object>) null, null);
    }

    @Override
    protected void onPropertyChanged(Object inValue, String inName) {
        if (inName.equals("dev.prop.enabled")) {
            if (inValue == Boolean.TRUE)
                autoConnect();
            else
                disconnect();
        }
    }

    @Override
    public File getStorageDir(boolean create) {
        return ConfigManager.getConfig().resolveRtaDownloadDir(getContext(), create);
    }

    @Override
    public boolean canHandleEntity(MediaEntity entity) {
        return false;
    }

    @Override
    public boolean canHandlePhoto(MediaItem photo) {
        return false;
    }

    @Override
    protected boolean canHandleAudio(MediaItem audio) {
        return true;
    }

    @Override
    public boolean canHandleVideo(MediaItem video) {
        return false;
    }

    public void importItemFile(MediaItem item, File sandboxFile)
            throws IOException {
        MediaLibrary mediaLib = MediaLibrary.getInstance();

        // prepare to produce an additional item:
        String deviceID = getKey();
        String dstPath = item.getAssetUrl().getFile().getCanonicalPath();
        // With a sandbox file, the persistent ID becomes the scanner's sandbox URL for the
        // destination path. Without one, the item keeps its current ID.
        String persistID = (null != sandboxFile) ? MediaScanner.getInstance().toSandboxUrl(dstPath) : item.getPersistentID();

        List<MediaEntity> entities = mediaLib.queryEntities(MediaLibraryQuery.forPersistentAndDevice(persistID, deviceID));

        // handle prior items that match our deviceID and persistentID
        if (!entities.isEmpty())
            mediaLib.saveEntities(entities);

        item.setDeviceID(deviceID);
        item.setPersistentID(persistID);

        entities = new ArrayList<>();
        entities.add(item);

        if (null != sandboxFile) {
            File outputFile = new File(dstPath);

            // Any file already at the destination is removed so the moved file takes its place.
            // The delete result is not checked.
            if (outputFile.exists())
                outputFile.delete();

            // renameTo reports failure by returning false rather than throwing. The item is still
            // saved before the IOException is raised.
            if (!sandboxFile.renameTo(outputFile)) {
                mediaLib.saveEntities(entities);
                throw new IOException("can't move to: " + dstPath);
            }

            // save new item to media library & notify scanner
            try {
                mediaLib.reconcileDeviceChanges(deviceID, null, entities, null, null, null, 2, null);
            } catch (AbortedException ignored) {
            }

            // Asks Android's media scanner to index the moved file once the library has been
            // updated.
            MediaScannerConnection.scanFile(getContext(), new String[]{dstPath}, null, null);
        } else {
            // save new item to media library
            try {
                mediaLib.reconcileDeviceChanges(deviceID, null, entities, null, null, null, 2, null);
            } catch (AbortedException ignored) {

            }
        }
    }
}
