/*
 * Fades the story editor's header, config and controls views in and out together, and once each
 * fade ends it tells the navigation bar controller which system UI state to apply. setOverlayMode
 * chooses how the overlay behaves. showOverlay and hideOverlay run the animations, with mIsVisible
 * and mIsHiding tracking state between them, and a handler posts the optional auto-hide. The three
 * view setters must be called before any show or hide. cleanup sets mIsDestroyed, which the show,
 * hide and nav-bar paths and their callbacks check before doing any work.
 */
package com.altarel.IMP.activity.gallery;

import android.animation.Animator;
import android.os.Handler;
import android.view.View;

public class StoryEditorOverlayController
{
    /**
     * Delay before the auto-hide started by setOverlayMode(AUTO_HIDE) fades the overlay out.
     */
    private static final int OVERLAY_TIMEOUT = 1500; // ms
    /**
     * Only stored in mCurrentOverlayTimeOut; it never reaches postDelayed, because a hide is
     * posted only while the mode is AUTO_HIDE.
     */
    private static final int OVERLAY_TIMEOUT_INFINITE = -1;
    private static final long OVERLAY_ANIMATION_DURATION = 250; // ms
    
    /**
     * Runs the delayed auto-hide; each show clears its queue first, so only the latest scheduled
     * hide can fire.
     */
    private final Handler mDelayedHandler; 
    private Handler mNavigationBarVisibilityHandler;
    private NavigationBarVisibilityController mNavBarVisibilityController;
    private StoryEditorHeaderView mHeaderView;
    private StoryEditorConfigView mConfigView;
    private StoryEditorControlsView mControlsView;
    /**
     * Timeout of the last show, reused when the navigation bar reappears so the overlay comes back
     * with the same timing.
     */
    private int mCurrentOverlayTimeOut;
    private boolean mIsDestroyed;
    /**
     * Set true only when a show animation ends and false only when a hide animation ends, so it
     * stays true during a fade-out.
     */
    private boolean mIsVisible;
    /**
     * True while a fade-out runs; a show clears it, which makes the pending hide end-callback
     * return without hiding the views.
     */
    private boolean mIsHiding;

    private Mode mOverlayMode;

    public enum Mode
    {
        /**
         * TRANSIENT and AUTO_HIDE never persist as the mode: setOverlayMode leaves the mode
         * unchanged for TRANSIENT and switches AUTO_HIDE to TOGGLE right after showing.
         */
        LOCKED, AUTO_HIDE, TOGGLE, TRANSIENT
    }
    
    /**
     * Starts LOCKED and assumed visible, so the first show runs no fade unless a hide is under
     * way. Handler() binds to the calling thread's Looper, so the controller must be built on a
     * thread that has one.
     */
    public StoryEditorOverlayController(NavigationBarVisibilityController navBarVisibilityController)
    {
        mOverlayMode = Mode.LOCKED;
        mNavBarVisibilityController = navBarVisibilityController;
        mIsVisible = true; // we assume by default overlays are visibile
        mCurrentOverlayTimeOut = OVERLAY_TIMEOUT;
        mDelayedHandler = new Handler();
        mNavigationBarVisibilityHandler = new Handler();
    }
    
    void setHeaderView(StoryEditorHeaderView headerView)
    {
        mHeaderView = headerView;
    }
    
    void setConfigView(StoryEditorConfigView configView)
    {
        mConfigView = configView;
    }
    
    void setControlsView(StoryEditorControlsView controlsView)
    {
        mControlsView = controlsView;
    }
    
    /**
     * Example for AUTO_HIDE: the mode is AUTO_HIDE only during the showOverlay call, which posts a
     * hide 1500 ms later, and then becomes TOGGLE. The posted runnable only rejects LOCKED, so the
     * hide still fires, and the user can toggle after that.
     */
    void setOverlayMode(Mode overlayMode)
    {
        switch (overlayMode)
        {
        case TRANSIENT:
            // Only cancels a pending auto-hide; the mode and visibility stay as they are.
            mDelayedHandler.removeCallbacksAndMessages(null);
            break;
            
        case AUTO_HIDE:
            mOverlayMode = overlayMode;
            showOverlay(OVERLAY_TIMEOUT, true);
            mOverlayMode = Mode.TOGGLE;
            break;
            
        case LOCKED:
            mOverlayMode = overlayMode;
            // Under LOCKED, showOverlay cancels any pending hide and schedules none, so the
            // overlay stays up.
            showOverlay(OVERLAY_TIMEOUT_INFINITE, true);
            break;
            
        case TOGGLE:
        default:
            mDelayedHandler.removeCallbacksAndMessages(null);
            showOverlay(OVERLAY_TIMEOUT_INFINITE, true);
            mOverlayMode = Mode.TOGGLE;
            break;
        }
    }
    
