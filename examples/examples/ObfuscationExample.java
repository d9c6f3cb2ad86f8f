package examples;

import android.content.Context;
import android.util.Base64;

import com.unity3d.plugin.downloader.obfuscation.ObfuscatedPreferences;
import com.unity3d.plugin.downloader.obfuscation.StringObfuscator;
import com.unity3d.plugin.downloader.obfuscation.ValidationException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The caller's part: hands in its own StringObfuscator, stores two values and reads them back. */
@RunWith(RobolectricTestRunner.class)
public class ObfuscationExample {

    /** Base64 of the key and the value; a value stored under another key fails validation. */
    static class KeyedBase64 implements StringObfuscator {
        @Override
        public String obfuscate(String original, String key) {
            // Example: key "highScore" and value "98765" encode the text "highScore|98765";
            // NO_WRAP keeps the result on one line, and getBytes uses the platform charset.
            return Base64.encodeToString((key + "|" + original).getBytes(), Base64.NO_WRAP);
        }

        @Override
        public String unobfuscate(String obfuscated, String key) throws ValidationException {
            String plain = new String(Base64.decode(obfuscated, Base64.NO_WRAP));
            // The key followed by the bar must lead the decoded text; any other prefix means the
            // value was written for another key.
            if (!plain.startsWith(key + "|")) {
                throw new ValidationException("value of another key");
            }
            // Drops the key and the bar, so "highScore|98765" gives back "98765".
            return plain.substring(key.length() + 1);
        }
    }

    @Test
    public void run() {
        ObfuscatedPreferences preferences = new ObfuscatedPreferences(RuntimeEnvironment.getApplication()
                .getSharedPreferences("example", Context.MODE_PRIVATE), new KeyedBase64());
        preferences.putValue("playerName", "Hero");
        preferences.putValue("highScore", "98765");
        // Both values are committed before either is read back.
        preferences.commit();
        System.out.println("playerName = " + preferences.getValue("playerName", "?"));
        System.out.println("highScore = " + preferences.getValue("highScore", "?"));
    }
}
