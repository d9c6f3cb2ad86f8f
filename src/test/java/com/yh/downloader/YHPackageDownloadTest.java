/*
 * Runs the downloader against a mock server reached through two base URLs. It checks that the list
 * is read and counted at init, and that a pause set before init holds back every request. After
 * resuming, the missing files are fetched, and a file whose MD5 does not match is retried on the
 * next URL. The last step checks that the progress call reports the finished state at once.
 */
package com.yh.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class YHPackageDownloadTest {

    private static String md5(String text) throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, md5));
    }

    @Test
    public void initDownloadsTheListRetryingOnTheNextUrl() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Under /one, b.bin has the wrong content, so its MD5 check fails and only /two
                // serves the right bytes. c.bin works under both. Any other path, a.bin included,
                // gets 404.
                switch (request.getPath()) {
                    case "/one/pack/b.bin": return new MockResponse().setBody("BBBB-bad");
                    case "/one/pack/c.bin": case "/two/pack/c.bin": return new MockResponse().setBody("CCC");
                    case "/two/pack/b.bin": return new MockResponse().setBody("BBBB-ok!");
                    default: return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        File resDir = new File(activity.getFilesDir(), "res");
        resDir.mkdirs();
        // a.bin is already present with content matching its list MD5, so it counts as done and is
        // never requested.
        Files.write(new File(resDir, "a.bin").toPath(), "AA".getBytes());
        File list = new File(activity.getFilesDir(), "list.txt");
        // "broken,line" has only two fields and is expected to be skipped. That gives count 3 (a,
        // b, c) and size 13 = 2 + 8 + 3. At init, a.bin alone makes current_count 1 and
        // current_size 2.
        Files.write(list.toPath(), ("a.bin," + md5("AA") + ",2\nbroken,line\nb.bin," + md5("BBBB-ok!") + ",8\nc.bin,"
                + md5("CCC") + ",3\n").getBytes());
        // url_count counts a url2 that is not given.
        JSONObject config = new JSONObject().put("res_dir", resDir.getPath()).put("res_file", list.getPath())
                .put("sub_path", "pack").put("url_count", 3).put("url0", server.url("/one").toString())
                .put("url1", server.url("/two").toString()).put("thread_count", 2).put("check_md5", true)
                .put("wifi_download", false).put("min_size", 1);

        // The stop flag is set before init, so init reports the list but must not start
        // downloading.
        YHPackageDownload.StopTask("{\"stop\":true}");
        YHPackageDownload.init(config.toString());
        JSONObject init = UnityEvents.await(1001, false);
        assertEquals(55, init.getInt("module"));
        assertEquals(3, init.getInt("count"));
        assertEquals(13, init.getLong("size"));
        assertEquals(1, init.getInt("current_count"));
        assertEquals(2, init.getLong("current_size"));
        // After idling the looper and waiting 200 ms, a zero request count shows the pause held.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(200);
        assertEquals(0, server.getRequestCount());

        YHPackageDownload.StopTask("{\"stop\":false}");
        JSONObject done = UnityEvents.await(1003, true);
        assertEquals(3, done.getInt("current_count"));
        assertEquals("BBBB-ok!", new String(Files.readAllBytes(new File(resDir, "b.bin").toPath())));
        assertEquals("CCC", new String(Files.readAllBytes(new File(resDir, "c.bin").toPath())));
        // No temporary file is left after the failed first attempt and the successful retry.
        assertFalse(new File(resDir, "b.bin.tmp").exists());

        int before = UnityEvents.all().size();
        // No await is needed: the progress answer is expected to be logged before progress
        // returns, at index before.
        YHPackageDownload.progress("{}");
        JSONObject progress = UnityEvents.all().get(before);
        assertEquals(1003, progress.getInt("evt"));
        assertEquals(3, progress.getInt("count"));
        // current_size 13 equals the total size, so every byte is accounted for.
        assertEquals(13, progress.getLong("current_size"));
        assertTrue(progress.getBoolean("completed"));
        server.shutdown();
    }
}
