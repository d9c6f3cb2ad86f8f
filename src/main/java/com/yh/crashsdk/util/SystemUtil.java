/*
 * Static helpers that read device facts from Build, system services and the package manager, plus
 * a few small file and text helpers. Most of them return "" rather than null when a fact can't be
 * read.
 */
package com.yh.crashsdk.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 设备信息与文件工具. Each device fact is a String (getNumCores aside).
 */
public class SystemUtil {

    /**
     * time is milliseconds since the epoch, formatted in the device's default time zone.
     */
    public static String long2Str(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(time));
    }

    /**
     * @return the folder's files, or null when it has none
     */
    public static File[] getFile(String dir) {
        // listFiles returns null for a missing path or a path that isn't a folder. Those cases and
        // an empty folder all give null, so callers must check before looping; the order of the
        // files is not defined.
        File[] files = new File(dir).listFiles();
        return files == null || files.length == 0 ? null : files;
    }

    /**
     * @param text a parsed ANR tombstone as text
     * @return the main thread's stack, up to the next blank line, or "" when there is none
     */
    public static String getANRException(String text) {
        // Starts at the first quoted "main", the main thread's header. Example: "x\n\"main\"
        // prio=5\n  at a\n\nrest" gives "\"main\" prio=5\n  at a"; with no blank line after it,
        // the stack runs to the end of the text.
        int start = text == null ? -1 : text.indexOf("\"main\"");
        if (start < 0) {
            return "";
        }
        int end = text.indexOf("\n\n", start);
        return text.substring(start, end < 0 ? text.length() : end).trim();
    }

    /**
     * @return the IMEI, or the Android ID on a device that refuses it
     */
    @SuppressWarnings({"deprecation", "MissingPermission", "HardwareIds"})
    public static String getDeviceImei(Context context) {
        String id = null;
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // A missing phone permission, or a null manager, throws an exception. Either way it is
            // logged and the method falls through to the Android ID.
            id = manager.getDeviceId();
        } catch (Exception e) {
            YLog.d("getDeviceImei: " + e);
        }
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Never returns null; when both lookups fail, the result is "".
        return id == null ? "" : id;
    }

    public static String getVerName(Context context) {
        try {
            // versionName may be unset; both that case and a failed lookup give "".
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getCpuType() {
        // The first entry is the device's preferred ABI.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getSystemModel() {
        return Build.MODEL;
    }

    public static String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Counts the processors available to the runtime, which can be fewer than the physical cores.
     */
    public static int getNumCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * @return the device's total memory in MB
     */
    public static String getMemoryInfo(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        // totalMem is in bytes, and integer division rounds down: 3,000,000,000 bytes gives
        // "2861MB".
        return info.totalMem / (1024 * 1024) + "MB";
    }

    @SuppressWarnings({"deprecation", "HardwareIds"})
    public static String getMacAddress(Context context) {
        // Any exception, a null info or a null address gives "".
        try {
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
        } catch (Exception e) {
            return "";
        }
    }
}
