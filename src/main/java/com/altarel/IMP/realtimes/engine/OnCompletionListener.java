package com.altarel.IMP.realtimes.engine;

/**
 * Told when a media producer has played to its end.
 */
public interface OnCompletionListener
{
    void onCompletion(MediaProducerWrapper mediaProducer);
}
