/*
 * Holds a public, mutable static isDebug flag that starts false.
 */
package com.mellelia.aoe.plugin;

public class ConstSetting {
	
	private static String TAG = ConstSetting.class.getSimpleName();
	
	public static boolean isDebug = false;

}
