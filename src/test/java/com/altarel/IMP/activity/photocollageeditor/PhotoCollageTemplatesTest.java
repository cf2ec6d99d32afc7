/*
 * Checks the collage templates, how a layout is chosen for a set of photos, and how a saved layout
 * reads back. The photo helper builds media items of a given size, and the tests feed them to the
 * PhotoCollageTemplates singleton. The first test checks each template's cells through their
 * margins. The second checks which cell orientation each photo lands in. The third writes a layout
 * to an object stream and reads it back with the PhotoCollageLayout stream constructor.
 */
package com.altarel.IMP.activity.photocollageeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import android.graphics.RectF;

import com.altarel.IMP.medialibrary.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The rules the collage jobs rest on: the templates, their choice and the saved layout. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCollageTemplatesTest {

    /**
     * Builds a bare item with only a media type, a size and an id; the id is derived from the
     * size, so two photos of the same size share an id.
     */
    private static MediaItem photo(int width, int height) {
        MediaItem item = new MediaItem();
        item.setMediaType(65536);
        item.setVideoWidth(width);
        item.setVideoHeight(height);
        item.setGlobalPersistentID("photo" + width + "x" + height);
        return item;
    }

    @Test
    public void templatesTileTheCollageOnceAndDiffer() {
        // Holds the number of templates per photo count, indexed by count minus one: three photos
        // expect 6 templates, nine photos expect 4.
        int[] expected = { 1, 6, 6, 6, 7, 7, 5, 4, 4 };
        for (int count = 1; count <= 9; count++) {
            List<PhotoCollageTemplate> templates = PhotoCollageTemplates.getInstance().getTemplates(count);
            assertEquals(expected[count - 1], templates.size());
            Set<String> shapes = new HashSet<>();
            for (PhotoCollageTemplate template : templates) {
                List<RectF> cells = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    PhotoCollageTemplate.TemplateCell cell = template.getCell(i);
                    // Turns the cell's four margins into a rectangle in unit space. Right and
                    // bottom are margins from the far side, so they are subtracted from 1; margins
                    // 0, 0, 0.5, 0 give the left half, 0..0.5 by 0..1.
                    cells.add(new RectF((float) cell.marginLeft, (float) cell.marginTop, (float) (1 - cell.marginRight), (float) (1 - cell.marginBottom)));
                }
                // each point of a 10x10 sample grid lies in exactly one cell
                for (int x = 0; x < 10; x++) {
                    for (int y = 0; y < 10; y++) {
                        int hits = 0;
                        for (RectF cell : cells) {
                            // Samples the centre of each tenth-square, from 0.05 to 0.95, so no
                            // sample point sits on a tenth line.
                            if (cell.contains(x / 10f + 0.05f, y / 10f + 0.05f)) {
                                hits++;
                            }
                        }
                        // More than one hit means two cells overlap; zero hits means a gap in the
                        // tiling.
                        assertEquals(template.getName(), 1, hits);
                    }
                }
                // The cell list's string form is the key, so two templates with the same
                // rectangles in the same order fail here.
                assertTrue("same cells twice: " + template.getName(), shapes.add(cells.toString()));
                // Each cell counts toward exactly one of the three orientation totals, so the
                // totals must add up to the photo count.
                assertEquals(count, template.getPortraitCount() + template.getLandscapeCount() + template.getSquareCount());
            }
        }
    }

    @Test
    public void chosenTemplateMatchesThePhotosShapes() {
        // Both photos are wider than tall, 600x400 and 800x500, so both cells are expected to be
        // landscape.
        MediaItem wide1 = photo(600, 400);
        MediaItem wide2 = photo(800, 500);
        PhotoCollageLayout stacked = PhotoCollageTemplates.getInstance().createLayout(Arrays.asList(wide1, wide2));
        for (int i = 0; i < 2; i++) {
            assertEquals(Orientation.LANDSCAPE, stacked.getCell(i).getOrientation());
        }
        MediaItem tall = photo(400, 600);
        MediaItem square1 = photo(500, 500);
        // A 501x499 photo is only nearly square, yet it is expected in a square cell like the
        // exact 500x500 one.
        MediaItem square2 = photo(501, 499);
        PhotoCollageLayout mixed = PhotoCollageTemplates.getInstance().createLayout(Arrays.asList(square1, tall, square2));
        // Cells are looked up by item and not by list position, because the chosen layout may
        // place the photos in a different order.
        assertEquals(Orientation.PORTRAIT, mixed.getCell(mixed.indexOfItem(tall)).getOrientation());
        assertEquals(Orientation.SQUARE, mixed.getCell(mixed.indexOfItem(square1)).getOrientation());
        assertEquals(Orientation.SQUARE, mixed.getCell(mixed.indexOfItem(square2)).getOrientation());
    }

    @Test
    public void savedLayoutReadsBackTheSame() throws Exception {
        // Fills the third of the three-photo templates directly, which skips the shape-based
        // choice.
        PhotoCollageLayout layout = PhotoCollageTemplates.getInstance().fillTemplate(
                PhotoCollageTemplates.getInstance().getTemplates(3).get(2), Arrays.asList(photo(600, 400), photo(400, 600), photo(500, 500)));
        layout.getBorder().setType(PhotoCollageBorder.Type.TEXTURE);
        layout.getBorder().setTexture(PatternItem.findByName("ipa7"));
        layout.getBorder().setThickness(0.03f);
        layout.setSpacing(0.02f);
        // Cell 1 gets a zoom and focus that differ from the other cells, so the equality check
        // below also covers these fields.
        layout.getCell(1).zoom = 2.5f;
        layout.getCell(1).focusX = 0.25f;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            // writeTo writes into the stream; the try block closes it, which flushes the bytes
            // before they are read.
            layout.writeTo(out);
        }
        PhotoCollageLayout read = new PhotoCollageLayout(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(layout.getName(), read.getName());
        assertEquals(0.02f, read.getSpacing(), 0);
        assertEquals(PhotoCollageBorder.Type.TEXTURE, read.getBorder().getType());
        // assertSame expects reading back to give the very texture instance found by name, not
        // just an equal one.
        assertSame(PatternItem.findByName("ipa7"), read.getBorder().getTexture());
        assertEquals(0.03f, read.getBorder().getThickness(), 0);
        for (int i = 0; i < 3; i++) {
            // the item is not written; the collage puts it back by its id
            layout.getCell(i).mediaItem = null;
            assertEquals(layout.getCell(i), read.getCell(i));
        }
    }
}
