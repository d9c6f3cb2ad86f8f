package com.unity3d.plugin.downloader.obfuscation;

/**
 * Thrown when an obfuscated value can't be read back as it was stored.
 */
public class ValidationException extends Exception {

  public ValidationException(String message) {
    super(message);
  }
}
