/*
 * Checks a server for a newer app build, downloads its APK while showing progress in a
 * notification, and launches the installer only if the APK's package name and signatures match the
 * installed app. onBootVersionCheck starts a looper thread that asks AppServerManager for upgrade
 * data, copies the reply into mServerUpgradeDatas and compares version codes to decide whether to
 * show a global dialog. StartdownloadFile then runs UpgradeFileTask: onPreExecute builds the
 * notification, doInBackground streams the file, onProgressUpdate refreshes it, and onPostExecute
 * installs or reports failure. The download URL and file name come from mServerUpgradeDatas, so
 * server data must arrive before a download starts; mTotalSize and mDownloadSize are shared
 * between the task's phases.
 */
package com.zalvazo.smartwristband.mobile.upgrade;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.zalvazo.smartwristband.mobile.AppApplication;
import com.zalvazo.smartwristband.mobile.GlobalDialog;
import com.zalvazo.smartwristband.mobile.R;
import com.zalvazo.smartwristband.mobile.common.AppUtils;
import com.zalvazo.smartwristband.mobile.data.mode.ResultInfo;
import com.zalvazo.smartwristband.mobile.data.mode.UpgradeData;
import com.zalvazo.smartwristband.mobile.dataserver.AppServerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;

/**
 * APP升级(单例)
 * 
 */
public class AppUpgrade {

	/**
	 * Name of the subdirectory under the chosen cache directory that holds downloaded APKs; its
	 * contents are deleted at the start of each download.
	 */
	private static final String SDCARD_PATH = "Upgrade";
	
	private static final boolean DEBUG = false;

	private static final String mTempUpgradeUrl = "http://203.0.113.10:81/MoreScreen/UpgradeServlet?action=doCheckUpgrade&SystemInfo=1";

	/**
	 * Message code that MainHandler turns into the upgrade confirmation dialog.
	 */
	private static final int UPDATE_PROGRESS = 2;

	/**
	 * mTotalSize is taken from Content-Length and mDownloadSize accumulates bytes written;
	 * onPostExecute installs only when the two are equal.
	 */
	private int mLocalVerCode, mTotalSize, mDownloadSize;

	/**
	 * Singleton: the Context from the first getInstance call is kept, and contexts passed later
	 * are ignored.
	 */
	private static AppUpgrade mInstance = null;

	private Context mContext = null;

	private String mLocalVerName = null;

	private UpgradeData mServerUpgradeDatas = new UpgradeData();

	/** 版本检测方式: 0 启动时检测, 1 菜单检测 */
	private int mVersionCheckType = 0;

	private UpgradeFileTask mUpgradeFileTask = null;

	private NotificationManager mNotificationManager;

	/**
	 * The layout resource id is reused as a stable notification id, so every notify and cancel
	 * targets the same entry.
	 */
	private int NOTIFICATION_ID;

	/**
	 * One Notification object is reused across downloads; onPreExecute rebuilds its contentView
	 * each time.
	 */
	private Notification mNotification;

