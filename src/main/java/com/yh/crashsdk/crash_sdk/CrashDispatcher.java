/*
 * Collects Java, native and ANR crash reports, native dump files and caller-supplied error,
 * activation and function events, and posts each one as signed JSON or a multipart upload.
 * initCrash parses the caller's JSON into the shared publicMap, then sends an init request; only a
 * reply with code 0 and a message sets up the database, the crash handlers and the dump folder,
 * uploads pending dump files and replays stored failures. Each report copies publicMap (refreshed
 * by updateGameInfo), adds its own fields, and adds an MD5 "sign" over all other fields. The int
 * type argument is -1 for a new report, which is stored in SQLite if the request fails; any other
 * value is a stored row id, deleted once the server accepts it. A new report that succeeds calls
 * resendFailedInfo, which replays stored rows when the pool has no queued tasks, while dump files
 * upload one at a time through a callback chain that shares counter and already_upload.
 */
package com.yh.crashsdk.crash_sdk;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.sample.breakpad.BreakpadInit;
import com.yh.crashsdk.bean.BasicParameter;
import com.yh.crashsdk.bean.FailedInfoBean;
import com.yh.crashsdk.bean.InitUrlBean;
import com.yh.crashsdk.bean.ResultBean;
import com.yh.crashsdk.listener.CrashSdkListener;
import com.yh.crashsdk.util.BeanUtil;
import com.yh.crashsdk.util.CrashUtil;
import com.yh.crashsdk.util.InternetUtil;
import com.yh.crashsdk.util.JsonParamsUtils;
import com.yh.crashsdk.util.MD5Tool;
import com.yh.crashsdk.util.SharePreferenceUtil;
import com.yh.crashsdk.util.SystemUtil;
import com.yh.crashsdk.util.YLog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import xcrash.ICrashCallback;
import xcrash.TombstoneManager;
import xcrash.TombstoneParser;
import xcrash.XCrash;

/**
 *  分发器
 */

public class CrashDispatcher {
    private final String TAG = "CrashSdk";
    private Context mContext;
    /**
     * Assigned only in the init request's success path; the store and delete calls in every upload
     * callback go through it.
     */
    private CrashDbHlper crashDbHlper;                                                   //sqlite操作类
    /**
     * Shared fields copied into each report; filled by initMap and refreshed by updateGameInfo,
     * which may replace it with the map returned by BeanUtil.circulate.
     */
    private Map<String,Object> publicMap = new HashMap<>();                              //公共参数
    private CrashSdkListener listener;                                                   //回调监听事件
    /**
     * Read from the init JSON in initMap and sent only in the init request, as is imei.
     */
    private String ip = "";                                                              //ip
    private String imei = "";                                                            //imei
    /**
     * Index of the dump file being uploaded in the current uploadFile chain; crashLogUpload resets
     * it to 0.
     */
    private int counter = 0;                                                             //遍历文件夹计数器
    /**
     * Retries already made for the file at counter; reset to 0 whenever the chain moves to the
     * next file.
     */
    private int already_upload = 0;                                                      //重复发送计数器
    /**
     * Random UUID made in initMap and replaced by updateBatchNo when the user uid changes;
     * updateGameInfo copies it into publicMap.
     */
    private String batchNo;                                                              //批次号
    private String gameId;                                                              //游戏id
    /**
     * Set by the first updateGameInfo call so the device fields below are read from SystemUtil
     * only once.
     */
    private boolean init_deviceInfo = false;                                             //已获取设备信息的标识
    private String identifier = "";                                                      //设备唯一标识
    private String version = "";                                                         //app版本名
    private String cpuType = "";                                                         //cpu架构
    private String brand = "";                                                           //品牌
    private String model = "";                                                           //型号
    private String os = "";                                                              //系统版本
    /**
     * Single shared instance, created by getInstance.
     */
    private static CrashDispatcher crashDispatcher;
    /**
     * Set by initBreakpad; while it is null, crashLogUpload does nothing.
     */
    private File externalReportPath = null;
    private final int MAX_THREAD_COUNT = 5;                                             //线程池个数
    /**
     * Five worker threads used to replay stored failed reports; resendFailedInfo checks this
     * pool's queue before starting another replay.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(MAX_THREAD_COUNT);     //线程池

    private CrashDispatcher(){

    }

    /**
     * Synchronized so concurrent first calls still create exactly one instance.
     */
    public static synchronized CrashDispatcher getInstance(){
        if(crashDispatcher == null)
            crashDispatcher = new CrashDispatcher();
        return crashDispatcher;
    }

