/*
 * Two checks: whether the active connection is Wi-Fi, per InternetUtil, and whether external
 * storage has a given amount of usable space.
 */
package com.yh.downloader;

import android.content.Context;
import android.os.Environment;

import com.yh.crashsdk.util.InternetUtil;

public class YHPackageUtil {

	public static boolean isWifi(Context context) {
		return context != null && "wifi".equals(InternetUtil.getWifi(context));
	}

	/**
	 * @param minMb the free space needed, in MB
	 */
	public static boolean isExternalMemorySizeEnough(int minMb) {
		long free = Environment.getExternalStorageDirectory().getUsableSpace();
		// Long arithmetic prevents int overflow for large sizes; example: 100 requires 104,857,600
		// bytes.
		return free >= minMb * 1024L * 1024L;
	}
}
