// Host stand-in: json-me's JSONObject (org.json for J2ME). json-me semantics: getString coerces any
// value to its text, optString gives "" for a missing key, put/get throw the checked JSONException.
package com.gallavio.org.json.me;

import java.util.LinkedHashMap;
import java.util.Map;

public class JSONObject {

    /**
     * Unlike json-me's NULL, whose equals is true for null, this object equals only itself, so
     * NULL.equals(null) is false in this stub.
     */
    public static final Object NULL = new Object() {
        @Override
        public String toString() {
            return "null";
        }
    };

    /**
     * Keeps insertion order, so toString writes keys in the order they were put; json-me keeps
     * them in a Hashtable, whose order is unspecified.
     */
    private final Map<String, Object> map = new LinkedHashMap<>();

    public JSONObject() {
    }

    public JSONObject(String source) throws JSONException {
        this(new JSONTokener(source));
    }

    JSONObject(JSONTokener x) throws JSONException {
        if (x.nextClean() != '{') {
            throw x.error("A JSONObject text must begin with '{'");
        }
        while (true) {
            char c = x.nextClean();
            if (c == 0) {
                throw x.error("A JSONObject text must end with '}'");
            }
            if (c == '}') {
                return;
            }
            x.back();
            String key = x.nextValue().toString();
            // json-me also accepts '=' or '=>' between a key and its value; this stub accepts only
            // ':'.
            if (x.nextClean() != ':') {
                throw x.error("Expected a ':' after a key");
            }
            map.put(key, x.nextValue());
            c = x.nextClean();
            if (c == '}') {
                return;
            }
            if (c != ',' && c != ';') {
                throw x.error("Expected a ',' or '}'");
            }
        }
    }

    public JSONObject put(String key, Object value) throws JSONException {
        if (key == null) {
            throw new JSONException("Null key.");
        }
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
        return this;
    }

    public JSONObject put(String key, boolean value) throws JSONException {
        return put(key, Boolean.valueOf(value));
    }

    public JSONObject put(String key, long value) throws JSONException {
        return put(key, Long.valueOf(value));
    }

    public Object get(String key) throws JSONException {
        Object value = opt(key);
        if (value == null) {
            throw new JSONException("JSONObject[" + JSONTokener.quote(key) + "] not found.");
        }
        return value;
    }

    public Object opt(String key) {
        return key == null ? null : map.get(key);
    }

    public boolean has(String key) {
        return map.containsKey(key);
    }

    public String getString(String key) throws JSONException {
        return get(key).toString();
    }

    public boolean getBoolean(String key) throws JSONException {
        Object o = get(key);
        if (Boolean.FALSE.equals(o) || "false".equalsIgnoreCase(String.valueOf(o))) {
            return false;
        }
        if (Boolean.TRUE.equals(o) || "true".equalsIgnoreCase(String.valueOf(o))) {
            return true;
        }
        throw new JSONException("JSONObject[" + JSONTokener.quote(key) + "] is not a Boolean.");
    }

    public long getLong(String key) throws JSONException {
        Object o = get(key);
        try {
            return o instanceof Number ? ((Number) o).longValue() : (long) Double.parseDouble(o.toString());
        } catch (NumberFormatException e) {
            throw new JSONException("JSONObject[" + JSONTokener.quote(key) + "] is not a number.");
        }
    }

    public String optString(String key) {
        return optString(key, "");
    }

    public String optString(String key, String defaultValue) {
        Object o = opt(key);
        return o != null ? o.toString() : defaultValue;
    }

    public long optLong(String key, long defaultValue) {
        try {
            return getLong(key);
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public boolean optBoolean(String key) {
        try {
            return getBoolean(key);
        } catch (JSONException e) {
            return false;
        }
    }

    public JSONObject optJSONObject(String key) {
        Object o = opt(key);
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    public JSONArray optJSONArray(String key) {
        Object o = opt(key);
        return o instanceof JSONArray ? (JSONArray) o : null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(JSONTokener.quote(e.getKey())).append(':').append(JSONTokener.valueToString(e.getValue()));
        }
        return sb.append('}').toString();
    }
}
