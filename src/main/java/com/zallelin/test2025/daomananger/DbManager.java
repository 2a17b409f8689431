/*
 * Opens the local database file through greenDAO's DatabaseOpenHelper, creating the ECG history
 * table when the file is first created, and keeps a single DaoSession in a static field;
 * getDaoSession returns null until init has run.
 */
package com.zallelin.test2025.daomananger;

import android.content.Context;

import com.zallelin.test2025.dao.DaoSession;
import com.zallelin.test2025.dao.EcgHistoryDataDao;

import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;

/** Opens the app's local database through greenDAO and hands out its session. */
public final class DbManager {
    private static final String DB_NAME = "quavinor.db";
    private static final int DB_VERSION = 1;
    private static DaoSession daoSession;

    private DbManager() {}

    public static void init(Context c) {
        DatabaseOpenHelper helper = new DatabaseOpenHelper(c.getApplicationContext(), DB_NAME, DB_VERSION) {
            @Override public void onCreate(Database db) { EcgHistoryDataDao.createTable(db, false); }
        };
        daoSession = new DaoSession(helper.getWritableDb());
    }

    public static DaoSession getDaoSession() { return daoSession; }
}
