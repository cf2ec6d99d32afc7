/*
 * Tests MediaItemDownloadViewController downloading featured tracks. setUp fills a temporary
 * folder with two audio tracks and empty icons, serves it with FeaturedTracksServer, points the
 * featured_tracks_server_url setting at that server, and starts host services, the scanner and the
 * transfer manager. TrackListLoader reads the track list from the server, then the dialog
 * downloads the tracks and hands an int result to its completion callback, which the tests collect
 * in results. tearDown dismisses dialogs, resets the notifier and toast manager, and stops
 * everything that setUp started, ending with the server.
 */
package com.altarel.IMP.ui.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.altarel.IMP.HostServices;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.featuredtracks.request.TrackListLoader;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.application.ToastManager;
import com.altarel.IMP.ui.viewcontroller.MediaItemDownloadViewController;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.standin.FeaturedTracksServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Downloading tracks before editing, with the progress dialog and the batch notice. */
@RunWith(RobolectricTestRunner.class)
public class TransferNoticesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FeaturedTracksServer server;
    /**
     * JUnit makes a new instance per test, so each test starts with an empty list.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationHolder.getInstance().setApplication(app);
        // A new folder per test inside the rule's folder, which is deleted after the test.
        File folder = tmp.newFolder("tracks");
        for (String name : new String[] {"calm", "bright"}) {
            // Both tracks are copies of the same bundled asset; Files.copy would throw if the
            // target existed, which a fresh folder rules out.
            Files.copy(app.getAssets().open("no_audio.m4a"), new File(folder, name + ".m4a").toPath());
            // An empty icon file sits beside each track.
            new File(folder, name + ".png").createNewFile();
        }
        server = new FeaturedTracksServer(folder, 0);
        // The URL is set before the host services start and before any loader reads the list.
        AppConfig.setValue("featured_tracks_server_url", server.getUrl());
        HostServices.start(app);
        MediaScanner.retain(app);
        TransferManager.acquire(app);
        // acquire is followed by an explicit start before any download is queued.
        TransferManager.getInstance().start();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ApplicationHolder.getInstance().setActivity(activity);
        PlaceholderImages.loadResources(activity);
        SelectionActions.init(activity);
    }

    @After
    public void tearDown() {
        ViewController.dismissActiveDialogs();
        TransferNotifier.reset();
        ToastManager.release();
        TransferManager.release();
        MediaScanner.release();
        HostServices.stop();
        server.stop();
    }

    /**
     * Shows the dialog and polls up to 200 times with 50 ms sleeps (about 10 s) until the
     * completion callback adds a result; it returns the dialog even on timeout.
     */
    private MediaItemDownloadViewController download(List<MediaItem> tracks) throws InterruptedException {
        MediaItemDownloadViewController dialog = new MediaItemDownloadViewController();
        dialog.setItems(new ArrayList<>(tracks));
        dialog.setDevice(DeviceManager.getInstance().findFirstWithFlags(1));
        dialog.showModal((vc, result) -> results.add(result));
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return dialog;
    }

    @Test
    public void downloadClosesWithOneWhenEveryTrackIsInAndTellsTheBatchCount() throws Exception {
        List<MediaItem> tracks = new ArrayList<>();
        // The size check right after relies on loadTracks having called back before it returns.
        new TrackListLoader().loadTracks((loaded, expiry) -> tracks.addAll(loaded));
        assertEquals(2, tracks.size());

        MediaItemDownloadViewController dialog = download(tracks);

        // With every track downloaded, the dialog closes with 1.
        assertEquals(Arrays.asList(1), results);
        assertEquals(2, dialog.getFinishedItems().size());
        assertTrue(dialog.getFinishedItems().get(0).getAssetUrl().getFile().exists());
        // The batch notice is a toast that can arrive after the dialog has closed, so it is polled
        // for up to 100 rounds of 20 ms.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        TextView notice = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        // The notice counts both downloaded tracks.
        assertEquals("2 items downloaded", notice.getText().toString());
    }

    @Test
    public void closingTheDownloadReturnsZeroAndCancelsTheTransfers() throws Exception {
        List<MediaItem> tracks = new ArrayList<>();
        new TrackListLoader().loadTracks((loaded, expiry) -> tracks.addAll(loaded));
        // The list is loaded first, then the server is stopped so the downloads cannot finish and
        // are still pending when Cancel is pressed.
        server.stop();
        MediaItemDownloadViewController dialog = new MediaItemDownloadViewController();
        dialog.setItems(new ArrayList<>(tracks));
        dialog.setDevice(DeviceManager.getInstance().findFirstWithFlags(1));
        dialog.showModal((vc, result) -> results.add(result));
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the transfers time to start before the cancel.
        Thread.sleep(200);

        dialog.getContentView().findViewById(R.id.buttonCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Cancelling closes the dialog with 0 as its only result.
        assertEquals(Arrays.asList(0), results);
        // Cancelling also removes the transfers for the tracks.
        assertTrue(TransferManager.getInstance().getTransfers(tracks.get(0)).isEmpty());
    }
}
