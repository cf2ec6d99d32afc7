package com.altarel.util;

import java.nio.charset.StandardCharsets;

/**
 * URL-encodes an input; the inverse of UrlDecoder.
 */
public final class UrlEncoder {
    private static final String HEX = "0123456789ABCDEF";

    /**
     * A space becomes '+', and each UTF-8 byte other than letters, digits and "-_.*" becomes %XX.
     */
    public static String encode(String s) {
        StringBuilder result = new StringBuilder(s.length());
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0) {
                result.append((char) c);
            }
            else if (c == ' ') {
                result.append('+');
            }
            else {
                result.append('%').append(HEX.charAt(c >> 4)).append(HEX.charAt(c & 0xf));
            }
        }
        return result.toString();
    }
}
