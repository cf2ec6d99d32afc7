/*
 * Checks curation results on generated media. Photos are JPEGs scored through BitmapLoader,
 * PhotoAnalysis and CurationInfo. Videos are built by Mp4Files in both box orders and go through
 * SceneCurator, whose best highlight must follow the sample sizes. A file with no sample table
 * must fall back to a single highlight.
 */
package com.altarel.realtimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;

import com.altarel.realtimes.curation.selection.BitmapLoader;
import com.altarel.realtimes.curation.selection.PhotoAnalysis;
import com.altarel.realtimes.highlights.Highlight;
import com.altarel.realtimes.highlights.SceneCurator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;

/**
 * Job 2, behind the key: the Curator constructor refuses without a key (RealTimesSDKTest), so these
 * run the curation it guards: photo analysis into CurationInfo, and video scene highlights.
 */
@RunWith(RobolectricTestRunner.class)
public class CurationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A 400 by 300 JPEG of one solid colour. When detailed, 8-pixel squares of a second colour
     * form a checkerboard: each 8-pixel column starts its squares at y 0 or 8 in turn and steps by
     * 16, giving the hard edges the flat image lacks.
     */
    private File jpeg(String name, boolean detailed) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.rgb(200, 60, 40));
        if (detailed) {
            Paint paint = new Paint();
            paint.setColor(Color.rgb(20, 120, 230));
            for (int x = 0; x < 400; x += 8) {
                for (int y = (x / 8) % 2 * 8; y < 300; y += 16) {
                    canvas.drawRect(x, y, x + 8, y + 8, paint);
                }
            }
        }
        File file = folder.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 keeps compression loss low, so the checkerboard edges survive into the
            // file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * Both images go through the same loader and analysis, so only their pixels differ.
     */
    private static CurationInfo curate(File photo) {
        Bitmap bitmap = new BitmapLoader().load(photo.getPath());
        return new CurationInfo(new PhotoAnalysis(bitmap).buildResult(), false);
    }

    @Test
    public void photosAreScoredBySharpnessAndSignature() throws Exception {
        CurationInfo sharp = curate(jpeg("sharp.jpg", true));
        CurationInfo flat = curate(jpeg("flat.jpg", false));
        assertTrue(sharp.getScore() > flat.getScore());
        assertNotNull(sharp.getSignature());
        // A photo's analysis carries no scene scores and a zero faces score.
        assertEquals(0, sharp.getSceneScores().length);
        assertEquals(0f, sharp.getFacesScore(), 0f);
        // An empty file yields no bitmap, and the loader returns null for it.
        assertNull(new BitmapLoader().load(folder.newFile("empty.jpg").getPath()));
    }

    private static MediaItem video(File file, long durationMs) {
        MediaItem item = new MediaItem(MediaType.VIDEO, file.getName());
        item.setAssetUri(Uri.fromFile(file));
        item.setCreationDate(new Date(1_500_000_000_000L));
        item.setDuration(durationMs);
        return item;
    }

    @Test
    public void videosGetSceneHighlightsFromTheSampleTable() throws Exception {
        // Twenty one-second frames, all positive sizes so each is a key frame; frames 8 to 12 are
        // 9000 bytes against 1000 elsewhere, a 5-second burst the best highlight must find.
        int[] sizes = new int[20];
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] = (i >= 8 && i < 13) ? 9000 : 1000;
        }
        // faststart, and as ffmpeg writes it (an empty free box, mdat, then moov)
        for (boolean moovLast : new boolean[] {false, true}) {
            // The file is named after the boolean, so the two layouts get separate files in one
            // folder.
            File mp4 = Mp4Files.write(folder.newFile(moovLast + ".mp4"), sizes, moovLast);
            List<Highlight> highlights = new SceneCurator(RuntimeEnvironment.getApplication(), 5000, 5000)
                    .findHighlights(video(mp4, 20000));
            assertTrue(highlights.size() >= 1);
            Highlight best = highlights.get(0);
            for (Highlight h : highlights) {
                if (h.getScore() > best.getScore()) best = h;
            }
            // Frame 8, at one second per frame, starts at 8000 ms, and the five large frames give
            // the 5000 ms span.
            assertEquals(8000, best.getStart());
            assertEquals(5000, best.getEnd() - best.getStart());
        }
    }

    @Test
    public void aFileWithoutSampleTableFallsBackToThePrefix() throws Exception {
        File notMp4 = folder.newFile("broken.mp4");
        List<Highlight> highlights = new SceneCurator(RuntimeEnvironment.getApplication(), 5000, 5000)
                .findHighlights(video(notMp4, 3000));
        // With no sample table, the single highlight covers the start of the video, here all 3000
        // ms of it.
        assertEquals(1, highlights.size());
        assertEquals(0, highlights.get(0).getStart());
        assertEquals(3000, highlights.get(0).getEnd());
    }
}
