/*
 * Schedules weekly repeating wake-up alarms from saved notification data, and shows the
 * notification when an alarm's intent is handled. startAlarm looks up the data for an id, builds
 * an intent that carries the title, message and id, and wraps it in a pending intent for
 * AlarmManager. onHandleIntent runs on the IntentService worker thread and passes each delivered
 * intent to NotificationUtil.notify. A missing record or a failed intent lookup ends scheduling
 * after a log line, without setting any alarm.
 */
package com.mellelia.aoe.plugin;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.TimeZone;

public class TimerNotificationService extends IntentService {

	private static final String TAG = TimerNotificationService.class.getSimpleName();

	public TimerNotificationService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LogUtil.d(TAG, "onHandleIntent:" + intent.getIntExtra(NotificationUtil.INTENT_KEY_NOTIFICATION_ID, 0));
		NotificationUtil.notify(getApplicationContext(), intent);
	}

	/**
	 * Synchronized on the class, so calls from the receiver schedule one id at a time.
	 */
	public synchronized static void startAlarm(Context context, int id) {
		LogUtil.d(TAG, "startAlarm:" + id);
		Notification data = NotificationUtil.getNotificationData(context, id);

		if (data != null) {
			LogUtil.d(TAG, "savedNotificationData:" + data.getTitle() + " dayOfWeek:" + data.getDayOfWeek() + " hour:" + data.getHour());

			Intent i;
			try {
				i = NotificationUtil.getNotificationIntent(context, id);
			} catch (IllegalArgumentException e) {
				LogUtil.e(TAG, "get notification intent fail.");
				return;
			}

			i.putExtra(NotificationUtil.INTENT_KEY_TITLE, data.getTitle());
			i.putExtra(NotificationUtil.INTENT_KEY_MESSAGE, data.getMessage());
			i.putExtra(NotificationUtil.INTENT_KEY_NOTIFICATION_ID, id);

			PendingIntent sender;
			try {
				sender = NotificationUtil.getPendingIntent(context, id, i);
			} catch (IllegalArgumentException e) {
				LogUtil.e(TAG, "get pending intent fail.");
				return;
			}

			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(TimeZone.getDefault());
			// Setting the day of week moves within the calendar's current week, so the result can
			// be earlier than now. For example, on a Wednesday with a Monday 9 o'clock setting, it
			// lands on this week's Monday 09:00, which the check below pushes seven days ahead.
			cal.set(Calendar.DAY_OF_WEEK, data.getDayOfWeek());
			cal.set(Calendar.HOUR_OF_DAY, data.getHour());
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);

			if (cal.getTimeInMillis() < System.currentTimeMillis()) {
				cal.add(Calendar.DAY_OF_MONTH, 7);
			}

			LogUtil.d(TAG, "notify date:" + cal.toString());

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The first trigger is the computed wall-clock time, and the alarm then repeats every
			// seven days; RTC_WAKEUP wakes the device for it.
			am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY * 7, sender);
		}
	}
}
