/*
 * Sends requests through one shared OkHttpClient: 10 s to connect, 30 s each to read and write.
 * post sends a JSON body and sendFile a multipart form; both go through request. request calls
 * onRequestBefore synchronously, then queues the call. Exactly one outcome follows: onFailure when
 * no response came, onError for a non-2xx status or an unusable body, or onSuccess with the body
 * parsed by Gson into the callback's type argument.
 */
package com.yh.crashsdk.crash_sdk;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 网络请求: asynchronous JSON and multipart POSTs whose answers are parsed with Gson.
 */
public class OkHttpHelper {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final MediaType STREAM = MediaType.parse("application/octet-stream");
    private static OkHttpHelper okHttpHelper;
    private final OkHttpClient client;
    private final Gson gson = new Gson();

    private OkHttpHelper() {
        client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Created lazily on first use; synchronized, so concurrent first calls still share one client.
     */
    public static synchronized OkHttpHelper getinstance() {
        if (okHttpHelper == null) {
            okHttpHelper = new OkHttpHelper();
        }
        return okHttpHelper;
    }

    public void post(String url, String json, BaseCallback callback) {
        request(new Request.Builder().url(url).post(RequestBody.create(JSON, json)).build(), callback);
    }

    /**
     * 上传文件: each param is a form field, the file the part named "file".
     */
    public void sendFile(String url, File file, Map<String, Object> params, BaseCallback callback) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Null values are left out rather than sent as the text "null"; other values go through
        // String.valueOf, so 3 is sent as "3".
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                builder.addFormDataPart(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // The file part comes after all fields and uses the file's own name; its bytes are read
        // from disk when the request body is written.
        builder.addFormDataPart("file", file.getName(), RequestBody.create(STREAM, file));
        request(new Request.Builder().url(url).post(builder.build()).build(), callback);
    }

    @SuppressWarnings("unchecked")
    private void request(final Request request, final BaseCallback callback) {
        // Runs on the calling thread, before the call is queued.
        callback.onRequestBefore();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call.request(), e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // try-with-resources closes the response and its body on every path, the early
                // return included. Callbacks must not keep the response after they return.
                try (Response answer = response) {
                    Object result;
                    try {
                        if (!answer.isSuccessful()) {
                            throw new IOException("HTTP " + answer.code());
                        }
                        // string() reads the whole body. Gson returns null for empty input, so an
                        // empty body is turned into an error here instead of reaching onSuccess.
                        result = gson.fromJson(answer.body().string(), callback.mType);
                        if (result == null) {
                            throw new IOException("empty body");
                        }
                    } catch (Exception e) {
                        // Example: a 404 arrives as onError(answer, 404, "HTTP 404"); a 200 with
                        // an empty body arrives as onError(answer, 200, "empty body").
                        callback.onError(answer, answer.code(), e);
                        return;
                    }
                    // Called outside the inner try, so an exception thrown by onSuccess is never
                    // routed to onError.
                    callback.onSuccess(answer, result);
                }
            }
        });
    }
}
