/*
 * Receives the outcome of one OkHttpHelper request. onRequestBefore runs first, on the caller's
 * thread. After that, exactly one of onFailure, onSuccess or onError runs on OkHttp's callback
 * thread.
 */
package com.yh.crashsdk.crash_sdk;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求回调: T is the type that the answer's JSON body is parsed into, read from the
 * subclass's type argument.
 */
public abstract class BaseCallback<T> {
    final Type mType;

    public BaseCallback() {
        // This works only for a direct subclass that names a concrete type argument, such as new
        // BaseCallback<ResultBean>(){}. A raw subclass fails this cast with ClassCastException.
        Type superclass = getClass().getGenericSuperclass();
        mType = ((ParameterizedType) superclass).getActualTypeArguments()[0];
    }

    public abstract void onRequestBefore();

    /**
     * 没有应答: connection refused, time-out and the like.
     */
    public abstract void onFailure(Request request, Exception e);

    public abstract void onSuccess(Response response, T t);

    /**
     * An HTTP error, or a body that isn't the expected JSON.
     */
    public abstract void onError(Response response, int errorCode, Exception e);
}
