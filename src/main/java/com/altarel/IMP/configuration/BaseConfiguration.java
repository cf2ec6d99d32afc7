package com.altarel.IMP.configuration;

/**
 * The defaults shared by the partner configurations: DefaultConfig's options and locations under
 * the partner's name.
 */
public class BaseConfiguration extends DefaultConfig {
    public BaseConfiguration(String name) {
        super(name);
    }
}
