/*
 * When parsed with Gson, fields missing from the JSON stay 0 and null. toString uses the runtime
 * class name, so a subclass such as InitUrlBean prints its own name.
 */
package com.yh.crashsdk.bean;

/**
 * 服务器返回结果
 */
public class ResultBean {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{code=" + code + ", message=" + message + "}";
    }
}
