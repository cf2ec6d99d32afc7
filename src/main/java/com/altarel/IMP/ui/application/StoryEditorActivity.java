/*
 * Hosts a story launched by an external caller's intent and owns the lifecycle of the app's shared
 * services. onCreate installs a crash handler and registers with ApplicationHolder. It then stops
 * early on missing permissions or low storage, opens the media library, and acquires the remaining
 * singletons in initAppServices. onDestroy releases them, and the skipTeardown and
 * libraryOpenFailed flags keep it from releasing what was never acquired. Incoming intents are
 * validated, then handed to RealTimesSession or the gallery to play the story. The caller's result
 * goes through setResultOnce so the first one sticks, with RESULT_CANCELED as the fallback in
 * onDestroy.
 */
package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.activity.gallery.StoryAudioOptionsController;
import com.altarel.IMP.activity.gallery.StoryEditor;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.configuration.ConfigManager;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.RealTimesSession;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.sql.SQLitePersistentStoreDowngradeException;
import com.altarel.IMP.photo.SignatureCache;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.curation.SceneEventCache;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.IMP.transfermanager.TransferManager;
import com.altarel.IMP.ui.action.SelectionActions;
import com.altarel.IMP.ui.action.TransferNotifier;
import com.altarel.IMP.ui.view.PopoverWindow;
import com.altarel.IMP.ui.view.mediatiles.GenericMediaTileView;
import com.altarel.IMP.ui.viewcontroller.AlertViewController;
import com.altarel.IMP.ui.viewcontroller.PlaceholderImages;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.ViewUtils;
import com.altarel.RealTimesSDK.R;
import com.altarel.realtimes.sdksupport.SdkConstants;
import com.altarel.realtimes.sdksupport.StoryProxy;
import com.altarel.util.DateFormatCache;
import com.altarel.util.IMPUtil;
import com.altarel.util.Logger;
import com.altarel.util.NetworkMonitor;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;
import com.altarel.util.StorageVolumes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public class StoryEditorActivity extends AppCompatActivity implements ViewTreeObserver.OnGlobalLayoutListener, RealTimesSession.ResultCallback, PermissionRequestManager.ActivityProvider, NotificationObserver {

	public static final int FEATURED_TRACKS_ACTIVITY_RESULT = 201;
	/**
	 * The minimum usable bytes in the data directory, 512000 bytes (500 KiB); onCreate finishes
	 * the activity when less is free.
	 */
	public static final long MINIMUM_FREE_STORAGE_REQUIREMENT = 512000L;

	public static final String NOTIFICATION_FEATURED_TRACKS_ACTIVITY_DID_FINISH = "featuredtracks.activity.did_finish";
	public static final String NOTIFICATION_FEATURED_TRACKS_ACTIVITY_CANCELED   = "featuredtracks.activity.canceled";
	public static final String NOTIFICATION_MUSIC_PICKER_DID_FINISH		        = "actvitiy.music_picker.did_finish";
	public static final String NOTIFICATION_MUSIC_PICKER_CANCELED		        = "activity.music_picker.canceled";
	public static final String NOTIFICATION_STORY_EDIT_SCENES_DID_FINISH        = "activity.story.edit.scene.did_finish";
	public static final String NOTIFICATION_STORY_EDIT_SCENES_CANCELED          = "activity.story.edit.scene.canceled";
 
	
	/**
	 * Set when onCreate stops on low storage or missing permissions, before the singletons are
	 * acquired. onDestroy then skips releasing them and clears the flag.
	 */
	private boolean skipTeardown;
	/**
	 * Set when the media library could not be opened, so the services acquired after it are not
	 * released in onDestroy.
	 */
	private boolean libraryOpenFailed;
	/**
	 * Static so that isInForeground can answer without an instance. It is true between onResume
	 * and onPause.
	 */
	private static boolean foreground;

	private String pendingTitle;
	private String pendingCategory;

	private int orientation;
	private View contentView;

	/**
	 * Reused by every onGlobalLayout pass instead of allocating a new rectangle each time.
	 */
	private Rect windowVisibleRect;
	/**
	 * Null until the first visible layout pass, so the first measurement always posts a
	 * notification.
	 */
	private Boolean keyboardVisible;
	private Handler mainHandler;
	private Handler uiHandler;
	private PermissionRequestManager listener;
	private Intent pendingIntent;

	/**
	 * Makes the first result win, so later results are ignored, including the fallback cancel in
	 * onDestroy.
	 */
	private boolean resultSent;

	/**
	 * The default handler that was installed before onCreate. onDestroy reinstalls it.
	 */
	private Thread.UncaughtExceptionHandler defaultExceptionHandler;
	private CrashDumpHandler crashHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// The holder can outlive an activity, so the Application is set only if no earlier
		// instance did it.
		if (ApplicationHolder.getInstance().getApplication() == null) {
			ApplicationHolder.getInstance().setApplication(getApplication());
		}
		Logger.setLogEnabled(true);
		Logger.logDebug("RP-Application", "onCreate: " + this);
		Logger.logDebug("RP-Application", "Model: " + Build.MODEL + ", Manufacturer: " + Build.MANUFACTURER + ", Display: " + Build.DISPLAY + ", Version: " + Build.VERSION.RELEASE);
		
		// Puts the crash handler in front of the previous default handler, and the crash handler
		// delegates to that one.
		defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		crashHandler = new CrashDumpHandler();
		crashHandler.setDelegate(defaultExceptionHandler);
		Thread.setDefaultUncaughtExceptionHandler(crashHandler);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Must exist before hasMissingPermissions runs, because that method queries it.
		listener = new PermissionRequestManager(this);

		// Acquired before any early return, which matches the unconditional release in onDestroy.
		NotificationCenter.acquire();

		ApplicationHolder.getInstance().setActivity(this);
		ApplicationHolder.getInstance().setListener(listener);

		// Passing null means fragments are not restored from saved state; savedInstanceState is
		// still used below to pick the layout.
		super.onCreate(null); // saved state is not restored

		PlaceholderImages.loadResources(this);

		if (hasMissingPermissions()) {
			skipTeardown = true;
			finishNoPermissions();
			return;
		}

		// Example: with 400000 bytes usable, 400000 < 512000, so a toast is shown and the activity
		// finishes before the library is opened.
		if (Environment.getDataDirectory().getUsableSpace() < MINIMUM_FREE_STORAGE_REQUIREMENT) {
			Toast.makeText(this, R.string.no_free_storage_toast, Toast.LENGTH_LONG).show();
			skipTeardown = true;
			ApplicationHolder.getInstance().finishActivity();
			return;
		}

		windowVisibleRect = new Rect();

		Resources resources = getResources();
		Configuration config = resources.getConfiguration();

		orientation = config.orientation;

		DateFormatCache.getInstance().initFormats(config.locale);

		GenericMediaTileView.loadResources(resources, resources.getDisplayMetrics());

		if (savedInstanceState == null) {
			// Goes through the overridden setContentView, which also attaches the keyboard layout
			// listener.
			setContentView(R.layout.sdk_splashscreen);
		}

		SelectionActions.init(this);

		EventTracker.initialize(this);

		ToastManager.getInstance();

		try
		{
			MediaLibrary.open(this);
		}
		catch (SQLitePersistentStoreDowngradeException e)
		{
			// With this flag set, onDestroy still releases ToastManager and EventTracker, which
			// were acquired above, but skips every service acquired from here on.
			libraryOpenFailed = true;
			AlertViewController.show("Application downgrade", "This older version of the application is "
					+ "not compatible with stored application data.\n"
					+ "Please install the newest version of the application or "
					+ "Clear RealTimes application data in Android App Settings.\n"
					+ "Clearing of application data may result in  loss of information "
					+ "about your downloaded videos and is not recommended.", "OK", new ViewController.PresentationCompletionHandler() {
						@Override
						public void viewControllerDidFinishPresentation(ViewController vc, int result) {
							finish();
						}		
					});

			return;
		}
		
		createCameraRollDirs();

		NetworkMonitor.acquire(this);

		// Retained before initAppServices, because the scan coordinator there requests a flash
		// scan from it.
		MediaScanner.retain(this);

		DeviceManager.initialize(this);
        initAppServices(savedInstanceState);
	}
	
	private void initAppServices(Bundle savedInstanceState)
	{
		ImageManager.acquire(this);
		// Starts the image manager with an empty in-memory cache.
		ImageManager.getInstance().clearMemory();
		
		TransferManager.acquire(this);

		stopEventTracking();

		File curationCacheDir = ConfigManager.getConfig().resolveCurationCacheDir(this, true);

		// When no curation cache directory resolves, initDirectories is not called.
		if (curationCacheDir != null)
			SignatureCache.getInstance().initDirectories(curationCacheDir);

		// the curation algorithm version is 8
		if (SignatureCache.getInstance().getCacheVersion() < 8) {
			Logger.logInfo("RP-PhotoCuration", "Purging cache because of changed algorithm version");
			SignatureCache.getInstance().clear();
			ViewUtils.purgeFlags();
		}

		// Storing the version after a purge means later launches skip the purge. For example, a
		// stored version of 7 is cleared once and then rewritten as 8.
		SignatureCache.getInstance().setCacheVersion(8);

		AssetCacheManager.init(this);

		DeviceManager.getInstance().setRunning(true);

		// Subscribes the coordinator and requests the flash scan. ActivityScanCoordinator.release
		// in onDestroy removes those subscriptions.
		ActivityScanCoordinator.getInstance().onCreateActivity();
		TransferManager.getInstance().start();

        // Posted once every service above has been acquired and started.
        NotificationCenter.getInstance().postNotification("app.started", null, this);

		initUI();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grants) {
		if (listener != null) {
			listener.onRequestPermissionsResult(requestCode, perms, grants);
		}
	}

	/**
	 * Collects each required permission that the manager reports as missing; one missing
	 * permission is enough to return true.
	 */
	private boolean hasMissingPermissions() {
		ArrayList<String> missingPermissions = new ArrayList<String>();

		for (String permission : MinimumPermissionsValidationActivity.S_PERMISSIONS) {
			if (listener.isPermissionMissing(permission)) {
				missingPermissions.add(permission);
			}
		}

		return !missingPermissions.isEmpty();
	}

	private void stopEventTracking()
	{
		EventTracker.getInstance().identifyUser();
	}

	@Override
	public void onBackPressed() {
		// The gallery gets the first chance to consume Back, and the default behaviour runs only
		// if it declines.
		if (! GalleryViewController.onBackPressed()) {
			super.onBackPressed();
		}
	}

	@Override
	public void onTrimMemory(int level) {
		Logger.logError("RP-Application", "Low on memory level: " + level);

		MediaLibrary library = MediaLibrary.getInstance();

		// The library instance may be null here, so trimming its cache is guarded.
		if (library != null) {
			library.clearCache(level);
		}

		super.onTrimMemory(level);
	}

	/**
	 * ConcurrentModificationException is only logged and is not passed on. In debuggable builds,
	 * an exact OutOfMemoryError first writes an hprof heap dump to the public Downloads directory,
	 * named with the current millisecond time, and is then delegated. Every other error goes
	 * straight to the previous handler.
	 */
	private static class CrashDumpHandler implements Thread.UncaughtExceptionHandler
	{
		private Thread.UncaughtExceptionHandler delegate;

		public void setDelegate(Thread.UncaughtExceptionHandler delegate)
		{
			this.delegate = delegate;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable error)
		{
			if (error instanceof ConcurrentModificationException) {
				Logger.logErrorQuietly("RP-ChromeCast", "ConcurrentModificationException has occurred", error);
			}  else if (IMPUtil.isDebuggable() && error.getClass().equals(OutOfMemoryError.class))
			{
				try
				{
					Logger.logErrorQuietly("RP-Application", "OutOfMemoryError has occurred: ", error);
					final String dumpFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()
							+ "/RPCdump" + System.currentTimeMillis() + ".hprof";
					Debug.dumpHprofData(dumpFileName);
					Logger.logError("RP-Application", "OutOfMemoryError created memory dump at: " + dumpFileName);
				}
				catch (Exception e) {
					Logger.logError("RP-Application", "OutOfMemoryError memory dump creation failed: " + e);
					e.printStackTrace();
				}

				delegate.uncaughtException(thread, error);
			} else {
				delegate.uncaughtException(thread, error);
			}
		}
	}

	private void initUI()
	{
		Logger.logDebug("RP-Application", "onCreate - initUI");
		
		// Defers intent handling to a later message on the main looper, so it runs after onCreate
		// has returned.
		new Handler().post(new Runnable() {
			@Override
			public void run()
			{
				handleIntent(getIntent());
			}
		});
		
		Logger.logDebug("RP-Application", "onCreate - initUI done");
	}

	public int getOrientation() {
		return orientation;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		Logger.logDebug("RP-Application", "onConfigurationChanged(" + newConfig + ")");

		// Only a real change of orientation is broadcast, with the new Configuration as the
		// payload.
		if (orientation != newConfig.orientation) {
			orientation = newConfig.orientation;
			NotificationCenter.getInstance().postNotification("app.screen_orientation_changed", newConfig, ApplicationHolder.getInstance());
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		Logger.logDebug("RP-Application", "onSaveInstanceState(" + outState + ")");

		// Records whether the save is part of a configuration change.
		outState.putBoolean("configchange", getChangingConfigurations() != 0);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

		// A PICK intent is handled at once. Any other intent waits in pendingIntent until
		// onRestart or onResume.
		if (Intent.ACTION_PICK.equals(intent.getAction())) {
			handleSdkIntent(intent);
		} else {
			pendingIntent = intent;
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		Logger.logDebug("RP-Application", "onStart");
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");

		onStartExtras();

		NotificationCenter.getInstance().postNotification("app.resumed", null, ApplicationHolder.getInstance());
	}

	@Override
	public void onStop()
	{
		Logger.logDebug("RP-Application", "onStop");

		NotificationCenter.getInstance().postNotification("app.suspending", null, ApplicationHolder.getInstance());

		EventTracker.getInstance().writeEvents();
		ActivityScanCoordinator.getInstance().onStopActivity();

		onStopExtras();

		super.onStop();
	}
	
	private void onStartExtras() {}
	private void onStopExtras() {}

	@Override
	public void onRestart()
	{
		Logger.logDebug("RP-Application", "onRestart");

		super.onRestart();

		if (pendingIntent != null) {
			// Cleared before handling, so onResume does not process the same intent again.
			Intent intent = pendingIntent;
			pendingIntent = null;
			handleIntent(intent);
		}

		MediaScanner.getInstance().noteStopRecording();

		ActivityScanCoordinator.getInstance().onRestartActivity();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		foreground = true;

		Logger.logDebug("RP-Application", "onResume");

		// Permissions are checked again on every resume, because they can change while the
		// activity is in the background.
		if (hasMissingPermissions())
		{
			finishNoPermissions();
			return;
		}

		if (pendingIntent != null) {
			Intent intent = pendingIntent;
			pendingIntent = null;
			handleIntent(intent);
		}

		scheduleLaunchDefaults();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		foreground = false;
		Logger.logDebug("RP-Application", "onPause: " + this);
	}

	@Override
	public void onDestroy()
	{
		Logger.logDebug("RP-Application", "onDestroy: " + this);
		super.onDestroy();

		// Removes pending posted work so that nothing runs after teardown.
		if (mainHandler != null) {
			mainHandler.removeCallbacksAndMessages(null);
			mainHandler = null;
		}

		if (uiHandler != null) {
			uiHandler.removeCallbacksAndMessages(null);
			uiHandler = null;
		}

		if (listener != null) {
			listener.release();
			listener = null;
		}

		// Posted while the services are still acquired.
		NotificationCenter.getInstance().postNotification("app.terminating", null, ApplicationHolder.getInstance());

		// Skipped after the low-storage or missing-permission exit, since those singletons were
		// never acquired.
		if (skipTeardown) {
			skipTeardown = false;
		} else {
			if (!libraryOpenFailed) {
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

			ToastManager.release();
			EventTracker.release();
		}

		Theme.clearCachedLists();

		ViewUtils.flagEnabled = false;

		NotificationCenter.release();
		Logger.logDebug("RP-Application", "onDestroy: " + this + " (done)");

		// Clearing the holder's activity turns later runOnActivity calls into no-ops and makes
		// isActivityGone true.
		ApplicationHolder.getInstance().setActivity((FragmentActivity) null);
		ApplicationHolder.getInstance().setListener((PermissionRequestManager) null);

		PlaceholderImages.recycleBitmaps();

		// A caller that has not received a result yet gets RESULT_CANCELED with no data.
		if (! resultSent) {
			setResultOnce(RESULT_CANCELED, null);
		}

		SceneEventCache.resetInstance();
		RealTimesSession.reset();
		DateFormatCache.releaseInstance();

		Logger.setLogEnabled(false);

		// Restores the handler captured in onCreate and unlinks it from the crash handler.
		Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler);
		crashHandler.setDelegate(null);
		crashHandler = null;

		contentView = null;
	}

	@Override
	public void onGlobalLayout()
	{
		View view = getWindow().getDecorView();

		if (view.getWindowVisibility() == View.VISIBLE) {
			view.getWindowVisibleDisplayFrame(windowVisibleRect);

			int rootViewHeight = view.getRootView().getHeight();
			int visibleViewHeight = windowVisibleRect.bottom - windowVisibleRect.top;

			// The keyboard counts as shown when more than a quarter of the root height is hidden.
			// Example: with a root of 2000 px and a visible frame of 1200 px, 800 > 500, so
			// visible is true.
			Boolean visible = Boolean.valueOf(rootViewHeight - visibleViewHeight > rootViewHeight / 4);

			// Only changes are posted, with the Boolean as the payload.
			if (keyboardVisible == null || keyboardVisible.booleanValue() != visible.booleanValue()) {
				keyboardVisible = visible;
				NotificationCenter.getInstance().postNotification("app.keyboard_visibility_changed", keyboardVisible, ApplicationHolder.getInstance());
			}
		}
	}

    @Override
	public void setContentView(int layoutResID) {
		View view = getLayoutInflater().inflate(layoutResID, null);
		setContentView(view);
	}

    @Override
    public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
		// Setting the same view again does nothing. Otherwise the layout listener moves from the
		// old content view to the new one, so only one view reports to onGlobalLayout.
		if (contentView != view) {
			if (contentView != null) {
				contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}

			super.setContentView(view, params);

			contentView = view;

			if (contentView != null) {
				contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Each sub-activity result becomes a did-finish or canceled notification with the result
		// Intent as the payload. Other result and request codes are ignored.
		if (requestCode == FEATURED_TRACKS_ACTIVITY_RESULT) {
			handleFeaturedTracksResult(resultCode, data);
		} else if (requestCode == StoryAudioOptionsController.MUSIC_PICKER_REQUEST_CODE) {
			handleMusicPickerResult(resultCode, data);
		} else if (requestCode == StoryEditor.STORY_EDIT_SCENES_RESULT) {
			handleSceneEditResult(resultCode, data);
		}
	}

	private void handleFeaturedTracksResult(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			NotificationCenter.getInstance().postNotification(NOTIFICATION_FEATURED_TRACKS_ACTIVITY_DID_FINISH, data, StoryEditorActivity.this);
		} else if (resultCode == RESULT_CANCELED) {
			NotificationCenter.getInstance().postNotification(NOTIFICATION_FEATURED_TRACKS_ACTIVITY_CANCELED, data, StoryEditorActivity.this);
		}
	}

	private void handleMusicPickerResult(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			NotificationCenter.getInstance().postNotification(NOTIFICATION_MUSIC_PICKER_DID_FINISH, data, StoryEditorActivity.this);
		} else if (resultCode == RESULT_CANCELED) {
			NotificationCenter.getInstance().postNotification(NOTIFICATION_MUSIC_PICKER_CANCELED, data, StoryEditorActivity.this);
		}
	}

	private void handleSceneEditResult(int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			NotificationCenter.getInstance().postNotification(NOTIFICATION_STORY_EDIT_SCENES_DID_FINISH, data, StoryEditorActivity.this);
		} else if (resultCode == RESULT_CANCELED) {
			NotificationCenter.getInstance().postNotification(NOTIFICATION_STORY_EDIT_SCENES_CANCELED, data, StoryEditorActivity.this);
		}
	}

	private void handleIntent(Intent intent)
	{
		handleSdkIntent(intent);
	}

	private void handleSdkIntent(Intent intent)
	{
		Uri intentData = intent.getData();
		
		// first confirm scheme is proper.
		if (intentData == null || !"realtimes".equals(intentData.getScheme()) || !intentData.getSchemeSpecificPart().equals("//play/from_sdk")) {
			sendResultToCallerAndFinish(2, null);
			return;
		}
		// now validate version
		String version = intent.getStringExtra("SDK_VERSION");
		// A version found in SdkConstants.emptyStringSet ends the call with result code 3.
		if (SdkConstants.emptyStringSet.contains(version)) {
			sendResultToCallerAndFinish(3, null);
			return;
		}
		launchStory(intent);
	}

	private void setResultOnce(int resultCode, Intent data) {
		if (!resultSent) {
			setResult(resultCode, data);
			resultSent = true;
		}
	}

	@Override
	public void sendResultToCallerAndFinish(int resultCode, Intent data)
	{
		// Finishing goes through the holder, which also marks the activity as finishing for
		// isActivityGone.
		setResultOnce(resultCode, data);
		ApplicationHolder.getInstance().finishActivity();
	}
	
	private void launchStory(Intent intent)
	{
		// A non-null value means the session ended the invocation with that code. Null means the
		// story should be played.
		Integer result = RealTimesSession.getInstance().handleIncomingIntent(intent, this);
		
		if (result != null) {
			sendInvocationEnd(result.intValue());
			return;
		}
		
		final RealTimesGroup group = RealTimesGroup.fromStoryProxy((StoryProxy) intent.getSerializableExtra("Story"));
		final AppConfig config = ConfigManager.getConfig();

		// The preparation spinner for the target group is shown only when the config asks for an
		// update prompt. Playback is then handed to runIfPresent.
		if (config.shouldShowUpdatePrompt())
		{
			GalleryViewController.showPreparationSpinnerForTargetGroup(group, this);
		}
		
		config.runIfPresent(new Runnable() {
			
			@Override
			public void run() {
				GalleryViewController.playStory(group, StoryEditorActivity.this);
			}
		});
	}
	
	private void sendInvocationEnd(int resultCode)
	{
		// The code is returned both as the activity result code and as the resultCode extra.
		Intent result = new Intent("com.altarel.RealPlayerCloud.EXT_INVOCATION_END");
		result.putExtra("resultCode", resultCode);
		sendResultToCallerAndFinish(resultCode, result);
	}

	/**
	 * Looks up a view in the activity, then in the active dialog and the attached popover containers.
	 */
	public View findView(int resId) {
		View view = findViewById(resId);

		// Falls back to the active dialog's content view, then to each attached popover container,
		// and returns the first match. Popovers are searched only when a dialog with a content
		// view exists.
		if (view == null) {
			ViewController vc = ViewController.getActiveDialog();

			if ((vc != null) && ((view = vc.getContentView()) != null)) {
				view = view.findViewById(resId);

				if (view == null) {
                    for (ViewGroup container : PopoverWindow.getAttachedContainers()) {
						View containerView = container.findViewById(resId);

						if (containerView != null) {
							return containerView;
						}
					}
				}
			}
		}

		return view;
	}

	private void createCameraRollDirs() {
		try {
			File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

			Logger.logDebug("RP-Application", "DCIM = " + dcim.getCanonicalPath());
			// The results of mkdirs and mkdir are ignored, so existing directories are accepted.
			// The caught IOException can only come from getCanonicalPath.
			dcim.mkdirs();

			for(String dir : StorageVolumes.getInstance().getDirNames(6)) {
				new File(dcim, dir).mkdir();
			}
		}
		catch (IOException e) {
			Logger.logErrorQuietly("RP-Application", "error creating camera roll directory", e);
		}
	}

	private void scheduleLaunchDefaults() {
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				launchDefaults();
			}
		});
	}

	private void launchDefaults() {
		if (!ApplicationHolder.getInstance().isActivityGone()) {
			if (pendingTitle == null) {
				pendingTitle = "App_Icon";
			}

			if (pendingCategory == null) {
				pendingCategory = "Other";
			}
		}

		pendingTitle = null;
		pendingCategory = null;
	}

	private void finishNoPermissions() {
		Intent intent = getIntent();

		if (intent == null) {
			intent = new Intent();
		}

		// Returns the caller's original intent, or an empty one, as a canceled result with
		// resultCode 9.
		intent.putExtra("resultCode", 9);

		setResultOnce(RESULT_CANCELED, intent);

		ApplicationHolder.getInstance().finishActivity();
	}

	/**
	 * Ignores every notification.
	 */
	@Override
	public void handleNotification(String notifyId, Object object, Object sender) {

	}

	/**
	 * Lets PermissionRequestManager issue its requests through this activity.
	 */
	@Override
	public Activity getTargetActivity() {
		return this;
	}

	public static boolean isInForeground() { return foreground; }
}
