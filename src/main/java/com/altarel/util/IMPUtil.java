package com.altarel.util;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.ApplicationHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Utility functions that do not fit in other classes
 *
 * <p>Not supposed to grow big! Each method that ends up here may be a
 * sign that it needs its own specialized utility class...
 */
public final class IMPUtil {

	/**
	 * Deletes a file, or a directory and everything below it, depth first. Children go before
	 * their directory because a non-empty directory cannot be deleted. Failed deletes are ignored.
	 */
	public static void deleteRecursively(File dirPath)
	{
		if(dirPath.isDirectory())
		{
			// listFiles returns null when the directory cannot be read. In that case only the
			// delete of dirPath itself is tried.
			File[] list=dirPath.listFiles();
			if(list != null)
			{
				for(File item:list)
					deleteRecursively(item);
			}

		}
		dirPath.delete();
	}

    /**
     * Lower-cases the text and strips combining diacritics, so "Café" becomes "cafe". A null input
     * gives "" rather than null.
     */
    public static String removeAccents(String str) {

        String result = "";

        if (str != null) {

            str = str.toLowerCase(Locale.US);

            int length = str.length();
            boolean containsOnlyAscii = true;


            // Pure-ASCII text holds no combining marks, so the costly normalize and regex pass can
            // be skipped.
            for (int i = 0; i < length; ++i) {

                int code = str.codePointAt(i);

                if (code >= 128) {

                    containsOnlyAscii = false;

                    break;                // no need to keep looking, this is not cheap
                }
            }

            // Only if there are any accents we normalize the string!
            if (!containsOnlyAscii) {

                // NFD splits an accented letter into its base letter plus a combining mark.
                // Removing the marks leaves the base letter.
                result = Normalizer.normalize(str, Normalizer.Form.NFD)
                        .replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            }
            else {

                result = str;
            }
        }

        return result;
    }

