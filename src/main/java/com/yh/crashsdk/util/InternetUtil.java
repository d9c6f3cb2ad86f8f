/*
 * Names the active connection. It returns "none" when there is no ConnectivityManager, no active
 * network, or the network isn't connected. TYPE_WIFI gives "wifi", and every other connected type,
 * ethernet included, counts as "mobile".
 */
package com.yh.crashsdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class InternetUtil {

    /**
     * @return the active network's kind: "wifi", "mobile" or "none"
     */
    public static String getWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }
}
