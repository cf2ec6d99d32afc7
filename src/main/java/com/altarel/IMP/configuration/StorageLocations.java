/*
 * Names the directories a configuration can place, as keys into AppConfig's storage-location map.
 * A configuration sets a relative path for each key it uses in loadDefaults. AppConfig's
 * resolveDir joins that path to the application directory.
 */
package com.altarel.IMP.configuration;

/**
 * Keys of the directory names a configuration sets in loadDefaults and AppConfig resolves.
 */
public final class StorageLocations {
    private StorageLocations() {
    }

    public static final String ASSET_CACHE_DIRECTORY_NAME = "asset_cache_directory_name";
    /**
     * Shared by resolveCurationCacheDir and getStorageDir.
     */
    public static final String CURATION_CACHE_DIRECTORY_NAME = "curation_cache_directory_name";
    /**
     * Used as a path on its own by getDefaultExportDirectory and getCollageDirectory, not through
     * resolveDir.
     */
    public static final String DEFAULT_EXPORT_DIRECTORY_NAME = "default_export_directory_name";
    public static final String DOWNLOADED_IMAGE_DIRECTORY_NAME = "downloaded_image_directory_name";
    public static final String DYNAMIC_ASSET_CACHE_DIRECTORY_NAME = "dynamic_asset_cache_directory_name";
    public static final String EXTERNAL_APPS_SHARING_DIRECTORY_NAME = "external_apps_sharing_directory_name";
    public static final String PERSISTENT_IMAGE_CACHE_DIRECTORY_NAME = "persistent_image_cache_directory_name";
    public static final String RTA_DOWNLOAD_DIRECTORY_NAME = "rta_download_directory_name";
    public static final String RTS_DOWNLOAD_DIRECTORY_NAME = "rts_download_directory_name";
    public static final String TRANSIENT_DEVICE_DOWNLOAD_DIRECTORY_NAME = "transient_device_download_directory_name";
    public static final String VOICE_NARRATIONS_DIRECTORY_NAME = "voice_narrations_directory_name";
}