	/** 主线程消息处理 */
	private class MainHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_PROGRESS:
				UpgradeConfirmDialog();
				break;
			}
		}
	}

	private AppUpgrade(Context context) {
		this.mContext = context;
		mNotificationManager = (NotificationManager) context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		NOTIFICATION_ID = R.layout.notification_layout;
		mNotification = new Notification();
		getLocalPackageInfo();
	}

	public static AppUpgrade getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new AppUpgrade(context);
		}

		return mInstance;
	}

	/**
	 * 检测网络环境
	 * 
	 * @param context
	 * @return
	 */
	public static boolean checkNetworkConnection(Context context) {

		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * 获取当前版本对应的PackageInfo
	 */
	private void getLocalPackageInfo() {
		try {
			// Flags 0 is enough because only versionCode and versionName are read; if the lookup
			// fails, mLocalVerCode stays 0, so any positive server code counts as newer.
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			mLocalVerCode = info.versionCode;
			mLocalVerName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	private void getServerPackageInfo() {

		AppApplication mAppApplication = ((AppApplication) mContext.getApplicationContext());
		AppServerManager mAppServerManager = AppServerManager.getInstance(mAppApplication);

		// Each callback ends with quit() on the current thread's looper, which lets Looper.loop()
		// in onBootVersionCheck return and its thread finish.
		mAppServerManager.getUpgradeInfo(new AppServerManager.PostDataCallback() {
			@Override
			public void PostDataSucc(Object result) {
				// Fields are copied into the existing object rather than replacing the reference,
				// so the getters keep returning current values; a null result skips the comparison
				// but still quits the looper.
				if (result != null) {
					UpgradeData mUpgradeData = (UpgradeData) result;

					mServerUpgradeDatas.setVersionCode(mUpgradeData.getVersionCode());
					mServerUpgradeDatas.setVersion(mUpgradeData.getVersion());
					mServerUpgradeDatas.setUpDescribe(mUpgradeData.getUpDescribe());
					mServerUpgradeDatas.setDownPath(mUpgradeData.getDownPath());

					versionCompare();
				}
				Looper.myLooper().quit();
			}

			@Override
			public void PostDataError(ResultInfo result) {
				Looper.myLooper().quit();
			}
		});

	}

	public String getVersionName() {
		return mLocalVerName;
	}

	public int getVersionCode() {
		return mLocalVerCode;
	}

	public String getServerVersionName() {
		return mServerUpgradeDatas.getVersion();
	}

	public int getServerVersionCode() {
		return mServerUpgradeDatas.getVersionCode();
	}

	public String getServerVersionDes() {
		return mServerUpgradeDatas.getUpDescribe();
	}

	public String getServerVersionUrl() {
		return mServerUpgradeDatas.getDownPath();
	}

	public void onBootVersionCheck() {
		// 服务器获取版本信息比较耗时，应放置在线程里下载。
		new Thread() {
			// The thread gets its own Looper so it can stay alive in loop() until one of the
			// server callbacks quits it.
			public void run() {
				Looper.prepare();

				mVersionCheckType = 0;
				getServerPackageInfo();

				Looper.loop();
			}
		}.start();
	}

	public void versionCheck() {
		// Only records the check type; no request is made here.
		mVersionCheckType = 1;
	}

	private void versionCompare() {
		if (mServerUpgradeDatas == null) {
			return;
		}

		// The dialog appears only when the server code is strictly greater, e.g. local 12 and
		// server 13; equal or lower codes do nothing.
		if (mLocalVerCode < mServerUpgradeDatas.getVersionCode()) {
			GlobalDialog.createGlobalDialog(1, mContext);
		}
	}

	/** 下载服务器上的升级文件 */
	public void downloadFile() {
		// Runs StartdownloadFile on a new thread, whereas the confirmation dialog calls
		// StartdownloadFile directly.
		new Thread() {
			public void run() {
				StartdownloadFile();
			}
		}.start();

	}

	/** 下载服务器上的升级文件 */
	public void StartdownloadFile() {

		String url = mServerUpgradeDatas.getDownPath();

		mUpgradeFileTask = new UpgradeFileTask();
		mUpgradeFileTask.execute(url);

	}

	/** 分装升级信息显示 */
	private void upgradeNotification(int curSize) {
		
		int progress;

		// The multiplication is done in long, because 30,000,000 bytes × 100 would exceed the int
		// range; for example, 1,572,864 of 3,145,728 bytes gives 50.
		progress = (int) (curSize * 100L / mTotalSize);
		
		StringBuilder bandWidth = new StringBuilder();
		// Each size picks its own unit, so 512,000 of 3,145,728 bytes reads "500.0KB/3.0MB".
		if(curSize < 1024 * 1024){
			bandWidth.append(String.format("%.1f", curSize/1024.0)).append("KB/");
		}else{
			bandWidth.append(String.format("%.1f", curSize/1024.0/1024.0)).append("MB/");
		}
		if(mTotalSize < 1024 * 1024){
			bandWidth.append(String.format("%.1f", mTotalSize/1024.0)).append("KB");
		}else{
			bandWidth.append(String.format("%.1f", mTotalSize/1024.0/1024.0)).append("MB");
		}		

		mNotification.contentView.setTextViewText(R.id.notificationPercent, progress + "%");
		mNotification.contentView.setProgressBar(R.id.notificationProgress, 100, progress, false);
		mNotification.contentView.setTextViewText(R.id.notificationBandwidth, bandWidth.toString());
		// Notifying with the same id replaces the earlier progress view instead of adding a new
		// entry.
		mNotificationManager.notify(NOTIFICATION_ID, mNotification);
	}

	/** 取消下载升级文件 */
	public void cancelUpgrade() {
		clearNotification();
		if (null != mUpgradeFileTask) {
			// cancel(true) interrupts the task, and doInBackground also checks isCancelled after
			// every chunk it writes.
			mUpgradeFileTask.cancel(true);
		}
	}

	/** 清除升级通知 */
	private void clearNotification() {
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * 获取地址内容
	 * 
	 * @param url
	 * @return
	 */
	private String getStrFromUrl(String url) {
		if (url == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();

		HttpURLConnection conn = null;
		BufferedReader reader = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Only a connect timeout is set; reads have no timeout here.
			conn.setConnectTimeout(3 * 1000);

			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String s;
			// Lines are joined without separators; after an exception, whatever text was read
			// before it is returned.
			while ((s = reader.readLine()) != null)
				sb.append(s);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				reader.close();

				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}

	/**
	 * 获取升级文件存放目录
	 * 
	 * @return
	 */
	private File getDownloadPath() {
		String path = null;

		// Uses the app's external cache subdirectory when external storage is mounted, otherwise a
		// subdirectory of the internal cache.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			path = AppUtils.getExternalCacheDir(mContext, SDCARD_PATH).getPath();
		} else {
			path = mContext.getCacheDir().getPath() + File.separator + SDCARD_PATH;
		}

		return new File(path);
	}

	/**
	 * 安装升级文件
	 * 
	 * @param filePath
	 */
	private void installUpdateApk(String filePath) {
		// The installer is launched only for an archive whose package name and signer set match
		// the running app; otherwise the download-failed toast is shown.
		if (!matchesInstalledPackage(filePath)) {
			Toast.makeText(mContext, R.string.upgrade_download_fail, Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
		
		mContext.startActivity(intent);
	}

	/**
	 * 检查升级文件的包名和签名是否与当前安装的应用一致
	 * 
	 * @param filePath
	 * @return
	 */
	private boolean matchesInstalledPackage(String filePath) {
		if (filePath == null) {
			return false;
		}
		PackageManager pm = mContext.getPackageManager();
		// GET_SIGNATURES reads the certificates from the APK without installing it; the result is
		// null when the file cannot be parsed as a package.
		PackageInfo archive = pm.getPackageArchiveInfo(filePath, PackageManager.GET_SIGNATURES);
		if (archive == null || !mContext.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature[] archiveSigs = archive.signatures;
			Signature[] installedSigs = installed.signatures;
			// An archive with no signatures is rejected outright.
			if (archiveSigs == null || installedSigs == null || archiveSigs.length == 0) {
				return false;
			}
			// Comparing sets ignores order and duplicates but requires exactly the same signers;
			// one extra or missing certificate fails.
			return new HashSet<Signature>(Arrays.asList(archiveSigs)).equals(new HashSet<Signature>(Arrays.asList(installedSigs)));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public String toString() {
		return "AppUpgrade [LocalVerCode = " + mLocalVerCode + " " + " , LocalVerName = " + mLocalVerName + " "
				+ " , ServerVerCode = " + mServerUpgradeDatas.getVersionCode() + " " + " , ServerVerName = "
				+ mServerUpgradeDatas.getVersion();
	}

	private class UpgradeFileTask extends AsyncTask<String, Integer, String> {

		/**
		 * Progress threshold in percent that grows by a random step each time progress is
		 * published.
		 */
		int updateRate = 0;

		@Override
		protected String doInBackground(String... params) {
			String downloadFileName = "";

			File updatePath = getDownloadPath();
			// mkdir creates only the last directory level; when the directory already exists,
			// every file in it is deleted so only the new APK remains.
			if (!updatePath.exists()) {
				updatePath.mkdir();
			} else {
				File[] files = updatePath.listFiles();
				for (int i = 0; i < files.length; i++) {
					files[i].delete();
				}
			}

			File saveFile = new File(updatePath.getPath() + File.separator + mServerUpgradeDatas.getVersion() + ".apk");
			downloadFileName = saveFile.getPath();

			HttpURLConnection urlConn = null;
			InputStream in = null;
			FileOutputStream out = null;
			try {
				URL url = new URL(params[0]);
				urlConn = (HttpURLConnection) url.openConnection();
				urlConn.setConnectTimeout(10000);
				urlConn.setReadTimeout(30000);

				// 获取下载文件的大小
				mTotalSize = urlConn.getContentLength();

				// 检查下载状态
				if (mTotalSize == -1) {
					return null;
				}

				in = urlConn.getInputStream();
				out = new FileOutputStream(saveFile, false);
				byte[] buffer = new byte[4 * 1024];

				int readSize;
				Random rate = new Random();
				int count = 0;
				while ((readSize = in.read(buffer)) > 0) {
					out.write(buffer, 0, readSize);

					mDownloadSize += readSize;

					// Example: the first chunk always publishes because updateRate is 0; if count
					// becomes 3, updateRate becomes 3, and the next publish happens once the
					// percentage minus 3 exceeds 3, i.e. above 6%. A count of 0 leaves updateRate
					// at 0, so the next chunk publishes again.
					if (updateRate == 0 || mDownloadSize * 100L / mTotalSize - count > updateRate) {
						count = rate.nextInt(5);
						updateRate += count;
						publishProgress(mDownloadSize);
					}

					if (isCancelled()) {
						return null;
					}
				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (out != null)
						out.close();
					if (in != null)
						in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (urlConn != null)
					urlConn.disconnect();
			}

			// The path is returned even after an IOException; onPostExecute's size comparison
			// decides whether it is installed.
			return downloadFileName;
		}

		@Override
		protected void onPreExecute() {
			// Both counters are reset because the fields outlive each task.
			mDownloadSize = 0;
			mTotalSize = 0;

			mNotification.when = System.currentTimeMillis();
			mNotification.icon = android.R.drawable.stat_sys_download;
			mNotification.tickerText = mContext.getResources().getText(R.string.upgrading);
			mNotification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.notification_layout);
			mNotification.contentView.setTextViewText(R.id.notificationTitle, mContext.getResources().getText(R.string.app_name));
			// The ongoing flag stops the user from dismissing the notification, and the empty
			// broadcast Intent means tapping it opens no screen.
			mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			mNotification.contentIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(), 0);
			mNotificationManager.notify(NOTIFICATION_ID, mNotification);
		}

		@Override
		protected void onPostExecute(String result) {
			// The completed state is posted and then cancelled, so no notification remains after
			// the download.
			mNotificationManager.cancel(NOTIFICATION_ID);
			mNotification.tickerText = mContext.getResources().getText(R.string.upgrade_end);
			mNotification.icon = android.R.drawable.stat_sys_download_done;
			mNotification.flags &= ~Notification.FLAG_ONGOING_EVENT;
			mNotificationManager.notify(NOTIFICATION_ID, mNotification);
			mNotificationManager.cancel(NOTIFICATION_ID);

			// Install only when every announced byte arrived, e.g. 3,145,728 of 3,145,728; a short
			// read shows the failure toast.
			if (mDownloadSize == mTotalSize) {
				installUpdateApk(result);
			} else {
				Toast.makeText(mContext, R.string.upgrade_download_fail, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			upgradeNotification(values[0]);
		}

		/**
		 * After cancellation, this runs instead of onPostExecute, so no install is attempted.
		 */
		protected void onCancelled() {
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
	}

	private void UpgradeConfirmDialog() {

		AlertDialog.Builder alter_dialog = new AlertDialog.Builder(mContext);
		// The server's description is the dialog text. The negative button carries the confirm
		// label and starts the download; the positive button carries the cancel label and only
		// dismisses the dialog.
		alter_dialog.setMessage(mServerUpgradeDatas.getUpDescribe());
		alter_dialog.setTitle(R.string.upgrade_tip);
		alter_dialog.setNegativeButton(R.string.app_exit_confirm_ok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				StartdownloadFile();
			}
		});
		alter_dialog.setPositiveButton(R.string.app_exit_confirm_cancel, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		alter_dialog.create().show();
	}

}
