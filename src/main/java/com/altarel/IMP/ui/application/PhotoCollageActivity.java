/*
 * Hosts a photo collage editor for a launch that arrives through an SDK intent. onCreate installs
 * a crash handler, registers with ApplicationHolder and then runs three gates: required
 * permissions, free storage on the data partition and opening the media library. Each gate ends
 * the launch early and sets a flag that onDestroy reads to decide which singletons to release.
 * Once past the gates, initializeApp acquires the remaining singletons and posts handling of the
 * launch intent. handleSdkIntent checks the URI, and startCollage turns the PhotoCollageProxy
 * extra into MediaItems and shows the editor once the configuration is ready. The result reaches
 * the caller through setResultOnce, so the first result set is the one kept.
 */
package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.altarel.IMP.activity.photocollageeditor.StickerRepository;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.RealTimesSession;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException;
import com.altarel.IMP.photo.SignatureCache;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.action.SelectionActions;
import com.altarel.IMP.ui.action.TransferNotifier;
import com.altarel.IMP.ui.view.mediatiles.GenericMediaTileView;
import com.altarel.IMP.ui.viewcontroller.AlertViewController;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.ViewUtils;
import com.altarel.RealTimesSDK.R;
import com.altarel.realtimes.sdksupport.MediaItemProxy;
import com.altarel.realtimes.sdksupport.PhotoCollageProxy;
import com.altarel.realtimes.sdksupport.SdkConstants;
import com.altarel.util.DateFormatCache;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.StorageVolumes;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

/**
 * Activity that hosts the photo collage editor for SDK requests.
 */
