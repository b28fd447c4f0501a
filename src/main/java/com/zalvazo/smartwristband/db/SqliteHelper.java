/*
 * Owns one SQLite database of sport and sleep records, kept in a directory from
 * AppUtils.getAppConfigFilePath, and provides inserts, per-day and range queries, aggregates and
 * upload-flag updates on it. The first getInstance call opens or creates the file, creates both
 * tables and brings the schema version up to SQLITE_VERSION. Most queries filter by the user id
 * read from AppServerManager at call time. Times are stored as text in timeFormat, so a LIKE
 * prefix selects a day or an hour and text ordering follows time order. Methods that return a
 * Cursor return null when sqliteDb is null, and closing the cursors is left to the caller.
 */
package com.zalvazo.smartwristband.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.zalvazo.smartwristband.mobile.AppApplication;
import com.zalvazo.smartwristband.mobile.SleepReviewContentFragment;
import com.zalvazo.smartwristband.mobile.common.AppUtils;
import com.zalvazo.smartwristband.mobile.dataserver.AppServerManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SqliteHelper {
    //inner variable
    private Context mContext;
    private String mDbPath;
    private static final String TAG = "SqliteHelper";
    /**
     * Created by the first getInstance call; peekInstance returns it without creating it, so it
     * may be null there.
     */
    private static SqliteHelper mInstance = null;
    private SQLiteDatabase sqliteDb;
    /**
     * Formats times after conversion from seconds to milliseconds, using the default time zone;
     * its zero-padded fixed-width fields make text order equal time order, which ORDER BY time and
     * BETWEEN depend on.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private AppServerManager appServerManager = null;
    
    //inner variable const
    private static final String DB_NAME = "ZalvaZoUserDb.db";
    /**
     * Version written to the database file; checkSqlite upgrades any file that reports a lower
     * version.
     */
    private static final int SQLITE_VERSION = 1;
    public static final String TABLE_SPORT_NAME = "sports";
    public static final String SPORT_KEY_NAME = "_id";
    public static final String SPORT_UID = "uid";
    public static final String SPORT_DISTANCE = "distance";
    public static final String SPORT_CALORIC = "caloric";
    public static final String SPORT_STEP = "step";
    public static final String SPORT_LAST_TIME = "lastTime";
    public static final String SPORT_MODE = "sportMode";
    public static final String SPORT_TIME = "time";
    public static final String SPORT_UPLOAD_FLAG = "upload";
    public static final String SPORT_ACTURE_MODE = "sportActureMode";
    public static final String TABLE_SLEEP_NAME = "sleeps";
    public static final String SLEEP_KEY_NAME = "_id";
    public static final String SLEEP_UID = "uid";
    public static final String SLEEP_TURN = "turn";
    public static final String SLEEP_TIME = "time";
    public static final String SLEEP_MODE = "sleepMode";
    public static final String SLEEP_CALORIC = "caloric";
    public static final String SLEEP_UPLOAD_FLAG = "upload";
    
    /**
     * distance and caloric are declared INTEGER but are inserted from floats; under SQLite INTEGER
     * affinity a value like 1.5 stays a REAL while 2.0 is stored as 2. upload defaults to 0, so
     * every new row starts out pending for UploadService.
     */
    private static final String CREATE_SPORT_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_SPORT_NAME +
            " (" + SPORT_KEY_NAME + " INTEGER PRIMARY KEY," +
            SPORT_UID + " INTEGER," + SPORT_DISTANCE + " INTEGER," + SPORT_CALORIC + " INTEGER," +
            SPORT_STEP + " INTEGER," +
            SPORT_MODE + " INTEGER," +
            SPORT_UPLOAD_FLAG + " INTEGER DEFAULT 0," +
            SPORT_TIME + " TEXT)";

    private static final String CREATE_SLEEP_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE_SLEEP_NAME +
            " (" + SLEEP_KEY_NAME + " INTEGER PRIMARY KEY," +
            SLEEP_UID + " INTEGER," + 
            SLEEP_TURN + " INTEGER," + SLEEP_CALORIC + " INTEGER," + 
            SLEEP_MODE + " INTEGER," + 
            SLEEP_UPLOAD_FLAG + " INTEGER DEFAULT 0," + 
            SLEEP_TIME + " TEXT)";
    
    private SqliteHelper(Context context) {
        mContext = context;
        // mDbPath must be set before createOrOpenDb, which builds both the directory and the file
        // path from it.
        mDbPath = AppUtils.getAppConfigFilePath(context, "ZalvaZoDb");
        createOrOpenDb();
        // The application context is cast to AppApplication, so the context passed in must belong
        // to that application class.
        appServerManager = AppServerManager.getInstance((AppApplication)context.getApplicationContext());
    }

    /**
     * Returns the instance only if getInstance has already run, otherwise null; it never opens the
     * database.
     */
    public static SqliteHelper peekInstance() {
        return mInstance;
    }
    
    public static SqliteHelper getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SqliteHelper(context);
        }
        return mInstance;
    }

    private void createOrOpenDb() {
        // The directory chain is created first so that the database file can be created inside it.
        File temp = new File(mDbPath);
        if (!temp.exists()) {
            temp.mkdirs();
        }
        
        boolean isFirstCreate = false;
        // Existence is tested before opening because opening creates the file, and after that a
        // new file could no longer be told apart from an old one.
        temp = new File(mDbPath + File.separator + DB_NAME);
        if (temp == null || !temp.exists()) {
            isFirstCreate = true;
        }
        
        this.sqliteDb = mContext.openOrCreateDatabase(mDbPath + File.separator + DB_NAME, Context.MODE_PRIVATE, null);
        sqliteDb.execSQL(CREATE_SPORT_TABLE);//create sport table
        sqliteDb.execSQL(CREATE_SLEEP_TABLE);//create sleep table
        if (isFirstCreate) {
            // A new file is stamped with SQLITE_VERSION right away, so checkSqlite sees no older
            // version and skips the ALTER statements, whose column CREATE TABLE has already made.
            sqliteDb.setVersion(SQLITE_VERSION);
        }
        checkSqlite();
    }
    
    private void checkSqlite() {
        int oldversion = sqliteDb.getVersion();
        // An existing file at version 0 gets the upload column added to both tables with default
        // 0, so all of its rows become pending uploads; the version is then raised so that this
        // runs once per file.
        if (oldversion < SQLITE_VERSION) {
            Log.i("Test", "----> upgrade sqlite " + oldversion);
            if (oldversion == 0) {
                sqliteDb.execSQL("ALTER TABLE " + TABLE_SPORT_NAME + " ADD COLUMN " + SPORT_UPLOAD_FLAG + " INTEGER DEFAULT 0");
                sqliteDb.execSQL("ALTER TABLE " + TABLE_SLEEP_NAME + " ADD COLUMN " + SLEEP_UPLOAD_FLAG + " INTEGER DEFAULT 0");
            }
            sqliteDb.setVersion(SQLITE_VERSION);
        }
    }
    
    private boolean isValueExistSportDb(String time) {
        boolean isExist = false;

        if (sqliteDb != null) {
            int uid = appServerManager.getUserId();
            // Matches rows of the current user with exactly this time text; the result is true
            // when at least one row matches.
            Cursor cursor = sqliteDb.rawQuery("SELECT * FROM " + TABLE_SPORT_NAME + " WHERE " + SPORT_UID + "=?" + " AND " + SPORT_TIME + "=?", new String[] {"" + uid, time});
            if (cursor != null && cursor.moveToFirst()) {
                isExist = true;
            } else {
                cursor.close();
            }
        }
        return isExist;
    }
    
    private boolean isValueExistSleepDb(String time) {
        boolean isExist = false;

        if (sqliteDb != null) {
            int uid = appServerManager.getUserId();
            // insertSleepValue uses this check to skip a sleep time that is already stored for the
            // current user.
            Cursor cursor = sqliteDb.rawQuery("SELECT * FROM " + TABLE_SLEEP_NAME + " WHERE " + SLEEP_UID + "=?" + " AND " + SLEEP_TIME + "=?", new String[] {"" + uid, time});
            if (cursor != null && cursor.moveToFirst()) {
                isExist = true;
            } else {
                cursor.close();
            }
        }
        return isExist;
    }
    
    public void closeDb() {
        if (sqliteDb != null) {
            sqliteDb.close();
        }
    }
    
    /*
     * Return Type: Cursor
     * Paramter Type: int, String
     * Funtion: query from sport table according to current userid and time
     * Paramter: <int> userid
     *           <String> time 
     */
    public Cursor querySportsTable(int uid, String time) {
        Cursor cursor = null;
        
        if (sqliteDb == null) {
            return cursor;
        }
        int uidN = appServerManager.getUserId();
        // time + "%" makes a prefix match, so a yyyy-MM-dd value selects every row of that day for
        // the current user, returned in chronological order.
        cursor = sqliteDb.rawQuery("SELECT * FROM " + TABLE_SPORT_NAME + " WHERE " + SPORT_UID + "=?" + " AND " + SPORT_TIME + " LIKE ? ORDER BY time", new String[] {"" + uidN, time + "%"});
        return cursor;
    }
    
    /*
     * Return Type: void
     * Paramter Type: String
     * Funtion: move the current user's sport record at time to uid 100000
     * Paramter: <String> time
     */
    public void updateSportsTable(String time) {
        if (sqliteDb != null) {
            int uid = appServerManager.getUserId();
            // Every row of the current user with that exact time is moved, and after the move the
            // current user's queries no longer see it.
            sqliteDb.execSQL("UPDATE " + TABLE_SPORT_NAME + " SET " + SPORT_UID + "=?" + " WHERE " + SPORT_UID + "=?" + " AND " + SPORT_TIME + "=?", new String[] {"100000", "" + uid, time});
        }
    }
    
    public Cursor querySportUploadData() {
        Cursor cursor = null;
        
        if (sqliteDb == null) {
            return cursor;
        }
        // Returns pending rows of every user, oldest first, so UploadService's 200-row cap sends
        // the earliest records first.
        cursor = sqliteDb.rawQuery("SELECT * FROM " + TABLE_SPORT_NAME + " WHERE " + SPORT_UPLOAD_FLAG + "= ? ORDER BY time", new String[] {"" + 0});
        return cursor;
    }
    
    public Cursor querySleepUploadData() {
        Cursor cursor = null;
        
        if (sqliteDb == null) {
            return cursor;
        }
        cursor = sqliteDb.rawQuery("SELECT * FROM " + TABLE_SLEEP_NAME + " WHERE " + SLEEP_UPLOAD_FLAG + "= ? ORDER BY time", new String[] {"" + 0});
        return cursor;
    }
    
    public void updateSportUploadFlag(int _id) {
        if (sqliteDb != null) {
            // Marks one row by primary key as uploaded; an _id that is not present updates
            // nothing.
            sqliteDb.execSQL("UPDATE " + TABLE_SPORT_NAME + " SET " + SPORT_UPLOAD_FLAG + "=1" + " WHERE " + SPORT_KEY_NAME + "=? ", new String[]{ "" + _id});
        }
    }
    
    public void updateSleepUploadFlag(int _id) {
        if (sqliteDb != null) {
            sqliteDb.execSQL("UPDATE " + TABLE_SLEEP_NAME + " SET " + SLEEP_UPLOAD_FLAG + "=1" + " WHERE " + SLEEP_KEY_NAME + "=? ", new String[]{ "" + _id});
        }
    }
    
    /*
     * Return Type: Cursor
     * Paramter Type: int, String, String
     * Funtion: query the sport table around the boundary time
     * Paramter: <int> uid
     *           <String> timeStart
     *           <String> timeStop
     */
    public Cursor querySportsTableRegion(int uid, String timeStart, String timeStop) {
        Cursor cursor = null;
        
        if (sqliteDb == null) {
            return cursor;
        }
        int currentUid = appServerManager.getUserId();
        // BETWEEN compares text. "%" sorts after the space that follows the date in stored times,
        // so when timeStop is a date-only yyyy-MM-dd value, every time on that stop day up to
        // 23:59:59 is included.
        cursor = sqliteDb.rawQuery("SELECT * FROM " + TABLE_SPORT_NAME + " WHERE " + SPORT_UID + "=?" + " AND " + SPORT_TIME + " BETWEEN ? " + " AND ? " + "ORDER BY time", new String[] {"" + currentUid, timeStart + "", timeStop + "%"});
        return cursor;
    }
    
    // remove duplicate sport rows of one user with the same time, keeping the lowest _id
    public void filterDb(){
        StringBuilder filterSql = new StringBuilder();
        // A temporary table exists only on this connection and is dropped when the connection
        // closes.
        filterSql.append("CREATE TEMPORARY TABLE IF NOT EXISTS "+ "to_delte" + " (" + SPORT_UID + " INTEGER," + SPORT_TIME + " TEXT NOT NULL," + "min_id" + " INTEGER NOT NULL)");
        sqliteDb.execSQL(filterSql.toString());
        filterSql.delete(0, filterSql.length());
        
        // Collects each (uid, time) pair that occurs more than once, together with its smallest
        // _id; for example, rows with _id 3, 7 and 9 that share uid and time give one entry with
        // min_id 3.
        filterSql.append("INSERT INTO " + "to_delte" + "(" + SPORT_UID + "," + SPORT_TIME + ",min_id) SELECT " + SPORT_UID + "," + SPORT_TIME + ",min(" + SPORT_KEY_NAME + ") FROM " + TABLE_SPORT_NAME + " GROUP BY " + SPORT_UID + "," + SPORT_TIME + " HAVING count(*) > 1");
        sqliteDb.execSQL(filterSql.toString());
        filterSql.delete(0, filterSql.length());
            
        // Deletes every row that matches a collected pair but has a different _id, so in the
        // example rows 7 and 9 go and row 3 stays; pairs that occur once are not in the temporary
        // table and are untouched.
        filterSql.append("DELETE FROM " + TABLE_SPORT_NAME + " WHERE EXISTS(SELECT * FROM " + "to_delte" + " WHERE " + "to_delte" + "." + SPORT_TIME + " = " + TABLE_SPORT_NAME + "." + SPORT_TIME + " and " + "to_delte" + "." + SPORT_UID + " = " + TABLE_SPORT_NAME + "." + SPORT_UID + " and " + "to_delte" + ".min_id <> " +TABLE_SPORT_NAME + "."+SPORT_KEY_NAME + ")");
        sqliteDb.execSQL(filterSql.toString());
    }

    /*
     * Return Type: Cursor
     * Paramter Type: int, int, String
     * Funtion: query from sleep table according to userid and time
     *          (sleepMode 65535 matches every mode)
     * Paramter: <int> uid
     *           <int> sleepMode
     *           <String> time
     */
    public Cursor querySleepsTable(int uid, int sleepMode, String time) {
        Cursor cursor = null;
        
        if (sqliteDb == null) {
            return cursor;
        }
        int currentUid = appServerManager.getUserId();
        if (sleepMode == 65535) {
            // LIKE "%" matches any non-null sleepMode.
            cursor = sqliteDb.rawQuery("SELECT * FROM " + TABLE_SLEEP_NAME + " WHERE " + SLEEP_UID + "=?" + " AND " + SLEEP_MODE + " LIKE ?" + " AND " + SLEEP_TIME + " LIKE ? ORDER BY time", new String[] {"" + currentUid, "%", time + "%"});
        } else {
            // sleepMode + "%" is a text prefix match, so mode 1 also matches stored modes 10, 15
            // and 123.
            cursor = sqliteDb.rawQuery("SELECT * FROM " + TABLE_SLEEP_NAME + " WHERE " + SLEEP_UID + "=?" + " AND " + SLEEP_MODE + " LIKE ?" + " AND " + SLEEP_TIME + " LIKE ? ORDER BY time", new String[] {"" + currentUid, sleepMode + "%", time + "%"});
        }
        return cursor;
    }
    
    /*
     * Return Type: float
     * Paramter Type: int, int, String, String
     * Funtion: count the sleep records between timeStart and timeStop
     * Paramter: <int> uid
     *           <int> sleepMode
     *           <String> timeStart
     *           <String> timeStop
     */
    public float queryTotalCountFromSleepTable(int uid, int sleepMode, String timeStart, String timeStop) {
        float totalValue = 0;
        Cursor cursor = null;
        
        if (sqliteDb == null) {
            return totalValue;
        }
        int currentUid = appServerManager.getUserId();
        if (sleepMode == 65535) {
            // The time range works as in querySportsTableRegion. count(*) without GROUP BY always
            // yields one row, so moveToNext succeeds even when nothing matches, and the result is
            // then 0.
            cursor = sqliteDb.rawQuery("SELECT count(*) AS countNum FROM " + TABLE_SLEEP_NAME + " WHERE uid = ? AND sleepMode LIKE ? AND time BETWEEN ? AND ? ORDER BY time", new String[] {"" + currentUid, "%", timeStart + "", timeStop + "%"});
        } else {
            cursor = sqliteDb.rawQuery("SELECT count(*) AS countNum FROM " + TABLE_SLEEP_NAME + " WHERE uid = ? AND sleepMode LIKE ? AND time BETWEEN ? AND ? ORDER BY time", new String[] {"" + currentUid, sleepMode + "%", timeStart + "", timeStop + "%"});
        }
        if (cursor.moveToNext()) {
            totalValue = (float) cursor.getInt(cursor.getColumnIndex("countNum"));
        }
        cursor.close();
        return totalValue;
    }
    
    /*
     * Return Type: Cursor
     * Paramter Type: int, int, String, String
     * Funtion: query sleepMode and time of the sleep records between timeStart and timeStop
     * Paramter: <int> uid
     *           <int> sleepMode
     *           <String> timeStart
     *           <String> timeStop
     */
    public Cursor queryTotalCountFromSleepTableCursor(int uid, int sleepMode, String timeStart, String timeStop) {
        Cursor cursor = null;
        
        if (sqliteDb == null) {
            return cursor;
        }
        int currentUid = appServerManager.getUserId();
        if (sleepMode == 65535) {
            // Only the sleepMode and time columns are returned, with the same uid, mode and
            // time-range filters as queryTotalCountFromSleepTable.
            cursor = sqliteDb.rawQuery("SELECT sleepMode,time FROM " + TABLE_SLEEP_NAME + " WHERE uid = ? AND sleepMode LIKE ? AND time BETWEEN ? AND ? ORDER BY time", new String[] {"" + currentUid, "%", timeStart + "", timeStop + "%"});
        } else {
            cursor = sqliteDb.rawQuery("SELECT sleepMode,time FROM " + TABLE_SLEEP_NAME + " WHERE uid = ? AND sleepMode LIKE ? AND time BETWEEN ? AND ? ORDER BY time", new String[] {"" + currentUid, sleepMode + "%", timeStart + "", timeStop + "%"});
        }
        return cursor;
    }
    
    /*
     * Return Type: float
     * Paramter Type: int, String, String, String
     * Funtion: query the sum of a column in table for the given time
     * Paramter: <int> uid
     *           <String> table
     *           <String> time
     *           <String> column
     */
    public float queryTotalValuesFromTable(int uid, String table, String time, String column) {
        float totalValue = 0;
        Cursor cursor = null;
        
        if (sqliteDb == null) {
            return totalValue;
        }
        int currentUid = appServerManager.getUserId();
        // The given column is summed over rows whose time begins with the given text. Both tables
        // name their columns uid and time, so the SPORT_ constants serve for either table; SUM
        // always returns one row, which is NULL when no row matches.
        cursor = sqliteDb.rawQuery("SELECT " + "SUM("+column+")" + " AS totalValue FROM " + table + " WHERE " + SPORT_UID + "=?" + " AND " + SPORT_TIME + " LIKE ? ORDER BY time", new String[] {currentUid + "", time + "%"});
        if (cursor.moveToNext()) {
            totalValue = cursor.getFloat(cursor.getColumnIndex("totalValue"));
        }
        cursor.close();
        return totalValue;
    }
    
    /*
     * Return Type: SleepTimeSlot
     * Paramter Type: int, String
     * Funtion: query the sleep time slot for the given time
     * Paramter: <int> uid
     *           <String> time
     */
    public SleepReviewContentFragment.SleepTimeSlot querySleepTableSleepSlot(int uid, String time) {
        Cursor cursor = null;
        SleepReviewContentFragment.SleepTimeSlot timeSlot = null;
        
        if (sqliteDb == null) {
            return timeSlot;
        }
        int currentUid = appServerManager.getUserId();
        // Without GROUP BY this aggregate returns exactly one row, with sleepMode and time taken
        // from one of the matching rows or NULL when none match. The slot is therefore built
        // whenever the database is open and may carry a count of 0.
        cursor = sqliteDb.rawQuery("SELECT sleepMode,time,count(*) AS countNums FROM " + TABLE_SLEEP_NAME + " WHERE " + SLEEP_UID + "=?" + " AND " + SLEEP_TIME + " LIKE ? ORDER BY time", new String[] {currentUid + "", time + "%"});
        if (cursor.moveToNext()) {
            // SleepTimeSlot is an inner class, so an enclosing SleepReviewContentFragment instance
            // is created only to construct it.
            timeSlot = (new SleepReviewContentFragment()).new SleepTimeSlot();
            timeSlot.setTime(time);
            timeSlot.setCounts(cursor.getInt(cursor.getColumnIndex("countNums")));
            timeSlot.setSleeepTime(cursor.getString(cursor.getColumnIndex("time")));
        }
        cursor.close();
        return timeSlot;
    }
    
    /*
     * Return Type: void
     * Funtion: insert sport informations into sqlite for the current user
     * Paramter: uid, time (seconds), step, distance, calorie, sportMode, lastTime, sportActureModel
     */
    public void insertSportValue(int uid, long time, int step, float distance, float calorie, int sportMode , int lastTime, int sportActureModel) {
        // Only the current user id, distance, calorie, time, step and sportMode are written, and
        // upload takes its default 0. Rows that share uid and time can build up here, and filterDb
        // collapses them.
        int currentUid = appServerManager.getUserId();
        ContentValues cv = new ContentValues();
        cv.put(SPORT_UID, currentUid);
        cv.put(SPORT_DISTANCE, distance);
        cv.put(SPORT_CALORIC, calorie);
        // time is in seconds and is multiplied by 1000 to get milliseconds; for example, 90
        // becomes 90000 ms before it is formatted as text.
        cv.put(SPORT_TIME, timeFormat.format(new Date(time * 1000)));
        cv.put(SPORT_STEP, step);
        cv.put(SPORT_MODE, sportMode);
        sqliteDb.insert(TABLE_SPORT_NAME, null, cv);
    }
    
    /*
     * insert sleep informations into sqlite for the current user, unless a row of that time is there
     * Paramter: uid, time (seconds), turn, calorie, sleepQuality
     */
    public void insertSleepValue(int uid, long time, int turn, float calorie, int sleepQuality) {
        // The same seconds value is formatted for the check and for the row, so both give
        // identical text, and a second insert of the same time for the same user is skipped.
        if (isValueExistSleepDb(timeFormat.format(new Date(time * 1000)))) {
            return;
        }
        int currentUid = appServerManager.getUserId();
        ContentValues cv = new ContentValues();
        cv.put(SLEEP_UID, currentUid);
        cv.put(SLEEP_CALORIC, calorie);
        cv.put(SLEEP_TIME, timeFormat.format(new Date(time * 1000)));
        cv.put(SLEEP_TURN, turn);
        cv.put(SLEEP_MODE, sleepQuality);
        sqliteDb.insert(TABLE_SLEEP_NAME, null, cv);
    }
}
