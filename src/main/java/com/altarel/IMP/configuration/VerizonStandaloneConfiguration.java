package com.altarel.IMP.configuration;

/**
 * The Verizon partner's configuration: the base defaults under the partner's name.
 */
public class VerizonStandaloneConfiguration extends StandaloneConfiguration {
    public VerizonStandaloneConfiguration() {
        super("Verizon");
    }
}
