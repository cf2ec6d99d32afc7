// Host stand-in: the host's string helpers that the glue calls.
package com.gallavio.util;

public final class StringUtil {

    private StringUtil() {
    }

    /** Replaces every occurrence of the literal text from (no regular expression). */
    public static String replaceAll(String source, String from, String to) {
        return source == null ? null : source.replace(from, to);
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotNullNorEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    /** The text after the last dot of the name, or null when there is none. */
    public static String getFileExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? null : fileName.substring(dot + 1);
    }
}
