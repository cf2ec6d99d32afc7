package com.altarel.realtimes.curation.selection;

import android.graphics.Bitmap;

import com.altarel.realtimes.internal.IntMath;

/**
 * Scores up to 12 blocks in the central two thirds of the image. Each block score is its strongest
 * gradient divided by the contrast around that point, then standardized.
 */
public abstract class BlockSharpness implements SharpnessMetric {

    private int width;
    private int height;
    private int blockSize;
    private int[] pixels;
    private float threshold;
    
    /**
     * Computes contrast-normalized sharpness scores for 12 blocks of the image.
     * <p/>
     * In each block the pixel with the largest gradient is found and its gradient is normalized
     * by the contrast around it, which avoids giving blurred but contrast rich pictures a good
     * sharpness score.
     * 
     * @param bitmap
     *            the image to analyse
     * @param blockSize
     *            step between sampled pixels
     */
    public BlockSharpness(Bitmap bitmap, int blockSize) {
        // The default threshold is added to the local contrast in regionScore, so a block with
        // almost no contrast does not divide by a value near zero.
        this(bitmap, blockSize, 57f);
    }

    public BlockSharpness(Bitmap bitmap, int blockSize, float threshold) {
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.blockSize = blockSize;
        this.pixels = new int[width * height];
        this.threshold = threshold;
        // Copies every pixel once so later lookups avoid Bitmap calls; a pixel at (x, y) is at
        // index y*width + x.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Portrait and square images get 4 rows of 3 blocks; landscape images get 3 rows of 4.
     * Example, 600x400: columns start at 100 and are 100 wide, rows start at 66 and are 88 high.
     * Integer division can leave a few edge pixels unscored.
     */
    protected float[] computeBlockScores() {   
        
        float[] blockScores = new float[12];
        
        int vRanges = 4;
        int hRanges = 3;
        
        if(width>height) {
            vRanges = 3;
            hRanges = 4;
        }
        
        int vStart = (height / 6);
        int vEnd = (height * 2) / (3 * vRanges) + vStart;

        int n = 0;
        for (int i = 0; i < vRanges; i++) {
            int hStart = (width / 6);
            int hEnd = (width * 2) / (3 * hRanges) + hStart;
            for (int j = 0; j < hRanges; j++) {
                blockScores[n++] = regionScore(hStart, hEnd, vStart, vEnd);
                hStart = hEnd;
                hEnd += (width * 2) / (3 * hRanges);
            }
            vStart = vEnd;
            vEnd += (height * 2) / (3 * vRanges);
        }
        return blockScores;
    }

    /**
     * Only every blockSize-th pixel is sampled. If no sampled gradient is above 0, contrast is
     * measured at (0, 0) and the raw score is 0.
     */
    private float regionScore(int hStart, int hEnd, int vStart, int vEnd) {
        int bestX = 0;
        int bestY = 0;
        int maxGrad = 0;
        for (int i = hStart; i < hEnd; i += blockSize) {
            for (int j = vStart; j < vEnd; j += blockSize) {
                int grad = pixelGradient(i, j);

                if(grad > maxGrad) {
                    bestX = i;
                    bestY = j;
                    maxGrad = grad;
                }
            }
        }

        float contrast = neighbourhoodContrast(bestX, bestY);
        // Example with threshold 57, gradient 100 and contrast 100: 100/157*1.2235 ≈ 0.779, which
        // normalizes to about 0.31.
        return normalize((float) (((maxGrad) / (threshold + contrast)) * (1.0 + threshold / 255f)));
    }

    /**
     * Scans the window from -4 to +3 around the point, skipping the point itself and anything off
     * the image. Contrast is the widest range of any one channel.
     */
    private int neighbourhoodContrast(int x, int y) {
        int redMax = 0;
        int greenMax = 0;
        int blueMax = 0;
        int redMin = Integer.MAX_VALUE;
        int greenMin = Integer.MAX_VALUE;
        int blueMin = Integer.MAX_VALUE;
        for (int i = x - 4; i < x + 4; i++) {
            for (int j = y - 4; j < y + 4; j++) {
                if (i < 0 || i >= width || j < 0 || j >= height)
                    continue;
                if (i == x && j == y)
                    continue;
                int pixel = pixels[j*width + i];
                int r = ((pixel >> 16) & 0xff);
                int g = ((pixel >> 8) & 0xff);
                int b = (pixel & 0xff);
                redMin = r < redMin ? r : redMin;
                redMax = r > redMax ? r : redMax;
                greenMin = g < greenMin ? g : greenMin;
                greenMax = g > greenMax ? g : greenMax;
                blueMin = b < blueMin ? b : blueMin;
                blueMax = b > blueMax ? b : blueMax;
            }
        }
        return IntMath.max(redMax - redMin, greenMax - greenMin, blueMax - blueMin);
    }

    /**
     * Largest colour difference to the four direct neighbours; a neighbour off the image counts as
     * 0.
     */
    private int pixelGradient(int x, int y) {
        int vm1 = 0;
        int vp1 = 0;
        int hp1 = 0;
        int hm1 = 0;
        if (x + 1 < width) {
            hp1 = pixelDifference(x, y, x + 1, y);
        }
        if (y + 1 < height) {
            vp1 = pixelDifference(x, y, x, y + 1);
        }
        if (x - 1 >= 0) {
            hm1 = pixelDifference(x, y, x - 1, y);
        }
        if (y - 1 >= 0) {
            vm1 = pixelDifference(x, y, x, y - 1);
        }
        return IntMath.max(hp1, vp1, hm1, vm1);
    }

    /**
     * 
     * Returns the RGB distance between two points in a bitmap. The distance is measured as the
     * difference with maximum value between the R G B components of both points
     * 
     * @param x
     *            position in x
     * @param y
     *            position in y
     * @param x2
     *            position in x after displacement
     * @param y2
     *            position in y after displacement
     * @return the largest difference between the color components of both points
     */
    private int pixelDifference(int x, int y, int x2, int y2) {
        int pixel1 = pixels[y*width + x];
        int pixel2 = pixels[y2*width + x2];
        int r1 = ((pixel1 >> 16) & 0xff);
        int r2 = ((pixel2 >> 16) & 0xff);
        int g1 = ((pixel1 >> 8) & 0xff);
        int g2 = ((pixel2 >> 8) & 0xff);
        int b1 = (pixel1 & 0xff);
        int b2 = (pixel2 & 0xff);
        return IntMath.max(Math.abs(r1 - r2), Math.abs(g1 - g2), Math.abs(b1 - b2));
    }

    /**
     * Fixed mean and deviation centre scores around 0. LocalPhotoAnalysis.combinedScore reverses
     * this with the same constants.
     */
    private float normalize(float x) {
        float mean = 0.73f;
        float stdDev = 0.157f;
        return (x - mean) / stdDev;
    }

}
