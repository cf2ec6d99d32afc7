/*
 * Defines the base for every storage source: a fixed type id, key and display name, a lock-guarded
 * connection state, a lazily built property map, and capability checks that subclasses answer per
 * media kind. State and refreshing-flag changes are broadcast through NotificationCenter. Property
 * changes go to the onPropertyChanged hook. Each of these signals fires after its lock is
 * released. Most instance operations are no-ops or fixed refusals meant to be overridden. The
 * static part caches per-type streaming bitrate limits backed by AppConfig, maps transfer options
 * to request types, and names the numeric types and states used by toString.
 */
package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.imagemanager.ImageDescriptor;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.stickeredphotoeditor.StickeredPhoto;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.util.AppEnvironment;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.URL;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An abstraction for connection to a storage device.
 */

public abstract class Device implements Closeable {
    /**
     * The device type code, which getTypeName and the bitrate lookups key on; for example, 16384
     * names APP_SANDBOX.
     */
    private int id;
    private String key;
    private String displayName;
    /**
     * One of 0 DISCONNECTED, 1 UNREACHABLE, 2 REACHABLE or 3 CONNECTED, as named by getStateName.
     * It is read and written only under stateLock.
     */
    private int state;
    private Context context;
    private volatile User user;
    /**
     * Created by the first setProperty call with a non-null value, and guarded by this object's
     * monitor.
     */
    private HashMap<String, Object> properties;
    private Object stateLock;
    private Object userLock;
    private boolean refreshing;

    /**
     * Process-wide cache of bitrate limits by device type, filled from AppConfig on first lookup.
     * Access to it is not synchronized.
     */
    protected static HashMap<Integer, Integer> maxBitrateByType = new HashMap<>();
    protected static HashMap<Integer, Boolean> checkedTypes = new HashMap<>();

    protected String tag = null;
    private InetAddress address = null;
    private URL url = null;
    private String label = null;

    //  Callbacks:
    public interface CompletionCallback {
        void onComplete(Device inDevice, Exception inError);
    }

    public interface ErrorCallback {
        void onError(Device inDevice, Exception inError);
    }

    public interface ResultCallback {
        void onResult(Device inDevice, HashMap<MediaProperty, Object> inResults, boolean inIsFinal, Exception inError);
    }

    public interface ProgressCallback {
        void onProgress(Device inDevice, HashMap<MediaProperty, Object> inResults, boolean inIsFinal, int inProgressPercent, Exception inError);
    }

    //  Constructors:
    protected Device(Context context, int id, String key, String displayName, int state) {
        // All three references are required; the int id and state accept any value.
        if ((null == key) || (null == displayName) || (null == context))
            throw new NullPointerException();

        this.context = context;
        this.id = id;
        this.key = key;
        this.displayName = displayName;
        this.state = state;

        this.stateLock = new Object();
        this.userLock = new Object();
    }

    //  Properties:
    public final int getId() {
        return id;
    }

    public final String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public final int getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    public final User getUser() {
        synchronized (userLock) {
            return user;
        }
    }

    public final Context getContext() {
        return context;
    }

    public synchronized Object getProperty(String name) {
        return (null == properties) ? null : properties.get(name);
    }

    public void setProperty(Object inValue, String inName) {
        Object oldValue = null;
        synchronized (this) {
            // Storing null before any property exists is dropped without creating the map.
            if ((null == properties) && (null == inValue))
                return;

            if (null == properties)
                properties = new HashMap<>();

            oldValue = properties.put(inName, inValue);
        }

        // Notifies only on a real change by equals. Null to TRUE or TRUE to null fires, TRUE to
        // TRUE does not. The hook runs outside the monitor.
        if (((null != oldValue) && !oldValue.equals(inValue)) || ((null != inValue) && !inValue.equals(oldValue)))
            onPropertyChanged(inValue, inName);
    }

    public final synchronized boolean isRefreshing() {
        return refreshing;
    }

    public final void setRefreshing(boolean isRefreshing) {
        boolean isChanged = false;
        synchronized (this) {
            if (refreshing != isRefreshing) {
                refreshing = isRefreshing;
                isChanged = true;
            }
        }

        // Posted only when the flag actually flips, after leaving the monitor.
        if (isChanged)
            NotificationCenter.getInstance().postNotification("dev.refreshingStateDidChange", null, this);
    }

    //  Methods:
    public void refresh()
            throws IOException {
    }

    public void connect(Map<String, Object> inOptions, CompletionCallback inCompletionCallback) {
    }

    public void disconnect() {
    }

