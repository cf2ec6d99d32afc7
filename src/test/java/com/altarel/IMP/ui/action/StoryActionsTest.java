/*
 * Exercises sharing and save-as for selections under Robolectric, reading the results from the
 * chooser intent the activity starts and from the dialogs that ViewController reports as active.
 * setUp brings up the notification center, application holder, media library, device manager,
 * activity and the action, transfer and asset-cache helpers in that order, and tearDown releases
 * those managers in reverse so each test starts from fresh singletons. The item helper writes a
 * small file and wraps it in a MediaItem on the local device, and photo turns that file into a
 * real JPEG with a release date. The tests drive the main looper by hand, polling with short
 * sleeps wherever results arrive from other threads.
 */
package com.altarel.IMP.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.configuration.DefaultConfig;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.viewcontroller.AlertViewController;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;
import com.altarel.util.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** Sharing through SelectionActions to the chooser, with the files handed on by the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class StoryActionsTest {

    /**
     * Rebuilt in every setUp; started intents are read back from its shadow.
     */
    private FragmentActivity activity;
    /**
     * Key of the first device matching the flag mask used in setUp; every item and story built
     * here is assigned to it.
     */
    private String localDevice;

    @Before
    public void setUp() {
        // FileProvider keeps the roots of the first test's data directory in a static cache
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Acquired before every other manager and released last in tearDown, so it outlives
        // everything started after it.
        NotificationCenter.acquire();
        ApplicationHolder.getInstance().setApplication(RuntimeEnvironment.getApplication());
        MediaLibrary.open(RuntimeEnvironment.getApplication());
        DeviceManager.initialize(RuntimeEnvironment.getApplication());
        DeviceManager.getInstance().setRunning(true);
        // If findFirstWithFlags returns null, getKey throws and every test in the class fails in
        // setUp.
        localDevice = DeviceManager.getInstance().findFirstWithFlags(0x8403).getKey();
        // setup() drives the activity through create, start and resume so it can start other
        // activities.
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The holder gets the activity before the UI helpers below are initialised with it.
        ApplicationHolder.getInstance().setActivity(activity);
        PlaceholderImages.loadResources(activity);
        SelectionActions.init(activity);
        TransferManager.acquire(activity);
        AssetCacheManager.init(activity);
    }

    @After
    public void tearDown() {
        ViewController.dismissActiveDialogs();
        AssetCacheManager.release();
        TransferManager.release();
        DeviceManager.release();
        MediaLibrary.release();
        NotificationCenter.release();
    }

    /**
     * Writes 16 zero bytes so the file exists and has content to serve, and reuses the name as
     * title and persistent ID. For example, item("clip.mp4", 0x100) gives the file clip.mp4 in the
     * files directory and the global ID "gpid:clip.mp4". A repeated name in one test would
     * overwrite the same file and repeat the IDs.
     */
    private MediaItem item(String name, int type) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        MediaItem item = new MediaItem();
        item.setTitle(name);
        item.setPersistentID(name);
        item.setGlobalPersistentID("gpid:" + name);
        item.setDeviceID(localDevice);
        item.setMediaType(type);
        item.setAssetUrl(URL.forFile(file));
        return item;
    }

    @Test
    public void sharingItemsOpensTheChooserWithProviderUris() throws Exception {
        final List<Integer> actions = new ArrayList<>();
        Selection selection = new Selection();
        selection.add(item("photo.jpg", 0x10000));
        selection.add(item("clip.mp4", 0x100));
        SelectionActions.getInstance().shareSelection(selection,
                (sender, action, deviceID, successItems, otherSuccessItems, notAllowableItems, errors) -> actions.add(action));
        // Runs the posted work so the callback and the activity start have happened before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        // One callback covers the whole selection, not one per item.
        assertEquals(1, actions.size());
        // getNextStartedActivity pops the earliest started intent; if none was started, the next
        // line fails with a NullPointerException.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("*/*", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris) {
            assertEquals("content", uri.getScheme());
            assertEquals("com.altarel.RealTimesSDK.RTFileProvider", uri.getAuthority());
            // Opening each URI through the content resolver proves the provider maps it back to a
            // readable file.
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                assertNotNull(in);
            }
        }
    }

    /**
     * Overwrites the 16-byte file with a 64×48 JPEG. The red channel comes from the date: (int)
     * date % 255 gives 235, 215 and 195 for dates 1000, 2000 and 3000, so each photo differs.
     */
    private MediaItem photo(String name, long date) throws Exception {
        MediaItem photo = item(name, 0x10000);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb((int) date % 255, 90, 160));
        try (FileOutputStream out = new FileOutputStream(photo.getAssetUrl().getFile())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Dates are milliseconds after the epoch, so the three photos in the story test are one
        // second apart.
        photo.setReleaseDate(new Date(date));
        return photo;
    }

    @Test
    public void sharingAStoryExportsItToAVideoFirst() throws Exception {
        List<MediaItem> photos = Arrays.asList(photo("p1.jpg", 1000), photo("p2.jpg", 2000), photo("p3.jpg", 3000));
        MediaLibrary.getInstance().saveEntities(photos);
        RealTimesGroup story = new RealTimesGroup(photos, null);
        story.setTitle("Trip");
        story.setDeviceID(localDevice);
        // Takes the first bundled track, so this test needs at least one bundled track; get(0)
        // throws on an empty list.
        story.getTheme().setAudio(Theme.getBundledAudioGpids().get(0), Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
        MediaActionViewController actions = new MediaActionViewController();
        // The selection holds only the story, and no extra argument is passed.
        actions.updateSelection(new Selection(story), null);
        actions.performAction(1);

        Intent chooser = null;
        // Up to 600 rounds of idle plus a 20 ms sleep (about 12 s); the sleep lets work on other
        // threads post its results back to the main looper.
        for (int i = 0; i < 600 && chooser == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            chooser = shadowOf(activity).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(chooser);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // A single exported video arrives as a plain send intent whose EXTRA_STREAM is one Uri
        // rather than a list.
        assertEquals("video/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.altarel.RealTimesSDK.RTFileProvider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // The first read must fill all 8 bytes, which shows the exported file is served with
            // content.
            assertTrue(in.read(new byte[8]) == 8);
        }
    }

    /**
     * Polls up to 400 times with 20 ms sleeps (about 8 s) and returns quietly on timeout, leaving
     * the caller's assertion to report the failure.
     */
    private void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Saves the story under a new name twice. The first save completes directly; the second, with
     * the same title and release date, must first raise an alert, and confirming it completes with
     * the same action and title.
     */
    @Test
    public void saveAsAsksBeforeReplacingAStoryOfTheSameTitleAndDate() throws Exception {
        // a configuration that saves stories into the library (the host's exports them to videos)
        ConfigManager.setConfig(new DefaultConfig());
        List<MediaItem> photos = Arrays.asList(photo("s1.jpg", 1000), photo("s2.jpg", 2000));
        MediaLibrary.getInstance().saveEntities(photos);
        RealTimesGroup story = new RealTimesGroup(photos, null);
        story.setTitle("Trip");
        story.setDeviceID(localDevice);
        // A fixed date keeps the two saves identical in title and date, which is what triggers the
        // question the second time.
        story.setReleaseDate(new Date(5000));
        story.getTheme().setAudio(Theme.getBundledAudioGpids().get(0), Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
        // Receives the action number followed by the title of the resulting story, once per
        // completed save.
        final List<Object> saved = new ArrayList<>();
        MediaActionViewController actions = new MediaActionViewController();
        actions.setDelegate(new MediaActionViewController.Delegate() {
            public void mediaActionViewControllerWillPerformAction(MediaActionViewController vc, int action) {
            }

            public void mediaActionViewControllerPresentationDidComplete(MediaActionViewController vc, int action, boolean done) {
            }

            // The result is cast to RealTimesGroup, so any other result type would throw a
            // ClassCastException here.
            public void mediaActionViewControllerActionDidComplete(MediaActionViewController vc, int action, Object result) {
                saved.add(action);
                saved.add(((RealTimesGroup) result).getTitle());
            }
        });
        actions.updateSelection(new Selection(story), null);

        // Idling after performAction lets the naming dialog appear so getActiveDialog returns it.
        actions.performAction(38);
        shadowOf(Looper.getMainLooper()).idle();
        ViewController nameDialog = ViewController.getActiveDialog();
        ((EditText) nameDialog.getContentView().findViewById(R.id.rd_edittext)).setText("Summer");
        nameDialog.getContentView().findViewById(R.id.positive).performClick();
        idleUntil(() -> !saved.isEmpty());
        assertEquals(Arrays.asList(38, "Summer"), saved);

        // Cleared so the second assertion sees only what the second save reports.
        saved.clear();
        actions.performAction(38);
        shadowOf(Looper.getMainLooper()).idle();
        nameDialog = ViewController.getActiveDialog();
        ((EditText) nameDialog.getContentView().findViewById(R.id.rd_edittext)).setText("Summer");
        nameDialog.getContentView().findViewById(R.id.positive).performClick();
        // The same name and date make an AlertViewController the active dialog instead of an
        // immediate completion.
        idleUntil(() -> ViewController.getActiveDialog() instanceof AlertViewController);
        ViewController replace = ViewController.getActiveDialog();
        assertTrue(replace instanceof AlertViewController);
        // Confirming the replacement lets the save finish and reach the delegate.
        replace.getContentView().findViewById(R.id.positive).performClick();
        idleUntil(() -> !saved.isEmpty());
        assertEquals(Arrays.asList(38, "Summer"), saved);
    }
}
