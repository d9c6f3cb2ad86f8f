package com.unity3d.plugin.downloader.obfuscation;

import android.content.SharedPreferences;
import android.util.Log;

/** A simple wrapper for SharedPreferences that obfuscates values using an obfuscator. */
public final class ObfuscatedPreferences {

  private static final String TAG = "PreferenceObfuscator";
  private final StringObfuscator obfuscator;
  private final SharedPreferences prefs;
  private SharedPreferences.Editor editor;

  public ObfuscatedPreferences(SharedPreferences prefs, StringObfuscator obfuscator) {
    this.prefs = prefs;
    this.obfuscator = obfuscator;
    editor = null;
  }

  public final void commit() {
    if(editor != null) {
      editor.commit();
      editor = null;
    }
  }

  public final void putValue(String key, String value) {
    if(editor == null) {
      editor = prefs.edit();
    }

    // Staged values are not visible to getValue until commit runs, because getValue reads prefs
    // directly.
    String obfuscatedValue = obfuscator.obfuscate(value, key);
    editor.putString(key, obfuscatedValue);
  }

  public final String getValue(String key, String defValue) {
    String result = defValue;
    String value = prefs.getString(key, null);
    if (value != null) {
      try {
        result = obfuscator.unobfuscate(value, key);
      } catch (ValidationException e) {
        // Unable to validate the data, fall back to the default value
        Log.w(TAG, "Validation error while reading preference: " + key);
      }
    }
    return result;
  }
}