    /**
     * anr 回调
     */
    ICrashCallback anrFastCallback = new ICrashCallback() {
        // Builds the ANR report from the xCrash log file and posts it as a new report through
        // anrLogUpload, which stores it under type 3 if the request fails.
        @Override
        public void onCrash(String logPath, String emergency) throws Exception {
            // The two extra sections are appended to the log file only when no emergency text is
            // passed in.
            if (emergency == null) {
                TombstoneManager.appendSection(logPath, "expanded_key_1", "expanded_content");
                TombstoneManager.appendSection(logPath, "expanded_key_2", "expanded_content_row_1" + "\n" + "expanded_content_row_2");
            }
            // An empty string skips the JSON merge in updateGameInfo, so this only refreshes the
            // device defaults and fixed fields in publicMap before it is copied.
            updateGameInfo(mContext,"");
            // A fresh map holds the copy so the event fields added below never enter the shared
            // publicMap.
            Map map = new HashMap<>();
            Gson gson = new Gson();
            map.putAll(publicMap);
            Long timestamp = System.currentTimeMillis();
            String time = SystemUtil.long2Str(timestamp);
            map.put("time",time);
            map.put("timestamp",timestamp);
            map.put("name","Anr_Exception");
            map.put("from","anr");
            map.put("message","");

            // The parsed log map's string form goes to SystemUtil.getANRException, which yields
            // the stack trace.
            Map<String, String> tombstone = TombstoneParser.parse(logPath,emergency);
            String stackTrace = SystemUtil.getANRException(tombstone.toString());

            // When no stack trace comes back, the report is dropped: nothing is sent or stored.
            if(!TextUtils.isEmpty(stackTrace))
                map.put("stackTrace",stackTrace);
            else
                return;
            // The sign is computed after every other field is in the map and before "sign" itself
            // is added, so it covers all fields but itself; a field added after this line would
            // not be covered.
            String sign = MD5Tool.calcMD5(JsonParamsUtils.formatUrlMap(map,false).getBytes());
            map.put("sign",sign);
            String jsonBean = gson.toJson(map);
            anrLogUpload(mContext,jsonBean,-1);
        }
    };
    /**
     * Native崩溃回调
     */
    ICrashCallback nativeCallback = new ICrashCallback() {
        // Builds the native crash report from the xCrash log file; unlike the ANR path, it is sent
        // even when the signal and backtrace are empty, since optString gives "" for a missing
        // key.
        @Override
        public void onCrash(String logPath, String emergency) throws Exception {
            if (emergency == null) {
                TombstoneManager.appendSection(logPath, "expanded_key_1", "expanded_content");
                TombstoneManager.appendSection(logPath, "expanded_key_2", "expanded_content_row_1" + "\n" + "expanded_content_row_2");
            }
            updateGameInfo(mContext,"");
            Map map = new HashMap<>();
            Gson gson = new Gson();
            map.putAll(publicMap);
            Long timestamp = System.currentTimeMillis();
            String time = SystemUtil.long2Str(timestamp);
            map.put("time",time);
            map.put("timestamp",timestamp);
            map.put("name","Native_Exception");
            map.put("from","native");
            JSONObject tombstone = new JSONObject(TombstoneParser.parse(logPath,emergency));
            map.put("message",tombstone.optString("signal"));
            map.put("stackTrace",tombstone.optString("backtrace"));
            String sign = MD5Tool.calcMD5(JsonParamsUtils.formatUrlMap(map,false).getBytes());
            map.put("sign",sign);
            String jsonBean = gson.toJson(map);
            anrLogUpload(mContext,jsonBean,-1);
        }
    };


    /**
     * crash 初始化
     * @param context
     */
    public void initCrash(Context context,String paramJson, CrashSdkListener crashSdkListener){
        // Without a context nothing is set up, not even the listener, and no init request is sent.
        if(context == null) return;
        this.listener = crashSdkListener;
        mContext = context;
        // initMap must run first: initURL reads gameId, version, channel fields, ip and imei that
        // it sets.
        initMap(context,paramJson);
        initURL();
    }

