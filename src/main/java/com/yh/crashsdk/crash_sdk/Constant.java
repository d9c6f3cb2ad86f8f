/*
 * Holds process-wide SDK settings as mutable statics. Each endpoint method builds its address from
 * the current URL at call time, so a later change to URL redirects every later request.
 */
package com.yh.crashsdk.crash_sdk;

public class Constant {
    //sdk 版本号
    public static final String sdkVersion = "1.1.1";
    public static String URL = "https://crashsdk.example";
    public static String gameId = "YOUR_GAME_ID";
    public static String gameKey = "YOUR_GAME_KEY";
    /**
     * YhCrashSdk checks this flag, and updateGameInfo and the active, function and error uploads
     * return early while it is false.
     */
    public static boolean isInit = false;

    public static String initURL() {
        return URL + "/init";
    }

    public static String errorUploadURL() {
        return URL + "/error/log";
    }

    public static String anrLogUploadURL() {
        return URL + "/anr/log";
    }

    public static String activeUploadURL() {
        return URL + "/active/log";
    }

    public static String functionUploadURL() {
        return URL + "/function/log";
    }

    public static String crashLogURL() {

        return URL + "/crash/log";
    }

    public static String uploadFramingURL() {
        return URL + "/framing/log";
    }

}
