/*
 * Reads and writes go through fileFor, so a key always maps to the same file, and each write ends
 * in trim. A file's last-modified time serves as its recency: write sets it, getBitmap refreshes
 * it in mode 1, and trim evicts the oldest first. open must run before the first write, because
 * the constructor only names the folder.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.altarel.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Disk cache of encoded images under the app's cache folder. Each entry is one file named by the
 * MD5 of its key: the packed config and orientation (two ints), then the encoded image. The
 * least recently used entries go once the total passes the maximum size.
 */
public class ImageCache {

    /**
     * 64 MiB is 67,108,864 bytes; trim compares the summed file lengths, headers included, against
     * it.
     */
    private static final long MAX_SIZE = 64L * 1024 * 1024;

    private final File folder;

    public ImageCache(Context context) {
        folder = new File(context.getCacheDir(), "images");
    }

    public void open() {
        // A failure is only logged; later writes then throw FileNotFoundException, which write
        // logs before dropping the entry.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Logger.logError("RP-Images", "cannot create image cache " + folder);
        }
    }

    public long getMaxSize() {
        return MAX_SIZE;
    }

    /**
     * Counts every file in the folder, whoever wrote it; a missing folder makes listFiles return
     * null and gives 0.
     */
    public long computeTotalSize() {
        long total = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File f : files) {
                total += f.length();
            }
        }
        return total;
    }

    /**
     * Decodes the entry for key, subsampled by a power of two that still covers width x height;
     * null when there is none. Mode 1 also marks the entry as recently used.
     */
    public DecodedImage getBitmap(String key, int width, int height, BitmapFactory.Options options, int mode) {
        File file = fileFor(key);
        if (!file.isFile()) {
            return null;
        }
        try {
            byte[] data = readAll(new FileInputStream(file));
            // A file shorter than 8 bytes makes readInt throw EOFException, which the catch below
            // turns into a miss.
            DataInputStream header = new DataInputStream(new java.io.ByteArrayInputStream(data, 0, 8));
            int packedConfig = header.readInt();
            int orientation = header.readInt();

            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // With inJustDecodeBounds only outWidth and outHeight are filled, so picking the
            // sample costs no pixel memory.
            BitmapFactory.decodeByteArray(data, 8, data.length - 8, bounds);
            int sample = 1;
            if (width > 0 && height > 0) {
                // For a 4000x3000 image and a 1000x700 target, halving goes 2 (2000x1500) and then
                // 4 (1000x750), and stops before 8 (500 < 1000), so sample is 4; a zero or
                // negative target keeps 1.
                while (bounds.outWidth / (sample * 2) >= width && bounds.outHeight / (sample * 2) >= height) {
                    sample *= 2;
                }
            }
            options.inSampleSize = sample;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 8, data.length - 8, options);
            // The caller's options object is reset so its next decode is not subsampled by
            // accident.
            options.inSampleSize = 1;
            if (bitmap == null) {
                // An entry that cannot be decoded is deleted, so the next lookup misses instead of
                // failing again.
                file.delete();
                return null;
            }
            if (mode == 1) {
                file.setLastModified(System.currentTimeMillis());
            }
            return new DecodedImage(bitmap, orientation, sample == 1, packedConfig);
        } catch (IOException e) {
            Logger.logErrorQuietly("RP-Images", "image cache read failed: " + key, e);
            return null;
        }
    }

    /** Stores the bitmap as PNG (JPEG when it has no alpha) and returns it as decoded image. */
    public DecodedImage storeBitmap(String key, Bitmap bitmap, int orientation, int packedConfig, int hints) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 applies to JPEG only; PNG is lossless, so bitmaps with alpha keep it.
        bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
        write(key, packedConfig, orientation, out.toByteArray());
        return new DecodedImage(bitmap, orientation, (hints & 1) != 0, packedConfig);
    }

    /** Stores the encoded image read from stream, then decodes it. */
    public DecodedImage putStream(String key, InputStream stream, String extension, int packedConfig, int orientation,
                                  int hints, BitmapFactory.Options options) throws IOException {
        byte[] data = readAll(stream);
        // Decoding before write keeps undecodable data off the disk; readAll has already closed
        // the stream.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            throw new IOException("corrupted image: " + key);
        }
        write(key, packedConfig, orientation, data);
        return new DecodedImage(bitmap, orientation, (hints & 1) != 0, packedConfig);
    }

    /**
     * Replaces any existing entry for the key with the 8-byte header followed by data.
     */
    private void write(String key, int packedConfig, int orientation, byte[] data) {
        File file = fileFor(key);
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                byte[] header = new byte[8];
                for (int i = 0; i < 4; i++) {
                    // Big-endian, as DataInputStream.readInt in getBitmap expects: 0x01020304 is
                    // written as bytes 01 02 03 04.
                    header[i] = (byte) (packedConfig >>> (24 - 8 * i));
                    header[4 + i] = (byte) (orientation >>> (24 - 8 * i));
                }
                out.write(header);
                out.write(data);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Logger.logErrorQuietly("RP-Images", "image cache write failed: " + key, e);
            // A partly written file is removed so a truncated entry is never read back.
            file.delete();
            return;
        }
        trim();
    }

    /** Deletes the least recently used entries until the total fits the maximum size. */
    private synchronized void trim() {
        // synchronized so that two writers finishing together do not both walk the list and evict
        // the same files.
        long total = computeTotalSize();
        if (total <= MAX_SIZE) {
            return;
        }
        File[] files = folder.listFiles();
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                return Long.compare(f1.lastModified(), f2.lastModified());
            }
        });
        // Starting at 70 MiB with oldest files of 4 and 3 MiB, the total drops to 66 MiB and then
        // 63 MiB, and the loop stops.
        for (int i = 0; i < files.length && total > MAX_SIZE; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }

    private File fileFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            // signum 1 keeps the 128-bit digest positive, and %032x zero-pads it to 32 hex digits.
            return new File(folder, String.format("%032x", new BigInteger(1, digest)));
        } catch (Exception e) {
            return new File(folder, Integer.toHexString(key.hashCode()));
        }
    }

    /**
     * Reads to the end in 16 KiB chunks and closes the stream on every path, so callers hand the
     * stream over.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
