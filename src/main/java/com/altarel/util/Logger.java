/*
 * Filters log calls by a minimum level per tag before passing them to android.util.Log. The static
 * block registers each tag with a default level, lower for some tags when
 * AppEnvironment.legacyVersion is false. It then tries to replace the defaults with levels from
 * AppConfig. That load is retried on each isLoggable call until ApplicationHolder exists and the
 * load completes. Every public log method goes through log, which checks the tag's level, then the
 * global switch, then calls the matching Log method with or without the throwable.
 */
package com.altarel.util;

import android.util.Log;
import android.util.Pair;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.ui.application.ApplicationHolder;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Encapsulates access to <code>android.util.Log</code>, to allow per-tag
 * minimum levels to be determined dynamically at run time.
 */
public class Logger {
    /**
     * Five names in order of increasing severity.
     */
    public static final String levelNames[] = new String[] {
            "Verbose",
            "Debug",
            "Info",
            "Warning",
            "Error"
    };

    /**
     * One color per entry of levelNames, in the same order.
     */
    public static final int levelColors[] = new int[] {
            0xFF000000,
            0xFF020C7D,
            0xFF0F7D12,
            0xFFFD7F23,
            0xFFFC0D1B
    };

    private static FileWriter logFile = null;

    private static boolean logEnabled = true;

    /**
     * Turns the logger on or off.
     */
    public static void setLogEnabled(final boolean enabled) {
        logEnabled = enabled;
    }

    private static boolean configLoaded = false;
    /**
     * Display label and tag name pairs, in registration order.
     */
    private static ArrayList<Pair<String, String>> tagPairs;
    /**
     * Minimum level per tag name, using the Log constants VERBOSE (2) to ERROR (6).
     */
    private static HashMap<String, Integer> tagLevels;

	static {
        // Reading this field runs AppEnvironment's static initialization, which queries the
        // package manager.
        final boolean legacy = AppEnvironment.legacyVersion;

        tagPairs = new ArrayList<Pair<String, String>>();
        tagLevels = new HashMap<String, Integer>();

        // A default of Log.ERROR lets only error messages through for that tag.
        registerTag("Photo access secure", "RP-URLTokenRetriever", Log.ERROR);
        registerTag("DM traces", "RP-DevicesManagement", Log.ERROR);
        registerTag("Cloud Device", "RP-CloudDevice", legacy ? Log.INFO : Log.DEBUG);
        registerTag("Video Player", "RP-VideoPlayer", Log.ERROR);
        registerTag("Transfer Manager", "RP-Transfer", Log.ERROR);
        registerTag("Share Manager", "RP-Share", legacy ? Log.ERROR : Log.DEBUG);
        registerTag("Http Communication", "RP-Http", Log.ERROR);
        registerTag("Facebook", "RP-Facebook", Log.ERROR);
        registerTag("Google", "RP-Google", legacy ? Log.ERROR : Log.DEBUG);
        registerTag("Instagram", "RP-Instagram", Log.ERROR);
        registerTag("Twitter", "RP-Twitter", Log.ERROR);
        registerTag("Media Server", "RP-MediaServer", Log.ERROR);
        registerTag("Media Scanner", "RP-MediaScanner", legacy ? Log.ERROR : Log.INFO);
        registerTag("Chrome Cast", "RP-ChromeCast", Log.ERROR);
        registerTag("Media Library", "RP-MediaLibrary", legacy ? Log.ERROR : Log.DEBUG);
        registerTag("Application", "RP-Application", legacy ? Log.INFO : Log.DEBUG);
        registerTag("Referral", "RP-Referral", Log.ERROR);
        registerTag("Transcoding", "RP-Transcode", Log.ERROR);
        registerTag("Photos", "RP-Photo", Log.ERROR);
        registerTag("Auto Uploads", "RP-AutoUpload", Log.ERROR);
        registerTag("Gallery", "RP-Gallery", Log.ERROR);
        registerTag("RealTimes", "RP-RealTimes", Log.ERROR);
        registerTag("RealTimes-Engine", "RP-RT-Engine", Log.ERROR);
        registerTag("RealTimes-Grouping", "RP-Grouping", Log.ERROR);
        registerTag("Image Manager", "RP-Images", Log.ERROR);
        registerTag("Cloud Library Update", "RP-CloudLibRefresh", legacy ? Log.ERROR : Log.VERBOSE);
        registerTag("Other", "RP-Other", Log.ERROR);
        registerTag("Album", "Album Sharing", Log.ERROR);
        registerTag("Photo Curation", "RP-PhotoCuration", Log.ERROR);
        registerTag("Social", "RP-Social", Log.ERROR);
        registerTag("RTNotifications", "RP-RTNotifications", Log.ERROR);
        registerTag("Cloud Flow Check", "RP-CloudFlowCheck", Log.ERROR);
        registerTag("Remove Info", "RP-RemoveInfo", Log.ERROR);
        registerTag("Cloud devices pauses", "RP-CDPauseCycle", Log.ERROR);
        registerTag("Push Notifications", "RP-PushNotifications", Log.ERROR);
        registerTag("Cloud Featured Audio", "RP-RTACloud", Log.ERROR);
        registerTag("Purchase flow", "RP-PurchaseFlow", Log.ERROR);
        registerTag("User Info", "RP-UserInfo", Log.ERROR);
        registerTag("Carrier Info", "RP-CarrierInfo", Log.ERROR);
        registerTag("User Contacts", "RP-CONTACTS", Log.ERROR);
        registerTag("Dropbox", "RP-Dropbox", Log.ERROR);
        registerTag("Vivo", "RP-Vivo", Log.ERROR);
        registerTag("External Storage", "RP-ExternalStorage", Log.ERROR);
        registerTag("Collage", "RP-Collage", Log.ERROR);
        registerTag("Mixpanel", "RP-Mixpanel", Log.ERROR);

        // If ApplicationHolder has no instance yet, the defaults stay in place until a later
        // isLoggable call loads them.
        loadTagLevels();
	}
    
