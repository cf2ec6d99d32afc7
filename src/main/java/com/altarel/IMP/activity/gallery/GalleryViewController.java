/*
 * Shows one story presentation at a time as a ViewController fragment held in the static sInstance
 * and guarded by sLock. startPresentation creates the controller and adds it to main_content_frame
 * 50 ms later on the UI thread. A call that arrives while an instance exists but has no layout yet
 * is parked in sDelayedMediaPresentationInfo and applied after initUI. Once the layout exists,
 * later calls replace the StoryEditor page in place. While shown, the controller suspends
 * background activity, tracks dialogs and menus through notifications, and forwards lifecycle,
 * back-key, dialog and window-inset events to the current page. doCleanUp on detach undoes this
 * and clears sInstance, so the next start builds a new controller.
 */
package com.altarel.IMP.activity.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.application.ActivityScanCoordinator;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.AlertViewController;
import com.altarel.RealTimesSDK.R;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import java.util.HashSet;

public final class GalleryViewController extends ViewController
        implements OnApplyWindowInsetsListener, NotificationObserver
{
    /**
     * The page currently shown. updatePageContent replaces it and destroys the old one; doCleanUp
     * destroys it and sets it to null.
     */
    private StoryEditor mPresenterPage;
    /**
     * Only the most recent early request is kept, because each call overwrites it.
     */
    private static MediaPresentationInfo sDelayedMediaPresentationInfo;

    /**
     * Non-null from creation until doCleanUp, or until a failed doStartPresentation clears it;
     * isPresentationActive reports exactly this.
     */
    private static GalleryViewController sInstance;
    private static final Object sLock = new Object();

    /**
     * The last insets received, replayed to each new page because listeners are only notified when
     * the insets change.
     */
    private WindowInsetsCompat mInsets;
    private ViewGroup mPageFrame;
    private View mView;
    /**
     * Cleared and refilled with the new page on each page swap, so a listener added through
     * addWindowInsetsChangeListener lasts only until the next swap.
     */
    private final HashSet<WindowInsetsChangeListener> mListeners = new HashSet<>();

    /**
     * Dialogs currently open over the presentation, as accepted by the page in
     * handleDialogWillShow.
     */
    private HashSet<Object> mActiveDialogs = new HashSet<>(4);

    private MediaPresentationInfo mMediaPresentationInfo;

    public static void startPresentation(MediaPresentationInfo info, Activity activity)
    {
        // A null info is rejected before the lock is taken.
        if (info == null)
        {
            throw new IllegalArgumentException("GalleryViewController: presentation info!");
        }

        synchronized (GalleryViewController.sLock)
        {
            if (GalleryViewController.sInstance != null)
            {
                // A layout exists only after initUI has run, so an earlier request cannot touch
                // the page frame yet and is deferred instead.
                if (GalleryViewController.sInstance.isLayoutInitialized())
                {
                    GalleryViewController.sInstance.updatePresentation(info);
                }

                else
                {
                    GalleryViewController.sDelayedMediaPresentationInfo = info;
                }
            }
            else
            {
                GalleryViewController.sInstance = new GalleryViewController();
                // This runs while sLock is held; doStartPresentation may set sInstance back to
                // null when the info is invalid or the activity is null.
                GalleryViewController.sInstance.doStartPresentation(info, activity);
            }
        }
    }

    public static void endPresentation()
    {
        Logger.logDebug("RP-Gallery", "endPresentation");

        synchronized (GalleryViewController.sLock)
        {
            if (GalleryViewController.sInstance != null)
            {
                GalleryViewController.sInstance.dismiss();
            }
        }
    }

    public static void endPresentationWithError(int message) {
        // Any running presentation is dismissed first, then an alert shows the given message
        // string ID.
        GalleryViewController.endPresentation();
        AlertViewController.show(R.string.videoplayer_title_unavailable, message, R.string.ok, null);
    }

    /**
     * True while no dialog is up; StoryEditor.resumePresentationAfterPause resumes playback only then.
     */
    public static boolean isActiveDialog() {
        return GalleryViewController.getActiveDialog() == null;
    }

    public static boolean isPresentationActive()
    {
        synchronized (GalleryViewController.sLock)
        {
            return GalleryViewController.sInstance != null;
        }
    }

    public static void showPreparationSpinnerForTargetGroup(RealTimesGroup targetGroup, Activity activity)
    {
        MediaPresentationInfo info = MediaPresentationInfo.getPresentationInfoWithSpecialTypeGroup(targetGroup);
        GalleryViewController.startPresentation(info, activity);
    }

    public static boolean onBackPressed()
    {
        // Returns false when nothing is presented so the caller handles the key; otherwise it
        // returns true, because onBackKeyPressed always consumes the key.
        GalleryViewController controller = GalleryViewController.sInstance;
        return controller != null && controller.onBackKeyPressed();
    }

    public static void playStory(RealTimesGroup targetGroup, Activity activity)
    {
        // The null entity list yields a one-entry playlist holding only the group, since the
        // RealTimes branch ignores the list.
        MediaPresentationInfo info = MediaPresentationInfo.getPresentationInfoForEntities(targetGroup, null);
        info.setIsAutoStartMode(ConfigManager.getConfig().isAutoStartEnabled());
        GalleryViewController.startPresentation(info, activity);
    }

    private void updatePresentation(MediaPresentationInfo newInfo)
    {
        // An invalid request ends the whole presentation with an error instead of keeping the
        // current page.
        if (!MediaPresentationInfo.isValidInfo(newInfo)) {
            GalleryViewController.endPresentationWithError(R.string.videoplayer_error_general);
            return;
        }

        mMediaPresentationInfo = newInfo;
        updatePageContent();
    }

    private void updatePageContent() {
        // Listeners are cleared first so the old page no longer receives inset changes.
        mListeners.clear();

        StoryEditor oldPage = mPresenterPage;

        mPresenterPage = new StoryEditor(getActivity());
        mPresenterPage.instantiate(mPageFrame);

        boolean isAutoStart = mMediaPresentationInfo.getIsAutoStartMode();
        // Only the first playlist entity is shown, cast to RealTimesGroup.
        mPresenterPage.bindGroup((RealTimesGroup) mMediaPresentationInfo.getMediaEntities().get(0), isAutoStart);

        // The new page is attached before the old one is destroyed, so the old page is torn down
        // only after it has left the frame.
        mPageFrame.removeAllViews();
        mPageFrame.addView(mPresenterPage.getRootView());
        mListeners.add(mPresenterPage);
        if (mInsets != null)
        {
            // The stored insets are applied directly, because a new page would otherwise wait for
            // the next inset change.
            mPresenterPage.onApplyWindowInsets(mInsets);
        }

        if (oldPage != null)
        {
            oldPage.destroy();
        }
    }

    private void doStartPresentation(MediaPresentationInfo presentationInfo, Activity activity)
    {
        if (!MediaPresentationInfo.isValidInfo(presentationInfo)) {
            // sInstance is cleared before the error path runs, so endPresentation finds no
            // instance to dismiss.
            GalleryViewController.sInstance = null;
            GalleryViewController.endPresentationWithError(R.string.videoplayer_error_general);
            return;
        }

        if (activity == null)
        {
            GalleryViewController.sInstance = null;
            return;
        }

        Logger.logDebug("RP-Gallery", "startPresentation: " + presentationInfo.getInitialItem());

        // Background activity is suspended and the image memory cache is cleared before the
        // gallery appears; doCleanUp posts the matching resume and onExitGallery.
        ActivityScanCoordinator.getInstance().onEnterGallery();
        NotificationCenter.getInstance().postNotification("app.suspend.background.activity", null, this);
        ImageManager.getInstance().clearMemory();
        mMediaPresentationInfo = presentationInfo;

        // These observers are removed in doCleanUp only when initUI has run.
        NotificationCenter.getInstance().addObserver(this, "dialog.will.show");
        NotificationCenter.getInstance().addObserver(this, "dialog.will.hide");
        NotificationCenter.getInstance().addObserver(this, "menucontroller.will.show");
        NotificationCenter.getInstance().addObserver(this, "menucontroller.did.hide");

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        FragmentManager fm = ((FragmentActivity)activity).getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.add(R.id.main_content_frame, sInstance);
                        ft.commit();
                    }
                }, 50);
            }
        });
    }

    @Override
    protected View initUI(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        mView = inflater.inflate(R.layout.gallery_layout, container, false);
        mPageFrame = (ViewGroup) mView.findViewById(R.id.content_frame);
        ViewCompat.setOnApplyWindowInsetsListener(mView.findViewById(R.id.visibility_stub), this);
        // Requests a stable full-screen layout drawn behind the navigation bar with dimmed system
        // bars.
        mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);

        // The first page is built from the info stored by doStartPresentation.
        updatePageContent();

        // apply backlogged media entity, if any
        MediaPresentationInfo tDelayedInfo;
        // The pending info is taken and cleared under the lock, so it is applied at most once.
        synchronized (GalleryViewController.sLock)
        {
            tDelayedInfo = GalleryViewController.sDelayedMediaPresentationInfo;
            GalleryViewController.sDelayedMediaPresentationInfo = null;
        }

        if (null != tDelayedInfo) {
            (new Handler()).post(new Runnable() {
                @Override
                public void run() {
                    GalleryViewController controller = GalleryViewController.sInstance;
                    if (controller != null && controller.isLayoutInitialized()) {
                        controller.updatePresentation(tDelayedInfo);
                    }
                }
            });
        }

        return mView;
    }

    @Override
    public int getModalTheme()
    {
        return R.style.Theme_RPC_Dark_NoActionBar;
    }

    @Override
    protected void onVisible()
    {
        super.onVisible();

        // Becoming visible resumes a suspended page; onHidden suspends it.
        if (mPresenterPage != null)
            mPresenterPage.resumePresentationAfterSuspend();
    }

    @Override
    protected void onHidden() {
        super.onHidden();

        if (mPresenterPage != null)
            mPresenterPage.suspendPresentation();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Fragment pause and resume map to pausePresentation and resumePresentationAfterPause,
        // which are separate from the suspend pair.
        if (mPresenterPage != null)
            mPresenterPage.pausePresentation();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mPresenterPage != null)
            mPresenterPage.resumePresentationAfterPause();
    }

    @Override
    public void onDetach()
    {
        // Cleanup runs before the base class detaches, while the view and page are still present.
        doCleanUp();

        super.onDetach();
    }

    @Override
    public boolean onBackKeyPressed()
    {
        // The page handles the key first; if it declines, the whole presentation is dismissed.
        if (mPresenterPage == null || !mPresenterPage.onBackKeyPressed())
        {
            dismiss();
        }

        return true;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return super.onCreateDialog(savedInstanceState);
    }

    private boolean isLayoutInitialized() {
        return mView != null;
    }

    private void doCleanUp()
    {
        // mView is non-null only after initUI, so observer removal, the resume notification and
        // onExitGallery run only when the layout was built.
        if(mView != null) {

            mView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LOW_PROFILE);

            NotificationCenter.getInstance().removeObserver(this, "dialog.will.show");
            NotificationCenter.getInstance().removeObserver(this, "dialog.will.hide");
            NotificationCenter.getInstance().removeObserver(this, "menucontroller.will.show");
            NotificationCenter.getInstance().removeObserver(this, "menucontroller.did.hide");

            mActiveDialogs.clear();

            // Pairs with the suspend notification posted in doStartPresentation.
            NotificationCenter.getInstance().postNotification("app.resume.background.activity", null, this);
            ActivityScanCoordinator.getInstance().onExitGallery();

            mView = null;
            mListeners.clear();
        }

        if (mPageFrame != null) {
            mPresenterPage.destroy();

            mPageFrame.removeAllViews();

            mPresenterPage = null;
        }

        // sInstance is cleared last, under the lock, so isPresentationActive reports false only
        // after teardown.
        synchronized (GalleryViewController.sLock) {
            GalleryViewController.sInstance = null;
        }
    }

    @Override
    public void handleNotification(String notificationName, Object object, Object sender)
    {
        // Dialog notifications whose sender is this controller are ignored. Menu notifications
        // are always handled.
        if (((notificationName == "dialog.will.show") && (sender != this)) || (notificationName == "menucontroller.will.show"))
        {
            handleDialogWillShow(sender);
        }
        else if (((notificationName == "dialog.will.hide") && (sender != this)) || (notificationName == "menucontroller.did.hide"))
        {
            handleDialogWillHide(sender);
        }
    }

    private void handleDialogWillHide(Object dialog)
    {
        // notify presentation of deactivation if dialog is being closed
        if (mActiveDialogs.remove(dialog))
        {
            if (mPresenterPage != null)
            {
                mPresenterPage.dialogDidDeactivated(dialog, mActiveDialogs.isEmpty());
            }
        }
    }

    private void handleDialogWillShow(Object dialog)
    {
        // notify presentation of activation if dialog is being shown
        if ((mPresenterPage != null) && (mPresenterPage.shouldReceiveDialogActivationCallbacks(dialog)))
        {
            mActiveDialogs.add(dialog);
            mPresenterPage.dialogDidActivated();
        }
    }

    void addWindowInsetsChangeListener(WindowInsetsChangeListener listener)
    {
        mListeners.add(listener);
    }

    public void removeWindowInsetsChangeListener(WindowInsetsChangeListener listener)
    {
        mListeners.remove(listener);
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, final WindowInsetsCompat insets)
    {
        // The insets are compared by reference. Listeners run on a later pass of the view's
        // message queue, and the loop iterates mListeners as it is at that time.
        if (mInsets != insets) {
            mInsets = insets;
            v.post(new Runnable() {
                @Override
                public void run() {
                    for (WindowInsetsChangeListener listener : mListeners)
                    {
                        listener.onApplyWindowInsets(insets);
                    }
                }
            });
        }

        // The insets are returned unconsumed so other views still receive them.
        return insets;
    }
}
