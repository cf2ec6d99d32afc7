/*
 * Lists the clip transitions the app uses and converts them to and from the SDK proxy type. The
 * first three constants use the no-argument constructor; they are internal fades that users cannot
 * pick. The rest are user-selectable, and the last four are flagged premium. The proxy conversion
 * maps by name and falls back to PASS_THROUGH.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.realtimes.sdksupport.RealTimesTransitionProxy;

public enum RealTimesTransition {
    ALPHA_FADE_IN,
    ALPHA_FADE_OUT,
    PASS_THROUGH,

    CUT(false),
    BLEND(false),
    SWIPE(false),
    BAR_SWIPE(true),
    SQUARES(true),
    FLASH(true),
    ACTION(true),
    ;

    private boolean mIsUserSelectable;
    private boolean mIsPremium;
    RealTimesTransition(boolean isPremium) {
        mIsUserSelectable = true;
        mIsPremium = isPremium;
    }

    RealTimesTransition() {
        mIsUserSelectable = false;
        mIsPremium = false;
    }

    public boolean isUserSelectable() {
        return mIsUserSelectable;
    }

    /**
     * True only for a premium transition while the configuration enables premium transitions. The
     * internal fades and CUT, BLEND and SWIPE always return false.
     */
    public boolean isPremiumUnlocked() {
        return mIsPremium && ConfigManager.getConfig().arePremiumTransitionsEnabled();
    }

    /**
     * Exactly the three non-selectable constants count as fades.
     */
    public boolean isFade() {
        return (this == ALPHA_FADE_IN ||
                this == ALPHA_FADE_OUT ||
                this == PASS_THROUGH);
    }

    public RealTimesTransitionProxy toProxy() {
        switch (this) {
            case CUT: return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.CUT);
            case BLEND: return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.BLEND);
            case SWIPE: return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.SWIPE);
            case BAR_SWIPE: return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.BAR_SWIPE);
            case SQUARES: return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.SQUARES);
            case FLASH: return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.FLASH);
            case ACTION: return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.ACTION);

            case ALPHA_FADE_IN: return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.ALPHA_FADE_IN);
            case ALPHA_FADE_OUT: return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.ALPHA_FADE_OUT);

            // PASS_THROUGH has no case of its own and reaches this default, which maps it to the
            // proxy's PASS_THROUGH.
            default: return new RealTimesTransitionProxy(RealTimesTransitionProxy.RealTimesTransition.PASS_THROUGH);
        }
    }

    public static RealTimesTransition fromProxy(RealTimesTransitionProxy proxy) {
        // A null proxy, or any proxy value without a case below, maps to PASS_THROUGH.
        if (proxy == null) {
            return PASS_THROUGH;
        }

        switch (proxy.getValue()) {
            case CUT: return CUT;
            case BLEND: return BLEND;
            case SWIPE: return SWIPE;
            case BAR_SWIPE: return BAR_SWIPE;
            case SQUARES: return SQUARES;
            case FLASH: return FLASH;
            case ACTION: return ACTION;

            case ALPHA_FADE_IN: return ALPHA_FADE_IN;
            case ALPHA_FADE_OUT: return ALPHA_FADE_OUT;

            default: return PASS_THROUGH;
        }
    }
}
