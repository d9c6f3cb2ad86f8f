package com.unity3d.plugin.downloader.obfuscation;

/**
 * The data that a ResultListener receives with its response code.
 */
public class Result {
}
