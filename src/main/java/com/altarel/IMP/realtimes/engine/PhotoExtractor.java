package com.altarel.IMP.realtimes.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.opengl.GLES20;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prepares photos for the engine: the scale that fits or fills a box, and the crop of a panorama
 * to a band of a given aspect ratio, scaled to the output size and written as a JPEG.
 */
public class PhotoExtractor
{
    public enum Scaling
    {
        aspectFit,   // the whole image shows inside the box
        aspectFill   // the image covers the box, cut off where needed
    }

    private final int width;
    private final int height;
    private final OnCompletionListener listener;
    private Bitmap sourceBitmap;
    private String sourcePath;
    private String outputPath;
    private float aspectRatio;

    /**
     * @param width    output width the photos are prepared for
     * @param height   output height the photos are prepared for
     * @param listener told when an extraction has completed, may be null
     */
    public PhotoExtractor(int width, int height, OnCompletionListener listener)
    {
        this.width = width;
        this.height = height;
        this.listener = listener;
    }

    /**
     * The scale that makes a srcWidth x srcHeight image fit into (aspectFit) or cover (aspectFill)
     * a dstWidth x dstHeight box; 1 when a size is unknown.
     */
    public static float computeScale(Scaling scaling, int srcWidth, int srcHeight, int dstWidth, int dstHeight)
    {
        if (srcWidth <= 0 || srcHeight <= 0 || dstWidth <= 0 || dstHeight <= 0) {
            return 1.0f;
        }
        float scaleX = dstWidth / (float) srcWidth;
        float scaleY = dstHeight / (float) srcHeight;
        return scaling == Scaling.aspectFill ? Math.max(scaleX, scaleY) : Math.min(scaleX, scaleY);
    }

    public static void unloadTexture(int textureId)
    {
        GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
    }

    /**
     * The photo to extract from: a bitmap, or when that is null, the image file at the path.
     */
    public void setSource(Bitmap bitmap, String path)
    {
        sourceBitmap = bitmap;
        sourcePath = path;
    }

    /**
     * Where the JPEG goes, and the ratio of the long side to the short side of the cropped band.
     */
    public void setOutput(String path, float aspectRatio)
    {
        outputPath = path;
        this.aspectRatio = aspectRatio;
    }

    /**
     * Crops the middle band of the panorama along its long side and scales it so that its short
     * side matches the output's, never up.
     */
    public void extract() throws IOException
    {
        Bitmap source = sourceBitmap != null ? sourceBitmap : BitmapFactory.decodeFile(sourcePath);
        if (source == null) {
            throw new IOException("Cannot decode " + sourcePath);
        }
        int srcWidth = source.getWidth();
        int srcHeight = source.getHeight();
        boolean landscape = srcWidth >= srcHeight;
        int shortSide = landscape ? srcHeight : srcWidth;
        int longSide = Math.min(landscape ? srcWidth : srcHeight, (int) (shortSide * aspectRatio));
        Rect crop = landscape
                ? new Rect((srcWidth - longSide) / 2, 0, (srcWidth + longSide) / 2, srcHeight)
                : new Rect(0, (srcHeight - longSide) / 2, srcWidth, (srcHeight + longSide) / 2);

        float scale = Math.min(1.0f, (landscape ? height : width) / (float) shortSide);
        int outWidth = Math.max(1, (int) (crop.width() * scale));
        int outHeight = Math.max(1, (int) (crop.height() * scale));
        Bitmap band = Bitmap.createBitmap(source, crop.left, crop.top, crop.width(), crop.height());
        Bitmap output = Bitmap.createScaledBitmap(band, outWidth, outHeight, true);

        FileOutputStream out = new FileOutputStream(outputPath);
        try {
            output.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
        if (listener != null) {
            listener.onCompletion(null);
        }
    }
}
