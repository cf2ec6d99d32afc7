/*
 * Tests the local-music picker against a real media library filled with five items, of which only
 * the three audio items with local locations 1 or 2 appear, ordered by title with case ignored.
 * present() swaps AsyncTask's executor for a paused one and runs the looper and the background
 * work in a fixed order, so the list is filled before any assertion. The right button closes the
 * dialog with result 1, and the tests then read hasNoAdditions and getSortedSelection. setUp opens
 * the library before saving items; tearDown dismisses dialogs before releasing the library and the
 * notification center.
 */
package com.altarel.IMP.ui.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Picking local music: the library's local audio, sorted by title, through the dialog. */
@RunWith(RobolectricTestRunner.class)
public class LocalTracksFilterDialogTest {

    /**
     * Result codes passed to the completion handler given in present().
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        NotificationCenter.acquire();
        ApplicationHolder.getInstance().setApplication(RuntimeEnvironment.getApplication());
        MediaLibrary.open(RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ApplicationHolder.getInstance().setActivity(activity);
        PlaceholderImages.loadResources(activity);
        // Expected listing drops "Not local" (location 256) and "A video" (type 16384); "alpha"
        // comes before "Bravo" even though lowercase sorts after uppercase by code point, so case
        // is ignored.
        MediaLibrary.getInstance().saveEntities(Arrays.asList(
                item("Charlie", 1, 1), item("alpha", 1, 1), item("Bravo", 1, 2),
                item("Not local", 1, 256), item("A video", 16384, 1)));
    }

    @After
    public void tearDown() {
        ViewController.dismissActiveDialogs();
        MediaLibrary.release();
        NotificationCenter.release();
    }

    /**
     * Each item is on device "local" with the title as its persistent id and "gpid:" plus the
     * title as its global id, which the second test uses to look Charlie up.
     */
    private static MediaItem item(String title, int mediaType, int location) {
        MediaItem item = new MediaItem();
        item.setTitle(title);
        item.setArtist("Band");
        item.setMediaType(mediaType);
        item.setLocalFileLocation(location);
        item.setDeviceID("local");
        item.setPersistentID(title);
        item.setGlobalPersistentID("gpid:" + title);
        return item;
    }

    private LocalTracksFilterDialog present(List<MediaItem> selection) {
        // The override must happen before the dialog is created, so its background loading queues
        // on this executor instead of running at once.
        PausedExecutorService loader = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loader);
        LocalTracksFilterDialog dialog = new LocalTracksFilterDialog();
        dialog.present(selection, (vc, result) -> results.add(result));
        // Order matters: idle to run what present() posted, run the queued background work, then
        // idle again so anything it posts back to the main thread runs before the caller reads the
        // content.
        shadowOf(Looper.getMainLooper()).idle();
        loader.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    private static List<String> titles(LocalTracksFilterDialog dialog) {
        ViewGroup frame = (ViewGroup) dialog.getContentView().findViewById(R.id.content_frame);
        List<String> titles = new ArrayList<>();
        // Titles come in row order, so the list reflects the dialog's sort.
        for (int i = 0; i < frame.getChildCount(); i++) {
            titles.add(((TextView) frame.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void addingATrackReturnsItAsTheSelection() {
        LocalTracksFilterDialog dialog = present(null);
        assertEquals(Arrays.asList("alpha", "Bravo", "Charlie"), titles(dialog));

        ViewGroup frame = (ViewGroup) dialog.getContentView().findViewById(R.id.content_frame);
        // Row 1 is "Bravo" in the sorted list; adding it and pressing the right button records 1
        // and makes it the first selected item.
        frame.getChildAt(1).findViewById(R.id.add_item_button).performClick();
        dialog.getContentView().findViewById(R.id.right_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(1), results);
        assertFalse(dialog.hasNoAdditions());
        assertEquals("Bravo", dialog.getSortedSelection().get(0).getTitle());
    }

    @Test
    public void addWithTheSelectionUnchangedKeepsTheSelection() {
        // Reading Charlie back from the library by its global id gives the stored entity; passing
        // it as the selection and confirming without changes leaves hasNoAdditions true and the
        // selection equal to that one item.
        MediaItem current = MediaLibrary.getInstance().<MediaItem>queryEntities(
                com.altarel.IMP.medialibrary.MediaLibraryQuery.forPersistentId("gpid:Charlie")).get(0);
        LocalTracksFilterDialog dialog = present(Arrays.asList(current));
        dialog.getContentView().findViewById(R.id.right_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(1), results);
        assertTrue(dialog.hasNoAdditions());
        assertEquals(Arrays.asList(current), dialog.getSortedSelection());
    }
}
