/*
 * Tests loading the featured track list from a server started over a temporary folder, and the
 * picker activity that lists the synced track. setUp writes one audio file and one blue PNG into
 * an artist folder and a subfolder, then starts the server over that folder. The load helper runs
 * TrackListLoader and collects its callback. The picker tests start the library and device
 * services, wait until the sync has stored the track, open FeaturedTracksActivity and check its
 * rows.
 */
package com.altarel.IMP.featuredtracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.featuredtracks.request.TrackListLoader;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.view.mediatiles.RealTimesFeaturedTrackView;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.RealTimesSDK.R;
import com.altarel.standin.FeaturedTracksServer;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.NotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Loads the featured track list from the stand-in server the settings point at. */
@RunWith(RobolectricTestRunner.class)
public class FeaturedTracksTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FeaturedTracksServer server;

    @Before
    public void setUp() throws Exception {
        ApplicationHolder.getInstance().setApplication(RuntimeEnvironment.getApplication());
        // The first folder becomes the artist and the file name the title, as the assertions on
        // Quiet Band and Still Air show.
        File genre = new File(tmp.newFolder("tracks"), "Quiet Band/Ambient");
        genre.mkdirs();
        // The audio comes from the no_audio.m4a asset; the load test expects its duration to be
        // about 5 s.
        Files.copy(RuntimeEnvironment.getApplication().getAssets().open("no_audio.m4a"), new File(genre, "Still Air.m4a").toPath());
        Bitmap image = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        // The picture is solid blue, so the artwork test can check one pixel to see that this
        // image was drawn.
        image.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(new File(genre, "Still Air.png"))) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The server is given 0 as its second argument and serves the temporary root; tests read
        // its address back through getUrl.
        server = new FeaturedTracksServer(tmp.getRoot(), 0);
    }

    @After
    public void tearDown() {
        // Stopping is done after every test, including the one that has already stopped the server
        // itself.
        server.stop();
    }

    private long load(List<MediaItem> tracks) {
        // A one-slot array lets the anonymous callback hand back the expiry date.
        final long[] expiry = new long[1];
        new TrackListLoader().loadTracks(new TrackListLoader.Callback() {
            @Override
            public void onTracksLoaded(List<MediaItem> loaded, long expiryDate) {
                tracks.addAll(loaded);
                expiry[0] = expiryDate;
            }
        });
        // The expiry is read as soon as loadTracks returns, so a callback that has not run leaves
        // it at 0.
        return expiry[0];
    }

    @Test
    public void loadsTracksFromTheConfiguredServer() {
        // The loader reads the server address from this setting, which must be set before loading.
        AppConfig.setValue("featured_tracks_server_url", server.getUrl());
        List<MediaItem> tracks = new ArrayList<>();
        long expiry = load(tracks);

        assertTrue(expiry > System.currentTimeMillis());
        assertEquals(1, tracks.size());
        MediaItem track = tracks.get(0);
        assertEquals("Still Air", track.getTitle());
        assertEquals("Quiet Band", track.getArtist());
        assertEquals("rta://RTACloud/1", track.getGlobalPersistentID());
        // The asset URL points at the server's tracks path, not at the file in the temporary
        // folder.
        assertEquals(server.getUrl() + "/tracks/1", track.getAssetUrl().toString());
        assertEquals(5.0, track.getPlaybackDuration(), 0.5);
    }

    @Test
    public void unreachableServerGivesNoTracksAndNoExpiry() {
        AppConfig.setValue("featured_tracks_server_url", server.getUrl());
        // Stopping the server before loading makes the request fail, so the callback either never
        // runs or passes no tracks.
        server.stop();
        List<MediaItem> tracks = new ArrayList<>();

        // An expiry of 0 comes back when no callback delivered a date.
        assertEquals(0, load(tracks));
        assertTrue(tracks.isEmpty());
    }

    /** Starts the library and the devices; the cloud device's sync brings the server's track in. */
    private void startServices() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.setValue("featured_tracks_server_url", server.getUrl());
        NotificationCenter.acquire();
        NetworkMonitor.acquire(app);
        MediaLibrary.open(app);
        DeviceManager.initialize(app);
        DeviceManager.getInstance().setRunning(true);
        ImageManager.acquire(app);
        // Polls every 50 ms for up to 60 s until the synced track is in the library; the loop ends
        // without failing if it never arrives, leaving the test's own checks to fail.
        for (int i = 0; i < 1200 && MediaLibrary.getInstance().queryEntities(
                MediaLibraryQuery.forPersistentId("rta://RTACloud/1")).isEmpty(); i++) {
            Thread.sleep(50);
        }
    }

    private void stopServices() {
        // Services are released in reverse of their start order.
        ImageManager.release();
        DeviceManager.release();
        MediaLibrary.release();
        NetworkMonitor.release();
        NotificationCenter.release();
    }

    /** The rows the picker lists, once its query has ended. */
    private List<RealTimesFeaturedTrackView> rows(Activity activity) throws InterruptedException {
        TableView table = activity.findViewById(R.id.list_view);
        List<RealTimesFeaturedTrackView> rows = new ArrayList<>();
        // Polls for up to 30 s; each round runs the main looper's pending work and then lays the
        // table out.
        for (int i = 0; i < 600 && rows.isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            // An exact 480x800 measure and layout make the table build its visible cells, which a
            // view off screen never does.
            table.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            table.layout(0, 0, 480, 800);
            for (View cell : table.getVisibleTableViewCells()) {
                // A row is a cell whose first child is a track view; other cells are skipped.
                if (cell instanceof ViewGroup && ((ViewGroup) cell).getChildAt(0) instanceof RealTimesFeaturedTrackView) {
                    rows.add((RealTimesFeaturedTrackView) ((ViewGroup) cell).getChildAt(0));
                }
            }
        }
        return rows;
    }

    @Test
    public void pickerListsTheSyncedTrackAndReturnsThePickedOnesGpid() throws Exception {
        startServices();
        try {
            // setup drives the activity through its start-up steps so that its list query begins.
            Activity activity = Robolectric.buildActivity(FeaturedTracksActivity.class).setup().get();
            RealTimesFeaturedTrackView row = rows(activity).get(0);
            assertEquals("Still Air", ((MediaItem) row.getMediaEntity()).getTitle());

            // Clicks every button in the row; the picking is checked through the activity's result
            // below.
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof Button) {
                    row.getChildAt(i).performClick();
                }
            }
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            // The result intent carries the picked track's global id under MEDIA_ITEM_GPID.
            assertEquals("rta://RTACloud/1", shadowOf(activity).getResultIntent().getStringExtra(FeaturedTracksActivity.MEDIA_ITEM_GPID));
        } finally {
            stopServices();
        }
    }

    @Test
    public void pickerListsADownloadedTrackOnceWithItsPictureFromTheServer() throws Exception {
        startServices();
        try {
            // the story editor downloaded the track: the app sandbox holds a copy under the same global id
            MediaItem synced = (MediaItem) MediaLibrary.getInstance().queryEntities(MediaLibraryQuery.forPersistentId("rta://RTACloud/1")).get(0);
            // The copy takes all properties of the synced item, global id included, and then gets
            // a new device and persistent id.
            MediaItem downloaded = new MediaItem(synced.getAllProperties(), true);
            downloaded.setDeviceID("app");
            downloaded.setPersistentID("sbx://FeaturedTrackDownloads/Still Air.rta");
            // An insertion date is set before saving the copy, along with the app device id and
            // the sbx persistent id.
            downloaded.setLibraryInsertionDate(new Date());
            MediaLibrary.getInstance().saveEntities(Collections.singletonList(downloaded));

            Activity activity = Robolectric.buildActivity(FeaturedTracksActivity.class).setup().get();
            List<RealTimesFeaturedTrackView> rows = rows(activity);
            // Two library rows share one global id, yet the picker lists one row.
            assertEquals(1, rows.size());

            // the row's artwork is drawn from the server's image of the track
            View artwork = null;
            for (int i = 0; i < rows.get(0).getChildCount(); i++) {
                if (rows.get(0).getChildAt(i) instanceof com.altarel.IMP.ui.view.ImageView) {
                    artwork = rows.get(0).getChildAt(i);
                }
            }
            // The bitmap has the view's size; the loop draws the view into it and checks the
            // centre pixel.
            Bitmap drawn = Bitmap.createBitmap(artwork.getWidth(), artwork.getHeight(), Bitmap.Config.ARGB_8888);
            // Up to 200 rounds, each drawing, sleeping 50 ms and advancing the main looper by 100
            // ms so the image load can finish.
            for (int i = 0; i < 200 && drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2) != Color.BLUE; i++) {
                artwork.draw(new Canvas(drawn));
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertEquals(Color.BLUE, drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2));
        } finally {
            // Services are stopped even when an assertion fails, so the next test starts with none
            // running.
            stopServices();
        }
    }
}
