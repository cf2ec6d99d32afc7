package com.altarel.realtimes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.altarel.IMP.ui.application.MinimumPermissionsValidationActivity;
import com.altarel.realtimes.sdksupport.SdkConstants;
import com.altarel.realtimes.sdksupport.SdkUtils;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.util.IMPUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used for playing stories with the RealTimes Player.
 */
public class StoryPlayer {

    /**
     * Empty, so this list names no option key as mandatory.
     */
    public final static String[] MANDATORY_OPTIONS = {};

    public final static String STORY_EDIT_SCENES_INTENT_ACTION = "com.altarel.sdk.STORY_EDIT_SCENES_INTENT_ACTION";

    public final static String STORY_EDIT_SCENES_INTENT_ACTION_RESULT = "com.altarel.sdk.story_edit_scenes_action_result";


    /**
     * Defines a callback interface for player initiated intents.
     */
    public interface PlaybackCompletionHandler {

        /**
         * Invoked when playback is over.
         *
         * @param story                 The story that was updated by the player.
         * @param storyWasModified      Indicates whether the story was modified.
         * @param storyPlayerResponse   The result of playing the story.
         * @param exception             The exception thrown, if any.
         */

        void onPlaybackCompleted(Story story,
                                 boolean storyWasModified,
                                 StoryPlayerResponse storyPlayerResponse,
                                 Exception exception);
    }

    /**
     * Constants.
     */

    /**
     * Optional: The email address of the subscriber.
     */
    public final static String OPTION_SUBSCRIBER_EMAIL = "option_subscriber_email";

    /**
     * Optional: The user-id of the subscriber.
     */
    public final static String OPTION_SUBSCRIBER_ID = "option_subscriber_id";

    /**
     * Optional: Account persistent id for the signed in account.
     */
    public final static String OPTION_ACCOUNT_PERSISTENT_ID = "option_account_persistent_id";

    /**
     * Optional: A directory on the device or external storage to store story media in.
     */
    public final static String OPTION_STORY_MEDIA_DIRECTORY = "option_story_media_directory";

    /**
     * Optional: A directory on the device or external storage to save RealTimes videos in.
     */
    public final static String OPTION_SAVED_VIDEOS_DIRECTORY = "option_saved_videos_directory";

    /**
     * Optional: The full filename of the local share media file.
     */
    public final static String OPTION_SHARED_STORY_FILENAME_REALTIMES = "option_shared_story_filename_realtimes";

    /**
     * Optional: An integer ID of a drawable resource that represents the watermark in the story player.
     */
    public final static String OPTION_STORY_WATERMARK_DRAWABLE_ID
            = "option_player_watermark_drawable_id";

    /**
     * Optional: An integer ID of a layout resource used to draw the watermark in the story player.
     */
    public static final String OPTION_STORY_WATERMARK_LAYOUT_ID
            = "option_player_watermark_layout_id";

    /**
     * Optional: A {@link StoryPlayer.StoryWatermarkPosition} specifying the location the watermark
     * will be drawn in the story player view.
     */
    public static final String OPTION_STORY_WATERMARK_POSITION =
            "option_player_watermark_position";

    /**
     * Optional: Enables native sharing.
     */
    public final static String OPTION_NATIVE_SHARING = "option_native_sharing";

    /**
     * Optional: A {@link String} specifying the name of the watermark asset used when
     * generating videos from within the story player.
     */
    public static final String OPTION_STORY_ENCODE_WATERMARK_ASSET_NAME =
            "option_encoded_watermark_asset_name";


    /**
     * Optional: Name of audio track to use as default.
     */
    public static final String OPTION_DEFAULT_AUDIO_TRACK =
            "option_default_audio_track";


    /**
     * Optional: Play story mode.
     */
    public static final String OPTION_STORY_AUTO_PLAY_MODE =
            "option_story_auto_play_mode";


