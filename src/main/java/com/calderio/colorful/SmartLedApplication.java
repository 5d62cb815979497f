/*
 * Stores the application context and a DBDao built from it in static fields when the process
 * starts, so any class can reach them through the static getters; on termination the DAO is
 * cleared and released.
 */
package com.calderio.colorful;

import android.app.Application;
import android.content.Context;

import com.calderio.colorful.database.DBDao;

public class SmartLedApplication extends Application {
    private static Context context;
    private static DBDao dbDao;

    public static Context getContextObject() {
        return context;
    }

    public static DBDao getDbDao() {
        return dbDao;
    }

    @Override
    public void onCreate() {
        context = getApplicationContext();
        dbDao = DBDao.getInstance(context);
    }

    @Override
    public void onTerminate() {
        dbDao.clear();
        dbDao = null;
        super.onTerminate();
    }
}
