/*
 * Maps EcgHistoryData objects to rows of the ECG_HISTORY_DATA table for greenDAO, and back. The
 * table has no primary key, so the key type is Void and every key method returns null or false.
 * Rows are told apart only by a unique index on TIME and ADDRESS. Writes go through bindValues,
 * which fills the 13 columns of a prepared statement. Reads go through readEntity, which either
 * builds a new entity or fills an existing one. Column order is shared by Properties, createTable,
 * bindValues and readEntity, so all four must change together.
 */
package com.zallelin.test2025.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.zallelin.test2025.model.EcgHistoryData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class EcgHistoryDataDao extends AbstractDao<EcgHistoryData, Void> {

    public static final String TABLENAME = "ECG_HISTORY_DATA";

    /**
     * Properties of entity EcgHistoryData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal, which matches the 0-based cursor offset in
         * readEntity. Bind indices are that ordinal plus one, for example Hrv is ordinal 2 and
         * bind index 3.
         */
        public final static Property UserId = new Property(0, String.class, "userId", false, "USER_ID");
        public final static Property Time = new Property(1, String.class, "time", false, "TIME");
        public final static Property Hrv = new Property(2, int.class, "hrv", false, "HRV");
        public final static Property Pressure = new Property(3, int.class, "pressure", false, "PRESSURE");
        public final static Property HighBloodPressure = new Property(4, int.class, "highBloodPressure", false, "HIGH_BLOOD_PRESSURE");
        public final static Property LowBloodPressure = new Property(5, int.class, "lowBloodPressure", false, "LOW_BLOOD_PRESSURE");
        public final static Property HeartRate = new Property(6, int.class, "heartRate", false, "HEART_RATE");
        public final static Property BloodValue = new Property(7, int.class, "bloodValue", false, "BLOOD_VALUE");
        public final static Property BreathValue = new Property(8, int.class, "breathValue", false, "BREATH_VALUE");
        public final static Property MoodValue = new Property(9, int.class, "moodValue", false, "MOOD_VALUE");
        public final static Property FileName = new Property(10, long.class, "fileName", false, "FILE_NAME");
        public final static Property Address = new Property(11, String.class, "address", false, "ADDRESS");
        public final static Property ArrayECGData = new Property(12, String.class, "arrayECGData", false, "ARRAY_ECGDATA");
    }


    public EcgHistoryDataDao(DaoConfig config) {
        super(config);
    }

    public EcgHistoryDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        // The same prefix is reused for the index, so ifNotExists also guards index creation.
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Text columns may be NULL. Every int and long field is NOT NULL because the entity stores
        // them as primitives.
        db.execSQL("CREATE TABLE " + constraint + "\"ECG_HISTORY_DATA\" (" + //
                "\"USER_ID\" TEXT," + // 0: userId
                "\"TIME\" TEXT," + // 1: time
                "\"HRV\" INTEGER NOT NULL ," + // 2: hrv
                "\"PRESSURE\" INTEGER NOT NULL ," + // 3: pressure
                "\"HIGH_BLOOD_PRESSURE\" INTEGER NOT NULL ," + // 4: highBloodPressure
                "\"LOW_BLOOD_PRESSURE\" INTEGER NOT NULL ," + // 5: lowBloodPressure
                "\"HEART_RATE\" INTEGER NOT NULL ," + // 6: heartRate
                "\"BLOOD_VALUE\" INTEGER NOT NULL ," + // 7: bloodValue
                "\"BREATH_VALUE\" INTEGER NOT NULL ," + // 8: breathValue
                "\"MOOD_VALUE\" INTEGER NOT NULL ," + // 9: moodValue
                "\"FILE_NAME\" INTEGER NOT NULL ," + // 10: fileName
                "\"ADDRESS\" TEXT," + // 11: address
                "\"ARRAY_ECGDATA\" TEXT);"); // 12: arrayECGData
        // 创建独特的索引 "IDX_" +TABLENAME+ "_"+"TIME"+ "_DESC_" + "ADDRESS_DESC";
        db.execSQL("CREATE UNIQUE INDEX " + constraint + "IDX_" + TABLENAME + "_" + "TIME" + "_DESC_" + "ADDRESS_DESC" + " ON \"" + TABLENAME + "\" (" + "\"TIME\" DESC,\"ADDRESS\" DESC" + ");");
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ECG_HISTORY_DATA\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, EcgHistoryData entity) {
        // The statement is reused across entities, so clearing first makes a null field bind as
        // NULL instead of keeping the previous entity's value.
        stmt.clearBindings();

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(1, userId);
        }

        String time = entity.getTime();
        if (time != null) {
            stmt.bindString(2, time);
        }
        // These primitives are always bound. The string fields above and below are bound only when
        // non-null.
        stmt.bindLong(3, entity.getHrv());
        stmt.bindLong(4, entity.getPressure());
        stmt.bindLong(5, entity.getHighBloodPressure());
        stmt.bindLong(6, entity.getLowBloodPressure());
        stmt.bindLong(7, entity.getHeartRate());
        stmt.bindLong(8, entity.getBloodValue());
        stmt.bindLong(9, entity.getBreathValue());
        stmt.bindLong(10, entity.getMoodValue());
        stmt.bindLong(11, entity.getFileName());

        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(12, address);
        }

        String arrayECGData = entity.getArrayECGData();
        if (arrayECGData != null) {
            stmt.bindString(13, arrayECGData);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, EcgHistoryData entity) {
        // Same mapping as the DatabaseStatement overload above; the two must stay identical.
        stmt.clearBindings();

        String userId = entity.getUserId();
        if (userId != null) {
            stmt.bindString(1, userId);
        }

        String time = entity.getTime();
        if (time != null) {
            stmt.bindString(2, time);
        }
        stmt.bindLong(3, entity.getHrv());
        stmt.bindLong(4, entity.getPressure());
        stmt.bindLong(5, entity.getHighBloodPressure());
        stmt.bindLong(6, entity.getLowBloodPressure());
        stmt.bindLong(7, entity.getHeartRate());
        stmt.bindLong(8, entity.getBloodValue());
        stmt.bindLong(9, entity.getBreathValue());
        stmt.bindLong(10, entity.getMoodValue());
        stmt.bindLong(11, entity.getFileName());

        String address = entity.getAddress();
        if (address != null) {
            stmt.bindString(12, address);
        }

        String arrayECGData = entity.getArrayECGData();
        if (arrayECGData != null) {
            stmt.bindString(13, arrayECGData);
        }
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        // The table has no key column, so there is nothing to read.
        return null;
    }

    @Override
    public EcgHistoryData readEntity(Cursor cursor, int offset) {
        // Columns are read at offset plus ordinal, so this works when the entity's columns start
        // partway through a joined cursor, for example offset 5 reads userId from column 5.
        EcgHistoryData entity = new EcgHistoryData( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // userId
                cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // time
                cursor.getInt(offset + 2), // hrv
                cursor.getInt(offset + 3), // pressure
                cursor.getInt(offset + 4), // highBloodPressure
                cursor.getInt(offset + 5), // lowBloodPressure
                cursor.getInt(offset + 6), // heartRate
                cursor.getInt(offset + 7), // bloodValue
                cursor.getInt(offset + 8), // breathValue
                cursor.getInt(offset + 9), // moodValue
                cursor.getLong(offset + 10), // fileName
                cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // address
                cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // arrayECGData
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, EcgHistoryData entity, int offset) {
        // Fills an existing instance in place, with the same column layout and null handling as
        // the constructor path above.
        entity.setUserId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setTime(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setHrv(cursor.getInt(offset + 2));
        entity.setPressure(cursor.getInt(offset + 3));
        entity.setHighBloodPressure(cursor.getInt(offset + 4));
        entity.setLowBloodPressure(cursor.getInt(offset + 5));
        entity.setHeartRate(cursor.getInt(offset + 6));
        entity.setBloodValue(cursor.getInt(offset + 7));
        entity.setBreathValue(cursor.getInt(offset + 8));
        entity.setMoodValue(cursor.getInt(offset + 9));
        entity.setFileName(cursor.getLong(offset + 10));
        entity.setAddress(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setArrayECGData(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
    }

    @Override
    protected final Void updateKeyAfterInsert(EcgHistoryData entity, long rowId) {
        // Unknown key is not a long
        return null;
    }

    @Override
    public Void getKey(EcgHistoryData entity) {
        return null;
    }

    @Override
    public boolean hasKey(EcgHistoryData entity) {
        // No entity ever reports a key, because identity rests only on the unique index.
        return false;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

}
