/*
 * Lists the image filters the app offers and converts them to and from the SDK proxy type. Each
 * constant's premium flag is fixed in its declaration. The proxy conversions map constants one to
 * one by name and fall back to ORIGINAL for anything unmatched.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.realtimes.sdksupport.RealTimesFilterProxy;

public enum RealTimesFilter {
    ORIGINAL(false),
    SEPIA(false),
    SURREAL(false),
    BLACK_AND_WHITE(true),
    NIGHT_FALL(true),
    VIBRANT(true),
    POSTER(true),
    AVANTGARDE(true),
    AZURE(true),
    ;

    /**
     * Set once per constant: false for the first three constants and true for the rest.
     */
    private boolean mIsPremium;
    RealTimesFilter(boolean isPremium) {
        mIsPremium = isPremium;
    }

    /**
     * True only for a premium filter while the configuration enables premium filters. Non-premium
     * filters return false whatever the configuration says.
     */
    public boolean isPremiumUnlocked() {
        return mIsPremium && ConfigManager.getConfig().arePremiumFiltersEnabled();
    }

    public RealTimesFilterProxy toProxy() {
        switch (this) {
            case ORIGINAL: return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.ORIGINAL);
            case SEPIA: return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.SEPIA);
            case BLACK_AND_WHITE: return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.BLACK_AND_WHITE);
            case NIGHT_FALL: return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.NIGHT_FALL);
            case POSTER: return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.POSTER);
            case SURREAL: return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.SURREAL);
            case VIBRANT: return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.VIBRANT);
            case AZURE: return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.AZURE);
            case AVANTGARDE: return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.AVANTGARDE);

            default: return new RealTimesFilterProxy(RealTimesFilterProxy.RealTimesFilter.ORIGINAL);
        }
    }

    /**
     * A null proxy maps to ORIGINAL, and so does any proxy value that has no case below.
     */
    public static RealTimesFilter fromProxy(RealTimesFilterProxy proxy) {
        if (proxy == null) {
            return ORIGINAL;
        }

        switch (proxy.getValue()) {
            case ORIGINAL: return ORIGINAL;
            case SEPIA: return SEPIA;
            case BLACK_AND_WHITE: return BLACK_AND_WHITE;
            case NIGHT_FALL: return NIGHT_FALL;
            case POSTER: return POSTER;
            case SURREAL: return SURREAL;
            case VIBRANT: return VIBRANT;
            case AZURE: return AZURE;
            case AVANTGARDE: return AVANTGARDE;

            default: return ORIGINAL;
        }
    }
}
