package com.yh.downloader;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotEnoughSpaceTest {

    @Test
    public void tooLittleFreeSpaceTipsOnceAndDownloadsNothing() throws Exception {
        MockWebServer server = new MockWebServer();
        server.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        File list = new File(activity.getFilesDir(), "list.txt");
        Files.write(list.toPath(), "a.bin,0cc175b9c0f1b6a831c399e269772661,1\n".getBytes());
        int minSize = Integer.MAX_VALUE;
        YHPackageDownload.init(new JSONObject().put("res_dir", activity.getFilesDir().getPath())
                .put("res_file", list.getPath()).put("url_count", 1).put("url0", server.url("/").toString())
                .put("wifi_download", false).put("min_size", minSize).toString());

        JSONObject tip = UnityEvents.await(1002, false);
        assertEquals(1, tip.getInt("tips"));
        assertEquals(minSize, tip.getInt("min_size"));
        Thread.sleep(200);
        UnityEvents.await(1002, false);
        long tips = UnityEvents.all().stream().filter(e -> e.optInt("evt") == 1002).count();
        assertEquals(1, tips);
        assertEquals(0, server.getRequestCount());
        server.shutdown();
    }
}
