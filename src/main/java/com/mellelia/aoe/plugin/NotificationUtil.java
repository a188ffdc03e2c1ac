/*
 * Builds and persists local notifications: it maps a notification id to its receiving component,
 * creates the matching Intent and PendingIntent, stores weekly schedules as JSON strings in the
 * default SharedPreferences, and posts the visible notification. Id 1 goes to
 * LocalNotificationReceiver as a broadcast, ids 2 and 3 go to TimerNotificationService as a
 * service, and id 0 has no receiver and is passed straight to notify for Parse pushes. The same
 * preferences also hold the last Parse push text, which ParseReceiver uses to drop repeats. The
 * schedule and intent helpers are synchronized on the class; the push-message helpers are not.
 */
package com.mellelia.aoe.plugin;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationUtil {
	
	private static final String TAG = NotificationUtil.class.getSimpleName();
	
	/**
	 * Extra keys written by the scheduling side and read back by notify(Context, Intent).
	 */
	public static final String INTENT_KEY_TITLE = "TITLE";
	public static final String INTENT_KEY_MESSAGE = "MESSAGE";
	public static final String INTENT_KEY_NOTIFICATION_ID = "NOTIFICATION_ID";
	
	/**
	 * Notification ids; each one doubles as the PendingIntent request code and as the system
	 * notification id.
	 */
	public static final int NOTIFICATION_PARSE = 0;
	public static final int NOTIFICATION_AP_REST = 1;
	public static final int NOTIFICATION_EVENT_START = 2;
	public static final int NOTIFICATION_EVENT_END = 3;
	
	private NotificationUtil() {}
	
	public static synchronized Intent getNotificationIntent(Context context, int notificationId) {
		Intent intent = new Intent(context, getReceiver(notificationId));
		// Appending the id to the action keeps the intents for different ids distinct, e.g. id 2
		// gets an action ending in LOCALPUSH2.
		intent.setAction("com.mellelia.aoe.intent.action.LOCALPUSH" + String.valueOf(notificationId));
		return intent;
	}
	
	
	public static synchronized PendingIntent getPendingIntent(Context context, int notificationId, Intent intent) {
		// Compares class identity: a service target needs getService, a broadcast receiver
		// getBroadcast; an unknown id throws from getReceiver.
		if (getReceiver(notificationId) == TimerNotificationService.class) {
			return PendingIntent.getService(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		}
		return PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
	}
	

	public static synchronized boolean saveNotificationData(Context context, int notificationId,
			String title, String message, int dayOfWeek, int hour) {
		LogUtil.d(TAG, "saveNotificationData:" + notificationId);

		// Saved under LOCAL_NOTIFICATION_<id> as an object with title, message, day_of_week and
		// hour, replacing any earlier schedule for the same id.
		JSONObject json = new JSONObject();
		try {
			json.put(JSON_KEY_TITLE, title);
			json.put(JSON_KEY_MESSAGE, message);
			json.put(JSON_KEY_DAYOFWEEK, dayOfWeek);
			json.put(JSON_KEY_HOUR, hour);

		} catch (JSONException e) {
			LogUtil.e(TAG, e.getMessage());
			return false;
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = pref.edit();

		String key = getNotificationDataKey(notificationId);
		editor.putString(key, json.toString());

		// commit writes synchronously and returns whether it succeeded, which
		// SetLocalNotificationRepeatable uses to decide whether to start the alarm.
		return editor.commit();
	}

	/**
	 * Returns null when the key is missing, when the stored string is empty, or when the JSON
	 * lacks any of the four fields, since getString and getInt throw on a missing key.
	 */
	public static synchronized Notification getNotificationData(Context context, int notificationId) {
		LogUtil.d(TAG, "getNotificationData:" + notificationId);

		String key = getNotificationDataKey(notificationId);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		if (!pref.contains(key)) {
			LogUtil.d(TAG, "shardPreferences is not contains:" + key);
			return null;
		}

		String json = pref.getString(key, "");
		if ("".equals(json)) {
			LogUtil.d(TAG, "shardPreferences has not data:" + key);
			return null;
		}

		Notification result = new Notification();

		try {
			JSONObject jsonObj = new JSONObject(json);
			result.setTitle(jsonObj.getString(JSON_KEY_TITLE));
			result.setMessage(jsonObj.getString(JSON_KEY_MESSAGE));
			result.setDayOfWeek(jsonObj.getInt(JSON_KEY_DAYOFWEEK));
			result.setHour(jsonObj.getInt(JSON_KEY_HOUR));
		} catch (JSONException e) {
			LogUtil.e(TAG, e.getMessage());
			return null;
		}

		return result;
	}

	public static synchronized boolean removeNotificationData(Context context, int notificationId) {
		// Only ids 2 and 3 have stored schedules; for any other id nothing is removed and true is
		// returned.
		if (notificationId != NOTIFICATION_EVENT_START && notificationId != NOTIFICATION_EVENT_END) {
			return true;
		}

		LogUtil.d(TAG, "removeNotificationData:" + notificationId);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = pref.edit();

		String key = getNotificationDataKey(notificationId);
		editor.remove(key);

		return editor.commit();
	}
	
	
	public static void notify(final Context context, final Intent intent) {

		String title = intent.getStringExtra(NotificationUtil.INTENT_KEY_TITLE);
		String message = intent.getStringExtra(NotificationUtil.INTENT_KEY_MESSAGE);
		// A missing id extra falls back to 0.
		Integer notificationId = intent.getIntExtra(NotificationUtil.INTENT_KEY_NOTIFICATION_ID, 0);

		notify(context, intent, notificationId, title, message);
	}

	public static void notify(final Context context, final Intent intent, Integer notificationId, String title,
			String message) {
		
		LogUtil.d(TAG, "notify:" + notificationId.toString());
		
		// Tapping the notification opens the app's launch activity; request code 0 with
		// FLAG_CANCEL_CURRENT means each notify replaces the previous content PendingIntent.
		Intent targetIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, targetIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo app=null;
		try {
			app = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		 return;
		}

		// The small icon is the drawable named notice_icon, and getIdentifier returns 0 when it is
		// absent; the large icon is the application icon decoded to a bitmap.
		int smallIconID = context.getResources().getIdentifier("notice_icon", "drawable", context.getPackageName());		
		int largeIconID = app.icon;
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), largeIconID);
		
		// v4 support library の NotificationCompat.Builder を利用
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setContentIntent(contentIntent);
		builder.setTicker(title);
		builder.setSmallIcon(smallIconID);
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setLargeIcon(bitmap);
		builder.setWhen(System.currentTimeMillis());
		// DEFAULT_ALL turns on the default sound, vibration and lights, and setAutoCancel removes
		// the notification when it is tapped.
		builder.setDefaults(NotificationCompat.DEFAULT_ALL);
		builder.setAutoCancel(true);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posting with an id already in use replaces that notification, so all Parse pushes, which
		// use id 0, share one slot.
		notificationManager.notify(notificationId, builder.build());
	}

	private static final String JSON_KEY_TITLE = "title";
	private static final String JSON_KEY_MESSAGE = "message";
	private static final String JSON_KEY_DAYOFWEEK = "day_of_week";
	private static final String JSON_KEY_HOUR = "hour";

	private static String KEY_NOTIFICATION = "LOCAL_NOTIFICATION_";

	private static String getNotificationDataKey(int notificationId) {
		return KEY_NOTIFICATION + String.valueOf(notificationId);
	}

	
	/**
	 * Id 0 and every id above 3 fall through the switch to the exception.
	 */
	private static Class getReceiver(int notificationId)
	{
		switch (notificationId) {
		case NOTIFICATION_AP_REST:
			return LocalNotificationReceiver.class;
		
		case NOTIFICATION_EVENT_START:
		case NOTIFICATION_EVENT_END:
			return TimerNotificationService.class;
		}
		throw new IllegalArgumentException();
	}
	
	/**
	 * Preference key for the text of the last Parse push, kept across launches.
	 */
	private static String PRE_PUSH_MESSAGE = "pre_push_message";
	
	public static boolean saveNotificationMessage(Context context, String message) {
		LogUtil.d(TAG, "saveNotificationMessage:" + message);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Editor editor = pref.edit();

		editor.putString(PRE_PUSH_MESSAGE, message);

		return editor.commit();
	}
	
	
	public static String getPreNotificationMessage(Context context) {
		LogUtil.d(TAG, "getPreNotificationMessage");

		String msg = "";
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty string when no message has been saved.
		if (!pref.contains(PRE_PUSH_MESSAGE)) {
			LogUtil.d(TAG, "shardPreferences is not contains:" + PRE_PUSH_MESSAGE);
			return msg;
		}		
		
		msg = pref.getString(PRE_PUSH_MESSAGE, "");
		LogUtil.d(TAG, "msg:" + msg);
		
		return msg;
	}
}
