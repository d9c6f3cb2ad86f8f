/*
 * Normalises a timestamp to milliseconds, returned as a string.
 */
package com.yh.crashsdk.util;

public class CrashUtil {

    /**
     * @param timestamp seconds or milliseconds
     * @return the timestamp in milliseconds, as a string
     */
    public static String timestampFormat(long timestamp) {
        // A time in seconds has at most 10 digits until the year 2286.
        if (timestamp < 10000000000L) {
            // Example: 123 is below the limit, so it is taken as seconds and becomes "123000"; a
            // value at or above the limit passes through unchanged.
            timestamp *= 1000;
        }
        return String.valueOf(timestamp);
    }
}
