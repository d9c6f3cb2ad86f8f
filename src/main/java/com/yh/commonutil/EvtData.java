/*
 * Builds one JSON event for Unity and sends it with UnityPlayer.UnitySendMessage. reset must come
 * first for each event: it starts a fresh object holding module and evt. The put methods then add
 * fields, and fire sends the current object as a string.
 */
package com.yh.commonutil;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event for Unity: one JSON object with the sending module's id, the event's id and its fields,
 * sent to RECEIVER's METHOD.
 */
public class EvtData {
    public static final String RECEIVER = "YHNativeReceiver";
    public static final String METHOD = "OnNativeEvent";

    private final int module;
    private JSONObject data = new JSONObject();

    public EvtData(int module) {
        this.module = module;
    }

    /**
     * Replaces the object, so fields of the previous event never carry over into the next one.
     */
    public void reset(int evt) {
        data = new JSONObject();
        put("module", module);
        put("evt", evt);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public void putLong(String key, long value) {
        put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    public void fire() {
        UnityPlayer.UnitySendMessage(RECEIVER, METHOD, data.toString());
    }

    /**
     * A JSONException is printed and that field is left out; callers never see the error.
     */
    private void put(String key, Object value) {
        try {
            data.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
