package com.altarel.IMP.configuration;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.altarel.IMP.ui.application.ApplicationHolder;
import com.altarel.util.Logger;
import com.altarel.util.NotificationCenter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides access to the local file properties using a key-value high-level scheme.
 * The files are associated with a specific app and hence the class will automatically find the correct file to work with based on the
 * current app instance. Note that because this class favours short code snippets over speed we can find ourselves often recomputing values like the correct
 * preferences object.
 *
 */
public class PreferencesHelper
{
    /**
     * The preferences file name is this value plus "_preferences", e.g.
     * "com.altarel.RealTimesSDK_preferences". Every method below builds the same name.
     */
    public static String getAppPackage(Context context)
    {
        // Both sides of the comparison are the same literal. This always returns
        // "com.altarel.RealTimesSDK" and never calls context.getPackageName().
        String appId = "com.altarel.RealTimesSDK".equals("com.altarel.RealTimesSDK") ? "com.altarel.RealTimesSDK" : context.getPackageName();
        return appId;
    }

    /**
     * The object must be Serializable. It is stored as a Base64 string without line breaks, which
     * getObject decodes with the same flag. A null object, or one that fails to serialize (the
     * error is only logged), writes a null string, and SharedPreferences treats that as removing
     * the key.
     */
    public static void putObject(String key, Object object)
    {
        Context context = ApplicationHolder.getInstance().getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(getAppPackage(context) + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        String serialized = null;
        if (object != null) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(object);
                oos.close();
                serialized = Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
            } catch (Exception e) {
                Logger.logErrorQuietly("RP-Application", "Could not serialize object", e);
            }
        }
        prefsEditor.putString(key, serialized);
        // apply() updates the in-memory values at once and writes to disk in the background.
        // Listeners notified on the next line already read the new value.
        prefsEditor.apply();
        notifyPrefsChanged();
    }

    /**
     * Stores a string at the specified key. Subsequently, you can retrieve this string by repeating the key value.
     * @param key provide the key value for this setting.
     * @param value provide the string value to be associated with the key.
     */
    public static void putString(String key, String value)
    {
        Context context = ApplicationHolder.getInstance().getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(getAppPackage(context) + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString(key, value);
        prefsEditor.apply();
        notifyPrefsChanged();
    }

    /**
     * Reads a long setting stored using the putLong command for the specified key.
     * @param key provide the key value as the first parameter.
     * @param def define a long that will be returned in case the key was not found.
     * @return return the retrieved long value or the specified default when not found.
     */
    public static long getLong(String key, long def)
    {
        Context context = ApplicationHolder.getInstance().getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(getAppPackage(context) + "_preferences", Context.MODE_PRIVATE);
        // If the key holds a value of another type, SharedPreferences throws instead of returning
        // def.
        return prefs.getLong(key, def);
    }

    /**
     * Stores a long at the specified key. Subsequently, you can retrieve this long by repeating the key value.
     * @param key provide the key value for this setting.
     * @param value provide the long value to be associated with the key.
     */
    public static void putLong(String key, long value)
    {
        Context context = ApplicationHolder.getInstance().getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(getAppPackage(context) + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putLong(key, value);
        prefsEditor.apply();
        notifyPrefsChanged();
    }

    /**
     * Stores a boolean at the specified key. Subsequently, you can retrieve this boolean by repeating the key value.
     * @param key provide the key value for this setting.
     * @param value provide the boolean value to be associated with the key.
     */
    public static void putBoolean(String key, boolean value)
    {
        Context context = ApplicationHolder.getInstance().getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(getAppPackage(context) + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putBoolean(key, value);
        prefsEditor.apply();
        notifyPrefsChanged();
    }

    /**
     * Stores a collection of strings at the specified key. Subsequently, you can retrieve this string array by repeating the key value.
     * @param key provide the key value for this setting.
     * @param value provide the string array value to be associated with the key.
     */
    public static void putStringList(String key, List<String> value)
    {
        Context context = ApplicationHolder.getInstance().getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(getAppPackage(context) + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // The layout is key_size plus key_0 to key_(n-1). For key "tags" and ["a","b"] that is
        // tags_size=2, tags_0="a", tags_1="b". A null list throws. Entries beyond the size, left
        // from a longer earlier list, stay stored but are never read.
        prefsEditor.putInt(key + "_size", value.size());
        for (int i = 0; i < value.size(); i++) {
            prefsEditor.putString(key + "_" + i, value.get(i));
        }
        prefsEditor.apply();
        notifyPrefsChanged();
    }

    /**
     * Returns the given object when the key is missing or empty, or when decoding or deserializing
     * fails. Failures are logged, not thrown. The caller has to cast the result.
     */
    public static Object getObject(String key, Object object)
    {
        Context context = ApplicationHolder.getInstance().getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(getAppPackage(context) + "_preferences", Context.MODE_PRIVATE);

        Object deserialized = object;
        String bytes = prefs.getString(key, null);
        if ((bytes != null) && (bytes.length() != 0)) {
            try {
                byte[] b = Base64.decode(bytes, Base64.NO_WRAP);
                ByteArrayInputStream bis = new ByteArrayInputStream(b);
                ObjectInputStream ois = new ObjectInputStream(bis);

                deserialized = ois.readObject();

            } catch (Exception e) {
                Logger.logErrorQuietly("RP-Application", "Could not deserialize object", e);
            }
        }

        return deserialized;
    }

    public static void removeStringList(String key)
    {
        Context context = ApplicationHolder.getInstance().getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(getAppPackage(context) + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // The size is read from stored values, so only indexes below the last stored size are
        // removed.
        int size = prefs.getInt(key + "_size", 0);
        for (int i = 0; i < size; i++) {
            prefsEditor.remove(key + "_" + i);
        }
        prefsEditor.remove(key + "_size");
        prefsEditor.apply();
        notifyPrefsChanged();
    }

    /**
     * Reads a string array setting stored using the putStringList command for the specified key.
     * @param key provide the key value as the first parameter.
     * @return return the retrieved string array value or an empty collection.
     */
    public static List<String> getStringList(String key)
    {
        Context context = ApplicationHolder.getInstance().getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(getAppPackage(context) + "_preferences", Context.MODE_PRIVATE);
        List<String> values = new ArrayList<>();
        // A missing size gives an empty list. A missing element reads as "".
        int size = prefs.getInt(key + "_size", 0);
        for (int i = 0; i < size; i++) {
            values.add(prefs.getString(key + "_" + i, ""));
        }

        return values;
    }

    /**
     * Reads a boolean setting stored using the putBoolean command for the specified key.
     * @param key provide the key value as the first parameter.
     * @param def define a boolean that will be returned in case the key was not found.
     * @return return the retrieved boolean value or the specified default when not found.
     */
    public static boolean getBoolean(String key, boolean def)
    {
        Context context = ApplicationHolder.getInstance().getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(getAppPackage(context) + "_preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean(key, def);
    }

    /**
     * Reads a string setting stored using the putString command for the specified key.
     * @param key provide the key value as the first parameter.
     * @param def define a string that will be returned in case the key was not found.
     * @return return the retrieved string value or the specified default when not found.
     */
    public static String getString(String key, String def)
    {
        Context context = ApplicationHolder.getInstance().getAppContext();
        SharedPreferences prefs = context.getSharedPreferences(getAppPackage(context) + "_preferences", Context.MODE_PRIVATE);
        return prefs.getString(key, def);
    }

    /**
     * Posts "prefsDidChange" with no sender or payload after every write. Nothing is posted when
     * NotificationCenter has no instance.
     */
    public static void notifyPrefsChanged()
    {
        NotificationCenter notCenter = NotificationCenter.getInstance();
        if (notCenter != null) {
            notCenter.postNotification("prefsDidChange", null, null);
        }
    }
}
