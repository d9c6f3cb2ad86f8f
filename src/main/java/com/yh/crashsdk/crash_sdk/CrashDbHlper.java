/*
 * Persists crash reports and failed-upload records in a SQLite database through one shared helper.
 * Callers first open a connection with openWriteLink or openReadLink, which caches it in mDB;
 * every insert, query and delete runs on mDB, and closeLink ends the cycle. Crash rows are keyed
 * by their log file path, so insertData, queryData and deleteData find a report by that path.
 * Failed records are read for the current Constant.gameId and capped by evicting the lowest _id
 * before an insert.
 */
package com.yh.crashsdk.crash_sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.yh.crashsdk.bean.FailedInfoBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * crash数据持久化类
 * <p/>
 */
public class CrashDbHlper extends SQLiteOpenHelper {
    private final String TABLE_NAME = "crashInfo";
    private final String FAILED_TABLE_NAME = "failedInfo";
    private static CrashDbHlper dbHlper;
    private SQLiteDatabase mDB = null;
    private String TAG = "CrashSdk";
    /**
     * Once queryFailInfo returns this many rows, insertFailedInfo deletes the row with the lowest
     * _id before inserting.
     */
    private final int MAX_COUNT = 200;

    private CrashDbHlper(Context context) {
        // onCreate runs only when crash.db does not yet exist; onUpgrade makes no changes at any
        // version.
        super(context, "crash.db", null, 3);
    }

    /**
     * Lazily creates the single helper; the context from the first call is kept and contexts
     * passed later are ignored.
     */
    public static CrashDbHlper getInstance(Context context) {
        if (dbHlper == null) {
            dbHlper = new CrashDbHlper(context);
        }
        return dbHlper;
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS crashInfo;");
        // queryData reads columns by position, so the order here is fixed: _id is index 0, gameId
        // 1 through batchNo 33, and filename 34 is never read back into the map.
        db.execSQL("CREATE TABLE IF NOT EXISTS crashInfo(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "gameId VARCHAR,project VARCHAR,platform VARCHAR,identifier VARCHAR,version VARCHAR,clientVersion VARCHAR,"
                + "channelId VARCHAR,subChannelId VARCHAR,cpuCore VARCHAR,cpuType VARCHAR,memSize VARCHAR,macAddr VARCHAR,brand VARCHAR,model VARCHAR,os VARCHAR,"
                + "logLevel VARCHAR,reportType VARCHAR,time VARCHAR,"
                + "luaMem LONG,monoMem LONG,unityMem LONG,"
                + "uid VARCHAR,ulv VARCHAR,uname VARCHAR,serverName VARCHAR,serverIp VARCHAR,wifi VARCHAR,"
                + "isFight VARCHAR,dungeonId VARCHAR,teamMode VARCHAR,mapName VARCHAR,timestamp LONG,batchNo VARCHAR,"
                + "filename VARCHAR);");

        // queryFailInfo reads these by index: _id 0, gameId 1, type 2, info 3.
        db.execSQL("CREATE TABLE IF NOT EXISTS failedInfo(_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "gameId VARCHAR,"
                + "type INTEGER,"
                + "info VARCHAR"
                + ");");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * 打开读数据链接
     */
    public SQLiteDatabase openReadLink() {
        // Both link methods share mDB, so while it stays open whichever method opened it decides
        // the handle the other one returns.
        if (mDB == null || !mDB.isOpen()) {
            mDB = dbHlper.getReadableDatabase();
        }
        return mDB;
    }

    /**
     * 打开写数据链接
     */
    public SQLiteDatabase openWriteLink() {
        if (mDB == null || !mDB.isOpen()) {
            mDB = dbHlper.getWritableDatabase();
        }
        return mDB;
    }


    /**
     * 关闭连接
     */
    public void closeLink() {
        if (mDB == null || !mDB.isOpen())
            return;
        mDB.close();
        // Clearing the field lets the next open call fetch a fresh handle instead of returning a
        // closed one.
        mDB = null;
    }


    /**
     * 达成条件的添加到数据库，并记录文件名，用以删除是删除对应日志
     *
     * @param filepath 日志的路径
     */
    public long insertData(Map<String, Object> map, String filepath) {
        // An empty map inserts nothing and returns -1, the same value insert returns on failure.
        if (map.size() <= 0) {
            return -1;
        }

        ContentValues values = new ContentValues();
        Iterator<Entry<String, Object>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, Object> entry = it.next();
            // 注意以下key与value的对应
            if (entry.getKey().equals("luaMem")
                    || entry.getKey().equals("monoMem")
                    || entry.getKey().equals("unityMem")
                    || entry.getKey().equals("timestamp")) {
                // These four keys must hold Long values or the cast throws ClassCastException;
                // every other value is stored as its toString text, so a null there throws
                // NullPointerException.
                values.put(entry.getKey(), (Long) entry.getValue());
            } else {
                values.put(entry.getKey(), entry.getValue().toString());
            }
        }
        // Put after the map entries, so it replaces any filename key in the map; this path is what
        // queryData and deleteData match on.
        values.put("filename", filepath);

        // mDB must already be open through openWriteLink. insert returns the new row id, or -1 on
        // error.
        return mDB.insert(TABLE_NAME, "", values);
    }

