/*
 * Exposes the methods a Unity game calls to register the Parse installation, read and update its
 * fields, schedule or cancel local notifications, share a downloaded image with text, and copy
 * text to the clipboard. Installation changes go through ParseInstallation.getCurrentInstallation
 * and are saved in the background. Local notifications get their Intent and PendingIntent from
 * NotificationUtil and are armed with AlarmManager: one-shot alarms directly here, weekly ones
 * through saved preference data and TimerNotificationService. The static lastNotificationId tracks
 * the last one-shot alarm so the next one replaces it, and Init resets it to -1. The Android
 * context comes from UnityPlayer.currentActivity.
 */
package com.mellelia.aoe.plugin;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;

import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.SaveCallback;
import com.squareup.picasso.Picasso;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unity から呼び出されるプラグイン
 */
public class AoeClientPlugin {

	/** TAG   */
	private static final String TAG = AoeClientPlugin.class.getSimpleName();
	/** Unity game object name */
	private String objectName = "";
	/**Parse Table field name */
	private final String IS_PUSHNOTIFICATION_ENABLED = "isPushNotificationEnabled";
	private final String IS_PUSHAPREFRESH_ENABLED = "isPushApRefreshEnabled";
	private final String IS_PUSHNEWS_ENABLED = "isPushNewsEnabled";
	private final String IS_PUSHEVENTSTART_ENABLED = "isPushEventStartEnabled";
	private final String IS_PUSHEVENTEND_ENABLED = "isPushEventEndEnabled";
	private final String IS_PUSHMAINTENANCE_ENABLED = "isPushMaintenanceEnabled";	
	
	
	/**
	 * Id of the one-shot alarm last set by SetLocalNotificationInterval, or -1 when none is
	 * pending; static, so every plugin instance shares it.
	 */
	private static int lastNotificationId;
	
	public void Init(String objectName) {
		LogUtil.d(TAG,"Init");
		
		// -1 marks no pending alarm, so the first interval call after Init skips the cancel step.
		lastNotificationId = -1; 
		this.objectName = objectName;
	}

	public void Destroy() {
		
	}
	
