// Stand-in for Unity's player class (com.unity3d.player.UnityPlayer), which the Unity engine ships:
// only the member this plug-in reads. Not the engine; see README.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
	/** The player's current activity, set by UnityPlayerActivity when it is created. */
	public static Activity currentActivity;
}
