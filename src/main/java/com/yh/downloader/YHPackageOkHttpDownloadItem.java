/*
 * Loads one item from GetNewUrl(urlIndex), followed by the sub path chosen by resType and then
 * subName, and writes the body to path plus ".tmp". Only when the size matches, and the MD5 too if
 * checkMd5 is set, does the temporary file replace the item's file. Whether it succeeds or fails,
 * over posts loadOverCallbackHandler(this) to the UI thread of UnityPlayer.currentActivity, which
 * must therefore be set. There, isSuccess gives the outcome, and resetInfo followed by loadAgain
 * retries.
 */
package com.yh.downloader;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads one item into a temporary file, checks it and moves it to the item's path, then hands
 * itself back to YHPackageDownload on the UI thread.
 */
public class YHPackageOkHttpDownloadItem {

	/**
	 * Set only in onResponse; it stays false after onFailure.
	 */
	public boolean isSuccess = false;
	public final YHDownloadItem item;

	private final OkHttpClient client;
	private final boolean checkMd5;
	private final int urlCount;
	private final File tempFile;
	/**
	 * Position in the URL list; loadAgain(false) moves it round-robin.
	 */
	private int urlIndex = 0;

	public YHPackageOkHttpDownloadItem(OkHttpClient client, YHDownloadItem item, boolean checkMd5, int urlCount) {
		this.client = client;
		this.item = item;
		this.checkMd5 = checkMd5;
		this.urlCount = urlCount;
		this.tempFile = new File(item.path + ".tmp");
	}

	public void start() {
		// resType 2 uses GetSubPath2; every other value uses GetSubPath.
		String subPath = item.resType == 2 ? YHPackageDownload.GetSubPath2() : YHPackageDownload.GetSubPath();
		String url = YHPackageDownload.GetNewUrl(urlIndex) + subPath + item.subName;
		client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.w("YHDownload", "Load fail:" + url + "," + e);
				over();
			}

			@Override
			public void onResponse(Call call, Response response) {
				try {
					// A non-2xx status skips save and leaves isSuccess false; an exception while
					// saving is logged and also leaves it false.
					isSuccess = response.isSuccessful() && save(response.body().byteStream());
				} catch (Exception e) {
					Log.w("YHDownload", "Save fail:" + url + "," + e);
				} finally {
					// Closed in finally, so the connection is released even when save throws.
					response.close();
				}
				// Logged for save failures as well, so a 200 can appear here when the check or the
				// rename failed.
				if (!isSuccess) {
					Log.w("YHDownload", "Load fail:" + url + ",code:" + response.code());
				}
				over();
			}
		});
	}

	private boolean save(InputStream in) throws Exception {
		File target = new File(item.path);
		File dir = target.getParentFile();
		// Creates any missing parent folders before the temporary file is opened.
		if (dir != null && !dir.exists()) {
			dir.mkdirs();
		}
		try (OutputStream out = new FileOutputStream(tempFile)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
		}
		// Example: an item of size 1000 with a body of 999 bytes returns false and leaves the .tmp
		// file behind, for resetInfo to delete.
		if (tempFile.length() != item.size || (checkMd5 && !YHDownloadItem.md5Of(tempFile).equalsIgnoreCase(item.md5))) {
			return false;
		}
		// Removes any old file at path so the temporary file can be renamed into its place; the
		// result of renameTo becomes the success flag.
		target.delete();
		return tempFile.renameTo(target);
	}

	private void over() {
		UnityPlayer.currentActivity.runOnUiThread(() -> YHPackageDownload.loadOverCallbackHandler(this));
	}

	/**
	 * Clears the outcome and the temporary file ahead of a retry.
	 */
	public void resetInfo() {
		isSuccess = false;
		tempFile.delete();
	}

	/**
	 * @param keepUrl true keeps the current URL, false moves to the next one
	 */
	public void loadAgain(boolean keepUrl) {
		// With urlCount 3, the index goes 0, 1, 2, 0. With urlCount 0 it stays at 0, which also
		// avoids a modulo by zero.
		if (!keepUrl && urlCount > 0) {
			urlIndex = (urlIndex + 1) % urlCount;
		}
		start();
	}

	/**
	 * A finished loader holds no open call or file, so there is nothing to release.
	 */
	public void dispose() {
	}
}
