package com.altarel.IMP.realtimes.engine;

/**
 * Handles the seeks and errors of a CompositionPlayer; onError returns whether it was handled.
 */
public interface CompositionPlayerDelegate extends OnSeekCompleteListener
{
    boolean onError(MediaProducerWrapper wrapper, int what, long extra);
}
