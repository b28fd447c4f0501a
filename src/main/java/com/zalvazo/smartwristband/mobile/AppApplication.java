/*
 * Process-wide application object that starts the push SDK and the crash handler at launch. It
 * holds in-memory flags (global toast switch, new sport or sleep tip pushes, BLE support) that
 * screens read and set. Server results posted to globalHandler become a toast while the toast
 * switch is on.
 */
package com.zalvazo.smartwristband.mobile;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.zalvazo.smartwristband.mobile.data.mode.ResultInfo;
import com.zalvazo.smartwristband.mobile.dataserver.AppServerManager;

public class AppApplication extends Application{
	
	private boolean showGlobalToast = true;
	/**
	 * These flags live only in memory, so they are false again every time the process starts.
	 */
	private boolean pushSportTipsNew = false;
	private boolean pushSleepTipsNew = false;
	private boolean deviceBleSupport = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
//        初始化极光
        JPushInterface.setDebugMode(true);
        JPushInterface.init(this);

		// restores a remembered login before anything reads the user id
		AppServerManager.getInstance(this).initLoginInfo();
        
		// CrashHandler.init casts the application context back to AppApplication and reads
		// getPackageInfo from it, so it has to run once this object exists.
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(getApplicationContext());
	}
	

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	
	public void ifShowGlobalToast(boolean show){
		showGlobalToast = show;
	}
	/**
	 * The handler is created while the application object is built, so it is tied to the main
	 * thread's looper. Every message sent to it must carry a ResultInfo in obj, because
	 * handleMessage casts it without checking.
	 */
	public Handler globalHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(showGlobalToast){
				Toast.makeText(getApplicationContext(), "Server Code: "+((ResultInfo)msg.obj).getResultCode()+" \n\t"+((ResultInfo)msg.obj).getResultMessage(), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	public PackageInfo getPackageInfo(){
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(System.err);
		}
		// An empty PackageInfo is returned instead of null when the lookup fails, so callers such
		// as CrashHandler can read versionCode (then 0) without a null check.
		if (info == null)
			info = new PackageInfo();
		return info;
	}
	
	public String getAndroidId() {
        return Settings.System.getString( getContentResolver(), "android_id"); 
    }
	
	public boolean isPushSportTipsNew(){
		return pushSportTipsNew;
	}
	
	public void setPushSportTipsNew(boolean isPushSportTipsNew){
		this.pushSportTipsNew = isPushSportTipsNew;
	}
	public boolean isPushSleepTipsNew(){
		return pushSleepTipsNew;
	}
	public void setPushSleepTipsNew(boolean isPushSleepTipsNew){
		this.pushSleepTipsNew = isPushSleepTipsNew;
	}
	
	
	public boolean isDeviceBleSupport() {
		return deviceBleSupport;
	}
	public void setDeviceBleSupport(boolean deviceBleSupport) {
		this.deviceBleSupport = deviceBleSupport;
	}
}
