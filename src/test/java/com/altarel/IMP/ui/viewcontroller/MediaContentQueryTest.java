/*
 * Tests MediaContentQuery against a real media library whose items belong to the primary device,
 * checking the title order for two sort keys. run() builds a query with a listener, starts it, and
 * polls the main looper until the listener reports the end, then returns the titles read from the
 * result. setUp opens the library and starts the device manager before reading the primary device
 * key; tearDown releases the device manager, library and notification center in reverse order.
 */
package com.altarel.IMP.ui.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.PropertySet;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.viewcontroller.sectioning.SectionsGenerator;
import com.altarel.util.NotificationCenter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The content query behind the featured tracks list: the device's audio, sorted by the sort option. */
@RunWith(RobolectricTestRunner.class)
public class MediaContentQueryTest {

    /**
     * Key of the primary device, stored on every saved item.
     */
    private String primaryDevice;

    @Before
    public void setUp() {
        NotificationCenter.acquire();
        ApplicationHolder.getInstance().setApplication(RuntimeEnvironment.getApplication());
        MediaLibrary.open(RuntimeEnvironment.getApplication());
        DeviceManager.initialize(RuntimeEnvironment.getApplication());
        // Marked running before findPrimaryDevice is called.
        DeviceManager.getInstance().setRunning(true);
        primaryDevice = DeviceManager.getInstance().findPrimaryDevice().getKey();
    }

    @After
    public void tearDown() {
        DeviceManager.release();
        MediaLibrary.release();
        NotificationCenter.release();
    }

    private MediaItem item(String title, int mediaType) {
        MediaItem item = new MediaItem();
        item.setTitle(title);
        item.setMediaType(mediaType);
        item.setDeviceID(primaryDevice);
        item.setPersistentID(title);
        item.setGlobalPersistentID("gpid:" + title);
        return item;
    }

    /**
     * The sort option is used twice: as the query options and, through
     * SectionsGenerator.propertiesFor, to choose the properties fetched. The kinds, group and flag
     * numbers are passed as they stand.
     */
    private static MediaContentQueryDescriptor tracksDescriptor(SortOption sort) {
        MediaContentQueryDescriptor descriptor = new MediaContentQueryDescriptor();
        descriptor.setQueryOptions(sort);
        descriptor.setMediaKinds(1);
        descriptor.setGroupFlags(1);
        descriptor.setFlags(16448);
        descriptor.setExcludeVirtual(true);
        PropertySet properties = new PropertySet();
        properties.addAll(SectionsGenerator.propertiesFor(sort));
        descriptor.setProperties(properties);
        return descriptor;
    }

    /**
     * The error array carries the listener's exception back to the caller, which reuses it across
     * runs.
     */
    private static List<String> run(MediaContentQueryDescriptor descriptor, Exception[] error) throws InterruptedException {
        final List<String> titles = new ArrayList<>();
        final boolean[] ended = new boolean[1];
        MediaContentQuery query = new MediaContentQuery();
        query.setListener(new MediaContentQuery.MediaContentQueryListener() {
            @Override
            public void mediaContentQueryWillBegin(MediaContentQuery q) {
            }

            @Override
            public void mediaContentQueryDidEnd(MediaContentQuery q, MediaContentQueryResult result, Exception e) {
                for (int i = 0; i < result.getCount(); i++) {
                    // Reads only section 0, one entity per index up to getCount().
                    MediaEntity entity = result.getEntityAt(0, i);
                    titles.add(entity.getTitle());
                }
                error[0] = e;
                // Set last, so the polling loop sees the titles and error already recorded.
                ended[0] = true;
            }
        }, null);
        query.setQueryDescriptor(descriptor);
        query.startQuery();
        // At most 200 rounds of idling and 10 ms sleeps, about 2 seconds; if the listener never
        // fires, the titles stay empty and the assertions fail instead of the test hanging.
        for (int i = 0; i < 200 && !ended[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return titles;
    }

    @Test
    public void listsTheDevicesAudioSortedByTitle() throws Exception {
        // Three audio items (type 1) and one video (0x100); only the three audio titles are
        // expected.
        MediaLibrary.getInstance().saveEntities(Arrays.asList(item("Charlie", 1), item("alpha", 1),
                item("Bravo", 1), item("A video", 0x100)));
        Exception[] error = new Exception[1];

        // Key 3 ascending gives alpha, Bravo, Charlie with case ignored; false reverses it to
        // Charlie, Bravo, alpha.
        assertEquals(Arrays.asList("alpha", "Bravo", "Charlie"), run(tracksDescriptor(new SortOption(3, true)), error));
        assertNull(error[0]);
        assertEquals(Arrays.asList("Charlie", "Bravo", "alpha"), run(tracksDescriptor(new SortOption(3, false)), error));
    }

    @Test
    public void sortKeySevenListsTheTracksByGenre() throws Exception {
        // By title "Dawn" would come first, but with key 7 "Drift" (value "Blues" set through
        // setArtistId) is listed before "Dawn" ("Jazz").
        MediaItem jazz = item("Dawn", 1);
        jazz.setArtistId("Jazz");
        MediaItem blues = item("Drift", 1);
        blues.setArtistId("Blues");
        MediaLibrary.getInstance().saveEntities(Arrays.asList(jazz, blues));
        Exception[] error = new Exception[1];

        assertEquals(Arrays.asList("Drift", "Dawn"), run(tracksDescriptor(new SortOption(7, true)), error));
        assertNull(error[0]);
    }
}
