/*
 * Provides the baseline configuration that ConfigManager.createConfig returns for a null partner
 * id or for any partner without its own case. loadDefaults fills the option table with about forty
 * flags and sets a relative folder name for each storage location, and the resolvers of other
 * configurations later join such names to the app directory. getCaptionText reads a per-subscriber
 * preference. The watermark getters supply a fixed position, layout resource and image asset name.
 * isPremiumUser answers true without checking any account data.
 */
package com.altarel.IMP.configuration;

import com.altarel.RealTimesSDK.R;
import com.altarel.realtimes.StoryPlayer;

/**
 * This is the default configuration class for the app along with the baseline on top of which whatever modifications a future class might want to override
 * can be seperated from the generic behaviour which stays the same.
 */
public class DefaultConfig extends AppConfig {
    /**
     * The public constructor always registers the name "Default".
     */
    public DefaultConfig() {
        super("Default");
    }

    /**
     * Lets a caller pass a different configuration name while keeping these defaults.
     */
    protected DefaultConfig(String name) {
        super(name);
    }

    /**
     * This method does not call super.loadDefaults, so the table holds only what is set below.
     */
    @Override
    protected void loadDefaults() {
        // These option values are what ClaroConfig and DeutscheTelekomConfig change when they
        // switch several flags off in their own loadDefaults.
        setOption(ConfigurationOptions.SHOULD_RETURN_RESULT_TO_CALLER_INTENT_ON_NEW_INTENT, false);
        setOption(ConfigurationOptions.ALLOW_STORY_SAVE, true);
        setOption(ConfigurationOptions.SEND_RESULT_ON_PLAYER_DISMISS, false);

        setOption(ConfigurationOptions.ALLOW_REALTIMES_SAVE_MENU, true);
        setOption(ConfigurationOptions.SHOW_SAVE_DIALOG_ON_BACK_KEY_PRESS, true);
        setOption(ConfigurationOptions.SHOW_UPDATE_PROMPT_ON_PREMIUM_TRIGGER, false);
        setOption(ConfigurationOptions.SAVE_REALTIMES_EXPORTS_TO_VIDEO,false);
        setOption(ConfigurationOptions.SAVE_COLLAGE_EXPORT_TO_PHOTO, false);
        setOption(ConfigurationOptions.SCENE_EDITING_ENABLED, true);
        setOption(ConfigurationOptions.OVERRIDE_UNKNOWN_TO_FREE_USER_ACCOUNT_TYPE, false);
        setOption(ConfigurationOptions.USER_HAS_TO_ENABLE_SHARING, false);
        setOption(ConfigurationOptions.USE_EXTERNAL_NARRATION_FILE_NAMING, false);
        setOption(ConfigurationOptions.STORE_EDITED_CONTENT_IN_MEDIA_LIBRARY, true);
        setOption(ConfigurationOptions.ENFORCE_ACCOUNT_TYPE_CHECKING, false);
        setOption(ConfigurationOptions.CREATING_ALBUMS_BY_SDK_SPEC, false);
        setOption(ConfigurationOptions.DISMISS_PLAYER_ON_CREATED_ALBUM, false);
        setOption(ConfigurationOptions.KEEP_TRACK_OF_INITIALLY_RESOLVED_RT_GROUP, false);
        setOption(ConfigurationOptions.SHOULD_QUIT_APP_FROM_VIDEO_PRESENTER, false);
        setOption(ConfigurationOptions.KEEP_TRACK_OF_CASTED_RT_GROUP, false);
        // Playback duration is enforced when resolving a group, while the two tracking options
        // around it stay off.
        setOption(ConfigurationOptions.SHOULD_ENFORCE_PLAYBACK_DURATION_UPON_RESOLVING_RTG, true);
        setOption(ConfigurationOptions.SHOULD_SHOW_CONTEXT_IN_PLAYER_BEFORE_FIRST_RUN, false);
        setOption(ConfigurationOptions.VERY_PRIVATE_SHARING, false);
        // The album-created toast is on here; both partner configurations in this package set it
        // false.
        setOption(ConfigurationOptions.SHOULD_DISPLAY_ALBUM_CREATED_TOAST, true);
        setOption(ConfigurationOptions.IS_WATERMARK_REMOVAL_PREMIUM_OPTION, true);
        setOption(ConfigurationOptions.ARE_FEATURED_TRACKS_PREMIUM_OPTIONS, true);
        setOption(ConfigurationOptions.ALLOW_SAVE_REALTIMES_AS_VIDEO, false);
        setOption(ConfigurationOptions.ALLOW_UPLOAD_TO_CLOUD, true);
        setOption(ConfigurationOptions.ARE_FILTERS_PREMIUM, true);
        // With this false and ENFORCE_ACCOUNT_TYPE_CHECKING also false, account type plays no part
        // in these defaults.
        setOption(ConfigurationOptions.ARE_ALL_ACCOUNTS_NON_FREE, false);
        setOption(ConfigurationOptions.CAN_UNLINK_KDDI_ACCOUNT, false);
        setOption(ConfigurationOptions.USER_CAN_CANCEL_PROFILE_COMPLETION, true);
        setOption(ConfigurationOptions.ARE_TRANSITIONS_PREMIUM_OPTIONS, true);
        setOption(ConfigurationOptions.CAN_SHOW_SHARE_VIEW_MESSAGE_FRAME,true);
        setOption(ConfigurationOptions.CAN_SAVE_STORY_TO_LOCAL_DB,true);
        setOption(ConfigurationOptions.SHOULD_OFFER_AUTOBACKUP,true);
        setOption(ConfigurationOptions.SHOULD_SHOW_PROFILE_COMPLETION, false);
        setOption(ConfigurationOptions.IS_REAL_STORAGE_ALLOWED, true);
        // SDK invocation errors terminate by default; the partner configurations turn this off.
        setOption(ConfigurationOptions.SHOULD_TERMINATE_ON_SDK_INVOCATION_ERROR, true);
        setOption(ConfigurationOptions.IS_WATERMARK_ENABLED, true);
        setOption(ConfigurationOptions.DOES_SHARING_REDUCE_CLOUD_STORAGE, true);

        // Names carry no "RTSDK/" prefix here, unlike ClaroConfig and DeutscheTelekomConfig.
        setStorageLocation(StorageLocations.ASSET_CACHE_DIRECTORY_NAME, "cached_assets");
        setStorageLocation(StorageLocations.TRANSIENT_DEVICE_DOWNLOAD_DIRECTORY_NAME, "transient_cache");
        setStorageLocation(StorageLocations.RTA_DOWNLOAD_DIRECTORY_NAME, "FeaturedTrackDownloads");
        setStorageLocation(StorageLocations.DYNAMIC_ASSET_CACHE_DIRECTORY_NAME, "cache_dir_dynamic_assets");
        setStorageLocation(StorageLocations.CURATION_CACHE_DIRECTORY_NAME, "curation");
        // RTS_DOWNLOAD_DIRECTORY_NAME is given a value only in this class; the partner
        // configurations shown leave it untouched.
        setStorageLocation(StorageLocations.RTS_DOWNLOAD_DIRECTORY_NAME, "Stickers");
        setStorageLocation(StorageLocations.PERSISTENT_IMAGE_CACHE_DIRECTORY_NAME, "images");
        // These three names share a "RealPlayer/" parent folder and end with a slash, unlike the
        // cache names above.
        setStorageLocation(StorageLocations.VOICE_NARRATIONS_DIRECTORY_NAME, "RealPlayer/Narrations/");
        setStorageLocation(StorageLocations.EXTERNAL_APPS_SHARING_DIRECTORY_NAME, "RealPlayer/Sharing/");
        setStorageLocation(StorageLocations.DOWNLOADED_IMAGE_DIRECTORY_NAME, "RealPlayer/Images/");
        // This folder name contains a space, so any code that builds shell commands or URLs from
        // it must quote or encode it.
        setStorageLocation(StorageLocations.DEFAULT_EXPORT_DIRECTORY_NAME, "RealTimes Uploads");
    }

