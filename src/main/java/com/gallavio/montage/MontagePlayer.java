/*
 * Builds and plays montage stories with the SDK StoryPlayer, hosted by either an Activity or a
 * Fragment behind a UIWrapper. Both public play methods start an AsyncTask. It shows a progress
 * dialog, builds a MediaItem list in the background, validates it, and passes it through
 * StoryFactory to the private play(Story). That method assembles player options, some of them
 * taken from optional app resources. The most recently created player is kept so activity results
 * can be forwarded to it, and its completion handler imports the first saved video. Static helpers
 * decrypt and apply the SDK key and import a story video received through an Intent.
 */
package com.gallavio.montage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;

import androidx.fragment.app.Fragment;

import com.gallavio.analytics.Analytics;
import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Hj128I;
import com.gallavio.client.controller.IMontagePlayer;
import com.gallavio.client.localization.Localization;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.Labels;
import com.gallavio.client.ui.DisplayManager;
import com.gallavio.functional.Optional;
import com.gallavio.montage.factory.IMediaItemListFactory;
import com.gallavio.montage.factory.OfflineMediaItemListFactory;
import com.gallavio.montage.factory.OnlineMediaItemListFactory;
import com.gallavio.montage.factory.StoryFactory;
import com.gallavio.montage.provider.DefaultLocalItemsProvider;
import com.gallavio.montage.provider.DefaultRemoteItemsProvider;
import com.gallavio.montage.ui.ActivityUIWrapper;
import com.gallavio.montage.ui.FragmentUIWrapper;
import com.gallavio.montage.ui.UIWrapper;
import com.gallavio.montage.upload.MediaItemImport;
import com.gallavio.platform.DialogManager;
import com.gallavio.platform.PlatformFactory;
import com.gallavio.security.AES;
import com.gallavio.util.Log;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.RealTimesException;
import com.altarel.realtimes.RealTimesSDK;
import com.altarel.realtimes.SdkOptionsUtil;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.realtimes.StoryPlayerResponse;
import com.altarel.realtimes.StoryUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class MontagePlayer implements IMontagePlayer {

    private static final String LOG_TAG = MontagePlayer.class.getSimpleName();

    //Default soundtrack.
    private static final String REALTIMES_DEFAULT_SOUNDTRACK_ASSET_RESOURCE_NAME = "realtimes_default_soundtrack_asset";
    /**
     * Each name is looked up as a string resource in the app package. A missing resource makes
     * getIdentifier return 0, and the option that depends on it is skipped.
     */
    private static final String REALTIMES_DEFAULT_SOUNDTRACK_COVER_DRAWABLE_RESOURCE_NAME = "realtimes_default_soundtrack_cover_drawable";
    private static final String REALTIMES_DEFAULT_SOUNDTRACK_TITLE_RESOURCE_NAME = "realtimes_default_soundtrack_title";
    private static final String REALTIMES_DEFAULT_SOUNDTRACK_ARTIST_RESOURCE_NAME = "realtimes_default_soundtrack_artist";

    //Video watermark.
    private static final String REALTIMES_WATERMARK_ASSET_RESOURCE_NAME = "realtimes_watermark_asset";
    private static final String REALTIMES_WATERMARK_DRAWABLE_RESOURCE_NAME = "realtimes_watermark_drawable";

    //Video postroll.
    private static final String REALTIMES_POSTROLL_ASSET_RESOURCE_NAME = "realtimes_postroll_asset";

    /**
     * Inclusive bounds on an ad hoc selection: 2 to 100 items are accepted, so 1 item or 101 items
     * are rejected with a message.
     */
    private static final int AD_HOC_MOVIE_MAX_ITEMS_SIZE = 100;
    private static final int AD_HOC_MOVIE_MIN_ITEMS_SIZE = 2;
    private final UIWrapper uiWrapper;
    /**
     * Empty until the first play, then replaced by each new player. onActivityResult reads it.
     */
    private Optional<StoryPlayer> player = Optional.empty();
    /**
     * Passed to playStory. onActivityResult forwards every request code to the player without
     * comparing it with this value.
     */
    private static final int PLAYER_REQUEST_CODE = 1233;


    private MontagePlayer(Activity activity) {
        uiWrapper = new ActivityUIWrapper(activity);
    }

    private MontagePlayer(Fragment fragment) {
        uiWrapper = new FragmentUIWrapper(fragment);
    }

    /**
     * Instances come only from these factories, which pick the UIWrapper that matches the host.
     */
    public static IMontagePlayer from(Activity activity) {
        return new MontagePlayer(activity);
    }

    public static IMontagePlayer from(Fragment fragment) {
        return new MontagePlayer(fragment);
    }

    /**
     * The three Base64 fields of rtsdk are decoded and passed to AES.decrypt, and the returned
     * bytes form the key string. Any exception along the way, including one from SDK
     * initialization, is rethrown as IllegalArgumentException with the cause kept.
     */
    public static void initialize(Context context, Hj128I rtsdk) {
        try {
            String sdkKey = new String(AES.decrypt(
                    Base64.decode(rtsdk.B52, Base64.DEFAULT),
                    Base64.decode(rtsdk.H64, Base64.DEFAULT),
                    Base64.decode(rtsdk.V32, Base64.DEFAULT)
            ));
            RealTimesSDK.initialize(context, sdkKey);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid RT SDK key", e);
        }
    }

    /**
     * Returns true only when the intent carries a shared story video and the import call returns
     * normally. A null item or any Throwable gives false.
     */
    public static boolean handleShareIntent(Intent intent) {
        try {
            MediaItem mediaItem = StoryUtil.getSharedStoryVideo(intent);
            if (mediaItem == null) {
                return false;
            }
            // No UI wrapper is passed here, unlike the import after playback completes.
            new MediaItemImport().handleImport(mediaItem, Optional.empty());
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @Override
    public void play(Label label) {
        new PrepareLabelContentAsyncTask(label).execute();
    }

    @Override
    public boolean playAdHoc(List<Long> itemIds, RefreshablePlugin plugin) {
        // Size is checked before any work starts, so a rejected selection never creates a task.
        if (itemIds.size() > AD_HOC_MOVIE_MAX_ITEMS_SIZE) {
            showTooManyItemsSelectedMessage();
            return false;
        } else if (itemIds.size() < AD_HOC_MOVIE_MIN_ITEMS_SIZE) {
            showTooFewItemsSelectedMessage();
            return false;
        } else {
            new PrepareAdHocContentAsyncTask(itemIds, plugin).execute();
        }
        // Reached only through the else branch that started the task.
        return true;
    }

    private void showTooManyItemsSelectedMessage() {
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        Localization localization = Controller.getInstance().getLocalization();
        // The limit is inserted into the localized text, so the message shows the actual bound.
        String message = localization.getLanguageWithNumber("ad_hoc_movie_too_many_items_selected_toast", AD_HOC_MOVIE_MAX_ITEMS_SIZE);
        displayManager.showMessage(message);
    }

    private void showTooFewItemsSelectedMessage() {
        DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        Localization localization = Controller.getInstance().getLocalization();
        String message = localization.getLanguageWithNumber("ad_hoc_movie_too_few_items_selected_toast", AD_HOC_MOVIE_MIN_ITEMS_SIZE);
        displayManager.showMessage(message);
    }

    private void playNormal(List<MediaItem> cells, String title) {
        play(StoryFactory.createStory(cells, title));
    }

    private void playAdHoc(List<MediaItem> cells, String title) {
        play(StoryFactory.createAdHocStory(cells, title));
    }

    /**
     * Options are rebuilt for each story. Both directory options point at the context cache
     * directory, and the three setup helpers add keys only when their resources exist.
     */
    private void play(Story story) {
        Analytics.monitor.sendEvent(Event.MONTAGE_PLAY);
        final HashMap<String, Object> options = new HashMap<>();
        options.put("option_native_sharing", true);
        options.put("option_saved_videos_directory", getTargetCacheDirectory());
        options.put("option_story_media_directory", getTargetCacheDirectory());
        options.put("option_generate_thumbnail", true);
        options.put("option_exit_story_editor_after_save", true);
        options.put("option_show_toast_after_story_save", false);
        options.put("option_embed_thumbnail", true);
        setupDefaultSoundTrack(options);
        setupPostrollVideo(options);
        setupWatermark(options);

        try {
            // Each story gets a new player and a new completion handler. If createStoryPlayer
            // throws, player keeps its previous value. If playStory throws, player already holds
            // the new instance. Either way the RealTimesException is only logged.
            player = Optional.of(uiWrapper.createStoryPlayer(new PlaybackCompletionHandler()));
            player.get().playStory(story, options, PLAYER_REQUEST_CODE);
        } catch (RealTimesException e) {
            Log.error(LOG_TAG, () -> "Failed to play Story", e);
        }
    }

    /**
     * The cover is resolved in two steps: a string resource whose value is a drawable name, which
     * is then looked up as a drawable id. For example, if that string exists but names no
     * drawable, the second lookup gives 0 and the soundtrack option is skipped, even when the
     * asset, title and artist strings exist.
     */
    private void setupDefaultSoundTrack(HashMap<String, Object> options) {
        Context context = uiWrapper.getContext();
        int defaultSoundTrackAssetResId = context.getResources().getIdentifier(
                REALTIMES_DEFAULT_SOUNDTRACK_ASSET_RESOURCE_NAME, "string", context.getPackageName());
        int defaultSoundTrackCoverDrawableResId = context.getResources().getIdentifier(
                REALTIMES_DEFAULT_SOUNDTRACK_COVER_DRAWABLE_RESOURCE_NAME, "string", context.getPackageName());
        if (defaultSoundTrackCoverDrawableResId > 0) {
            defaultSoundTrackCoverDrawableResId = context.getResources().getIdentifier(
                    context.getString(defaultSoundTrackCoverDrawableResId), "drawable", context.getPackageName());
        } else {
            defaultSoundTrackCoverDrawableResId = 0;
        }
        int defaultSoundTrackTitleResId = context.getResources().getIdentifier(
                REALTIMES_DEFAULT_SOUNDTRACK_TITLE_RESOURCE_NAME, "string", context.getPackageName());
        int defaultSoundTrackArtistResId = context.getResources().getIdentifier(
                REALTIMES_DEFAULT_SOUNDTRACK_ARTIST_RESOURCE_NAME, "string", context.getPackageName());

        // All four ids must be positive. A single missing resource leaves
        // option_default_audio_track unset.
        if ((defaultSoundTrackAssetResId > 0) && (defaultSoundTrackCoverDrawableResId > 0) &&
                (defaultSoundTrackTitleResId > 0) && (defaultSoundTrackArtistResId > 0)) {
            String soundTrackAssetName = context.getString(defaultSoundTrackAssetResId);
            String songTitle = context.getString(defaultSoundTrackTitleResId);
            String songArtist = context.getString(defaultSoundTrackArtistResId);
            Object defaultSoundTrack = SdkOptionsUtil.defaultAudioConfiguration(
                    soundTrackAssetName, defaultSoundTrackCoverDrawableResId, songTitle, songArtist);
            options.put("option_default_audio_track", defaultSoundTrack);
        }
    }

    /**
     * One string resource both enables the postroll and supplies its asset name.
     */
    private void setupPostrollVideo(HashMap<String, Object> options) {
        Context context = uiWrapper.getContext();
        int postrollResId = context.getResources().getIdentifier(
                REALTIMES_POSTROLL_ASSET_RESOURCE_NAME, "string", context.getPackageName());

        if (postrollResId > 0) {
            options.put("option_enable_story_postroll_video", true);
            options.put("option_story_postroll_video_asset_name", context.getString(postrollResId));
        }
    }

    /**
     * Uses the same two-step lookup as the soundtrack cover: the watermark drawable string holds
     * the name of a drawable. Neither watermark option is set unless both the asset string and the
     * resolved drawable exist.
     */
    private void setupWatermark(HashMap<String, Object> options) {
        Context context = uiWrapper.getContext();
        int watermarkAssetResId = context.getResources().getIdentifier(
                REALTIMES_WATERMARK_ASSET_RESOURCE_NAME, "string", context.getPackageName());
        int watermarkDrawableResId = context.getResources().getIdentifier(
                REALTIMES_WATERMARK_DRAWABLE_RESOURCE_NAME, "string", context.getPackageName());
        if (watermarkDrawableResId > 0) {
            watermarkDrawableResId = context.getResources().getIdentifier(
                    context.getString(watermarkDrawableResId), "drawable", context.getPackageName());
        } else {
            watermarkDrawableResId = 0;
        }
        if ((watermarkAssetResId > 0) && (watermarkDrawableResId > 0)) {
            options.put("option_encoded_watermark_asset_name", context.getString(watermarkAssetResId));
            options.put("option_player_watermark_drawable_id", watermarkDrawableResId);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Does nothing before the first play. After that, results go only to the most recently
        // created player.
        player.ifPresent(player -> player.onActivityResult(requestCode, resultCode, data));
    }

    /**
     * The offline factory gets a local and a remote provider over the same plugin. The online
     * factory gets only the remote provider.
     */
    private IMediaItemListFactory createOfflineMediaItemListFactory() {
        return new OfflineMediaItemListFactory(new DefaultLocalItemsProvider(getGalleryPlugin()), new DefaultRemoteItemsProvider(getGalleryPlugin()));
    }

    private IMediaItemListFactory createOnlineMediaItemListFactory() {
        return new OnlineMediaItemListFactory(new DefaultRemoteItemsProvider(getGalleryPlugin()));
    }

    /**
     * Used for both saved videos and story media, so the generated files are written under the app
     * cache.
     */
    private File getTargetCacheDirectory() {
        return uiWrapper.getContext().getCacheDir();
    }

    private RefreshablePlugin getGalleryPlugin() {
        // Looked up again on each call, by the fixed id 2048.
        return Controller.getInstance().getRefreshablePluginManager().getRefreshablePlugin(2048);
    }

    /**
     * Always true; no device or state check is made.
     */
    public static boolean supportsAdHocMontage() {
        return true;
    }

    /**
     * Only the first saved video item is imported, and the UI wrapper is passed along. The success
     * flag and ex are not read, so a null response or an empty list imports nothing.
     */
    private class PlaybackCompletionHandler implements StoryPlayer.PlaybackCompletionHandler {
        @Override
        public void onPlaybackCompleted(Story story, boolean success, StoryPlayerResponse response, Exception ex) {
            if (response != null && response.getSavedStoryVideoItems() != null) {
                List<MediaItem> items = response.getSavedStoryVideoItems();
                if (!items.isEmpty()) {
                    final MediaItem movie = items.get(0);
                    new MediaItemImport().handleImport(movie, Optional.of(uiWrapper));
                }
            }
        }
    }

    /**
     * Shared flow for both content tasks. onPreExecute shows the progress dialog, subclasses build
     * the list in doInBackground, and onPostExecute dismisses the dialog before validateItems
     * decides whether play runs. Localization and the display manager are captured when the task
     * is constructed.
     */
    private abstract class BasePrepareContentAsyncTask extends AsyncTask<Void, Integer, List<MediaItem>> {

        final Localization localization = Controller.getInstance().getLocalization();
        final DisplayManager displayManager = Controller.getInstance().getDisplayManager();
        DialogManager.ProgressDialogHandler dialogHandler;

        @Override
        protected void onPreExecute() {
            DialogManager dialogManager = PlatformFactory.getDialogManager();
            DialogManager.ProgressDialogConfig dialogConfig = new DialogManager.ProgressDialogConfig();
            dialogConfig.message = localization.getLanguage("get_content_preparing_message");
            dialogConfig.delayMillis = 500L;
            dialogHandler = dialogManager.showProgressDialog(uiWrapper.getContext(), dialogConfig);
        }

        @Override
        protected void onPostExecute(List<MediaItem> cells) {
            // dialogHandler was assigned in onPreExecute, which AsyncTask runs before
            // doInBackground and onPostExecute. The dialog is dismissed whether or not validation
            // passes.
            dialogHandler.dismiss();
            if (validateItems(cells)) {
                play(cells);
            }
        }

        protected abstract boolean validateItems(List<MediaItem> cells);

        protected abstract void play(List<MediaItem> cells);

    }

    private class PrepareLabelContentAsyncTask extends BasePrepareContentAsyncTask {

        final Label label;

        public PrepareLabelContentAsyncTask(Label label) {
            this.label = label;
        }

        @Override
        protected List<MediaItem> doInBackground(Void... voids) {
            // Only an origin equal to the SHARED string uses the online factory. Any other origin,
            // including null, goes through the offline factory.
            if (Labels.Origin.SHARED.toString().equals(label.getOrigin())) {
                return createOnlineMediaItemListFactory().create(label);
            } else {
                return createOfflineMediaItemListFactory().create(label);
            }
        }

        protected void play(List<MediaItem> cells) {
            // The label's name becomes the story title.
            playNormal(cells, label.getName());
        }

        protected boolean validateItems(List<MediaItem> cells) {
            // A null or empty list shows a failure message and skips playback.
            if (cells == null || cells.isEmpty()) {
                String message = localization.getLanguage("get_content_preparing_failed_message");
                displayManager.showMessage(message);
                return false;
            }
            return true;
        }

    }

    private class PrepareAdHocContentAsyncTask extends BasePrepareContentAsyncTask {

        final List<Long> itemsIds;
        final RefreshablePlugin refreshablePlugin;

        public PrepareAdHocContentAsyncTask(List<Long> itemIds, RefreshablePlugin refreshablePlugin) {
            this.itemsIds = itemIds;
            this.refreshablePlugin = refreshablePlugin;
        }

        @Override
        protected List<MediaItem> doInBackground(Void... voids) {
            // The remote provider still uses the plugin from getGalleryPlugin, while the caller's
            // plugin is passed to create.
            return createOnlineMediaItemListFactory().create(itemsIds, refreshablePlugin);
        }

        protected void play(List<MediaItem> cells) {
            // Ad hoc stories always get the localized default title.
            playAdHoc(cells, localization.getLanguage("ad_hoc_movie_title_default"));
        }

        protected boolean validateItems(List<MediaItem> cells) {
            // Every selected id must yield an item. For example, 5 ids that produce 4 items fail
            // and show the still-uploading message, and a null list fails the same way.
            if (cells != null && cells.size() == itemsIds.size() ) {
                return true;
            } else {
                String message = localization.getLanguage("common_the_items_you_selected_are_still_uploading_try_again_later");
                displayManager.showMessage(message);
                return false;
            }
        }

    }

}
