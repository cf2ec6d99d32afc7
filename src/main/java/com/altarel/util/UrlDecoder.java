/*
 * Turns '+' into a space and runs of %XX escapes into characters. Text before the first '+' or '%'
 * is copied unchanged, and input with neither is returned as is. Bad hex digits or an incomplete
 * trailing escape throw IllegalArgumentException.
 */
package com.altarel.util;

/**
 * URL-decodes an input.
 */
public final class UrlDecoder {
    public static String decode(String s) {
        int i = s.indexOf('+');
        int j = s.indexOf('%');
        // Starts at whichever of '+' and '%' comes first.
        if (i < 0) {
            if (j < 0) {
                return s;
            }
            i = j;
        }
        else {
            if (j >= 0) {
                i = Math.min(j, i);
            }
        }
        int length = s.length();
        final StringBuilder result = new StringBuilder(length)
                .append(s.substring(0, i));

        byte[] bytes = null;
        while (i < length) {
            char ch = s.charAt(i);
            switch (ch) {
                case '+':
                    result.append(' ');
                    ++i;
                    break;

                case '%':
                    // Decodes a run of %XX escapes; i ends up past the run.
                    try {
                        if (bytes == null) {
                            // Allocated once for the rest of the string. Each escape uses three
                            // characters, so (length - i) / 3 bounds every later run. For example,
                            // "%41%42" gives 2.
                            bytes = new byte[(length - i) / 3];
                        }
                        int pos = 0;
                        // Collects consecutive escapes into one byte run so multi-byte characters
                        // decode together. For example, "a+b%41" gives "a bA".
                        while (i + 2 < length && ch == '%') {
                            // Integer.parseInt accepts a leading sign, so a signed escape such as
                            // "%+1" is rejected here.
                            if (s.charAt(i + 1) == '+' || s.charAt(i + 1) == '-') {
                                throw new NumberFormatException("For input string: \"" + s.substring(i + 1, i + 3) + "\"");
                            }
                            bytes[pos++] = (byte)Integer.parseInt(s.substring(i + 1, i + 3), 16);
                            i += 3;
                            if (i < length) {
                                ch = s.charAt(i);
                            }
                        }
                        // For example, "a%4" ends the loop with i still on '%', because two hex
                        // digits do not follow it.
                        if (i < length && ch == '%') {
                            throw new IllegalArgumentException(
                                "URL.decode(): Incomplete trailing escape (%) pattern in " + s);
                        }
                        // Bytes are turned into text with the platform default charset, which is
                        // UTF-8 on Android.
                        result.append(new String(bytes, 0, pos));
                    }
                    catch (NumberFormatException e) {
                        throw new IllegalArgumentException("URLDecoder: Illegal hex characters in escape (%) pattern in " +
                            s + " - " + e.getMessage());
                    }
                    break;

                default:
                    result.append(ch);
                    ++i;
                    break;
            }
        }

        return result.toString();
    }
}
