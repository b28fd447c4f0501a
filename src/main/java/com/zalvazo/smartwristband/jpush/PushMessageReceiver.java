/*
 * Receives the push service's custom messages. A message whose extras name new tips
 * ({"SportTips":true,"SleepTips":true}) raises the matching new-tip flag of AppApplication and is
 * passed on to MainActivity as MESSAGE_RECEIVED_ACTION with the extras under KEY_EXTRAS, where the
 * review screens switch their tips icon.
 */
package com.zalvazo.smartwristband.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.zalvazo.smartwristband.mobile.AppApplication;
import com.zalvazo.smartwristband.mobile.MainActivity;

public class PushMessageReceiver extends BroadcastReceiver {
	private static final String TAG = "PushMessageReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			return;
		}
		String extras = intent.getStringExtra(JPushInterface.EXTRA_EXTRA);
		Log.i(TAG, "custom message: " + intent.getStringExtra(JPushInterface.EXTRA_MESSAGE)
				+ " extras: " + extras);
		if (!PushCategory.containKeyWords(extras)) {
			return;
		}

		// Only raises flags: a sleep-tips message leaves a pending sport tip marked new, and back.
		PushCategory category = PushCategory.parse(extras);
		AppApplication app = (AppApplication) context.getApplicationContext();
		if (category.isSportTips()) {
			app.setPushSportTipsNew(true);
		}
		if (category.isSleepTips()) {
			app.setPushSleepTipsNew(true);
		}

		Intent msgIntent = new Intent(MainActivity.MESSAGE_RECEIVED_ACTION);
		msgIntent.setPackage(context.getPackageName());
		msgIntent.putExtra(MainActivity.KEY_EXTRAS, extras);
		context.sendBroadcast(msgIntent);
	}
}
