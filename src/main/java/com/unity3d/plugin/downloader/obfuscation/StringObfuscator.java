package com.unity3d.plugin.downloader.obfuscation;

/**
 * This provides a simple interface to obfuscation and deobfuscation of Strings.
 */
public interface StringObfuscator {
  /**
   * Provide a simple String obfuscation interface.
   * @param original The original string to obfuscate.
   * @param key a key by which to obfuscate data.
   * @return the obfuscated string
   */
  public String obfuscate(String original, String key);
  /**
   * Provide a simple String deobfuscation interface.
   * @param obfuscated The obfuscated string to deobfuscate.
   * @param key a key by which to deobfuscate data.
   * @return the deobfuscated string
   */
  public String unobfuscate(String obfuscated, String key) throws ValidationException;
}
