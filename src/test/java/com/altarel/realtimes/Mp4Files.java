/*
 * Builds the file bottom-up from box(), which prefixes a payload with its big-endian 4-byte length
 * (header included) and its 4-character type. ints() writes big-endian integer fields, and
 * concat() joins parts. The sample data is zeros, sized by the sum of the frame sizes. The single
 * stco chunk offset must point at that data, which write() achieves by building moov twice.
 */
package com.altarel.realtimes;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** Writes a small, well-formed MP4 file: one video track of one-second key frames. */
public final class Mp4Files {

    /** sizes[i] is the byte size of key frame i (-size: not a key frame); the video lasts sizes.length seconds. */
    public static File write(File file, int[] sizes) throws IOException {
        return write(file, sizes, false);
    }

    /** With moovLast, in the order ffmpeg writes: ftyp, an empty free box, mdat, then moov. */
    public static File write(File file, int[] sizes, boolean moovLast) throws IOException {
        int n = sizes.length;
        int mdatSize = 0;
        // Negative sizes count by magnitude, since a non-key frame still takes bytes.
        for (int s : sizes) mdatSize += Math.abs(s);
        byte[] ftyp = box("ftyp", concat("isom".getBytes(), ints(0x200), "isommp41".getBytes()));
        byte[] stts = box("stts", ints(0, 1, n, 1000));
        // stss holds two header ints, then one 1-based frame number per key frame; stss[1] counts
        // them and so also marks where the next goes. stsz holds three header ints with the frame
        // count at stsz[2], then each frame's size.
        int[] stss = new int[n + 2];
        int[] stsz = new int[n + 3];
        stsz[2] = n;
        for (int i = 0; i < n; i++) {
            if (sizes[i] > 0) stss[2 + stss[1]++] = i + 1;
            stsz[i + 3] = Math.abs(sizes[i]);
        }
        byte[] stsc = box("stsc", ints(0, 1, 1, n, 1));
        int moovSize = 0;
        byte[] moov = null;
        // stco needs mdat's start, which depends on moov's own length when moov comes first. The
        // first pass runs with moovSize 0 to learn that length, and the second builds equal-sized
        // boxes with the right offset. With moov last, the offset skips the 8-byte free box and
        // mdat's 8-byte header: ftyp is 24 bytes, so the offset is 40.
        for (int pass = 0; pass < 2; pass++) {
            int mdatStart = ftyp.length + (moovLast ? 16 : moovSize + 8);
            // Arrays.copyOf trims stss to its filled part, the header plus stss[1] entries.
            byte[] stbl = box("stbl", concat(box("stsd", ints(0, 0)), stts, box("stss", ints(Arrays.copyOf(stss, stss[1] + 2))),
                    stsc, box("stsz", ints(stsz)), box("stco", ints(0, 1, mdatStart))));
            byte[] minf = box("minf", concat(box("vmhd", ints(1, 0, 0)), stbl));
            byte[] mdia = box("mdia", concat(box("mdhd", concat(ints(0, 0, 0, 1000, n * 1000), new byte[4])),
                    box("hdlr", concat(ints(0, 0), "vide".getBytes(), new byte[13])), minf));
            byte[] tkhd = box("tkhd", concat(ints(7, 0, 0, 1, 0, n * 1000, 0, 0, 0, 0), matrix(), ints(320 << 16, 240 << 16)));
            byte[] mvhd = box("mvhd", concat(ints(0, 0, 0, 1000, n * 1000, 0x10000), new byte[] {1, 0}, new byte[10],
                    matrix(), new byte[24], ints(2)));
            moov = box("moov", concat(mvhd, box("trak", concat(tkhd, mdia))));
            moovSize = moov.length;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(ftyp);
            out.write(moovLast ? box("free", new byte[0]) : moov);
            // mdat's size field includes its own 8 header bytes.
            out.write(ints(mdatSize + 8));
            out.write("mdat".getBytes());
            out.write(new byte[mdatSize]);
            if (moovLast) out.write(moov);
        }
        return file;
    }

    private static byte[] matrix() {
        return ints(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000);
    }

    public static byte[] box(String type, byte[] payload) {
        return concat(ints(payload.length + 8), type.getBytes(), payload);
    }

    public static byte[] ints(int... values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int v : values) out.writeInt(v);
        } catch (IOException e) {
            // Writing to a ByteArrayOutputStream throws no IOException, so this catch only
            // satisfies the checked signature.
            throw new AssertionError(e);
        }
        return bytes.toByteArray();
    }

    public static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