    /**
     * Optional: Enables the story postroll video.
     */
    public static final String OPTION_ENABLE_STORY_POSTROLL_VIDEO =
            "option_enable_story_postroll_video";

    /**
     * Exit the story editor when save operation is complete.
     */
    public static final String OPTION_EXIT_STORY_EDITOR_AFTER_SAVE =
            "option_exit_story_editor_after_save";

    /**
     * Intent to be returned to the caller.
     */
    public static final String OPTION_RETURN_INTENT =
            "option_return_intent";

    /**
     * Controls the generation of video thumbnails.
     */
    public static final String OPTION_GENERATE_THUMBNAIL_FOR_VIDEO =
            "option_generate_thumbnail";

    /**
     * Enable embedding the video thumbnail in the video.
     */
    public static final String OPTION_STORY_EMBED_THUMBNAIL_IN_VIDEO =
            "option_embed_thumbnail";

    /**
     * Show toast message after a story has been saved.
     */
    public static final String OPTION_SHOW_TOAST_AFTER_STORY_SAVE =
            "option_show_toast_after_story_save";

    /**
     * Collage Sticker Groups
     */
    public static final String OPTION_COLLAGE_STICKER_GROUPS =
            "option_collage_sticker_groups";

    /**
     * Postroll Video asset name
     */
    public static final String OPTION_STORY_POSTROLL_VIDEO_ASSET_NAME =
            "option_story_postroll_video_asset_name";


    /**
     * Extras key for the edited story.
     */
    public final static String EXTRAS_KEY_EDITED_STORY = "extras_key_edited_story";

    /**
     * Returns the player version.
     */
    public String getPlayerVersion(){
        // This is the player version, separate from VersionInfo.SDK_VERSION, which is what
        // playStory logs and passes to the player.
        return "3.0.7";
    }

    /**
     * Enumeration specifying the watermark position in the story player view.
     */
    public enum StoryWatermarkPosition {
        /**
         * Values travel to the player through the options bundle as Serializable enums, which Java
         * serializes by name, so renaming a constant changes what the player receives.
         */
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        BOTTOM_CENTER,
        TOP_CENTER,
    }


    /**
     * Static Methods
     */

    /**
     * Checks if the RealTimes Player is installed on the device.
     *
     * @param context The context to get the package manager from.
     * @return <code>true</code>, if the RealTimes Player is installed;<code>false</code> otherwise.
     */

    static public boolean isPlayerInstalled(Context context) {

        // A null context reports the player as not installed rather than throwing.
        if (context != null) {
            try {
                // Flags 0 are enough because only presence matters. An absent package throws
                // NameNotFoundException, which falls through to false.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.altarel.RealPlayerCloud", 0);
                return packageInfo != null;

            } catch (PackageManager.NameNotFoundException nnfe) { }
        }

        return false;
    }


    /**
     * Private members.
     */

    private PlaybackCompletionHandler completionHandler;

    private Context context;

    private Fragment fragment;

    /**
     * Compared with the incoming request code in onActivityResult, and reset to 0 once that result
     * is handled.
     */
    private int requestCode;

    private Story story;

    /**
     * Set before the player is launched and cleared in onActivityResult or if the launch fails. While it is true,
     * playStory throws IllegalStateException.
     */
    private boolean playing;


    /**
     * Constructors.
     */

    /**
     * Constructor for use with context of specific activity.
     *
     * @param activity          The activity context to be used with this story player.
     * @param completionHandler The handler to be notified upon completion.
     */
    public StoryPlayer(Activity activity, PlaybackCompletionHandler completionHandler) {
        // When no fragment is set, launchPlayer casts this context back to Activity to start the
        // player.
        this.context = activity;
        this.completionHandler = completionHandler;
    }

    /**
     * Constructor for use with context of specific activity.
     *
     * @param activity The activity context to be used with this story player.
     * @param completionHandler The handler to be notified upon completion.
     */
    @Deprecated
    public StoryPlayer(Activity activity, String unused, PlaybackCompletionHandler completionHandler) {
        this(activity, completionHandler);
    }