    /**
     * 存储失败记录，达到上限时先删除最早的一条
     *
     * @param type 类型
     * @param info 信息
     */
    public long insertFailedInfo(int type, String info) {
        if (TextUtils.isEmpty(info))
            return -1;
        // The count covers only the current gameId, but deleteFirstData removes the lowest _id in
        // the whole table. With one gameId, 200 stored rows drop to 199 and the insert brings them
        // back to 200.
        if (queryFailInfo().size() >= MAX_COUNT) {
            deleteFirstData(FAILED_TABLE_NAME);
        }
        ContentValues values = new ContentValues();
        // Tagging each row with the current gameId is what limits queryFailInfo to this game's
        // records.
        values.put("gameId", Constant.gameId);
        values.put("type", type);
        values.put("info", info);
        return mDB.insert(FAILED_TABLE_NAME, "", values);
    }

    /**
     * 查找Failed记录
     *
     * @return 当前gameId的失败记录列表
     */
    public List<FailedInfoBean> queryFailInfo() {
        // 查询当前gameId的所有失败记录
        String sql = " SELECT * FROM " + FAILED_TABLE_NAME + " WHERE gameId = ? ;";
        Cursor cursor = mDB.rawQuery(sql, new String[]{String.valueOf(Constant.gameId)});
        List<FailedInfoBean> list = new ArrayList<FailedInfoBean>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                FailedInfoBean failedInfoBean = new FailedInfoBean();
                failedInfoBean.setId(cursor.getInt(0));
                failedInfoBean.setGameId(cursor.getString(1));
                failedInfoBean.setType(cursor.getInt(2));
                failedInfoBean.setFailedInfo(cursor.getString(3));
                list.add(failedInfoBean);
            }
            cursor.close();
        }
        return list;
    }

    /**
     * 查找crash详情
     *
     * @param filepath 日志路径，唯一对应一条crash日志记录，包含错误的详细信息
     * @return 记录的键值对（Map）
     */
    public Map<String, Object> queryData(String filepath) {
        // 查询一条符合条件的crash记录的详细信息
        String sql = " SELECT * FROM " + TABLE_NAME + " WHERE filename = ? ;";
        Cursor cursor = mDB.rawQuery(sql, new String[]{String.valueOf(filepath)});

        Map<String, Object> map = new HashMap<String, Object>();

        // Only the first matching row is read. With no match the map comes back empty rather than
        // null, and filename is never included.
        if (cursor != null && cursor.moveToNext()) {
            map.put("gameId", cursor.getString(1));
            map.put("project", cursor.getString(2));
            map.put("platform", cursor.getString(3));
            map.put("identifier", cursor.getString(4));
            map.put("version", cursor.getString(5));
            map.put("clientVersion", cursor.getString(6));
            map.put("channelId", cursor.getString(7));
            map.put("subChannelId", cursor.getString(8));
            map.put("cpuCore", cursor.getString(9));
            map.put("cpuType", cursor.getString(10));
            map.put("memSize", cursor.getString(11));
            map.put("macAddr", cursor.getString(12));
            map.put("brand", cursor.getString(13));
            map.put("model", cursor.getString(14));
            map.put("os", cursor.getString(15));
            map.put("logLevel", cursor.getString(16));
            map.put("reportType", cursor.getString(17));
            map.put("time", cursor.getString(18));
            map.put("luaMem", cursor.getLong(19));
            map.put("monoMem", cursor.getLong(20));
            map.put("unityMem", cursor.getLong(21));
            map.put("uid", cursor.getString(22));
            map.put("ulv", cursor.getString(23));
            map.put("uname", cursor.getString(24));
            map.put("serverName", cursor.getString(25));
            map.put("serverIp", cursor.getString(26));
            map.put("wifi", cursor.getString(27));
            map.put("isFight", cursor.getString(28));
            map.put("dungeonId", cursor.getString(29));
            map.put("teamMode", cursor.getString(30));
            map.put("mapName", cursor.getString(31));
            map.put("timestamp", cursor.getLong(32));
            map.put("batchNo", cursor.getString(33));
        }
        if (cursor != null) {
            cursor.close();
        }


        return map;
    }



    /**
     * 根据条件删除数据库数据
     */
    public int deleteData(String filename) {
        // Returns how many rows were removed, 0 when no row has this filename.
        return mDB.delete(TABLE_NAME, "filename=?", new String[]{filename});
    }

    /**
     * 删除failedInfo表指定id数据
     */
    public int deleteFailedInfoData(int id) {
        // Returns how many rows were removed, 0 when no row has this id.
        return mDB.delete(FAILED_TABLE_NAME, "_id=?", new String[]{id + ""});
    }

    /**
     * 删除数据库数据上限时，从顶删除一行
     */
    public void deleteFirstData(String tableName) {
        // tableName is concatenated into the SQL, so it must be one of this class's table names.
        // The subquery picks the smallest _id, which under AUTOINCREMENT is the earliest inserted
        // row; on an empty table nothing is deleted.
        String sql = "DELETE FROM " + tableName + " WHERE _id = (SELECT _id FROM " + tableName + " ORDER BY _id ASC LIMIT 1)";
        mDB.execSQL(sql);
    }
}
