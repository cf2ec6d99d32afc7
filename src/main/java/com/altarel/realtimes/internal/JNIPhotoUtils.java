/*
 * Bridges to the PhotoUtilsNative library, which is loaded once when the class initialises; both
 * native methods return their results by filling an array the caller passes in.
 */
package com.altarel.realtimes.internal;

public class JNIPhotoUtils {

    static {
        System.loadLibrary("PhotoUtilsNative");
    }

    public native void adjustPhoto(int[] argbBuffer, int width, int height, float[] ret);

    public native void cropPhoto(int[] argbBuffer, int[] faceRects, int faceRectCount, int width, int height,
            float imageAspectRatio, float targetCropAspect, int[] ret);
}