    public File getStorageDir(boolean create) {
        return null;
    }

    public boolean isAvailable() {
        return false;
    }

    @Override
    public void close()
            throws IOException {
    }

    public void onStatusChanged(int status) {
    }

    /**
     * Checks kinds in a fixed order and casts to the matching type. Stories and stickered photos
     * defer to canHandleItems, which throws UnsupportedOperationException in this base class. A
     * null entity is refused.
     */
    public final boolean canHandleMedia(MediaEntity entity) {
        if (null != entity) {
            if (entity.isPhoto())
                return canHandlePhoto((MediaItem) entity);
            if (entity.isVideo())
                return canHandleVideo((MediaItem) entity);
            if (entity.isAudio())
                return canHandleAudio((MediaItem) entity);
            if (entity.isVideoStory())
                return canHandleItems((((RealTimesGroup) entity).getItems()));
            if (entity.isStickeredPhoto())
                return canHandleItems(((StickeredPhoto) entity).getItems());
        }

        return false;
    }

    public Transfer requestTransfer(MediaItem item)
            throws NotEnoughStorageException {
        return TransferManager.getInstance().requestTransfer(this, item);
    }

    public abstract boolean canHandleEntity(MediaEntity entity);

    protected abstract boolean canHandlePhoto(MediaItem photo);

    protected abstract boolean canHandleVideo(MediaItem video);

    protected abstract boolean canHandleAudio(MediaItem audio);

    public boolean canHandleType(int type) {
        return false;
    }

    public boolean canHandleUrl(URL url) {
        return false;
    }

    public boolean canHandleItems(List<MediaItem> items) {
        throw new UnsupportedOperationException();
    }

    public boolean supportsUrlDownload(URL url) {
        return false;
    }

    /**
     * Any supplied callback always receives an UnsupportedOperationException.
     */
    public void notifyEntityError(MediaEntity fromEntity, ErrorCallback errorCallback) {
        if (null != errorCallback) {
            errorCallback.onError(this, new UnsupportedOperationException());
        }
    }

    public void fetchItemWithProgress(MediaItem item, int options, boolean deviceResolved, ProgressCallback progressCallback) {
        // Reports a single non-final 0% progress with no results and no error.
        if (null != progressCallback)
            progressCallback.onProgress(this, null, false, 0, null);
    }

    public void fetchItemWithProperties(MediaItem item, int options, HashMap<MediaProperty, Object> properties, boolean deviceResolved, ResultCallback resultCallback) {
        if (null != resultCallback)
            resultCallback.onResult(this, null, false, null);
    }

    public void fetchItemProperties(MediaItem item, int options, HashMap<MediaProperty, Object> properties, boolean deviceResolved, ResultCallback resultCallback) {
        // Forwards every argument unchanged to fetchItemWithProperties.
        fetchItemWithProperties(item, options, properties, deviceResolved, resultCallback);
    }

    public synchronized String getUrlString() {
        // Only the host part of the URL is returned, or null when no URL is set.
        return (null == url) ? null : url.getHost();
    }
    public ImageDescriptor createImageRequest(URL inUrl, int inType, int inMaxSize, boolean inGoodQuality) {
        // Ignores the type, size and quality arguments and wraps only the URL.
        return new ImageDescriptor(inUrl, 0, true);
    }

    //  Methods - Internal:
    protected void setState(int state) {
        // oldState stays -1 when nothing changes. On a change, the previous state is sent as the
        // notification argument after stateLock is released.
        int oldState = -1;
        boolean isChanged = false;
        synchronized (stateLock) {
            if (this.state != state) {
                oldState = this.state;
                this.state = state;
                isChanged = true;
            }
        }

        if (isChanged)
            NotificationCenter.getInstance().postNotification("dev.state.change", oldState, this);
    }

    /**
     * Holds both this monitor and userLock, while getUser takes only userLock; the field is also
     * volatile.
     */
    protected synchronized void setUser(User user) {
        synchronized (userLock) {
            this.user = user;
        }
    }

    protected void onPropertyChanged(Object value, String name) {
    }

    //  Methods - Standard Overrides:
    @Override
    public String toString() {
        // Yields, for example, "<id: app, type: APP_SANDBOX, state: CONNECTED>" for a connected
        // sandbox device.
        return "<id: " + getKey() + ", type: " + getTypeName(getId()) + ", state: " + getStateName(getState()) + ">";
    }

