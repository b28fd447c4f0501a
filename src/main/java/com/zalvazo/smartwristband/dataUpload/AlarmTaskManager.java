/*
 * Schedules repeated starts of UploadService through the system AlarmManager. A single shared
 * instance builds its PendingIntent once, so startAlarmUploadProcess and stopAlarmUploadProcess
 * act on the same alarm.
 */
package com.zalvazo.smartwristband.dataUpload;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AlarmTaskManager {
    //inner variable
    private static AlarmTaskManager mInstance = null;
    private Context mContext = null;
    private PendingIntent mPendingIntent = null;
    
    //alarm wakeup time
    private static final int ALARM_WAKEUP_TIME = 3 * 60 * 1000;
    
    private AlarmTaskManager(Context context) {
        mContext = context;
        Intent intent = new Intent(mContext, UploadService.class);
        mPendingIntent = PendingIntent.getService(mContext, 0, intent, 0);
    }
    
    public static AlarmTaskManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AlarmTaskManager(context);
        }
        return mInstance;
    }
    
    public void startAlarmUploadProcess() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The first start comes 60 s from now on the since-boot clock, which keeps counting in
        // deep sleep and wakes the device; after that a start comes every 180000 ms.
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60 * 1000, 
                ALARM_WAKEUP_TIME, mPendingIntent);
    }
    
    public void stopAlarmUploadProcess() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(mPendingIntent);
    }
}