    /**
     * initURL: 初始化服务器接口,如果接口成功,将初始化Native,Java,Anr崩溃捕捉.
     */
    private void initURL() {
        // Sends the init request; the crash handlers are installed only from its success callback,
        // so no crash is captured before the server answers.
        Gson gson = new Gson();
        Map map = new HashMap<>();
        map.put("gameId",publicMap.get("gameId"));
        map.put("sdkVersion", Constant.sdkVersion);
        map.put("version", publicMap.get("version"));//游戏版本号
        map.put("clientVersion", publicMap.get("clientVersion"));
        map.put("project",publicMap.get("project"));//项目
        map.put("ip",ip);//用户ip地址
        map.put("imei",imei);//用户唯一标识
        map.put("channelId",publicMap.get("channelId"));//渠道号
        map.put("subChannelId",publicMap.get("subChannelId"));//二级渠道号
        // Timestamp in epoch milliseconds, signed together with the other fields before "sign" is
        // added.
        map.put("timestamp", System.currentTimeMillis());
        String sign = MD5Tool.calcMD5(JsonParamsUtils.formatUrlMap(map,false).getBytes());
        map.put("sign",sign);
        String jsonBean = gson.toJson(map);
        OkHttpHelper.getinstance().post(Constant.initURL(), jsonBean, new BaseCallback<InitUrlBean>() {
            @Override
            public void onRequestBefore() {

            }

            // Neither a failed request nor an error response calls the listener, and init is not
            // retried.
            @Override
            public void onFailure(Request request, Exception e) {

            }

            @Override
            public void onSuccess(Response response, InitUrlBean initUrlBean) {
                YLog.d("初始化结果: "+initUrlBean);
                try {
                    // Success needs a non-null reply with code 0 and a non-null message; anything
                    // else clears Constant.isInit and reports -1.
                    if(initUrlBean != null &&  initUrlBean.getCode() == 0 && initUrlBean.getMessage() != null){
                        Constant.isInit = true;
                        // The database helper is set first because the uploads started at the end
                        // of this block store and delete rows through it; the dump folder must
                        // exist before crashLogUpload lists it.
                        crashDbHlper = CrashDbHlper.getInstance(mContext);
                        initJavaCrashHandler();
                        initXcrash();
                        initBreakpad();
                        listener.callback(initUrlBean.getCode(),initUrlBean.getMessage());
                        crashLogUpload(mContext);
                        uploadFailedInfoData();
                    }else {
                        Constant.isInit = false;
                        listener.callback(-1,"初始化失败");
                    }
                } catch (Exception e) {
                    // Any exception thrown during setup is reported to the listener as a failed
                    // init.
                    e.printStackTrace();
                    listener.callback(-1,"初始化失败");
                }

            }

            @Override
            public void onError(Response response, int errorCode, Exception e) {
                YLog.d("初始化失败: "+e.toString());
            }
        });
    }

