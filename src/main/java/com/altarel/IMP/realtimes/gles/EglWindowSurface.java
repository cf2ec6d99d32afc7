package com.altarel.IMP.realtimes.gles;

import android.view.Surface;

/**
 * EGL window surface.
 */
public class EglWindowSurface extends EglSurfaceBase {
    private Surface surface;
    private boolean releaseOnDestroy;

    /**
     * Associates an EGL surface with the native window surface.
     * Set releaseSurface to true if you want the Surface to be released when release() is called.
     */
    public EglWindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface, boolean encoder) {
        super(eglCore);
        createWindowSurface(surface, encoder);

        this.surface = surface;
        releaseOnDestroy = releaseSurface;
    }

    /**
     * Releases any resources associated with the EGL surface (and, if configured to do so,
     * with the Surface as well).
     */
    public void release() {
        releaseEglSurface();
        // The Surface is cleared after release, so a second release call does not release it
        // again.
        if (surface != null) {
            // The Surface is released only when the constructor was asked to.
            if (releaseOnDestroy) {
                surface.release();
            }
            surface = null;
        }
    }
}
