/*
 * Uploads locally stored sport and sleep records that are not yet marked as uploaded, then stops
 * itself. Each start checks for Wi-Fi and reads at most 200 pending rows per table from
 * SqliteHelper into two lists. It then hands each non-empty list to AppServerManager. The success
 * callbacks mark the listed rows uploaded by their database id, and the two uploading flags let
 * whichever request finishes last call stopSelf. mIsRunning blocks a new pass while one is in
 * progress and is cleared only in onDestroy.
 */
package com.zalvazo.smartwristband.dataUpload;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.util.Log;

import com.zalvazo.smartwristband.db.SqliteHelper;
import com.zalvazo.smartwristband.mobile.AppApplication;
import com.zalvazo.smartwristband.mobile.common.AppUtils;
import com.zalvazo.smartwristband.mobile.common.TimeUtils;
import com.zalvazo.smartwristband.mobile.data.mode.ResultInfo;
import com.zalvazo.smartwristband.mobile.data.mode.SleepInfo;
import com.zalvazo.smartwristband.mobile.data.mode.SportInfo;
import com.zalvazo.smartwristband.mobile.dataserver.AppServerManager;

import java.util.ArrayList;
import java.util.List;

public class UploadService extends Service {
    //inner variable
    private boolean mIsRunning = false;
    /**
     * These two flags are true while the sport or sleep request is outstanding; each callback
     * clears its own flag and stops the service only if the other flag is already false.
     */
    private boolean mSportUploading = false;
    private boolean mSleepUploading = false;
    /**
     * The filter methods fill these lists and the success callbacks read them again, so they must
     * not be refilled while a request is pending; mIsRunning staying true until onDestroy keeps
     * that from happening.
     */
    List<SportInfo> mSportInfoList = new ArrayList<SportInfo>();
    List<SleepInfo> mSleepInfoList = new ArrayList<SleepInfo>();
    
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("Test", "UploadService ----> onCreate");
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        Log.i("Test", "UploadService ----> onBind");
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("Test", "UploadService ----> onStartCommand " + mIsRunning);
        // Alarm starts that arrive during a pass are ignored. mIsRunning is set only after the
        // Wi-Fi check, so a start without Wi-Fi leaves the next start free to try again.
        if (!mIsRunning) {
            uploadUserInfo();
        }
        // START_STICKY asks the system to recreate the service if its process is killed while it
        // is started.
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
        Log.i("Test", "UploadService ----> onDestroy");
        // Clearing the flag here lets the next alarm start a fresh pass once stopSelf has
        // destroyed the service.
        mIsRunning = false;
        super.onDestroy();
    }
    
    private void uploadUserInfo() {
        Log.i("Test", "UploadService ----> uploadUserInfo ");
        // only upload over wifi (network type 1)
        if (AppUtils.getNetworkType(this) != ConnectivityManager.TYPE_WIFI) {
            Log.i("Test", "UploadService ----> uploadUserInfo No wifi");
            return;
        }
        mIsRunning = true;

        // Both lists are filled before any request is sent, so the empty check in uploadToServer
        // sees the counts from both tables.
        filterSportInfo();
        filterSleepInfo();
        
        uploadToServer();
    }
    
    private void filterSportInfo() {
        int hit = 0;
        SqliteHelper sqliteHelper = SqliteHelper.getInstance(this);
        mSportInfoList.clear();
        Cursor cursor = sqliteHelper.querySportUploadData();
        if (cursor != null) {
            while(cursor.moveToNext()) {
                // at most 200 records per upload
                if (hit++ >= 200) {
                    break;
                }
                SportInfo sportInfo = new SportInfo();
                // The integer uid is turned into a string, and the calorie float is cast to int,
                // which truncates, so 12.7 becomes 12.
                sportInfo.setUid(new StringBuilder().append(cursor.getInt(cursor.getColumnIndex(SqliteHelper.SPORT_UID))).toString());
                sportInfo.setCalorie((int) cursor.getFloat(cursor.getColumnIndex(SqliteHelper.SPORT_CALORIC)));
                sportInfo.setDistance(cursor.getFloat(cursor.getColumnIndex(SqliteHelper.SPORT_DISTANCE)));
                sportInfo.setStep(cursor.getInt(cursor.getColumnIndex(SqliteHelper.SPORT_STEP)));
                // The stored time text is converted by TimeUtils.getTimeStamp. The row _id goes
                // into dbId so that setSportFlag can mark exactly this row later.
                sportInfo.setEndtime(TimeUtils.getTimeStamp(cursor.getString(cursor.getColumnIndex(SqliteHelper.SPORT_TIME))));
                sportInfo.setDbId(cursor.getInt(cursor.getColumnIndex(SqliteHelper.SPORT_KEY_NAME)));
                sportInfo.setModel(cursor.getInt(cursor.getColumnIndex(SqliteHelper.SPORT_MODE)));
                mSportInfoList.add(sportInfo);
            }
            cursor.close();
            Log.i("Test", "UploadService ----> filterSportInfo hit " + hit);
        }
    }
    
    private void filterSleepInfo() {
        int hit = 0;
        SqliteHelper sqliteHelper = SqliteHelper.getInstance(this);
        mSleepInfoList.clear();
        Cursor cursor = sqliteHelper.querySleepUploadData();
        if (cursor != null) {
            while(cursor.moveToNext()) {
                // at most 200 records per upload
                if (hit++ >= 200) {
                    break;
                }
                SleepInfo sleepInfo = new SleepInfo();
                // Sleep rows are read with the SPORT_ constants for uid, caloric and time; those
                // strings equal the SLEEP_ column names, so the matching sleep columns are read.
                sleepInfo.setUid(new StringBuilder().append(cursor.getInt(cursor.getColumnIndex(SqliteHelper.SPORT_UID))).toString());
                sleepInfo.setCalorie((int) cursor.getFloat(cursor.getColumnIndex(SqliteHelper.SPORT_CALORIC)));
                sleepInfo.setEndtime(TimeUtils.getTimeStamp(cursor.getString(cursor.getColumnIndex(SqliteHelper.SPORT_TIME))));
                sleepInfo.setRollover(cursor.getInt(cursor.getColumnIndex(SqliteHelper.SLEEP_TURN)));
                sleepInfo.setDbId(cursor.getInt(cursor.getColumnIndex(SqliteHelper.SLEEP_KEY_NAME)));
                sleepInfo.setModel(cursor.getInt(cursor.getColumnIndex(SqliteHelper.SLEEP_MODE)));
                mSleepInfoList.add(sleepInfo);
            }
            cursor.close();
            Log.i("Test", "UploadService ----> filterSleepInfo hit " + hit);
        }
    }
    
    private void uploadToServer() {
        AppServerManager appServer = AppServerManager.getInstance((AppApplication) getApplication());
        // With nothing pending in either table the service stops at once, since no callback would
        // run to stop it.
        if (mSportInfoList.size() == 0 && mSleepInfoList.size() == 0) {
            stopSelf();
            return;
        }
        
        if (mSportInfoList.size() > 0) {
            // The flag is set before submitting, so a sleep callback that arrives first sees a
            // sport request still outstanding and does not stop the service.
            mSportUploading = true;
            appServer.submitSportsHealthInformation(new AppServerManager.PostDataCallback() {
                @Override
                public void PostDataSucc(Object datas) {
                    Log.i("Test", "UploadService ----> sport succ");
                    setSportFlag();
                }

                @Override
                public void PostDataError(ResultInfo result) {
                    // On failure the rows keep upload 0 and are picked up again by a later pass.
                    mSportUploading = false;
                    if (!mSleepUploading) {
                        stopSelf();
                    }
                }
            }, mSportInfoList);
        }

        if (mSleepInfoList.size() > 0) {
            mSleepUploading = true;
            appServer.submitSleepHealthInformation(new AppServerManager.PostDataCallback() {
                @Override
                public void PostDataSucc(Object datas) {
                    Log.i("Test", "UploadService ----> sleep succ");
                    setSleepFlag();
                }

                @Override
                public void PostDataError(ResultInfo result) {
                    mSleepUploading = false;
                    if (!mSportUploading) {
                        stopSelf();
                    }
                }
            }, mSleepInfoList);
        }
    }
    
    private void setSportFlag() {
        SqliteHelper sqliteHelper = SqliteHelper.getInstance(this);
        for(SportInfo info : mSportInfoList) {
            // Only rows in the submitted list are marked, so rows inserted after filtering stay
            // pending for the next pass.
            sqliteHelper.updateSportUploadFlag(info.getDbId());
        }
        mSportUploading = false;
        if (!mSleepUploading) {
            stopSelf();
        }
    }
    
    private void setSleepFlag() {
        SqliteHelper sqliteHelper = SqliteHelper.getInstance(this);
        for(SleepInfo info : mSleepInfoList) {
            sqliteHelper.updateSleepUploadFlag(info.getDbId());
        }
        mSleepUploading = false;
        if (!mSportUploading) {
            stopSelf();
        }
    }
}
