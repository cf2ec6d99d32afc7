package com.altarel.IMP.realtimes.engine;

/**
 * Told when a CompositionPlayer is prepared.
 */
public interface CompositionPlayerCallback extends OnPreparedListener
{
}
