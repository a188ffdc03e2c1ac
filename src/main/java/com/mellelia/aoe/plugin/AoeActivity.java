/*
 * Makes Unity's player activity an InstanceHolder too: set, get and remove all go to an
 * InstanceHolderImpl that the activity owns, so stored objects last as long as this activity
 * instance.
 */
package com.mellelia.aoe.plugin;

import com.mellelia.jackpot.InstanceHolder;
import com.mellelia.jackpot.InstanceHolderImpl;
import com.unity3d.player.UnityPlayerActivity;

/**
 * The launcher activity: Unity's player activity, keeping the plug-in's instances (FileSystem.getInstance).
 */
public class AoeActivity extends UnityPlayerActivity implements InstanceHolder {

	private final InstanceHolder mInstanceHolder = new InstanceHolderImpl();

	@Override
	public void set(String keyName, Object obj) {
		mInstanceHolder.set(keyName, obj);
	}

	@Override
	public Object get(String keyName) {
		return mInstanceHolder.get(keyName);
	}

	@Override
	public void remove(String keyName) {
		mInstanceHolder.remove(keyName);
	}
}
