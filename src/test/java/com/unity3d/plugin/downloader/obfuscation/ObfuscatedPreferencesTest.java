package com.unity3d.plugin.downloader.obfuscation;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ObfuscatedPreferencesTest {

    /** Reverses the value behind the key; a value without the key fails validation. */
    private static final StringObfuscator REVERSE = new StringObfuscator() {
        @Override
        public String obfuscate(String original, String key) {
            // Example: key "name" and value "hero" are stored as "name:oreh", which the test reads
            // directly from prefs.
            return key + ":" + new StringBuilder(original).reverse();
        }

        @Override
        public String unobfuscate(String obfuscated, String key) throws ValidationException {
            if (!obfuscated.startsWith(key + ":")) {
                throw new ValidationException("not stored under " + key);
            }
            // Strips "name:" and reverses "oreh" back to "hero".
            return new StringBuilder(obfuscated.substring(key.length() + 1)).reverse().toString();
        }
    };

    @Test
    public void valuesReadBackAfterCommitAndABadOrMissingValueGivesTheDefault() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("obf", Context.MODE_PRIVATE);
        ObfuscatedPreferences preferences = new ObfuscatedPreferences(prefs, REVERSE);
        preferences.putValue("level", "12");
        preferences.putValue("name", "hero");
        preferences.commit();
        assertEquals("name:oreh", prefs.getString("name", null));
        assertEquals("12", preferences.getValue("level", "0"));
        assertEquals("hero", preferences.getValue("name", "none"));

        prefs.edit().putString("level", "tampered").commit();
        assertEquals("0", preferences.getValue("level", "0"));
        assertEquals("none", preferences.getValue("missing", "none"));
    }
}
