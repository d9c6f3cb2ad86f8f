/*
 * Runs a local mock HTTP server for the SDK tests and checks the MD5 signs on what the SDK sends.
 * The constructor starts the server and repoints Constant.URL, so the instance built last receives
 * all traffic. next takes recorded requests in arrival order, and signedJson or expectedSign
 * recompute the sign from a body's fields. refuse is volatile because the dispatcher reads it on
 * the server's thread while a test sets it on its own thread.
 */
package com.yh.crashsdk.crash_sdk;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** A MockWebServer that answers every report with code 0, or refuses when asked; Constant.URL points at it. */
class SignedServer {
    final MockWebServer server = new MockWebServer();
    static final String GAME_KEY = "test-key";
    volatile boolean refuse;

    SignedServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(refuse ? "{\"code\":1,\"message\":\"refused\"}"
                        : "{\"code\":0,\"message\":\"success\"}");
            }
        });
        server.start();
        Constant.URL = server.url("").toString().replaceAll("/$", "");
    }

    /** The next request to path, skipping others. */
    RecordedRequest next(String path) throws Exception {
        RecordedRequest request;
        do {
            // takeRequest returns null after 10 s without a request, and that becomes the
            // assertion error. Requests to other paths are consumed and dropped, so a later call
            // cannot see them.
            request = server.takeRequest(10, TimeUnit.SECONDS);
            if (request == null) throw new AssertionError("no request to " + path);
        } while (!request.getPath().equals(path));
        return request;
    }

    /** The sign that the rule gives for fields as they arrive: sorted, no sign, no empty value, then the key. */
    static String expectedSign(Map<String, String> fields) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(fields).entrySet()) {
            // The TreeMap sorts keys in natural String order. For example, {b=2, sign=x, a=1}
            // builds "a=1&b=2&" and then "key=test-key". The trailing ampersand stays before
            // "key".
            if (!e.getKey().equals("sign") && !e.getValue().isEmpty()) sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        byte[] md5 = MessageDigest.getInstance("MD5").digest(sb.append("key=").append(GAME_KEY).toString().getBytes("UTF-8"));
        // BigInteger with signum 1 keeps the digest positive, so no minus sign appears. %032x
        // left-pads with zeros so a digest with leading zero bytes still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, md5));
    }

    /** The JSON body's fields, after checking that its sign is the one the rule gives. */
    static JsonObject signedJson(RecordedRequest request) throws Exception {
        JsonObject json = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
        Map<String, String> fields = new TreeMap<>();
        // Numbers and booleans become their text. A nested object or array, or a JSON null, makes
        // getAsString throw, so such a body fails the test. The sign field is copied too, and
        // expectedSign skips it.
        for (Map.Entry<String, JsonElement> e : json.entrySet()) fields.put(e.getKey(), e.getValue().getAsString());
        // A body with no sign field makes get return null, which throws here instead of reporting
        // a bad sign.
        if (!expectedSign(fields).equals(json.get("sign").getAsString())) throw new AssertionError("bad sign: " + json);
        return json;
    }
}
