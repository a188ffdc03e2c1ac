/*
 * Initializes Parse when the application process starts, reading the app ID and client key from
 * the manifest's application meta-data. Before that, checkManifest checks for the
 * com.google.android.gsf package and the C2D_MESSAGE permission. When the permission is declared
 * but not granted, it forces Parse's internal push type to GCM by reflection. checkManifest runs
 * before Parse.initialize, so the forced value is already in place when Parse starts.
 */
package com.mellelia.aoe.plugin;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import com.parse.Parse;

import java.lang.reflect.Field;

public class AoeApplication extends Application {

	private static final String TAG = AoeApplication.class.getSimpleName();

	
	
	@Override
	public void onCreate() {
		LogUtil.d(TAG,"onCreate");
		
		super.onCreate();
		
		try {
			ApplicationInfo ai =
					  getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// A key that is absent gives null from getString, and that null is passed on to
			// Parse.initialize.
			String applicationID = ai.metaData.getString("PARSE_APP_ID");
			String clientKey = ai.metaData.getString("PARSE_CLIENT_KEY");
			LogUtil.e(TAG,"applicationID :" + applicationID);
			// Only whether a client key exists is logged; its value is masked as ****.
			LogUtil.e(TAG,"clientKey : " + (clientKey != null ? "****" : "null"));

			checkManifest();
			
			// Verbose logging is switched on before initialize, so Parse's startup messages are
			// logged too.
			Parse.setLogLevel(Parse.LOG_LEVEL_VERBOSE);			
			Parse.initialize(this, applicationID , clientKey);
		} catch (NameNotFoundException e) {
			// If the package's own info cannot be read, Parse is left uninitialized.
			LogUtil.e(TAG,"parse meta data not found");
		}		

		
	}



	private void checkManifest () {
		// Built from the running package name, so it equals Manifest.permission.C2D_MESSAGE only
		// when the package is com.mellelia.aoe.
		String c2d = getPackageName() + ".permission.C2D_MESSAGE";
		
	
		// GCM非サポート端末の場合
	  try {
	    // GCM support is judged by whether the com.google.android.gsf package is installed;
	    // without it the method returns before the permission is examined.
	    PackageInfo info = getPackageManager().getPackageInfo("com.google.android.gsf", 0);
	    if (info == null) {
	      LogUtil.e(TAG,"gcm is not supported");
	      return;
	    }
	  } catch (NameNotFoundException e) {
	    LogUtil.e(TAG,"gcm is not supported");
	    return;
	  }

	  // permissionがない場合
	  try {        
	    // getPermissionInfo throws NameNotFoundException when no installed app declares the
	    // permission, which lands in the outer catch; its return value is not needed.
	    getPackageManager().getPermissionInfo(c2d, PackageManager.GET_PERMISSIONS);
	    if (getPackageManager().checkPermission(c2d, getPackageName()) != PackageManager.PERMISSION_GRANTED) {
	    	
	    	// PushType / ManifestInfo は直接参照できないため、リフレクションで pushType に GCM を設定する
	    	try {
	    		
	    		// Reads the public static PushType.GCM constant and writes it into the private
	    		// static ManifestInfo.pushType field; any reflection failure is only logged and
	    		// Parse keeps its own choice.
	    		Class<?> pushTypeClass = Class.forName("com.parse.PushType");
	    		Field gcmField =  pushTypeClass.getField("GCM");
	    		Object gcm = gcmField.get(null);
	    		
	    		Class<?> manifestInfoClass = Class.forName("com.parse.ManifestInfo");
	    		Field pushTypeField = manifestInfoClass.getDeclaredField("pushType");
	    		pushTypeField.setAccessible(true);
	    		pushTypeField.set(null, gcm);
	        	
			} catch (ClassNotFoundException e) {
				LogUtil.e(TAG,"reflection fail ClassNotFoundException");
			} catch (IllegalArgumentException e) {
				LogUtil.e(TAG,"reflection fail IllegalArgumentException");
			} catch (IllegalAccessException e) {
				LogUtil.e(TAG,"reflection fail IllegalAccessException");
			} catch (NoSuchFieldException e) {
				LogUtil.e(TAG,"reflection fail NoSuchFieldException");
			}
		
	    }
	  } catch (NameNotFoundException e) {
	    LogUtil.e(TAG,"permission not found c2d");
	  }
		
	}




}
