/*
 * Derives build facts from the installed package's version name and the device model: the suffix
 * after the last '-', whether the major version is below 100, an optional suffix override, and a
 * "p" added for listed models. getVersionName asks the package manager through ApplicationHolder
 * on every call. legacyVersion keeps one result from class initialization, which also runs when
 * Logger's static block reads it. The token arrays and debugMode are fixed at that time from
 * constant keys, so static fields must keep their declaration order.
 */
package com.altarel.util;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.Nullable;

import com.altarel.IMP.ui.application.ApplicationHolder;

import org.jetbrains.annotations.NotNull;

public class AppEnvironment {
    /**
     * Returns the text after the last '-', so "100.2-nk" gives "nk". With no dash, or when the
     * lookup failed and the name is "", it returns "".
     */
    @NotNull
    public static String getBuildSuffix() {
        String version = getVersionName();
        int dash = version.lastIndexOf('-');

        return (dash != -1) ? version.substring(dash + 1) : "";
    }

    private static boolean isLegacyVersion() {
        String version = getVersionName();
        // The major version is the number before the first '.'. For example, "99.2" gives 99,
        // which counts as legacy, and "100.0" does not. Only the leading digits are read. A version
        // name that is empty or does not start with a digit counts as 0 and so as legacy.
        int end = 0;
        while (end < version.length() && version.charAt(end) >= '0' && version.charAt(end) <= '9') {
            ++end;
        }
        int majorVersion = (end > 0) ? Integer.parseInt(version.substring(0, end)) : 0;

        return majorVersion < 100;
    }

    /**
     * The match is exact and case-sensitive, so a suffix of "NK" gives false.
     */
    public static boolean isNkVariant() {
        return getBuildSuffix().equals("nk");
    }

    // When set, replaces whatever follows the numeric part of the last version component.
    private static String cachedVersionSuffix;

    /**
     * Synchronized on the class. Any exception is printed and the value reached so far is
     * returned. That value is "" when the lookup fails, and the method never returns null.
     */
    @NotNull
    public static synchronized String getVersionName() {
        String version = "";
        try {
            ApplicationHolder holder = ApplicationHolder.getInstance();
            PackageManager pm = holder.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(holder.getPackageName(), 0);
            // A package without a version name counts as a failed lookup and keeps "".
            version = (pi.versionName != null) ? pi.versionName : version;
            // Keeps the digits after the last '.' and replaces the rest. For example, "100.12beta"
            // with suffix "-x" gives "100.12-x". With no '.', the scan starts at index 0 and keeps
            // only the leading digits.
            if (cachedVersionSuffix != null) {
                int dot = version.lastIndexOf('.');
                int length = version.length();
                int index = dot + 1;
                while (index < length) {
                    char ch = version.charAt(index);
                    if (ch < '0' || ch > '9') {
                        break;
                    }
                    ++index;
                }
                version = version.substring(0, index) + cachedVersionSuffix;
            }

            // Listed device models with a "gx" version get an extra "p" suffix.
            if (version.endsWith("gx") && isModelListed()) {
                version = version + "p";
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Computed once at class initialization, so later version changes do not reach it. Logger
     * reads it to pick default tag levels.
     */
    public static final boolean legacyVersion = isLegacyVersion();

    public static boolean isJellyBeanMr2OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Returns "(unknown)" when the package name is not found.
     */
    @Nullable
    public static String getAppLabel() {
        ApplicationHolder holder = ApplicationHolder.getInstance();
        PackageManager pm = holder.getPackageManager();

        ApplicationInfo info = null;
        try {
            info = pm.getApplicationInfo(holder.getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException e) {}
        return (String) ((info != null) ? pm.getApplicationLabel(info) : "(unknown)");
    }

    /**
     * Index 0 holds a name and index 1 a key. The two arrays below read them by these indexes.
     */
    private static final String[] appNameAndKey = new String[] {
            "RealTimes",
            "YOUR_MIXPANEL_TOKEN",
    };

    private static final String[] rpcNameAndKey = new String[] {
            "RPC Pre-Production",
            "YOUR_MIXPANEL_PREPRODUCTION_TOKEN"
    };

    /**
     * Device models that get a "p" suffix on versions ending in "gx".
     */
    private static final String[] samsungModels = new String[] {
            "SM-N915F",
            "SM-N915J",
            "SM-N915V",
            "SM-N915G",
            "SM-N915S",
            "SM-N9150",
            "SM-N915K",
            "SM-N915D",
            "SM-N915A",
            "SM-N915X",
            "SM-N910R4",
            "SM-N910V",
            "SM-N910A",
            "SM-N910T",
            "SM-N910P",
            "SM-N910XC",
            "SM-N910H",
            "SM-N910F",
            "SM-N910W8",
            "SM-N910L",
            "SM-N9108V",
            "SM-N910K",
            "SM-N910C",
            "SM-N9109W",
            "SM-N910D",
            "SM-N910J",
            "SM-N910S",
            "SM-N910CQ",
            "SGH-N382",
            "SM-N910X",
            "SM-N9106W",
            "SCL24",
            "SCH-J999",
            "SM-N910G",
            "SM-N9108W",
            "SC-01G",
            "SM-N9100",
            "SM-N910U",
            "SM-T801",
            "SM-T805",
            "SM-T802",
            "SM-T805M",
            "SM-T805W",
            "SM-T805C",
            "SM-T805Y",
            "SM-T701",
            "SM-T705",
            "SM-T705M",
            "SM-T705Y",
            "SM-T705C",
            "SM-T800",
            "SM-T800X",
            "SM-T700"
    };

    /**
     * These arrays must stay declared before mixpanelTokens, because static fields initialize in
     * textual order and an array read too early is still null.
     */
    private static final String[] productionTokens = new String[] {
            appNameAndKey[0],
            rpcNameAndKey[0],
    };

    private static final String[] tokenValues = new String[] {
            appNameAndKey[1],
            rpcNameAndKey[1],
    };
    
    public static boolean isModelListed() {
        String currentModel = Build.MODEL;
        // Compares Build.MODEL exactly, case-sensitively, against each entry.
        for(int i = 0; i < samsungModels.length; i++) {
            if(samsungModels[i].equals(currentModel)) {
                return true;
            }
        }
        return false;
    }

    public static final String[] mixpanelTokens = getTokenPair("mixpanel_token");
    /**
     * isDebugFlag answers false for "debug_mode", so this is false.
     */
    public static final boolean debugMode = isDebugFlag("debug_mode");

    /**
     * "mixpanel_account" gives the name array and "mixpanel_token" the key array. Any other key
     * gives null.
     */
    private static String[] getTokenPair(String environmentKey) {
        return environmentKey.equals("mixpanel_account") ? productionTokens :
               environmentKey.equals("mixpanel_token") ? tokenValues : null;
    }

    @SuppressLint("DefaultLocale")
    private static boolean isDebugFlag(String environmentKey) {
        // Only "env_selection_mode" and "debug_mode_dev" give true.
        return environmentKey.equals("debug_mode") ? false :
               environmentKey.equals("demo_mode") ? false : 
               environmentKey.equals("env_selection_mode") ? true :
               environmentKey.equals("debug_mode_dev") ? true : false;
    }

    /**
     * getTokenPair returns the tokenValues array itself, so this field and mixpanelTokens share
     * one array. An element written through either shows in both.
     */
    public static final String[] mixpanelTokenCopy = getTokenPair("mixpanel_token");
}
