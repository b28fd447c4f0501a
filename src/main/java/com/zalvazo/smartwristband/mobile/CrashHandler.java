/*
 * Records uncaught exceptions as stack-trace files in an external cache folder and uploads any
 * stored files on the next start. init picks the folder, installs itself as the default handler
 * for all threads, builds a device prefix for file names, then sends each file through
 * AppServerManager. A file is deleted only in the success callback of its upload. On a crash,
 * uncaughtException writes the trace to a new file and ends the process, so the file waits on disk
 * until the following launch.
 */
package com.zalvazo.smartwristband.mobile;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.zalvazo.smartwristband.mobile.common.AppUtils;
import com.zalvazo.smartwristband.mobile.data.mode.ResultInfo;
import com.zalvazo.smartwristband.mobile.dataserver.AppServerManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler mInstance;
	private static String TAG = "CrashHandler";
	private static boolean DEBUG = true;
	private static final String FolderName = "ERRINFO";
	private static final int FolderSize = 10 * 2 * 1024 * 1024;
	private Context mContext;
	private File mParentFile = null;
	private SimpleDateFormat dataFormat = new SimpleDateFormat(
			"yyyy-MM-dd-HH-mm-ss");
	private String mProductName = new String();

	private CrashHandler() {
	}

	/**
	 * init must run before any crash is handled, because storeErrInfoToDisk builds its path from
	 * the folder that init sets.
	 */
	public static CrashHandler getInstance() {
		if (mInstance == null) {
			mInstance = new CrashHandler();
		}
		return mInstance;
	}

	public void init(Context context) {
		mContext = context;
		mParentFile = AppUtils.getExternalCacheDir(mContext, FolderName);
		if (!mParentFile.exists()) {
			mParentFile.mkdir();
		}

		Thread.setDefaultUncaughtExceptionHandler(this);

		AppApplication app = (AppApplication) mContext.getApplicationContext();
		String fixOSVersion = Build.VERSION.RELEASE;
		String versionCode = "_" + String.valueOf(app.getPackageInfo().versionCode);
		String manufacturer = "_" + Build.MANUFACTURER;
		String model = "_" + Build.MODEL + "_";
		// For example, release 4.4 and versionCode 7 give the prefix
		// Android_4.4_7_<manufacturer>_<model>_. storeErrInfoToDisk then appends a
		// yyyy-MM-dd-HH-mm-ss timestamp to it.
		mProductName = "Android_" + fixOSVersion + versionCode + manufacturer
				+ model;
		uploadFileToServer();
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("CrashHandler", "Error1 : " + ex.getLocalizedMessage());
		try {
			// Waits one second, then writes the trace. The process is killed afterwards whether or
			// not the write succeeded.
			Thread.sleep(1000);
			storeErrInfoToDisk(getErrorInfo(ex), "");
		} catch (InterruptedException e2) {
			Log.e("CrashHandler", "Error : ", e2);
		} catch (Exception e){
			
		}
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(10);
	}

	public void storeErrInfoToDisk(String errString, String upLoadFlag)
			throws Exception {
		// The name is prefix, timestamp, upLoadFlag and .err. Two crashes in the same second with
		// the same flag therefore share one file, and FileOutputStream overwrites its contents.
		File errInfoFile = new File(mParentFile.getPath() + File.separator
				+ mProductName + dataFormat.format(new Date()) + upLoadFlag
				+ ".err");
		if (!errInfoFile.exists()) {
			try {
				errInfoFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			FileOutputStream fos = new FileOutputStream(errInfoFile);
			fos.write(errString.getBytes());
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private String getErrorInfo(Throwable throwable) {
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		throwable.printStackTrace(printWriter);
		printWriter.close();
		return writer.toString();
	}

	/**
	 * The global server toast is turned off before the uploads, so results from these requests
	 * show no toast. Each upload gets the file's index and the total file count.
	 */
	private void uploadFileToServer() {
		AppApplication app = (AppApplication) mContext.getApplicationContext();
		final AppServerManager appServerManager = AppServerManager
				.getInstance(app);
		File[] childFile = mParentFile.listFiles();
		if (childFile != null && childFile.length > 0) {
			Log.e("CrashHandler", "upload file length : " + childFile.length);
			app.ifShowGlobalToast(false);
			for (int i = 0; i < childFile.length; i++) {
				final File file = childFile[i];
				appServerManager.uploadErrLog(file, i, childFile.length,
						new AppServerManager.PostDataCallback() {

							@Override
							public void PostDataSucc(Object datas) {
								Log.e("CrashHandler",
										"upload file success : "
												+ file.getName());
								file.delete();
							}

							@Override
							public void PostDataError(ResultInfo resultInfo) {
								Log.e("CrashHandler",
										"upload file fail : " + file.getName());
							}
						});
			}
		}

	}
}
