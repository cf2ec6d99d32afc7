/*
 * Drives the transfer manager end to end, covering a featured track listed by the local server,
 * remote items given as plain URLs, and a transfer left pending across a release. Each transfer is
 * requested from the primary device and awaited until it finishes or fails. setUp copies a bundled
 * m4a and an empty png into the served folder and points the featured-tracks URL at the server. It
 * then starts host services, the scanner and the transfer manager; tearDown stops them in reverse
 * order.
 */
package com.altarel.IMP.transfermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.altarel.IMP.HostServices;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.featuredtracks.request.TrackListLoader;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.MediaTypeProxy;
import com.altarel.standin.FeaturedTracksServer;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A featured track from the stand-in server downloaded into the local device. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private FeaturedTracksServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ApplicationHolder.getInstance().setApplication(app);
        File folder = tmp.newFolder("tracks");
        // calm.m4a is what the server delivers, and its length is the expected size of each
        // downloaded file.
        Files.copy(app.getAssets().open("no_audio.m4a"), new File(folder, "calm.m4a").toPath());
        new File(folder, "calm.png").createNewFile();
        server = new FeaturedTracksServer(folder, 0);
        // This is set before HostServices.start, so the services find this server's URL.
        AppConfig.setValue("featured_tracks_server_url", server.getUrl());
        HostServices.start(app);
        MediaScanner.retain(app);
        TransferManager.acquire(app);
    }

    @After
    public void tearDown() {
        TransferManager.release();
        MediaScanner.release();
        HostServices.stop();
        server.stop();
    }

    /**
     * Takes the first track the loader lists. It reads the list right after loadTracks returns, so
     * the callback must have run by then or get(0) throws.
     */
    private MediaItem track() {
        List<MediaItem> tracks = new ArrayList<>();
        new TrackListLoader().loadTracks((loaded, expiry) -> tracks.addAll(loaded));
        return tracks.get(0);
    }

    /**
     * Polls every 100 ms, up to 600 times (60 s), until the transfer reaches state 4, which the
     * tests assert on success, or reports failure. It returns either way and leaves the verdict to
     * the caller.
     */
    private void awaitEnd(Transfer transfer) throws InterruptedException {
        for (int i = 0; i < 600 && transfer.getState() != 4 && !transfer.isFailed(); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void requestedTrackIsDownloadedIntoTheLocalDevice() throws Exception {
        TransferManager.getInstance().start();
        MediaItem track = track();
        Transfer transfer = DeviceManager.getInstance().findPrimaryDevice().requestTransfer(track);
        assertNotNull(transfer);
        awaitEnd(transfer);

        assertEquals(4, transfer.getState());
        // Once finished, the transfer is no longer listed for the track.
        assertTrue(TransferManager.getInstance().getTransfers(track).isEmpty());
        File file = transfer.getLibraryItem().getAssetUrl().getFile();
        assertEquals(new File(tmp.getRoot(), "tracks/calm.m4a").length(), file.length());
    }

    @Test
    public void remoteItemIsDownloadedWholeAndAMissingOneFails() throws Exception {
        TransferManager.getInstance().start();
        Transfer[] transfers = new Transfer[2];
        String[] paths = {"/tracks/1", "/tracks/9"};
        for (int i = 0; i < paths.length; i++) {
            // as a shared label hands the SDK its remote items: a URL of unknown size, no thumbnail
            MediaItem item = MediaItem.fromProxy(new MediaItemProxy(paths[i], null, Uri.parse(server.getUrl() + paths[i]),
                    null, new Date(), null, new MediaTypeProxy(MediaType.VIDEO), null, 5000));
            transfers[i] = DeviceManager.getInstance().findPrimaryDevice().requestTransfer(item);
            // Each transfer is awaited before the next is requested, so the two run one after the
            // other.
            awaitEnd(transfers[i]);
        }
        assertEquals(4, transfers[0].getState());
        assertEquals(new File(tmp.getRoot(), "tracks/calm.m4a").length(), transfers[0].getLibraryItem().getAssetUrl().getFile().length());
        // The request for /tracks/9 is expected to end in state 6, unlike the successful
        // /tracks/1.
        assertEquals(6, transfers[1].getState());
    }

    @Test
    public void transferLeftByTheLastReleaseResumesOnTheNextStart() throws Exception {
        // the cloud device's sync brings the server's track into the library; under load its first HTTP call can take seconds
        List<MediaItem> synced = new ArrayList<>();
        for (int i = 0; i < 1200 && synced.isEmpty(); i++) {
            Thread.sleep(50);
            synced = MediaLibrary.getInstance().queryEntities(MediaLibraryQuery.forPersistentId("rta://RTACloud/1"));
        }
        final MediaItem track = synced.get(0);
        assertNotNull(DeviceManager.getInstance().findPrimaryDevice().requestTransfer(track));
        // The manager is never started in this test, so the request is still pending when it is
        // released; the next acquire and start must pick it up.
        TransferManager.release();

        TransferManager.acquire(app);
        final CountDownLatch completed = new CountDownLatch(1);
        // Only the completion of this track counts: the third argument is cast to Transfer and
        // matched by global persistent ID.
        NotificationObserver observer = (name, sender, payload) -> {
            if (track.getGlobalPersistentID().equals(((Transfer) payload).getSourceItem().getGlobalPersistentID())) {
                completed.countDown();
            }
        };
        // The observer is registered before start, so a completion posted right after start cannot
        // be missed.
        NotificationCenter.getInstance().addObserver(observer, "transfer.complete");
        TransferManager.getInstance().start();
        boolean done = completed.await(60, TimeUnit.SECONDS);
        // The observer is removed before asserting, so a failed wait does not leave it registered.
        NotificationCenter.getInstance().removeObserver(observer, "transfer.complete");
        assertTrue(done);
    }
}
