/*
 * Exercises AoeClientPlugin's Parse calls against a running Parse server, and the app's push
 * receiver, under Robolectric. setUp launches the host activity and calls Init on the plugin
 * before any test body runs. initParse then waits until the installation has an objectId, and
 * server() uses that id to fetch the server's copy over REST. Saves reach the server
 * asynchronously, so each check of server state polls through idleUntil instead of reading once.
 * The push test broadcasts intents shaped like Parse pushes and reads the notifications they
 * leave.
 */
package com.mellelia.aoe.plugin;

import static com.mellelia.aoe.AppHost.idleUntil;
import static com.mellelia.aoe.AppHost.notificationTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mellelia.aoe.AppHost;
import com.parse.Parse;
import com.parse.ParseInstallation;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Needs the Parse server of parse-server/start.sh. */
@RunWith(RobolectricTestRunner.class)
public class ParseTest {
	private Application app;
	private final AoeClientPlugin plugin = new AoeClientPlugin();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppHost.launch();
		plugin.Init("AoeClientPlugin");
	}

	/** The installation as the Parse server holds it, or an empty object. */
	private static JSONObject server(String objectId) {
		try {
			// Any failure lands in the catch and yields an empty object, whether the server is
			// down, the id is unknown or the body is not JSON. opt() then gives null, so the
			// idleUntil polls keep waiting instead of throwing.
			HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:1337/parse/installations/" + objectId).openConnection();
			connection.setRequestProperty("X-Parse-Application-Id", "aoe-app-id");
			connection.setRequestProperty("X-Parse-Master-Key", "aoe-master-key");
			try (InputStream in = connection.getInputStream()) {
				// The "\\A" delimiter makes Scanner return the whole response body as a single
				// token.
				return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			}
		} catch (Exception e) {
			return new JSONObject();
		}
	}

	/** InitParse, as the game calls it; returns the saved installation's objectId. */
	private String initParse() throws InterruptedException {
		plugin.InitParse();
		// The objectId exists only once the save has reached the server, so it is polled; if
		// idleUntil gives up, the assertTrue fails the test.
		assertTrue(idleUntil(() -> ParseInstallation.getCurrentInstallation().getObjectId() != null));
		return ParseInstallation.getCurrentInstallation().getObjectId();
	}

	@Test
	public void appStartInitialisesParse() {
		assertTrue(app instanceof AoeApplication);
		assertEquals(Parse.LOG_LEVEL_VERBOSE, Parse.getLogLevel());
		assertNotNull(ParseInstallation.getCurrentInstallation());
	}

	@Test
	public void initParseSavesPushEnabledOnlyWhenUnset() throws Exception {
		String id = initParse();
		// First check that InitParse stored true on the server, then set it to false and wait
		// until the server shows the change.
		assertTrue(idleUntil(() -> Boolean.TRUE.equals(server(id).opt("isPushNotificationEnabled"))));
		plugin.UpdateParseColumn("isPushNotificationEnabled", false);
		assertTrue(idleUntil(() -> Boolean.FALSE.equals(server(id).opt("isPushNotificationEnabled"))));
		// A second InitParse must keep false both locally and on the server, because the column is
		// written only while it is unset.
		initParse();
		assertEquals(false, ParseInstallation.getCurrentInstallation().get("isPushNotificationEnabled"));
		assertEquals(false, server(id).opt("isPushNotificationEnabled"));
	}

	@Test
	public void getParseInstallationDataGivesTheServersObjectId() throws Exception {
		String id = initParse();
		JSONObject data = new JSONObject(plugin.GetParseInstallationData());
		assertEquals(id, data.getString("objectId"));
		// installationId is compared with the server's stored copy, not a local value, so the
		// plugin's JSON must mirror the saved installation.
		assertEquals(server(id).getString("installationId"), data.getString("installationId"));
	}

	@Test
	public void updateParseColumnReachesTheServer() throws Exception {
		String id = initParse();
		// The nanoTime suffix makes this value differ from anything left by earlier runs against
		// the same server, so the wait cannot pass on stale data.
		String language = "ja-" + System.nanoTime();
		plugin.UpdateParseColumn("isPushNewsEnabled", false);
		plugin.UpdateParseColumn("language", language);
		// Both columns are checked in one condition, so the wait ends only when each update has
		// reached the server.
		assertTrue(idleUntil(() -> Boolean.FALSE.equals(server(id).opt("isPushNewsEnabled"))
				&& language.equals(server(id).opt("language"))));
	}

	@Test
	public void parseReceiverShowsEachNewAlertOnce() {
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The first alert posts a notification under NOTIFICATION_PARSE, titled with the alert
		// text.
		push("{\"alert\":\"Event starts\"}");
		assertEquals("Event starts", notificationTitle(NotificationUtil.NOTIFICATION_PARSE));
		notifications.cancelAll();
		// After cancelAll, three pushes must post nothing: the same text padded with spaces,
		// malformed JSON, and a payload without alert. A count of zero shows the padded repeat is
		// treated as already shown and that bad data is dropped without throwing.
		push("{\"alert\":\" Event starts \"}");
		push("{bad json");
		push("{\"title\":\"no alert\"}");
		assertEquals(0, shadowOf(notifications).size());
		// A different alert text is shown again, so only repeats are suppressed.
		push("{\"alert\":\"Event ends\"}");
		assertEquals("Event ends", notificationTitle(NotificationUtil.NOTIFICATION_PARSE));
	}

	/** A push as Parse's push service hands it to the app. */
	private void push(String data) {
		// setPackage limits the broadcast to the app's own receivers. Idling the main looper
		// delivers it before the caller asserts.
		app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("com.parse.Data", data));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
