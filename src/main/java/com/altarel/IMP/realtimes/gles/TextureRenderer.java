package com.altarel.IMP.realtimes.gles;

import android.graphics.SurfaceTexture;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;

/**
 * STAND-IN for the GL shader renderer of video frames and photos with filters and transitions; GL
 * does not run under Robolectric. It keeps the filter and transition set and hands out texture
 * ids; drawing does nothing.
 */
public class TextureRenderer
{
    private RealTimesFilter filter;
    private RealTimesTransition transition;
    private int nextTextureId = 1;

    public int createTexture()
    {
        return nextTextureId++;
    }

    public void setFilter(RealTimesFilter filter)
    {
        this.filter = filter;
    }

    public void setTransition(RealTimesTransition transition)
    {
        this.transition = transition;
    }

    public RealTimesTransition getTransition()
    {
        return transition;
    }

    public void drawVideoFrame(SurfaceTexture texture, int textureId, int[] bounds, boolean reverseAlpha, float alpha,
                               int renderMode, int imageIndex, boolean flipped)
    {
    }

    public void drawImage(int textureUnit, int[] bounds, int x, int y, int width, int height, boolean reverseAlpha,
                          float alpha, int renderMode, int imageIndex, float scaleX, float scaleY, boolean flipped)
    {
    }
}