public class PhotoCollageActivity
        extends AppCompatActivity
        implements ViewTreeObserver.OnGlobalLayoutListener,
        RealTimesSession.ResultCallback      // Callback for results from the RealTimesSession
        , PermissionRequestManager.ActivityProvider
        , NotificationObserver {

    /**
     * Requested orientation read before onCreate forces portrait; onDestroy puts it back.
     */
    private int originalOrientation;

    /**
     * Guard for setResultOnce: the first result set wins and later calls, including the
     * RESULT_CANCELED default in onDestroy, change nothing. For example,
     * sendResultToCallerAndFinish(2, null) followed by onDestroy leaves the result at 2.
     */
    private boolean resultSent;

    /**
     * The current screen orientation
     */
    private int lastOrientation;

    /*
     * Persistent view data
     */

    /**
     * Visibility of the keyboard; null implies not yet known
     */
    private Boolean keyboardVisible;
    /**
     * Scratch rect reused by onGlobalLayout on every layout pass. It is allocated just before the
     * only setContentView call in onCreate, which is what hooks up the layout listener.
     */
    private Rect visibleFrame;
    /**
     * View currently installed as content, tracked so the global layout listener can be moved off
     * it when the content view is replaced.
     */
    private View contentView;

    /*
     * Uncaught exception handling machinery
     */
    private Thread.UncaughtExceptionHandler previousExceptionHandler;
    /**
     * Installed as the process-wide default handler in onCreate, wrapping the one found there;
     * onDestroy reinstalls the previous handler.
     */
    private CrashHandler exceptionHandler;
    /**
     * Set on either early exit that happens before any singleton is acquired (missing permissions
     * or low storage); onDestroy then skips every singleton release and clears the flag.
     */
    private boolean lowStorageExit;
    /**
     * Set when MediaLibrary.open throws the downgrade exception; onDestroy then releases only
     * ToastManager and EventTracker, the two acquired before the open.
     */
    private boolean libraryOpenFailed;

    /**
     * Intent awaiting handling.
     */
    private Intent pendingIntent;

    /**
     * Sits in front of the previous default handler, keeping some throwables from reaching it and
     * acting on others before passing them on.
     */
    private static class CrashHandler implements Thread.UncaughtExceptionHandler {

        /**
         * Handler that receives every throwable not stopped here; set from onCreate and cleared in
         * onDestroy.
         */
        private Thread.UncaughtExceptionHandler delegate;

        public void setDelegate(Thread.UncaughtExceptionHandler delegate) {
            this.delegate = delegate;
        }

        /**
         * Three cases: ConcurrentModificationException stops here, OutOfMemoryError in a
         * debuggable build gets a heap dump first, and everything else is forwarded unchanged.
         */
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // See if this is one of the exceptions we want to report & then "handle"
            if (ex instanceof ConcurrentModificationException) {
                // Only logged, never forwarded, so the delegate does not run for this exception
                // type.
                Logger.logErrorQuietly("RP-ChromeCast", "ConcurrentModificationException has occurred", ex);
            } else if (IMPUtil.isDebuggable() && ex.getClass().equals(OutOfMemoryError.class)) {
                // getClass().equals matches OutOfMemoryError exactly, so its subclasses take the
                // plain forwarding branch below.
                try {
                    Logger.logErrorQuietly(TAG, "OutOfMemoryError has occurred: ", ex);

                    // File goes to the public Downloads directory with the current epoch millis in
                    // its name, so successive dumps don't overwrite one another
                    // (RPCdump<millis>.hprof).
                    String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
                    String path = dir + "/RPCdump" + System.currentTimeMillis() + ".hprof";
                    // dumpHprofData throws IOException if the file can't be written; the catch
                    // below absorbs it.
                    Debug.dumpHprofData(path);
                    Logger.logError(TAG, "OutOfMemoryError created memory dump at: " + path);
                } catch (Exception e) {
                    // A failed dump is logged here and does not stop the delegation that follows.
                    Logger.logError(TAG, "OutOfMemoryError memory dump creation failed: " + e);
                    e.printStackTrace();
                }
                // Reached whether the dump succeeded or failed.
                this.delegate.uncaughtException(thread, ex);
            } else {
                // All other throwables go straight to the previous handler.
                this.delegate.uncaughtException(thread, ex);
            }
        }
    }

    /*
     * Launch reporting
     */

    /**
     * Source of app launch.
     */
    private String launchSource;

    /**
     * Origin of app launch.
     */
    private String launchOrigin;

    /**
     * Activity permission/validation handler *
     */
    private PermissionRequestManager permissionHandler;


    /**
     * Order matters: logging and the crash handler come first so the later steps are covered,
     * ApplicationHolder registration and the permission manager come before super.onCreate, and
     * each gate after it returns early with a flag for onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Enable logging
        Logger.setLogEnabled(true);

        Logger.logDebug(TAG, "onCreate: " + this);
        Logger.logDebug(TAG, "Model: " + Build.MODEL + ", Manufacturer: " + Build.MANUFACTURER
                + ", Display: " + Build.DISPLAY + ", Version: " + Build.VERSION.RELEASE);

        // Saved so onDestroy can reinstall it and so CrashHandler has somewhere to forward
        // throwables.
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        exceptionHandler = new CrashHandler();
        exceptionHandler.setDelegate(previousExceptionHandler);
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        // Only set when empty, so an Application registered earlier is kept.
        if (ApplicationHolder.getInstance().getApplication() == null) {
            ApplicationHolder.getInstance().setApplication(getApplication());
        }

        // Read before setRequestedOrientation below forces portrait; otherwise portrait would be
        // what gets restored.
        originalOrientation = getRequestedOrientation();

        // Must exist before hasMissingPermissions, which asks it about each permission.
        permissionHandler = new PermissionRequestManager(PhotoCollageActivity.this);

        // Acquired before any gate, because onStop and onDestroy post notifications and release it
        // on every exit path.
        NotificationCenter.acquire();

        // Register this activity
        ApplicationHolder.getInstance().setActivity(this);

        // Lets the holder pass permission events to the manager; onDestroy clears this listener.
        ApplicationHolder.getInstance().setListener(permissionHandler);

        // Passing null means the framework restores no saved state; savedInstanceState still goes
        // to initializeApp, which does not read it.
        super.onCreate(null);

        // Loaded before the gates, so the recycleBitmaps call in onDestroy always has something to
        // recycle.
        PlaceholderImages.loadResources(PhotoCollageActivity.this);

        // If permissions are missing, we can't initialize the UI
        if (hasMissingPermissions()) {
            // On this early return none of the later singletons are acquired, so onDestroy skips
            // releasing them.
            lowStorageExit = true;
            // Sets RESULT_CANCELED with resultCode extra 9 and finishes through ApplicationHolder.
            abortLaunch();
            return;
        }

        final Intent intent = getIntent();

        // The session sees the launch intent here, and again in startCollage once the URI has been
        // checked.
        RealTimesSession.getInstance().handleIntent(intent, this);

        // Check available storage before going on
        final long minFreeStorage = 512000L;

        // Usable bytes on the data partition, compared against the 512000-byte floor; for example,
        // 400000 usable bytes shows the toast and exits.
        long availableMem = Environment.getDataDirectory().getUsableSpace();
        if (availableMem < minFreeStorage) {
            Toast.makeText(this, R.string.no_free_storage_toast, Toast.LENGTH_LONG).show();
            lowStorageExit = true;
            // No result is set on this path, so the RESULT_CANCELED default in onDestroy is what
            // the caller receives.
            ApplicationHolder.getInstance().finishActivity();
            return;
        }

        // Loading window frame
        visibleFrame = new Rect();

        final Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        // Baseline for onConfigurationChanged, which posts only when this value changes.
        lastOrientation = config.orientation;

        // Force date formatting to adhere to locale
        DateFormatCache.getInstance().initFormats(config.locale);

        // Tile resources are sized from the current display metrics.
        GenericMediaTileView.loadResources(resources, resources.getDisplayMetrics());

        // Goes through the setContentView override, which also hooks up the keyboard-detecting
        // layout listener.
        setContentView(R.layout.sdk_collage_splash);
        // Splash progress overlay, hidden just before the collage editor is shown.
        progressOverlay = (RelativeLayout) findViewById(R.id.progress_bar_overlay);

        SelectionActions.init(this);

        // Acquire interface objects that will last for the life of the application.
        EventTracker.initialize(this);
        // Acquired before MediaLibrary.open, which is why onDestroy still releases it after a
        // downgrade failure.
        ToastManager.getInstance();
        try {
            // Throws when the stored data cannot be used by this version; the remaining setup is
            // then skipped.
            MediaLibrary.open(this);
        } catch (SQLitePersistentStoreDowngradeException e) {
            // The activity finishes only after the user dismisses this alert.
            AlertViewController.show("Application downgrade",
                    "This older version of the application is not compatible with stored application data.\n" +
                            "Please install the newest version of the application or Clear RealTimes application data in Android App Settings.\n" +
                            "Clearing of application data may result in  loss of information about your downloaded videos and is not recommended.",
                    "OK",
                    new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController viewController, int action) {
                            finish();
                        }
                    });
            // Tells onDestroy to release only what was acquired before the open.
            libraryOpenFailed = true;
            return;
        }
        // Needs the permissions checked above, since it creates folders under public external
        // storage.
        createCameraRollDirectories();
        NetworkMonitor.acquire(this);
        // Retained here and released in onDestroy; onRestart also calls into its instance.
        MediaScanner.retain(this);

        // Start listening for interface detection.
        DeviceManager.initialize(this);

        // Force portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Setup the ui
        initializeApp(savedInstanceState);
    }

    /**
     * Notify caller that required permissions are missing and finish.
     */
    private void abortLaunch() {
        // Uses the launch intent as result data, or an empty intent when there is none.
        Intent intent = getIntent();
        if (intent == null) {
            intent = new Intent();
        }
        intent.putExtra("resultCode", 9);
        // If a result was already set, this cancel is ignored.
        setResultOnce(Activity.RESULT_CANCELED, intent);
        ApplicationHolder.getInstance().finishActivity();
    }

    /**
     * Guts of onCreate() extracted for readability.
     *
     * @param savedInstanceState
     */
    private void initializeApp(Bundle savedInstanceState) {
        // Pick up image manager
        ImageManager.acquire(this);
        // Clears the image manager's memory right after acquiring it.
        ImageManager.getInstance().clearMemory();

        // Pick up transfer manager
        TransferManager.acquire(this);

        // Flush event tracker
        flushEvents();

        // Allow photo signature cache to discover its disk storage location.
        File dir = ConfigManager.getConfig().getStorageDir(this, true);

        // With no storage directory, the signature cache is not pointed at disk but the version
        // check below still runs.
        if (null != dir) {
            SignatureCache.getInstance().initDirectories(dir);
        }
        // Check for cache reset due to signature cache version bump.
        if (SignatureCache.getInstance().getCacheVersion() < 8) {
            // For example, a stored version of 7 purges the cache and view flags, and the line
            // after the if records 8, so the next launch skips the purge.
            Logger.logInfo("RP-PhotoCuration", "Purging cache because of changed algorithm version");
            SignatureCache.getInstance().clear();
            ViewUtils.purgeFlags();
        }
        // Record the current cache version
        SignatureCache.getInstance().setCacheVersion(8);

        // Initialize asset cache manager.
        AssetCacheManager.init(PhotoCollageActivity.this);
        // Set only after the asset cache is initialised; DeviceManager itself was initialised at
        // the end of onCreate.
        DeviceManager.getInstance().setRunning(true);

        // onStop, onRestart and onDestroy pair with this call through the coordinator.
        ActivityScanCoordinator.getInstance().onCreateActivity();
        TransferManager.getInstance().start();

        // Publish application launched notification
        NotificationCenter.getInstance().postNotification(kApplicationStartedNotification, null, this);

        // initUi only posts intent handling, so the intent is processed after onCreate returns.
        initUi();
    }

    /**
     * Passes permission request result to the manager
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results that arrive before the manager exists or after onDestroy has cleared it are
        // dropped.
        if (permissionHandler != null) {
            permissionHandler.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * True when any entry in S_PERMISSIONS is not granted; the list is built in full but only its
     * emptiness is used.
     */
    private boolean hasMissingPermissions() {
        ArrayList<String> missing = new ArrayList<>();
        for (String perm : MinimumPermissionsValidationActivity.S_PERMISSIONS) {
            if (permissionHandler.isPermissionMissing(perm)) {
                missing.add(perm);
            }
        }

        return !(missing.isEmpty());
    }

    /**
     * Lets PermissionRequestManager make its requests through this activity.
     */
    @Override
    public Activity getTargetActivity() {
        return this;
    }

    /**
     * Refresh the event tracker identity.
     */
    private void flushEvents() {
        // Refreshes the tracker's user identity.
        EventTracker.getInstance().identifyUser();
    }

    /**
     * Back does not finish the activity here; the session decides how to end.
     */
    @Override
    public void onBackPressed() {
        RealTimesSession.getInstance().dismissWithResult();
    }

    /**
     * Every level is logged, and the media library cache is trimmed with that level only when the
     * library is open.
     */
    @Override
    public void onTrimMemory(int level) {
        Logger.logError(TAG, "Low on memory level: " + level);
        MediaLibrary mlib = MediaLibrary.getInstance();
        if (mlib != null) {
            mlib.clearCache(level);
        }
        super.onTrimMemory(level);
    }

    private void initUi() {
        Logger.logDebug(TAG, "onCreate - initUI");

        // Posted so it runs after the current message; getIntent() is read at run time, not when
        // posted.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                handleIntent(getIntent());
            }
        });

        Logger.logDebug(TAG, "onCreate - initUI done");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Logger.logDebug(TAG, "onConfigurationChanged(" + newConfig + ")");

        // Only orientation changes post a notification, carrying the new Configuration; other
        // changes are just logged.
        if (lastOrientation != newConfig.orientation) {
            lastOrientation = newConfig.orientation;
            NotificationCenter.getInstance().postNotification(kScreenOrientationChangedNotification, newConfig, ApplicationHolder.getInstance());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.logDebug(TAG, "onSaveInstanceState(" + outState + ")");

        // Remember whether this is a configuration change
        outState.putBoolean("configchange", getChangingConfigurations() != 0);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // ACTION_PICK intents are handled at once; any other intent waits in pendingIntent for
        // onRestart or onResume, whichever runs first.
        if (Intent.ACTION_PICK.equals(intent.getAction())) {
            handleSdkIntent(intent);
        } else {
            // Stash this for later disposition in onRestart() or onResume().
            pendingIntent = intent;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.logDebug(TAG, "onStart");

        // onAppStart is empty, so starting only logs and posts the resumed notification.
        onAppStart();

        NotificationCenter.getInstance().postNotification(kApplicationResumedNotification, null, ApplicationHolder.getInstance());
    }

    @Override
    public void onStop() {
        Logger.logDebug(TAG, "onStop");

        // Posted before the events are written and the coordinator is told.
        NotificationCenter.getInstance().postNotification(kApplicationSuspendingNotification, null, ApplicationHolder.getInstance());

        // Flush out any indeterminate event data; the tracker is not acquired when setup exited early.
        if (EventTracker.getInstance() != null) {
            // The tracker is not acquired when setup stops at the permission or storage gate,
            // hence the null check.
            EventTracker.getInstance().writeEvents();
        }

        // Notify activity scan coordinator
        ActivityScanCoordinator.getInstance().onStopActivity();

        // onAppStop is empty.
        onAppStop();

        super.onStop();
    }

    @Override
    public void onRestart() {
        Logger.logDebug(TAG, "onRestart");
        super.onRestart();

        // Handling the pending intent here takes it, so the check in the following onResume finds
        // null.
        if (null != pendingIntent) {
            Intent intent = pendingIntent;
            pendingIntent = null;
            handleIntent(intent);
        }

        // Uses the MediaScanner instance retained in onCreate.
        MediaScanner.getInstance().noteStopRecording();

        // Notify activity scan coordinator
        ActivityScanCoordinator.getInstance().onRestartActivity();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Logger.logDebug(TAG, "onResume");

        // If permissions are missing, we can't initialize the UI
        if (hasMissingPermissions()) {
            abortLaunch();
            return;
        }

        // Covers a pending intent that onRestart did not handle.
        if (null != pendingIntent) {
            Intent intent = pendingIntent;
            pendingIntent = null;
            handleIntent(intent);
        }

        // Posts the launch-source cleanup.
        clearLaunchSource();
    }

    /**
     * Clear the launch source/origin values on the next message loop pass.
     */
    private void clearLaunchSource() {
        // Runs after the current message; whichever branch is taken, launchSource and launchOrigin
        // are both null when it returns.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Don't assume default values unless the activity is running.
                if (!ApplicationHolder.getInstance().isActivityGone()) {
                    if (null == launchSource) {
                        launchSource = "App_Icon";
                    }

                    if (null == launchOrigin) {
                        launchOrigin = "Other";
                    }
                }
                launchSource = null;
                launchOrigin = null;
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing only logs.
        Logger.logDebug(TAG, "onPause: " + this);
    }

    /**
     * Releases in a fixed order: handlers and the permission manager, the termination
     * notification, the singletons chosen by the exit flags, the caches, the NotificationCenter,
     * then the result default and the crash handler.
     */
    @Override
    public void onDestroy() {
        Logger.logDebug(TAG, "onDestroy: " + this);

        super.onDestroy();

        // Restore the requested orientation when the app exits
        setRequestedOrientation(originalOrientation);

        // Dropping pending callbacks and messages keeps posted work from running after
        // destruction.
        if (delayedHandler != null) {
            delayedHandler.removeCallbacksAndMessages(null);
            delayedHandler = null;
        }

        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }

        if (permissionHandler != null) {
            permissionHandler.release();
            permissionHandler = null;
        }

        // Announces that app is terminating, period.
        NotificationCenter.getInstance().postNotification(kApplicationTerminatingNotification, null, ApplicationHolder.getInstance());

        // lowStorageExit covers both the storage and the permission exit, the paths where no
        // singleton was acquired.
        if (lowStorageExit) {
            // When we force-exit due to low free space or missing permissions, we don't have any of our singletons.  Don't try releasing any of
            // them.
            lowStorageExit = false;
        } else {
            // Release singleton interfaces; after a downgrade failure only those acquired before it.
            if (!libraryOpenFailed) {
                // Each of these was acquired only after MediaLibrary.open succeeded.
                ActivityScanCoordinator.release();
                AssetCacheManager.release();
                TransferManager.release();
                TransferNotifier.reset();
                MediaScanner.release();
                DeviceManager.release();
                NetworkMonitor.release();
                MediaLibrary.release();
                ImageManager.release();
            }
            // Acquired before MediaLibrary.open, so released on both remaining paths.
            ToastManager.release();
            EventTracker.release();
        }

        // Clear theme list cache at app exit
        Theme.clearCachedLists();

        // Clear sticker repository
        StickerRepository.clear();

        // Reset the view util flag
        ViewUtils.flagEnabled = false;

        // Prohibit more notifications at this point
        NotificationCenter.release();

        Logger.logDebug(TAG, "onDestroy: " + this + " (done)");

        // Disassociate the activity reference
        ApplicationHolder.getInstance().setActivity(null);

        // Disassociate the permission listener
        ApplicationHolder.getInstance().setListener(null);

        // Release placeholder bitmaps
        PlaceholderImages.recycleBitmaps();

        // If no result has been set yet, cancel is the sensible default.
        if (!resultSent) {
            // Default for paths that finished without a result, such as the low-storage exit or a
            // downgrade alert.
            setResultOnce(Activity.RESULT_CANCELED, null);
        }

        // The session is reset after the result is settled.
        RealTimesSession.reset();

        DateFormatCache.releaseInstance();

        // Turn off logging
        Logger.setLogEnabled(false);

        // Remove uncaught exception handler.
        Thread.setDefaultUncaughtExceptionHandler(previousExceptionHandler);
        // Drops the link to the previous handler once it has been reinstalled.
        exceptionHandler.setDelegate(null);
        exceptionHandler = null;

        // Drop the content view reference.
        contentView = null;
    }

    /**
     * Called in response to a ViewTreeObserver.OnGlobalLayout callback.
     * <p/>
     * Determine if the keyboard has changed visibility and, if so, post a notification.
     */
    @Override
    public void onGlobalLayout() {
        // Only measured while the window is visible, so hidden windows never change the keyboard
        // state.
        View decorView = getWindow().getDecorView();
        if (View.VISIBLE == decorView.getWindowVisibility()) {
            // Compute the remaining visible frame vertical range
            decorView.getWindowVisibleDisplayFrame(visibleFrame);

            // Example: root height 2000 and visible frame 1100 gives 900 > 500, so the keyboard
            // counts as showing; a frame of 1900 gives 100, so it counts as hidden.
            int decorViewHeight = decorView.getRootView().getHeight();
            int usableHeight = visibleFrame.bottom - visibleFrame.top;

            // The keyboard is considered showing when it covers more than a quarter of the root view.
            boolean soonWillShowKey = (decorViewHeight - usableHeight > decorViewHeight / 4);
            // The first measurement always posts because the state starts null; after that only a
            // change posts.
            if (null == keyboardVisible || keyboardVisible.booleanValue() != soonWillShowKey) {
                // Visibility is new or has changed, so notify.
                keyboardVisible = soonWillShowKey;
                NotificationCenter.getInstance().postNotification(kKeyboardVisibilityBroadcastNotification, keyboardVisible, ApplicationHolder.getInstance());
            }
        }
    }

    // Instrument setContentView calls in order to hook up the global view layout listener.
    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null parent skips the XML root's layout params; the two overloads below
        // apply full-size params instead.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        // Full size in both directions, then on to the three-argument overload.
        setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
    }

    /**
     * Setting the same view again does nothing; otherwise the layout listener moves from the old
     * view to the new one.
     */
    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        // Remove the global layout listener from any existing content view.
        if (contentView != view) {
            if (null != contentView) {
                // Without this removal, a replaced view would keep calling onGlobalLayout.
                contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }

            super.setContentView(view, params);

            // Recorded after super installs it so the next replacement knows which observer to
            // detach from.
            contentView = view;

            // Hook up a global layout listener.  It'll be removed when the content view is replaced.
            if (null != contentView) {
                contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 256 is handled; any other code gets nothing beyond super.
        switch (requestCode) {
            case 256: {
                handleStoryEditResult(resultCode, data);
                break;
            }
        }
    }

    /**
     * Result codes other than RESULT_OK and RESULT_CANCELED post no notification.
     */
    private void handleStoryEditResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            NotificationCenter.getInstance().postNotification(
                    kStoryEditSceneDidFinishNotification, data, this);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            NotificationCenter.getInstance().postNotification(
                    kStoryEditSceneCanceledNotification, data, this);
        }
    }


    private void handleIntent(Intent intent) {
        // Every non-PICK intent also goes through the SDK check.
        handleSdkIntent(intent);
    }

    private void handleSdkIntent(Intent intent) {
        Uri uri = intent.getData();
        // Accepts only scheme realtimes with scheme-specific part exactly //play/from_sdk;
        // anything else ends the activity with result code 2.
        if (uri != null && "realtimes".equals(uri.getScheme()) &&
                uri.getSchemeSpecificPart().equals("//play/from_sdk")) {
            String sdkVersion = intent.getStringExtra("SDK_VERSION");
            // When SDK_VERSION is a member of SdkConstants.emptyStringSet, the request ends with
            // result code 3 and no data.
            if (SdkConstants.emptyStringSet.contains(sdkVersion)) {
                sendResultToCallerAndFinish(3, null);
            } else {
                startCollage(intent);
            }
        } else {
            // invalid uri
            sendResultToCallerAndFinish(2, null);
        }
    }

    /**
     * Keeps the first result; later calls are no-ops.
     */
    private void setResultOnce(int resultCode, Intent intent) {
        if (!resultSent) {
            setResult(resultCode, intent);
            resultSent = true;
        }
    }

    /**
     * Also the RealTimesSession callback, so the session can end the activity with its own code.
     */
    @Override
    public void sendResultToCallerAndFinish(int resultCode, Intent data) {
        setResultOnce(resultCode, data);
        ApplicationHolder.getInstance().finishActivity();
    }


    // Handle a photo collage request from the SDK
    private void startCollage(Intent intent) {
        // A non-null code from the session ends the request at once with that code.
        Integer sdkResult = RealTimesSession.getInstance().handleIntent(intent, this);
        if (sdkResult != null) {
            finishWithResult(sdkResult);
        } else {
            Serializable extra;
            try {
                // A failure to deserialize the extra is treated like a missing story.
                extra = intent.getSerializableExtra("Story");
            } catch (RuntimeException e) {
                Logger.logErrorQuietly(TAG, "unable to read story from intent", e);
                extra = null;
            }
            // A null or non-PhotoCollageProxy extra ends the request with result code 7.
            if (!(extra instanceof PhotoCollageProxy)) {
                finishWithResult(7);
                return;
            }
            PhotoCollageProxy story = (PhotoCollageProxy) extra;

            // Convert proxy items into MediaItems
            List<MediaItemProxy> items = story.getItems();
            final List<MediaItem> mediaItems = new ArrayList<MediaItem>();
            if (items != null) {
                // Proxies that MediaItem.fromProxy turns into null are skipped; for example, 3
                // proxies with 1 rejected give a 2-item selection.
                for (MediaItemProxy mediaProxy : items) {
                    MediaItem item = MediaItem.fromProxy(mediaProxy);
                    if (item != null) {
                        mediaItems.add(item);
                    }
                }
            }

            // If the list is empty bail nicely
            if (mediaItems.size() == 0) {
                // An empty selection ends with result code 7 as well.
                finishWithResult(7);
            } else {
                final Selection selection = new Selection(mediaItems);

                // Hides the splash overlay and opens the editor; when the editor finishes, the
                // session builds the result intent, returned with RESULT_OK.
                Runnable loadProject = new Runnable() {
                    @Override
                    public void run() {

                        progressOverlay.setVisibility(View.GONE);
                        SelectionActions.getInstance().showPhotoCollageEditor(selection, new ViewController.PresentationCompletionHandler() {

                            @Override
                            public void viewControllerDidFinishPresentation(ViewController viewController, int action) {
                                Intent intent = RealTimesSession.getInstance().buildPhotosResultIntent();
                                sendResultToCallerAndFinish(Activity.RESULT_OK, intent);
                            }
                        });
                    }
                };

                // Open the editor once the configuration is ready
                ConfigManager.getConfig().runWhenReady(loadProject);
            }
        }
    }

    /* send final result and finish */
    private void finishWithResult(int resultCode) {
        // The same code goes into both the result and the resultCode extra; for example, 7 gives
        // setResult(7, ...) with extra resultCode=7.
        Intent result = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");
        result.putExtra("resultCode", resultCode);
        sendResultToCallerAndFinish(resultCode, result);
    }

    private void createCameraRollDirectories() {
        // IOException here can only come from getCanonicalPath; the mkdirs and mkdir results are
        // not checked, so folders that already exist don't matter.
        try {
            File pubDCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            Logger.logDebug(TAG, "DCIM = " + pubDCIM.getCanonicalPath());
            pubDCIM.mkdirs();

            // Each returned name becomes a subfolder of the public DCIM directory.
            String str[] = StorageVolumes.getInstance().getDirNames(6);
            for (int i = 0; i < str.length; i++) {
                File targ = new File(pubDCIM, str[i]);
                targ.mkdir();
            }
        } catch (IOException e) {
            Logger.logErrorQuietly(TAG, "error creating camera roll directory", e);
        }
    }

    /**
     * Both are cleared of callbacks and set to null in onDestroy.
     */
    private Handler delayedHandler;
    private Handler uiHandler;
    private RelativeLayout progressOverlay;

    /**
     * Empty hooks called from onStart and onStop.
     */
    private void onAppStart() {
    }

    private void onAppStop() {
    }

    private final static String TAG = "RP-Application";

    /**
     * Keys posted through NotificationCenter; observers match on these strings.
     */
    private static final String kApplicationStartedNotification =                   "app.started";
    private static final String kScreenOrientationChangedNotification =             "app.screen_orientation_changed";
    private static final String kApplicationResumedNotification =                   "app.resumed";
    private static final String kApplicationSuspendingNotification =                "app.suspending";
    private static final String kApplicationTerminatingNotification =               "app.terminating";
    private static final String kKeyboardVisibilityBroadcastNotification =          "app.keyboard_visibility_changed";
    private static final String kStoryEditSceneDidFinishNotification =              "activity.story.edit.scene.did_finish";
    private static final String kStoryEditSceneCanceledNotification =               "activity.story.edit.scene.canceled";

    /**
     * Required by NotificationObserver; notifications delivered here are ignored.
     */
    @Override
    public void handleNotification(String notification, Object object, Object sender) {
    }
}
