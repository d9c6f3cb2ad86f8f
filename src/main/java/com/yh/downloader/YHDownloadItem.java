/*
 * Describes one file to download; every field is final. isDownloaded is the cheap check, comparing
 * size only. isDownloaded2 reads the whole file and compares its MD5 ignoring case. md5Of is
 * package-private and is also used by YHPackageOkHttpDownloadItem to check a finished temporary
 * file.
 */
package com.yh.downloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One file of the list: its name under the sub path, its local path, md5, size and list (1 or 2).
 */
public class YHDownloadItem {
	public final String subName;
	public final String path;
	public final String md5;
	public final long size;
	public final int resType;

	public YHDownloadItem(String subName, String path, String md5, long size, int resType) {
		this.subName = subName;
		this.path = path;
		this.md5 = md5;
		this.size = size;
		this.resType = resType;
	}

	public boolean isDownloaded() {
		File file = new File(path);
		// Matches on size only, so a file of the same length with different content still counts
		// as downloaded.
		return file.isFile() && file.length() == size;
	}

	public boolean isDownloaded2(String md5) throws IOException, NoSuchAlgorithmException {
		File file = new File(path);
		// Compares against the md5 argument, not the md5 field.
		return file.isFile() && md5Of(file).equalsIgnoreCase(md5);
	}

	static String md5Of(File file) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				digest.update(buffer, 0, n);
			}
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest()) {
			// Gives 32 lower-case hex digits, so the equalsIgnoreCase checks also accept
			// upper-case list values.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
