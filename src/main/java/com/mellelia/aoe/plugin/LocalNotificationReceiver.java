package com.mellelia.aoe.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Posts the notification of a one-shot alarm set by AoeClientPlugin.SetLocalNotificationInterval.
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

	private static final String TAG = LocalNotificationReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.d(TAG, "onReceive");
		NotificationUtil.notify(context, intent);
	}
}
