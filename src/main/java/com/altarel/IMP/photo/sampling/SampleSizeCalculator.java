/*
 * Maps a bytes-per-pixel value onto one of three sample sizes.
 */
package com.altarel.IMP.photo.sampling;

/**
 *
 * Sampling size calculator
 */
public final class SampleSizeCalculator {
  
  public int getSampleSize(long bytesPerPixel) {
    // For example, 5000 returns 28, 20000 returns 17, and 40000 returns 13, so larger inputs give
    // smaller sizes.
    if (bytesPerPixel < 7000) {
      return 28;
    }
    else if (bytesPerPixel < 40000) {
      return 17;
    }
    else {
      return 13;
    }
  }
}
