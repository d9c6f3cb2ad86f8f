/*
 * Drives the YhCrashSdk singleton end to end against a SignedServer. It covers init and refusal,
 * game-info updates, each upload path, uncaught Java exceptions, crash-callback tombstones, dump
 * files sent at init, and the sign rule in JsonParamsUtils. setUp builds a fresh server for every
 * test, which repoints Constant.URL, and tests that need a ready SDK call init first. The
 * singleton and whatever it stored outlive a test, so the helpers skip requests and reports left
 * over from earlier tests instead of assuming the next one is theirs.
 */
package com.yh.crashsdk.crash_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.JsonObject;
import com.yh.crashsdk.listener.CrashSdkListener;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class YhCrashSdkTest {
    /**
     * gameKey equals SignedServer.GAME_KEY so the signs the SDK computes match the ones the server
     * checks. The test below also expects channelId to reach the /init body.
     */
    private static final String PARAMS = "{\"gameId\":\"g1\",\"gameKey\":\"" + SignedServer.GAME_KEY
            + "\",\"version\":\"1.0\",\"channelId\":\"c1\"}";
    /**
     * Answers arrive in call order. poll waits up to 10 s and returns null on timeout, so a
     * missing answer fails as a mismatch with null.
     */
    private final BlockingQueue<String> answers = new ArrayBlockingQueue<>(10);
    private final CrashSdkListener listener = (code, message) -> answers.add(code + " " + message);
    private SignedServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = new SignedServer();
    }

    @After
    public void tearDown() throws Exception {
        // Shutting down after each test leaves the port free, and the next setUp server takes over
        // Constant.URL.
        server.server.shutdown();
    }

    private void init() throws Exception {
        YhCrashSdk.getInstance().initCrash(context, PARAMS, listener);
        // Every later upload assertion depends on this success answer. Without it the SDK would
        // not be initialised.
        assertEquals("0 success", answers.poll(10, TimeUnit.SECONDS));
    }

    /** The next crash report from the given source; stored reports of earlier tests are resent at init. */
    private JsonObject nextCrashReportFrom(String from) throws Exception {
        JsonObject report;
        do {
            // Java, native and ANR reports all go to /anr/log, so they are told apart only by
            // their from field. The loop ends only when a match arrives or next throws after 10 s
            // of silence.
            report = SignedServer.signedJson(server.next("/anr/log"));
        } while (!report.get("from").getAsString().equals(from));
        return report;
    }

    @Test
    public void initIsAcceptedOrRefusedByTheServer() throws Exception {
        init();
        assertTrue(Constant.isInit);
        JsonObject body = SignedServer.signedJson(server.next("/init"));
        assertEquals("g1", body.get("gameId").getAsString());
        assertEquals("c1", body.get("channelId").getAsString());

        // From now on the dispatcher answers code 1. The SDK is expected to report -1 with its own
        // message and to clear Constant.isInit.
        server.refuse = true;
        YhCrashSdk.getInstance().initCrash(context, PARAMS, listener);
        assertEquals("-1 初始化失败", answers.poll(10, TimeUnit.SECONDS));
        assertFalse(Constant.isInit);
    }

    @Test
    public void updateGameInfoKeepsTheFieldsAndANewUidStartsANewBatch() throws Exception {
        init();
        SharedPreferences prefs = context.getSharedPreferences("yh_crash_sdk", Context.MODE_PRIVATE);
        YhCrashSdk.getInstance().updateGameInfo(context, "{\"uid\":\"u1\",\"serverName\":\"s1\",\"luaMem\":512}");
        assertEquals("s1", prefs.getString("serverName", null));
        // luaMem arrives as the JSON number 512 and must have been stored with putLong.
        // SharedPreferences.getLong throws ClassCastException if the key holds another type.
        assertEquals(512L, prefs.getLong("luaMem", 0));
        // Fields from the init params and the fixed platform value are kept beside the fields from
        // the update.
        assertEquals("g1", prefs.getString("gameId", null));
        assertEquals("andr", prefs.getString("platform", null));
        String batch = prefs.getString("batchNo", null);

        // Repeating the same uid keeps batchNo. Only a different uid, u2 next, makes a new batch.
        YhCrashSdk.getInstance().updateGameInfo(context, "{\"uid\":\"u1\"}");
        assertEquals(batch, prefs.getString("batchNo", null));
        YhCrashSdk.getInstance().updateGameInfo(context, "{\"uid\":\"u2\"}");
        assertNotEquals(batch, prefs.getString("batchNo", null));
        assertEquals("u2", prefs.getString("uid", null));
    }

    @Test
    public void eachUploadReachesItsPathSigned() throws Exception {
        init();
        // The timestamp is given in seconds. The body is expected to carry milliseconds:
        // 1700000000 × 1000 = 1700000000000.
        YhCrashSdk.getInstance().activeUpload(context, "{\"event\":\"login\",\"timestamp\":1700000000}", listener);
        JsonObject active = SignedServer.signedJson(server.next("/active/log"));
        // The request is read before the answer is polled. The listener answers only after the
        // server has replied, so both are waited for in that order.
        assertEquals("0 success", answers.poll(10, TimeUnit.SECONDS));
        assertEquals("login", active.get("event").getAsString());
        assertEquals("1700000000000", active.get("timestamp").getAsString());
        assertEquals("g1", active.get("gameId").getAsString());

        YhCrashSdk.getInstance().functionUpload(context, "{\"function\":\"shop\"}", listener);
        assertEquals("shop", SignedServer.signedJson(server.next("/function/log")).get("function").getAsString());
        assertEquals("0 success", answers.poll(10, TimeUnit.SECONDS));

        YhCrashSdk.getInstance().errorUpload(context, "{\"errorCode\":\"E7\",\"luaMem\":64}", listener);
        JsonObject error = SignedServer.signedJson(server.next("/error/log"));
        assertEquals("0 success", answers.poll(10, TimeUnit.SECONDS));
        assertEquals("E7", error.get("errorCode").getAsString());
        // The platform was not passed to errorUpload, so it must come from the stored game info.
        assertEquals("andr", error.get("platform").getAsString());
    }

    @Test
    public void framingUploadSendsTheFileAndSignedFields() throws Exception {
        init();
        File image = new File(context.getFilesDir(), "frame.png");
        Files.write(image.toPath(), "PNGDATA".getBytes());
        // No listener is passed, so only the request itself can be checked.
        YhCrashSdk.getInstance().framingUpload(context, image.getPath(), "r1", "st1", "3", "2026-12-15", "g1");
        String body = server.next("/framing/log").getBody().readUtf8();
        // Only these text fields go into the sign; the file part does not. expectedSign sorts
        // them, so the HashMap's order does not matter.
        Map<String, String> fields = new HashMap<>();
        fields.put("roleId", "r1");
        fields.put("stageUid", "st1");
        fields.put("sceneCnt", "3");
        fields.put("time", "2026-12-15");
        fields.put("gameId", "g1");
        // These are loose substring checks on the raw multipart body. Field and file content are
        // only checked to appear somewhere in it.
        assertTrue(body.contains("name=\"roleId\"") && body.contains("r1"));
        assertTrue(body.contains("filename=\"frame.png\"") && body.contains("PNGDATA"));
        assertTrue(body.contains(SignedServer.expectedSign(fields)));
    }

    @Test
    public void anUncaughtExceptionIsReportedFromJava() throws Exception {
        init();
        // The thread has no handler of its own, so the exception reaches the default
        // uncaught-exception handler that init is expected to install.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        thread.start();
        // join only ensures the throw has happened. The report is sent asynchronously, and
        // nextCrashReportFrom waits for it.
        thread.join();
        JsonObject report = nextCrashReportFrom("java");
        assertEquals("java.lang.IllegalStateException", report.get("name").getAsString());
        assertEquals("boom", report.get("message").getAsString());
        // The stack trace names this class because the throwing lambda is defined in it.
        assertTrue(report.get("stackTrace").getAsString().contains("YhCrashSdkTest"));
    }

    @Test
    public void xcrashCallbacksReportTheTombstone() throws Exception {
        init();
        File tombstone = new File(context.getFilesDir(), "tombstone_native.xcrash");
        // A minimal native tombstone with a signal line and a backtrace. The report's message is
        // expected to take the signal and its stack trace the backtrace.
        Files.write(tombstone.toPath(), ("*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\n"
                + "Tombstone maker: 'xCrash 3.1.0'\nCrash type: 'native'\n"
                + "pid: 1234, tid: 1240, name: GLThread  >>> com.game <<<\n"
                + "signal 11 (SIGSEGV), code 1 (SEGV_MAPERR), fault addr 0x0\n\n"
                + "backtrace:\n    #00 pc 0000000000012345  /data/app/libgame.so (crash+12)\n\n").getBytes());
        // Calls the dispatcher's callback directly with the file path and a null second argument,
        // as the crash library would after writing the file.
        CrashDispatcher.getInstance().nativeCallback.onCrash(tombstone.getPath(), null);
        JsonObject report = nextCrashReportFrom("native");
        // The message is also passed as the assertion text, so a failure shows what was parsed.
        assertTrue(report.get("message").getAsString(), report.get("message").getAsString().contains("SIGSEGV"));
        assertTrue(report.get("stackTrace").getAsString().contains("libgame.so"));

        File anr = new File(context.getFilesDir(), "tombstone.anr.xcrash");
        Files.write(anr.toPath(), ("*** *** *** *** *** *** *** *** *** *** *** *** *** *** *** ***\n"
                + "Tombstone maker: 'xCrash 3.1.0'\nCrash type: 'anr'\npid: 1234  >>> com.game <<<\n\n"
                + "--- --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---\n"
                + "----- pid 1234 at 2026-12-15 10:00:00 -----\nCmd line: com.game\n\n"
                + "\"main\" prio=5 tid=1 Sleeping\n  at com.game.MainActivity.onClick(MainActivity.java:42)\n\n"
                + "\"Signal Catcher\" daemon prio=5 tid=2 Runnable\n\n----- end 1234 -----\n"
                + "+++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++ +++\n\n").getBytes());
        CrashDispatcher.getInstance().anrFastCallback.onCrash(anr.getPath(), null);
        report = nextCrashReportFrom("anr");
        // Only the main thread's block is expected. The header lines, the other thread and the
        // closing marker are all left out.
        assertEquals("\"main\" prio=5 tid=1 Sleeping\n  at com.game.MainActivity.onClick(MainActivity.java:42)",
                report.get("stackTrace").getAsString());
    }

    @Test
    public void aCrashDumpIsSentAtInitAndDeletedWhenAccepted() throws Exception {
        // The dump is written before init, because init is expected to send what is already in
        // crashDump to /crash/log.
        File dump = new File(context.getFilesDir(), "crashDump/d1.dmp");
        dump.getParentFile().mkdirs();
        Files.write(dump.toPath(), "MDMP".getBytes());
        init();
        String body = server.next("/crash/log").getBody().readUtf8();
        assertTrue(body.contains("filename=\"d1.dmp\"") && body.contains("MDMP"));
        assertTrue(body.contains("name=\"from\"") && body.contains("c#"));
        // Waits up to about 5 s. The file is expected to be deleted only after the server's
        // success answer.
        for (int i = 0; i < 100 && dump.exists(); i++) Thread.sleep(50);
        assertFalse(dump.exists());
    }

    @Test
    public void theSignSortsTheFieldsAndLeavesOutSignAndEmptyValues() {
        // The key is set directly and no request is made, so this test needs no init.
        Constant.gameKey = "K";
        // LinkedHashMap keeps the insertion order b, sign, a, e, n, c, so a sorted result proves
        // the method sorts.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("b", "2");
        map.put("sign", "old");
        map.put("a", "x y");
        map.put("e", "");
        map.put("n", null);
        map.put("c", 3L);
        // Trace: sign is dropped, the empty e and the null n are dropped, and the Long 3 renders
        // as "3". That leaves a, b, c in order, then "key=K". With true, values are URL-encoded,
        // so the space in "x y" becomes "+".
        assertEquals("a=x y&b=2&c=3&key=K", com.yh.crashsdk.util.JsonParamsUtils.formatUrlMap(map, false));
        assertEquals("a=x+y&b=2&c=3&key=K", com.yh.crashsdk.util.JsonParamsUtils.formatUrlMap(map, true));
    }
}
