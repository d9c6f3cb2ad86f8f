/*
 * Wraps a request's JSON from Unity; each as-method returns the field's value, or the given
 * default when the key is missing.
 */
package com.yh.commonutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request from Unity: its JSON, read with a default for each missing key.
 */
public class ReqData {
    private final JSONObject data;

    private ReqData(JSONObject data) {
        this.data = data;
    }

    public static ReqData getData(String json) {
        try {
            // Text that doesn't parse as a JSON object yields an empty object, so every later
            // lookup gives its default.
            return new ReqData(new JSONObject(json));
        } catch (JSONException e) {
            return new ReqData(new JSONObject());
        }
    }

    public String asString(String key, String defValue) {
        return data.optString(key, defValue);
    }

    public boolean asBoolean(String key, boolean defValue) {
        return data.optBoolean(key, defValue);
    }

    public int asInt(String key, int defValue) {
        return data.optInt(key, defValue);
    }
}
