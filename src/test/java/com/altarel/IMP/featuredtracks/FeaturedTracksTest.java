package com.altarel.IMP.featuredtracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.featuredtracks.request.TrackListLoader;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate2;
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
import java.nio.file.Files;
import java.util.ArrayList;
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
        File genre = new File(tmp.newFolder("tracks"), "Quiet Band/Ambient");
        genre.mkdirs();
        Files.copy(RuntimeEnvironment.getApplication().getAssets().open("no_audio.m4a"), new File(genre, "Still Air.m4a").toPath());
        server = new FeaturedTracksServer(tmp.getRoot(), 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private long load(List<MediaItem> tracks) {
        final long[] expiry = new long[1];
        new TrackListLoader().loadTracks(new TrackListLoader.Callback() {
            @Override
            public void onTracksLoaded(List<MediaItem> loaded, long expiryDate) {
                tracks.addAll(loaded);
                expiry[0] = expiryDate;
            }
        });
        return expiry[0];
    }

    @Test
    public void loadsTracksFromTheConfiguredServer() {
        AppConfig.setValue("featured_tracks_server_url", server.getUrl());
        List<MediaItem> tracks = new ArrayList<>();
        long expiry = load(tracks);

        assertTrue(expiry > System.currentTimeMillis());
        assertEquals(1, tracks.size());
        MediaItem track = tracks.get(0);
        assertEquals("Still Air", track.getTitle());
        assertEquals("Quiet Band", track.getArtist());
        assertEquals("rta://RTACloud/1", track.getGlobalPersistentID());
        assertEquals(server.getUrl() + "/tracks/1", track.getAssetUrl().toString());
        assertEquals(5.0, track.getPlaybackDuration(), 0.5);
    }

    @Test
    public void unreachableServerGivesNoTracksAndNoExpiry() {
        AppConfig.setValue("featured_tracks_server_url", server.getUrl());
        server.stop();
        List<MediaItem> tracks = new ArrayList<>();

        assertEquals(0, load(tracks));
        assertTrue(tracks.isEmpty());
    }

    @Test
    public void pickerListsTheSyncedTrackAndReturnsThePickedOnesGpid() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppConfig.setValue("featured_tracks_server_url", server.getUrl());
        NotificationCenter.acquire();
        NetworkMonitor.acquire(app);
        MediaLibrary.open(app);
        DeviceManager.initialize(app);
        DeviceManager.getInstance().setRunning(true);
        try {
            // the cloud device's sync brings the server's track into the library
            for (int i = 0; i < 1200 && MediaLibrary.getInstance().queryEntities(
                    MediaPropertyPredicate2.forPersistentId("rta://RTACloud/1")).isEmpty(); i++) {
                Thread.sleep(50);
            }
            Activity activity = Robolectric.buildActivity(FeaturedTracksActivity.class).setup().get();
            TableView table = activity.findViewById(R.id.list_view);
            RealTimesFeaturedTrackView row = null;
            for (int i = 0; i < 600 && row == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
                table.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                table.layout(0, 0, 480, 800);
                for (View cell : table.getVisibleTableViewCells()) {
                    if (cell instanceof ViewGroup && ((ViewGroup) cell).getChildAt(0) instanceof RealTimesFeaturedTrackView) {
                        row = (RealTimesFeaturedTrackView) ((ViewGroup) cell).getChildAt(0);
                    }
                }
            }
            assertEquals("Still Air", ((MediaItem) row.getMediaEntity()).getTitle());

            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof Button) {
                    row.getChildAt(i).performClick();
                }
            }
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            assertEquals("rta://RTACloud/1", shadowOf(activity).getResultIntent().getStringExtra(FeaturedTracksActivity.MEDIA_ITEM_GPID));
        } finally {
            DeviceManager.release();
            MediaLibrary.release();
            NetworkMonitor.release();
            NotificationCenter.release();
        }
    }
}
