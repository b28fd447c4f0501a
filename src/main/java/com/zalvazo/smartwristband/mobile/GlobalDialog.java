/*
 * Shows app-wide dialogs from any Context by starting itself as its own activity.
 * createGlobalDialog puts a dialog index in the intent extras, and onCreate reads it back to
 * choose what to show. Only the upgrade index is handled, with a NormalDialog built from the
 * AppUpgrade singleton's server version name and description. Either button dismisses the dialog
 * and finishes the activity.
 */
package com.zalvazo.smartwristband.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.zalvazo.smartwristband.mobile.upgrade.AppUpgrade;
import com.zalvazo.smartwristband.mobile.view.NormalDialog;

/**
 * 全局对话框，最顶层
 * 
 */
public class GlobalDialog extends Activity {

	// upgrade dialog
	public static final int UPGRADE_DIALOG = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The key "GlobalDialog" must match the one written in createGlobalDialog; any index other
		// than UPGRADE_DIALOG shows nothing.
		int index = getIntent().getExtras().getInt("GlobalDialog");
		if (index == UPGRADE_DIALOG) {
			showUpgradeDialog();
		}
	}

	private void showUpgradeDialog() {
		final NormalDialog upgradeDialog = new NormalDialog(this);
		upgradeDialog.setTitle(getResources().getText(R.string.new_version)
				+ AppUpgrade.getInstance(this).getServerVersionName());

		upgradeDialog.setMessage(
				AppUpgrade.getInstance(this).getServerVersionDes(), false);
		upgradeDialog.setLeftButton(R.string.sure_upgrade);// 升级
		upgradeDialog.setRightButton(R.string.later_upgrade);// 暂不升级
		upgradeDialog.setBackEnable(true);
		upgradeDialog.setButtonListener(0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The download starts only when external storage is mounted; otherwise a toast is
				// shown and no download happens.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					AppUpgrade.getInstance(getApplicationContext())
							.downloadFile();
				} else {
					Toast.makeText(GlobalDialog.this,
							R.string.upgrade_no_sdcard, Toast.LENGTH_SHORT)
							.show();
				}
				upgradeDialog.dismiss();
				GlobalDialog.this.finish();
			}
		});
		upgradeDialog.setButtonListener(1, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				upgradeDialog.dismiss();
				GlobalDialog.this.finish();
			}
		});

		upgradeDialog.show();
	}

	/**
	 * 创建一个全局对话框，请求弹出对话框的地方，必须传递一个Context进来
	 */
	public static void createGlobalDialog(int index, Context context) {
		Intent intent = new Intent(context, GlobalDialog.class);
		Bundle bundle = new Bundle();
		bundle.putInt("GlobalDialog", index);
		intent.putExtras(bundle);
		// NEW_TASK is what lets the activity start from a non-Activity context such as a service
		// or the application.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
