/*
 * Drives the scene filter dialog and the scene trimmer dialog under Robolectric through their real
 * views. Each test presents a dialog, clicks or drags on its views, and runs the main looper so
 * queued work has happened. It then checks the completion codes collected in results and the
 * changed model. setUp registers the application and a set-up activity in ApplicationHolder, opens
 * the media library, and loads the placeholder and tile bitmaps from that activity's resources.
 * tearDown dismisses any dialog left open, then releases the library and the notification center
 * in reverse of how they were acquired.
 */
package com.altarel.IMP.ui.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.PhotoSegment;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.realtimes.VideoSegment;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.view.TableView;
import com.altarel.IMP.ui.view.TimeRangeSelectorView;
import com.altarel.IMP.ui.view.mediatiles.SceneTileView;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Scene selection for a story and trimming a video scene, as the story editor opens them. */
@RunWith(RobolectricTestRunner.class)
public class SceneSelectionDialogsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Completion codes passed to each dialog's callback, in call order; an empty list means the
     * dialog never reported completion.
     */
    private final List<Integer> results = new ArrayList<>();

    @Before
    public void setUp() {
        NotificationCenter.acquire();
        ApplicationHolder.getInstance().setApplication(RuntimeEnvironment.getApplication());
        MediaLibrary.open(RuntimeEnvironment.getApplication());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ApplicationHolder.getInstance().setActivity(activity);
        PlaceholderImages.loadResources(activity);
        SceneTileView.loadBitmaps(activity.getResources(), activity.getResources().getDisplayMetrics());
    }

    @After
    public void tearDown() {
        ViewController.dismissActiveDialogs();
        MediaLibrary.release();
        NotificationCenter.release();
    }

    /**
     * Backs each media item with a real, empty file in the temporary folder so its asset URL names
     * an existing path; the name doubles as title and persistent ID, which is how the reorder test
     * reads the final order back.
     */
    private MediaItem item(String name, int type) throws Exception {
        File file = tmp.newFile(name);
        MediaItem item = new MediaItem();
        item.setTitle(name);
        item.setPersistentID(name);
        item.setGlobalPersistentID("gpid:" + name);
        item.setDeviceID("local");
        item.setMediaType(type);
        item.setAssetUrl(URL.forFile(file));
        return item;
    }

    private Segment photo(String name) throws Exception {
        return new PhotoSegment(item(name, 0x10000), 4000);
    }

    /**
     * Runs the work queued on the main looper so that presentation and button handling have
     * happened before the asserts read views or results.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The scenes reach the controller only through the group's theme; the callback records each
     * result code, and idling lets the presentation finish before the test touches the views.
     */
    private RealTimesContentFilterViewController present(List<SceneSelection> scenes) {
        RealTimesGroup group = new RealTimesGroup();
        group.getTheme().setSceneSelectionList(scenes);
        RealTimesContentFilterViewController filter = new RealTimesContentFilterViewController();
        filter.presentForGroup(group, 0, (vc, result) -> results.add(result));
        idle();
        return filter;
    }

    /**
     * Walks the visible table rows and each row's child tiles in order, leaving out hidden tiles,
     * so each entry is a shown scene and index 2 in a three-scene list is the third scene.
     */
    private static List<SceneTileView> tiles(RealTimesContentFilterViewController filter) {
        List<SceneTileView> tiles = new ArrayList<>();
        TableView table = (TableView) filter.getContentView().findViewById(R.id.list_view);
        for (View row : table.getVisibleTableViewCells()) {
            for (int i = 0; i < ((ViewGroup) row).getChildCount(); i++) {
                SceneTileView tile = (SceneTileView) ((ViewGroup) row).getChildAt(i);
                if (tile.getVisibility() == View.VISIBLE) tiles.add(tile);
            }
        }
        return tiles;
    }

    /**
     * Screen-space centre of a view, the point the drag callbacks take: a view at (100, 200) that
     * is 80 by 60 gives (140, 230).
     */
    private static PointF centerOf(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new PointF(location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f);
    }

    @Test
    public void selectsAndReordersScenesAndReturnsThemOnDone() throws Exception {
        // a and b start selected and c does not; the list is copied into an ArrayList so the
        // controller gets a resizable list rather than the fixed-size view from Arrays.asList.
        RealTimesContentFilterViewController filter = present(new ArrayList<>(Arrays.asList(
                new SceneSelection(photo("a.jpg"), true), new SceneSelection(photo("b.jpg"), true), new SceneSelection(photo("c.jpg"), false))));
        View content = filter.getContentView();
        TextView info = (TextView) content.findViewById(R.id.selection_info);
        assertEquals("2 of 3", info.getText().toString());

        // Clicking the unselected third tile selects c, raising the count from 2 of 3 to 3 of 3.
        tiles(filter).get(2).performClick();
        assertEquals("3 of 3", info.getText().toString());
        assertEquals("About 15s", ((TextView) content.findViewById(R.id.video_duration)).getText().toString());

        // long-press drag of the first scene onto the last tile
        TableView table = (TableView) content.findViewById(R.id.list_view);
        List<SceneTileView> tiles = tiles(filter);
        // The drag callbacks take row views and row indexes, so the tiles' parents are used; the
        // first tile's row is index 0.
        View firstRow = (View) tiles.get(0).getParent();
        View lastRow = (View) tiles.get(2).getParent();
        int lastRowIndex = table.getVisibleTableViewCells().indexOf(lastRow);
        // Start, move and drop arrive in the order a touch drag delivers them; dropping a on the
        // last tile should leave the order b, c, a.
        filter.createDragImage(table, 0, firstRow, centerOf(tiles.get(0)));
        filter.onDragMoved(table, lastRowIndex, lastRow, centerOf(tiles.get(2)));
        filter.onDragDropped(table, lastRowIndex, lastRow, centerOf(tiles.get(2)));

        // right_button is the done control; result 1 with b, c, a all selected shows the click and
        // the drag both reached the returned selections, and the added-photo count of 1 is c, the
        // one newly selected scene.
        content.findViewById(R.id.right_button).performClick();
        idle();
        assertEquals(Arrays.asList(1), results);
        List<String> order = new ArrayList<>();
        for (SceneSelection selection : filter.getSelections()) {
            assertTrue(selection.isSelected());
            order.add(selection.getSegment().getMediaItem().getTitle());
        }
        assertEquals(Arrays.asList("b.jpg", "c.jpg", "a.jpg"), order);
        assertEquals(1, filter.getAddedPhotoCount());
    }

    @Test
    public void doneWithNothingSelectedShowsTheAlertAndStaysOpen() throws Exception {
        // The only scene starts selected, so clicking its tile leaves nothing selected; done then
        // raises an alert as the active dialog instead of calling back, and the removed-photo
        // count records the one deselection.
        RealTimesContentFilterViewController filter = present(new ArrayList<>(Arrays.asList(new SceneSelection(photo("a.jpg"), true))));
        tiles(filter).get(0).performClick();
        filter.getContentView().findViewById(R.id.right_button).performClick();
        idle();

        assertTrue(results.isEmpty());
        assertTrue(ViewController.getActiveDialog() instanceof AlertViewController);
        assertEquals(1, filter.getRemovedPhotoCount());
    }

    @Test
    public void trimmingWritesTheRangeBackToTheSegment() throws Exception {
        // Registering 20,000 ms of media info for this file's path is what lets the shadow media
        // player prepare it.
        MediaItem video = item("clip.mp4", 0x100);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAssetUrl().getPath()),
                new ShadowMediaPlayer.MediaInfo(20_000, 0));
        SceneTrimmerDialog trimmer = new SceneTrimmerDialog();
        // The segment starts at 1000 ms of the source and runs 5000 ms, the values the
        // unchanged-range test reads back.
        trimmer.setSegment(new VideoSegment(video, 1000, 5000, 5000));
        trimmer.showModal((vc, result) -> results.add(result));
        idle();
        TextureView surface = (TextureView) trimmer.getContentView().findViewById(R.id.video_view);
        // Robolectric creates no surface for the TextureView, so the test calls the view's
        // listener itself, as the view would once its surface exists.
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        idle();
        TimeRangeSelectorView range = (TimeRangeSelectorView) trimmer.getContentView().findViewById(R.id.time_range_selector_view);
        // The selector's values come back divided by 1000: start 2,500,000 becomes source start
        // 2500, and stop minus start, 5,000,000, becomes duration 5000.
        range.setTimeRangeStart(2_500_000);
        range.setTimeRangeStop(7_500_000);
        trimmer.getContentView().findViewById(R.id.right_button).performClick();
        idle();

        assertEquals(Arrays.asList(1), results);
        assertEquals(2500, trimmer.getSegment().getSourceStartTime());
        assertEquals(5000, trimmer.getSegment().getSourceDuration());
    }

    @Test
    public void doneOnAVideoThatDoesNotOpenKeepsTheSegmentsRange() throws Exception {
        // no media info for this file: the trimmer's player cannot prepare it
        MediaItem video = item("broken.mp4", 0x100);
        SceneTrimmerDialog trimmer = new SceneTrimmerDialog();
        trimmer.setSegment(new VideoSegment(video, 1000, 5000, 5000));
        trimmer.showModal((vc, result) -> results.add(result));
        idle();
        TextureView surface = (TextureView) trimmer.getContentView().findViewById(R.id.video_view);
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        idle();
        trimmer.getContentView().findViewById(R.id.right_button).performClick();
        idle();

        // Done still completes with 1, but with no prepared player the segment keeps its 1000 ms
        // start and 5000 ms duration.
        assertEquals(Arrays.asList(1), results);
        assertEquals(1000, trimmer.getSegment().getSourceStartTime());
        assertEquals(5000, trimmer.getSegment().getSourceDuration());
    }
}
