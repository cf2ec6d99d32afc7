package com.altarel.IMP.configuration;

/**
 * The Gallavio partner's configuration: the base defaults under the partner's name.
 */
public class GallavioConfiguration extends BaseConfiguration {
    public GallavioConfiguration() {
        super("Gallavio");
    }
}
