/*
 * Holds one app configuration and answers the app's feature, server, directory and story-default
 * questions from it. A subclass's loadDefaults runs from the constructor and fills two maps
 * through setOption and setStorageLocation. Most feature getters are getOption lookups on the
 * first map. Each directory getter passes a key from the second map to resolveDir, which joins
 * that key's path to the application directory. Server URLs, the subscriber id and log levels come
 * from the inherited preference helpers instead, so a stored value replaces the built-in default.
 * The other getters return fixed values that a subclass may override.
 */
package com.altarel.IMP.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.altarel.IMP.activity.gallery.PostrollPopupInfo;
import com.altarel.IMP.device.GenericRemoteDevice;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.MusicTrackInfo;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.RealTimesSDK.R;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.util.URL;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Base of every app configuration: a name, boolean options and storage locations that a subclass
 * sets in loadDefaults, and the getters read from them. The static members are the app's
 * preference store (PreferencesHelper's).
 */
public abstract class AppConfig extends PreferencesHelper {
    private final String name;
    /**
     * Option values by ConfigurationOptions key; a key that was never set reads as false through
     * getOption, so a configuration only needs to set the options it turns on.
     */
    private final HashMap<String, Boolean> options = new HashMap<>();
    /**
     * Relative directory paths by StorageLocations key, joined to the application directory in
     * resolveDir and getCollageDirectory.
     */
    private final HashMap<String, String> storageLocations = new HashMap<>();
    /**
     * True until setEnabledFlag changes it; isAutoStartEnabled reads this field, not the options
     * map.
     */
    private boolean autoStartEnabled = true;
    private String watermarkAssetName;
    private int customWatermarkDrawableResId;

    /**
     * loadDefaults runs inside this constructor, before any subclass field initializer or
     * constructor body, so an override may rely only on the two maps (already initialized here)
     * and on setOption and setStorageLocation, not on its own fields.
     */
    protected AppConfig(String name) {
        this.name = name;
        loadDefaults();
    }

    protected abstract void loadDefaults();

    public String getName() {
        return name;
    }

    protected void setOption(String key, boolean value) {
        options.put(key, value);
    }

    /**
     * Unboxes with a null check, so an absent key gives false rather than a NullPointerException.
     */
    public boolean getOption(String key) {
        Boolean value = options.get(key);
        return value != null && value;
    }

    /**
     * A second call with the same key replaces the earlier path.
     */
    protected void setStorageLocation(String key, String relativePath) {
        storageLocations.put(key, relativePath);
    }

    public String getStorageLocation(String key) {
        return storageLocations.get(key);
    }

    // ---- the preference store

    private static SharedPreferences preferences() {
        Context context = ApplicationHolder.getInstance().getAppContext();
        // The store is a private preferences file named after the app package with "_preferences"
        // appended, opened through the application context held by ApplicationHolder.
        return context.getSharedPreferences(getAppPackage(context) + "_preferences", Context.MODE_PRIVATE);
    }

    public static String getStringPreference(String key, String def) {
        return getString(key, def);
    }

    /** Stored as a long, so getLong reads it back. */
    public static void putInt(String key, int value) {
        putLong(key, value);
    }

    public static long getLongPreference(String key, long def) {
        return getLong(key, def);
    }

    /**
     * Does exactly what putInt does: the int is widened and stored as a long, so it must be read
     * back with getLongPreference or getLong.
     */
    public static void setIntPreference(String key, int value) {
        putLong(key, value);
    }

    public static void setValue(String key, String value) {
        putString(key, value);
    }

    public static void removePreference(String key) {
        // The key's string-list entry is cleared through the inherited helper first, then the
        // plain key is removed from the preferences file, and listeners are notified last so they
        // read the store after both removals.
        removeStringList(key);
        preferences().edit().remove(key).apply();
        notifyPrefsChanged();
    }

    /**
     * The stored key is "log.level." followed by the tag, for example "log.level.Player" for the
     * tag "Player"; the int default is widened and the result comes back as a long.
     */
    public static long getLogLevel(String tag, int def) {
        return getLong("log.level." + tag, def);
    }

    public static void setLogLevel(String tag, int level) {
        putLong("log.level." + tag, level);
    }

    /** The subscriber id the SDK caller passed in its options, or null. */
    public static String getSubscriberId() {
        return getString("SDK_Caller.subscriber.id", null);
    }

    // ---- overridden by the partner configurations

    public String getCaptionText() {
        return "";
    }

    public StoryPlayer.StoryWatermarkPosition getWatermarkPosition() {
        return StoryPlayer.StoryWatermarkPosition.BOTTOM_RIGHT;
    }

    /** The watermark layout resource. */
    public int getWatermarkLayoutResId() {
        return 0;
    }

    public boolean isPremiumUser() {
        return false;
    }

    /** The bundled watermark asset name. */
    public String getWatermarkAssetName() {
        return watermarkAssetName;
    }

    public void setWatermarkAssetName(String watermarkAssetName) {
        this.watermarkAssetName = watermarkAssetName;
    }

    public int getCustomWatermarkDrawableResId() {
        return customWatermarkDrawableResId;
    }

    public void setCustomWatermarkDrawableResId(int watermarkDrawableResId) {
        this.customWatermarkDrawableResId = watermarkDrawableResId;
    }

    public boolean isWatermarkEnabled() {
        return getOption(ConfigurationOptions.IS_WATERMARK_ENABLED);
    }

    public void setWatermarkEnabled(boolean enabled) {
        setOption(ConfigurationOptions.IS_WATERMARK_ENABLED, enabled);
    }

    public boolean isWatermarkClickable() {
        return false;
    }

    public boolean isWatermarkRemovalPremium() {
        return getOption(ConfigurationOptions.IS_WATERMARK_REMOVAL_PREMIUM_OPTION);
    }

    public boolean isAutoStartEnabled() {
        return autoStartEnabled;
    }

    public void setEnabledFlag(boolean autoStartEnabled) {
        this.autoStartEnabled = autoStartEnabled;
    }

    // ---- servers; a setting of the same key points each at another host

    public String getServerUrl() {
        // A value stored under "featured_tracks_server_url" replaces the built-in local default,
        // and getFeaturedTracksBaseUrl and getProductionUrl both build on this result.
        return getString("featured_tracks_server_url", "http://127.0.0.1:8080");
    }

    public String getFeaturedTracksBaseUrl() {
        // Appends a single slash; with no stored server value this is the default server URL
        // followed by "/".
        return getServerUrl() + "/";
    }

    public String getProductionUrl() {
        // Falls back to getServerUrl, so with no "rta_production_url" stored, production requests
        // go to the featured-tracks server.
        return getString("rta_production_url", getServerUrl());
    }

    public String getStickerServiceUrl() {
        return getString("sticker_service_url", "http://127.0.0.1:8081");
    }

    public String getStickerContentUrl() {
        // Falls back to getStickerServiceUrl when "sticker_content_url" is not stored, so both
        // sticker URLs point at the same host unless content is set separately.
        return getString("sticker_content_url", getStickerServiceUrl());
    }

    public String getApiKey() {
        // The empty string is the default, so callers get "" rather than null when no key is
        // stored.
        return getString("featured_tracks_api_key", "");
    }

    public String getSdkName() {
        return "realtimes_android";
    }

    // ---- directories

    public String getDefaultExportDirectory() {
        return getStorageLocation(StorageLocations.DEFAULT_EXPORT_DIRECTORY_NAME);
    }

    public File resolveAssetCacheDir(Context context, boolean createIfNeeded) {
        // Like every resolve and cache getter below, this returns null when the directory does not
        // exist and createIfNeeded is false, or when creating it fails.
        return resolveDir(StorageLocations.ASSET_CACHE_DIRECTORY_NAME, createIfNeeded);
    }

    public File resolveCurationCacheDir(Context context, boolean createIfNeeded) {
        return resolveDir(StorageLocations.CURATION_CACHE_DIRECTORY_NAME, createIfNeeded);
    }

    public File resolveRtaDownloadDir(Context context, boolean createIfNeeded) {
        return resolveDir(StorageLocations.RTA_DOWNLOAD_DIRECTORY_NAME, createIfNeeded);
    }

    public File resolveRtsDownloadDir(Context context, boolean createIfNeeded) {
        return resolveDir(StorageLocations.RTS_DOWNLOAD_DIRECTORY_NAME, createIfNeeded);
    }

    public File resolveTransientDownloadDir(Context context, boolean createIfNeeded) {
        return resolveDir(StorageLocations.TRANSIENT_DEVICE_DOWNLOAD_DIRECTORY_NAME, createIfNeeded);
    }

    public File getCacheDirectory(Context context, boolean createIfNeeded) {
        return resolveDir(StorageLocations.PERSISTENT_IMAGE_CACHE_DIRECTORY_NAME, createIfNeeded);
    }

    public File getCachedMediaFolder(boolean createIfNeeded) {
        return resolveDir(StorageLocations.DYNAMIC_ASSET_CACHE_DIRECTORY_NAME, createIfNeeded);
    }

    public File getStorageDir(Context context, boolean createIfNeeded) {
        // Uses the same key as resolveCurationCacheDir, so both methods return the same directory.
        return resolveDir(StorageLocations.CURATION_CACHE_DIRECTORY_NAME, createIfNeeded);
    }

    public File getStorageDirectory(Context context, boolean createIfNeeded) {
        // Delegates to the one-argument overload, so this also resolves the voice narrations
        // directory.
        return getStorageDirectory(createIfNeeded);
    }

    /** Where voice narrations are recorded. */
    public File getStorageDirectory(boolean createIfNeeded) {
        return resolveVoiceNarrationsDir(createIfNeeded);
    }

    public File getCollageDirectory() {
        // Unlike resolveDir, this neither creates the directory nor checks that it exists.
        return new File(ApplicationHolder.getInstance().getAppDirectory(), getDefaultExportDirectory());
    }

    // ---- story defaults

    public List<String> getBundledAudioGpids() {
        // A new mutable list on each call, so a caller may add to it without changing what later
        // calls return; the same holds for the empty lists below.
        return new ArrayList<>(Collections.singletonList("asset://audio?p=no_audio.m4a"));
    }

    public List<String> getFeaturedAudioGpids() {
        return new ArrayList<>();
    }

    public List<String> getPresetGpids() {
        return new ArrayList<>();
    }

    public List<Integer> getPresetSeeds() {
        return new ArrayList<>();
    }

    public long getDefaultTargetDuration() {
        return 60000;
    }

    public MusicTrackInfo getCurrentNarrationTrack() {
        return MusicTrackInfo.createCloudTrack();
    }

    public boolean isPostrollIncluded() {
        return false;
    }

    public URL getPostrollVideoUrl() {
        return Segment.videoPlaceholderUrl;
    }

    public boolean isVideoBackgroundEnabled() {
        return true;
    }

    public String getSplashAssetPath() {
        return null;
    }

    public String getStoryType() {
        return "RealTimes";
    }

    public int getSimilarityThreshold(long seconds) {
        // Items taken far apart must look more alike to count as similar.
        return seconds < 60 ? 12 : 8;
    }

    public boolean isBlurryPhotosFillerEnabled() {
        return false;
    }

    public boolean isDuplicatePhotosFillerEnabled() {
        return false;
    }

    public boolean isCoverArtEnabled() {
        return true;
    }

    public boolean useEventNarrationNames() {
        // Inverted option: with USE_EXTERNAL_NARRATION_FILE_NAMING unset, this returns true.
        return !getOption(ConfigurationOptions.USE_EXTERNAL_NARRATION_FILE_NAMING);
    }

    public String getAllowedInputCharacters() {
        return null;
    }

    public PostrollPopupInfo getPostrollPopupInfo(Activity activity) {
        return null;
    }

    public String getSavedMessage() {
        return ApplicationHolder.getInstance().getResources().getString(R.string.mi_saved_message);
    }

    // ---- editor features

    public boolean isConfigEditingEnabled() {
        return getOption(ConfigurationOptions.SCENE_EDITING_ENABLED);
    }

    public boolean allowsTimeEditing(MediaItem item) {
        // Reads the same option as isConfigEditingEnabled and isReorderingEnabled, so one setting
        // turns on all three.
        return getOption(ConfigurationOptions.SCENE_EDITING_ENABLED);
    }

    public boolean supportsFeaturedTracks() {
        return true;
    }

    public boolean supportsAudioFromVideo(RealTimesGroup group) {
        // Stops at the first video item and returns true; a null group, an empty group or a group
        // with only photos gives false.
        if (group != null) {
            for (MediaItem item : group.getItems()) {
                if (item.isVideo()) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean supportsVoiceNarration() {
        return true;
    }

    public boolean arePremiumFiltersEnabled() {
        return getOption(ConfigurationOptions.ARE_FILTERS_PREMIUM);
    }

    public boolean arePremiumTransitionsEnabled() {
        return getOption(ConfigurationOptions.ARE_TRANSITIONS_PREMIUM_OPTIONS);
    }

    public boolean isFeaturedTracksPremiumOptions() {
        return getOption(ConfigurationOptions.ARE_FEATURED_TRACKS_PREMIUM_OPTIONS);
    }

    public boolean isProfileCompletionRequired() {
        return getOption(ConfigurationOptions.SHOULD_SHOW_PROFILE_COMPLETION);
    }

    public boolean enforceAccountTypeChecking() {
        return getOption(ConfigurationOptions.ENFORCE_ACCOUNT_TYPE_CHECKING);
    }

    public boolean keepTrackOfInitiallyResolvedRtGroup() {
        return getOption(ConfigurationOptions.KEEP_TRACK_OF_INITIALLY_RESOLVED_RT_GROUP);
    }

    public boolean isPlayerDismissOnCreate() {
        return getOption(ConfigurationOptions.DISMISS_PLAYER_ON_CREATED_ALBUM);
    }

    public boolean showSaveDialogOnBackKeyPress() {
        return getOption(ConfigurationOptions.SHOW_SAVE_DIALOG_ON_BACK_KEY_PRESS);
    }

    public boolean shouldShowUpdatePrompt() {
        return getOption(ConfigurationOptions.SHOW_UPDATE_PROMPT_ON_PREMIUM_TRIGGER);
    }

    public boolean canSaveStoryToLocalDb() {
        return getOption(ConfigurationOptions.CAN_SAVE_STORY_TO_LOCAL_DB);
    }

    public boolean saveRealTimesExportsToVideo() {
        return getOption(ConfigurationOptions.SAVE_REALTIMES_EXPORTS_TO_VIDEO);
    }

    public boolean isSaveEnabled() {
        return getOption(ConfigurationOptions.ALLOW_STORY_SAVE);
    }

    public boolean isSaveButtonTextEnabled() {
        return true;
    }

    public boolean isSaveButtonIconEnabled() {
        return false;
    }

    public boolean isMenuEnabled() {
        return true;
    }

    public boolean isShareEnabled() {
        // This and the other share getters below all follow isSharingEnabled, so one option
        // switches all of them.
        return isSharingEnabled();
    }

    public boolean isShareButtonVisible() {
        return isSharingEnabled();
    }

    public boolean isShareActionAvailable() {
        return isSharingEnabled();
    }

    public boolean isPostrollShareEnabled() {
        return true;
    }

    public boolean isOverlayShareEnabled() {
        return true;
    }

    public boolean isStorySharingEnabled() {
        return isSharingEnabled();
    }

    /** Collage editor: crop button shown. */
    public boolean isCollageCropButtonVisible() {
        return true;
    }

    /** Collage editor: share button shown. */
    public boolean isCollageShareButtonVisible() {
        return true;
    }

    /** Collage editor: stickers offered. */
    public boolean isCollageStickersEnabled() {
        return true;
    }

    /** Collage editor: sharing allowed at all. */
    public boolean isCollageSharingEnabled() {
        return isSharingEnabled();
    }

    // ---- running the player

    public void runWhenReady(Runnable runnable) {
        // Runs the task at once, on the caller's thread, before returning.
        runnable.run();
    }

    public void runIfPresent(Runnable runnable) {
        // Runs the task only while ApplicationHolder reports that the activity is still present;
        // otherwise the task is dropped, not queued.
        if (!ApplicationHolder.getInstance().isActivityGone()) {
            runnable.run();
        }
    }

    /** A remote item (http) is fetched through the generic remote device, as the partner configurations do. */
    public void configureMediaItem(MediaItem item, URL assetUrl, URL artworkUrl) {
        // Both URLs are rewritten through GenericRemoteDevice, and the artwork only when one is
        // given; assetUrl must be non-null because its file name is read below.
        item.setAssetUrl(GenericRemoteDevice.buildRemoteUrl(assetUrl));
        if (artworkUrl != null) {
            item.setArtworkUrl(GenericRemoteDevice.buildRemoteUrl(artworkUrl));
        }
        item.setDeviceID("GENERIC_REMOTE_DEV");
        // the downloads name their file after the item's
        item.setFileName(assetUrl.getFileName());
    }

    public File resolveDownloadedImageDir(boolean createIfNeeded) {
        return resolveDir(StorageLocations.DOWNLOADED_IMAGE_DIRECTORY_NAME, createIfNeeded);
    }

    public File resolveVoiceNarrationsDir(boolean createIfNeeded) {
        return resolveDir(StorageLocations.VOICE_NARRATIONS_DIRECTORY_NAME, createIfNeeded);
    }

    /** The storage location under the app directory, or null when it is not a directory. */
    protected File resolveDir(String location, boolean createIfNeeded) {
        // The path for the key must have been set in loadDefaults; a missing key gives a null
        // child path, and the File constructor then throws a NullPointerException.
        File dir = new File(ApplicationHolder.getInstance().getAppDirectory(), getStorageLocation(location));
        if (createIfNeeded) {
            // The result of mkdirs is not checked; the isDirectory test below decides the outcome
            // instead.
            dir.mkdirs();
        }
        // An existing regular file at that path also gives null, because only a directory is
        // returned.
        return dir.isDirectory() ? dir : null;
    }

    public boolean isAlbumCreationEnabled() {
        return getOption(ConfigurationOptions.CREATING_ALBUMS_BY_SDK_SPEC);
    }

    public boolean isPhotoSaveEnabled() {
        return getOption(ConfigurationOptions.SAVE_COLLAGE_EXPORT_TO_PHOTO);
    }

    public boolean isCloudPublishingEnabled() {
        return getOption(ConfigurationOptions.ALLOW_UPLOAD_TO_CLOUD);
    }

    public boolean isSharingEnabled() {
        // Inverted option: sharing is on unless a configuration sets USER_HAS_TO_ENABLE_SHARING to
        // true.
        return !getOption(ConfigurationOptions.USER_HAS_TO_ENABLE_SHARING);
    }

    public boolean isAccountUnlinkAllowed() {
        return getOption(ConfigurationOptions.CAN_UNLINK_KDDI_ACCOUNT);
    }

    public boolean isRealtimesSaveMenuEnabled() {
        return getOption(ConfigurationOptions.ALLOW_REALTIMES_SAVE_MENU);
    }

    public boolean isMultiSelectEnabled() {
        return true;
    }

    public boolean isReorderingEnabled() {
        return getOption(ConfigurationOptions.SCENE_EDITING_ENABLED);
    }

    public boolean isExportAllowed() {
        // Reads the same ALLOW_STORY_SAVE key as isSaveEnabled, so saving and exporting are always
        // switched together.
        return getOption(ConfigurationOptions.ALLOW_STORY_SAVE);
    }
}
