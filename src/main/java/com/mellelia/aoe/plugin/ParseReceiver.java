/*
 * Handles Parse push broadcasts: onReceive pulls the alert text from the push JSON and posts it as
 * notification id 0 unless it matches the previous alert, while onPushOpen records the open for
 * analytics.
 */
package com.mellelia.aoe.plugin;

import android.content.Context;
import android.content.Intent;

import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class ParseReceiver extends ParsePushBroadcastReceiver {

	private static final String TAG = ParseReceiver.class.getSimpleName();

	@Override
	public void onPushOpen(Context context, Intent intent) {

		ParseAnalytics.trackAppOpenedInBackground(intent);

		// 起動画面以外の画面を表示させる場合は別途実装する
		String json = intent.getExtras().getString(KEY_PUSH_DATA);

		LogUtil.d(TAG, "onPushOpen " + json);
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		// Overrides the base handling entirely; a payload without an alert, or with unparsable
		// JSON, is ignored.
		LogUtil.d(TAG, "onReceive");

		String json = intent.getExtras().getString(KEY_PUSH_DATA);

		String msg = "";

		try {
			JSONObject jsonObj = new JSONObject(json);
			if ( jsonObj == null || !jsonObj.has("alert")) {
				return;
			} else {
				msg = jsonObj.optString("alert", "");
			}
		} catch (JSONException e) {
			LogUtil.e(TAG, e.getMessage());
			return;
		}

		if (!"".equals(msg)) {
			
			// The previous text is read before the new one is saved, so the comparison is made
			// against the earlier push; the trimmed texts decide whether it is a repeat.
			String preMsg = NotificationUtil.getPreNotificationMessage(context);
			
			if (!NotificationUtil.saveNotificationMessage(context, msg)) {
				LogUtil.e(TAG, "save pre notification message fail.");
			}

			if (msg.trim().equals(preMsg.trim())) {
				LogUtil.w(TAG, "msg is already received.");
			} else {
				NotificationUtil.notify(context, intent, NotificationUtil.NOTIFICATION_PARSE, msg, msg);
			}
		}
		
	}
}
