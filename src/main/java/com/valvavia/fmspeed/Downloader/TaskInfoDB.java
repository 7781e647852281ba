/*
 * A SQLiteOpenHelper that stores one row per TaskInfo in the TASK_INFOS table, keyed by ID, with
 * name, URL, path, total size, downloaded size and state. The constructor opens a writable
 * database into a static field that every query and write uses, so all instances share the most
 * recently opened handle. The public methods are synchronized, and SetTaskInfo chooses between
 * update and insert by first checking whether the id already has a row.
 */
package com.valvavia.fmspeed.Downloader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class TaskInfoDB extends SQLiteOpenHelper {
    private static SQLiteDatabase dbObj;
    public static String DB_NAME = "TASK_INFO_DB";
    private static String DB_TABLE_NAME = "TASK_INFOS";
    private static String DB_TABLE_ID = "ID";
    private static String DB_TABLE_TASKNAME = "NAME";
    private static String DB_TABLE_URL = "URL";
    private static String DB_TABLE_PATH = "PATH";
    private static String DB_TABLE_SIZE = "SIZE";
    private static String DB_TABLE_OFFSET = "CURSIZE";
    private static String DB_TABLE_STATE = "STATE";

    public TaskInfoDB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
        dbObj = this.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // ID has no key or unique constraint. One row per id is kept only by SetTaskInfo's
        // update-or-insert check.
        String sql = "create table if not exists " + DB_TABLE_NAME + "("
                + DB_TABLE_ID + " intger,"
                + DB_TABLE_TASKNAME + " varchar(50),"
                + DB_TABLE_URL + " varchar(200),"
                + DB_TABLE_PATH + " varchar(200),"
                + DB_TABLE_SIZE + " integer,"
                + DB_TABLE_OFFSET + " integer,"
                + DB_TABLE_STATE + " intger)";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards every stored record and recreates an empty table.
        String sql = "drop table if exists " + DB_TABLE_NAME;
        db.execSQL(sql);
        onCreate(db);
    }

    public synchronized void DeleteTaskInfo(int id) {
        // Deleting an id that has no row does nothing.
        if (has(id)) {
            dbObj.delete(DB_TABLE_NAME, DB_TABLE_ID + " = ?", new String[]{
                    String.valueOf(id)
            });
        }

    }

    public synchronized void SetTaskInfo(TaskInfo info) {
        ContentValues values = new ContentValues();
        values.put(DB_TABLE_ID, info.nID);
        values.put(DB_TABLE_TASKNAME, info.sName);
        values.put(DB_TABLE_URL, info.sURL);
        values.put(DB_TABLE_PATH, info.sPath);
        values.put(DB_TABLE_SIZE, info.lTotalSize);
        values.put(DB_TABLE_OFFSET, info.lCurrentSize);
        values.put(DB_TABLE_STATE, info.nState);
        // Updates when a row exists and inserts otherwise. For example, saving id 7 twice leaves
        // one row holding the second save's values.
        if (has(info.nID)) {
            dbObj.update(DB_TABLE_NAME, values, DB_TABLE_ID + " = ?", new String[]{
                    String.valueOf(info.nID)
            });
        } else {
            dbObj.insert(DB_TABLE_NAME, null, values);
        }
    }

    public synchronized TaskInfo GetTaskInfo(int id) {
        TaskInfo info = null;
        Cursor cursor = dbObj.query(DB_TABLE_NAME, null, " " + DB_TABLE_ID + " = ? ", new String[]{
                String.valueOf(id)
        }, null, null, null);
        // If several rows match, the last one read wins; if none match, the result is null.
        while (cursor.moveToNext()) {
            info = new TaskInfo();
            info.nID = cursor.getInt(cursor.getColumnIndex(DB_TABLE_ID));
            info.sName = cursor.getString(cursor.getColumnIndex(DB_TABLE_TASKNAME));
            info.sURL = cursor.getString(cursor.getColumnIndex(DB_TABLE_URL));
            info.sPath = cursor.getString(cursor.getColumnIndex(DB_TABLE_PATH));
            info.lTotalSize = cursor.getLong(cursor.getColumnIndex(DB_TABLE_SIZE));
            info.lCurrentSize = cursor.getLong(cursor.getColumnIndex(DB_TABLE_OFFSET));
            info.nState = cursor.getInt(cursor.getColumnIndex(DB_TABLE_STATE));
        }
        cursor.close();
        return info;
    }

    /**
     * Not synchronized itself; it is called only from the synchronized methods, which already hold
     * the lock.
     */
    private boolean has(int id) {
        boolean ret = false;
        Cursor cursor = dbObj.query(DB_TABLE_NAME, null, " " + DB_TABLE_ID + " = ? ", new String[]{
                String.valueOf(id)
        }, null, null, null);
        ret = cursor.moveToNext();
        cursor.close();
        return ret;
    }

    public synchronized List<Integer> getTaskList() {
        List<Integer> list = new ArrayList<>();
        // Returns every stored id in the order SQLite yields them, without sorting.
        Cursor cursor = dbObj.query(DB_TABLE_NAME, new String[]{DB_TABLE_ID}, null, null, null, null, null);
        while (cursor != null && cursor.moveToNext()) {
            list.add(cursor.getInt(0));
        }
        cursor.close();
        return list;
    }

}
