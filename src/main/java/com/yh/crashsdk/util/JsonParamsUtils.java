/*
 * Builds the text that a request's sign is computed from, with Constant.gameKey appended last.
 */
package com.yh.crashsdk.util;

import com.yh.crashsdk.crash_sdk.Constant;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * 签名参数拼接
 */
public class JsonParamsUtils {

    /**
     * The entries sorted by key as key=value joined by &amp;, without sign and without null or empty
     * values, then the game's key: a=1&amp;b=2&amp;key=gameKey.
     *
     * @param urlEncode whether values are URL-encoded
     */
    public static String formatUrlMap(Map<String, Object> paramsMap, boolean urlEncode) {
        StringBuilder sb = new StringBuilder();
        try {
            // TreeMap sorts keys by natural String order, so upper-case keys come before
            // lower-case ones. Example: {b=2, a=1, sign=x, c=""} gives "a=1&b=2&key=" followed by
            // the game key.
            for (Map.Entry<String, Object> entry : new TreeMap<>(paramsMap).entrySet()) {
                String value = entry.getValue() == null ? "" : String.valueOf(entry.getValue());
                if (entry.getKey().equals("sign") || value.isEmpty()) {
                    continue;
                }
                sb.append(entry.getKey()).append('=')
                        .append(urlEncode ? URLEncoder.encode(value, "UTF-8") : value).append('&');
            }
        } catch (Exception e) {
            // An error stops the loop, but the pairs already appended are kept and the key is
            // still added.
            e.printStackTrace();
        }
        // Appended even for an empty map, which gives just "key=" plus the game key.
        return sb.append("key=").append(Constant.gameKey).toString();
    }
}