    /**
     * Constructor for use with context of specific fragment.
     *
     * @param fragment The fragment context to be used with this story player manager.
     * @param completionHandler The handler to be notified upon completion.
     */

    @Deprecated
    public StoryPlayer(Fragment fragment, PlaybackCompletionHandler completionHandler) {
        // getContext() is null while the fragment is not attached.
        context = fragment.getContext();
        this.completionHandler = completionHandler;
        this.fragment = fragment;
    }


    /**
     * Public Methods
     */

    /**
     * Checks if the RealTimes Player is installed on the device.
     *
     * @return <code>true</code>, if the RealTimes Player is installed;<code>false</code> otherwise.
     */

    public boolean isPlayerInstalled() {
        if (context != null) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.altarel.RealPlayerCloud", 0);
                return packageInfo != null;

            } catch (PackageManager.NameNotFoundException nnfe) { }
        }
        return false;
      }


    /**
     * Play story in story player.
     * <p></p>
     * @param story The story that will be edited in the player.
     * @param options  {@link Map} of {@link String} key {@link Object} items specifying the player options.
     * @param requestCode An (arbitrary) request code to associate with the request so it can be matched
     *                    when the result is delivered.
     */
    public void playStory(Story story, Map<String, Object> options, int requestCode) throws RealTimesException {

        // The API key is checked before any state changes.
        RealTimesSDK.verifyApiKey();

        // onActivityResult clears the handler after every handled result, so a second playStory on
        // the same instance fails here.
        if (completionHandler == null) {
            throw new RealTimesException("Playback completion handler must be set prior to calling playStory()");
        }

        validatePlayRequest(story, options);

        // The intent is built before state is recorded. An option value of the wrong type throws
        // ClassCastException while the player is still not playing.
        Intent intent = buildPlayIntent(story, options);

        // State is recorded before launching because launchPlayer reads this.requestCode, and
        // onActivityResult matches against it.
        playing = true;
        this.requestCode = requestCode;
        this.story = story;

        Log.d("RTSDK-Player", "SDK Version: " + VersionInfo.SDK_VERSION);
        Log.d("RTSDK-Player", "playing story: " + story.toString());

        try {
            launchPlayer(intent);
        } catch (RealTimesException e) {
            playing = false;
            this.requestCode = 0;
            throw e;
        }
    }


    /**
     * Processes the player's result.
     * <p>
     * Update the field {@link Story#getStoryScenes} and {@link Story#isTitleAutoDateBased} with a
     * copy of the story passed in the result intent. The caller can check the operation's result
     * with the boolean flag present in the intent's extras, {@code StoryModifiedWithinRTPlayer},
     * which indicates whether the story was modified.
     *
     * @param requestCode passed in when the call to start the player was made.
     * @param resultCode from the player.
     * @param data the result collections from other activity's intent
     * @return {@code true} if the result was processed; {@code false} otherwise.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        Exception exception = null;
        StoryPlayerResponse playerResponse = null;
        boolean storyWasModified = false;

        // Results for other request codes, or results arriving while nothing is playing, are left
        // to the caller and return false.
        if (playing && this.requestCode == requestCode) {

            // Any result other than RESULT_OK, including RESULT_CANCELED, becomes an exception.
            // Its message is looked up by result code, with a generic message as fallback.
            if (resultCode != Activity.RESULT_OK) {
                String errorMessage = SdkConstants.errorMessages.get(resultCode);
                if (errorMessage == null) {
                    errorMessage = "RealTimes player returned unknown error";
                }
                exception = new RealTimesException(errorMessage);
            }

            try {
                // The response is built only on success. A null intent or a bad extra throws here,
                // and that exception is reported instead.
                playerResponse = exception == null ? new StoryPlayerResponse(data) : null;

            } catch (Exception e) {
                exception = e;
            }

            if (exception == null) {
                try {
                    // If merging the returned story fails, the response is dropped. The handler
                    // therefore always gets exactly one of response and exception as non-null.
                    applyReturnedStory(data);
                } catch (Exception e) {
                    exception = e;
                    playerResponse = null;
                }
            }

            try {
                if (data != null) {
                    // The modified flag is read whenever data is present, even when an exception
                    // is being reported.
                    storyWasModified = data.getBooleanExtra("StoryModifiedWithinRTPlayer", false);
                }

                // Notify completion handler
                completionHandler.onPlaybackCompleted(story, storyWasModified, playerResponse, exception);
            } finally {
                // Runs even if the handler throws. The player stops playing, and the cleared
                // handler means this instance cannot start another playback.
                completionHandler = null;
                this.requestCode = 0;
                playing = false;
            }
            return true;
        }
        return false;
    }


    /**
     * Private Methods
     */

    /**
     * Validates the play story request parameters.
     * <p>
     * @param story The story that will be played in the player.
     * @param options  {@link Map} of {@link String} key {@link Object} items specifying the player options.

     * @throws IllegalArgumentException in case any of the request parameters is invalid.
     * @throws IllegalStateException if the call is made while already playing a story.
     */
    private void validatePlayRequest(Story story, Map<String, Object> options) throws RealTimesException
    {
        if (story == null) {
            throw new IllegalArgumentException("Story can not be null");
        }
        if (playing) {
            throw new IllegalStateException("Already playing");
        }

        // Check mandatory options
        SdkUtils.checkMandatoryOptions(options);
    }

    /**
     * Constructs the intent to be used in the call to start the player.
     *
     * @param story
     * @param options  {@link Map} of {@link String} key {@link Object} items specifying the player options.
     * @return The constructed intent
     */

    private Intent buildPlayIntent(Story story, Map<String, Object> options) throws RealTimesException {

        // The target is the permission gate, which starts the editor with this intent. The action
        // and data URI are only part of what the editor receives.
        if (this.context == null && fragment != null) {
            this.context = fragment.getContext();
        }
        Intent intent = new Intent(this.context, MinimumPermissionsValidationActivity.class);
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(Uri.parse("realtimes://play/from_sdk"));

        // Add the story to the intent
        intent.putExtra("Story", story.toStoryProxy());

        // Get the SDK version to pass to the player
        intent.putExtra("SDK_VERSION", VersionInfo.SDK_VERSION);

        // Mode indicating direct SDK invocation
        intent.putExtra("SDK_STANDALONE", true);

        // What shared directories have been set?
        boolean setSavedVideosDir = options.containsKey(OPTION_SAVED_VIDEOS_DIRECTORY);
        // Presence is checked on the caller's own keys before defaults are added. A supplied key,
        // even with a null value, suppresses the default directory.
        boolean setStoryMediaDir = options.containsKey(OPTION_STORY_MEDIA_DIRECTORY);

        Bundle optionsBundle = new Bundle();
        Map<String, Object> sharedDirOptions;

        // Process input options, saving them into a bundle for the intent
        for (String key : options.keySet()) {

            // OPTION_RETURN_INTENT must be Parcelable. Every other value must be Serializable, or
            // the cast throws ClassCastException.
            if (key.equals(OPTION_RETURN_INTENT)) {
                optionsBundle.putParcelable(key, (Parcelable) options.get(key));
            } else {
                optionsBundle.putSerializable(key, (Serializable) options.get(key));
            }
        }

        // Add default folders if none specified

        if (!setSavedVideosDir) {
            // The bundle value is read back from the map after prepareSharedDirectory, so any
            // change that call makes to the entry is what the player gets. Here it is passed
            // false; for the media directory below it is passed true.
            sharedDirOptions = new HashMap<String, Object>();
            sharedDirOptions.put(OPTION_SAVED_VIDEOS_DIRECTORY,
                    IMPUtil.getDownloadsSubdir("rtsdk/saved_stories"));
            SdkUtils.prepareSharedDirectory(sharedDirOptions, OPTION_SAVED_VIDEOS_DIRECTORY, false);
            optionsBundle.putSerializable(OPTION_SAVED_VIDEOS_DIRECTORY,
                    (Serializable) sharedDirOptions.get(OPTION_SAVED_VIDEOS_DIRECTORY));
        }

        if (!setStoryMediaDir) {
            sharedDirOptions = new HashMap<String, Object>();
            sharedDirOptions.put(OPTION_STORY_MEDIA_DIRECTORY,
                    IMPUtil.getDownloadsSubdir("rtsdk/story_media"));
            SdkUtils.prepareSharedDirectory(sharedDirOptions, OPTION_STORY_MEDIA_DIRECTORY, true);
            optionsBundle.putSerializable(OPTION_STORY_MEDIA_DIRECTORY,
                    (Serializable) sharedDirOptions.get(OPTION_STORY_MEDIA_DIRECTORY));
        }

        // Assign the options as a bundled extra to the intent
        intent.putExtra("optionsBundle", optionsBundle);

        return intent;
    }

    /**
     * Starts the player activity with the inputted intent.
     *
     * @param intent
     */
    private void launchPlayer(Intent intent) throws RealTimesException {

        try {
            // When a fragment is set it takes priority, so the result is delivered to the
            // fragment's onActivityResult. Any Throwable is wrapped with its cause kept.
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);

            } else {
                ((Activity) context).startActivityForResult(intent, requestCode);
            }

        } catch (Throwable e1) {
            RealTimesException rtse = new RealTimesException("Failed to start player");
            rtse.initCause(e1);
            throw rtse;
        }
    }

    /**
     * Updates the current story contents with the story returned by the player.
     *
     * @param data result intent from player activity
     */
    private void applyReturnedStory(Intent data) throws RealTimesException {

        // Without extras the current story is left untouched.
        if (data != null && data.getExtras() != null) {

            StoryProxy storyProxy = (StoryProxy) data.getExtras().getSerializable("LastPlayedStory");
            Story storyResult = Story.fromStoryProxy(storyProxy);

            // When a current story exists, its scenes, title and theme are copied into the same
            // object, so the caller's reference stays current.
            if (story == null) {
                story = storyResult;

            } else {

                story.replaceStoryScenes(storyResult.getStoryScenes());

                String newTitle = storyResult.getTitle();
                // The auto-date flag survives only when the title is unchanged. A new or null
                // title is stored as not auto-date based.
                boolean isAutoDate = (newTitle != null && newTitle.equals(story.getTitle()))
                        ? story.isTitleAutoDateBased() : false;
                story.setTitle(newTitle, isAutoDate);
            }
            // A null returned theme keeps the current theme.
            Theme storyTheme = storyResult.getTheme();
            if (storyTheme != null)
                story.setTheme(storyTheme);
        }
    }

    /**
     * Gets an estimated duration for the story.
     *
     * @param scenes The scenes of the story.
     * @return The estimated duration for the story.
     */
    public static long getDurationEstimate(List<Scene> scenes) {
        // Null or empty input gives 0, and unselected scenes add nothing. For example, selected
        // scenes of 4000 and 5000 ms give 6500 + 3000 + 4000 = 13500 ms.
        long duration = 0;

        if (scenes != null && !scenes.isEmpty()) {
            final long BASE_DURATION_MS = 6500;
            final long TRANSITION_DURATION_MS = 1000;

            duration = BASE_DURATION_MS;
            for (Scene scene : scenes) {
                if (scene.isSelected()) {
                    duration += scene.getDuration() - TRANSITION_DURATION_MS;
                }
            }
        }

        return duration;
    }

}
