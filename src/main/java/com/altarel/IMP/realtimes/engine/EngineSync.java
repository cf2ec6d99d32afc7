package com.altarel.IMP.realtimes.engine;

/**
 * The lock that the engine's threads hold while they use the GL context.
 */
public final class EngineSync
{
    public static final Object LOCK = new Object();

    private EngineSync()
    {
    }
}
