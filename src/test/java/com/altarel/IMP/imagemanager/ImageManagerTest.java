package com.altarel.IMP.imagemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.standin.FeaturedTracksServer;
import com.altarel.util.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/** Loads images through ImageManager's workers, loaders and caches. */
@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // ImageManager is acquired only after the application holder and DeviceManager are set.
        // tearDown releases ImageManager first and DeviceManager second, the reverse of this
        // order.
        ApplicationHolder.getInstance().setApplication(RuntimeEnvironment.getApplication());
        DeviceManager.initialize(context);
        ImageManager.acquire(context);
    }

    @After
    public void tearDown() {
        ImageManager.release();
        DeviceManager.release();
    }

    /**
     * Fills a w×h ARGB_8888 bitmap with one colour and writes it to the file as PNG. It returns
     * that same file, so calls can nest inside URL.forFile or File arguments.
     */
    private File png(File file, int w, int h, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void loadsAFileAndKeepsItInMemory() throws Exception {
        URL url = URL.forFile(png(tmp.newFile("red.png"), 64, 48, Color.RED));
        DecodedImage image = ImageManager.getInstance().loadSync(url, 64, 48, 1, null);

        assertEquals(64, image.getWidth());
        assertEquals(48, image.getHeight());
        assertEquals(Color.RED, image.getBitmap().getPixel(10, 10));
        // The memory cache must hand back the very same Bitmap object, not an equal copy, even
        // though this lookup passes 3 where the load passed 1.
        assertSame(image.getBitmap(), ImageManager.getInstance().getCached(url, 64, 48, 3).getBitmap());
    }

    @Test
    public void storesServerImagesInThePersistentCache() throws Exception {
        File folder = tmp.newFolder("tracks");
        new File(folder, "song.wav").createNewFile();
        png(new File(folder, "song.png"), 32, 32, Color.BLUE);
        // Both files share the base name song. The test expects song.png to be the image served at
        // /tracks/1/image, so the pixel read below must be blue.
        FeaturedTracksServer server = new FeaturedTracksServer(folder, 0);
        try {
            ImageCache disk = new ImageCache(context);
            // Only growth is asserted later, so entries left in the persistent cache by earlier
            // tests do not matter.
            long before = disk.computeTotalSize();
            // an image view's options (orientation drawn by the view) load server images too
            ImageOptions options = new ImageOptions();
            options.setUseDisk(false);
            DecodedImage image = ImageManager.getInstance().loadSync(new URL(server.getUrl() + "/tracks/1/image"), 32, 32, 1, options);

            assertEquals(Color.BLUE, image.getBitmap().getPixel(5, 5));
            assertTrue(disk.computeTotalSize() > before);
        } finally {
            server.stop();
        }
    }

    @Test
    public void resourceAndRtaUrlsHaveTheirLoaders() throws Exception {
        DecodedImage note = ImageManager.getInstance().loadSync(URL.forResourceId(com.altarel.RealTimesSDK.R.drawable.icn_note), -1, -1, 1, null);
        assertNotNull(note.getBitmap());

        File file = png(tmp.newFile("art.png"), 16, 16, Color.GREEN);
        DecodedImage art = ImageManager.getInstance().loadSync(new URL("rta://RTACloud" + file.getAbsolutePath()), 16, 16, 1, null);
        assertEquals(Color.GREEN, art.getBitmap().getPixel(1, 1));
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileFailsWithoutRetrying() throws Exception {
        ImageManager.getInstance().loadSync(URL.forFile(new File(tmp.getRoot(), "none.png")), 10, 10, 1, null);
    }
}
