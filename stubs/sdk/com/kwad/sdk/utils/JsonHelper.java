// Stand-in of the Kwad ad SDK (outside SDK, not rebuilt here): puts a value, ignoring
// JSONException.
package com.kwad.sdk.utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonHelper {
    public static void putValue(JSONObject json, String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    public static void putValue(JSONObject json, String key, int value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
