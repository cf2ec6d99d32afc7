/*
 * Holds the state of one player launch from the SDK and builds the results sent back to the
 * caller. parseLaunchIntent checks the launch URI, SDK version and options bundle, returning an
 * error code or null on success, and on success copies some options into the app configuration and
 * stores every option plus the result callback. Saves made during the session copy files into
 * folders named by those options and add proxies to lists, newest first. The dismiss methods then
 * put those lists, the last story and a result code into an intent for the caller. reset drops the
 * instance so the next getInstance starts empty.
 */
package com.altarel.IMP.device;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Base64;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.realtimes.PrerollImageRenderer;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.ui.action.SelectionActions;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.application.StoryEditorActivity;
import com.altarel.realtimes.PhotoCollageViewer;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.SdkConstants;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RealTimesSession {
    /**
     * Receives the result code and intent when the session ends through dismissWithResult.
     */
    public interface ResultCallback {
        void sendResultToCallerAndFinish(int resultCode, Intent intent);
    }

    /**
     * One shared instance, created on first getInstance and dropped by reset.
     */
    private static RealTimesSession instance;
    /**
     * Every entry of the last accepted options bundle; null until a launch is parsed.
     */
    private Map<String, Object> options;
    private ResultCallback callback;
    /**
     * Identifier of the Story extra from handleIncomingIntent, reused when naming files and
     * building story proxies.
     */
    private String storyId;
    private IMPUtil.ParentPartnerId partnerId;
    /**
     * Set by each successful parse, falling back to COLLAGE when the bundle gives none.
     */
    private PhotoCollageViewer.CollageDisplayContext collageDisplayContext;
    /**
     * Baseline copy from setGroup that isThemeChanged compares against.
     */
    private RealTimesGroup group;
    /**
     * Result lists are created on first use, so a list left null means nothing of that kind was
     * saved and no extra is added.
     */
    private ArrayList<StoryProxy> savedStories;
    private ArrayList<StoryProxy> albumStories;
    private ArrayList<MediaItemProxy> savedVideos;
    private ArrayList<MediaItemProxy> savedPhotos;

    private RealTimesSession() {
    }

    /**
     * Synchronized together with getInstance, so the next call after this builds a new, empty
     * session.
     */
    public static synchronized void reset() {
        instance = null;
    }

    public static synchronized RealTimesSession getInstance() {
        if (instance == null) {
            instance = new RealTimesSession();
        }

        return instance;
    }

    /**
     * From API 19 the scanner is asked to index this one file; older versions are sent
     * ACTION_MEDIA_MOUNTED for the whole external storage folder instead.
     */
    public static void notifyMediaScanner(File file) {
        if (Build.VERSION.SDK_INT >= 19) {
            Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            mediaScanIntent.setData(contentUri);
            ApplicationHolder.getInstance().broadcast(mediaScanIntent);
        } else {// LEGACY WAY for API < 19
            String filePath = "file://" + Environment.getExternalStorageDirectory();
            ApplicationHolder.getInstance().broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse(filePath)));
        }
    }

    public PhotoCollageViewer.CollageDisplayContext getCollageDisplayContext() {
        return collageDisplayContext;
    }

    public void setPartnerId(IMPUtil.ParentPartnerId partnerId) {
        this.partnerId = partnerId;
    }

    /**
     * Returns null for every key until a launch intent has been parsed.
     */
    public Object getOption(String key) {
        return (options != null) ? options.get(key) : null;
    }

    /**
     * Casts the stored value, so a non-string option throws ClassCastException.
     */
    public String getStringOption(String key) {
        Object o = getOption(key);
        return (o != null) ? (String) o : null;
    }

    /** A boolean option the caller handed to the player, or the given value when it set none. */
    public boolean getBooleanOption(String key, boolean unset) {
        // A stored value of another type is treated as unset, so the given default comes back
        // rather than an exception.
        Object o = getOption(key);
        return (o instanceof Boolean) ? (Boolean) o : unset;
    }

    /**
     * Needs setPartnerId first, or the toString call throws NullPointerException.
     */
    public String getPartnerIdString() {
        return partnerId.toString();
    }

    /**
     * Partner "P" and subscriber "S" give "P;S"; with no subscriber option the concatenation gives
     * "P;null".
     */
    public String getSessionKey() {
        return getPartnerIdString() + ";"
                + getStringOption("option_subscriber_id");
    }

    /**
     * Stores a new group built from the argument, used as the baseline for detecting theme
     * changes.
     */
    public void setGroup(RealTimesGroup group) {
        this.group = new RealTimesGroup(group);
    }

    /**
     * Returns 7 without touching session state when the intent has no Story extra; otherwise the
     * story id is recorded before the usual parse.
     */
    public Integer handleIncomingIntent(Intent intent, ResultCallback callback) {
        StoryProxy story = (StoryProxy) intent
                .getSerializableExtra("Story");

        if (story == null) {
            return 7;
        }

        this.storyId = story.getIdentifier();

        return parseLaunchIntent(intent, callback);
    }

    public Integer handleIntent(Intent intent, ResultCallback callback) {
        return parseLaunchIntent(intent, callback);
    }

    /**
     * Returns null on success, or 2 for a wrong URI, 3 for an SDK version found in the
     * empty-string set, and 5 for a missing options bundle. All three checks come before any state
     * is changed, so a rejected intent leaves the previous options and callback in place.
     */
    public Integer parseLaunchIntent(Intent intent, ResultCallback callback) {
        Uri url = intent.getData();

        if (url == null || !"realtimes".equals(url.getScheme())
                || !"//play/from_sdk".equals(url.getSchemeSpecificPart())) {
            return 2;
        }

        String sdkVersion = intent.getStringExtra("SDK_VERSION");

        if (SdkConstants.emptyStringSet.contains(sdkVersion)) {
            return 3;
        }

        Bundle optionsBundle = intent.getBundleExtra("optionsBundle");

        if (optionsBundle == null) {
            return 5;
        }

        // Sticker groups and the settings below are applied before the options map is replaced.
        java.util.ArrayList<com.altarel.realtimes.StickerGroup> stickerGroups = optionsBundle.getParcelableArrayList("option_collage_sticker_groups");
        if (stickerGroups != null) {
            com.altarel.IMP.activity.photocollageeditor.StickerRepository.addStickerGroups(stickerGroups);
        }
        this.collageDisplayContext =
                (PhotoCollageViewer.CollageDisplayContext) optionsBundle
                        .getSerializable("option_collage_display_context");

        if (this.collageDisplayContext == null) {
            this.collageDisplayContext = PhotoCollageViewer.CollageDisplayContext.COLLAGE;
        }

        AppConfig appConfig = ConfigManager.getConfig();
        // A missing auto-play entry counts as true when setting the enabled flag.
        Boolean autoPlay = (Boolean) optionsBundle
                .get("option_story_auto_play_mode");

        appConfig.setEnabledFlag(autoPlay == null ? true : autoPlay);

        String encodedWatermarkAssetName = optionsBundle
                .getString("option_encoded_watermark_asset_name");

        if (encodedWatermarkAssetName != null) {
            appConfig.setWatermarkAssetName(encodedWatermarkAssetName);
        }

        // Zero, the default for a missing key, means no custom watermark; any other id also turns
        // the watermark on.
        int drawableId = optionsBundle.getInt("option_player_watermark_drawable_id", 0);

        if (drawableId != 0) {
            appConfig.setCustomWatermarkDrawableResId(drawableId);
            appConfig.setWatermarkEnabled(true);
        }

        // All bundle entries are copied, including the ones already read above, so getOption can
        // see them too.
        Map<String, Object> options = new HashMap<String, Object>();

        for (String key : optionsBundle.keySet()) {
            options.put(key, optionsBundle.get(key));
        }

        this.options = options;
        // The callback is stored only on success, and dismissWithResult relies on it.
        this.callback = callback;

        return null;
    }

    /**
     * Needs a successful parse first, or callback is null and the call throws.
     */
    public void dismissWithResult() {
        Intent resultIntent = new Intent();
        resultIntent.putExtra("resultCode", 0);

        // The extra was just set to 0, so the result code is 0; the default 8 would apply only if
        // the key were missing.
        int resultCode = resultIntent.getIntExtra("resultCode", 8);

        callback.sendResultToCallerAndFinish(resultCode, resultIntent);
    }

    /**
     * The result code here comes from buildResultIntent, which sets Activity.RESULT_OK.
     */
    public void dismissPlayer(RealTimesGroup group) {
        Logger.logDebug("RP-RealTimes", "Dismissing player");

        Intent resultIntent = buildResultIntent(group);

        int resultCode = resultIntent.getIntExtra("resultCode", 8);

        // Expects the current activity to be a StoryEditorActivity; any other type makes the cast
        // throw ClassCastException.
        StoryEditorActivity visibleActivity = (StoryEditorActivity)
                ApplicationHolder.getInstance().getActivity();
        visibleActivity.sendResultToCallerAndFinish(resultCode, resultIntent);
    }

    /**
     * A NullPointerException from the file checks is swallowed, so an item without a usable file
     * just skips the scanner.
     */
    private void notifyMediaIndexer(MediaItemProxy videoProxy) {
        URL assetURL = new URL(videoProxy.getAssetUri().toString());

        File videoFile = assetURL.getFile();

        try {
            if (videoFile.exists() && shouldScan(videoFile)) {
                notifyMediaScanner(videoFile);
            }
        } catch (NullPointerException e) {
            // No op
        }
    }

    /**
     * A folder holding a ".nomedia" file is left out of scanning.
     */
    private boolean shouldScan(File videoFile) {
        File parentDir = videoFile.getParentFile();
        File noMedia = new File(parentDir, ".nomedia");
        return !noMedia.exists();
    }

    /**
     * Each list extra is added only when that list exists, so the caller can tell "none saved"
     * from an empty list by the missing key.
     */
    private Intent buildResultIntent(RealTimesGroup group) {
        Intent resultIntent = new Intent(
                "com.altarel.RealPlayerCloud.EXT_INVOCATION_END");

        // With a group, the last played story is returned along with whether its theme differs
        // from the baseline.
        if (group != null) {
            resultIntent
                    .putExtra("LastPlayedStory",
                            group.toStoryProxy(storyId));
            resultIntent.putExtra("StoryModifiedWithinRTPlayer",
                    isThemeChanged(group));
        }

        resultIntent.putExtra(
                "resultCode",
                Activity.RESULT_OK);

        if (savedStories != null) {
            resultIntent
                    .putExtra(
                            "SavedStories",
                            savedStories);
        }

        if (albumStories != null) {
            resultIntent
                    .putExtra(
                            "AlbumStories",
                            albumStories);
        }

        if (savedVideos != null) {
            resultIntent
                    .putExtra(
                            "SavedVideos",
                            savedVideos);
        }

        return resultIntent;
    }

    /**
     * Photo results carry only the result code and the saved photos, not the story extras.
     */
    public Intent buildPhotosResultIntent() {
        Intent resultIntent = new Intent(
                "com.altarel.RealPlayerCloud.EXT_INVOCATION_END");

        resultIntent.putExtra(
                "resultCode",
                Activity.RESULT_OK);

        if (savedPhotos != null) {
            resultIntent
                    .putExtra(
                            "SavedPhotos",
                            savedPhotos);
        }

        return resultIntent;
    }

    /**
     * False when no baseline was set; otherwise true when the baseline theme is not equivalent to
     * the given group's theme.
     */
    private boolean isThemeChanged(RealTimesGroup group) {
        return (this.group != null && !this.group.getTheme().isEquivalentTo(
                group.getTheme()));
    }

    /**
     * Records a save that has a result and no error before handing every outcome, successful or
     * not, to the given callback on the activity.
     */
    public SelectionActions.SaveCallback wrapCallback(final SelectionActions.SaveCallback callback) {
        return new SelectionActions.SaveCallback() {
            @Override
            public void onSaveComplete(
                    final RealTimesGroup original,
                    final RealTimesGroup saved,
                    final Exception error) {
                // Failed saves are not added to the saved stories list.
                if (saved != null && error == null) {
                    addSavedStory(saved);
                }

                if (callback != null) {
                    ApplicationHolder.getInstance().runOnActivity(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSaveComplete(original, saved, error);
                        }
                    });
                }
            }
        };
    }

    /**
     * Runs saveVideo first when a work file is given, so the proxy reflects the copied file's name
     * and URL; with null the item is recorded as it is.
     */
    public void addSavedVideo(MediaItem item, String workFilename, RealTimesGroup group) {
        if (workFilename != null) {
            saveVideo(item, workFilename, group);
        }

        if (savedVideos == null) {
            savedVideos = new ArrayList<MediaItemProxy>();
        }

        MediaItemProxy videoProxy = item.toProxy();
        // Index 0 keeps the newest save first in the results.
        savedVideos.add(0, videoProxy);

        notifyMediaIndexer(videoProxy);
    }

    public void addSavedPhoto(MediaItem item) {
        if (savedPhotos == null) {
            savedPhotos = new ArrayList<MediaItemProxy>();
        }

        MediaItemProxy photoProxy = item.toProxy();
        savedPhotos.add(0, photoProxy);

        notifyMediaIndexer(photoProxy);
    }

    private void addSavedStory(RealTimesGroup saved) {
        if (savedStories == null) {
            savedStories = new ArrayList<StoryProxy>();
        }

        savedStories.add(0, saved.toStoryProxy(storyId));
    }

    /**
     * Metadata is written only after a successful copy, while the thumbnail is tried either way.
     */
    private void saveVideo(MediaItem item, String workFilename, RealTimesGroup group) {
        if (copyVideoToLibrary(item, workFilename)) {
            writeVideoMetadata(item);
        }

        generateThumbnail(item, group);
    }

    /**
     * The JSON file sits in the story media folder, named after the asset file plus ".json".
     */
    private void writeVideoMetadata(MediaItem item) {
        File metaDataFile = createMediaFile("option_story_media_directory", ".json", item);
        FileWriter writer = null;
        boolean written = false;

        try {
            writer = new FileWriter(metaDataFile);
            writer.write(buildVideoMetadata(item));
            written = true;

        } catch (IOException e) {
            Logger.logError("RP-Application",
                    "IOException while trying to save savedVideo metadata "
                            + e);

        } catch (JSONException e) {
            Logger.logError("RP-Application",
                    "JSONException while trying to save savedVideo metadata "
                            + e);

        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // Ignore
                }
            }

            // a partially written metadata file is not kept
            if (!written) {
                // A partially written metadata file is removed.
                metaDataFile.delete();
            }
        }
    }

    private String buildVideoMetadata(MediaItem item) throws JSONException {
        JSONObject metaData = new JSONObject();

        metaData.put("Title", item.getTitle());
        metaData.put("Description", "RealTimes Story");
        metaData.put("Comment", "Produced by RealNetworks");
        metaData.put("Composer", "realtimes_android");

        return metaData.toString();
    }

    /**
     * Returns false and leaves the work asset and the item unchanged when the copy fails.
     */
    private boolean copyVideoToLibrary(MediaItem item, String workFilename) {
        File savedVideoFile = createStoryFile(
                "option_saved_videos_directory", ".mp4");
        AssetCacheManager mgr = AssetCacheManager.getInstance();
        // Copies from the cached work asset to a new uniquely named ".mp4" in the saved videos
        // folder.
        File stitchedFile = mgr.findAssetFile(workFilename);

        if (!IMPUtil.copyFile(stitchedFile.getAbsolutePath(),
                savedVideoFile.getAbsolutePath())) {
            return false;
        }

        // The cached work asset is deleted only after the copy succeeded, and the item is then
        // pointed at the new file.
        mgr.deleteAsset(workFilename);

        item.setFileName(savedVideoFile.getName());
        item.setAssetUrl(URL.forFile(savedVideoFile));

        return true;
    }

    private void generateThumbnail(MediaItem item, RealTimesGroup group) {
        boolean generateThumbnail = false;
        try {
            Object option = getOption("option_generate_thumbnail");
            // Only a Boolean true enables this; a value of another type makes the cast throw,
            // which the catch turns into false.
            generateThumbnail = option != null ? (Boolean) option : false;
        } catch (Exception e) {
            // Ignore, just use default
        }

        Theme theme = group.getTheme();
        // Without the option or a theme there is nothing to render.
        if (!generateThumbnail || theme == null) {
            return;
        }

        try {
            // Falls back to the item's artwork when the theme has no background; with neither, no
            // thumbnail is made.
            URL bgUrl = theme.getBackgroundUrl();
            if (bgUrl == null) {
                bgUrl = item.getArtworkUrl();
            }
            if (bgUrl == null) {
                return;
            }

            final PrerollImageRenderer renderer = new PrerollImageRenderer(
                    bgUrl,
                    theme.getPresentationTitle(),
                    theme.getPresentationDescription(),
                    theme.getBackgroundColor());
            if (renderer.renderBitmap() != null) {
                File thumbnailFile = createMediaFile(
                        "option_story_media_directory", ".jpg", item);
                URL localURL = renderer.saveTo(thumbnailFile);
                if (localURL != null) {
                    URL oldArtworkUrl = item.getArtworkUrl();
                    // Once the new image is saved, a previous artwork held in a local file is
                    // deleted before the item points at the new one.
                    if (oldArtworkUrl != null && oldArtworkUrl.isFileScheme())
                        new File(oldArtworkUrl.getPath()).delete();
                    item.setArtworkUrl(localURL);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * With folder "/d" and asset file name "clip.mp4", the extension ".json" yields
     * "/d/clip.mp4.json". The option must hold a File, and the asset URL must not be null.
     */
    private File createMediaFile(String optionKey, String fileExtension,
                                 MediaItem item) {
        String assetName = item.getAssetUrl().getFileName();
        File workDirectory = (File) getOption(optionKey);
        StringBuilder sb = new StringBuilder(workDirectory.getAbsolutePath()
                + "/").append(assetName).append(fileExtension);
        return new File(sb.toString());
    }

    /**
     * Appends "_", the Base64 of the story id and the extension to the unique name; for story id
     * "ab" that part is "_YWI=" and then the extension.
     */
    private File createStoryFile(String dirKey, String extension) {
        StringBuilder sb = new StringBuilder(createUniqueName(dirKey, extension));

        if (storyId != null) {
            // NO_WRAP keeps the Base64 text on one line so no newline ends up in the file name.
            String id = Base64.encodeToString(storyId.getBytes(Charset
                    .forName("UTF-8")), Base64.NO_WRAP);
            sb.append('_').append(id);
        }

        sb.append(extension);

        return new File(sb.toString());
    }

    /**
     * The name is "rt_" with the current year, month and day joined by underscores, followed by
     * the index IMPUtil.nextFileIndex returns for that prefix, extension and folder; the extension
     * itself is added by the caller.
     */
    private String createUniqueName(String dirKey, String extension) {
        File savedVideosDir = (File) getOption(dirKey);
        String prefix = DateFormat.format("'rt_'yyyy_MM_dd'_'", new Date())
                .toString();
        String indexString = String.valueOf(IMPUtil.nextFileIndex(prefix,
                extension, savedVideosDir));

        return new File(savedVideosDir, prefix + indexString).getAbsolutePath();
    }

    public String getStoryId() {
        return this.storyId;
    }
}
