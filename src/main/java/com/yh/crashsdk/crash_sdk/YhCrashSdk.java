/*
 * Exposes the crash SDK's public entry points as a lazily created singleton, and each call is
 * forwarded to CrashDispatcher. updateGameInfo and the active, function and error uploads return
 * silently while Constant.isInit is false, while framingUpload skips that check. Those three
 * uploads are submitted to the dispatcher's ExecutorService with -1 as the third argument and
 * return before the work runs. Exceptions from the dispatcher are printed and not rethrown.
 */
package com.yh.crashsdk.crash_sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.yh.crashsdk.listener.CrashSdkListener;

import java.util.concurrent.ExecutorService;

public class YhCrashSdk {

    private static YhCrashSdk yhCrashSdk;
    private Context mContext;
    private String TAG = "CrashSdk";

    public static YhCrashSdk getInstance() {
        if (yhCrashSdk == null) {
            yhCrashSdk = new YhCrashSdk();
        }
        return yhCrashSdk;
    }

    private YhCrashSdk() {

    }

    /**
     *
     * @param gameId 游戏唯一标识
     */
    public void initCrash(Context context, String gameId, CrashSdkListener listener) {
        // Rejected arguments return with no log and no listener call, so the caller gets no sign
        // that the call was ignored.
        if (context == null || gameId == null || gameId.equals("") || listener == null) {
            return;
        }
        this.mContext = context;
        try {
            // Any Exception from the dispatcher is printed and swallowed, so initCrash does not
            // pass it on to the caller.
            CrashDispatcher.getInstance().initCrash(context, gameId, listener);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 更新游戏信息
     * @param signInfo 登标签名信息
     */
    public void updateGameInfo(Context context, String signInfo) {
        try {
            if (context == null || signInfo == null || signInfo.equals("") || !Constant.isInit) {
                return;
            }
            CrashDispatcher.getInstance().updateGameInfo(context, signInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 玩家activity上传接口
     * @param activeInfo activity信息
     */
    public void activeUpload(final Context context, final String activeInfo, final CrashSdkListener crashSdkListener) {
        // The arguments are checked on the caller's thread, and if any check fails the call is
        // dropped without touching the listener.
        if (context != null && !TextUtils.isEmpty(activeInfo) && crashSdkListener != null && Constant.isInit) {
            ExecutorService service = CrashDispatcher.getInstance().getExecutorService();
            // The returned Future is discarded, so the catch inside run is the only place an
            // upload exception surfaces.
            service.submit(new Runnable() {
                @Override
                public void run() {
                try {
                    CrashDispatcher.getInstance().activeUpload(context, activeInfo, -1, crashSdkListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                }
            });

        }
    }

    /**
     * 玩家功能上传接口
     * @param functionInfo 功能信息
     */
    public void functionUpload(final Context context, final String functionInfo, final CrashSdkListener crashSdkListener) {
        // Uses the same checks and background submission as activeUpload, with functionInfo in
        // place of activeInfo.
        if (context != null && !TextUtils.isEmpty(functionInfo) && crashSdkListener != null && Constant.isInit) {
            ExecutorService service = CrashDispatcher.getInstance().getExecutorService();
            service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        CrashDispatcher.getInstance().functionUpload(context, functionInfo, -1, crashSdkListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 玩家错误码上传接口
     * @param errorInfo 错误码信息
     */
    public void errorUpload(final Context context, final String errorInfo, final CrashSdkListener crashSdkListener) {
        // Uses the same checks and background submission as activeUpload, with errorInfo in place
        // of activeInfo.
        if (context != null && !TextUtils.isEmpty(errorInfo) && crashSdkListener != null && Constant.isInit) {
            ExecutorService service = CrashDispatcher.getInstance().getExecutorService();
            service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        CrashDispatcher.getInstance().errorUpload(context, errorInfo, -1, crashSdkListener);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * 上传画面的接口
     * @param imgPath 图片路径
     */
    public void framingUpload(Context context, String imgPath, String fileName, String frameTag, String delfile, String uploadUrl, String headUrl) {
        // Runs on the calling thread and checks only context and imgPath. The other strings are
        // passed through unchecked, even when null or empty.
        try {
            if (context == null) {
                Log.i(TAG, "framingUpload: context is null");
                return;
            }
            if (TextUtils.isEmpty(imgPath)) {
                Log.i(TAG, "framingUpload: filePath is Null");
                return;
            }
            CrashDispatcher.getInstance().uploadFraming(context, imgPath, fileName, frameTag, delfile, uploadUrl, headUrl);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
