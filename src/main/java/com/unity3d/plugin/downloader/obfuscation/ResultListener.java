package com.unity3d.plugin.downloader.obfuscation;

/**
 * Receives a result together with a response code.
 */
public interface ResultListener {
  /**
   * @return Whether or not the object is in a state that can be further affected by this listener
   */
  boolean isValid();

  /**
   * Passes a result to this listener.
   *
   * @param responseCode int to ship to any dependents.
   * @param data the result data.
   */
  void onResult(int responseCode, Result data);
}
