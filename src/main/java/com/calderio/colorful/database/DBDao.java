/*
 * A single process-wide instance owns the SQLite database behind the quick-control table,
 * control_device, whose rows map to ControlBean. getInstance creates the instance on first use.
 * The data methods are synchronized on the instance, so calls from different threads run one after
 * another; clear locks on the class instead. toContentValues leaves out the id, so insert lets the
 * AUTOINCREMENT column assign it and update never changes it.
 */
package com.calderio.colorful.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calderio.colorful.beans.ControlBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 快捷控制表的数据库访问 单例
 */
public class DBDao {

    private static final String DB_NAME = "smart_led.db";
    private static final int DB_VERSION = 1;

    private static final String TABLE_CONTROL_DEVICE = "control_device";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_ADDRESS = "address";
    private static final String COLUMN_DEVICE_NAME = "device_name";
    private static final String COLUMN_GROUP_ID = "group_id";
    private static final String COLUMN_GROUP_NAME = "group_name";
    private static final String COLUMN_ID_WORD = "id_word";

    /**
     * Reset to null by clear, so the next getInstance builds a new helper.
     */
    private static DBDao dbDao;

    private final DBHelper dbHelper;

    private DBDao(Context context) {
        // The helper keeps the context from the first getInstance call; contexts passed to later
        // calls are ignored while the instance exists.
        dbHelper = new DBHelper(context);
    }

    public static DBDao getInstance(Context context) {
        if (dbDao == null) {
            synchronized (DBDao.class) {
                if (dbDao == null) {
                    dbDao = new DBDao(context);
                }
            }
        }
        return dbDao;
    }

    /**
     * All rows ordered by idWord ascending, or null when the table is empty.
     */
    public synchronized List<ControlBean> GetAllControlDevices() {
        // The list is created only when the first row arrives.
        List<ControlBean> controlBeanList = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(TABLE_CONTROL_DEVICE, null, null, null, null, null, COLUMN_ID_WORD + " ASC");
        try {
            while (cursor.moveToNext()) {
                if (controlBeanList == null) {
                    controlBeanList = new ArrayList<>();
                }
                ControlBean controlBean = new ControlBean(
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ADDRESS)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DEVICE_NAME)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_GROUP_ID)),
                        cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_GROUP_NAME)),
                        cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID_WORD)));
                // The row id is set separately because the constructor does not take it.
                controlBean.setId(cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_ID)));
                controlBeanList.add(controlBean);
            }
        } finally {
            // The finally block closes the cursor even when getColumnIndexOrThrow throws
            // IllegalArgumentException for a missing column.
            cursor.close();
        }
        return controlBeanList;
    }

    /**
     * Returns the id of the new row.
     */
    public synchronized int InsertControlDevice(ControlBean controlBean) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 when the row cannot be inserted.
        return (int) db.insert(TABLE_CONTROL_DEVICE, null, toContentValues(controlBean));
    }

    public synchronized void UpdateControlDeviceById(ControlBean controlBean) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // Rows are matched by getId. A bean whose id was never set stays 0, which matches no row
        // because AUTOINCREMENT ids start at 1.
        db.update(TABLE_CONTROL_DEVICE, toContentValues(controlBean), COLUMN_ID + " = ?",
                new String[]{String.valueOf(controlBean.getId())});
    }

    public synchronized void DeleteControlDeviceById(int id) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete(TABLE_CONTROL_DEVICE, COLUMN_ID + " = ?", new String[]{String.valueOf(id)});
    }

    public synchronized void ClearAllData() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // A null where clause deletes every row. SQLite's AUTOINCREMENT counter is not reset, so
        // later inserts continue after the highest id used.
        db.delete(TABLE_CONTROL_DEVICE, null, null);
    }

    /**
     * Closes the database and drops the instance; the next getInstance opens it again.
     */
    public void clear() {
        synchronized (DBDao.class) {
            dbHelper.close();
            dbDao = null;
        }
    }

    /**
     * id is not put, so neither insert nor update writes the id column.
     */
    private ContentValues toContentValues(ControlBean controlBean) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_ADDRESS, controlBean.getAddress());
        values.put(COLUMN_DEVICE_NAME, controlBean.getDeviceName());
        values.put(COLUMN_GROUP_ID, controlBean.getGroupId());
        values.put(COLUMN_GROUP_NAME, controlBean.getGroupName());
        values.put(COLUMN_ID_WORD, controlBean.getIdWord());
        return values;
    }

    private static class DBHelper extends SQLiteOpenHelper {

        DBHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_CONTROL_DEVICE + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_ADDRESS + " TEXT, "
                    + COLUMN_DEVICE_NAME + " TEXT, "
                    + COLUMN_GROUP_ID + " INTEGER, "
                    + COLUMN_GROUP_NAME + " TEXT, "
                    + COLUMN_ID_WORD + " INTEGER)");
        }

        /**
         * With DB_VERSION at 1 this is not called; raising the version would run it, and it
         * changes nothing.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
