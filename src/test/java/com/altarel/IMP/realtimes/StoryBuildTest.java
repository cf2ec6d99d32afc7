/*
 * Builds a story's composition from local photos and an MP4 under Robolectric, and drives
 * AssetCacheManager's preparation of local, copied and remote photos. Remote images come from a
 * FeaturedTracksServer over a temporary folder, where track 1's image is a generated PNG. prepare
 * runs one preparation and returns its error after waiting up to 30 seconds. setUp registers the
 * application and a created FragmentActivity, points SignatureCache at the temp folder, and starts
 * HostServices before AssetCacheManager.init. tearDown releases AssetCacheManager and then stops
 * HostServices.
 */
package com.altarel.IMP.realtimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.altarel.IMP.HostServices;
import com.altarel.IMP.exception.NoConnectionException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.photo.SignatureCache;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Mp4Files;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.MediaTypeProxy;
import com.altarel.standin.FeaturedTracksServer;
import com.altarel.util.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A story's composition built from local photos and an MP4, and the asset cache's remote downloads. */
@RunWith(RobolectricTestRunner.class)
public class StoryBuildTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        ApplicationHolder.getInstance().setApplication(app);
        ApplicationHolder.getInstance().setActivity(Robolectric.buildActivity(FragmentActivity.class).create().get());
        SignatureCache.getInstance().initDirectories(new File(tmp.getRoot(), "curation"));
        HostServices.start(app);
        AssetCacheManager.init(app);
    }

    @After
    public void tearDown() {
        AssetCacheManager.release();
        HostServices.stop();
    }

    private MediaItem item(String name, int type, String device, URL url, long date) {
        MediaItem item = new MediaItem();
        item.setPersistentID(name);
        item.setGlobalPersistentID("gpid:" + name);
        item.setDeviceID(device);
        item.setMediaType(type);
        // Asset and artwork URLs are the same, so whichever one preparation reads leads to the
        // same file or server path.
        item.setAssetUrl(url);
        item.setArtworkUrl(url);
        item.setReleaseDate(new Date(date));
        return item;
    }

    /**
     * Draws a checkerboard of 6-pixel cells in the given colour and white, 120 pixels high. A
     * width of 480 gives the panorama its 4:1 shape.
     */
    private File png(String name, int color, int width) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, 120, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < 120; y++) {
                bitmap.setPixel(x, y, ((x / 6 + y / 6) % 2) == 0 ? color : Color.WHITE);
            }
        }
        File file = tmp.newFile(name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void storyOfPhotosAndAVideoGivesAComposition() throws Exception {
        int[] frames = new int[12];
        Arrays.fill(frames, 3000);
        // Twelve key frames of 3000 each and a playback duration of 12 make the clip. It is dated
        // 1000, before the photos at 60,000 to 240,000.
        MediaItem video = item("clip", 0x100, "local", URL.forFile(Mp4Files.write(tmp.newFile("clip.mp4"), frames)), 1000);
        video.setPlaybackDuration(12);
        video.setVideoWidth(320);
        video.setVideoHeight(240);
        List<MediaItem> items = new ArrayList<>(Collections.singletonList(video));
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.MAGENTA};
        for (int i = 0; i < colors.length; i++) {
            MediaItem photo = item("photo" + i, 0x10000, "local", URL.forFile(png("photo" + i, colors[i], 160)), 60_000L * (i + 1));
            photo.setVideoWidth(160);
            photo.setVideoHeight(120);
            items.add(photo);
        }
        RealTimesGroup group = new RealTimesGroup(items, null);
        // the theme's default audio, the cloud narration track, is not in the library
        assertEquals("rta://RTACloud/4", group.getTheme().getAudioGpid());

        final CountDownLatch done = new CountDownLatch(1);
        // The callback stores the composition and error; the latch makes the reads below wait for
        // it, for up to 60 seconds.
        final Object[] result = new Object[2];
        group.getTheme().prepareInBackground(group, null, new Theme.ThemeCompletionListener() {
            @Override
            public void onComplete(Theme theme, Composition composition, Throwable error) {
                result[0] = composition;
                result[1] = error;
                done.countDown();
            }
        }, null);
        assertTrue(done.await(60, TimeUnit.SECONDS));

        assertNull(result[1]);
        Composition composition = (Composition) result[0];
        assertNotNull(composition);
        assertFalse(composition.getAllVisualSections().isEmpty());
        // After preparation, the theme's audio is the no_audio asset instead of the cloud track
        // checked above.
        assertEquals("asset://audio?p=no_audio.m4a", group.getTheme().getAudioGpid());
    }

    /** The featured tracks stand-in over the folder, serving one track whose image (t.png) is track 1's. */
    private FeaturedTracksServer serveImage(File folder) throws IOException {
        new File(folder, "t.wav").createNewFile();
        // png writes the file in the temp root, and it is then moved into the served folder as
        // t.png, sharing t.wav's base name.
        png("t", Color.CYAN, 160).renameTo(new File(folder, "t.png"));
        return new FeaturedTracksServer(folder, 0);
    }

    private Throwable prepare(List<Segment> segments) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final Throwable[] error = new Throwable[1];
        // The error is null on success. A run that never completes fails the 30-second wait
        // instead of returning.
        AssetCacheManager.getInstance().prepareAssets(segments, com.altarel.transcoder.HelixVideoTranscoder.Profile.STANDARD, null,
                new AssetCacheManager.CompletionListener() {
                    @Override
                    public void onComplete(AssetCacheManager acm, List<Segment> ready, boolean cancelled, Throwable e) {
                        error[0] = e;
                        done.countDown();
                    }
                }, false);
        assertTrue(done.await(30, TimeUnit.SECONDS));
        return error[0];
    }

    @Test
    public void storyPhotosGivenByUrlAreDownloadedAndAMissingOneFailsTheRun() throws Exception {
        File folder = tmp.newFolder("served");
        FeaturedTracksServer server = serveImage(folder);
        try {
            List<Segment> segments = new ArrayList<>();
            // Track 1 exists and track 9 does not, so one download succeeds and one fails.
            for (String path : new String[] {"/tracks/1/image", "/tracks/9/image"}) {
                // as a shared label hands the SDK its remote items
                segments.add(new PhotoSegment(MediaItem.fromProxy(new MediaItemProxy(path, null, Uri.parse(server.getUrl() + path),
                        null, new Date(), null, new MediaTypeProxy(MediaType.PHOTO), null, 0)), 4420));
            }
            // One failed download makes the whole run report ACMCloudException. The good segment
            // still ends on a downloaded copy of t.png's length, and the bad one on the image
            // placeholder URL.
            assertTrue(prepare(segments) instanceof ACMCloudException);
            assertEquals(new File(folder, "t.png").length(), segments.get(0).getUrl().getFile().length());
            assertEquals(Segment.imagePlaceholderUrl, segments.get(1).getUrl());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aRunStartedFromTheCompletionOfAnotherCompletes() throws Exception {
        File folder = tmp.newFolder("next");
        FeaturedTracksServer server = serveImage(folder);
        try {
            MediaItem local = item("local", 0x10000, "local", URL.forFile(png("local", Color.RED, 160)), 1000);
            MediaItem remote = item("remote", 0x10000, "RTACloud", new URL(server.getUrl() + "/tracks/1/image"), 5000);
            final CountDownLatch next = new CountDownLatch(1);
            // the local photo is ready at once; its completion starts the remote download
            AssetCacheManager.getInstance().prepareAssets(new ArrayList<>(Collections.singletonList(new PhotoSegment(local, 4420))),
                    com.altarel.transcoder.HelixVideoTranscoder.Profile.STANDARD, null, (acm, ready, downloads, e) ->
                            acm.prepareAssets(new ArrayList<>(Collections.singletonList(new PhotoSegment(remote, 4420))),
                                    com.altarel.transcoder.HelixVideoTranscoder.Profile.STANDARD, null,
                                    (acm2, ready2, downloads2, e2) -> next.countDown(), false), false);
            assertTrue(next.await(30, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFailedLocalPhotoLeavesTheUsersOwnFile() throws Exception {
        File mine = png("mine", Color.GREEN, 160);
        // a failed job deletes its segment's file; a local photo with no cached copy resolves to the original
        AssetCacheManager.getInstance().deleteSegmentFile(new PhotoSegment(item("mine", 0x10000, "local", URL.forFile(mine), 1000), 4420));
        assertTrue(mine.exists());
    }

    @Test
    public void panoramaCopiedByTheScenesIsCroppedIntoTheCache() throws Exception {
        MediaItem pano = item("pano", 0x10000, "local", URL.forFile(png("pano", Color.BLUE, 480)), 5000);
        pano.setVideoWidth(480);
        pano.setVideoHeight(120);
        // The outer segment is built from another PhotoSegment. Preparing the 480×120 picture must
        // succeed and leave a cache file named photo_… rather than pano.png.
        PhotoSegment copy = new PhotoSegment(new PhotoSegment(pano, 4420));
        assertNull(prepare(new ArrayList<>(Collections.singletonList(copy))));
        assertTrue(copy.getUrl().getFile().getName().startsWith("photo_"));
    }

    @Test
    public void remotePhotoIsDownloadedIntoTheCacheOnce() throws Exception {
        File folder = tmp.newFolder("server");
        FeaturedTracksServer server = serveImage(folder);
        try {
            MediaItem remote = item("remote", 0x10000, "RTACloud", new URL(server.getUrl() + "/tracks/1/image"), 5000);
            // The expected size is set to the served image's length before downloading.
            remote.setFileSize(new File(folder, "t.png").length());
            PhotoSegment segment = new PhotoSegment(remote, 4420);

            assertNull(prepare(new ArrayList<>(Collections.singletonList(segment))));
            File cached = segment.getUrl().getFile();
            assertNotNull(cached);
            assertEquals(new File(folder, "t.png").length(), cached.length());

            // With the server stopped, a new segment for the same remote item can only succeed
            // from the cache, and it must resolve to the very same file.
            server.stop();
            PhotoSegment again = new PhotoSegment(remote, 4420);
            assertNull(prepare(new ArrayList<>(Collections.singletonList(again))));
            assertEquals(cached, again.getUrl().getFile());

            // The shadowed ConnectivityManager reports no active network, so preparing an uncached
            // remote track must fail with NoConnectionException.
            Shadows.shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            MediaItem other = item("other", 0x10000, "RTACloud", new URL(server.getUrl() + "/tracks/2/image"), 6000);
            assertTrue(prepare(new ArrayList<>(Collections.singletonList(new PhotoSegment(other, 4420)))) instanceof NoConnectionException);
        } finally {
            server.stop();
        }
    }
}
