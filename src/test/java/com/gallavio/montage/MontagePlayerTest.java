/*
 * Checks MontagePlayer under Robolectric. setUp seeds the app's files folder with four one-byte
 * camera files and server-side JSON metadata, then refreshes the gallery plugin. The tests cover
 * how stories are assembled from local and remote items, how label and ad hoc playback report
 * problems through toasts, and how a shared story intent becomes a pending upload. Playback work
 * is posted back to the main looper, so tests drain it with waitForTask. A build that succeeds
 * stops at the SDK key check with InvalidSDKKeyException rather than playing.
 */
package com.gallavio.montage;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.altarel.realtimes.InvalidSDKKeyException;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.altarel.realtimes.Scene;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.Hj128I;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.local.GalleryPlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.montage.factory.OfflineMediaItemListFactory;
import com.gallavio.montage.factory.OnlineMediaItemListFactory;
import com.gallavio.montage.factory.StoryFactory;
import com.gallavio.montage.provider.DefaultLocalItemsProvider;
import com.gallavio.montage.provider.DefaultRemoteItemsProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MontagePlayerTest {

    private Activity activity;
    /**
     * Gallery plugin fetched from the controller in setUp; the item providers, the id lookups and
     * the upload checks all read its metadata table.
     */
    private RefreshablePlugin gallery;
    /**
     * Camera folder holding the local files; id() resolves file names against it.
     */
    private File local;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Controller controller = AppInitializer.i(activity).getController();
        // The tests rely on this layout under files/gallavio: local/Camera for device items, and
        // remote for one JSON file per server item plus labels.json.
        File home = new File(activity.getFilesDir(), "gallavio");
        local = new File(home, "local/Camera");
        File remote = new File(home, "remote");
        local.mkdirs();
        remote.mkdirs();
        // Of these four, only d.jpg gets no remote JSON below, which the still-uploading test
        // depends on.
        for (String name : new String[]{"a.jpg", "b.jpg", "c.mov", "d.jpg"}) {
            Files.write(new File(local, name).toPath(), new byte[]{1});
        }
        write(new File(remote, "a.jpg.json"), "{\"id\":\"a.jpg\",\"mediatype\":\"picture\",\"url\":\"http://127.0.0.1/a.jpg\",\"creationdate\":1000}");
        write(new File(remote, "b.jpg.json"), "{\"id\":\"b.jpg\",\"mediatype\":\"picture\",\"url\":\"http://127.0.0.1/b.jpg\",\"creationdate\":2000}");
        // The video's only link is playbackurl, and its metadata duration of 3000 is the value the
        // tests later read back through getDuration.
        write(new File(remote, "c.mov.json"), "{\"id\":\"c.mov\",\"mediatype\":\"video\",\"playbackurl\":\"http://127.0.0.1/c.mp4\","
                + "\"creationdate\":3000,\"metadata\":{\"duration\":3000}}");
        // Label 1 holds a, b and c; label 2 is empty for the nothing-to-make test; shared label 3
        // holds c, the movie-flagged m.mp4 and n.pdf, which has no mediatype.
        write(new File(remote, "labels.json"), "{\"labels\":[{\"id\":1,\"guid\":\"L1\",\"name\":\"Summer\",\"origin\":\"OWN\","
                + "\"items\":[\"a.jpg\",\"b.jpg\",\"c.mov\"]},{\"id\":2,\"guid\":\"L2\",\"name\":\"Empty\",\"origin\":\"OWN\",\"items\":[]},"
                + "{\"id\":3,\"guid\":\"L3\",\"name\":\"Trip\",\"origin\":\"SHARED\",\"items\":[\"c.mov\",\"m.mp4\",\"n.pdf\"]}]}");
        write(new File(remote, "m.mp4.json"), "{\"id\":\"m.mp4\",\"mediatype\":\"video\",\"url\":\"http://127.0.0.1/m.mp4\","
                + "\"clientproperties\":[{\"name\":\"ismovie\",\"value\":true}]}");
        write(new File(remote, "n.pdf.json"), "{\"id\":\"n.pdf\",\"url\":\"http://127.0.0.1/n.pdf\"}");
        gallery = controller.getRefreshablePluginManager().getRefreshablePlugin(GalleryPlugin.ID);
        // This refresh must have run before any test body so that id() and the providers find the
        // items' rows in the metadata table.
        controller.getRefreshTrigger().refresh(true, Collections.singletonList(gallery));
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Maps a local file name to the key of its metadata row, the form of id that playAdHoc and the
     * ad hoc list factory take.
     */
    private Long id(String name) {
        return (Long) MediaMetadataUtils.findItemForLocalFile(new File(local, name), gallery.getMetadataTable()).getKey();
    }

    /** Runs the main looper until the AsyncTask's background work has been posted back. */
    private static void waitForTask() throws InterruptedException {
        // About two seconds in all: each round sleeps 50 ms, then runs whatever was posted to the
        // main looper; the assertThrows calls expect an exception from that posted work to come
        // out of this method.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void initializeEndsInInvalidKeyAsTheKeyIsHidden() {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> MontagePlayer.initialize(activity.getApplication(), new Hj128I()));
        // The exact message is compared, so rewording it in MontagePlayer fails this test.
        assertEquals("Invalid RT SDK key", e.getMessage());
    }

    @Test
    public void playLabelBuildsTheStoryFromLocalAndRemoteItemsAndStopsAtTheKeyCheck() throws Exception {
        Label summer = new Label(1, "L1", "Summer", "OWN", false);
        List<MediaItem> items = new OfflineMediaItemListFactory(new DefaultLocalItemsProvider(gallery),
                new DefaultRemoteItemsProvider(gallery)).create(summer);
        // a.jpg and b.jpg from the device; the MOV is left out locally and comes from the server
        assertEquals(3, items.size());
        // The video sits last, after the two local pictures, and its duration comes from the 3000
        // in c.mov's remote metadata.
        assertEquals(MediaType.VIDEO, items.get(2).getMediaType());
        assertEquals(3000L, items.get(2).getDuration());
        Story story = StoryFactory.createStory(new ArrayList<>(items), "Summer");
        assertEquals(3, story.getScenes().size());
        for (Scene scene : story.getScenes()) {
            // Worked case: pictures get a fixed 4000 per scene while the video keeps its own
            // length, so a.jpg and b.jpg give 4000 each and c.mov gives 3000.
            assertEquals(scene.getMediaItem().getMediaType() == MediaType.PHOTO ? 4000L : 3000L, scene.getDuration());
        }

        // play returns at once; the failure at the key check only surfaces while waitForTask
        // drains the main looper.
        MontagePlayer.from(activity).play(summer);
        assertThrows(InvalidSDKKeyException.class, MontagePlayerTest::waitForTask);
    }

    @Test
    public void sharedLabelTakesTheServersItemsAndLeavesMoviesAndItemsWithoutMediaTypeOut() {
        List<MediaItem> items = new OnlineMediaItemListFactory(new DefaultRemoteItemsProvider(gallery))
                .create(new Label(3, "L3", "Trip", "SHARED", true));
        // Of c.mov, m.mp4 and n.pdf only c.mov remains: m.mp4 carries the ismovie client property
        // and n.pdf has no mediatype.
        assertEquals(1, items.size());
        // The asset URI is c.mov's playbackurl, since its JSON has no url field.
        assertEquals("http://127.0.0.1/c.mp4", items.get(0).getAssetUri().toString());
    }

    @Test
    public void playLabelWithoutItemsTellsTheUser() throws Exception {
        // Label 2 lists no items, so playback ends with a toast that appears only after the posted
        // work has run.
        MontagePlayer.from(activity).play(new Label(2, "L2", "Empty", "OWN", false));
        waitForTask();
        assertEquals("There is nothing to make a movie from", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playAdHocTakesTwoToAHundredItems() throws Exception {
        // The count check runs before any posted work: false is returned and the toast is already
        // there without waitForTask; one item is too few.
        assertFalse(MontagePlayer.from(activity).playAdHoc(Collections.singletonList(id("a.jpg")), gallery));
        assertEquals("Select at least 2 items for a movie", ShadowToast.getTextOfLatestToast());
        // 101 copies of one id is one over the limit; duplicates are counted as they are, or this
        // would be a single item and give the too-few message instead.
        assertFalse(MontagePlayer.from(activity).playAdHoc(new ArrayList<>(Collections.nCopies(101, id("a.jpg"))), gallery));
        assertEquals("Select at most 100 items for a movie", ShadowToast.getTextOfLatestToast());

        List<Long> ids = Arrays.asList(id("a.jpg"), id("c.mov"));
        // a.jpg and c.mov both have server entries, so both become items, the video with its 3000
        // from remote metadata.
        List<MediaItem> items = new OnlineMediaItemListFactory(new DefaultRemoteItemsProvider(gallery)).create(ids, gallery);
        assertEquals(2, items.size());
        assertEquals(3000L, items.get(1).getDuration());
        // Two ids pass the count check, so true is returned and the run ends at the key check
        // inside waitForTask.
        assertTrue(MontagePlayer.from(activity).playAdHoc(ids, gallery));
        assertThrows(InvalidSDKKeyException.class, MontagePlayerTest::waitForTask);
    }

    @Test
    public void playAdHocWithItemsNotOnTheServerYetTellsTheUser() throws Exception {
        // The count check passes and true is returned, but d.jpg has no remote JSON, so the later
        // build reports the selection as still uploading.
        assertTrue(MontagePlayer.from(activity).playAdHoc(Arrays.asList(id("a.jpg"), id("d.jpg")), gallery));
        waitForTask();
        assertEquals("The items you selected are still uploading. Try again later", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharedStoryIsImportedIntoTheGallery() throws Exception {
        // The shared movie is a three-byte cache file, referenced by file URIs with a localhost
        // host as both asset and thumbnail.
        File movie = new File(activity.getCacheDir(), "shared.mp4");
        Files.write(movie.toPath(), new byte[]{1, 2, 3});
        ArrayList<MediaItemProxy> videos = new ArrayList<>(Collections.singletonList(new MediaItemProxy("shared",
                "Shared", Uri.parse("file://localhost" + movie.getPath()), Uri.parse("file://localhost" + movie.getPath()),
                new Date(), null, MediaType.VIDEO.toProxy(), null, 3000L)));
        Bundle bundle = new Bundle();
        // The proxy list goes into a Bundle under SharedStory, and that Bundle goes into the
        // intent under the same key; the accepted case below is built with this nesting.
        bundle.putSerializable("SharedStory", videos);
        Intent send = new Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra("SharedStory", bundle);

        // the host receives the share (its manifest entry) and hands it on
        assertEquals("com.gallavio.android.ExampleHostActivity",
                activity.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        // A send intent carrying the bundle is accepted, while a bare VIEW intent with no extras
        // gives false.
        assertTrue(MontagePlayer.handleShareIntent(send));
        assertFalse(MontagePlayer.handleShareIntent(new Intent(Intent.ACTION_VIEW)));
        // Polls up to 40 times 50 ms, leaving early once the import has queued a pending upload.
        for (int i = 0; i < 40 && Controller.getInstance().getPendingUploadRepository().getAll().isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Exactly one upload is queued, and its item id has a row in the gallery's metadata table.
        assertEquals(1, Controller.getInstance().getPendingUploadRepository().getAll().size());
        assertNotNull(MediaMetadataUtils.retrieveItemTuple(
                Controller.getInstance().getPendingUploadRepository().getAll().get(0).itemId, gallery.getMetadataTable()));
    }
}
