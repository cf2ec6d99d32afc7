package com.altarel.IMP.configuration;

/**
 * The OpenExchange partner's configuration: the base defaults under the partner's name.
 */
public class OpenExchangeConfiguration extends BaseConfiguration {
    public OpenExchangeConfiguration() {
        super("OpenExchange");
    }
}
