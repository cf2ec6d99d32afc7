/*
 * Runs Mp4MetadataWriter on MP4 files built by Mp4Files and reads each output back with the
 * mp4parser IsoFile to check the boxes the writer touches. Sources are written with moov first, so
 * any growth of moov shifts the media data behind it. Each success test then takes the first stco
 * chunk offset and reads the four bytes before it in the raw file. These must be the mdat type,
 * because a box header is a size followed by a type. The writer is also run on its own output, and
 * on a target whose folder does not exist.
 */
package com.altarel.mp4meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.realtimes.Mp4Files;
import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.StaticChunkOffsetBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.googlecode.mp4parser.boxes.apple.AppleNameBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

/** Job 7: creation times, title and cover go into a real MP4, and the sample offsets still point at the samples. */
@RunWith(RobolectricTestRunner.class)
public class Mp4MetadataWriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writeMetadataSetsDatesTitleAndKeepsSampleOffsets() throws Exception {
        // Three samples of 300, 200 and 100 bytes, written with moov ahead of mdat.
        File source = Mp4Files.write(folder.newFile("in.mp4"), new int[] {300, 200, 100});
        File target = new File(folder.getRoot(), "out.mp4");
        RealTimesGroup group = new RealTimesGroup();
        group.setTitle("Summer 2020");
        // The same Date must come back from both the mvhd and the tkhd box.
        Date created = new Date(1_600_000_000_000L);

        new Mp4MetadataWriter(source.getPath()).writeMetadata(group, created, target.getPath());

        IsoFile iso = new IsoFile(target.getPath());
        assertEquals(created, ((MovieHeaderBox) Mp4MetadataWriter.findBox(iso, "mvhd")).getCreationTime());
        assertEquals(created, ((TrackHeaderBox) Mp4MetadataWriter.findBox(iso, "tkhd")).getCreationTime());
        assertEquals("Summer 2020", ((AppleNameBox) Mp4MetadataWriter.findBox(iso, "©nam")).getValue());
        assertNotNull(Mp4MetadataWriter.findBox(iso, "covr"));
        // moov grew in front of mdat: the chunk offset moved with it and still points at mdat's data
        long offset = ((StaticChunkOffsetBox) Mp4MetadataWriter.findBox(iso, "stco")).getChunkOffsets()[0];
        assertEquals(3, ((SampleSizeBox) Mp4MetadataWriter.findBox(iso, "stsz")).getSampleCount());
        // The IsoFile is closed before the raw file is reopened for the byte check.
        iso.close();
        try (RandomAccessFile raf = new RandomAccessFile(target, "r")) {
            // offset minus 4 is the type field of mdat's 8-byte header, since a correct offset
            // points at the first sample directly after that header.
            raf.seek(offset - 4);
            byte[] type = new byte[4];
            raf.readFully(type);
            assertEquals("mdat", new String(type));
        }
    }

    @Test
    public void writingMetadataAgainReplacesTheTitleInTheOneUserDataBox() throws Exception {
        // The first output is the second run's source, so exactly one udta and one ©nam box must
        // remain, holding the later title.
        File source = Mp4Files.write(folder.newFile("in.mp4"), new int[] {300, 200});
        File first = new File(folder.getRoot(), "first.mp4");
        File second = new File(folder.getRoot(), "second.mp4");
        RealTimesGroup group = new RealTimesGroup();
        group.setTitle("Summer 2020");
        new Mp4MetadataWriter(source.getPath()).writeMetadata(group, new Date(1_600_000_000_000L), first.getPath());
        group.setTitle("Winter 2021");
        new Mp4MetadataWriter(first.getPath()).writeMetadata(group, new Date(1_610_000_000_000L), second.getPath());

        IsoFile iso = new IsoFile(second.getPath());
        assertEquals(1, Mp4MetadataWriter.findBoxes(iso, new String[] {"udta"}).size());
        assertEquals(1, Mp4MetadataWriter.findBoxes(iso, new String[] {"©nam"}).size());
        assertEquals("Winter 2021", ((AppleNameBox) Mp4MetadataWriter.findBox(iso, "©nam")).getValue());
        long offset = ((StaticChunkOffsetBox) Mp4MetadataWriter.findBox(iso, "stco")).getChunkOffsets()[0];
        iso.close();
        try (RandomAccessFile raf = new RandomAccessFile(second, "r")) {
            raf.seek(offset - 4);
            byte[] type = new byte[4];
            raf.readFully(type);
            assertEquals("mdat", new String(type));
        }
    }

    @Test(expected = IOException.class)
    public void writeMetadataReportsATargetItCannotWrite() throws Exception {
        File source = Mp4Files.write(folder.newFile("in.mp4"), new int[] {300});
        RealTimesGroup group = new RealTimesGroup();
        group.setTitle("Summer 2020");

        // The folder named missing does not exist, so writing the target fails and writeMetadata
        // must let the IOException out.
        new Mp4MetadataWriter(source.getPath()).writeMetadata(group, new Date(1_600_000_000_000L),
                new File(folder.getRoot(), "missing/out.mp4").getPath());
    }
}