    /**
     * Reads every stored failed report and queues one pool task per row by its type code: 0
     * activation, 1 function, 2 error, 3 crash log; other codes are skipped. The row id is passed
     * as the type argument, so success deletes that row and a failed replay does not store it
     * again. The listeners given here are empty, so replays report to no one.
     */
    private void uploadFailedInfoData(){
        if(crashDbHlper != null){
            crashDbHlper.openReadLink();
            final List<FailedInfoBean> failedInfoBeans = crashDbHlper.queryFailInfo();
            for (int i = 0; i < failedInfoBeans.size(); i++) {
                // Final copy so each submitted task keeps its own row.
                final FailedInfoBean bean = failedInfoBeans.get(i);
                // 类型: 0 激活, 1 功能, 2 错误, 3 崩溃日志
                if (bean.getType() == 0) {
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            activeUpload(mContext, bean.getFailedInfo(), bean.getId(), new CrashSdkListener() {
                                @Override
                                public void callback(int code, String message) {

                                }
                            });
                        }
                    });
                } else if (bean.getType() == 1) {
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            functionUpload(mContext, bean.getFailedInfo(), bean.getId(), new CrashSdkListener() {
                                @Override
                                public void callback(int code, String message) {

                                }
                            });
                        }
                    });
                } else if (bean.getType() == 2) {
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            errorUpload(mContext, bean.getFailedInfo(), bean.getId(), new CrashSdkListener() {
                                @Override
                                public void callback(int code, String message) {

                                }
                            });
                        }
                    });
                }else if (bean.getType() == 3){
                    executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            // Stored crash rows already hold the signed JSON body, so they are
                            // posted again unchanged.
                            anrLogUpload(mContext,bean.getFailedInfo(),bean.getId());
                        }
                    });
                }
            }
        }
    }

    /**
     * initBreakpad: 创建Dump崩溃日志文件夹
     */
    private void initBreakpad() {
        // Dumps go to a "crashDump" folder under the app's internal files directory; Breakpad is
        // started only if the folder exists or mkdirs creates it, while externalReportPath stays
        // set either way.
        externalReportPath = new File(mContext.getFilesDir(), "crashDump");
        String pathStr = externalReportPath.getAbsolutePath();
        if (externalReportPath.exists()) {
            BreakpadInit.initBreakpad(pathStr);
        }else {
            if (externalReportPath.mkdirs()) {
                BreakpadInit.initBreakpad(pathStr);
            }
        }
    }

    /**
     * initJavaCrashHandler: 初始化java崩溃捕获
     */
    private void initJavaCrashHandler() {
        // Replaces the process-wide default uncaught exception handler; each caught exception
        // becomes a "java" report posted as a new report through anrLogUpload.
        JavaCrashHandler crashHandler = new JavaCrashHandler();
        Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        crashHandler.setExceptionCallBack(new JavaCrashHandler.ExceptionCallBack() {
            @Override
            public void callBack(String name, String message, String stackTrace) {
                // Built like the native and ANR reports: a copy of publicMap plus name, message,
                // stack trace, formatted time and millisecond timestamp, then the sign over all of
                // them.
                Gson gson = new Gson();
                Map map = new HashMap<>();
                map.putAll(publicMap);
                Long timestamp = System.currentTimeMillis();
                String time = SystemUtil.long2Str(timestamp);
                map.put("from","java");
                map.put("name",name);
                map.put("message",message);
                map.put("stackTrace",stackTrace);
                map.put("time",time);
                map.put("timestamp",timestamp);
                String sign = MD5Tool.calcMD5(JsonParamsUtils.formatUrlMap(map,false).getBytes());
                map.put("sign",sign);
                String jsonBean = gson.toJson(map);
                anrLogUpload(mContext,jsonBean,-1);

            }
        });
    }

    /**
     * initXcrash: 第三方框架初始化设置，用于捕获Native和Anr消息。
     */
    private void initXcrash() {
        // Runs after initJavaCrashHandler in the init success path. The Java, native and ANR
        // sections each rethrow and keep up to 10 log files; the whitelists are regular
        // expressions over thread names, and for native crashes up to 10 matching threads are
        // dumped. Native and ANR logs reach nativeCallback and anrFastCallback; three 512 KB
        // placeholder files are kept and log file upkeep runs after 1000 ms.
        XCrash.init(mContext, new XCrash.InitParameters()
                .setAppVersion("1.2.3-beta456-patch789")
                .setJavaRethrow(true).setJavaLogCountMax(10)
                .setJavaDumpAllThreadsWhiteList(new String[]{"^main$", "^Binder:.*", ".*Finalizer.*"})
                .setJavaDumpAllThreadsCountMax(10)

                //Native捕获设置部分
                .setNativeRethrow(true)
                .setNativeLogCountMax(10)
                .setNativeDumpAllThreadsWhiteList(new String[]{"^xcrash\\.sample$", "^Signal Catcher$", "^Jit thread pool$", ".*(R|r)ender.*", ".*Chrome.*"})
                .setNativeDumpAllThreadsCountMax(10)
                .setNativeCallback(nativeCallback)

                //Anr捕捉部分
                .setAnrRethrow(true)
                .setAnrLogCountMax(10)
                .setAnrCallback(anrFastCallback)

                //其他
                .setPlaceholderCountMax(3)
                .setPlaceholderSizeKb(512)
                .setLogFileMaintainDelayMs(1000)

        );
    }

    /**
     * 初始化Map
     */
    private void initMap(Context context,String paramJson){
        // On a JSONException, such as malformed input, only the stack trace is printed: publicMap
        // stays empty, ip and imei stay "", and batchNo stays unset because it is assigned after
        // the parse.
        try {
            JSONObject jsonObject = new JSONObject(paramJson);
            // A new batch id for each init.
            batchNo = UUID.randomUUID().toString();
            // Both gameId and gameKey must be non-empty for the caller's values to be used.
            // Example: {"gameId":"7"} without gameKey leaves gameId as Constant.gameId, not "7",
            // and leaves Constant.gameKey as it was.
            if(TextUtils.isEmpty(jsonObject.optString("gameId")) || TextUtils.isEmpty(jsonObject.optString("gameKey"))) {
                gameId = Constant.gameId;
                publicMap.put("gameId", Constant.gameId);
            } else {
                gameId = jsonObject.optString("gameId");
                publicMap.put("gameId", jsonObject.optString("gameId"));
                Constant.gameKey = jsonObject.optString("gameKey");
                Constant.gameId = jsonObject.optString("gameId");
            }
            // The project field is always the app's package name, not a caller value.
            publicMap.put("project",context.getPackageName());
            publicMap.put("version",jsonObject.optString("version"));
            publicMap.put("clientVersion",jsonObject.optString("clientVersion"));
            publicMap.put("channelId",jsonObject.optString("channelId"));
            publicMap.put("subChannelId",jsonObject.optString("subChannelId"));
            publicMap.put("batchNo",batchNo);
            ip = jsonObject.optString("ip");
            imei = jsonObject.optString("imei");
            YLog.d("初始化入库数据: " +publicMap.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 游戏数据更新
     * @param paramJson
     */
    public void updateGameInfo(Context context, String paramJson){
        YLog.d("updateGameInfo: "+paramJson);
        this.mContext = context;
        Gson gson = new Gson();
        // Device identity, version, CPU type, brand, model and OS version are read once and cached
        // in fields.
        if(!init_deviceInfo) {
            init_deviceInfo = true;
            identifier = SystemUtil.getDeviceImei(context);
            version = SystemUtil.getVerName(context);
            cpuType = SystemUtil.getCpuType();
            brand = SystemUtil.getDeviceBrand();
            model = SystemUtil.getSystemModel();
            os = SystemUtil.getSystemVersion();
        }

        if(!TextUtils.isEmpty(paramJson)) {
            BasicParameter basicParameter = gson.fromJson(paramJson,BasicParameter.class);
            updateBatchNo(context, basicParameter, publicMap);
            publicMap = BeanUtil.circulate(basicParameter,publicMap);
        }

        // A key counts as missing when its value is null or an empty string; only then does a
        // device default fill it.
        if(TextUtils.isEmpty((CharSequence)publicMap.get("platform"))) {
            publicMap.put("platform","andr");
        }
        if(TextUtils.isEmpty((CharSequence)publicMap.get("version"))) {
            publicMap.put("version",version);
        }
        if(TextUtils.isEmpty((CharSequence)publicMap.get("cpuCore"))) {
            // Core count is stored as a string, like the other filled values.
            publicMap.put("cpuCore",String.valueOf(SystemUtil.getNumCores()));
        }
        if(TextUtils.isEmpty((CharSequence)publicMap.get("cpuType"))) {
            publicMap.put("cpuType",cpuType);
        }
        if(TextUtils.isEmpty((CharSequence)publicMap.get("memSize"))) {
            publicMap.put("memSize", SystemUtil.getMemoryInfo(context));
        }
        if(TextUtils.isEmpty((CharSequence)publicMap.get("os"))) {
            publicMap.put("os",os);
        }
        if(TextUtils.isEmpty((CharSequence)publicMap.get("macAddr"))) {
            publicMap.put("macAddr",SystemUtil.getMacAddress(context));
        }
        if(TextUtils.isEmpty((CharSequence)publicMap.get("brand"))) {
            publicMap.put("brand",brand);
        }
        if(TextUtils.isEmpty((CharSequence)publicMap.get("model"))) {
            publicMap.put("model",model);
        }
        if(TextUtils.isEmpty((CharSequence)publicMap.get("wifi"))) {
            publicMap.put("wifi", InternetUtil.getWifi(context));
        }
        // These four keys are always overwritten, so caller JSON cannot change them. Example: a
        // caller sending gameId "x" gets it replaced by the gameId kept from initMap.
        publicMap.put("identifier",identifier);
        publicMap.put("batchNo",batchNo);
        publicMap.put("project",context != null ? context.getPackageName() : "");
        publicMap.put("gameId",gameId);
        YLog.d("updateGameInfo入库数据: " +publicMap.toString());
        SharePreferenceUtil.keepData(context,publicMap);
    }

    /**
     * 错误上报接口
     */
    public void errorUpload(Context context, String msg, int type, CrashSdkListener crashSdkListener) {
        // For a new report the event JSON goes through updateGameInfo and then gets publicMap laid
        // over it, so shared fields win over same-named event fields; a stored report is parsed as
        // is. The timestamp is replaced by CrashUtil.timestampFormat's string before signing. The
        // listener argument also replaces the listener field set by initCrash.
        YLog.d("errorUpload: "+msg);
        this.listener = crashSdkListener;
        this.mContext = context;
        Gson gson = new Gson();
        Map<String, Object> result = new HashMap<>();
        String jsonBean;
        try {
            JSONObject jsonObject = new JSONObject(msg);
            // type -1 marks a new report from the caller. Any other value is the row id of a
            // stored failed record, passed in by uploadFailedInfoData, and that row is deleted once
            // the server accepts it.
            if(type == -1) {
                updateGameInfo(context, msg);
                // result.getClass() is HashMap, so Gson yields a plain map; numbers in msg come
                // back as doubles.
                result = gson.fromJson(msg,result.getClass());
                result.putAll(publicMap);
            }else{
                result = gson.fromJson(msg,result.getClass());
            }
            long timestamp = jsonObject.optLong("timestamp");
            // A missing or zero timestamp falls back to now. Example: msg {"a":1} has no
            // timestamp, optLong gives 0, so System.currentTimeMillis() is formatted.
            String signKey = CrashUtil.timestampFormat(timestamp == 0 ? System.currentTimeMillis() : timestamp);
            result.put("timestamp",signKey);
            String sign = MD5Tool.calcMD5(JsonParamsUtils.formatUrlMap(result,false).getBytes());
            result.put("sign",sign);
            jsonBean = gson.toJson(result);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        OkHttpHelper.getinstance().post(Constant.errorUploadURL(), jsonBean, new BaseCallback<ResultBean>() {
            @Override
            public void onRequestBefore() {

            }

            @Override
            public void onFailure(Request request, Exception e) {
                // Only new reports are stored, under type 2 with the already signed body, so a
                // replay sends the same fields and sign.
                if(type == -1){
                    crashDbHlper.openWriteLink();
                    crashDbHlper.insertFailedInfo(2,jsonBean);
                }
            }

            @Override
            public void onSuccess(Response response, ResultBean resultBean) {
                try {
                    // The listener hears only successes; a replayed row is deleted by id, while a
                    // new report's success starts resendFailedInfo, so replays never start further
                    // replays.
                    if(resultBean != null &&  resultBean.getCode() == 0 && resultBean.getMessage() != null){
                        crashSdkListener.callback(resultBean.getCode(),resultBean.getMessage());
                        if(type != -1){
                            crashDbHlper.deleteFailedInfoData(type);
                        }else {
                            resendFailedInfo();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Response response, int errorCode, Exception e) {

            }
        });
    }

    /**
     * anr接口
     */
    public void anrLogUpload(Context context, String msg, int type) {
        // Posts msg unchanged, so the caller must pass JSON that is already signed. Used by the
        // Java, native and ANR handlers with -1 and by replays with the row id; a failed new
        // report is stored under type 3. No listener is called.
        YLog.d("anrLogUpload: "+msg);
        this.mContext = context;
        OkHttpHelper.getinstance().post(Constant.anrLogUploadURL(), msg, new BaseCallback<ResultBean>() {
            @Override
            public void onRequestBefore() {

            }

            @Override
            public void onFailure(Request request, Exception e) {
                e.printStackTrace();
                if(type == -1){
                    crashDbHlper.openWriteLink();
                    crashDbHlper.insertFailedInfo(3,msg);
                }
            }

            @Override
            public void onSuccess(Response response, ResultBean resultBean) {
                try {
                    if(resultBean != null &&  resultBean.getCode() == 0 && resultBean.getMessage() != null){
                        if(type != -1){
                            crashDbHlper.deleteFailedInfoData(type);
                        }else {
                            resendFailedInfo();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Response response, int errorCode, Exception e) {
                e.printStackTrace();
            }
        });
    }
        /**
         * 激活接口
         */
    public void activeUpload(Context context, String msg, int type, CrashSdkListener crashSdkListener) {
        // Same flow as errorUpload with three differences: an empty or missing "args" is set to ""
        // before signing, any exception aborts the send, and a null listener is allowed. A failed
        // new report is stored under type 0.
        YLog.d("activeUpload: "+msg);
        Map<String, Object> result = new HashMap<>();
        Gson gson = new Gson();
        String sign = "";
        try {
            JSONObject jsonObject = new JSONObject(msg);
            this.mContext = context;
            if(type == -1) {
                updateGameInfo(context, msg);
                result = gson.fromJson(msg,result.getClass());
                result.putAll(publicMap);
            }else{
                result = gson.fromJson(msg,result.getClass());
            }
            long timestamp = jsonObject.optLong("timestamp");
            String signKey = CrashUtil.timestampFormat(timestamp == 0 ? System.currentTimeMillis() : timestamp);
            // Adding "args" before the sign keeps it covered by the signature.
            if(TextUtils.isEmpty(jsonObject.optString("args"))){
                result.put("args","");
            }
            result.put("timestamp",signKey);
            sign = MD5Tool.calcMD5(JsonParamsUtils.formatUrlMap(result,false).getBytes());
            result.put("sign",sign);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        String jsonBean = gson.toJson(result);
        OkHttpHelper.getinstance().post(Constant.activeUploadURL(), jsonBean, new BaseCallback<ResultBean>() {
            @Override
            public void onRequestBefore() {

            }

            @Override
            public void onFailure(Request request, Exception e) {
                if(type == -1){
                    crashDbHlper.openWriteLink();
                    crashDbHlper.insertFailedInfo(0,jsonBean);
                }
            }

            @Override
            public void onSuccess(Response response, ResultBean resultBean) {
                try {
                    if(resultBean != null &&  resultBean.getCode() == 0 && resultBean.getMessage() != null){
                        if(crashSdkListener != null)
                            crashSdkListener.callback(resultBean.getCode(),resultBean.getMessage());
                        if(type != -1){
                            crashDbHlper.deleteFailedInfoData(type);
                        }else {
                            resendFailedInfo();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(Response response, int errorCode, Exception e) {

            }
        });
    }

    /**
     * 功能上报
     */
    public void functionUpload(Context context, String msg, int type, CrashSdkListener crashSdkListener) {
        // Same flow as errorUpload, but any exception during parsing aborts the send, a null
        // listener is allowed, and a failed new report is stored under type 1.
        YLog.d("functionUpload: "+msg);
        Map<String, Object> result = new HashMap<>();
        Gson gson = new Gson();
        String sign = "";
        try {
            JSONObject jsonObject = new JSONObject(msg);
            this.mContext = context;
            if(type == -1) {
                updateGameInfo(context, msg);
                result = gson.fromJson(msg,result.getClass());
                result.putAll(publicMap);
            }else{
                result = gson.fromJson(msg,result.getClass());
            }
            long timestamp = jsonObject.optLong("timestamp");
            String signKey = CrashUtil.timestampFormat(timestamp == 0 ? System.currentTimeMillis() : timestamp);
            result.put("timestamp",signKey);
            sign = MD5Tool.calcMD5(JsonParamsUtils.formatUrlMap(result,false).getBytes());
            result.put("sign",sign);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        String jsonBean = gson.toJson(result);
        OkHttpHelper.getinstance().post(Constant.functionUploadURL(), jsonBean, new BaseCallback<ResultBean>() {
            @Override
            public void onRequestBefore() {

            }

            @Override
            public void onFailure(Request request, Exception e) {
                if(type == -1){
                    crashDbHlper.openWriteLink();
                    crashDbHlper.insertFailedInfo(1,jsonBean);
                }
            }

            @Override
            public void onSuccess(Response response, ResultBean resultBean) {
                try {
                    if(resultBean != null &&  resultBean.getCode() == 0 && resultBean.getMessage() != null){
                        if(crashSdkListener != null)
                            crashSdkListener.callback(resultBean.getCode(),resultBean.getMessage());
                        if(type != -1){
                            crashDbHlper.deleteFailedInfoData(type);
                        }else {
                            resendFailedInfo();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Response response, int errorCode, Exception e) {

            }
        });
    }


    /**
     * Sends the file as a multipart upload with five form fields and a sign over them; the reply
     * is only logged, and a failure is neither stored nor retried.
     */
    public void uploadFraming(Context context,String filePath, String roleId, String stageUid, String sceneCnt, String time, String gameId) {
        this.mContext = context;
        File file = new File(filePath);
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("roleId",roleId);
        paramsMap.put("stageUid",stageUid);
        paramsMap.put("sceneCnt",sceneCnt);
        paramsMap.put("time",time);
        paramsMap.put("gameId",gameId);
        // The sign is taken over the five fields before "sign" is added to paramsMap.
        paramsMap.put("sign", MD5Tool.calcMD5(JsonParamsUtils.formatUrlMap(paramsMap,false).getBytes()));
        OkHttpHelper.getinstance().sendFile(Constant.uploadFramingURL(), file,paramsMap, new BaseCallback<ResultBean>() {
            @Override
            public void onRequestBefore() {

            }

            @Override
            public void onFailure(Request request, Exception e) {
                e.printStackTrace();
            }

            @Override
            public void onSuccess(Response response, ResultBean resultBean) {
                try {
                    Log.i(TAG, "uploadFraming: "+resultBean);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Response response, int errorCode, Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * 查找文件，并上传
     */
    public void crashLogUpload(Context context) {
        // Returns without effect until initBreakpad has set externalReportPath.
        this.mContext = context;
        if(externalReportPath != null){
            File[] fileList = SystemUtil.getFile(externalReportPath.getAbsolutePath());
            if(fileList != null && fileList.length > 0){
                Map<String, Object> paramsMap = new HashMap<>();
                Map<String, Object> cellItems = initFileParams(context);
                // Finds the most recently modified dump; the strict > keeps the earlier file on a
                // tie. Example: a modified at 100 and b at 200 gives b.
                Long maxFileLastModified = 0L;
                File maxFileLastModifyFile = null;
                for(File file : fileList){
                    if(file.lastModified() > maxFileLastModified){
                        maxFileLastModified = file.lastModified();
                        maxFileLastModifyFile = file;
                    }
                }
                crashDbHlper.openWriteLink();
                // The persisted report fields are stored in the database under the newest file's
                // name only; uploadFile later reads them back by file name.
                if(cellItems.size() > 0) {
                    crashDbHlper.insertData(cellItems, maxFileLastModifyFile.getName());
                }
                // The retry chain for this list starts at the first file.
                counter = 0;
                uploadFile(context,fileList);
            }
        }
    }

    /**
     * 遍历文件列表，并上传文件
     * @param context
     * @param fileList
     */
    private void uploadFile(final Context context, final File[] fileList) {
        // Uploads the file at counter; the next file is sent only from this request's callbacks,
        // so uploads never overlap within one chain.
        crashDbHlper.openReadLink();
        Map<String, Object> queryItems = new HashMap<>();
        // counter is shared across the whole callback chain: crashLogUpload resets it and each
        // callback advances it. Once it reaches the end of the list, a later call returns at once.
        if(counter >= fileList.length) return;
        // Form fields come from the database row stored under this file's name, plus "from", the
        // current millisecond timestamp, the file's modification time as "time", and the sign.
        queryItems = crashDbHlper.queryData(fileList[counter].getName());
        Long timestamp = System.currentTimeMillis();
        String time = SystemUtil.long2Str(fileList[counter].lastModified());
        queryItems.put("from","c#");
        queryItems.put("timestamp",timestamp);
        queryItems.put("time",time);
        queryItems.put("sign",MD5Tool.calcMD5(JsonParamsUtils.formatUrlMap(queryItems,false).getBytes()));
        OkHttpHelper.getinstance().sendFile(Constant.crashLogURL(), fileList[counter],queryItems, new BaseCallback<ResultBean>() {
            @Override
            public void onRequestBefore() {

            }

            @Override
            public void onFailure(Request request, Exception e) {
                e.printStackTrace();
                //失败重发3次,若3次发送都失败，结束
                if(already_upload <= 2){
                    already_upload++;
                    uploadFile(context,fileList);
                }else{
                    already_upload = 0;
                    counter++;
                    // After the last file, the database link is closed instead of sending again.
                    if(counter < fileList.length){
                        uploadFile(context,fileList);
                    }else
                        crashDbHlper.closeLink();
                }
            }

            @Override
            public void onSuccess(Response response, ResultBean resultBean) {
                try {
                    // On an accepted upload the database row and the dump file itself are deleted,
                    // so the next crashLogUpload does not send that file again.
                    if(resultBean != null &&  resultBean.getCode() == 0 && resultBean.getMessage() != null){
                        //发送成功，删除记录，删除文件，继续发送下个文件
                        crashDbHlper.deleteData(fileList[counter].getName());
                        fileList[counter].delete();
                        already_upload = 0;
                        counter++;
                        if(counter < fileList.length){
                            uploadFile(context,fileList);
                        }else
                            crashDbHlper.closeLink();
                    }else{
                        //失败重发3次,若3次发送都失败，结束
                        if(already_upload <= 2){
                            already_upload++;
                            uploadFile(context,fileList);
                        }else{
                            already_upload = 0;
                            counter++;
                            if(counter < fileList.length){
                                uploadFile(context,fileList);
                            }else
                                crashDbHlper.closeLink();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Response response, int errorCode, Exception e) {
                // An error response is retried and advanced like a failed request.
                YLog.e("uploadFile: onError"+response.toString());
                onFailure(response.request(), e);
            }
        });
    }

    /**
     * 获取文件参数
     * @return
     */
    private Map<String,Object> initFileParams(Context context){
        // Reads one persisted value per declared BasicParameter field, using the field name as the
        // preference key; the four memory and timestamp fields default to 0L and all others to "".
        Map<String,Object> fileParams = new HashMap<>();
        Field[] fields = BasicParameter.class.getDeclaredFields();
        for (Field field : fields) {
            field.setAccessible(true);
            String name = field.getName();
            //内存和时间戳字段按long读取，其余按字符串读取
            if(name.equals("luaMem") || name.equals("monoMem") || name.equals("unityMem") || name.equals("timestamp"))
                fileParams.put(name, SharePreferenceUtil.getLong(context,name,0L));
            else
                fileParams.put(name, SharePreferenceUtil.getString(context,name,""));
        }
        YLog.e("initFileParams: "+fileParams.toString());
        return fileParams;
    }

    /**
     * Exposes the same pool that replays stored failures.
     */
    public ExecutorService getExecutorService(){
        return executorService;
    }

    /**
     * resendFailedInfo: 发送完成后通知数据库重新查询数据
     */
    public synchronized void resendFailedInfo() {
        // newFixedThreadPool returns a ThreadPoolExecutor, so this check passes. getQueue() counts
        // only waiting tasks, not running ones: with 2 tasks queued nothing happens, and with all
        // tasks started or done every stored row is read and queued again.
        if (executorService instanceof ThreadPoolExecutor) {
            int active = ((ThreadPoolExecutor) executorService).getQueue().size();
            if( active <= 0){
                uploadFailedInfoData();
            }
        }
    }

    /**
     * Ignores a null parameter object or uid. The first uid seen is saved; a later, different uid
     * gets a new batchNo in publicData and is saved in its place. Example: saved "u1", incoming
     * "u2" gives a new UUID batch; incoming "u1" changes nothing.
     */
    private void updateBatchNo(Context context,BasicParameter basicParameter,Map<String, Object> publicData) {
        if(basicParameter != null && basicParameter.getUid() != null){
            String uid = SharePreferenceUtil.getString(context,"uid","");
            if(TextUtils.isEmpty(uid)){
                SharePreferenceUtil.putString(context,"uid",basicParameter.getUid());
            }else {
                if(!basicParameter.getUid().equals(uid)){
                    batchNo = UUID.randomUUID().toString();
                    publicData.put("batchNo",batchNo);
                    SharePreferenceUtil.putString(context,"uid",basicParameter.getUid());
                }
            }
        }
    }

}
