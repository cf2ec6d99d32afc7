/*
 * Hosts a stack of child ViewControllers and shows the top one by replacing the fragment in
 * mContainerViewId. Back presses go to the current child first and pop the stack when the child
 * does not consume them; key events go straight to the current child. After the first
 * showController call, isTransitioning stays set, so later start and visibility callbacks are
 * forwarded to the current child instead of showing the stack top again.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.altarel.RealTimesSDK.R;

import java.util.Stack;

public class NavigationController extends ViewController {

    /**
     * Only the value 1 enables the slide animations in showController.
     */
    private int animationMode = 1;

    private boolean isTransitioning;

    private Drawable backgroundDrawable;

    private Stack<ViewController> controllerStack = new Stack<>();
    private ViewController currentController;

    /**
     * The content is a full-size plain view using backgroundDrawable if set, else the bkg_content
     * drawable.
     */
    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View contentView = new View(getActivity());

        Drawable backgroundDrawable = this.backgroundDrawable != null ? this.backgroundDrawable :
                ContextCompat.getDrawable(getContext(), R.drawable.bkg_content);

        contentView.setBackground(backgroundDrawable);
        contentView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, 0));

        return contentView;
    }

    /**
     * Returns false when at most one controller is stacked, so the root is never popped. The new
     * top is read before popping and shown with forwards false to get the back-direction slides.
     * Without a fragment manager, the stack still shrinks but nothing is shown.
     */
    public boolean popController(boolean animate)
    {
        if (controllerStack.size() <= 1)
        {
            return false;
        }

        if (currentController != null)
        {
            // Detaches the outgoing controller from this parent before it is replaced.
            currentController.setParentViewController(null);
        }

        ViewController pushedController = controllerStack.elementAt(controllerStack.size() - 2);

        controllerStack.pop();

        currentController = pushedController;

        if (getFragmentManager() != null)
        {
            showController(pushedController, false, animate);
        }

        return true;
    }

    /**
     * Returns false only when there is no current child, leaving the key to the host.
     */
    @Override
    public boolean onBackKeyPressed()
    {
        if (currentController != null)
        {
            if (!currentController.onBackKeyPressed())
            {
                return popController(true);
            }

            return true;
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        return currentController != null && currentController.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        return currentController != null && currentController.onKeyUp(keyCode, event);
    }

    /**
     * Drops the child controller references before the base class is destroyed.
     */
    @Override
    public void onDestroy()
    {
        if (controllerStack.isEmpty())
        {
            super.onDestroy();
            return;
        }

        controllerStack.clear();
        currentController = null;

        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (controllerStack.isEmpty())
        {
            return;
        }

        // Before any transition has run, the stack top is shown forwards without animation.
        if (!isTransitioning)
        {
            ViewController controller = controllerStack.peek();

            if (getFragmentManager() != null)
            {
                showController(controller, true, false);
            }
        }
        else if (currentController != null)
        {
            currentController.onStart();
        }
    }

    @Override
    public void onStop()
    {
        if (currentController != null)
        {
            currentController.onStop();
        }

        super.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        if (!isTransitioning && !controllerStack.isEmpty())
        {
            ViewController controller = controllerStack.peek();

            if (getFragmentManager() != null)
            {
                showController(controller, true, false);
            }
        }

        else if (currentController != null)
        {
            currentController.onHiddenChanged(hidden);
        }
    }

    /**
     * Forwards uses slide_in_right and slide_left, and backwards uses slide_right and
     * slide_out_right. commitAllowingStateLoss lets the replace proceed even after the host state
     * has been saved.
     */
    private void showController(ViewController controller, boolean forwards, boolean animate)
    {
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        isTransitioning = true;

        if (animate && animationMode == 1)
        {
            int enter = forwards ? R.anim.slide_in_right : R.anim.slide_right;
            int exit = forwards ? R.anim.slide_left : R.anim.slide_out_right;

            ft.setCustomAnimations(enter, exit);
        }

        ft.replace(mContainerViewId, controller);
        ft.commitAllowingStateLoss();
    }


}
