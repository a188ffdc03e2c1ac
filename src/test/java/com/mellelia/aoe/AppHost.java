package com.mellelia.aoe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mellelia.aoe.plugin.AoeActivity;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the app's launcher activity as Android does, and runs the main looper while a test waits. */
public final class AppHost {
	private AppHost() {}

	public static Activity launch() {
		Context app = RuntimeEnvironment.getApplication();
		// The manifest's launcher intent, the one Android starts the app with.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		return Robolectric.buildActivity(AoeActivity.class, launch).setup().get();
	}

	/** The title of the notification posted under this id, or null. */
	public static String notificationTitle(int id) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(id);
		return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE);
	}

	/** Runs the main looper until done holds, for 10 s at most; returns done's last answer. */
	public static boolean idleUntil(BooleanSupplier done) throws InterruptedException {
		// 100 rounds with 100 ms sleeps make the 10 s bound; done is checked after each idle so
		// posts from other threads are seen.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(100);
		}
		// One last check, since work may have landed during the final sleep.
		return done.getAsBoolean();
	}
}
