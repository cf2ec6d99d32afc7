// Host stand-in: the host's json-me port (org.json for J2ME, package com.gallavio.org.json.me).
// A checked exception, as in json-me.
package com.gallavio.org.json.me;

public class JSONException extends Exception {
    public JSONException(String message) {
        super(message);
    }
}