    public static boolean isDebuggable() {

        final ApplicationHolder app = ApplicationHolder.getInstance();

        return (0 != (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
    }

    public enum ParentPartnerId {

        Verizon,

        DeutscheTelekom,

        Claro,

        OpenExchange,

        Gallavio,

        PublicSDK;


        /**
         * Matches the constant name ignoring case, so "publicsdk" gives PublicSDK. Null, empty or
         * unknown names give null.
         */
        public static ParentPartnerId fromName(String name) {
            if (isNotEmpty(name)) {
                for (ParentPartnerId partnerId : values()) {
                    if (name.equalsIgnoreCase(partnerId.name())) {
                        return partnerId;
                    }
                }
            }

            return null;
        }
    }

    /**
     * Builds "language-country", e.g. "en-US". When the country is empty the hyphen is left out,
     * so only "en" comes back.
     */
    public static String getLocaleTag() {

        final Locale locale = Locale.getDefault();

        final String language = locale.getLanguage();

        final String country = locale.getCountry();

        StringBuilder tag = new StringBuilder(6);

        if (language != null) {

            tag.append(language);

            if (country != null &&
                    country.length() > 0) {
                tag.append('-');
            }

            tag.append(country);
        }

        return tag.toString();
    }

    /**
     * Checks whether the locale is English by inspecting the language field
     *
     * @return boolean indicating whether the locale is English
     */
    public static boolean isEnglishLocale() {

        String localeTag = getLocaleTag();

        return localeTag.contains("en-") || localeTag.equals("en");
    }


    /**
     * The directory is returned even when mkdirs fails or it already exists, so callers must check
     * that it exists. Read and write are granted to everyone; execute is granted to the owner
     * only.
     */
    public static File getDownloadsSubdir(final String subdir) {

        final File dirFile = new File(
                Environment.getExternalStoragePublicDirectory(
                                          Environment.DIRECTORY_DOWNLOADS), subdir);

        dirFile.mkdirs();

        dirFile.setWritable(true, false);

        dirFile.setReadable(true, false);

        dirFile.setExecutable(true);

        return dirFile;
    }

    /**
     * Throws on null. Returns true when at least one activity would handle the intent, so starting
     * it will not fail for lack of a handler.
     */
    public static boolean isIntentResolvable(final Intent intent) {

        if (null == intent) {
            throw new IllegalArgumentException("Intent can't be null!");
        }

        final PackageManager packageManager =
                ApplicationHolder.getInstance().getPackageManager();

        // MATCH_DEFAULT_ONLY keeps only activities that declare CATEGORY_DEFAULT, which are the
        // ones an implicit startActivity can reach.
        final List<ResolveInfo> activitiesList = packageManager.queryIntentActivities(
                                                     intent, PackageManager.MATCH_DEFAULT_ONLY);

        final boolean isIntentSafe = activitiesList.size() > 0;

        return isIntentSafe;
    }

    // This pattern finds phone numbers
    // Examples of some of the patterns it finds
    // 123-456-7890
    // 123.456.7890
    // 123 456 7890
    // +22  (1234) 5 678-78 78
    private static final Pattern phonePattern = Pattern.compile("(\\+[0-9]+[\\- \\.]*)?" // +<digits><sep> is optional
                                                + "(1?[ ]*\\([0-9]+\\)[\\- \\.]*)?" // 1 + <digits> is optional,
                                                // also sep is optional
                                                + "([0-9][0-9\\- \\.][0-9\\- \\.]+[0-9])");


    // This pattern finds email addresses
    private static final Pattern emailPattern = Pattern.compile(".+@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + // alphanumeric before final "."
                                                        "(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");


    /**
     * Given a string, format a duration in either h:mm:ss or mm:ss
     *
     * @param durationMS duration in millisecs
     *
     * @return formatted duration
     */
    public static String formatDuration(long durationMS) {

        // A duration of zero or less gives "0:00".
        String durationString = "0:00";

        if (durationMS > 0) {

            // Example: 3,725,000 ms is 3725 s, which is 1 h 2 min 5 s and gives "1:02:05". 65,000
            // ms gives "1:05". Sub-second parts are dropped, so 999 ms gives "0:00".
            long seconds = durationMS / 1000;

            long remainderSeconds = seconds % 60;

            seconds /= 60;              /* Total minutes.  */

            long hours = seconds / 60;  /* Total hours.    */

            long minutes = seconds % 60;

            // (1) hours

            StringBuilder sb = new StringBuilder();

            if (hours > 0) {

                sb.append(hours);

                sb.append(':');
            }

            // (2) minutes

            if (hours > 0 && minutes < 10) {

                sb.append('0');
            }

            sb.append(minutes);

            sb.append(':');

            // (3) seconds

            if (remainderSeconds < 10) {

                sb.append('0');
            }

            sb.append(remainderSeconds);

            durationString = sb.toString();
        }

        return durationString;
    }
    /**
     * Check whether the title suit to the auto-generated titles' pattern (mostly camera images default titles)
     * @param title The title to be checked
     * @return true if the title is auto-generated, false otherwise
     */
    public static boolean isAutoGeneratedTitle(String title) {

        boolean isAutogenerated = false;

        try {
            if (title != null && title.length() >= 7) {
                // The last Exp contain the whole title, allowing field IMG-20120303-00445__IMG_0046__IMG_9047__IMG_7086__IMG_0048_.JPG
                isAutogenerated = getTitlePattern().matcher(title).matches();
            }
        } catch (Exception e) {
            Logger.logVerbose("RP-Photo", "Pattern title crashed");
        }

        return isAutogenerated;
    }

    // (2) titles
    private static final Object lock = new Object();

    private static Pattern titlePattern = null;

    /**
     * The pattern is compiled once, on first use. The lock stops two threads from both compiling
     * it and makes the stored pattern visible to other threads.
     */
    private static Pattern getTitlePattern() {

        synchronized (lock) {

            if (titlePattern == null) {
                // Flag 2 is Pattern.CASE_INSENSITIVE, so "img_1234" matches like "IMG_1234".
                // matches() must cover the whole title, so only alternatives ending in ".*" accept
                // trailing text such as an extension.
                titlePattern = Pattern.compile("(20\\d{6}_.*)" //20151122_132036.jpg
                                               + "|(VID( 20\\d{2}-.*|_\\d{4}.*|0\\d{4}.*|EO\\d{4}.*))" //VID 2014-01-30 13:41:15.mp4, VID_0394.mov, VID0394.mp4,VIDEO0327, VIDEO0325.3gp
                                               + "|(\\d{4}-\\d{2}-\\d{2} \\d{2}\\.\\d{2}\\.\\d{2})" //2016-02-04 14.45.51.jpg
                                               + "|(\\d{2}[a-c0-9]\\d{5})" //100_0394.mp4,  0000a384.jpg
                                               + "|(IM(G_|AG|GP|G\\d{1}|\\d{2})(\\d{4}|\\d.*))" //IMG_2147.JPG, IMG1234.jpg, IMAGE0118.mp4, IMGP8753.jpg
                                               + "|(IMG-.*)" //IMG-20120303-00445.jpg, IMG-20120303-00446__IMG_0045__IMG_0041__IMG_1820__IMG_0046.JPG
                                               + "|(D(SC(0|_|N|F|I)|C(P\\d{1}|FC)?)\\d{4}(L|M|S)?)" //DSC_1234.JPG, DSC0402.JPG, DCP1234.jpg ,DCFC1234.jpg, DSCN4010.jpg, DSCF0034.jpg, DSCI2984L.jpg, DC3333.jpg, DSCN0034S.jpg
                                               + "|(screenshot_(\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}.*|(\\d)*))" //screenshot_2014-01-14-07-17-34.png, screenshot_20150624221733404.png
                                               + "|(image-.*)"  //image-20140621134256978.jpg
                                               + "|(realtime_.*)" //realtime_20150515_132139
                                               + "|(SA(M_|\\d{2}|NY)\\d{4})" //SAM_1234.JPG, SA34.JPG, SANY1234.AVI
                                               + "|(P[a-c0-9]\\d{6})" //P1234567, PA345678
                                               + "|(p(ic(t|_)|dr(m|_)|ANA)\\d{4})" //picture1234.jpg, pdrm1234.mp4, panA1234.mts, pict1234.jpg, pic_1234.jpg, pdr_1234.mp4,
                                               + "|(C(AM\\d{1}|IMG)\\d{4})" //CAM14567, CIMG0100.MP4
                                               + "|(E(X\\d{2}|PSN)\\d{4})" //EX1234.JPG
                                               + "|(G(EDC|OPR)\\d{4})" //GEDC.JPG, GOPR0169.MP4
                                               + "|(HPIM\\d{4})" //HPIM0000.JPG
                                               + "|(KIMG\\d{4})" //KIMG4567
                                               + "|(KVID\\d{4})" //KVID1257.AVI
                                               + "|(KI(F_|CX)\\d{4})" //KIF_1234.JPG, KICX2154.JPG
                                               + "|(L\\d{7})" //L0001234.JPG
                                               + "|(mvc[-0-9]\\d{4})" //mvc_2147, mvc-2148
                                               + "|(R(IMG|\\d{3}|MOV)\\d{4})" //RIMG0001.JPG, R003.AVI
                                               + "|(1\\d{2}(-|_)\\d{4}(_.*)?)" //100-0067.JPG, 100-0067.mp4, 100_0067_Sports.JPG
                                               + "|(S(DC\\d{1}|N\\d{2}|TH\\d{1}|V\\d{2})\\d{4})" //SDC30001.JPG, SNAP0100.JPG, STHM0001.JPG, SV220000.MP4
                                               + "|(VCLP\\d{4})" //VCLP0001.MOV
                                               + "|(WP_\\d{8}_\\d{2}_\\d{2}_\\d{2})" //WP_20140617_03_12_05_Pro.jpg
                                               + "|(_(DSC|MG_)(\\d)*)", 2); //_DMC_24455_IMG_2501.JPG
            }
        }

        return titlePattern;
    }

    /**
     * Check if the title is an auto generated title and remove it if it is
     * @param title The title to be filtered
     * @return if the title provided is an autogeneration return {@code null} otherwise returnthe same title
     * provided
     */
    public static String filterAutoGeneratedTitle(String title) {

        String result = title;

        if (title != null) {

            if (isAutoGeneratedTitle(title)) {

                Logger.logVerbose("RP-Photo", "Ignoring the title: " + title + " since it fit our autogeneration criteria.");
                result = null;
            }
        }

        return (result);
    }

    /**
     * Checks whether the user selected to use the watermark
     *
     * @return boolean indicating the user's preference on the Watermark feature
     */
    public static boolean isWatermarkEnabled() {

        // Defaults to true when the key has never been stored.
        return AppConfig.getBoolean("useWatermark", true);
    }

    public static boolean isAudioStartTimeEnabled() {

        // The setter below uses this same key string. Changing it in only one place orphans the
        // stored value. Defaults to true.
        return AppConfig.getBoolean("application.set.audio.strat.time", true);
    }

    public static void setAudioStartTimeEnabled(final boolean enable) {

        AppConfig.putBoolean("application.set.audio.strat.time", enable);
    }

    public static boolean isNotEmpty(String str) {

        return (str != null && str.length() > 0);
    }

    /**
     * Returns one more than the largest number that follows radix in names starting with radix and
     * ending with ext. Example: "clip3.mp4" and "clip12.mp4", with radix "clip" and ext ".mp4",
     * give 13. Returns 0 when dir cannot be listed and 1 when no name matches. A null ext matches
     * any ending.
     */
    public static int nextFileIndex(String radix, String ext, File dir) {

        final File[] files = dir.listFiles();

        if (null == files) { // Folder doesn't exist (☞ﾟヮﾟ)☞

            return 0;
        }

        if (null == ext) {

            ext = "";
        }

        int nextFileIndex = 0;

        for (final File file : files) {

            final String name = file.getName();

            if (!name.startsWith(radix) ||
                    !name.endsWith(ext)) {

                continue;
            }

            // A name with no digits right after radix counts as 0. The digits build up in an int,
            // so very long digit runs overflow without any error.
            int cnt = 0;

            for (int i = radix.length(); i < name.length(); i++) {

                final char c = name.charAt(i);

                if (!Character.isDigit(c)) {
                    break;
                }

                cnt *= 10;

                cnt += (c-'0');
            }

            nextFileIndex = Math.max(nextFileIndex, cnt);
        }

        nextFileIndex += 1;

        return nextFileIndex;
    }

    /**
     * Copy the source file with given path to the output file with given path
     * @param inputPath of source file
     * @param outputPath of new copied file
     * @return true if the copy process succussed
     */
    public static boolean copyFile(String inputPath, String outputPath) {
        // The output file is created or truncated before copying starts. Any IOException,
        // including a missing source, is logged and gives false. Errors from close are swallowed.
        InputStream in = null;
        OutputStream out = null;

        boolean isSuccess = false;
        byte[] buffer = new byte[1024];

        try {
            in = new FileInputStream(inputPath);
            out = new FileOutputStream(outputPath);

            int read;
            // read returns -1 at end of stream and never 0 for a non-empty buffer, so "> 0" ends
            // the loop only at the end.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            isSuccess = true;
        } catch (IOException e) {
            Logger.logError("RP-Application", "Error copying file: " + e.getMessage());
            isSuccess = false;
        }

        finally {
            try {
                if (in != null) in.close();
                if (out != null) out.close();
            }
            catch (IOException e) { //This is inner try catch!
                // nothing to do
            }
        }
        return isSuccess;
    }

    /**
     * Returns -1, 0 or 1, comparing dot-separated tokens from the left. A differing token is
     * compared as a number, so "1.2.10" vs "1.2.9" gives 1. When one version is a prefix of the
     * other, the longer one is greater: "1.2" vs "1.2.0" gives -1. A differing token that is not
     * numeric throws NumberFormatException, and a null argument also throws.
     */
    public static Integer compareVersions(String v1, String v2) {

        String[] split_v1 = v1.split("\\.");
        String[] split_v2 = v2.split("\\.");

        int index = 0;

        // Equalize on full tokens
        while (index < split_v1.length && index < split_v2.length &&
               split_v1[index].equals(split_v2[index])) {

            index += 1;
        }

        // One list is a sublist of the other
        if (!(index < split_v1.length && index < split_v2.length)) {

            return Integer.signum(split_v1.length - split_v2.length);
        }

        // We now have two tokens to compare
        Integer v1_int = Integer.valueOf(split_v1[index]);
        Integer v2_int = Integer.valueOf(split_v2[index]);

        return Integer.signum(v1_int.compareTo(v2_int));
    }

    public static String getHomeCountryOverride() {

        // "Automatic" is returned when no override is stored.
        String defaultString = "Automatic";

        String result = AppConfig.getString("home.country.override", defaultString);

        return result;
    }

    public static void scanMediaFile(File file) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // KITKAT and later: ask the media scanner to scan this single file
            Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

            scanFileIntent.setData(Uri.fromFile(file));

            ApplicationHolder.getInstance().broadcast(scanFileIntent);
        }
        else {

            // Older versions: announce the external storage as mounted to trigger a full rescan
            ApplicationHolder.getInstance().broadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        }
    }
    /**
     * True for null, empty or whitespace-only text such as "  ". trim removes every character up
     * to U+0020.
     */
    public static boolean isBlank(String string){
        return string == null || string.trim().length()<1;
    }

