/*
 * Supplies the configuration that ConfigManager.createConfig builds for the Claro partner id.
 * loadDefaults applies the parent's defaults first, then turns several options off and places
 * every storage location it sets under an "RTSDK/" prefix. configureMediaItem gives media items
 * remote URLs built by GenericRemoteDevice and a fixed device ID. The two directory resolvers join
 * two of those storage names to the application directory, and the remaining overrides return
 * fixed answers without reading the option table.
 */
package com.altarel.IMP.configuration;

import com.altarel.IMP.device.GenericRemoteDevice;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.util.URL;

import java.io.File;

public final class ClaroConfig extends BaseConfiguration {
    public ClaroConfig() {
        super("Claro");
    }

    @Override
    protected void loadDefaults() {
        // The parent defaults are applied first, so every option and location below is written
        // after the parent's values for the same keys.
        super.loadDefaults();

        // Five of these options are true in DefaultConfig and false here;
        // USER_HAS_TO_ENABLE_SHARING is false in both.
        setOption(ConfigurationOptions.SHOULD_DISPLAY_ALBUM_CREATED_TOAST, false);
        setOption(ConfigurationOptions.CAN_SAVE_STORY_TO_LOCAL_DB, false);
        setOption(ConfigurationOptions.IS_REAL_STORAGE_ALLOWED, false);
        setOption(ConfigurationOptions.SHOULD_TERMINATE_ON_SDK_INVOCATION_ERROR, false);
        setOption(ConfigurationOptions.DOES_SHARING_REDUCE_CLOUD_STORAGE,false);
        setOption(ConfigurationOptions.USER_HAS_TO_ENABLE_SHARING, false);

        // Storage names are relative paths. The resolvers below place
        // DOWNLOADED_IMAGE_DIRECTORY_NAME and VOICE_NARRATIONS_DIRECTORY_NAME inside the app
        // directory, so the images folder becomes "RTSDK/Images/" under it.
        // RTS_DOWNLOAD_DIRECTORY_NAME is not set here, although DefaultConfig sets it.
        setStorageLocation(StorageLocations.ASSET_CACHE_DIRECTORY_NAME, "RTSDK/cached_assets");
        setStorageLocation(StorageLocations.TRANSIENT_DEVICE_DOWNLOAD_DIRECTORY_NAME, "RTSDK/transient_cache");
        setStorageLocation(StorageLocations.RTA_DOWNLOAD_DIRECTORY_NAME, "RTSDK/FeaturedTrackDownloads");
        setStorageLocation(StorageLocations.DYNAMIC_ASSET_CACHE_DIRECTORY_NAME, "RTSDK/cache_dir_dynamic_assets");
        setStorageLocation(StorageLocations.CURATION_CACHE_DIRECTORY_NAME, "RTSDK/curation");
        setStorageLocation(StorageLocations.PERSISTENT_IMAGE_CACHE_DIRECTORY_NAME, "RTSDK/images");
        setStorageLocation(StorageLocations.VOICE_NARRATIONS_DIRECTORY_NAME, "RTSDK/Narrations/");
        setStorageLocation(StorageLocations.EXTERNAL_APPS_SHARING_DIRECTORY_NAME, "RTSDK/Sharing/");
        setStorageLocation(StorageLocations.DOWNLOADED_IMAGE_DIRECTORY_NAME, "RTSDK/Images/");
        setStorageLocation(StorageLocations.DEFAULT_EXPORT_DIRECTORY_NAME, "RTSDK/Uploads");
    }

    @Override
    public String getCaptionText() {
        // Returns a fixed partner name from EventTracker. DefaultConfig instead looks up a
        // per-subscriber preference.
        return EventTracker.Partner.CLARO.getName();
    }

    @Override
	public void configureMediaItem(MediaItem item, URL assetUrl, URL artworkUrl) {
    	  // The asset URL is passed on without a null check. Artwork is set only when artworkUrl is
    	  // non-null. The device ID is always "GENERIC_REMOTE_DEV".
    	  item.setAssetUrl(GenericRemoteDevice.buildRemoteUrl(assetUrl));
          if (artworkUrl != null) {
              item.setArtworkUrl(GenericRemoteDevice.buildRemoteUrl(artworkUrl));
          }
          item.setDeviceID("GENERIC_REMOTE_DEV");
		
	}
    
    @Override
public File resolveDownloadedImageDir(boolean createIfNeeded)
    {
        // The directory is created only when createIfNeeded is true, and the result of mkdirs is
        // ignored, so the isDirectory check alone decides the answer. A missing folder with the
        // flag false, or a plain file already at that path, both give null.
        File appDir = ApplicationHolder.getInstance().getAppDirectory();
        File imagesDir = new File(appDir,
                getStorageLocation(StorageLocations.DOWNLOADED_IMAGE_DIRECTORY_NAME));
        // If the images directory does not exists, create it.
        if (createIfNeeded) {
            imagesDir.mkdirs();
        }
        return (imagesDir.isDirectory() ? imagesDir : null);
    }


    @Override
    public File resolveVoiceNarrationsDir(boolean createIfNeeded)
    {
        // Follows the same pattern as the image directory, using the "RTSDK/Narrations/" location;
        // callers must handle a null result.
        File appDir = ApplicationHolder.getInstance().getAppDirectory();
        File voiceNarrationsDir = new File(appDir,
                getStorageLocation(StorageLocations.VOICE_NARRATIONS_DIRECTORY_NAME));
        if (createIfNeeded) {
            voiceNarrationsDir.mkdirs();
        }
        return (voiceNarrationsDir.isDirectory() ? voiceNarrationsDir : null);
    }

    /**
     * These flags are constants and do not change with the options set in loadDefaults.
     */
    @Override
    public boolean isAlbumCreationEnabled() {
        return true;
    }
    @Override
    public boolean isPhotoSaveEnabled() {
        return true;
    }


    @Override
    public boolean isCloudPublishingEnabled() {
        return true;
    }

    @Override
    public boolean isSharingEnabled() {
        return true;
    }

    @Override
    public boolean isAccountUnlinkAllowed() {
        return true;
    }


    /**
     * Turned off, while album creation, photo save, cloud publishing, sharing, account unlink and
     * export stay on.
     */
    @Override
    public boolean isRealtimesSaveMenuEnabled() {
        return false;
    }

    // AppConfig overrides
    @Override
    public boolean isReorderingEnabled() {
        // Reordering is switched off for this partner; export, in the next method, stays allowed.
        return false;
    }

    @Override
    public boolean isExportAllowed() {
        return true;
    }
 
}
