/*
 * Wraps four android.util.Log levels. Each call is dropped unless ConstSetting.isDebug is true,
 * and the flag is read on every call, so changing it takes effect at once.
 */
package com.mellelia.aoe.plugin;

import android.util.Log;

/**
 * Logs through android.util.Log only while ConstSetting.isDebug is on.
 */
public final class LogUtil {

	private LogUtil() {}

	public static void d(String tag, String msg) {
		if (ConstSetting.isDebug) {
			Log.d(tag, msg);
		}
	}

	public static void i(String tag, String msg) {
		if (ConstSetting.isDebug) {
			Log.i(tag, msg);
		}
	}

	public static void w(String tag, String msg) {
		if (ConstSetting.isDebug) {
			Log.w(tag, msg);
		}
	}

	public static void e(String tag, String msg) {
		if (ConstSetting.isDebug) {
			Log.e(tag, msg);
		}
	}
}
