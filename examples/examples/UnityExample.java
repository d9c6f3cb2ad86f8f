/*
 * Plays the Unity side of YHPackageDownload. It gives UnityPlayer a Robolectric Activity, then
 * passes init a JSON request built from system properties. It then pumps the main looper and
 * prints each event logged under UnityPlayer.TAG. It stops once an event carries "evt":1003
 * together with "completed":true, or after 1200 rounds of 50 ms, about 60 seconds.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.yh.downloader.YHPackageDownload;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Unity's part: sets the current Activity, calls init with -Dres.file, -Dres.dir and -Dres.url, prints the events. */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() throws Exception {
        // Must be set before init, because each downloader reports back through
        // currentActivity.runOnUiThread.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        YHPackageDownload.init(new JSONObject().put("res_file", System.getProperty("res.file"))
                .put("res_dir", System.getProperty("res.dir")).put("url_count", 1)
                .put("url0", System.getProperty("res.url")).put("check_md5", true)
                .put("wifi_download", false).toString());
        int printed = 0;
        boolean completed = false;
        for (int i = 0; i < 1200 && !completed; i++) {
            // Runs the tasks posted to the main thread, where finished downloads hand themselves
            // back; without it no completion events are produced.
            shadowOf(Looper.getMainLooper()).idle();
            List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag(UnityPlayer.TAG);
            // printed counts the log items already shown, so each round prints only the new ones.
            for (ShadowLog.LogItem item : events.subList(printed, events.size())) {
                System.out.println("Unity received " + item.msg);
                completed |= item.msg.contains("\"evt\":1003") && item.msg.contains("\"completed\":true");
                printed++;
            }
            Thread.sleep(50);
        }
        System.out.println(completed ? "download completed" : "no completed event in 60 s");
    }
}
