/*
 * Tests AoeClientPlugin's sharing and clipboard calls under Robolectric. setUp launches the host
 * activity and starts a local HTTP server on a free port that serves one 8x8 PNG at /share.png.
 * share() calls ShareViaTwitter from another thread with a URL on that server and returns its
 * answer. The tests then read the intent the activity started: a chooser while no matching app is
 * installed, the Twitter composer once one is registered with the package manager, and nothing
 * when the download fails. tearDown stops the server after each test.
 */
package com.mellelia.aoe.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.mellelia.aoe.AppHost;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	private Activity activity;
	private HttpServer server;
	private final AoeClientPlugin plugin = new AoeClientPlugin();

	@Before
	public void setUp() throws Exception {
		activity = AppHost.launch();
		// The PNG is encoded once and the same bytes are written for every request, so its length
		// is known up front for sendResponseHeaders.
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Port 0 lets the system pick a free port; share() reads it back through getAddress().
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/share.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			try (OutputStream out = exchange.getResponseBody()) {
				png.writeTo(out);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** ShareViaTwitter off the main thread, as Unity calls it. */
	private boolean share(String path) throws InterruptedException {
		AtomicBoolean shared = new AtomicBoolean();
		Thread unity = new Thread(() -> shared.set(plugin.ShareViaTwitter("Playing Aoe", "http://localhost:" + server.getAddress().getPort() + path)));
		unity.start();
		// If the call hangs past 10 s, join returns anyway and shared stays false, so a hang shows
		// up as a failed share rather than a stuck test.
		unity.join(10000);
		return shared.get();
	}

	@Test
	public void shareGoesToTwitterElseToAChooser() throws Exception {
		assertTrue(share("/share.png"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());

		ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity");
		// The filter matches a JPEG ACTION_SEND in the default category. With the activity and
		// this filter registered, the plugin targets that component directly instead of opening a
		// chooser.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "image/jpeg");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(twitter);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(twitter, filter);
		assertTrue(share("/share.png"));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(twitter, share.getComponent());
		assertEquals("Playing Aoe", share.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("image/jpeg", share.getType());
		// The downloaded image is saved in an "Aoe" folder under external storage, and a nonzero
		// length shows the bytes were actually written.
		File image = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Aoe"), image.getParentFile());
		assertTrue(image.length() > 0);
	}

	@Test
	public void shareOfAnImageThatCannotBeDownloadedFails() throws Exception {
		// The server has no context for this path, so the download fails, the call returns false
		// and no activity is started.
		assertFalse(share("/missing.png"));
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void copyClipboardSetsThePrimaryClip() throws Exception {
		assertTrue(plugin.CopyClipboard("invite code 1234"));
		// Idling the main looper first runs anything CopyClipboard posted there, before the clip
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("invite code 1234", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}
}
