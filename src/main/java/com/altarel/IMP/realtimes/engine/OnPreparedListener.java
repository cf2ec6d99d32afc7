package com.altarel.IMP.realtimes.engine;

/**
 * Told when a media producer is ready to play.
 */
public interface OnPreparedListener
{
    void onPrepared(MediaProducerWrapper mediaProducer, boolean playWhenDone);
}
