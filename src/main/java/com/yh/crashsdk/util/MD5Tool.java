/*
 * Computes the MD5 of a byte array as 32 lower-case hex characters; if MD5 can't be computed, it
 * prints the error and returns an empty string.
 */
package com.yh.crashsdk.util;

import java.security.MessageDigest;

/**
 * MD5签名
 */
public class MD5Tool {

    /**
     * @return the MD5 of the bytes as lower-case hex
     */
    public static String calcMD5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                // & 0xff turns a negative byte such as -1 into 255, so it prints as "ff" rather
                // than a sign-extended value.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
