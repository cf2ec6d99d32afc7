/*
 * Stands for any plain URL as a device item: buildRemoteUrl packs the whole URL, encoded, into the
 * path of a "gendev" URL, and resolveLocalUrl decodes that path back. Fetch and image requests
 * both go through resolveUrl, and fetch answers at once with only the resolved asset URL. The
 * device accepts URLs by scheme alone and declines every entity and media kind.
 */
package com.altarel.IMP.device;

import android.content.Context;

import com.altarel.IMP.imagemanager.ImageDescriptor;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.util.URL;
import com.altarel.util.UrlDecoder;
import com.altarel.util.UrlEncoder;

import java.util.HashMap;

public class GenericRemoteDevice extends Device {
    public GenericRemoteDevice(Context context) {
        super(context, 256,
                "GENERIC_REMOTE_DEV", "GenericRemoteDevice", 0);
    }

    /** Its items are plain URLs: once enabled it is connected, so their downloads can start. */
    @Override
    protected void onPropertyChanged(Object value, String property) {
        if (property.equals("dev.prop.enabled") && value == Boolean.TRUE) {
            setState(3);
        }
    }

    public static URL buildRemoteUrl(URL url) {
        String encPath = UrlEncoder.encode(url.getSpec());
        // The encoded original becomes the path, with the device key as host, which is the form
        // resolveLocalUrl reads.
        return new URL("gendev", "GENERIC_REMOTE_DEV", encPath);
    }

    public static URL resolveLocalUrl(URL url) {
        // Only the path is decoded, undoing the encoding done by buildRemoteUrl.
        return new URL(UrlDecoder.decode(url.getPath()));
    }

    @Override
    public void fetchItemWithProperties(MediaItem item,
                                        int assetType,
                                        HashMap<MediaProperty, Object> properties,
                                        boolean fullSize,
                                        Device.ResultCallback callback) {
        URL assetUrl = item.getAssetUrl();
        assetUrl = resolveUrl(assetUrl);
        HashMap<MediaProperty, Object> propValues = new HashMap<MediaProperty, Object>();
        propValues.put(MediaItem.assetUrl, assetUrl);
        // The callback runs before this method returns, and only the asset URL is reported,
        // whatever properties were asked for.
        callback.onResult(this, propValues, false, null);
    }

    /**
     * Protected hook so a subclass can change how wrapped URLs are turned back into real ones for
     * both fetches and image requests.
     */
    protected URL resolveUrl(URL url) {
        return resolveLocalUrl(url);
    }

    @Override
    public ImageDescriptor createImageRequest(URL url, int width, int height, boolean fullSize) {
        // an item given without a thumbnail has no artwork to fetch
        return url == null ? null : new ImageDescriptor(resolveUrl(url), 0, true);
    }

    @Override
    public boolean canHandleUrl(URL url) {
        // DeviceManager.findByUrl picks this device for any URL whose scheme is "gendev"; nothing
        // else in the URL is checked.
        return "gendev".equals(url.getScheme());
    }

    @Override
    public boolean canHandleEntity(MediaEntity entity) {
        // This device takes no part in entity or per-kind item handling; the three overrides below
        // decline photos, audio and video too.
        return false;
    }

    @Override
    protected boolean canHandlePhoto(MediaItem item) {
        return false;
    }

    @Override
    protected boolean canHandleAudio(MediaItem item) {
        return false;
    }

    @Override
    protected boolean canHandleVideo(MediaItem item) {
        return false;
    }
}