    /**
     * Fades all three views to full alpha unless the overlay is already fully shown, then records
     * the timeout and resets the auto-hide. Passing false for showNavBar would shorten the fade to
     * 1 ms.
     */
    private void showOverlay(int timeout, boolean showNavBar)
    {
        if (!mIsDestroyed)
        {
            if (!mIsVisible || mIsHiding)
            {
                // Clearing this cancels an in-flight hide, because its end-callback sees false and
                // leaves the views visible.
                mIsHiding = false;
                long duration = (showNavBar ? OVERLAY_ANIMATION_DURATION : 1L);
                // A finished hide left the views GONE, so they must be made visible again before
                // the fade can show anything.
                mHeaderView.setVisibility(View.VISIBLE);
                mConfigView.setVisibility(View.VISIBLE);
                mControlsView.setVisibility(View.VISIBLE);
                mControlsView.animate().alpha(1.0f).setDuration(duration);
                mConfigView.animate().alpha(1.0f).setDuration(duration);
                // Only the header carries the listener; all three fades share one duration, so its
                // end marks the end of the whole overlay fade.
                mHeaderView.animate().alpha(1.0f).setDuration(duration).setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animator)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator)
                    {
                        if (mIsDestroyed)
                        {
                            return;
                        }
                        
                        mIsVisible = true;
                        // system UI flags: layout stable, layout fullscreen / hide navigation, low profile
                        mNavBarVisibilityController.setNavBarVisibility(1793);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator)
                    {
                    }
                });
            }
            
            mCurrentOverlayTimeOut = timeout;
            mDelayedHandler.removeCallbacksAndMessages(null);
            if (mOverlayMode == Mode.AUTO_HIDE)
            {
                mDelayedHandler.removeCallbacksAndMessages(null);
                mDelayedHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Checked when the timer fires, so a switch to LOCKED in the meantime
                        // keeps the overlay up.
                        if (mOverlayMode != Mode.LOCKED)
                        {
                            hideOverlay();
                        }
                    }
                }, mCurrentOverlayTimeOut);
            }
        }
    }
    
    void onNavBarDidHide()
    {
    }
    
    private void hideOverlay()
    {
        // mIsVisible stays true during the fade-out, so a second call in the middle of it simply
        // restarts the fade.
        if (!mIsDestroyed && mIsVisible)
        {
            mIsHiding = true;
            mControlsView.animate().alpha(0.0f).setDuration(OVERLAY_ANIMATION_DURATION);
            mConfigView.animate().alpha(0.0f).setDuration(OVERLAY_ANIMATION_DURATION);
            mHeaderView.animate().alpha(0.0f).setDuration(OVERLAY_ANIMATION_DURATION).setListener(new Animator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator animator)
                {
                }

                @Override
                public void onAnimationRepeat(Animator animator)
                {
                }

                @Override
                public void onAnimationEnd(Animator animator)
                {
                    if (mIsDestroyed || !mIsHiding)
                    {
                        return;
                    }

                    mIsHiding = false;
                    mHeaderView.setVisibility(View.GONE);
                    mConfigView.setVisibility(View.GONE);
                    mControlsView.setVisibility(View.GONE);
                    // Drops any auto-hide still queued, since the overlay is already hidden.
                    mDelayedHandler.removeCallbacksAndMessages(null);

                    mIsVisible = false;
                    // system UI flags: immersive, fullscreen, hide navigation, low profile
                    mNavBarVisibilityController.setNavBarVisibility(3847);
                }
                
                @Override
                public void onAnimationCancel(Animator animator)
                {
                }
            });
        }
    }
    
    /**
     * Acts only in TOGGLE mode; showing again uses no timeout, so the overlay then stays until it
     * is toggled again.
     */
    void toggleOverlay()
    {
        if (!mIsDestroyed && (mOverlayMode == Mode.TOGGLE))
        {
            if (mIsVisible)
            {
                hideOverlay();
            }
            else
            {
                showOverlay(OVERLAY_TIMEOUT_INFINITE, true);
            }
        }
    }
    
    void onNavBarDidShow()
    {
        // The 50 ms delay, together with removing earlier posts, turns a burst of nav-bar
        // callbacks into a single show.
        if (!mIsVisible && !mIsDestroyed)
        {
            mNavigationBarVisibilityHandler.removeCallbacksAndMessages(null);
            mNavigationBarVisibilityHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!mIsDestroyed)
                    {
                        showOverlay(mCurrentOverlayTimeOut, true);
                    }
                }
            }, 50);
        }
    }
    
    /**
     * After this call the views and the nav-bar controller are dropped, and mIsDestroyed makes
     * later calls and running animation callbacks return early.
     */
    public void cleanup()
    {
        mIsDestroyed = true;
        mDelayedHandler.removeCallbacksAndMessages(null);
        mNavBarVisibilityController = null;
        mNavigationBarVisibilityHandler = null;
        
        mHeaderView = null;
        mConfigView = null;
        mControlsView = null;
    }
}
