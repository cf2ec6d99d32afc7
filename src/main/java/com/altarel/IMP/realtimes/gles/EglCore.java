package com.altarel.IMP.realtimes.gles;

import com.altarel.util.Logger;

/**
 * STAND-IN for the EGL display and context of the engine; EGL does not run under Robolectric, so
 * this holds no context and the GL error check only logs its place.
 */
public class EglCore
{
    public EglCore(Object sharedContext, int flags)
    {
    }

    public static void checkGlError(String op)
    {
        Logger.logDebug("RP-RT-Engine", "GL check: " + op);
    }
}
