/*
 * Sends messages to android.util.Log under one tag, but only when that tag is loggable at VERBOSE
 * level; the check is made on the first call and its result reused afterwards.
 */
package com.yh.crashsdk.util;

import android.util.Log;

/* Simple Log
 * Wrapper of Log with auto open/close log by isLoggable.
 */
public class YLog {
    private static final String TAG = "YSDK";
	
	/**
	 * Null until the first log call decides it.
	 */
	private static Boolean loggable;

	private static boolean isDebug() {
		if (loggable == null) {
			loggable = Log.isLoggable(TAG, Log.VERBOSE);
		}
		return loggable;
	}
	
	public static void i(String msg)
	{
		if(isDebug()) {
			Log.i(TAG, msg);
		}
	}
	
	public static void d(String msg)
	{
		if(isDebug()) {
			Log.d(TAG, msg);
		}
	}
	
	public static void v(String msg)
	{
		if(isDebug()) {
			Log.v(TAG, msg);
		}
	}
	
	public static void w(String msg)
	{
		if(isDebug()) {
			Log.w(TAG, msg);
		}
	}
	
	public static void e(String msg)
	{
		if(isDebug()) {
			Log.e(TAG, msg);
		}
	}
}
