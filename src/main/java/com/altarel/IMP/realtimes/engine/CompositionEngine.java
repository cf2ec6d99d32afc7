package com.altarel.IMP.realtimes.engine;

/**
 * STAND-IN for the engine core that decodes and renders a composition with MediaCodec and GL,
 * neither of which runs under Robolectric. CompositionPlayer and CompositionExporter do the
 * project's work without it; only MediaProducerWrapper names this type.
 */
public class CompositionEngine
{
}