    /**
     * Returns the stored id if there is one. Otherwise it takes the first non-empty of
     * Build.SERIAL, the ro.serialno property, or a random UUID, and stores it so later calls
     * return the same id.
     */
    public static String getDeviceId () {
        // let's try to get it from the memory first
        String uuid = AppConfig.getString("Device_Id", null);

        if (uuid == null || uuid.isEmpty()) {

            uuid = Build.SERIAL;

            // uuid is required to be non-empty in the request as it represents the persistent device ID.
            if (uuid == null || uuid.isEmpty()) {
                try {
                    // SystemProperties is a hidden platform class, so it is reached through
                    // reflection. Any failure here falls through to the random UUID.
                    Class<?> c = Class.forName("android.os.SystemProperties");
                    uuid = (String) c.getMethod("get", String.class).invoke(c, "ro.serialno");
                } catch (final Exception ignored) {
                    // If we cannot get a serial number, we move on to our next option.
                }

                if (uuid == null || uuid.isEmpty()) {
                    // Locale.US makes the upper-casing independent of the device locale.
                    uuid = UUID.randomUUID().toString().toUpperCase(Locale.US);
                }
            }

            // let's now store the device id in the memory
            if(uuid != null && !uuid.isEmpty()) {
                AppConfig.putString("Device_Id", uuid);
            } else {
                Logger.logError("RP-DevicesManagement", "could not generate a Device ID");
            }
        }

        Logger.logDebug("RP-DevicesManagement", "getInstanceId -- Device ID : " + uuid);
        return uuid;
    }

    public static String getUserAgent() {
        String userAgent = "RealPlayer/" + AppEnvironment.getVersionName() + " Android/" + Build.VERSION.RELEASE +
                " " + Build.MODEL + "/" + Build.DISPLAY + " (" + Build.MANUFACTURER + ")";

        return userAgent;
    }

    /**
     * True for an empty list. Stops at the first item that is not external. A null list throws.
     */
    public static boolean allExternal(List<MediaItem> mediaItems) {

        boolean result = true;

        for (MediaItem mediaItem : mediaItems) {

            if (!isExternalItem(mediaItem)) {

                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * An item is external only when its global persistent id is non-null and starts with "ext". A
     * null item gives false.
     */
    static public boolean isExternalItem(MediaItem mediaItem) {

        String globalPID = mediaItem != null ? mediaItem.getGlobalPersistentID() : null;
        return (globalPID != null) && globalPID.startsWith("ext");
    }


    // Handler that silently ignores uncaught exceptions
    public final static Thread.UncaughtExceptionHandler defaultExceptionHandler;
    static {
        // Swallows every uncaught exception. A thread using this handler dies with no log and no
        // crash report.
        defaultExceptionHandler = new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
            }

        };
    }
}
