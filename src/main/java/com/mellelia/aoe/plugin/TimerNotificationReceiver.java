/*
 * Re-arms the weekly start and end notification alarms whenever a broadcast arrives. For a
 * package-replaced broadcast it does so only when the data string equals "package:" plus this
 * app's own package name.
 */
package com.mellelia.aoe.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TimerNotificationReceiver extends BroadcastReceiver {

	private static final String TAG = TimerNotificationReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.d(TAG, "TimerNotificationReceiver:onReceive");
		// パッケージ更新時は自パッケージの場合のみ、それ以外のアクションでは常にアラームを再設定する
		if(!intent.getAction().equals(Intent.ACTION_PACKAGE_REPLACED)
				|| intent.getDataString().equals("package:"+context.getPackageName())) {
			// Start and end are scheduled separately, each under its own id, so both alarms are
			// set again.
			TimerNotificationService.startAlarm(context, NotificationUtil.NOTIFICATION_EVENT_START);
			TimerNotificationService.startAlarm(context, NotificationUtil.NOTIFICATION_EVENT_END);
		}
	}
}
