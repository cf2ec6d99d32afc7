package com.altarel.IMP.realtimes.gles;

import android.graphics.Bitmap;
import android.view.Surface;

/**
 * STAND-IN for an EGL surface (window or offscreen) of the engine; EGL does not run under
 * Robolectric, so making it current, swapping and timing do nothing, and a saved frame is blank.
 */
public class EglSurfaceBase
{
    private final EglCore eglCore;
    private int width;
    private int height;

    public EglSurfaceBase(EglCore eglCore)
    {
        this.eglCore = eglCore;
    }

    public EglCore getEglCore()
    {
        return eglCore;
    }

    public void createWindowSurface(Surface surface, boolean encoder)
    {
    }

    public void createOffscreenSurface(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public void makeCurrent(boolean draw)
    {
    }

    public void swapBuffers()
    {
    }

    public void setPresentationTime(long nanoseconds)
    {
    }

    public void releaseEglSurface()
    {
    }

    /**
     * Saves the given area: into the Bitmap given, or as a PNG file at the path given.
     */
    public void saveFrame(Object fileOrBitmap, int x, int y, int width, int height) throws java.io.IOException
    {
        if (fileOrBitmap instanceof String) {
            java.io.FileOutputStream out = new java.io.FileOutputStream((String) fileOrBitmap);
            try {
                Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888)
                        .compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        }
    }
}
