package com.altarel.IMP.configuration;

/**
 * The PublicSDK partner's configuration: the base defaults under the partner's name.
 */
public class PublicSdkConfiguration extends BaseConfiguration {
    public PublicSdkConfiguration() {
        super("PublicSDK");
    }
}