	/**
	 *  Parse登録
	 */
	public void InitParse(){
		LogUtil.d(TAG,"InitParse");
		
		// isPushNotificationEnabled is defaulted to true only when the column has never been set,
		// so a value the player turned off survives later calls.
		final ParseInstallation currentInstallation = ParseInstallation.getCurrentInstallation();
		if (currentInstallation.get(IS_PUSHNOTIFICATION_ENABLED) == null) {
			currentInstallation.put(IS_PUSHNOTIFICATION_ENABLED, true);
		}

		// The save result reaches only the log; InitParse returns before the save completes.
		currentInstallation.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				if (e == null) {
					LogUtil.d(TAG, "parse installation success");
				} else {
					e.printStackTrace();
					LogUtil.e(TAG,"parse installation fail");
				}
			}
		});
	}
	

	/**.
	 * parse data
	 * @return InstallationData
	 */
	public String GetParseInstallationData() {
		// Builds a flat JSON string of selected installation fields for Unity; keys whose value is
		// null are left out, and on a JSONException the fields added before it are still returned.
		JSONObject jsonObj = new JSONObject();
		ParseInstallation pi = ParseInstallation.getCurrentInstallation();
		if (pi != null) {
			try {

				// When getObjectId returns null, JSONObject.put with a null value leaves the key
				// out.
				jsonObj.put("objectId", pi.getObjectId());
				// Each value is stored in its toString form, so numbers and dates reach Unity as
				// strings.
				jsonObj = setParseObjToJsonObj(pi, jsonObj, "deviceType");
				jsonObj = setParseObjToJsonObj(pi, jsonObj, "installationId");
				jsonObj = setParseObjToJsonObj(pi, jsonObj, "deviceToken");
				jsonObj = setParseObjToJsonObj(pi, jsonObj, "pushType");
				jsonObj = setParseObjToJsonObj(pi, jsonObj, "timeZone");
				jsonObj = setParseObjToJsonObj(pi, jsonObj, "appVersion");
				jsonObj = setParseObjToJsonObj(pi, jsonObj, "appName");
				jsonObj = setParseObjToJsonObj(pi, jsonObj, "parseVersion");
				jsonObj = setParseObjToJsonObj(pi, jsonObj, "deviceTokenLastModified");
				jsonObj = setParseObjToJsonObj(pi, jsonObj, "appIdentifier");

			} catch (JSONException e) {
				LogUtil.e(TAG,e.getMessage());
			}
		}
		return jsonObj.toString();
	}


	/**
	 * Parseテーブルfield設定変更(for boolean)
	 * 
	 * @param columnName
	 * @param columnValue
	 */
	public void UpdateParseColumn(String columnName, boolean columnValue) {
		LogUtil.d(TAG, "UpdateParseColumn:" + columnName);

		ParseInstallation obj = ParseInstallation.getCurrentInstallation();
		// columnName is used as given, so any installation column can be written; saveInBackground
		// reports no result or error back to the caller.
		obj.put(columnName, columnValue);
		obj.saveInBackground();
	}

	/**
	 * Parseテーブルfield設定変更(for string)
	 * 
	 * @param columnName
	 * @param columnValue
	 */
	public void UpdateParseColumn(String columnName, String columnValue) {
		LogUtil.d(TAG, "UpdateParseColumn:" + columnName);

		ParseInstallation obj = ParseInstallation.getCurrentInstallation();
		// Same as the boolean overload; which one runs depends on the Java type of columnValue.
		obj.put(columnName, columnValue);
		obj.saveInBackground();
	}

	/**
	 * ParseObject → JSONObject
	 * 
	 * @param parse
	 * @param json
	 * @param key
	 * @return
	 * @throws JSONException
	 */
	private JSONObject setParseObjToJsonObj(ParseObject parse, JSONObject json, String key) throws JSONException {
		// A key that is absent or holds null is skipped rather than written into the JSON.
		if (parse.get(key) != null) {
			json.put(key, parse.get(key).toString());
		}

		return json;
	}



	/**
	 * 指定interval(秒)後、ローカルプッシュ送信
	 * @param int notificationId notificationId
	 * @param String title title
	 * @param String message message
	 * @param int secAfter secAfter
	 */
	public void SetLocalNotificationInterval(int notificationId, String title,String message,int secAfter) {
		LogUtil.i(TAG,"sendNotification notificationId:" + String.valueOf(notificationId) + " secAfter:" + String.valueOf(secAfter));
		
		// すでにローカルプッシュがある場合、予約済みのデータが削除されてから登録
		if( lastNotificationId != -1 )
		{
			// Only one one-shot alarm is tracked, so a new call cancels the previous id first;
			// cancelling also resets lastNotificationId to -1 and, for ids 2 and 3, deletes their
			// saved schedule.
			CancelLocalNotification(lastNotificationId);
		}
		
		final Context context = UnityPlayer.currentActivity.getApplicationContext();

		Intent intent;
		try {
			// getReceiver accepts only ids 1, 2 and 3; any other id throws
			// IllegalArgumentException and nothing is scheduled.
			intent = NotificationUtil.getNotificationIntent(context, notificationId);
		} catch (IllegalArgumentException e) {
			LogUtil.e(TAG, "get notification intent fail.");
			return;
		}
		
		intent.putExtra(NotificationUtil.INTENT_KEY_TITLE, title);
		intent.putExtra(NotificationUtil.INTENT_KEY_MESSAGE, message);
		intent.putExtra(NotificationUtil.INTENT_KEY_NOTIFICATION_ID, notificationId);

		// Fire time is now plus secAfter seconds, e.g. secAfter 3600 fires one hour after the
		// call; a negative secAfter gives a time in the past, which AlarmManager delivers at once.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, secAfter);

		PendingIntent sender;
		try {
			// Ids 2 and 3 get a service PendingIntent and id 1 a broadcast one, with the id as
			// request code; FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent before
			// creating the new one.
			sender = NotificationUtil.getPendingIntent(context, notificationId, intent);
		} catch (IllegalArgumentException e) {
			LogUtil.e(TAG, "get pending intent fail.");
			return;
		}

		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP uses wall-clock time and wakes the device at the fire time.
		am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		
		// Recorded only after the alarm is set, so an early return leaves lastNotificationId at -1
		// or at its earlier cancelled value.
		lastNotificationId = notificationId; 
	}

	/**
	 * 指定曜日・時刻に繰り返しローカルプッシュ送信
	 * 
	 * @param notificationId
	 * @param title
	 * @param message
	 * @param dayOfWeek
	 * @param hour
	 */
	public void SetLocalNotificationRepeatable(int notificationId, String title, String message, int dayOfWeek,
			int hour) {
		LogUtil.i(TAG, "SetLocalNotificationRepeatable:" + String.valueOf(notificationId) + " dayOfWeek:"
				+ String.valueOf(dayOfWeek) + " hour:" + String.valueOf(hour));

		// Clears any alarm and stored schedule for this id before saving the new one; it also
		// resets lastNotificationId to -1, even if that held a different id.
		CancelLocalNotification(notificationId);

		Context context = UnityPlayer.currentActivity.getApplicationContext();

		// startAlarm receives only the id, not the title, message, day or hour, so the schedule is
		// saved first; if the commit fails no alarm is started.
		if (!NotificationUtil.saveNotificationData(context, notificationId, title, message, dayOfWeek, hour)) {
			LogUtil.e(TAG, "save notification data fail.");
		} else {
			TimerNotificationService.startAlarm(context, notificationId);
		}
	}
	
	/**
	 * ローカルプッシュキャンセル
	 * @param notificationId
	 */
	public void CancelLocalNotification(int notificationId) {
		LogUtil.i(TAG, "CancelLocalNotification:" + String.valueOf(notificationId));

		Context context = UnityPlayer.currentActivity.getApplicationContext();

		Intent intent;
		try {
			// The intent must have the same component and action as the one used when scheduling,
			// so that AlarmManager.cancel matches the PendingIntent built from it.
			intent = NotificationUtil.getNotificationIntent(context, notificationId);
		} catch (IllegalArgumentException e) {
			LogUtil.e(TAG, "get notification intent fail.");
			return;
		}

		PendingIntent sender;
		try {
			sender = NotificationUtil.getPendingIntent(context, notificationId, intent);
		} catch (IllegalArgumentException e) {
			LogUtil.e(TAG, "get pending intent fail.");
			return;
		}

		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);
		
		// Reset whichever id was cancelled.
		lastNotificationId = -1;

		// removeNotificationData returns true without touching storage for ids other than 2 and 3.
		if (!NotificationUtil.removeNotificationData(context, notificationId)) {
			LogUtil.e(TAG, "remove notification data fail.");
		}
	}
	
	
	/**
	 * Call Twitter with URL
	 * @param text text
	 * @param url image url
	 * @return
	 */
	public boolean ShareViaTwitter(final String text ,final String url){
		
		LogUtil.i(TAG, "ShareViaTwitter:" + text + ", " + url);
		
		final Context context = UnityPlayer.currentActivity.getApplicationContext();
		
		Bitmap bmp = null;
		
		try {
			// Picasso's get downloads synchronously, so this call blocks the calling thread until
			// the image arrives or the download fails.
			bmp = Picasso.with(context).load(url).get();
			if( bmp == null ){
				LogUtil.e(TAG, "image download fail.");
				return false;
			}
		} catch (IOException e) {
			LogUtil.e(TAG, e.getMessage());
			return false;
		}
		
		// The file name is the current time as yyyy-MM-dd_kk.mm.ss, with kk the hour from 1 to 24,
		// so shares made in different seconds write different files.
		String imageName = DateFormat.format("yyyy-MM-dd_kk.mm.ss", System.currentTimeMillis()).toString();
		
		Uri imageUri = getSavedImageUri(bmp, imageName);
		if(imageUri == null ){
			LogUtil.e(TAG, "saved uri is null.");
		}
		
		// Create the new Intent using the 'Send' action.
	    Intent share = new Intent(android.content.Intent.ACTION_SEND);

	    // Add the relevant data to the intent.
	    share.putExtra(Intent.EXTRA_TEXT, text);
	    share.putExtra(Intent.EXTRA_STREAM, imageUri);
	    
	    // Set the MIME type
	    share.setType("image/jpeg");
	    
	    // Twitter のアクティビティがあれば直接指定し、なければチューザーを表示
	    List<ResolveInfo> resInfoList = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(share,PackageManager.MATCH_DEFAULT_ONLY);
	    // Targets the first resolved activity whose class name contains lowercase twitter; the
	    // match is case-sensitive, and with no match a chooser titled Choose one is shown instead.
	    boolean twitter=false;
	    for (ResolveInfo resInfo : resInfoList) {
	        if (resInfo.activityInfo.name.contains("twitter")) {
	            share.setClassName(resInfo.activityInfo.packageName,resInfo.activityInfo.name);
	            twitter = true;
	            break;
	        }
	    }
	    // True is returned once the activity has been started, not when the share finishes.
	    UnityPlayer.currentActivity.startActivity(twitter? share:Intent.createChooser(share, "Choose one"));
		
		return true;
	}
	

	/**
	 * Copy Text to Clipboard
	 */
	public boolean CopyClipboard(final String message)
	{
		LogUtil.d(TAG,"CopyClipboard::" + message);
		
		final Activity activity = UnityPlayer.currentActivity;
		
		// The clipboard is set on the UI thread through runOnUiThread, so true is returned before
		// the copy has happened.
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				ClipData.Item item = new ClipData.Item(message);
				String mimeType[] = new String[1];
				mimeType[0] = ClipDescription.MIMETYPE_TEXT_PLAIN;
				// The clip is labelled text_data and declares a single plain-text MIME type.
				ClipData cd = new ClipData(new ClipDescription("text_data", mimeType), item);
				ClipboardManager cbr = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
				cbr.setPrimaryClip(cd);
			}
		});
		
		return true;
	}


	/**
	 * 保存Image Uri取得
	 * @param bitmap
	 * @param imageName
	 * @return
	 */
	private Uri getSavedImageUri(final Bitmap bitmap, String imageName){
		
		// ** ターゲットSDカード変更の場合、要修正
		File targetSdCardDir = Environment.getExternalStorageDirectory();
        // Looks for sd and then external_sd folders under the primary external storage directory
        // and uses the first that exists as a directory, otherwise the storage root, e.g. with
        // <root>/sd present the file goes to <root>/sd/Aoe/<imageName>.
        File testSdDir = new File(targetSdCardDir, "sd");
        File testExternalSdDir = new File(targetSdCardDir, "external_sd");
        
        String savedPath = null;
        
        //ex: sdCardDir + "/Aoe" + "/" + "yyyy-MM-dd_kk.mm.ss"
        if (testSdDir.exists() && testSdDir.isDirectory()) {
        	savedPath = testSdDir + File.separator + "Aoe" + File.separator + imageName;
        } else if (testExternalSdDir.exists() && testExternalSdDir.isDirectory()) {
        	savedPath = testExternalSdDir + File.separator + "Aoe" + File.separator + imageName;
        } else {
        	savedPath = targetSdCardDir + File.separator + "Aoe" + File.separator + imageName;
        }
		
		File imageFile = new File(savedPath);
        File parentFile = imageFile.getParentFile();
        // mkdir creates only the Aoe folder, not any missing ancestors, and its result is ignored;
        // a failure shows up later as an IOException when the file is opened.
        parentFile.mkdir(); // フォルダが無い時のため
        
        ByteArrayOutputStream baos = null;
        Uri result = null;
        try {
			baos = new ByteArrayOutputStream();
			// The bitmap is encoded to JPEG at quality 100 in memory before the file is opened,
			// and the bytes are then written in one call.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			baos.flush();
			
			byte[] imageByte = baos.toByteArray();
			baos.close();
		    
		    FileOutputStream fos = new FileOutputStream(savedPath);
		    try {
		    	fos.write(imageByte, 0, imageByte.length);
		    	fos.flush();
		    } finally {
		    	// Closed in finally, so the stream is released even when the write throws.
		    	fos.close();
		    }
		} catch (IOException e) {
			// Any IOException while encoding or writing yields null.
			return result;
		}

        // The result is a file-scheme Uri for the written path.
        result = Uri.fromFile(new File(savedPath));
        
        return result;
	}
	
}
