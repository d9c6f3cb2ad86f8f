/*
 * Checks the downloader's free-space gate with a one-file list and min_size 1. While external
 * storage is missing, it sends event 1002 exactly once and makes no request. Once the directory
 * exists, a later periodic check lets the download run to event 1003. The test takes over 10 s
 * because it waits for that check.
 */
package com.yh.downloader;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotEnoughSpaceTest {

    @Test
    public void tooLittleFreeSpaceTipsOnceAndDownloadsOnceSpaceIsFree() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("a"));
        server.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The downloader reaches the Activity through this static field, so it must be set before
        // init.
        UnityPlayer.currentActivity = activity;
        // Storage that is not there yet has no usable space.
        File storage = new File(activity.getCacheDir(), "storage");
        // Points external storage at a directory that does not exist yet.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        File list = new File(activity.getFilesDir(), "list.txt");
        // A single one-byte entry matches the server's one-byte body, so the later download can
        // succeed.
        Files.write(list.toPath(), "a.bin,0cc175b9c0f1b6a831c399e269772661,1\n".getBytes());
        YHPackageDownload.init(new JSONObject().put("res_dir", activity.getFilesDir().getPath())
                .put("res_file", list.getPath()).put("url_count", 1).put("url0", server.url("/").toString())
                .put("wifi_download", false).put("min_size", 1).toString());

        JSONObject tip = UnityEvents.await(1002, false);
        assertEquals(1, tip.getInt("tips"));
        assertEquals(1, tip.getInt("min_size"));
        // The second wait, after 200 ms, gives any repeated tip time to be logged before the
        // count. A count of exactly one proves the tip is not resent.
        Thread.sleep(200);
        UnityEvents.await(1002, false);
        long tips = UnityEvents.all().stream().filter(e -> e.optInt("evt") == 1002).count();
        assertEquals(1, tips);
        assertEquals(0, server.getRequestCount());

        // The timer looks again every 10 s.
        storage.mkdirs();
        // 10.5 s covers one 10 s timer tick with some margin.
        Thread.sleep(10500);
        UnityEvents.await(1003, true);
        assertEquals(1, server.getRequestCount());
        server.shutdown();
    }
}
