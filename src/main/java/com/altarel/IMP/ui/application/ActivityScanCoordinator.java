/*
 * Ties the activity lifecycle to the media scanner through one lazily created, synchronized
 * singleton. onCreateActivity subscribes to the suspend, resume and scan-finished notifications
 * and requests a flash scan. onRestartActivity requests an incremental scan and, while the gallery
 * is shown, stores the current time in the config. Notifications come back through
 * handleNotification, which suspends or resumes the scanner or records that the flash scan
 * finished. release must follow onCreateActivity so that the same three subscriptions are removed
 * before the instance is dropped.
 */
package com.altarel.IMP.ui.application;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.scanner.MediaScanner;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationObserver;

import java.util.Date;
import java.util.Map;

public final class ActivityScanCoordinator implements NotificationObserver {

	private boolean activityVisible;
	private boolean inGallery;
	/**
	 * Latched true once a completion notification carries the flash scan token. It is never
	 * cleared on this instance, so only release followed by a new getInstance resets it.
	 */
	private boolean flashScanComplete;
	private boolean scanActive;

	private static ActivityScanCoordinator instance;

	public static synchronized ActivityScanCoordinator getInstance() {
		if (instance == null) {
			instance = new ActivityScanCoordinator();
		}

		return instance;
	}

	/**
	 * Unsubscribes the current instance and drops it, so the next getInstance starts with every
	 * flag false. Does nothing if no instance exists.
	 */
	public static synchronized void release()
	{
		if (instance != null) {
			instance.onDestroyActivity();
			instance = null;
		}
	}

	private ActivityScanCoordinator() {
	}

	public void onCreateActivity() {
		logEvent("onCreateActivity");
		activityVisible = true;

		NotificationCenter.getInstance().addObserver(this, "app.suspend.background.activity");
		NotificationCenter.getInstance().addObserver(this, "app.resume.background.activity");
		NotificationCenter.getInstance().addObserver(this, "scanner.did.scan");

		MediaScanner.getInstance().requestFlashScan(FLASH_SCAN_TOKEN);
	}

	public void onRestartActivity() {
		logEvent("onRestartActivity()");
		activityVisible = true;

		if (inGallery) {
			// Stores the wall-clock time in milliseconds, but only if onEnterGallery was called
			// without a later onExitGallery.
			AppConfig.putLong("most_recent_release_date_shown", new Date().getTime());
		}

		// The token lets this scan's completion notification be told apart from the flash scan.
		MediaScanner.getInstance().requestIncrementalScan(3, INCR_SCAN_TOKEN);
	}

	public void onStopActivity() {
		logEvent("onStopActivity");

		activityVisible = false;
	}

	private synchronized void onDestroyActivity() {
		logEvent("onDestroyActivity");

		NotificationCenter.getInstance().removeObserver(this, "app.suspend.background.activity");
		NotificationCenter.getInstance().removeObserver(this, "app.resume.background.activity");
		NotificationCenter.getInstance().removeObserver(this, "scanner.did.scan");

		activityVisible = false;
	}

	public synchronized void onEnterGallery() {
		logEvent("onEnterGallery");
		inGallery = true;
	}

	public synchronized void onExitGallery() {
		logEvent("onExitGallery");
		inGallery = false;
	}

	/**
	 * The tag comes from the map's "scan.tag" entry. A missing or non-String tag is logged as null
	 * and then ignored.
	 */
	private synchronized void onScanCompleted(Map<String, Object> scanInfo) {
		Object tag = scanInfo.get("scan.tag");
		String scanTag;

		if (tag instanceof String) {
			scanTag = (String) tag;
		} else {
			scanTag = null;
		}

		logEvent("onScanCompleted(" + scanTag + ")");

		if (scanTag == null) {
			return;
		}

		if (scanTag == FLASH_SCAN_TOKEN) {
			flashScanComplete = true;
		}

		if (flashScanComplete && !scanActive) {
			return;
		}
	}

	private void onSuspendActivity() {
		logEvent("onSuspendActivity");

		MediaScanner.getInstance().suspend();
	}

	private void onResumeActivity() {
		logEvent("onResumeActivity");

		MediaScanner.getInstance().resume();
	}

	@Override
	public void handleNotification(String notifyId, Object object, Object sender) {
		// Dispatches on the notification id, and any other id is ignored.
		if (notifyId == "app.suspend.background.activity") {
			onSuspendActivity();
		} else if (notifyId == "app.resume.background.activity") {
			onResumeActivity();
		} else if (notifyId == "scanner.did.scan") {
			// The scan info map arrives as the object argument, not as sender.
			onScanCompleted((Map<String, Object>) object);
		}
	}

	void logEvent(String message) {
		Logger.logInfo("RP-MediaScanner", message);
	}

	/**
	 * Passed with each scan request and returned as "scan.tag" in the completion map.
	 */
	private static final String FLASH_SCAN_TOKEN = "flash_scan_token";
	private static final String INCR_SCAN_TOKEN  = "incr_scan_token";
}