    /**
     * Reads the partner affiliation stored for the current subscriber.
     *
     * @return the stored text, or an empty string when there is no subscriber.
     */
    @Override
    public String getCaptionText() {
        // Without a subscriber id no preference key can be built, so the empty string set below is
        // returned unchanged.
        String subscriberID = AppConfig.getSubscriberId();
        String result = "";

        if (subscriberID != null) {
            // The key is the subscriber id followed directly by "partner_affiliation", with no
            // separator; for example "abc123" gives "abc123partner_affiliation". A missing
            // preference also yields "".
            String prefsKey = subscriberID + "partner_affiliation";
            result = getStringPreference(prefsKey, "");
        }

        return result;
    }
 
    @Override
    public StoryPlayer.StoryWatermarkPosition getWatermarkPosition() {
        // The watermark is placed in the bottom-right corner for every story.
        return StoryPlayer.StoryWatermarkPosition.BOTTOM_RIGHT;
    }
 
    @Override
    public int getWatermarkLayoutResId() {
        // The watermark view is inflated from the shared watermark_layout resource.
        return R.layout.watermark_layout;
    }

 
    @Override
    public boolean isPremiumUser() {
        // Always true, regardless of the account-related options set in loadDefaults.
        return true;
    }

 
    @Override
    public String getWatermarkAssetName() {
        // This file name is the image used for the watermark.
        return "icn_watermark_encode.png";
    }
}
