/*
 * Provides static reads and writes on one private SharedPreferences file. Writes use apply, which
 * updates the in-memory values at once and saves to disk in the background, so a read right after
 * a write sees the new value.
 */
package com.yh.crashsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 游戏参数的本地存储
 */
public class SharePreferenceUtil {
    private static final String FILE_NAME = "yh_crash_sdk";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return getPreferences(context).getString(key, defValue);
    }

    public static long getLong(Context context, String key, long defValue) {
        return getPreferences(context).getLong(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * Keeps each entry under its key: Long values as long, the rest as strings.
     */
    public static void keepData(Context context, Map<String, Object> map) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            // A key saved as long must later be read with getLong, because SharedPreferences
            // throws ClassCastException when getString meets a long. Example: 5L is stored as a
            // long, while the Integer 12 is stored as the string "12".
            if (entry.getValue() instanceof Long) {
                editor.putLong(entry.getKey(), (Long) entry.getValue());
            } else if (entry.getValue() != null) {
                editor.putString(entry.getKey(), entry.getValue().toString());
            }
        }
        editor.apply();
    }
}
