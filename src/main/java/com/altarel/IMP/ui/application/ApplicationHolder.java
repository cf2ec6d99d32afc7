/*
 * Holds the process-wide Application and the current FragmentActivity, and its Application
 * accessors delegate straight to the stored Application. setActivity clears the finishing flag,
 * and finishActivity sets it and finishes the activity unless it is already finishing.
 * isActivityGone combines a null activity, that flag and the activity's own finishing and
 * destroyed state. runOnActivity posts work to the activity's UI thread, wrapped so the work is
 * skipped if a different activity, or none, is set by the time it runs. An optional
 * PermissionRequestManager answers permission checks and takes forwarded requests; with none
 * registered, checks return false and requests are dropped.
 */
package com.altarel.IMP.ui.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;

public class ApplicationHolder {

	/**
	 * Volatile so that the unsynchronized getters and permission methods see writes made under the
	 * holder's lock.
	 */
	private volatile Application application;
	private volatile FragmentActivity activity;
	private volatile boolean finishing;
	private volatile PermissionRequestManager listener;

	private static ApplicationHolder instance;
	
	/**
	 * Created on first use. The Application-based accessors below throw NullPointerException until
	 * setApplication has been called.
	 */
	public static synchronized ApplicationHolder getInstance() {
		if (instance == null) {
			instance = new ApplicationHolder();
		}
		return instance;
	}
	
	public void setApplication(Application application) {
		this.application = application;
	}
	
	public Application getApplication() {
		return this.application;
	}
	
	/**
	 * The runnable is silently dropped when no activity is set.
	 */
	public final synchronized void runOnActivity(Runnable runnable) {
		if (this.activity != null) {
			this.activity.runOnUiThread(new ActivityRunnable(runnable, this.activity));
		}
	}
	
	public final synchronized void finishActivity() {
		// Set before the check, so isActivityGone reports true even when there is no activity to
		// finish.
		this.finishing = true;
		
		// Avoids calling finish again on an activity that is already finishing.
		if (this.activity != null && !this.activity.isFinishing()) {
			this.activity.finish();
		}
	}
	
	public final synchronized FragmentManager getFragmentManager() {
		if (this.activity != null) {
			return this.activity.getSupportFragmentManager();
		}
		return null;
	}
	
	public final Activity getActivity() {
		return activity;
	}

	/**
	 * Captures the activity that was current when the task was posted.
	 */
	private final class ActivityRunnable implements Runnable {
		
		private Runnable runnable;
        private Activity activity;
		
		public ActivityRunnable(Runnable runnable, Activity activity) {
			this.runnable = runnable;
            this.activity = activity;
		}

		@Override
		public void run() {
			synchronized (ApplicationHolder.this) {
				// Compares the captured activity with the current one under the holder's lock. If
				// the activity was replaced or cleared before the task ran, the work is dropped.
				if (ApplicationHolder.this.activity != this.activity) {
					return;
				}
			}
			
			// Exceptions from the task are printed and swallowed, so they do not propagate out of
			// the UI thread's message loop.
			try {
				runnable.run();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}
	
	public final synchronized boolean isActivityGone() {
		return (this.activity == null
				|| this.finishing
				|| this.activity.isFinishing() 
				|| this.activity.isDestroyed());
	}

	/**
	 * A newly set activity starts out not finishing. Passing null makes runOnActivity a no-op and
	 * isActivityGone true.
	 */
	public final synchronized void setActivity(FragmentActivity activity) {
		this.finishing = false;
		this.activity = activity;
	}

	public final synchronized void setListener(PermissionRequestManager requestManager) {
		this.listener = requestManager;
	}

	public final boolean hasPendingRequest(final String permission) {
		// Read once into a local, so a concurrent setListener(null) cannot null the manager
		// between the check and the call.
		PermissionRequestManager requestManager = listener;
		return requestManager != null && requestManager.isPermissionMissing(permission);
	}

	public void forwardRequest(final String permission, final PermissionRequestManager.RequestCallback callback) {
		PermissionRequestManager requestManager = listener;
		if (requestManager != null)
			requestManager.requestPermission(permission, callback);
	}

	public Context getAppContext() {
		return application;
	}

	public Context getContext() { return application; }

	public Resources getResources() { return application.getResources(); }

	public Context getBaseContext() { return application.getApplicationContext(); }

	public Context getAppInfo() { return application.getBaseContext(); }

	/** The app's private files directory, root of the configurations' storage locations. */
	public File getAppDirectory() { return application.getFilesDir(); }

	/** Sections are titled in the app's language. */
	public Context getSectioningContext() { return application; }

	public Object getSystemService(String name) { return application.getSystemService(name); }

	public ApplicationInfo getApplicationInfo() { return application.getApplicationInfo(); }

	public PackageManager getPackageManager() { return application.getPackageManager(); }

	public String getPackageName() { return application.getPackageName(); }

	public void broadcast(Intent intentAlarm) {  application.sendBroadcast(intentAlarm); }

	public File getFilesDir() { return application.getFilesDir(); }

	public AssetManager getAssets() { return application.getAssets(); }
}
