package com.altarel.IMP.configuration;

import com.altarel.IMP.device.RealTimesSession;
import com.altarel.util.IMPUtil;

/**
 * Singleton class used to control the current app configuration.
 */
public class ConfigManager {
    /**
     * Created lazily by getInstance. Every read or write of it, and of config, goes through
     * methods locked on the class.
     */
    private static ConfigManager instance;

    /**
     * Gets the app's configuration.

     * @return the configuration that is being used.
     */
    public static synchronized AppConfig getConfig() {
        return getInstance().config;
    }

    /**
     * Updates the app's configuration to match the type passed in.
     *
     * @param pid: type of configuration we have
     */
    public static synchronized void switchPartner(IMPUtil.ParentPartnerId pid) {
        // The session partner is updated before the configuration is replaced. getConfig holds the
        // same class lock, so no caller sees one change without the other.
        RealTimesSession.getInstance().setPartnerId(pid);
        setConfig(createConfig(pid));
    }

    /**
     * Never returns null. A null pid, or a partner without its own case, gets DefaultConfig. The
     * early returns for Gallavio and PublicSDK have the same effect as break.
     */
    public static AppConfig createConfig(IMPUtil.ParentPartnerId pid) {
        AppConfig config = null;
        if (pid != null) {
            switch (pid) {
            case Verizon:
                config = new VerizonStandaloneConfiguration();
                break;
            case Claro:
                config = new ClaroConfig();
                break;
            case DeutscheTelekom:
                config = new DeutscheTelekomConfig();
                break;
            case OpenExchange:
                config = new OpenExchangeConfiguration();
                break;
            case Gallavio:
                config = new GallavioConfiguration();
                return config;
            case PublicSDK:
                config = new PublicSdkConfiguration();
                return config;
            default:
                config = new DefaultConfig();
                break;
            }
        } else {
            config = new DefaultConfig();
        }
        return config;
    }

    /**
     * There is no null check here, so a null newConfig is stored and later returned by getConfig.
     */
    public static synchronized void setConfig(AppConfig newConfig) {
        ConfigManager configManager = getInstance();

        configManager.config = newConfig;
    }

    /**
     * Private constructor to enforce singleton implementation.
     */
    private ConfigManager() {
        loadConfig();
    }

    /**
     * Gets the singleton instance
     * @return the instance.
     */
    public static synchronized ConfigManager getInstance() {
        if (instance == null) {
            instance = new ConfigManager();
        }

        return instance;
    }

    /**
     * Sets the app's configuration to the one of the "gallavio" partner.
     */
    private synchronized void loadConfig() {
        // Whatever fromName yields passes through createConfig, so a null result still gives
        // DefaultConfig.
        config = createConfig(IMPUtil.ParentPartnerId.fromName("gallavio"));
    }

    private AppConfig config; // current app config

    /**
     * Not synchronized itself, but it only delegates to the synchronized switchPartner.
     */
    public static void selectPartner(IMPUtil.ParentPartnerId partnerId) {
        switchPartner(partnerId);
    }
}
