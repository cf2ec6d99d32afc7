package com.altarel.IMP.realtimes.engine;

/**
 * STAND-IN for the encoder's input surface (a MediaCodec surface with its own EGL context), which
 * does not run under Robolectric.
 */
public class EngineSurface
{
    public void makeCurrent()
    {
    }
}
