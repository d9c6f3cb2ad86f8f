/*
 * Reads back the messages the downloader sent to Unity from Robolectric's captured log, parses
 * each as JSON, and lets a test wait for an event with a given evt. Both methods reread the whole
 * tag log every time, so all returns every logged event in send order.
 */
package com.yh.downloader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

/** The events Unity received, read where the UnityPlayer stand-in logs them. */
class UnityEvents {

    static List<JSONObject> all() throws Exception {
        List<JSONObject> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            // Each message looks like "GameObject.method {json}", so parsing starts at the first
            // brace. A message with no brace makes indexOf return -1, and substring then throws.
            events.add(new JSONObject(item.msg.substring(item.msg.indexOf('{'))));
        }
        return events;
    }

    /** Runs the main looper until Unity has received the event, and returns the latest such event. */
    static JSONObject await(int evt, boolean completed) throws Exception {
        // 400 rounds of 25 ms give about 10 s, plus the time spent idling the looper.
        for (int i = 0; i < 400; i++) {
            // Runs tasks posted to the main looper, which Robolectric does not run on its own.
            // Without this, events sent from such tasks would never be logged.
            shadowOf(Looper.getMainLooper()).idle();
            List<JSONObject> events = all();
            // Scans from the newest event backwards, so the latest match is returned.
            for (int j = events.size() - 1; j >= 0; j--) {
                JSONObject e = events.get(j);
                if (e.getInt("evt") == evt && (!completed || e.optBoolean("completed"))) return e;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("no event " + evt + " in " + all());
    }
}
