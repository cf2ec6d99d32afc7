/*
 * Checks the import of a movie the player saved. MediaItemImport moves the cached file into the
 * Movies folder under a cleaned name that does not clash, records it in the gallery metadata with
 * the movie flag, queues it for upload and shows a notice with a View action. Two further tests
 * drive MediaItemUpload.addToDigitalLife and MediaItemRename.rename directly through
 * renameSavedMovieInto. They check that when the move fails, or no free name is left, the row's
 * path and the file stay where they were.
 */
package com.gallavio.montage.upload;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;
import com.gallavio.android.AppInitializer;
import com.gallavio.client.controller.ClientProperty;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.source.local.GalleryPlugin;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.PendingUpload;
import com.gallavio.functional.Optional;
import com.gallavio.montage.ui.ActivityUIWrapper;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaItemImportTest {

    /**
     * Depth-first walk that collects the text of every TextView, including ones nested in groups,
     * so the notice can be found without knowing its view ids.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void savedMovieIsAddedRenamedIntoMoviesQueuedForUploadAndAnnounced() throws Exception {
        // Rx computation and main-thread work run on the calling thread, so the import finishes
        // within handleImport and one looper idle; the finally block resets both hooks so later
        // tests get the default schedulers.
        RxJavaPlugins.setComputationSchedulerHandler(s -> Schedulers.trampoline());
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            Controller controller = AppInitializer.i(activity).getController();
            // Only the movie file is written; the thumbnail file is never created, and the test
            // checks only that its path is copied into the row.
            File saved = new File(activity.getCacheDir(), "story123.mp4");
            File thumb = new File(activity.getCacheDir(), "story123.jpg");
            Files.write(saved.toPath(), new byte[]{1, 2, 3});
            // A one-byte My_Movie.mp4 already sits in Movies, so the first free name is
            // My_Movie(1).mp4.
            File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            movies.mkdirs();
            Files.write(new File(movies, "My_Movie.mp4").toPath(), new byte[]{9});
            MediaItem movie = new MediaItem(MediaType.VIDEO, "story123");
            movie.setAssetUri(Uri.parse("file://localhost" + saved.getPath()));
            movie.setThumbnailUri(Uri.parse("file://localhost" + thumb.getPath()));
            // Worked case: the title " My Movie! " loses its outer spaces and the "!", and its
            // inner space becomes an underscore, giving My_Movie; that name is taken, so the file
            // ends up as My_Movie(1).mp4.
            movie.setTitle(" My Movie! ");

            new MediaItemImport().handleImport(movie, Optional.of(new ActivityUIWrapper(activity)));
            // Runs the work posted to the main looper before the assertions look at files and
            // views.
            shadowOf(Looper.getMainLooper()).idle();

            File target = new File(movies, "My_Movie(1).mp4");
            assertTrue(target.exists());
            // The file is moved, not copied: it now exists only under the new name.
            assertFalse(saved.exists());
            Table table = controller.getRefreshablePluginManager().getRefreshablePlugin(GalleryPlugin.ID).getMetadataTable();
            List<PendingUpload> uploads = controller.getPendingUploadRepository().getAll();
            assertEquals(1, uploads.size());
            // The single pending upload's item id leads to the row, which must hold the new path
            // and name, the thumbnail's file path taken from its URI, and the movie flag as the
            // string true.
            Tuple row = MediaMetadataUtils.retrieveItemTuple(uploads.get(0).itemId, table);
            assertEquals(target.getPath(), MediaMetadataUtils.getItemPath(row));
            assertEquals("My_Movie(1).mp4", MediaMetadataUtils.getItemStringValue("name", row));
            assertEquals(thumb.getPath(), MediaMetadataUtils.getItemStringValue("thumbnail_path", row));
            assertEquals("true", MediaMetadataUtils.getClientProperty(row, ClientProperty.IS_MOVIE));

            List<String> texts = new ArrayList<>();
            // Every text under the decor view is searched; both the message and the View action
            // must be present.
            texts(activity.getWindow().getDecorView(), texts);
            assertTrue(texts.contains("Movie saved"));
            assertTrue(texts.contains("View"));
        } finally {
            RxJavaPlugins.reset();
            RxAndroidPlugins.reset();
        }
    }

    /** Adds a movie saved as story123.mp4 in the cache to the host's items, renames it "My Movie" into the folder and returns its row's path. */
    private static String renameSavedMovieInto(File targetDir) throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Controller controller = AppInitializer.i(activity).getController();
        File saved = new File(activity.getCacheDir(), "story123.mp4");
        Files.write(saved.toPath(), new byte[]{1, 2, 3});
        MediaItem movie = new MediaItem(MediaType.VIDEO, "story123");
        movie.setAssetUri(Uri.parse("file://localhost" + saved.getPath()));
        movie.setThumbnailUri(Uri.parse("file://localhost" + saved.getPath()));
        // addToDigitalLife creates the metadata row, and its item id is used to read the row both
        // before and after the rename.
        ItemInfo info = MediaItemUpload.addToDigitalLife(movie);
        Table table = controller.getRefreshablePluginManager().getRefreshablePlugin(GalleryPlugin.ID).getMetadataTable();

        MediaItemRename.rename(Optional.ofNullable(MediaMetadataUtils.retrieveItemTuple(info.itemId, table)),
                table, "My Movie", targetDir, controller.getMediaUtils());
        // The row is read again after rename, so the returned path shows what rename stored rather
        // than what the first read held.
        return MediaMetadataUtils.getItemPath(MediaMetadataUtils.retrieveItemTuple(info.itemId, table));
    }

    @Test
    public void movieThatCannotBeMovedKeepsItsPathInTheRow() throws Exception {
        // The helper writes story123.mp4 into this same cache folder, so this is the path a failed
        // rename must leave in the row.
        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "story123.mp4");
        // a file where the target folder should be: the move into it fails
        File notAFolder = new File(saved.getParentFile(), "Movies");
        Files.write(notAFolder.toPath(), new byte[]{9});

        // The row still points at the cache file, and the file was not deleted.
        assertEquals(saved.getPath(), renameSavedMovieInto(notAFolder));
        assertTrue(saved.exists());
    }

    @Test
    public void movieIsNotMovedOverAnEarlierOneWhenAllTenNamesAreTaken() throws Exception {
        File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "story123.mp4");
        // The target here is a Movies subfolder of the cache passed to rename, not the public
        // Movies directory.
        File movies = new File(saved.getParentFile(), "Movies");
        movies.mkdirs();
        // All ten names are taken, My_Movie.mp4 and My_Movie(1) to My_Movie(9), each holding one
        // byte.
        Files.write(new File(movies, "My_Movie.mp4").toPath(), new byte[]{9});
        for (int i = 1; i < 10; i++)
            Files.write(new File(movies, "My_Movie(" + i + ").mp4").toPath(), new byte[]{9});

        // With no free name, rename leaves the row at the cache path, and My_Movie.mp4 still has
        // length 1 rather than the movie's 3 bytes, so nothing was overwritten.
        assertEquals(saved.getPath(), renameSavedMovieInto(movies));
        assertEquals(1, new File(movies, "My_Movie.mp4").length());
    }
}
