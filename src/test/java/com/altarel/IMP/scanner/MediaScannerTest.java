/*
 * Writes JPEG photos and placeholder video files into the external-storage camera folder, then
 * checks what the scanner puts into the media library: types, sizes, artwork, persistent IDs and
 * folder albums. setUp binds the media content provider and brings up the notification center,
 * image manager, library and scanner. It then registers the storage volume under device ID
 * "local"; tearDown releases these in reverse order. Each scan posts "scanner.did.scan", and the
 * observer queues the payload. A test polls that queue to wait for a scan to finish before it
 * queries the library.
 */
package com.altarel.IMP.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyPredicate;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.ui.application.ActivityScanCoordinator;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.standin.MediaStoreProvider;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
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
 * Job 4: photos and videos on the device, listed by its media store (the stand-in), land in the library
 * through a scan that the activity's scan coordinator starts, and through the MediaStore observer.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaScannerTest {
    /**
     * The observer fills this queue from the notifier's side and the test drains it with a timed
     * poll, so it must be a blocking queue.
     */
    private final LinkedBlockingQueue<Object> scans = new LinkedBlockingQueue<>();
    private final NotificationObserver observer = new NotificationObserver() {
        @Override
        public void handleNotification(String notification, Object object, Object sender) {
            scans.add(object);
        }
    };
    private Application app;
    private File volume;
    private File camera;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Binds MediaStoreProvider to the authority "media", so MediaStore queries and change
        // notifications through the content resolver reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        ApplicationHolder.getInstance().setApplication(app);
        // The center must be acquired before the observer is added to it.
        NotificationCenter.acquire();
        NotificationCenter.getInstance().addObserver(observer, "scanner.did.scan");
        ImageManager.acquire(app);
        MediaLibrary.open(app);
        MediaScanner.retain(app);
        volume = Environment.getExternalStorageDirectory();
        camera = new File(volume, "DCIM/Camera");
        camera.mkdirs();
        // Items found under this volume carry device ID "local", which is the value libraryItems
        // filters on.
        MediaScanner.getInstance().register("local", volume);
    }

    @After
    public void tearDown() {
        ActivityScanCoordinator.release();
        MediaScanner.release();
        MediaLibrary.release();
        ImageManager.release();
        NotificationCenter.release();
    }

    /** A camera's photo (written now, dated dateAdded seconds), as the device's media store lists it. */
    private void addPhoto(String name, long dateAdded) throws Exception {
        File file = new File(camera, name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        // Last-modified times are in milliseconds, so dateAdded seconds are multiplied by 1000:
        // 100 becomes 100000.
        file.setLastModified(dateAdded * 1000);
    }

    /**
     * Writes 64 zero bytes under a .mp4 name; the asserts only count it among videos and album
     * items.
     */
    private void addVideo(String name, long dateAdded) throws Exception {
        File file = new File(camera, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[64]);
        out.close();
        file.setLastModified(dateAdded * 1000);
    }

    /**
     * Returns the library items of device "local" whose media type matches the given mask; the
     * tests pass 65536 for photos and 0xff00 for videos.
     */
    private List<MediaItem> libraryItems(int mediaTypes) {
        MediaLibraryQuery predicate = new MediaLibraryQuery(0);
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
        // The first payload posted is a map whose "scan.tag" names the flash scan; poll returns
        // null after 20 s, and the test then fails here.
        assertEquals("flash_scan_token", ((java.util.Map<?, ?>) scans.poll(20, TimeUnit.SECONDS)).get("scan.tag"));

        List<MediaItem> photos = libraryItems(65536);
        assertEquals(2, photos.size());
        assertEquals(40, photos.get(0).getVideoWidth());
        // its artwork is the media store's mini thumbnail
        assertEquals(40, ImageManager.getInstance().loadSync(photos.get(0).getArtworkUrl(), 200, 150, 1, null).getWidth());
        List<MediaItem> videos = libraryItems(0xff00);
        assertEquals(1, videos.size());
        // The ID is "sbx:/" plus the canonical path, so the expected value is built with
        // getCanonicalPath too.
        assertEquals("sbx:/" + new File(camera, "VID_1.mp4").getCanonicalPath(), videos.get(0).getPersistentID());
        // the items joined the album of their folder
        List<MediaItemGroup> albums = MediaLibrary.getInstance().queryEntities(
                MediaLibraryQuery.forGroupIds(Collections.singletonList("local://local/" + camera.getCanonicalPath()), null, null));
        assertEquals(1, albums.size());
        // Two photos and one video share the camera folder, so the album counts 3 items.
        assertEquals(3, albums.get(0).getValueForIntProperty(MediaItemGroup.PROPERTY_ITEM_COUNT));

        // a photo added later reaches the library through the MediaStore observer
        addPhoto("IMG_3.jpg", 300);
        app.getContentResolver().notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
        // Idling the main looper runs the content-observer callback that notifyChange queued; the
        // scan it starts then posts to the queue polled next.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scans.poll(20, TimeUnit.SECONDS) != null);
        assertEquals(3, libraryItems(65536).size());
    }

    @Test
    public void factoryBuildsAnItemFromAFilePath() throws Exception {
        addPhoto("IMG_9.jpg", 100);
        File photo = new File(camera, "IMG_9.jpg");
        ScanContext context = new ScanContext("local", volume);

        MediaItem item = MediaItemFactory.createMediaItem(photo.getPath(), context);
        assertEquals("sbx:/" + photo.getCanonicalPath(), item.getPersistentID());
        assertEquals("local", item.getDeviceID());
        assertEquals(65536, item.getMediaType());
        assertEquals(40, item.getVideoWidth());
        // the camera folder sets location flag 8
        assertEquals(8, item.getLocalFileLocation());
        // notes.txt is never written, and the factory returns null for it.
        assertEquals(null, MediaItemFactory.createMediaItem(new File(camera, "notes.txt").getPath(), context));
    }
}
