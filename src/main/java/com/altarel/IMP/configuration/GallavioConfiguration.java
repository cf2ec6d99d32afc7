package com.altarel.IMP.configuration;

/**
 * The Gallavio partner's configuration: the base defaults under the partner's name. Its host
 * (MontagePlayer) hands the player a saved videos directory and imports the saved videos of the
 * result, so a saved story is exported to a video there.
 */
public class GallavioConfiguration extends BaseConfiguration {
    public GallavioConfiguration() {
        super("Gallavio");
    }

    @Override
    protected void loadDefaults() {
        super.loadDefaults();

        setOption(ConfigurationOptions.SAVE_REALTIMES_EXPORTS_TO_VIDEO, true);
    }
}