    //  Static Methods:
    public static int getMaxBitrateForType(int type) {
        // One-time reset of the cloud bitrate to its default
        if (type == 8 && !AppConfig.getBoolean("is_cloud_rate_changed", false)) {
            // The flag is stored before the reset. The cloud entry (type 8) is therefore
            // overwritten with its default only while the flag is unset, and later calls read
            // whatever value is stored.
            AppConfig.putBoolean("is_cloud_rate_changed", true);
            setMaxBitrate(type, getDefaultMaxBitrate(8));
        }

        Integer value;
        if (null == (value = maxBitrateByType.get(type))) {
            // On a cache miss, the stored long under "max_bitrate_for_device_type_<type>" is read,
            // falling back to the default. For example, type 128 on a non-TV with nothing stored
            // caches 2300.
            maxBitrateByType.put(type, (value = (int) AppConfig.getLong("max_bitrate_for_device_type_" + type, getDefaultMaxBitrate(type))));
        }

        return value;
    }

    private static int getDefaultMaxBitrate(int type) {
        boolean isTv = DeviceClassifier.getInstance().isTv();
        switch (type) {
            // Cloud
            case 8:
                // Type 8 gives 800 when isNkVariant holds, otherwise 4900 on a TV and 2300
                // elsewhere. Types 128 and 256 use only the TV split.
                return AppEnvironment.isNkVariant() ? 800 : isTv ? 4900 : 2300;

            case 128:
            case 256:
                return isTv ? 4900 : 2300;

            // Other devices
            default:
                // Every other type logs a warning and yields -1, which the caller then caches.
                Logger.logWarning("RP-Device", "Cannot determine default max streaming bitrate for device type: " + type);
                return -1;
        }
    }

    /**
     * Updates the in-memory cache and persists the value under the same per-type key that the
     * lookup reads.
     */
    public static void setMaxBitrate(int type, int bitrate) {
        maxBitrateByType.put(type, bitrate);

        AppConfig.putInt("max_bitrate_for_device_type_" + type, bitrate);
    }

    public synchronized int getMaxBitrate() {
        // Uses the device's id as its type. The sandbox device (16384), for example, gets -1
        // unless a value has been set.
        return getMaxBitrateForType(getId());
    }

    public static Transfer.RequestType getDownloadRequestType(int inDeviceType) {
        // Only cloud devices (type 8) get the MP4 cloud download; every other type gets a plain
        // download.
        if (inDeviceType == 8) {
            return Transfer.RequestType.DOWNLOAD_CLOUD_MP4;
        } else
            return Transfer.RequestType.DOWNLOAD;
    }

    public static Transfer.RequestType getRequestType(int inDeviceType, int inOptions) {
        // Options are compared by equality, not as bits. 32768 picks the per-device download type
        // and 65536 the photo download, while a combination such as 98304 falls back to DOWNLOAD.
        if (inOptions == 32768)
            return getDownloadRequestType(inDeviceType);
        else if (inOptions == 65536)
            return Transfer.RequestType.DOWNLOAD_PHOTO;
        else
            return Transfer.RequestType.DOWNLOAD;
    }

    //  Helpers:

    public Map<String, String> getRequestHeaders(URL url) {
        // Returns a fresh empty map on each call, so callers may add to it.
        return new HashMap<String, String>();
    }

    protected static String getTypeName(int type) {
        // Types without a case, such as 4, keep the "UNKNOWN" label.
        String str = "UNKNOWN";

        switch (type) {
            case 1:
                str = "PRIMARY_LOCAL";
                break;
            case 2:
                str = "SECONDARY_LOCAL";
                break;
            case 8:
                str = "CLOUD";
                break;
            case 512:
                str = "FACEBOOK";
                break;
            case 2048:
                str = "STICKERS";
                break;
            case 1024:
                str = "STICKERS_TRANSIENT_SANDBOX";
                break;
            case 4096:
                str = "TWITTER";
                break;
            case 8192:
                str = "SCRATCHPAD";
                break;
            case 16384:
                str = "APP_SANDBOX";
                break;
            case 32768:
                str = "APP_TRANSIENT_SANDBOX";
                break;
            case 65536:
                str = "GOOGLE";
                break;
            case 131072:
                str = "DROPBOX";
                break;
            case 262144:
                str = "VIVO";
                break;
        }

        return str;
    }

    protected static String getStateName(int state) {
        String str = "UNKNOWN";

        switch (state) {
            case 0:
                str = "DISCONNECTED";
                break;
            case 1:
                str = "UNREACHABLE";
                break;
            case 2:
                str = "REACHABLE";
                break;
            case 3:
                str = "CONNECTED";
                break;
        }

        return str;
    }
}
