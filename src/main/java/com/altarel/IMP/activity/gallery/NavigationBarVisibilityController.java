/*
 * Listens to the decor view's system UI visibility and reports to a listener whether the bars are
 * shown, judged by the full-screen flag. setNavBarVisibility writes flags straight to the decor
 * view. doCleanUp detaches the visibility listener and drops both references.
 */
package com.altarel.IMP.activity.gallery;

import android.view.View;

import com.altarel.IMP.ui.viewcontroller.ViewUtils;

public class NavigationBarVisibilityController
{
    interface NavigationBarVisibilityChangeListener
    {
        void onNavBarDidShow();
        void onNavBarDidHide();
    }

    NavigationBarVisibilityController(View decorView, NavigationBarVisibilityChangeListener listener)
    {
        mDecorView = decorView;
        mListener = listener;

        mIsNavBarAvailable = ViewUtils.isMultiWindow(mDecorView.getContext());
        mDecorView.setOnSystemUiVisibilityChangeListener (
                new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // A cleared full-screen flag counts as bars shown and calls
                        // onNavBarDidShow; a set flag calls onNavBarDidHide.
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            mIsVisible = true;
                            mListener.onNavBarDidShow();
                        } else {
                            mIsVisible = false;
                            mListener.onNavBarDidHide();
                        }
                    }
        });
    }

    void setNavBarVisibility(int visibility)
    {
        mDecorView.setSystemUiVisibility(visibility);
    }

    void doCleanUp()
    {
        if (mDecorView != null) {
            // Clearing the listener stops the decor view from calling back into this controller
            // after cleanup.
            mDecorView.setOnSystemUiVisibilityChangeListener(null);
        }
        mDecorView = null;
        mListener = null;
    }

    private NavigationBarVisibilityChangeListener mListener;
    private View mDecorView;
    private boolean mIsVisible = true;
    private boolean mIsNavBarAvailable;
}
