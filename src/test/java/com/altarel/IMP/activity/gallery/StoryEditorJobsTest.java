package com.altarel.IMP.activity.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.configuration.DefaultConfig;
import com.altarel.IMP.featuredtracks.FeaturedTracksActivity;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.realtimes.RealTimesMediaItems;
import com.altarel.IMP.ui.view.mediatiles.SceneTileView;
import com.altarel.IMP.ui.viewcontroller.AlertViewController;
import com.altarel.IMP.ui.viewcontroller.RealTimesContentFilterViewController;
import com.altarel.IMP.ui.viewcontroller.SaveAsStoryDialog;
import android.widget.EditText;
import org.robolectric.shadows.ShadowActivity;

import androidx.recyclerview.widget.RecyclerView;
import android.widget.TextView;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.engine.CompositionEncoder;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.ui.view.PopoverWindow;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.application.StoryEditorActivity;
import com.altarel.RealTimesSDK.R;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.realtimes.StoryType;
import com.altarel.mp4meta.Mp4MetadataWriter;
import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.boxes.apple.AppleCoverBox;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.standin.FeaturedTracksServer;
import com.altarel.standin.MediaStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The story editor's jobs, run from StoryEditorActivity started with the intent
 * StoryPlayer.buildPlayIntent makes, on a story of photos and a video written by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class StoryEditorJobsTest {
    /**
     * Root for every file the test writes; all photo, video and track paths are relative to it.
     */
    private File dir;
    /**
     * The activity under test. tearDown closes it unless a test has set it to null after handling
     * the activity itself.
     */
    private ActivityController<StoryEditorActivity> controller;
    private FeaturedTracksServer server;
    /**
     * The real data directory, saved here so tearDown can put Environment's static field back.
     */
    private File dataPartition;

    @Before
    public void setUp() throws IOException {
        // Grants the storage and audio permissions the editor checks; the refusal tests later deny
        // READ_EXTERNAL_STORAGE to make it quit.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "story-media");
        dir.mkdirs();
        // what the host does (RealTimesSDK.initialize), and a data partition with free space
        ApplicationHolder.getInstance().setApplication(RuntimeEnvironment.getApplication());
        dataPartition = Environment.getDataDirectory();
        // Environment's static data directory is swapped for the app's own data directory, so
        // free-space checks read an existing directory; refusesToStartOnLowStorage points it at a
        // missing one instead.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", RuntimeEnvironment.getApplication().getDataDir());
        // the render loop's frames come with the clock, as on a device
        ShadowChoreographer.setPaused(true);
        // With the choreographer paused, frames fire only as the looper clock moves, one per 16
        // ms, so idleFor and idleInFrames decide how many frames run.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // the featured tracks (track 4 is the default story music) from a stand-in server
        File tracks = new File(dir, "tracks/Quiet Band/Ambient");
        tracks.mkdirs();
        // Each of the four tracks gets the silent asset as its audio and a 64 by 64 green JPEG
        // beside it; the MediaItem that photo returns is not used here.
        for (String title : new String[] {"Dawn", "Drift", "Harbour", "Tide"}) {
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("no_audio.m4a")) {
                Files.copy(in, new File(tracks, title + ".m4a").toPath());
            }
            photo("tracks/Quiet Band/Ambient/" + title + ".jpg", 64, 64, 0xFF4CAF50, 0);
        }
        // getUrl on this server feeds both the app config and the remote photo URLs in
        // downloadsAStoryOfRemotePhotosAndReportsAMissingOne.
        server = new FeaturedTracksServer(new File(dir, "tracks"), 0);
        AppConfig.setValue("featured_tracks_server_url", server.getUrl());
    }

    @After
    public void tearDown() {
        // Null when a test has already handled its own activity.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        // Without this, Environment's data directory would stay pointed at this test's choice for
        // later tests.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", dataPartition);
    }

    /**
     * Writes a solid-colour JPEG of the given size under dir at quality 90 and returns a PHOTO
     * item for it, with a file URL asset URI whose host is localhost and a creation date of the
     * given epoch milliseconds.
     */
    private MediaItem photo(String name, int width, int height, int color, long date) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        MediaItem item = new MediaItem(MediaType.PHOTO, name);
        item.setAssetUri(Uri.parse("file://localhost" + file.getAbsolutePath()));
        item.setCreationDate(new Date(date));
        return item;
    }

    /**
     * Writes an mp4 of the given length with CompositionEncoder, then registers its duration and a
     * 1280 by 720 frame size with the retriever shadow, since under Robolectric
     * MediaMetadataRetriever reports only values added this way.
     */
    private MediaItem video(String name, long durationMs, long date) throws IOException {
        File file = new File(dir, name);
        CompositionEncoder.writeMp4(file, durationMs, name);
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, Long.toString(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280");
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720");
        MediaItem item = new MediaItem(MediaType.VIDEO, name);
        item.setAssetUri(Uri.parse("file://localhost" + file.getAbsolutePath()));
        item.setCreationDate(new Date(date));
        // The item carries the same duration the retriever reports, so both sources agree.
        item.setDuration(durationMs);
        return item;
    }

    private Story story() throws IOException {
        return story(StoryType.AD_HOC);
    }

    /**
     * Four items a minute apart from a fixed epoch-millisecond base: a landscape, a portrait, a
     * 6000 ms video and another landscape; editsTheScenes relies on this count of four.
     */
    private Story story(StoryType type) throws IOException {
        long day = 1700000000000L;
        List<MediaItem> items = new ArrayList<>();
        items.add(photo("beach.jpg", 800, 600, 0xFF2196F3, day));
        items.add(photo("dunes.jpg", 600, 800, 0xFFFFC107, day + 60000));
        items.add(video("waves.mp4", 6000, day + 120000));
        items.add(photo("sunset.jpg", 800, 600, 0xFFE91E63, day + 180000));
        return new Story(type, items, "Seaside");
    }

    /** The intent StoryPlayer.playStory starts the player with (it is behind the key check). */
    private Intent playIntent(Story story, Map<String, Object> options) throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Method build = StoryPlayer.class.getDeclaredMethod("buildPlayIntent", Story.class, Map.class);
        build.setAccessible(true);
        Intent intent = (Intent) build.invoke(new StoryPlayer(host, null), story, options);
        // The component is set explicitly so Robolectric builds StoryEditorActivity from this
        // intent.
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), StoryEditorActivity.class));
        return intent;
    }

    /**
     * Polls until the condition holds; each round fails if 120 s of wall-clock time have passed,
     * otherwise runs 50 ms of main looper time and then calls SystemClock.sleep(5).
     */
    private void waitFor(BooleanSupplier condition) {
        // The deadline uses System.currentTimeMillis, so advancing the looper's clock does not
        // move it.
        long end = System.currentTimeMillis() + 120000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            SystemClock.sleep(5);
        }
    }

    /**
     * Reads a declared field of type whatever its access; pass null as owner for a static field,
     * as openEditor does for sInstance.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Starts the editor on the story and gives it its surface, as the window does. */
    private StoryEditor openEditor(Map<String, Object> options) throws Exception {
        // Uses a fresh copy of the default four-item story.
        return openEditor(story(), options);
    }

    /**
     * Builds the activity through setup, which runs create, start and resume, then waits for the
     * player surface to appear.
     */
    private StoryEditor openEditor(Story story, Map<String, Object> options) throws Exception {
        controller = Robolectric.buildActivity(StoryEditorActivity.class, playIntent(story, options)).setup();
        waitFor(() -> controller.get().findViewById(R.id.player_surface) != null);
        RealTimesSurfaceView surface = controller.get().findViewById(R.id.player_surface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Calls surfaceCreated and then surfaceChanged at 1280 by 720 on each callback; the list
        // is copied first, since a callback may change the holder's list while this loop runs.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 1280, 720);
        }
        // The editor is reached through GalleryViewController's static sInstance and its
        // mPresenterPage field, so this depends on those private names.
        Object gallery = field(null, GalleryViewController.class, "sInstance");
        return (StoryEditor) field(gallery, GalleryViewController.class, "mPresenterPage");
    }

    private StoryEditorControlsView controls() {
        return controller.get().findViewById(R.id.story_controls_view);
    }

    /**
     * Waits until the activity is finishing, asserts the result code it set and returns its result
     * intent.
     */
    private Intent finishedWith(int resultCode) {
        waitFor(() -> controller.get().isFinishing());
        assertEquals(resultCode, shadowOf(controller.get()).getResultCode());
        return shadowOf(controller.get()).getResultIntent();
    }

    @Test
    public void playsTheStory() throws Exception {
        Map<String, Object> options = new HashMap<>();
        options.put(StoryPlayer.OPTION_STORY_AUTO_PLAY_MODE, true);
        // Unlike playingEditor, this leaves the coach mark preference alone, so the first-run
        // coach mark appears.
        StoryEditor editor = openEditor(options);

        // the first run's coach mark holds the playback until it is dismissed
        waitFor(() -> !PopoverWindow.getAttachedContainers().isEmpty());
        PopoverWindow.getAttachedContainers().iterator().next().findViewById(R.id.coach_mark_popup_btn_dismiss).performClick();
        waitFor(() -> controls().getPlaybackState() == StoryEditor.PlaybackState.PLAYING);
        // The duration is read once playback runs and is reused for the seek below.
        long duration = editor.getDuration();
        assertTrue(duration > 0);

        // a double tap on the picture switches between fit and fill
        editor.surfaceViewOnDoubleTap(null);
        // The assertion holds only if the editor started in fit mode, so one double tap switches
        // it to fill.
        assertEquals(PhotoExtractor.Scaling.aspectFill, field(editor, StoryEditor.class, "mScaleMode"));

        // pause and seek from the controls, then play on to the end
        controller.get().findViewById(R.id.pause_button).performClick();
        waitFor(() -> controls().getPlaybackState() == StoryEditor.PlaybackState.PAUSED);
        // The seek is wrapped in the editor's preprocess and postprocess hooks; for a duration of
        // 22000 it seeks to 11000.
        editor.onDoSeekPreprocess();
        editor.onDoSeekPostprocess((int) (duration / 2));
        // Runs the posted work so getCurrentPosition reflects the seek.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(duration / 2, editor.getCurrentPosition());
        controller.get().findViewById(R.id.play_button).performClick();
        waitFor(() -> controls().getPlaybackState() == StoryEditor.PlaybackState.PLAYING);
        // Once paused, playback runs on to the end, where the editor stops and shows the post-roll
        // frame.
        waitFor(() -> controls().getPlaybackState() == StoryEditor.PlaybackState.STOPPED);
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.postroll_frame).getVisibility());
    }

    private StoryEditor playingEditor() throws Exception {
        return playingEditor(story(), new HashMap<>());
    }

    /**
     * Sets the preference that skips the coach mark, so these tests reach PLAYING without
     * dismissing it; it also writes auto play into the caller's options map, changing that map.
     */
    private StoryEditor playingEditor(Story story, Map<String, Object> options) throws Exception {
        AppConfig.putBoolean(StoryEditor.SHOULD_SKIP_RT_CREATOR_COACHMARK_POPUP_PREF_KEY, true);
        options.put(StoryPlayer.OPTION_STORY_AUTO_PLAY_MODE, true);
        StoryEditor editor = openEditor(story, options);
        waitFor(() -> controls().getPlaybackState() == StoryEditor.PlaybackState.PLAYING);
        return editor;
    }

    @Test
    public void downloadsAStoryOfRemotePhotosAndReportsAMissingOne() throws Exception {
        // the downloads decode the photos on their own threads: Robolectric's native graphics are set up by a first decode here
        BitmapFactory.decodeFile(new File(dir, "tracks/Quiet Band/Ambient/Dawn.jpg").getPath());
        List<MediaItem> items = new ArrayList<>();
        for (String path : new String[] {"/tracks/1/image", "/tracks/9/image", "/tracks/2/image", "/tracks/3/image"}) {
            // as a shared label hands the SDK its items: http URLs
            MediaItem item = new MediaItem(MediaType.PHOTO, server.getUrl() + path);
            // Both the item name and its asset URI are the full http URL, so the editor must
            // download each photo rather than read a file.
            item.setAssetUri(Uri.parse(server.getUrl() + path));
            // Creation dates a minute apart by list position, 0, 60000, 120000 and 180000 ms after
            // the base, since size grows by one each round.
            item.setCreationDate(new Date(1700000000000L + items.size() * 60000));
            items.add(item);
        }
        AppConfig.putBoolean(StoryEditor.SHOULD_SKIP_RT_CREATOR_COACHMARK_POPUP_PREF_KEY, true);
        Map<String, Object> options = new HashMap<>();
        options.put(StoryPlayer.OPTION_STORY_AUTO_PLAY_MODE, true);
        // Opens the editor directly rather than through playingEditor, because playback waits for
        // the missing-photo dialog.
        StoryEditor editor = openEditor(new Story(StoryType.AD_HOC, items, "Shared"), options);

        // the missing photo: the story is incomplete, and plays with the photos that came
        waitFor(() -> dialogView() != null && dialogView().findViewById(R.id.positive) != null);
        // The dialog's positive button reads Play, the choice that goes on with the photos that
        // did download.
        assertEquals(controller.get().getString(R.string.action_play), ((TextView) dialogView().findViewById(R.id.positive)).getText().toString());
        dialogView().findViewById(R.id.positive).performClick();
        waitFor(() -> controls().getPlaybackState() == StoryEditor.PlaybackState.PLAYING);
        // A positive duration shows the photos that came make up a playable story.
        assertTrue(editor.getDuration() > 0);
    }

    @Test
    public void changesTheFilterAndTransitionFromTheEffectsPanel() throws Exception {
        StoryEditor editor = playingEditor();
        // Saved so the wait below can tell when the filter has changed.
        RealTimesFilter before = editor.getTheme().getFilterType();
        controller.get().findViewById(R.id.rt_config_button).performClick();
        RecyclerView filters = controller.get().findViewById(R.id.filters_list);
        // Waits until the list shows more than two items so index 2 exists; the next wait times
        // out unless the filter at index 2 differs from the current one.
        waitFor(() -> filters.getChildCount() > 2);
        filters.getChildAt(2).performClick();
        waitFor(() -> editor.getTheme().getFilterType() != before);
        // Waits for playback to resume before the panel is opened again.
        waitFor(() -> controls().getPlaybackState() == StoryEditor.PlaybackState.PLAYING);

        // a filter closes the panel; it opens again for a transition
        RealTimesTransition transition = editor.getTheme().getRealTransitionType();
        controller.get().findViewById(R.id.rt_config_button).performClick();
        // Switches the reopened panel from filters to its transitions list.
        controller.get().findViewById(R.id.transitions_button).performClick();
        RecyclerView transitions = controller.get().findViewById(R.id.transitions_list);
        waitFor(() -> transitions.getChildCount() > 2);
        transitions.getChildAt(2).performClick();
        // As with the filter, the transition at index 2 must differ from the current one for this
        // wait to end.
        waitFor(() -> editor.getTheme().getRealTransitionType() != transition);
        waitFor(() -> controls().getPlaybackState() == StoryEditor.PlaybackState.PLAYING);
    }

    @Test
    public void opensTheMusicPanelTappedWhileTheEffectsPanelCloses() throws Exception {
        playingEditor();
        View effects = controller.get().findViewById(R.id.rt_config_button);
        effects.performClick();
        // 500 ms of frames lets the panel's opening animation finish before the second tap.
        idleInFrames(500);
        // a second tap closes the panel; Music, tapped while it closes, opens its panel
        effects.performClick();
        // Only 50 ms, so the closing animation is still running when Music is tapped, the case
        // under test.
        idleInFrames(50);
        controller.get().findViewById(R.id.rt_music_button).performClick();
        idleInFrames(1000);
        // Both the holder frame and the audio panel must be visible, and the music list must have
        // an adapter, to show Music opened despite the close.
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.frame_holder).getVisibility());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.story_configuration_audio).getVisibility());
        assertNotNull(((RecyclerView) controller.get().findViewById(R.id.music_list)).getAdapter());
    }

    /** Lets that much time pass frame by frame, as the panels' animations run on a device. */
    private void idleInFrames(long ms) {
        // Steps 16 ms at a time to match the frame delay from setUp, so each step runs one frame;
        // 500 ms takes 32 steps, t from 0 to 496, or 512 ms in all.
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void editsTheTitleSlide() throws Exception {
        StoryEditor editor = playingEditor();
        controller.get().findViewById(R.id.rt_title_button).performClick();
        // Waits for both the right controller type and a built view, since the view may not exist
        // yet when the dialog becomes active.
        waitFor(() -> ViewController.getActiveDialog() instanceof TitleSlideEditController
                && ViewController.getActiveDialog().getView() != null);
        View dialog = ViewController.getActiveDialog().getView();
        ((TextView) dialog.findViewById(R.id.title_view)).setText("By the sea");
        // The right button confirms the edit; the wait then reads the title back from the theme.
        dialog.findViewById(R.id.right_button).performClick();
        waitFor(() -> "By the sea".equals(editor.getTheme().getPresentationTitle()));
    }

    private View dialogView() {
        ViewController dialog = ViewController.getActiveDialog();
        // Prefers the controller's view and falls back to its content view; null when no dialog is
        // active.
        return dialog == null ? null : dialog.getView() != null ? dialog.getView() : dialog.getContentView();
    }

    /** Picks the choice of that text in the prompt or alert on screen. */
    private void choose(int text) {
        String title = controller.get().getString(text);
        // The list may be built after the dialog appears, so it is waited for too.
        waitFor(() -> dialogView() != null && dialogView().findViewById(R.id.itemList) != null);
        LinearLayout list = dialogView().findViewById(R.id.itemList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView choice = list.getChildAt(i).findViewById(R.id.title);
            if (title.equals(choice.getText().toString())) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        fail("no choice " + title);
    }

    /**
     * Opens the music panel, presses add and picks the source whose label is the given string
     * resource.
     */
    private void addMusic(int source) {
        controller.get().findViewById(R.id.rt_music_button).performClick();
        controller.get().findViewById(R.id.button_add_tracks).performClick();
        choose(source);
    }

    @Test
    public void changesTheMusicToAFeaturedTrack() throws Exception {
        StoryEditor editor = playingEditor();
        addMusic(R.string.rt_tracks_source_rt_featured_tracks);
        // Picking featured tracks starts an activity for a result; Robolectric does not run it, so
        // the test checks its request code and target and then delivers the result itself.
        ShadowActivity.IntentForResult started = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(StoryEditorActivity.FEATURED_TRACKS_ACTIVITY_RESULT, started.requestCode);
        assertEquals(FeaturedTracksActivity.class.getName(), started.intent.getComponent().getClassName());

        // The extra holds the chosen track's identifier, which the editor stores as the theme's
        // audio gpid.
        shadowOf(controller.get()).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("FeaturedTracksActivity.media.item.gpid", "rta://RTACloud/2"));
        waitFor(() -> "rta://RTACloud/2".equals(editor.getTheme().getAudioGpid()));
        waitFor(() -> controls().getPlaybackState() == StoryEditor.PlaybackState.PLAYING);
    }

    /** A finger's tap where the child is on screen. */
    private static void tap(View parent, View child) {
        int[] at = new int[2];
        int[] origin = new int[2];
        child.getLocationInWindow(at);
        parent.getLocationInWindow(origin);
        float x = at[0] - origin[0] + child.getWidth() / 2f;
        float y = at[1] - origin[1] + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        // The up keeps the down's start time, so both events form one gesture.
        parent.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs whatever the up posted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsMyMusicFromTheMediaStoreAndRemovesATrack() throws Exception {
        // the device's media store holds an .m4a under Music/
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The track lives on the external storage root under Music, where the media store provider
        // looks.
        File track = new File(Environment.getExternalStorageDirectory(), "Music/Sine.m4a");
        track.getParentFile().mkdirs();
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("no_audio.m4a")) {
            Files.copy(in, track.toPath());
        }
        StoryEditor editor = playingEditor();

        // no app answers ACTION_PICK here: the editor lists the library's local tracks
        addMusic(R.string.rt_tracks_source_my_music);
        // Waits for exactly one row in the content frame, the Sine track.
        waitFor(() -> dialogView() != null && dialogView().findViewById(R.id.content_frame) != null
                && ((ViewGroup) dialogView().findViewById(R.id.content_frame)).getChildCount() == 1);
        ViewGroup tracks = dialogView().findViewById(R.id.content_frame);
        assertEquals("Sine", ((TextView) tracks.getChildAt(0).findViewById(R.id.title)).getText().toString());
        tracks.getChildAt(0).findViewById(R.id.add_item_button).performClick();
        // Confirms the pick; the theme's audio gpid should then end with the file's name.
        dialogView().findViewById(R.id.right_button).performClick();
        waitFor(() -> editor.getTheme().getAudioGpid().endsWith("/Sine.m4a"));
        waitFor(() -> controls().getPlaybackState() == StoryEditor.PlaybackState.PLAYING);

        // Remove, then the × on the default track's row
        controller.get().findViewById(R.id.rt_music_button).performClick();
        RecyclerView list = controller.get().findViewById(R.id.music_list);
        // Two rows: the default featured track and the added Sine track.
        waitFor(() -> list.getChildCount() == 2);
        assertEquals(2, list.getAdapter().getItemCount());
        controller.get().findViewById(R.id.button_remove_tracks).performClick();
        // Lets the list switch into remove mode before its rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View row = list.getChildAt(0);
        // The test does not fix the row order, so it takes whichever row is not Sine.
        if ("Sine".contentEquals(((TextView) row.findViewById(R.id.title)).getText())) {
            row = list.getChildAt(1);
        }
        // The × is tapped by touch events, so tap sends a real gesture here.
        tap(row, row.findViewById(R.id.remove_audio_item));
        controller.get().findViewById(R.id.button_done_removing_tracks).performClick();
        // One track is left after removal.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
    }

    @Test
    public void setsTheAudioStartPoint() throws Exception {
        StoryEditor editor = playingEditor();
        controller.get().findViewById(R.id.rt_music_button).performClick();
        controller.get().findViewById(R.id.edit_audio_button).performClick();
        // Waits for the waveform controller and a dialog view before driving it.
        waitFor(() -> ViewController.getActiveDialog() instanceof WaveformViewController && dialogView() != null);
        WaveformViewController waveform = (WaveformViewController) ViewController.getActiveDialog();
        // the waveform view reports a drag to 2 s (in microseconds)
        waveform.onPositionChangeWillBegin();
        waveform.onPositionChange(2000000L);
        waveform.onPositionChangeDidEnd();
        // The right button confirms the new start point.
        dialogView().findViewById(R.id.right_button).performClick();
        waitFor(() -> editor.getTheme().getAudioStartTime() == 2000);
        waitFor(() -> controls().getPlaybackState() == StoryEditor.PlaybackState.PLAYING);
    }

    @Test
    public void recordsAVoiceNarration() throws Exception {
        StoryEditor editor = playingEditor();
        addMusic(R.string.rt_tracks_source_record_voice_narration);
        View recordButton = controller.get().findViewById(R.id.recording_button);
        // Waits for both the recorder header and an enabled record button before clicking.
        waitFor(() -> controller.get().findViewById(R.id.story_audio_recorder_header).getVisibility() == View.VISIBLE
                && recordButton.isEnabled());
        recordButton.performClick();
        // the countdown, then the recording plays along the story
        waitFor(() -> controls().getPlaybackState() == StoryEditor.PlaybackState.PLAYING);
        // Records for two seconds of looper time before keep is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(controller.get().findViewById(R.id.keep_button).isEnabled());
        controller.get().findViewById(R.id.keep_button).performClick();
        waitFor(() -> editor.getTheme().getVoiceNarrationGpid() != null);
        // The kept narration's gpid must name a recording that exists in the media items store.
        assertTrue(RealTimesMediaItems.narrationExists(editor.getTheme().getVoiceNarrationGpid()));
    }

    @Test
    public void editsTheScenes() throws Exception {
        StoryEditor editor = playingEditor();
        // Four, one per item in the story.
        assertEquals(4, editor.getTheme().countSelected());
        controller.get().findViewById(R.id.rt_content_button).performClick();
        waitFor(() -> ViewController.getActiveDialog() instanceof RealTimesContentFilterViewController
                && tile(dialogView()) != null);
        RealTimesContentFilterViewController scenes = (RealTimesContentFilterViewController) ViewController.getActiveDialog();
        // Clicking the tile at index 0 deselects it, so three remain after Done.
        scenes.onTileClick(tile(dialogView()), 0);
        dialogView().findViewById(R.id.right_button).performClick();
        waitFor(() -> editor.getTheme().countSelected() == 3);
        waitFor(() -> controls().getPlaybackState() == StoryEditor.PlaybackState.PLAYING);
    }

    /**
     * Depth-first search that returns the first SceneTileView in the tree under view, or null when
     * there is none.
     */
    private static View tile(View view) {
        if (view instanceof SceneTileView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tile(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void exitPromptOnUnsavedStory() throws Exception {
        // an ad hoc story has not been saved: back asks first
        playingEditor();
        // An ad hoc story has not been saved, so back raises the exit prompt, answered below.
        controller.get().onBackPressed();
        choose(R.string.realtimes_exitdialog_exit_without_saving);
        // The result carries the end-of-invocation action and the last played story.
        Intent result = finishedWith(Activity.RESULT_OK);
        assertEquals("com.altarel.RealPlayerCloud.EXT_INVOCATION_END", result.getAction());
        assertNotNull(result.getSerializableExtra("LastPlayedStory"));
    }

    @Test
    public void sharesTheStoryAsAVideo() throws Exception {
        playingEditor();
        controller.get().findViewById(R.id.share_button).performClick();
        // Sharing encodes first, so the chooser may start only after background work; the loop
        // waits for it.
        waitFor(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(controller.get()).getNextStartedActivity();
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri video = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // An MP4 file starts with a box whose four-byte type follows a four-byte size, so ftyp at
        // bytes 4 to 7 shows the stream is an MP4.
        try (InputStream in = controller.get().getContentResolver().openInputStream(video)) {
            byte[] head = new byte[8];
            assertEquals(8, in.read(head));
            assertEquals("ftyp", new String(head, 4, 4, "US-ASCII"));
        }
    }

    /** Names the story in the "Save story as" dialog and saves it. */
    private void saveAs(String name) {
        waitFor(() -> ViewController.getActiveDialog() instanceof SaveAsStoryDialog && dialogView() != null);
        ((EditText) dialogView().findViewById(R.id.rd_edittext)).setText(name);
        dialogView().findViewById(R.id.positive).performClick();
    }

    @Test
    public void savesFromTheExitPromptAndHandsTheStoryBack() throws Exception {
        playingEditor();
        controller.get().onBackPressed();
        // Saving from the prompt then finishes the activity with the story handed back.
        choose(R.string.action_save_story);
        saveAs("Seaside days");
        Intent result = finishedWith(Activity.RESULT_OK);
        StoryProxy saved = (StoryProxy) result.getSerializableExtra("LastPlayedStory");
        // The saved story in the result carries the name typed in the dialog.
        assertEquals("Seaside days", saved.getTitle());
    }

    @Test
    public void savesTheStoryAsAVideoForTheHost() throws Exception {
        // the options the host (MontagePlayer) plays a story with
        File savedVideos = new File(dir, "saved");
        savedVideos.mkdirs();
        Map<String, Object> options = new HashMap<>();
        options.put(StoryPlayer.OPTION_SAVED_VIDEOS_DIRECTORY, savedVideos);
        options.put(StoryPlayer.OPTION_EXIT_STORY_EDITOR_AFTER_SAVE, true);
        options.put(StoryPlayer.OPTION_SHOW_TOAST_AFTER_STORY_SAVE, false);
        playingEditor(story(), options);
        controller.get().findViewById(R.id.save_button).performClick();
        saveAs("Seaside days");
        Intent result = finishedWith(Activity.RESULT_OK);
        // The saved videos list comes back as a serializable extra, cast unchecked.
        List<MediaItemProxy> videos = (List<MediaItemProxy>) result.getSerializableExtra("SavedVideos");
        assertEquals(1, videos.size());
        File video = new File(videos.get(0).getAssetUri().getPath());
        // The video lands in the directory passed as an option.
        assertEquals(savedVideos, video.getParentFile());
        assertTrue(video.getName().endsWith(".mp4") && video.length() > 0);
        // No toast, because OPTION_SHOW_TOAST_AFTER_STORY_SAVE is false.
        assertEquals(0, ShadowToast.shownToastCount());
        // its cover is the title card: the background scene's photo shows, tinted, under the title
        try (IsoFile iso = new IsoFile(video.getPath())) {
            // Finds the covr box and reads its image bytes.
            byte[] png = ((AppleCoverBox) Mp4MetadataWriter.findBox(iso, "covr")).getCoverData();
            int pixel = BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(448, 60);
            // Red and blue differ by more than 30 at that pixel, so the cover there is not grey or
            // white; the test takes this as the tinted photo showing.
            assertTrue(Math.abs(Color.red(pixel) - Color.blue(pixel)) > 30);
        }
    }

    @Test
    public void retryAfterAFailedSaveSavesTheVideoForTheHost() throws Exception {
        File savedVideos = new File(dir, "saved");
        savedVideos.mkdirs();
        Map<String, Object> options = new HashMap<>();
        options.put(StoryPlayer.OPTION_SAVED_VIDEOS_DIRECTORY, savedVideos);
        options.put(StoryPlayer.OPTION_EXIT_STORY_EDITOR_AFTER_SAVE, true);
        playingEditor(story(), options);
        // the first export cannot write its video: the asset cache points into /proc, where no file can be made
        File cache = (File) field(AssetCacheManager.getInstance(), AssetCacheManager.class, "cacheDir");
        File aside = new File(dir, "cache-aside");
        // renameTo keeps the cache's contents, so the folder can be put back before the retry.
        assertTrue(cache.renameTo(aside));
        Files.createSymbolicLink(cache.toPath(), Paths.get("/proc/self"));
        controller.get().findViewById(R.id.save_button).performClick();
        saveAs("Seaside days");
        // Waits for the alert that reports the failed save.
        waitFor(() -> ViewController.getActiveDialog() instanceof AlertViewController && dialogView() != null);

        // with the folder back, Retry saves the story
        assertTrue(cache.delete() && aside.renameTo(cache));
        // The alert's positive button retries the save.
        dialogView().findViewById(R.id.positive).performClick();
        Intent result = finishedWith(Activity.RESULT_OK);
        List<MediaItemProxy> videos = (List<MediaItemProxy>) result.getSerializableExtra("SavedVideos");
        assertEquals(1, videos.size());
        // The retried save wrote one non-empty video.
        assertTrue(new File(videos.get(0).getAssetUri().getPath()).length() > 0);
    }

    @Test
    public void menuKeyOpensTheActionMenu() throws Exception {
        playingEditor();
        // A down then an up, as the menu key sends them.
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        waitFor(() -> !PopoverWindow.getAttachedContainers().isEmpty());
        LinearLayout items = PopoverWindow.getAttachedContainers().iterator().next().findViewById(R.id.menu_items_container);
        // The first menu item opens the Save As dialog.
        items.getChildAt(0).performClick();
        waitFor(() -> ViewController.getActiveDialog() instanceof SaveAsStoryDialog && dialogView() != null);
    }

    @Test
    public void watermarkPromptAndPostrollPopup() throws Exception {
        // A one-element array, so the lambda below can set it.
        boolean[] confirmed = new boolean[1];
        // Saved so the finally block can put back the config this test replaces.
        AppConfig config = ConfigManager.getConfig();
        ConfigManager.setConfig(new DefaultConfig() {
            @Override
            public boolean isWatermarkClickable() {
                return true;
            }

            @Override
            public PostrollPopupInfo getPostrollPopupInfo(Activity activity) {
                return new PostrollPopupInfo().setTitle("Another story?").setMessage("Make one more")
                        .setConfirmActionText("Yes").setCancelActionText("No")
                        .setConfirmActionRunnable(() -> confirmed[0] = true);
            }
        });
        try {
            Map<String, Object> options = new HashMap<>();
            // Setting a watermark drawable gives the story a watermark, which the assertion below
            // checks.
            options.put(StoryPlayer.OPTION_STORY_WATERMARK_DRAWABLE_ID, R.drawable.icn_add_music_featured);
            StoryEditor editor = playingEditor(story(), options);
            assertTrue(editor.getTheme().getHasWatermark());
            controller.get().findViewById(R.id.watermark_frame).performClick();
            // Choosing every time removes the watermark from the theme.
            choose(R.string.every_time);
            waitFor(() -> !editor.getTheme().getHasWatermark());
            waitFor(() -> controls().getPlaybackState() == StoryEditor.PlaybackState.PLAYING);

            // at the end, the post-roll popup; its confirm action runs and the player closes
            editor.onDoSeekPreprocess();
            // Seeks 500 before the end, so the post-roll popup comes soon after.
            editor.onDoSeekPostprocess((int) editor.getDuration() - 500);
            waitFor(() -> dialogView() != null && dialogView().findViewById(R.id.positive) != null);
            dialogView().findViewById(R.id.positive).performClick();
            // Confirming runs the config's confirm action and closes the player.
            finishedWith(Activity.RESULT_OK);
            assertTrue(confirmed[0]);
        } finally {
            // Restored even on failure, so later tests get the original config.
            ConfigManager.setConfig(config);
        }
    }

    @Test
    public void backReturnsTheStoryToTheCaller() throws Exception {
        // A HOME_EVENT story, unlike an ad hoc one, finishes on back without a prompt.
        playingEditor(story(StoryType.HOME_EVENT), new HashMap<>());
        controller.get().onBackPressed();
        Intent result = finishedWith(Activity.RESULT_OK);
        assertEquals("com.altarel.RealPlayerCloud.EXT_INVOCATION_END", result.getAction());
        assertNotNull(result.getSerializableExtra("LastPlayedStory"));
        // The default true would fail the assertion, so the extra must be present and false.
        assertEquals(false, result.getBooleanExtra("StoryModifiedWithinRTPlayer", true));
    }

    @Test
    public void refusesBadIntents() throws Exception {
        // A data URI with another host; the activity finishes with result code 2.
        Intent badUri = playIntent(story(), new HashMap<>()).setData(Uri.parse("realtimes://other"));
        controller = Robolectric.buildActivity(StoryEditorActivity.class, badUri).setup();
        shadowOf(Looper.getMainLooper()).idle();
        finishedWith(2);
        // Destroyed before the field is reused for the next case.
        controller.destroy();

        Intent noOptions = playIntent(story(), new HashMap<>());
        // Without the options bundle the activity finishes with code 5, set both as result code
        // and as an extra.
        noOptions.removeExtra("optionsBundle");
        controller = Robolectric.buildActivity(StoryEditorActivity.class, noOptions).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent result = finishedWith(5);
        assertEquals("com.altarel.RealPlayerCloud.EXT_INVOCATION_END", result.getAction());
        assertEquals(5, result.getIntExtra("resultCode", -1));
        controller.destroy();

        // With read permission denied, the result is RESULT_CANCELED and its extra carries code 9.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(StoryEditorActivity.class, playIntent(story(), new HashMap<>())).setup();
        assertEquals(9, finishedWith(Activity.RESULT_CANCELED).getIntExtra("resultCode", -1));
        // Set to null so tearDown skips this activity.
        controller = null;
    }

    @Test
    public void aRefusalLeavesTheHostsLibraryOpen() throws Exception {
        // the host holds the media library while the editor is refused for a missing permission
        MediaLibrary.open(RuntimeEnvironment.getApplication());
        try {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
            // finished in onCreate, the activity goes straight to onDestroy
            controller = Robolectric.buildActivity(StoryEditorActivity.class, playIntent(story(), new HashMap<>())).create();
            finishedWith(Activity.RESULT_CANCELED);
            controller.destroy();
            controller = null;
            // The refused editor's destroy must not release the library the host opened.
            assertNotNull(MediaLibrary.getInstance());
        } finally {
            // Releases the library this test opened.
            MediaLibrary.release();
        }
    }

    @Test
    public void refusesToStartOnLowStorage() throws Exception {
        // A missing data partition makes free space look too low.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", new File(dir, "missing-partition"));
        // Only create runs; the activity refuses inside it.
        controller = Robolectric.buildActivity(StoryEditorActivity.class, playIntent(story(), new HashMap<>())).create();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // The result code is read after destroy; the refusal set RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        // Set to null so tearDown skips the activity already destroyed here.
        controller = null;
    }
}
