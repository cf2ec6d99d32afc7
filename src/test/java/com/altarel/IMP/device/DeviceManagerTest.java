/*
 * Starts the shared services, then checks the devices DeviceManager creates, a sandbox import and
 * the geo resolver's scheduling. setUp brings up the notification center, the media library, the
 * scanner and the device manager in that order, then marks the manager running. tearDown releases
 * them in reverse order. The tests look devices up by flag, name and path, and read the library to
 * see what the device calls stored.
 */
package com.altarel.IMP.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.altarel.IMP.device.cloud.GeoLocationResolver;
import com.altarel.IMP.device.local.LocalDevice;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaLibraryNotification;
import com.altarel.IMP.medialibrary.MediaLibraryQuery;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.util.NotificationCenter;
import com.altarel.util.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;

/**
 * Job 3: the devices DeviceManager creates, enabled by starting their sessions.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private Application app;

    @Before
    public void setUp() {
        // One application object is kept in a field, so the library, scanner and device manager
        // all share it with ApplicationHolder.
        app = RuntimeEnvironment.getApplication();
        ApplicationHolder.getInstance().setApplication(app);
        NotificationCenter.acquire();
        MediaLibrary.open(app);
        MediaScanner.retain(app);
        DeviceManager.initialize(app);
        // The manager is marked running before any test looks devices up, which is when the tests
        // expect the device sessions to have started.
        DeviceManager.getInstance().setRunning(true);
    }

    @After
    public void tearDown() {
        // Release runs in reverse of setup, so each service goes away before the ones it was
        // started after.
        DeviceManager.release();
        MediaScanner.release();
        MediaLibrary.release();
        NotificationCenter.release();
    }

    @Test
    public void startedSessionsEnableAndConnectTheDevices() throws Exception {
        DeviceManager manager = DeviceManager.getInstance();
        Device sandbox = manager.findFirstWithFlags(16384);
        assertTrue(sandbox instanceof AppSandboxDevice);
        // The sandbox found by flag 16384 is expected in state 3, the same state the local device
        // reaches below.
        assertEquals(3, sandbox.getState());
        assertTrue(manager.findFirstWithFlags(32768) instanceof AppTransientDevice);
        assertTrue(manager.findByName("sandbox_rts") instanceof SandboxDevice);
        assertTrue(manager.findByName("RTACloud") != null);
        assertTrue(manager.findFirstWithFlags(256) instanceof GenericRemoteDevice);

        LocalDevice local = (LocalDevice) manager.findByName("local");
        assertEquals(3, local.getState());
        // The local device is expected first in the flag 1 list.
        assertSame(local, manager.findAllWithFlags(1).get(0));
        // the transient sandbox (0x8000) is found by the same mask but is no local device
        assertSame(local, manager.findLocalDevice(local.getDirName()));
        // A path under the local root, even one that does not exist, maps back to the local
        // device.
        assertSame(local, manager.findDeviceForPath(new File(local.getRootDir(), "DCIM/a.jpg").getPath()));
        assertFalse(manager.getNamesOfKind(1).isEmpty());

        // with no cloud user, the participants query matches owner-less rows instead of failing
        assertEquals(0, MediaLibrary.getInstance().countEntities(
                MediaLibraryQuery.forParticipantIds(java.util.Collections.<String>emptyList(), null)));
    }

    @Test
    public void sandboxImportsADownloadedFile() throws Exception {
        AppSandboxDevice sandbox = (AppSandboxDevice) DeviceManager.getInstance().findFirstWithFlags(16384);
        // The downloaded file sits in the cache directory, outside the sandbox, holding three
        // bytes.
        File download = new File(app.getCacheDir(), "download.tmp");
        FileOutputStream out = new FileOutputStream(download);
        out.write(new byte[]{1, 2, 3});
        out.close();
        File target = new File(sandbox.getStorageDir(true), "track.mp3");

        MediaItem item = new MediaItem();
        // The item's asset URL names the target path, which tells importItemFile where the file
        // should end up.
        item.setAssetUrl(URL.forFile(target));
        item.setTitle("track");
        sandbox.importItemFile(item, download);

        // The import moves the file: the target exists afterwards and the download is gone.
        assertTrue(target.exists());
        assertFalse(download.exists());
        List<MediaItem> stored = MediaLibrary.getInstance().queryEntities(
                MediaLibraryQuery.forPersistentAndDevice("sbx:/" + target.getCanonicalPath(), "app"));
        assertEquals(1, stored.size());
        assertEquals("track", stored.get(0).getTitle());
    }

    @Test
    public void anAddedItemWithCoordinatesButNoPlaceNameSchedulesTheGeoResolver() throws Exception {
        GeoLocationResolver resolver = GeoLocationResolver.getInstance();
        resolver.scheduleResolve();
        // the first pass finds nothing to name and stops
        for (int i = 0; i < 200 && resolver.isResolverRunning(); i++) {
            Thread.sleep(100);
        }
        assertFalse(resolver.isResolverRunning());

        MediaItem item = new MediaItem();
        item.setLatitude(48.85);
        item.setLongitude(2.35);
        // The item has coordinates and no place name, and arrives as a library change
        // notification.
        resolver.handleNotification("NOTIFICATION_MEDIA_LIBRARY_DID_CHANGE",
                new MediaLibraryNotification<MediaItem>(Collections.singletonList(item), null, null), null);
        // the next pass starts 5 s after the last one stopped
        for (int i = 0; i < 100 && !resolver.isResolverRunning(); i++) {
            Thread.sleep(100);
        }
        assertTrue(resolver.isResolverRunning());
    }
}
