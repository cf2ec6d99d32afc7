package com.altarel.IMP.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate2;
import com.altarel.IMP.ui.application.ActivityScanCoordinator;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Job 4: photos and videos put in the MediaStore land in the library through a scan that the
 * activity's scan coordinator starts, and through the MediaStore observer.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {
    /**
     * The MediaStore of the test: one SQLite table per media kind, queried as the scanner asks.
     */
    public static final class TestMediaStore extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            for (String table : new String[]{"images", "video", "audio"})
                db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _size INTEGER, date_added INTEGER, mime_type TEXT, title TEXT, datetaken INTEGER, width INTEGER, height INTEGER, duration INTEGER)");
            return true;
        }

        private static String table(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query(table(uri), projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(table(uri), null, values)));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final LinkedBlockingQueue<Object> scans = new LinkedBlockingQueue<>();
    private final NotificationObserver observer = new NotificationObserver() {
        @Override
        public void handleNotification(String notification, Object object, Object sender) {
            scans.add(object);
        }
    };
    private Application app;
    private File camera;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(TestMediaStore.class, "media");
        ApplicationHolder.getInstance().setApplication(app);
        NotificationCenter.acquire();
        NotificationCenter.getInstance().addObserver(observer, "scanner.did.scan");
        ImageManager.acquire(app);
        MediaLibrary.open(app);
        MediaScanner.retain(app);
        camera = folder.newFolder("DCIM", "Camera");
        MediaScanner.getInstance().register("local", folder.getRoot());
    }

    @After
    public void tearDown() {
        ActivityScanCoordinator.release();
        MediaScanner.release();
        MediaLibrary.release();
        ImageManager.release();
        NotificationCenter.release();
    }

    private void addPhoto(String name, long dateAdded) throws Exception {
        File file = new File(camera, name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_size", file.length());
        values.put("date_added", dateAdded);
        values.put("mime_type", "image/jpeg");
        values.put("width", 40);
        values.put("height", 30);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    private void addVideo(String name, long dateAdded) throws Exception {
        File file = new File(camera, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[64]);
        out.close();
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_size", file.length());
        values.put("date_added", dateAdded);
        values.put("mime_type", "video/mp4");
        values.put("width", 640);
        values.put("height", 480);
        values.put("duration", 4000);
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    private List<MediaItem> libraryItems(int mediaTypes) {
        MediaPropertyPredicate2 predicate = new MediaPropertyPredicate2(0);
        predicate.addPredicate(new MediaPropertyPredicate("local", MediaEntity.PROPERTY_DEVICE_ID, 0));
        predicate.addPredicate(new MediaPropertyPredicate(mediaTypes, MediaItem.mediaType, 8));
        return MediaLibrary.getInstance().queryEntities(predicate);
    }

    @Test
    public void flashScanAndObservedChangesLandInTheLibrary() throws Exception {
        addPhoto("IMG_1.jpg", 100);
        addPhoto("IMG_2.jpg", 200);
        addVideo("VID_1.mp4", 150);

        // the activity's scan coordinator starts the flash scan
        ActivityScanCoordinator.getInstance().onCreateActivity();
        assertEquals("flash_scan_token", ((java.util.Map<?, ?>) scans.poll(20, TimeUnit.SECONDS)).get("scan.tag"));

        List<MediaItem> photos = libraryItems(65536);
        assertEquals(2, photos.size());
        assertEquals(40, photos.get(0).getVideoWidth());
        List<MediaItem> videos = libraryItems(0xff00);
        assertEquals(1, videos.size());
        assertEquals("sbx:/" + new File(camera, "VID_1.mp4").getCanonicalPath(), videos.get(0).getPersistentID());
        // the items joined the album of their folder
        List<MediaItemGroup> albums = MediaLibrary.getInstance().queryEntities(
                MediaPropertyPredicate2.forGroupIds(Collections.singletonList("local://local/" + camera.getCanonicalPath()), null, null));
        assertEquals(1, albums.size());
        assertEquals(3, albums.get(0).getValueForIntProperty(MediaItemGroup.PROPERTY_ITEM_COUNT));

        // a photo added later reaches the library through the MediaStore observer
        addPhoto("IMG_3.jpg", 300);
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scans.poll(20, TimeUnit.SECONDS) != null);
        assertEquals(3, libraryItems(65536).size());
    }

    @Test
    public void factoryBuildsAnItemFromAFilePath() throws Exception {
        addPhoto("IMG_9.jpg", 100);
        File photo = new File(camera, "IMG_9.jpg");
        ScanContext context = new ScanContext("local", folder.getRoot());

        MediaItem item = MediaItemFactory2.createMediaItem(photo.getPath(), context);
        assertEquals("sbx:/" + photo.getCanonicalPath(), item.getPersistentID());
        assertEquals("local", item.getDeviceID());
        assertEquals(65536, item.getMediaType());
        assertEquals(40, item.getVideoWidth());
        // the camera folder sets location flag 8
        assertEquals(8, item.getLocalFileLocation());
        assertEquals(null, MediaItemFactory2.createMediaItem(new File(camera, "notes.txt").getPath(), context));
    }
}
