/*
 * Callback for SDK results: a numeric code and a message, which the examples print as "code
 * message".
 */
package com.yh.crashsdk.listener;

/**
 * 回调监听
 */
public interface CrashSdkListener {
    void callback(int code, String message);
}
