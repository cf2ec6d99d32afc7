/*
 * Checks scene detection on MP4 files written by Mp4Files. It also covers the fallback for a file
 * that is not MP4, equal results for moov-first and moov-last layouts, 4-bit sample-size parsing,
 * and photo sequencing that drops a duplicate shot. Media is written into a temporary folder,
 * which setUp also gives to SignatureCache. setUp opens the library, starts DeviceManager, and
 * uses the key of the first device matching 0x8403 as every item's device ID. tearDown releases
 * DeviceManager, the library and NotificationCenter in that order.
 */
package com.altarel.IMP.realtimes;

import static com.altarel.realtimes.Mp4Files.box;
import static com.altarel.realtimes.Mp4Files.concat;
import static com.altarel.realtimes.Mp4Files.ints;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.photo.SignatureCache;
import com.altarel.IMP.photo.selection.DefaultItemSelector;
import com.altarel.IMP.photo.selection.ItemSelector;
import com.altarel.IMP.realtimes.curation.Candidate;
import com.altarel.IMP.realtimes.curation.Mp4SceneAnalyzer;
import com.altarel.IMP.realtimes.curation.SceneEventCache;
import com.altarel.IMP.realtimes.curation.mp4.Mp4SampleTable;
import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.realtimes.Mp4Files;
import com.altarel.util.NotificationCenter;
import com.altarel.util.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/** Scenes from MP4 files and the curated photo sequence, on local files made here. */
@RunWith(RobolectricTestRunner.class)
public class SceneSelectionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String localDevice;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        ApplicationHolder.getInstance().setApplication(app);
        SignatureCache.getInstance().initDirectories(new File(tmp.getRoot(), "curation"));
        NotificationCenter.acquire();
        MediaLibrary.open(app);
        DeviceManager.initialize(app);
        DeviceManager.getInstance().setRunning(true);
        localDevice = DeviceManager.getInstance().findFirstWithFlags(0x8403).getKey();
    }

    @After
    public void tearDown() {
        DeviceManager.release();
        MediaLibrary.release();
        NotificationCenter.release();
    }

    /**
     * The "gpid:" prefix lets segments be traced back to item names. The release date becomes the
     * candidate's start, for example 5000 in the fallback test.
     */
    private MediaItem item(String name, int type, File file, long date) {
        MediaItem item = new MediaItem();
        item.setPersistentID(name);
        item.setGlobalPersistentID("gpid:" + name);
        item.setDeviceID(localDevice);
        item.setMediaType(type);
        item.setAssetUrl(URL.forFile(file));
        item.setReleaseDate(new Date(date));
        return item;
    }

    private MediaItem video(String name, int[] keyFrameSizes, long date) throws IOException {
        // Playback duration is set to the number of key frames written, so 20 frames give 20.
        MediaItem video = item(name, 0x100, Mp4Files.write(tmp.newFile(name + ".mp4"), keyFrameSizes), date);
        video.setPlaybackDuration(keyFrameSizes.length);
        return video;
    }

    @Test
    public void videoSegmentsComeFromTheScenesOfEachMp4() throws Exception {
        int[] calm = new int[20];
        Arrays.fill(calm, 2000);
        int[] busy = new int[20];
        // The first ten sizes are 1000, then they jump to 9000, 9500 or 10000 by i % 3: i=10 gives
        // 9500, i=12 gives 9000. The calm clip of flat 2000s has no such change.
        for (int i = 0; i < busy.length; i++) busy[i] = i < 10 ? 1000 : 9000 + 500 * (i % 3);
        List<MediaItem> videos = Arrays.asList(video("calm", calm, 1_000_000), video("busy", busy, 2_000_000));

        List<VideoSegment> segments = new VideoSelector(5000, 3000, 20_000, SceneEventCache.getInstance(), null)
                .selectSegments(videos);

        assertFalse(segments.isEmpty());
        List<String> gpids = new ArrayList<>();
        for (VideoSegment segment : segments) {
            gpids.add(segment.getMediaItemGPID());
            assertNotNull(segment.getMediaItem());
            // No segment may run past 20,000, the value also given to the selector; both clips
            // hold 20 key frames.
            assertTrue(segment.getSourceStartTime() + segment.getSourceDuration() <= 20_000);
        }
        assertTrue(gpids.contains("gpid:calm"));
        assertTrue(gpids.contains("gpid:busy"));
    }

    @Test
    public void aFileThatIsNoMp4FallsBackToOnePrefixScene() throws Exception {
        File file = tmp.newFile("clip.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 64 zero bytes carry no MP4 box structure, which forces the analyzer's fallback.
            out.write(new byte[64]);
        }
        MediaItem clip = item("clip", 0x100, file, 5000);
        clip.setPlaybackDuration(12);

        List<Candidate> candidates = new Mp4SceneAnalyzer(3000, 8000).analyze(clip);

        // The fallback gives one scene: source offset 0, lasting 8000 (the analyzer's second
        // argument), and starting at 5000 (the item's release date).
        assertEquals(1, candidates.size());
        assertEquals(0, candidates.get(0).getSourceStart());
        assertEquals(8000, candidates.get(0).getDuration());
        assertEquals(5000, candidates.get(0).getStart());
    }

    @Test
    public void anMp4WithItsMoovLastGivesTheScenesOfItsFaststartCopy() throws Exception {
        int[] frames = new int[16];
        for (int i = 0; i < frames.length; i++) frames[i] = i < 8 ? 1000 : 9000 + 500 * (i % 3);
        List<String> scenes = new ArrayList<>();
        for (boolean moovLast : new boolean[] {false, true}) {
            // The same frames are written once with moov first and once with it last. The scene
            // lists, written as start+duration pairs, must match.
            MediaItem clip = item("clip" + moovLast, 0x100, Mp4Files.write(tmp.newFile(moovLast + ".mp4"), frames, moovLast), 5000);
            clip.setPlaybackDuration(frames.length);
            StringBuilder found = new StringBuilder();
            for (Candidate candidate : new Mp4SceneAnalyzer(3000, 8000).analyze(clip))
                found.append(candidate.getSourceStart()).append('+').append(candidate.getDuration()).append(' ');
            scenes.add(found.toString());
        }
        assertEquals(scenes.get(0), scenes.get(1));
        // The message is the list itself. The scenes must differ from the lone 0+8000 prefix scene
        // the fallback yields, so real scenes were found.
        assertFalse(scenes.get(0), scenes.get(0).equals("0+8000 "));
    }

    @Test
    public void fourBitSampleSizesAreReadTwoPerByte() {
        // key frames 1, 3 and 4 of five samples whose 4-bit sizes are 1, 2, 3, 4, 5
        byte[] stbl = box("stbl", concat(box("stts", ints(0, 1, 5, 1000)), box("stss", ints(0, 3, 1, 3, 4)),
                box("stz2", concat(ints(0, 4, 5), new byte[] {0x12, 0x34, 0x50}))));
        byte[] mdia = box("mdia", concat(box("mdhd", ints(0, 0, 0, 1000, 5000, 0)),
                box("hdlr", concat(ints(0, 0), "vide".getBytes(), new byte[13])), box("minf", stbl)));
        // The sample table sits under moov, trak and mdia, beside mdhd and a "vide" hdlr, and is
        // parsed straight from memory.
        Mp4SampleTable table = new Mp4SampleTable(new ByteArrayInputStream(box("moov", box("trak", mdia))));

        // Five samples of 1000 each start at 0, 1000, 2000, 3000 and 4000, so key samples 1, 3 and
        // 4 start at 0, 2000 and 3000.
        assertEquals("[1, 3, 4]", Arrays.toString(table.getKeyFrameSizes()));
        assertEquals("[0, 2000, 3000]", Arrays.toString(table.getKeyFrameTimes()));
    }

    /**
     * Writes a 256×256 PNG. Sharp photos are a checkerboard of cells 8+seed pixels wide; blurred
     * ones are a gradient from 128 to 159. Seed parity picks one of two colour mappings, so seeds
     * 0, 1 and 3 give three distinct pictures.
     */
    private File photo(String name, int seed, boolean blurred) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 256; y++) {
            for (int x = 0; x < 256; x++) {
                int v = blurred ? 128 + (x + y) / 16 : (((x / (8 + seed)) + (y / (8 + seed))) % 2) * 255;
                bitmap.setPixel(x, y, seed % 2 == 0 ? Color.rgb(v, v / 2, 255 - v) : Color.rgb(255 - v, v, v / 3));
            }
        }
        File file = tmp.newFile(name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void photoSequenceDropsTheDuplicate() throws Exception {
        File shot = photo("shot", 0, false);
        // a and a2 share one file, so they are exact duplicates one second apart; b and c follow a
        // minute apart.
        List<MediaItem> photos = new ArrayList<>(Arrays.asList(
                item("a", 0x10000, shot, 10_000), item("a2", 0x10000, shot, 11_000),
                item("b", 0x10000, photo("b", 1, false), 60_000), item("c", 0x10000, photo("c", 3, false), 120_000)));

        List<PhotoSegment> segments = new PhotoSequencer(4420, 60_000, 1, 3, 0, (sequencer, progress) -> { }).createSegments(photos);

        List<String> picked = new ArrayList<>();
        for (PhotoSegment segment : segments) {
            picked.add(segment.getMediaItemGPID());
            // Every segment must last 4420, the sequencer's first argument; the progress listener
            // does nothing.
            assertEquals(4420, segment.getDuration());
        }
        // Three of the four photos remain: b, c, and just one of a or a2.
        assertEquals(3, segments.size());
        assertTrue(picked.contains("gpid:b") && picked.contains("gpid:c"));
        assertFalse(picked.contains("gpid:a") && picked.contains("gpid:a2"));

        ItemSelector.SelectionResult again = new DefaultItemSelector().select(photos);
        Iterator<MediaItem> duplicates = again.itemIterator();
        assertTrue(duplicates.hasNext());
        // The default selector, run on the same list, must return an item from the a pair first.
        assertTrue(duplicates.next().getPersistentID().startsWith("a"));
    }
}