	private static void registerTag(String label, String name, int level) {
        tagPairs.add(new Pair<String, String>(label, name));
	    tagLevels.put(name, level);
    }

	private static void loadTagLevels() {
		if (configLoaded) {
			return;
		}
		try {
			// ApplicationHolder may not be set yet while the app starts;
			// a later call then loads the configured levels.
			if (ApplicationHolder.getInstance() == null) {
				return;
			}

			// Putting new values for existing keys during keySet iteration keeps the HashMap's
			// structure unchanged. Adding a new key here would throw
			// ConcurrentModificationException.
			for (String key : tagLevels.keySet()) {
				int level = (int)AppConfig.getLogLevel(key, tagLevels.get(key));
				// Stored values are clamped to VERBOSE through ERROR. For example, 9 becomes 6 and
				// 0 becomes 2.
				if (level < Log.VERBOSE) {
					level = Log.VERBOSE;
				}
                if (level > Log.ERROR) {
                    level = Log.ERROR;
                }
				tagLevels.put(key, level);
			}

			// Set only after every tag is read. On an exception it stays false, so the next call
			// retries and keeps any levels already replaced.
			configLoaded = true;

		} catch (Exception exception) {
		}
	}

    public static boolean isLoggable(final String tag, final int level) {
        loadTagLevels();

        // A tag with no entry uses the "RP-Other" level.
        Integer value = tagLevels.get(tag);
        if (value == null) {
            value = tagLevels.get("RP-Other");
        }
        // Passes when the tag's minimum is at most the call's level. For example, "RP-Http" at
        // ERROR (6) drops a warning (5).
        return (value <= level);
    }

	/**
	 * The level is persisted only after the configuration has loaded. Before that, it lives in
	 * memory and becomes the default passed to AppConfig by the later load.
	 */
	public static void setTagLevel(String key, int level) {
		tagLevels.put(key, level);
		if(configLoaded) {
			AppConfig.setLogLevel(key, level);
		}
	}

	/**
	 * The key must have an entry. For an absent key, unboxing null throws NullPointerException.
	 */
	public static int getTagLevel(String key) {
		return tagLevels.get(key);
	}


    /**
     * The stack trace is printed even when the message is filtered out or logging is disabled.
     */
    public static void logErrorWithTrace(String tag, String message, Throwable e) {
        log(Log.ERROR, tag, message, e);
		if (e != null) {
			e.printStackTrace();
		}
    }

    /**
     * Sends the throwable only to Log.e, with no extra stack trace printout.
     */
    public static void logErrorQuietly(String tag, String message, Throwable e) {
        log(Log.ERROR, tag, message, e);
    }

    public static void logError(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    public static void logWarning(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    public static void logInfo(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    public static void logDebug(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    public static void logVerbose(String tag, String message) {
        log(Log.VERBOSE, tag, message, null);
    }

    /**
     * The tag check runs before the enabled switch, so a disabled logger still triggers the
     * configuration load.
     */
    private static void log(int level, String tag, String message, Throwable e) {
        if (!isLoggable(tag, level)) {
            return;
        }

        if (message == null) {
            message = "";
        }

        if (logEnabled) {
            if (e != null) {
                // In both switches, any level other than the four named ones, including
                // Log.VERBOSE, goes to the verbose call.
                switch (level) {
                    case Log.ERROR:
                        writeErrorWithTrace(tag, message, e);
                        break;
                    case Log.WARN:
                        writeWarningWithTrace(tag, message, e);
                        break;
                    case Log.INFO:
                        writeInfoWithTrace(tag, message, e);
                        break;
                    case Log.DEBUG:
                        writeDebugWithTrace(tag, message, e);
                        break;
                    default:
                        writeVerboseWithTrace(tag, message, e);
                        break;
                }
            }
            else {
                switch (level) {
                    case Log.ERROR:
                        writeError(tag, message);
                        break;
                    case Log.WARN:
                        writeWarning(tag, message);
                        break;
                    case Log.INFO:
                        writeInfo(tag, message);
                        break;
                    case Log.DEBUG:
                        writeDebug(tag, message);
                        break;
                    default:
                        writeVerbose(tag, message);
                        break;
                }
            }
        }
    }

    private static void writeError(String tag, String message) {
        Log.e(tag, message);
    }

    private static void writeDebug(String tag, String message) {
        Log.d(tag, message);
    }

    private static void writeVerbose(String tag, String message) {
        Log.v(tag, message);
    }

    private static void writeInfo(String tag, String message) {
        Log.i(tag, message);
    }

    private static void writeWarning(String tag, String message) {
        Log.w(tag, message);
    }

    private static void writeErrorWithTrace(String tag, String message, Throwable e) {
        Log.e(tag, message, e);
    }

    private static void writeDebugWithTrace(String tag, String message, Throwable e) {
        Log.d(tag, message, e);
    }

    private static void writeVerboseWithTrace(String tag, String message, Throwable e) {
        Log.v(tag, message, e);
    }

    private static void writeInfoWithTrace(String tag, String message, Throwable e) {
        Log.i(tag, message, e);
    }

    private static void writeWarningWithTrace(String tag, String message, Throwable e) {
        Log.w(tag, message, e);
    }
}
