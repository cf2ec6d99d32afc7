/*
 * Serves media whose URLs use the vzw scheme, where the path holds a complete remote URL in
 * encoded form. buildVzwUrl encodes a remote URL into that form, and rewriteUrl and normalizeUrl
 * decode it back for item fetches and image requests. connect installs a user carrying an external
 * identity and completes at once, and disconnect removes that user. Requests carry extra headers
 * that describe the app, locale, OS and hardware. The device claims no entity or media type and
 * accepts URLs by scheme only.
 */
package com.altarel.IMP.device;

import android.content.Context;
import android.os.Build;

import com.altarel.IMP.imagemanager.ImageDescriptor;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.util.AppEnvironment;
import com.altarel.util.URL;
import com.altarel.util.UrlDecoder;
import com.altarel.util.UrlEncoder;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * An access-only device implementation for remote "vzw" URLs.
 */
public class VerizonDevice extends Device {
    /**
     * On connect these become the external identity's name and external ID, in that order.
     */
    private String externalId;
    private String externalKey;

    public VerizonDevice(Context context) {
        super(context, 128, "VZ_DEVICE", "Verizon", 0);
    }

    @Override
    public void disconnect() {
        super.disconnect();

        // The state is reset to 0 and the user removed only after the base disconnect has run.
        setState(0);
        setUser(null);
    }

    @Override
    public void connect(Map<String, Object> sessionInfo, CompletionCallback callback) {
        super.connect(sessionInfo, callback);

        // A new user is built on every connect and replaces any earlier one through setUser.
        User user = new User();

        user.addFlags(128);

        User.ExternalIdentity identity =
                new User.ExternalIdentity(User.ExternaIdentityType.Verizon);
        identity.setName(externalId);
        identity.setExternalId(externalKey);

        user.addExternalIdentity(identity);

        user.setDevice(User.UserDevice.Verizon);

        setUser(user);

        // The callback is called without a null check, so callers must pass one. Nothing is
        // fetched before completion is reported.
        callback.onComplete(this, null);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.altarel.IMP.device.Device#fetchItemWithProperties(com.altarel.IMP.medialibrary.MediaItem,
     * int, java.util.HashMap, boolean, com.altarel.IMP.device.Device.ResultCallback)
     */
    @Override
    public void fetchItemWithProperties(MediaItem item, int numFiles,
            HashMap<MediaProperty, Object> properties, boolean preferHighResolution,
            final ResultCallback callback) {
        // numFiles, the requested properties and the resolution flag are ignored. The answer comes
        // back synchronously, with the decoded asset URL as its only property.
        URL remoteUrl = rewriteUrl(item.getAssetUrl());

        HashMap<MediaProperty, Object> itemProperties = new HashMap<>();

        itemProperties.put(MediaItem.assetUrl, remoteUrl);

        callback.onResult(this, itemProperties, false, null);
    }

    /**
     * Protected so that subclasses can change how the URL is unwrapped; both
     * fetchItemWithProperties and createImageRequest depend on it.
     */
    protected URL rewriteUrl(URL allUrl) {
        // the decoded path holds the actual remote URL
        return new URL(UrlDecoder.decode(allUrl.getPath()));
    }

    @Override
    public ImageDescriptor createImageRequest(URL allUrl, int scaledWidth, int scaledHeight,
                                              boolean isRingSafe) {
        URL remoteUrl = rewriteUrl(allUrl);
        // The requested size and isRingSafe are ignored, and the image is always requested from
        // the decoded remote URL.
        return new ImageDescriptor(remoteUrl, 0, true);
    }

    public static URL buildVzwUrl(URL baseUrl) {
        // Puts the whole spec of baseUrl, encoded, into the path under scheme vzw and host
        // VZ_DEVICE, which is the form canHandleUrl accepts and rewriteUrl decodes.
        return new URL("vzw", "VZ_DEVICE", UrlEncoder.encode(baseUrl.getSpec()));
    }

    /**
     * @param remoteUrl {@link URL} whose path holds an encoded URL
     * @return the decoded {@link URL}
     */
    public static URL normalizeUrl(URL remoteUrl) {
        // Decodes the same way as rewriteUrl but needs no instance.
        return new URL(UrlDecoder.decode(remoteUrl.getPath()));
    }

    private static String buildUserAgent() {
        String appLabel = AppEnvironment.getAppLabel();
        String appVersion = AppEnvironment.getVersionName();
        Locale locale = Locale.getDefault();
        String androidVersion = android.os.Build.VERSION.RELEASE;

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // The result has the form label/version (locale; Android release)/manufacturer/model, for
        // example App/2.1 (en_US; Android 13)/Maker/Model.
        String userAgent =
                appLabel
                        + "/"
                        + appVersion
                        + " ("
                        + locale.toString()
                        + "; Android "
                        + androidVersion
                        + ")/"
                        + manufacturer + "/" + model;

        return userAgent;
    }

    private static String getClientPlatform() {
        String platform = "HANDSET";
        DeviceClassifier dc = DeviceClassifier.getInstance();
        // Tablet is checked before TV, and any device that is neither reports HANDSET.
        if (dc.isTablet()) {
            platform = "TABLET";
        } else if (dc.isTv()) {
            platform = "TV";
        }

        return platform;
    }

    private static String getClientIdentifier() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        return manufacturer + "/" + model;
    }

    @Override
    public Map<String, String> getRequestHeaders(URL url) {
        // Starts from the base headers, then adds or overwrites these four, which are recomputed
        // on each request.
        Map<String, String> headers = super.getRequestHeaders(url);

        headers.put("User-Agent", buildUserAgent());
        headers.put("X-Client-Platform", getClientPlatform());
        headers.put("X-Client-Identifier", getClientIdentifier());
        headers.put("Accept", "*/*");

        return headers;
    }

    @Override
    public boolean canHandleUrl(URL url) {
        // Only the scheme is matched, exactly and case-sensitively; the host and path are not
        // checked.
        return "vzw".equals(url.getScheme());
    }

    // MARK: Virtual method implementations

    @Override
    public boolean canHandleEntity(MediaEntity entity) {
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
