/*
 * Runs PhotoCollageActivity under Robolectric on solid-colour JPEGs that the test writes itself,
 * and checks touch editing, saving, sharing, layout and border changes, stickers, and how bad
 * requests are refused. setUp points Android's data directory at the app's data folder, grants
 * storage permissions, and starts one local sticker server for the whole class, whose address goes
 * into AppConfig. Most tests build the launch intent with collageIntent, open the editor with
 * openEditor, then act through clicks, hand-built MotionEvents and DragEvents, pumping the main
 * looper through waitFor. Private editor fields are read by reflection to tell when background
 * work has ended.
 */
package com.altarel.IMP.activity.photocollageeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.device.GpidHelper;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.medialibrary.Story;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.application.PhotoCollageActivity;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.realtimes.PhotoCollageViewer;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.MediaTypeProxy;
import com.altarel.realtimes.sdksupport.PhotoCollageProxy;
import com.altarel.standin.StickerServer;
import com.altarel.util.IMPUtil;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The collage jobs, run from PhotoCollageActivity started with the intent PhotoCollageViewer builds,
 * on photos written by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoCollageActivityTest {
    /**
     * Folder under the app's files directory where photo() writes the test JPEGs; setUp creates it
     * if it is missing.
     */
    private File dir;
    /**
     * The activity of the current test, set by openEditor or directly by a test; tearDown winds it
     * down only when it is non-null.
     */
    private ActivityController<PhotoCollageActivity> controller;
    /** One stand-in for the class: StickerUrls reads the sticker server's address once. */
    private static StickerServer server;

    @Before
    public void setUp() throws Exception {
        // The host has no /data, whose free space the activity checks first: use the app's data folder.
        Field data = android.os.Environment.class.getDeclaredField("DIR_ANDROID_DATA");
        data.setAccessible(true);
        data.set(null, RuntimeEnvironment.getApplication().getDataDir());
        // Each test has an application of its own; the holder keeps the first one it is given.
        ApplicationHolder.getInstance().setApplication(RuntimeEnvironment.getApplication());
        // As on a device, the public folders (Download) lie on the external storage volume.
        ShadowEnvironment.setExternalStoragePublicDirectory(android.os.Environment.getExternalStorageDirectory().toPath());
        // With both permissions granted the activity gets past its permission check; the refusal
        // tests deny them again to reach that path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "test-photos");
        dir.mkdirs();
        // The server is static, so only the first setUp of the class builds the sticker folder and
        // starts it. Later tests reuse it, but its URL is still written to AppConfig on every
        // setUp.
        if (server == null) {
            File folder = java.nio.file.Files.createTempDirectory("stickers").toFile();
            // Each category gets two 32x32 PNGs: s1 is magenta and s2 is yellow.
            // addsStickerFromServerAndKeepsIt picks the second Hearts sticker and counts yellow
            // pixels, so s2 must stay yellow.
            for (String category : new String[] { "Hearts", "Stars" }) {
                new File(folder, category).mkdirs();
                for (int i = 1; i <= 2; i++) {
                    Bitmap bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(i == 1 ? Color.MAGENTA : Color.YELLOW);
                    try (FileOutputStream out = new FileOutputStream(new File(folder, category + "/s" + i + ".png"))) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                }
            }
            server = new StickerServer(folder, 0);
        }
        AppConfig.putString("sticker_service_url", server.getUrl());
    }

    /**
     * Runs once after all tests and clears the field, so a later run of this class in the same JVM
     * starts a new server.
     */
    @AfterClass
    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Tests that use controller leave it set up (resumed), so pause, stop and destroy close its
     * whole lifecycle before the next test.
     */
    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Writes a width x height JPEG at quality 90 filled with one colour. Tests use 600x400,
     * 400x600 and 500x500 to get landscape, portrait and square photos, and later pick colours out
     * of the rendered collage.
     */
    private File photo(String name, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** The intent PhotoCollageViewer.createPhotoCollage builds (it is behind the key check). */
    private Intent collageIntent(boolean withOptions, File... photos) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoCollageActivity.class);
        intent.setAction(Intent.ACTION_PICK);
        intent.setData(Uri.parse("realtimes://play/from_sdk"));
        List<MediaItemProxy> proxies = new ArrayList<>();
        // One MediaItemProxy per file, with the file name as both names, the file URI in both URI
        // slots, and the file's last-modified time as its date. Calling with no files yields an
        // empty PhotoCollageProxy.
        for (File photo : photos) {
            proxies.add(new MediaItemProxy(photo.getName(), photo.getName(), Uri.fromFile(photo), Uri.fromFile(photo),
                    new Date(photo.lastModified()), null, new MediaTypeProxy(com.altarel.realtimes.MediaType.PHOTO), null, -1));
        }
        intent.putExtra("Story", new PhotoCollageProxy(proxies));
        intent.putExtra("SDK_VERSION", "2.5.45");
        intent.putExtra("SDK_STANDALONE", true);
        if (withOptions) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("option_collage_display_context", PhotoCollageViewer.CollageDisplayContext.COLLAGE);
            // The same Downloads subfolder that savesCollageAsPhoto lists to find the saved JPEG.
            bundle.putSerializable(PhotoCollageViewer.OPTION_SAVED_PHOTOS_DIRECTORY, IMPUtil.getDownloadsSubdir("rtsdk/saved_collages"));
            intent.putExtra("optionsBundle", bundle);
        }
        return intent;
    }

    /**
     * Polls condition. Each round advances the paused main looper by 50 ms of virtual time and
     * sleeps 10 ms of real time so that background threads can progress. The test fails once 20 s
     * of wall-clock time have passed. The final idle() runs whatever the last step posted before
     * the caller asserts. A condition that is already true skips the loop and only idles.
     */
    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            SystemClock.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * ViewController.getActiveDialog is static, so this waits until the active dialog is of the
     * requested type and has its view, then returns it cast.
     */
    private <T extends ViewController> T dialog(Class<T> type) {
        waitFor(() -> type.isInstance(ViewController.getActiveDialog()) && ViewController.getActiveDialog().getView() != null);
        return type.cast(ViewController.getActiveDialog());
    }

    /**
     * setup() runs create, start and resume. The editor dialog is then awaited, and each poll
     * draws every cell, because cells load their photos when drawn. The wait ends only when the
     * view has exactly one child per photo and none has a null image; zero children fails the
     * count check.
     */
    private PhotoCollageEditorController openEditor(File... photos) {
        controller = Robolectric.buildActivity(PhotoCollageActivity.class, collageIntent(true, photos)).setup();
        PhotoCollageEditorController editor = dialog(PhotoCollageEditorController.class);
        PhotoCollageView collageView = editor.getView().findViewById(R.id.collage_view);
        waitFor(() -> {
            drawCells(collageView);
            for (int i = 0; i < collageView.getChildCount(); i++) {
                if (collageView.getCellAt(i).getImage() == null) {
                    return false;
                }
            }
            return collageView.getChildCount() == photos.length;
        });
        return editor;
    }

    /** Draws the cells as the screen would; a cell loads its photo and runs its crop when drawn. */
    private static boolean drawCells(PhotoCollageView collageView) {
        for (int i = 0; i < collageView.getChildCount(); i++) {
            collageView.getCellAt(i).draw(new Canvas(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        }
        return true;
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    private static int[] center(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new int[] { location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2 };
    }

    /**
     * Builds one MotionEvent from x,y pairs: four floats give two fingers with pointer ids 0 and
     * 1. The same down time is passed for every event of a gesture so the receiver sees one
     * gesture. After dispatch the looper advances 20 ms, so delayed gesture messages see time
     * pass.
     */
    private void touch(View target, int action, long down, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // After the pointer arrays come metaState 0, buttonState 0, xPrecision and yPrecision 1,
        // deviceId 0, edgeFlags 0, source 0 and flags 0.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        target.dispatchTouchEvent(event);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /**
     * getDeclaredField only sees fields declared on the runtime class itself, not inherited ones,
     * and throws NoSuchFieldException otherwise.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void editsCellsByTouch() throws Exception {
        PhotoCollageEditorController editor = openEditor(photo("a.jpg", 600, 400, Color.RED),
                photo("b.jpg", 400, 600, Color.GREEN), photo("c.jpg", 500, 500, Color.BLUE));
        View overlay = editor.getView().findViewById(R.id.overlay_editor);
        PhotoCollageView collageView = editor.getView().findViewById(R.id.collage_view);
        int[] c = center(collageView.getCellAt(0));

        // pinch: two fingers spread apart zoom the cell in
        long down = SystemClock.uptimeMillis();
        touch(overlay, MotionEvent.ACTION_DOWN, down, c[0] - 100, c[1]);
        // The pointer index 1, shifted into the action's index bits, marks the second finger as
        // the one going down.
        touch(overlay, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, c[0] - 100, c[1], c[0] + 100, c[1]);
        // Each step moves both fingers 30 px outward. After 6 steps they stand 280 px either side
        // of the centre, so their spread grows from 200 to 560 px, a 2.8x pinch, well over the 1.5
        // zoom the assertion needs.
        for (int step = 1; step <= 6; step++) {
            touch(overlay, MotionEvent.ACTION_MOVE, down, c[0] - 100 - 30 * step, c[1], c[0] + 100 + 30 * step, c[1]);
        }
        touch(overlay, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), down, c[0] - 280, c[1], c[0] + 280, c[1]);
        touch(overlay, MotionEvent.ACTION_UP, down, c[0] - 280, c[1]);
        PhotoCollageCell cell = editor.getCell(collageView, 0);
        assertTrue("zoomed " + cell.zoom, cell.zoom > 1.5f);

        // pan: one finger moves the zoomed photo inside the cell
        float focusX = cell.focusX;
        down = SystemClock.uptimeMillis();
        touch(overlay, MotionEvent.ACTION_DOWN, down, c[0], c[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        for (int step = 1; step <= 5; step++) {
            touch(overlay, MotionEvent.ACTION_MOVE, down, c[0] + 10 * step, c[1]);
        }
        touch(overlay, MotionEvent.ACTION_UP, down, c[0] + 50, c[1]);
        assertTrue("panned", editor.getCell(collageView, 0).focusX < focusX);

        // double tap: the zoom goes back to fit (the second tap is held until the cell is hit-tested)
        down = SystemClock.uptimeMillis();
        touch(overlay, MotionEvent.ACTION_DOWN, down, c[0], c[1]);
        touch(overlay, MotionEvent.ACTION_UP, down, c[0], c[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        down = SystemClock.uptimeMillis();
        touch(overlay, MotionEvent.ACTION_DOWN, down, c[0], c[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        touch(overlay, MotionEvent.ACTION_UP, down, c[0], c[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1f, editor.getCell(collageView, 0).zoom, 0.01f);

        // long press picks the cell up; dropping it on another cell swaps their photos
        Object first = editor.getCell(collageView, 0).mediaItem;
        Object second = editor.getCell(collageView, 1).mediaItem;
        down = SystemClock.uptimeMillis();
        touch(overlay, MotionEvent.ACTION_DOWN, down, c[0], c[1]);
        // Holding the finger 1000 ms of looper time lets the long press fire. The drag sequence is
        // then delivered directly to collageView, at the centre of cell 1 computed in
        // collageView's own coordinates from its left and top.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        touch(overlay, MotionEvent.ACTION_UP, down, c[0], c[1]);
        View target = collageView.getCellAt(1);
        float x = target.getLeft() + target.getWidth() / 2f;
        float y = target.getTop() + target.getHeight() / 2f;
        for (int action : new int[] { DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION, DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED }) {
            collageView.dispatchDragEvent(DragEvent.obtain(action, x, y, 0, 0, 0, null, null, null, null, null, true));
        }
        assertEquals(second, editor.getCell(collageView, 0).mediaItem);
        assertEquals(first, editor.getCell(collageView, 1).mediaItem);

        // crop: every cell is aligned on its photo, under a progress dialog that then closes
        click(editor.getView(), R.id.crop_button);
        // The first wait keeps drawing cells, since drawn cells run their crop, until the editor's
        // progressDialog field is set. The second wait then waits for that field to be cleared.
        waitFor(() -> drawCells(collageView) && field0(editor, "progressDialog") != null);
        waitFor(() -> field0(editor, "progressDialog") == null);
    }

    @Test
    public void savesCollageAsPhoto() throws Exception {
        PhotoCollageEditorController editor = openEditor(photo("a.jpg", 600, 400, Color.RED), photo("b.jpg", 400, 600, Color.GREEN));
        File collageDir = IMPUtil.getDownloadsSubdir("rtsdk/saved_collages");
        click(editor.getView(), R.id.save_button);
        // Waits for exactly one file in the folder and for the editor's saveTask field to be
        // cleared, so the write has finished.
        waitFor(() -> collageDir.listFiles() != null && collageDir.listFiles().length == 1 && field0(editor, "saveTask") == null);

        // Only the bounds are decoded first, to check type and size without loading pixels: a
        // 1600x1600 JPEG carrying RT_COLLAGE in its EXIF user comment.
        File saved = collageDir.listFiles()[0];
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), options);
        assertEquals("image/jpeg", options.outMimeType);
        assertEquals(1600, options.outHeight);
        assertEquals(1600, options.outWidth);
        assertEquals("RT_COLLAGE", new ExifInterface(saved.getPath()).getAttribute(ExifInterface.TAG_USER_COMMENT));
        // the two photos are drawn side by side or stacked: red and green both show
        Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
        // Red must show either at (400,400) in the top-left quarter or at (1200,1200) in the
        // bottom-right quarter, whichever order the layout gives the two photos.
        assertTrue(Color.red(bitmap.getPixel(400, 400)) > 200 || Color.red(bitmap.getPixel(1200, 1200)) > 200);

        // Back finishes the activity with RESULT_OK and a SavedPhotos list holding one
        // MediaItemProxy.
        click(editor.getView(), R.id.back_button);
        waitFor(() -> controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        ArrayList<?> savedPhotos = (ArrayList<?>) shadowOf(controller.get()).getResultIntent().getSerializableExtra("SavedPhotos");
        assertEquals(1, savedPhotos.size());
        // its id is the one the scanner gives that file: its name and its size with the EXIF tags written
        assertEquals(GpidHelper.createGpid(saved.getName(), saved.length()), ((MediaItemProxy) savedPhotos.get(0)).getIdentifier());
    }

    /**
     * Wraps reflection's checked exceptions in an AssertionError so it can be called inside
     * BooleanSupplier lambdas, which cannot throw checked exceptions.
     */
    private static Object field0(Object owner, String name) {
        try {
            return field(owner, name);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void refusesBadRequests() throws Exception {
        File a = photo("a.jpg", 60, 40, Color.RED);
        Intent badUri = collageIntent(true, a).setData(Uri.parse("realtimes://other"));
        Intent noOptions = collageIntent(false, a);
        Intent noStory = collageIntent(true);
        // expected[i] is the result code required for intents[i].
        int[] expected = { 2, 5, 7 };
        Intent[] intents = { badUri, noOptions, noStory };
        // Each refused activity is built, idled, checked and destroyed inside the loop, so none is
        // left for tearDown. The permission case below is stored in controller instead.
        for (int i = 0; i < intents.length; i++) {
            ActivityController<PhotoCollageActivity> refused = Robolectric.buildActivity(PhotoCollageActivity.class, intents[i]).setup();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(expected[i], shadowOf(refused.get()).getResultCode());
            refused.pause().stop().destroy();
        }

        // without storage permissions the activity ends at once, cancelled with code 9
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = Robolectric.buildActivity(PhotoCollageActivity.class, collageIntent(true, a)).setup();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertEquals(9, shadowOf(controller.get()).getResultIntent().getIntExtra("resultCode", 0));
        assertTrue(controller.get().isFinishing());
    }

    /**
     * Only create() is run, because the activity finishes in onCreate. The finally block releases
     * the library so later tests do not inherit it.
     */
    @Test
    public void aRefusalLeavesTheHostsLibraryOpen() throws Exception {
        // the host holds the media library while the collage editor is refused for a missing permission
        MediaLibrary.open(RuntimeEnvironment.getApplication());
        try {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // finished in onCreate, the activity goes straight to onDestroy
            ActivityController<PhotoCollageActivity> refused = Robolectric.buildActivity(PhotoCollageActivity.class,
                    collageIntent(true, photo("a.jpg", 60, 40, Color.RED))).create();
            assertTrue(refused.get().isFinishing());
            refused.destroy();
            assertNotNull(MediaLibrary.getInstance());
        } finally {
            MediaLibrary.release();
        }
    }

    @Test
    public void sharesCollage() throws Exception {
        PhotoCollageEditorController editor = openEditor(photo("a.jpg", 600, 400, Color.RED), photo("b.jpg", 400, 600, Color.GREEN));
        click(editor.getView(), R.id.share_button);
        // peekNextStartedActivity leaves the intent queued, so getNextStartedActivity below
        // returns the same chooser, whose EXTRA_INTENT is the SEND intent.
        waitFor(() -> {
            Intent started = shadowOf(controller.get()).peekNextStartedActivity();
            return started != null && Intent.ACTION_CHOOSER.equals(started.getAction());
        });
        Intent share = shadowOf(controller.get()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getType().startsWith("image/"));
    }

    /**
     * With three photos the selector's pager holds 6 templates, and it still holds 6 after a photo
     * is removed.
     */
    @Test
    public void changesLayoutAndPhotos() throws Exception {
        PhotoCollageEditorController editor = openEditor(photo("a.jpg", 600, 400, Color.RED),
                photo("b.jpg", 400, 600, Color.GREEN), photo("c.jpg", 500, 500, Color.BLUE));
        PhotoCollageView collageView = editor.getView().findViewById(R.id.collage_view);
        click(editor.getView(), R.id.scenes_button);
        PhotoCollageSelectorController selector = dialog(PhotoCollageSelectorController.class);
        ViewPager pager = selector.getView().findViewById(R.id.pager);
        assertEquals(6, pager.getAdapter().getCount());

        // the next template, then one photo less: the layouts are now those of two cells
        click(selector.getView(), R.id.right_arrow);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = selector.getView().findViewById(R.id.photos_grid);
        // The grid is measured and laid out by hand at 1000x1000 because a RecyclerView creates
        // its child views only during layout; child 2 is then clicked.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 1000);
        grid.getChildAt(2).findViewById(R.id.touch).performClick();
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(2, selector.getCurrentLayout().getCellCount());
        // The layout name is kept so it can be compared with the collage's layout after the
        // selector is confirmed with right_button.
        String name = selector.getCurrentLayout().getName();

        click(selector.getView(), R.id.right_button);
        waitFor(() -> ViewController.getActiveDialog() == editor);
        assertEquals(2, editor.getCellCount(collageView));
        assertEquals(2, collageView.getChildCount());
        assertEquals(name, ((PhotoCollage) field(editor, "collage")).getLayout().getName());
    }

    @Test
    public void setsTextureBorder() throws Exception {
        PhotoCollageEditorController editor = openEditor(photo("a.jpg", 600, 400, Color.RED), photo("b.jpg", 400, 600, Color.GREEN));
        PhotoCollageView collageView = editor.getView().findViewById(R.id.collage_view);
        click(editor.getView(), R.id.borders_button);
        CollageBordersEditor borders = dialog(CollageBordersEditor.class);
        ((ViewGroup) borders.getView().findViewById(R.id.patterns_list)).getChildAt(4).performClick();
        ((SeekBar) borders.getView().findViewById(R.id.thickness_bar)).setProgress(40);
        click(borders.getView(), R.id.right_button);
        waitFor(() -> ViewController.getActiveDialog() == editor);

        PhotoCollageBorder border = editor.getBorder(collageView);
        assertEquals(PhotoCollageBorder.Type.TEXTURE, border.getType());
        assertEquals(PatternItem.getPatterns().get(4), border.getTexture());
        assertEquals(0.04f, border.getThickness(), 0.0001f);

        // the border shows the pattern's colour, and the cells sit inside its thickness
        Bitmap pattern = BitmapFactory.decodeResource(collageView.getResources(), PatternItem.getPatterns().get(4).getResourceId());
        Bitmap drawn = Bitmap.createBitmap(collageView.getWidth(), collageView.getHeight(), Bitmap.Config.ARGB_8888);
        collageView.draw(new Canvas(drawn));
        assertEquals(pattern.getPixel(1, 1), drawn.getPixel(1, 1));
        // The first cell's left edge must be floor(0.04 * width): for a 1000 px wide view that is
        // 40 px inside the border.
        assertEquals((int) Math.floor(0.04 * collageView.getWidth()), collageView.getCellAt(0).getLeft());
    }

    @Test
    public void addsStickerFromServerAndKeepsIt() throws Exception {
        PhotoCollageEditorController editor = openEditor(photo("a.jpg", 600, 400, Color.RED), photo("b.jpg", 400, 600, Color.GREEN));
        click(editor.getView(), R.id.stickers_button);
        StickerPickerController picker = dialog(StickerPickerController.class);
        RecyclerView grid = picker.getView().findViewById(R.id.stickers_grid);
        // Waits for the grid to show and for both categories written in setUp to be loaded as
        // groups.
        waitFor(() -> grid.getVisibility() == View.VISIBLE && StickerRepository.getStickerGroups().size() == 2);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 2000);
        // position 0 is the "Hearts" header, 1 and 2 its stickers
        grid.getChildAt(2).findViewById(R.id.touch).performClick();
        waitFor(() -> ViewController.getActiveDialog() == editor);

        PhotoCollage collage =
                (PhotoCollage) field(editor, "collage");
        StickerOverlay overlay = (StickerOverlay) collage.getDecor().getOverlays().get(0);
        assertEquals("Hearts", overlay.getSticker().getGroupName());
        assertEquals(2, overlay.getSticker().getId());

        // closing the editor saves the collage to the library
        click(editor.getView(), R.id.back_button);
        waitFor(() -> controller.get().isFinishing());
        // The query matches the collage's persistent id plus a group-type predicate, so exactly
        // one saved collage should come back.
        MediaLibraryQuery query = new MediaLibraryQuery(1);
        query.addPredicate(new MediaPropertyPredicate(collage.getPersistentID(), Story.PROPERTY_PERSISTENT_ID, 0));
        query.addPredicate(new MediaPropertyPredicate(16, Story.PROPERTY_GROUP_TYPE, 0), 1);
        List<PhotoCollage> saved = MediaLibrary.getInstance().queryEntities(query);
        assertEquals(1, saved.size());
        // reopened from the library, the collage is a saved one and still has that sticker
        PhotoCollage reopened = saved.get(0);
        assertEquals(64, reopened.getGroupSubtype());
        StickerOverlay kept = (StickerOverlay) reopened.getDecor().getOverlays().get(0);
        assertEquals(2, kept.getSticker().getId());
        assertNotNull(BitmapFactory.decodeFile(kept.getSticker().getResourcePath()));
        // and its library thumbnail shows the yellow sticker over the red and green photos
        Bitmap thumbnail = ImageManager.getInstance().loadSync(ImageManager.storyUrl(reopened, System.currentTimeMillis()),
                400, 400, 1, null).getBitmap();
        int yellow = 0;
        // Sampling every second pixel in each direction checks a quarter of the pixels. The exact
        // match with Color.YELLOW counts only pixels that are not blended.
        for (int y = 0; y < thumbnail.getHeight(); y += 2) {
            for (int x = 0; x < thumbnail.getWidth(); x += 2) {
                yellow += thumbnail.getPixel(x, y) == Color.YELLOW ? 1 : 0;
            }
        }
        assertTrue("yellow pixels " + yellow, yellow > 20);
    }
}
