/*
 * Checks that an error report that gets no answer is stored in the SDK's database and sent again
 * at the next successful init, after which the stored row is gone. Two SignedServer instances run
 * one after the other. Each constructor repoints Constant.URL, so the second init reaches the new
 * server while the row saved during the outage is still waiting. rowsAfterWait polls the database
 * because storing and deleting the row happen off the test thread.
 */
package com.yh.crashsdk.crash_sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.yh.crashsdk.bean.FailedInfoBean;
import com.yh.crashsdk.listener.CrashSdkListener;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FailedReportTest {
    private static final String PARAMS = "{\"gameId\":\"g1\",\"gameKey\":\"" + SignedServer.GAME_KEY + "\"}";
    private final BlockingQueue<String> answers = new ArrayBlockingQueue<>(10);
    /**
     * Each answer is recorded as "code message" in arrival order. Add throws if ten answers pile
     * up unread.
     */
    private final CrashSdkListener listener = (code, message) -> answers.add(code + " " + message);
    private final Context context = RuntimeEnvironment.getApplication();

    private List<FailedInfoBean> rowsAfterWait(int count) throws Exception {
        CrashDbHlper db = CrashDbHlper.getInstance(context);
        db.openReadLink();
        // Polls up to 100 times at 50 ms, about 5 s, until the row count matches. It then queries
        // once more whatever the count, so a timeout shows up as a failing size assertion rather
        // than an exception.
        for (int i = 0; i < 100 && db.queryFailInfo().size() != count; i++) Thread.sleep(50);
        return db.queryFailInfo();
    }

    @Test
    public void anUnansweredReportIsStoredAndResentAfterTheNextInit() throws Exception {
        SignedServer down = new SignedServer();
        YhCrashSdk.getInstance().initCrash(context, PARAMS, listener);
        assertEquals("0 success", answers.poll(10, TimeUnit.SECONDS));
        // The server is shut down after init succeeds, so the following errorUpload cannot be
        // answered and has to be kept as a failed row.
        down.server.shutdown();

        YhCrashSdk.getInstance().errorUpload(context, "{\"errorCode\":\"E9\"}", listener);
        List<FailedInfoBean> rows = rowsAfterWait(1);
        assertEquals(1, rows.size());
        assertEquals(2, rows.get(0).getType());

        SignedServer up = new SignedServer();
        YhCrashSdk.getInstance().initCrash(context, PARAMS, listener);
        assertEquals("0 success", answers.poll(10, TimeUnit.SECONDS));
        // next skips the init request and any other paths. signedJson also fails the test if the
        // resent report's sign does not match.
        assertEquals("E9", SignedServer.signedJson(up.next("/error/log")).get("errorCode").getAsString());
        // Waits for the row to be deleted once the resend has been accepted.
        assertEquals(0, rowsAfterWait(0).size());
        up.server.shutdown();
    }
}
