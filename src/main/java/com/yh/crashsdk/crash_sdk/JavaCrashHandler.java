/*
 * Remembers whichever handler was the default at construction. For each uncaught exception it
 * passes the class name, message and stack text to the callback, then hands the exception on.
 */
package com.yh.crashsdk.crash_sdk;

import android.util.Log;

/**
 * java崩溃捕获: hands each uncaught exception to the callback, then to the handler that was the
 * default before this one.
 */
public class JavaCrashHandler implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler defaultHandler;
    private ExceptionCallBack exceptionCallBack;

    public interface ExceptionCallBack {
        void callBack(String name, String message, String stackTrace);
    }

    public JavaCrashHandler() {
        // Read when the object is built, so it must be created before being made the default;
        // created afterwards, it would capture itself.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void setExceptionCallBack(ExceptionCallBack exceptionCallBack) {
        this.exceptionCallBack = exceptionCallBack;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // A failure inside the callback is printed and swallowed, so the earlier handler still
        // runs.
        try {
            if (exceptionCallBack != null) {
                exceptionCallBack.callBack(e.getClass().getName(), e.getMessage(), Log.getStackTraceString(e));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Skipping itself avoids endless recursion; with no earlier handler, nothing runs after
        // the callback.
        if (defaultHandler != null && defaultHandler != this) {
            defaultHandler.uncaughtException(t, e);
        }
    }
}
