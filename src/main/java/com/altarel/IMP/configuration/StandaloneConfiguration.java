package com.altarel.IMP.configuration;

/**
 * Base of the configurations of a standalone app: stories are edited in place rather than copied.
 */
public abstract class StandaloneConfiguration extends BaseConfiguration {
    protected StandaloneConfiguration(String name) {
        super(name);
    }
}
