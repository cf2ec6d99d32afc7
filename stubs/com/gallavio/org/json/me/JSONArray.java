// Host stand-in: json-me's JSONArray (org.json for J2ME), with json-me semantics (see JSONObject).
package com.gallavio.org.json.me;

import java.util.ArrayList;
import java.util.List;

public class JSONArray {

    private final List<Object> list = new ArrayList<>();

    public JSONArray() {
    }

    public JSONArray(String source) throws JSONException {
        this(new JSONTokener(source));
    }

    JSONArray(JSONTokener x) throws JSONException {
        if (x.nextClean() != '[') {
            throw x.error("A JSONArray text must start with '['");
        }
        if (x.nextClean() == ']') {
            return;
        }
        x.back();
        while (true) {
            // json-me accepts an empty element, as in [1,,2], and a trailing comma before ']';
            // this stub throws a "Missing value" error for both.
            list.add(x.nextValue());
            char c = x.nextClean();
            if (c == ']') {
                return;
            }
            if (c != ',' && c != ';') {
                throw x.error("Expected a ',' or ']'");
            }
        }
    }

    public JSONArray put(Object value) {
        list.add(value);
        return this;
    }

    public int length() {
        return list.size();
    }

    public Object opt(int index) {
        return index < 0 || index >= list.size() ? null : list.get(index);
    }

    public Object get(int index) throws JSONException {
        Object o = opt(index);
        if (o == null) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return o;
    }

    public String getString(int index) throws JSONException {
        return get(index).toString();
    }

    public JSONObject getJSONObject(int index) throws JSONException {
        Object o = get(index);
        if (o instanceof JSONObject) {
            return (JSONObject) o;
        }
        throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
    }

    public JSONObject optJSONObject(int index) {
        Object o = opt(index);
        return o instanceof JSONObject ? (JSONObject) o : null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (Object o : list) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(JSONTokener.valueToString(o));
        }
        return sb.append(']').toString();
    }
}
