/*
 * Drives each YhCrashSdk entry point in turn under Robolectric and prints what comes back. The
 * calls that take a listener push "code message" strings into one shared queue. await takes one
 * answer per call, so each await must follow exactly one listener-taking call, or answers get
 * printed against the wrong call. framingUpload takes no listener, so its outcome is read from the
 * log lines tagged CrashSdk instead.
 */
package examples;

import android.content.Context;

import com.yh.crashsdk.crash_sdk.Constant;
import com.yh.crashsdk.crash_sdk.YhCrashSdk;
import com.yh.crashsdk.listener.CrashSdkListener;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The game's part: calls YhCrashSdk as a game does, against the report server at -Dreport.url. */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Shared by every listener call; an answer that arrives after its await timed out stays queued
     * and is printed against the next call.
     */
    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private final CrashSdkListener listener = (code, message) -> answers.add(code + " " + message);

    private void await(String call) throws InterruptedException {
        // Waits at most 15 seconds; null means no answer came in time, and the run goes on anyway.
        String answer = answers.poll(15, TimeUnit.SECONDS);
        System.out.println(call + " -> " + (answer == null ? "no answer" : answer));
    }

    @Test
    public void run() throws Exception {
        // Set before any SDK call, so every call goes to the chosen server; without -Dreport.url
        // the local default is used.
        Constant.URL = System.getProperty("report.url", "http://127.0.0.1:8765");
        String gameKey = System.getProperty("game.key", "demo-key");
        Context context = RuntimeEnvironment.getApplication();
        YhCrashSdk sdk = YhCrashSdk.getInstance();

        sdk.initCrash(context, "{\"gameId\":\"demo\",\"gameKey\":\"" + gameKey
                + "\",\"version\":\"1.0.0\",\"channelId\":\"official\"}", listener);
        await("initCrash");
        // updateGameInfo takes no listener, so no await follows it.
        sdk.updateGameInfo(context, "{\"uid\":\"player1\",\"uname\":\"Hero\",\"ulv\":\"12\",\"serverName\":\"s1\"}");
        sdk.activeUpload(context, "{\"event\":\"login\"}", listener);
        await("activeUpload");
        sdk.functionUpload(context, "{\"function\":\"shop\",\"args\":\"sword\"}", listener);
        await("functionUpload");
        sdk.errorUpload(context, "{\"errorCode\":\"E100\",\"errorMsg\":\"asset missing\"}", listener);
        await("errorUpload");

        // Four bytes written to frame.png give framingUpload an existing file to send from the
        // app's files folder.
        File frame = new File(context.getFilesDir(), "frame.png");
        Files.write(frame.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        sdk.framingUpload(context, frame.getPath(), "player1", "stage-1", "3", "2026-12-15 12:00:00", "demo");
        // Polls every 100 ms for up to 150 rounds, about 15 seconds, and stops as soon as any
        // CrashSdk log line appears.
        for (int i = 0; i < 150 && ShadowLog.getLogsForTag("CrashSdk").isEmpty(); i++) Thread.sleep(100);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrashSdk")) {
            System.out.println("framingUpload -> " + item.msg);
        }
    }
}
