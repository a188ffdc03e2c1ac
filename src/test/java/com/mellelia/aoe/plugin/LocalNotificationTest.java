/*
 * Tests local notifications under Robolectric. Each test launches the app's activity and calls
 * AoeClientPlugin's notification methods, then reads the alarms recorded by the AlarmManager
 * shadow. Firing an alarm's PendingIntent then shows which notification is posted. The tests
 * expect interval notifications to be one-shot alarms and repeatable ones to be weekly alarms that
 * start TimerNotificationService, with stored data that NotificationUtil can read back. They also
 * expect the receivers declared for boot and package replacement to reschedule the stored data.
 */
package com.mellelia.aoe.plugin;

import static com.mellelia.aoe.AppHost.idleUntil;
import static com.mellelia.aoe.AppHost.notificationTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.mellelia.aoe.AppHost;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
	private Application app;
	private ShadowAlarmManager alarms;
	private NotificationManager notifications;
	/**
	 * JUnit creates a new test instance for each test, so each test gets a fresh plugin, which
	 * setUp initializes.
	 */
	private final AoeClientPlugin plugin = new AoeClientPlugin();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppHost.launch();
		// The shadow records alarms instead of scheduling them, so the tests can inspect them and
		// fire them by hand.
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		plugin.Init("AoeClientPlugin");
	}

	@Test
	public void intervalAlarmFiresItsNotification() throws Exception {
		plugin.SetLocalNotificationInterval(1, "AP", "AP is full", 60);
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		// An interval of 0 means a one-shot alarm.
		assertEquals(0, alarm.interval);
		long in = alarm.triggerAtTime - System.currentTimeMillis();
		// Leaves up to 5 s between scheduling and this check; for example, an alarm set 60000 ms
		// ahead and checked 30 ms later gives in = 59970.
		assertTrue(in > 55000 && in <= 60000);

		// send() fires the alarm's PendingIntent; the broadcast is then delivered when the main
		// looper idles.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("AP", notificationTitle(1));
		assertEquals("AP is full", shadowOf(notifications).getNotification(1).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void repeatableAlarmIsWeeklyAndFiresThroughTheService() throws Exception {
		plugin.SetLocalNotificationRepeatable(2, "Event", "Event starts", Calendar.MONDAY, 9);
		assertEquals("Event starts", NotificationUtil.getNotificationData(app, 2).getMessage());
		ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// 7 × INTERVAL_DAY, which is 604800000 ms.
		assertEquals(AlarmManager.INTERVAL_DAY * 7, alarm.interval);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));
		assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
		long in = alarm.triggerAtTime - System.currentTimeMillis();
		// The next Monday at 9:00 must be in the future, but no more than a week away.
		assertTrue(in > 0 && in <= AlarmManager.INTERVAL_DAY * 7);

		alarm.operation.send();
		// This alarm starts a service, which Robolectric only records, so the test builds and runs
		// the service itself.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(TimerNotificationService.class.getName(), started.getComponent().getClassName());
		// Flags 0 and start id 1; the notification may be posted after more main-looper work, so
		// idleUntil waits up to about 10 s for it.
		Robolectric.buildService(TimerNotificationService.class, started).create().startCommand(0, 1);
		assertTrue(idleUntil(() -> "Event".equals(notificationTitle(2))));
	}

	@Test
	public void cancelRemovesTheAlarmAndStoredData() {
		plugin.SetLocalNotificationRepeatable(3, "Event", "Event ends", Calendar.FRIDAY, 21);
		plugin.SetLocalNotificationInterval(1, "AP", "AP is full", 60);
		// Cancelling id 3 removes its stored data and its alarm, leaving only id 1's interval
		// alarm.
		plugin.CancelLocalNotification(3);
		assertNull(NotificationUtil.getNotificationData(app, 3));
		assertEquals(1, alarms.getScheduledAlarms().size());
		plugin.CancelLocalNotification(1);
		assertEquals(0, alarms.getScheduledAlarms().size());
	}

	/** Delivers a broadcast as Android does to the receivers the manifest declares for it. */
	private void deliver(Intent intent) throws Exception {
		// Resolves receivers through the manifest's intent filters, creates each one with its
		// no-argument constructor as Android does, and calls it on this thread.
		for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
			((BroadcastReceiver) Class.forName(receiver.activityInfo.name).newInstance()).onReceive(app, intent);
		}
	}

	@Test
	public void timerReceiverSetsStoredAlarmsAgainOnBootAndOwnPackageReplaced() throws Exception {
		// Saves data only; no alarm is set yet.
		NotificationUtil.saveNotificationData(app, 2, "Event", "Event starts", Calendar.MONDAY, 9);
		NotificationUtil.saveNotificationData(app, 3, "Event", "Event ends", Calendar.FRIDAY, 21);
		// The replaced package is another app's, so nothing is rescheduled.
		deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
		assertEquals(0, alarms.getScheduledAlarms().size());

		// This app's own package was replaced, so each of the two stored entries gets an alarm.
		deliver(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
		assertEquals(2, alarms.getScheduledAlarms().size());

		// Cancels both alarms, so the boot check starts from zero.
		for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
		}
		deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals(2, alarms.getScheduledAlarms().size());
	}

	@Test
	public void anIdThatNoHandlerTakesSetsNothing() {
		// Expects neither call, with id 0 or id 4, to schedule an alarm.
		plugin.SetLocalNotificationInterval(0, "AP", "AP is full", 60);
		plugin.SetLocalNotificationRepeatable(4, "Event", "Event starts", Calendar.MONDAY, 9);
		assertEquals(0, alarms.getScheduledAlarms().size());
	}
}
