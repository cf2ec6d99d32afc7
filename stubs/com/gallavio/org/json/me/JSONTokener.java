// Host stand-in: the json-me parser behind new JSONObject(String) / new JSONArray(String).
package com.gallavio.org.json.me;

class JSONTokener {
    private final String s;
    private int pos;

    JSONTokener(String s) {
        this.s = s;
    }

    char nextClean() {
        while (pos < s.length() && s.charAt(pos) <= ' ') {
            pos++;
        }
        return pos < s.length() ? s.charAt(pos++) : 0;
    }

    void back() {
        pos--;
    }

    JSONException error(String message) {
        return new JSONException(message + " at character " + pos);
    }

    Object nextValue() throws JSONException {
        char c = nextClean();
        switch (c) {
            case '"':
            case '\'':
                return nextString(c);
            case '{':
                back();
                return new JSONObject(this);
            case '[':
                back();
                return new JSONArray(this);
        }
        int start = pos - 1;
        while (c >= ' ' && ",:]}/\\\"[{;=#".indexOf(c) < 0) {
            c = pos < s.length() ? s.charAt(pos++) : 0;
        }
        if (c != 0) {
            back();
        }
        String text = s.substring(start, pos).trim();
        if (text.isEmpty()) {
            throw error("Missing value");
        }
        return stringToValue(text);
    }

    /** json-me keeps unquoted text as Boolean, null, Integer, Long or Double, else as the string. */
    static Object stringToValue(String text) {
        if (text.equalsIgnoreCase("true")) return Boolean.TRUE;
        if (text.equalsIgnoreCase("false")) return Boolean.FALSE;
        if (text.equalsIgnoreCase("null")) return JSONObject.NULL;
        char b = text.charAt(0);
        if ((b >= '0' && b <= '9') || b == '.' || b == '-' || b == '+') {
            try {
                long l = Long.parseLong(text);
                return l == (int) l ? (Object) Integer.valueOf((int) l) : (Object) Long.valueOf(l);
            } catch (NumberFormatException ignore) {
            }
            try {
                return Double.valueOf(text);
            } catch (NumberFormatException ignore) {
            }
        }
        return text;
    }

    String nextString(char quote) throws JSONException {
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= s.length()) {
                throw error("Unterminated string");
            }
            // json-me throws an "Unterminated string" error on a raw line break inside a string;
            // this stub keeps the line break in the text.
            char c = s.charAt(pos++);
            if (c == quote) {
                return sb.toString();
            }
            if (c == '\\') {
                c = s.charAt(pos++);
                switch (c) {
                    case 'b': sb.append('\b'); break;
                    case 't': sb.append('\t'); break;
                    case 'n': sb.append('\n'); break;
                    case 'f': sb.append('\f'); break;
                    case 'r': sb.append('\r'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16)); pos += 4; break;
                    default: sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
    }

    /**
     * json-me gives "" in quotes for a null or empty string and writes "</" as "<\/"; this stub
     * throws NullPointerException on null and leaves '/' unescaped.
     */
    static String quote(String string) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : string.toCharArray()) {
            switch (c) {
                case '"': case '\\': sb.append('\\').append(c); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < ' ') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    static String valueToString(Object value) {
        if (value == null || value == JSONObject.NULL) return "null";
        if (value instanceof String) return quote((String) value);
        if (value instanceof Float || value instanceof Double) {
            String t = value.toString();
            // json-me drops a trailing ".0" from whole numbers
            return t.endsWith(".0") ? t.substring(0, t.length() - 2) : t;
        }
        return value.toString();
    }
}
