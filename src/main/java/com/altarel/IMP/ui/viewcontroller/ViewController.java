package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.IMP.ui.application.DeviceClassifier;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.NotificationCenter;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * ViewController abstract base class for fragments. The main purpose is to
 * encapsulate modal/modeless presentation logic. ViewController instances are meant to be placed in
 * view hierarchies or presented in modal dialogs.
 */
public abstract class ViewController extends Fragment implements DialogInterface.OnDismissListener,
        DialogInterface.OnKeyListener {

    /**
     * Interface definition for receiving modal presentation completion notifications.
     */
    public interface PresentationCompletionHandler {

        /**
         * Notifies the conformer of completion.
         *
         * @param viewControl the view controller that just finished presentation.
         * @param result      the presentation result code.
         */
        void viewControllerDidFinishPresentation(ViewController viewControl, int result);
    }

    /**
     * Result code when the view controller is cancelled. Typically configured at dismiss time.
     */
    public static final int RESULT_CANCEL = 0;

    /**
     * Result code when the view controller completes successfully. Typically configured at dismiss
     * time.
     */
    public static final int RESULT_OK = 1;

    /**
     * Modal width or height value used to indicate "no size override". Default is zero "auto" (or
     * "automatic").
     */
    public static final float AUTOMATIC = 0f;

    /**
     * Notification that is posted when a modal view controller will be shown.
     */
    public static final String NOTIFICATION_MODAL_DIALOG_WILL_SHOW = "dialog.will.show";

    /**
     * Notification that is posted when a modal view controller will be hidden.
     */
    public static final String NOTIFICATION_MODAL_DIALOG_WILL_HIDE = "dialog.will.hide";

    /**
     * ID of the container view. Also used as the fragment tag when shown modally.
     */
    protected int mContainerViewId;

    /**
     * ID (tag) assigned to the view controller.
     */
    private int mId;

    /**
     * The behavior completion handler.
     */
    private PresentationCompletionHandler mPresentationHandler;

    /**
     * The fragment manager used during presentation of this ViewController. Used to dismiss the
     * view controller.
     */
    private FragmentManager mFragmentManager;

    /**
     * The dialog instance.
     */
    private Dialog mDialog;

    /**
     * Indicates if the view controller is shown modally.
     */
    private boolean mIsShownModally;

    /**
     * Stack of active modal dialogs. The foreground dialog is on top.
     */
    private static Stack<ViewController> sActiveDialogs = new Stack<>();

    /**
     * The parent view controller.
     */
    private ViewController mParentViewController;

    /**
     * The view returned by onCreateContentView. It is null before the view is created and after
     * onDestroyView.
     */
    private View mContentView;

    /**
     * Modal view width in portrait and landscape.
     */
    private float[] mModalWidth = new float[2];

    /**
     * Modal view height in portrait and landscape.
     */
    private float[] mModalHeight = new float[2];

    /**
     * Non-null only while a delayed keyboard show is pending.
     */
    private Handler mShowVirtualKeyboardTimer;

    /**
     * Starts at 1. generateViewId never returns 0.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Creates a new view controller instance.
     */
    public ViewController() {
        // Each instance gets a unique ID. It is used both as the container view ID and, as a
        // string, as the fragment tag.
        mContainerViewId = ViewController.generateViewId();

        // Initialize the modal view sizes to AUTOMATIC
        mModalWidth[0] = mModalWidth[1] = ViewController.AUTOMATIC;
        mModalHeight[0] = mModalHeight[1] = ViewController.AUTOMATIC;
    }

    /**
     * Returns the navigation controller that contains this view controller.
     *
     * @return the navigation controller or null if not (directly or indirectly) contained in one.
     */
    public final NavigationController getNavigationController() {
        // The search starts at the parent, so a NavigationController finds an ancestor controller,
        // not itself.
        ViewController vc = getParentViewController();
        while (vc != null) {
            if (vc instanceof NavigationController) {
                return (NavigationController) vc;
            }
            vc = vc.getParentViewController();
        }
        return null;
    }

    /**
     * Sets the modal view width for portrait or landscape.
     * <p>
     * Values greater than zero are a fraction of the visible display width; AUTOMATIC keeps the
     * default width.
     *
     * @param width       the new modal width.
     * @param orientation the target orientation.
     */
    public void setModalWidth(float width, int orientation) {
        // Index 1 holds the landscape value. Every other orientation value uses index 0.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mModalWidth[1] = width;
        } else {
            mModalWidth[0] = width;
        }

        // This has no effect until the content view exists. The stored value is applied later by
        // initUI.
        updateModalContentViewSize();
    }

    /**
     * Sets the modal view height for portrait or landscape.
     * <p>
     * Values greater than zero are a fraction of the visible display height; AUTOMATIC keeps the
     * default height.
     *
     * @param height      the new modal height.
     * @param orientation the target orientation.
     */
    public void setModalHeight(float height, int orientation) {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mModalHeight[1] = height;
        } else {
            mModalHeight[0] = height;
        }

        updateModalContentViewSize();
    }

    /**
     * Shows the view controller as modal dialog.
     *
     * @param handler the presentation completion handler.
     */
    public void showModal(PresentationCompletionHandler handler) {
        FragmentManager fm = ApplicationHolder.getInstance().getFragmentManager();
        showModal(fm, handler);
    }

    /**
     * Shows the view controller as modal dialog.
     *
     * @param fm      the fragment manager to use to present this view controller.
     * @param handler the presentation completion handler.
     */
    public void showModal(FragmentManager fm,
                          PresentationCompletionHandler handler) {
        // State is set before the commit. The add runs later, and onActivityCreated reads
        // mIsShownModally to decide whether to build the dialog.
        mPresentationHandler = handler;
        mFragmentManager = fm;
        mIsShownModally = true;

        FragmentTransaction ft = mFragmentManager.beginTransaction();

        // The fragment is added without a container. Its view is placed only in the dialog by
        // createDialog.
        ft.add(this, "" + mContainerViewId);

        // Allows showing the dialog even after the activity has saved its state. Such an add is
        // not restored with the activity.
        ft.commitAllowingStateLoss();

        // The controller is pushed right away, so getActiveDialog returns it before the fragment
        // has started.
        sActiveDialogs.push(this);

        NotificationCenter.getInstance().postNotification(
                NOTIFICATION_MODAL_DIALOG_WILL_SHOW, getTag(), ViewController.this);
    }

    /**
     * Returns true if the view controller is shown modally.
     *
     * @return true if the view controller is shown modally.
     */
    public final boolean isShownModally() {
        return mIsShownModally;
    }

    /**
     * Dismisses the view controller.
     */
    public void dismiss() {
        dismiss(ViewController.RESULT_CANCEL);
    }

    /**
     * Dismisses the view controller.
     *
     * @param result the result code
     */
    public final void dismiss(final int result) {
        // Order matters here. willDismiss runs first, and the handler is notified before the
        // dialog and fragment are removed.
        if (mIsShownModally) {
            willDismiss(result);

            // Cancel all pending keyboard events
            hideVirtualKeyboard();

            if (mPresentationHandler != null) {
                mPresentationHandler.viewControllerDidFinishPresentation(ViewController.this,
                        result);
                // Cleared so that the handler is called at most once per showModal.
                mPresentationHandler = null;
            }

            final Activity activity = getActivity();
            // If the activity is gone or finishing, the dialog and fragment are left to the
            // activity teardown. onDestroyView then dismisses the dialog.
            if (activity != null && !activity.isFinishing()) {
                if (mDialog != null) {
                    mDialog.dismiss();
                    // onDismiss acts only on the current mDialog, so clearing it keeps the
                    // dialog's own dismiss callback from starting a second dismissal.
                    mDialog = null;
                }

                // Remove fragment
                FragmentTransaction ft = mFragmentManager.beginTransaction();
                ft.remove(ViewController.this);
                ft.commitAllowingStateLoss();
            }

            mIsShownModally = false;

            // Remove from the active dialogs and notify
            {
                // remove(this) is used instead of pop, so a dialog that is not on top can also be
                // dismissed. The hide notification is posted even if dismissActiveDialogs has
                // already popped this entry.
                sActiveDialogs.remove(this);

                NotificationCenter.getInstance().postNotification(
                        NOTIFICATION_MODAL_DIALOG_WILL_HIDE, getTag(), this);
            }
        } else if (mFragmentManager != null) {
            FragmentTransaction ft = mFragmentManager.beginTransaction();
            ft.remove(this);
            // A plain commit. The framework throws if the activity has already saved its state.
            ft.commit();
        }

        // Cleared on every path, so repeated dismiss calls on a non-modal controller do nothing.
        mFragmentManager = null;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Update the modal view size after a delay.
        if (mIsShownModally) {
            (new Handler()).post(new Runnable() {
                @Override
                public void run() {
                    ViewController.this.updateModalContentViewSize();
                }
            });
        }

        // Forward message to parent
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Updates the modal content view size. Only applies for modal dialogs that are shown on tablets.
     */
    private void updateModalContentViewSize() {
        final View cv = getContentView();

        // Early out
        final int modal = getModalTheme();
        // No resizing when there is no view yet, on non-tablets, or with phone or fullscreen
        // themes. Those keep the layout set in initUI.
        if (cv == null || !isTablet() ||
                modal == R.style.Theme_RPC_Light_Dialog_Phone ||
                modal == R.style.Theme_RPC_Dark_Dialog_Phone ||
                modal == R.style.Theme_RPC_Dark_Dialog_Fullscreen) {
            return;
        }

        // Compute modal dimensions as fractions of the visible display frame
        final Configuration cfg = getResources().getConfiguration();

        // The content view is always added to the FrameLayout built in initUI, so its parameters
        // are FrameLayout parameters.
        final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) cv.getLayoutParams();

        final Rect rs = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rs);
        final float sw = rs.right - rs.left;
        final float sh = rs.bottom - rs.top;

        float w, h;
        if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // A fraction above zero scales the visible frame. For example, 0.6 of a 1280 px width
            // gives 768. Zero or less falls back to MATCH_PARENT for width and WRAP_CONTENT for
            // height.
            w = (mModalWidth[1] > 0f) ? sw * mModalWidth[1] : FrameLayout.LayoutParams.MATCH_PARENT;
            h = (mModalHeight[1] > 0f) ? sh * mModalHeight[1]
                    : FrameLayout.LayoutParams.WRAP_CONTENT;
        } else {
            w = (mModalWidth[0] > 0f) ? sw * mModalWidth[0] : FrameLayout.LayoutParams.MATCH_PARENT;
            h = (mModalHeight[0] > 0f) ? sh * mModalHeight[0]
                    : FrameLayout.LayoutParams.WRAP_CONTENT;
        }

        // The cast truncates, so 767.9 becomes 767.
        lp.width = (int) w;
        lp.height = (int) h;

        cv.requestLayout();
    }

    /**
     * Returns the theme resource ID for the view controller instance.
     *
     * @return the theme resource ID for the view controller instance.
     */
    public int getModalTheme() {
        // Tablet and TV get the dialog theme, which can be resized on tablets. Phones get the
        // phone theme, which fills the screen in initUI.
        return isTablet() || isTv() ?
                R.style.Theme_RPC_Light_Dialog : R.style.Theme_RPC_Light_Dialog_Phone;
    }

    /**
     * Returns the parent view controller (for internal use only).
     *
     * @return the parent view controller.
     */
    public final ViewController getParentViewController() {
        return mParentViewController;
    }

    /**
     * Returns the content view that is managed by this view controller.
     *
     * @return the content view.
     */
    public final View getContentView() {
        return mContentView;
    }

    /**
     * Hides the virtual keyboard. Works even if the current view controller does not have any text
     * fields visible or if the text fields are the hosting fragment's text fields.
     */
    public final void hideVirtualKeyboard() {
        if (mContentView != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // The content view's window token is used, so this works whichever view in that window
            // has focus.
            imm.hideSoftInputFromWindow(mContentView.getWindowToken(), 0);

            cancelShowVirtualKeyboardTimer();
        }
    }

    /**
     * Shows the virtual keyboard after a short delay. Works even if there are no EditText
     * views in the view controller.
     *
     * @param v     the EditText view with focus or any view if no EditText view is in the view
     *              controller's hierarchy.
     * @param flags to provide additional operating flags. Currently may be 0 or have the {@link
     *              InputMethodManager#SHOW_IMPLICIT} bit set.
     */
    public final void showVirtualKeyboard(final View v, final int flags) {
        if (v != null && mContentView != null) {
            // Any earlier pending request is dropped, so only the latest one runs, 150 ms after
            // this call.
            cancelShowVirtualKeyboardTimer();

            mShowVirtualKeyboardTimer = new Handler();
            mShowVirtualKeyboardTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.showSoftInput(v, flags);
                    mShowVirtualKeyboardTimer = null;
                }
            }, 150);
        }
    }

    private void cancelShowVirtualKeyboardTimer() {
        if (mShowVirtualKeyboardTimer != null) {
            // Each handler carries only its one keyboard runnable, so removing everything cancels
            // just that.
            mShowVirtualKeyboardTimer.removeCallbacksAndMessages(null);
            mShowVirtualKeyboardTimer = null;
        }
    }

    /**
     * Runs the Runnable on the GUI thread.
     *
     * @param r the Runnable.
     */
    public final void runOnUiThread(Runnable r) {
        // The runnable is silently dropped when ApplicationHolder reports the activity as gone.
        if (!ApplicationHolder.getInstance().isActivityGone()) {
            getActivity().runOnUiThread(r);
        }
    }

    /**
     * Returns the view controller identifier.
     *
     * @return the view controller identifier.
     */
    public final int getIdentifier() {
        return mId;
    }

    /**
     * Sets the view controller identifier.
     *
     * @param id the new view controller identifier.
     */
    public final void setIdentifier(int id) {
        mId = id;
    }

    /**
     * Handles on hidden behavior.
     */
    protected void onHidden() {
        // Cancel the timer
        cancelShowVirtualKeyboardTimer();
    }

    /**
     * Handles on visible behavior.
     */
    protected void onVisible() {
    }

    /**
     * Handles the BACK button event press. By default returns true for any non-embedded view
     * controller if it's shown modally (i.e. it's a dialog), or false otherwise. Derived classes
     * can overwrite this behavior.
     *
     * @return true if the event was handled, false otherwise.
     */
    public boolean onBackKeyPressed() {
        boolean b = isShownModally();
        if (b) {
            dismiss();
        }
        return b;
    }

    /**
     * Will dismiss. Derived classes can overwrite.
     *
     * @param result the dismiss result code.
     */
    protected void willDismiss(int result) {
        // Derived classes can overwrite
    }

    /**
     * Handles a key-down event.
     *
     * @param keyCode the key code.
     * @param event   the key event object.
     * @return true if the event was handled, false otherwise.
     * @see ViewController#onKeyUp(int, android.view.KeyEvent)
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The gamepad B button and Escape act as back as well.
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
                // Auto-repeat events are ignored, so holding the key dismisses one dialog, not one
                // per repeat.
                if (event.getRepeatCount() == 0) {
                    return onBackKeyPressed();
                }
        }

        return false;
    }

    /**
     * Handles a key-up event.
     *
     * @param keyCode the key code.
     * @param event   the key event object.
     * @return true if the event was handled, false otherwise.
     * @see ViewController#onKeyDown(int, android.view.KeyEvent)
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
            case KeyEvent.ACTION_MULTIPLE:
                return onKeyDown(keyCode, event);
            case KeyEvent.ACTION_UP:
                return onKeyUp(keyCode, event);
        }
        return false;
    }

    /**
     * Returns the dialog instance. Derived classes can overwrite.
     *
     * @param savedInstanceState optional instance state, if recreating a previously destroyed
     *                           instance.
     * @return the newly created dialog instance.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = new Dialog(getActivity(), getModalTheme());
        // Not cancelable, so the back key reaches onKey and onBackKeyPressed instead of the dialog
        // closing itself.
        d.setCancelable(false);
        return d;
    }

    /**
     * Returns true if device is a phone.
     *
     * @return true if device is a phone.
     */
    protected boolean isPhone() {
        return DeviceClassifier.getInstance().isPhone();
    }

    /**
     * Returns true if device is a tablet.
     *
     * @return true if device is a tablet.
     */
    protected boolean isTablet() {
        return DeviceClassifier.getInstance().isTablet();
    }

    /**
     * Returns true if device is a TV.
     *
     * @return true if device is a TV.
     */
    protected boolean isTv() {
        return DeviceClassifier.getInstance().isTv();
    }

    /**
     * Returns true if device orientation is landscape.
     *
     * @return true if device orientation is landscape
     */
    protected boolean isLandscape() {
        Configuration config = getResources().getConfiguration();
        return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Creates and returns a new dialog instance using the "onCreateDialog" method.
     *
     * @param savedInstanceState optional instance state, if recreating a previously destroyed
     *                           instance.
     * @return the newly created dialog instance.
     * @see #onCreateDialog(Bundle)
     */
    protected Dialog createDialog(Bundle savedInstanceState) {
        // This is the FrameLayout from initUI. onActivityCreated runs after onCreateView, so it
        // already exists.
        View v = getView();

        Dialog dialog = onCreateDialog(savedInstanceState);
        dialog.setContentView(v);
        dialog.setOwnerActivity(getActivity());
        // Routes dismissals started by the dialog itself back into dismiss().
        dialog.setOnDismissListener(this);

        return dialog;
    }

    /**
     * Returns the active (i.e. foreground) dialog.
     *
     * @return the active (i.e. foreground) dialog.
     */
    public static ViewController getActiveDialog() {
        return sActiveDialogs.isEmpty() ? null : sActiveDialogs.peek();
    }

    /**
     * Generates a value suitable for use as a view ID. This value will not collide
     * with ID values generated at build time by aapt for R.id.
     *
     * @return a generated ID value.
     */
    public static int generateViewId() {
        // Compare-and-set loop that retries when another thread changes the counter in between.
        // After 0x00FFFFFF is returned, the next call returns 1.
        for (; ; ) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
            if (sNextGeneratedId.compareAndSet(result, newValue)) {
                return result;
            }
        }
    }

    /**
     * Dismisses all active modal dialogs.
     */
    public static void dismissActiveDialogs() {
        while (!sActiveDialogs.isEmpty()) {
            // Each entry is popped before its dismiss runs, so the loop ends even if a dismiss()
            // override never touches the stack.
            sActiveDialogs.pop().dismiss();
        }
    }

    /**
     * Sets the parent view controller.
     *
     * @param parent the parent view controller.
     */
    protected void setParentViewController(ViewController parent) {
        mParentViewController = parent;
    }

    /**
     * Returns the content view for the view controller. Derived classes can overwrite. Base
     * implementation returns null.
     *
     * @return the content view.
     */
    protected View onCreateContentView(LayoutInflater layoutInflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        return null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (mDialog == dialog) {
            dismiss();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // The visibility hint follows the hidden state.
        setUserVisibleHint(!hidden);

        // Refresh
        if (!hidden) {
            onVisible();
        } else {
            onHidden();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If the view controller is shown modally then allocate a dialog instance as a separate
        // window inside the current activity. Otherwise the dialog instance stays null.
        if (mIsShownModally) {
            // A dialog is built only for modal presentation. It wraps the already created view.
            mDialog = createDialog(savedInstanceState);
            mDialog.setOnKeyListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // An exception from onVisible is only printed, so the modal dialog is still shown.
        try {
            onVisible();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Added as a modal dialog
        if (mIsShownModally) {
            // Display dialog
            mDialog.show();
        }
    }

    @Override
    public void onStop() {
        // Hide dialog
        if (mDialog != null) {
            // The dialog is hidden, not dismissed, so onStart can show the same dialog again.
            mDialog.hide();
        }

        try {
            onHidden();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onStop();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Return the view root
        return initUI(inflater, container, savedInstanceState);
    }

    /**
     * Inits the UI hierarchy. In general, all derived classes should call the parent's "initUi"
     * method to initialize their content view.
     *
     * @param inflater the layout inflater.
     * @param container the parent view group.
     * @param savedInstanceState optional preserved state of the dialog to be restored.
     * @return the view root.
     */
    protected View initUI(final LayoutInflater inflater, final ViewGroup container,
                          final Bundle savedInstanceState) {
        // Return the view root
        FrameLayout v = new FrameLayout(getActivity());
        // Embedded controllers and phone or fullscreen themes fill the container. Other modal
        // themes wrap their content and get their size from updateModalContentViewSize.
        v.setLayoutParams(!mIsShownModally
                || getModalTheme() == android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen
                || getModalTheme() == R.style.Theme_RPC_Dark_Dialog_Fullscreen
                || getModalTheme() == R.style.Theme_RPC_Light_Dialog_Phone
                || getModalTheme() == R.style.Theme_RPC_Dark_Dialog_Phone ?
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT, 0) :
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, 0));

        v.setId(mContainerViewId);

        // "Add" the content view as is to the container view
        mContentView = onCreateContentView(inflater, v, savedInstanceState);
        if (mContentView != null) {
            v.addView(mContentView);
        }

        // If shown modally then apply the modal size (only applied on tablets).
        if (mIsShownModally) {
            // Applied here because this is the first point where the content view exists.
            updateModalContentViewSize();
        }

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Keeps a pending keyboard show from running against a destroyed view.
        cancelShowVirtualKeyboardTimer();

        // Dismiss the dialog if not dismissed already
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog.setOnKeyListener(null);
            mDialog = null;

            // The dialog is closed directly here, and the completion handler is not called from
            // this path.
            mIsShownModally = false;

            if (sActiveDialogs.remove(this)) {
                NotificationCenter.getInstance().postNotification(
                        NOTIFICATION_MODAL_DIALOG_WILL_HIDE, getTag(), this);
            }
        }

        mContentView = null;
    }
}
