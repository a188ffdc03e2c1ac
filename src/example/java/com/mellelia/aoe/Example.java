/*
 * Runs the app's startup and the plug-in's calls the way the game would, then prints each result.
 * First it starts the app's launcher activity with the manifest's launch intent. Next it
 * initializes the plug-in and Parse, and polls the main looper until the Parse installation gets
 * an object id. Then it prepares a FileSystem, and finally makes a bindable billing service for
 * billing setup to reach. Results from other threads and posted callbacks only arrive while idle()
 * runs, so idle() follows each step that waits on them.
 */
package com.mellelia.aoe;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.mellelia.aoe.plugin.AoeActivity;
import com.mellelia.aoe.plugin.AoeClientPlugin;
import com.mellelia.jackpot.FileSystem;
import com.mellelia.jackpot.billing.BillingListener;
import com.mellelia.jackpot.billing.UnityBridge;
import com.parse.ParseInstallation;

import java.security.KeyPairGenerator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Unity game's part, under Robolectric: Android starts the app (the Application of the manifest,
 * then its launcher activity) and the game's C# calls the plug-in; each answer is printed. Needs the
 * Parse server of parse-server/start.sh. Not one of the tests: the README's example command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		// The Application that Robolectric built from the manifest, not an activity context.
		Context app = RuntimeEnvironment.getApplication();
		print("app started: " + app.getClass().getName() + " (" + app.getPackageName() + ")");
		// Resolving the launch intent from the package manager gives the activity the intent
		// Android itself would send; setup() then drives it through create, start and resume.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		print("launcher activity: " + Robolectric.buildActivity(AoeActivity.class, launch).setup().get());

		AoeClientPlugin plugin = new AoeClientPlugin();
		plugin.Init("AoeClientPlugin");
		plugin.InitParse();
		// Polls at most 100 times, and each idle() takes at least 100 ms, so the wait is about 10
		// s or more; the loop stops as soon as the installation has an object id, and prints
		// whatever there is if it never gets one.
		for (int i = 0; i < 100 && ParseInstallation.getCurrentInstallation().getObjectId() == null; i++) {
			idle();
		}
		print("GetParseInstallationData: " + plugin.GetParseInstallationData());

		FileSystem fileSystem = FileSystem.getInstance("example");
		fileSystem.initialize("example", app.getFilesDir() + "/example");
		print("FileSystem count: " + fileSystem.getCount() + ", full path of a.dat: " + fileSystem.getFullPath("a.dat", false));

		// a device with the store: its billing service answers bindService
		InAppBillingServiceStandIn store = new InAppBillingServiceStandIn(app);
		store.addProduct("gem_100", "100 gems", "$0.99");
		// Same action and package that IabHelper.startSetup binds with, so bindService with that
		// intent finds the service registered below.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		// A freshly generated RSA public key, X.509-encoded then Base64-encoded, which is the form
		// IabHelper.verifyPurchase decodes; no purchase here is signed with its private key.
		String publicKey = java.util.Base64.getEncoder().encodeToString(
				KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
		UnityBridge.startSetup(publicKey, new PrintingListener());
		// Service connection callbacks are queued on the main looper, so setup can only report to
		// the listener once this idle runs them.
		idle();
		UnityBridge.dispose();
	}

	/**
	 * Runs every task queued on the main looper, then sleeps 100 ms so that work on other threads
	 * has time to post more.
	 */
	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(100);
	}

	/**
	 * The prefix sets these lines apart in the test runner's output.
	 */
	private static void print(String line) {
		System.out.println("[example] " + line);
	}

	/**
	 * Prints each billing callback with its arguments; for example, setupFailed(3, "x") prints
	 * "[example] billing setupFailed 3 x".
	 */
	private static class PrintingListener implements BillingListener {
		public void setupSucceeded() { print("billing setupSucceeded"); }
		public void setupFailed(int response, String message) { print("billing setupFailed " + response + " " + message); }
		public void queryInventorySucceeded(String json) { print("billing queryInventorySucceeded " + json); }
		public void queryInventoryFailed(int response, String message) { print("billing queryInventoryFailed " + response + " " + message); }
		public void purchaseSucceeded(String json) { print("billing purchaseSucceeded " + json); }
		public void purchaseFailed(int response, String message) { print("billing purchaseFailed " + response + " " + message); }
		public void consumeSucceeded(String json) { print("billing consumeSucceeded " + json); }
		public void consumeFailed(int response, String message) { print("billing consumeFailed " + response + " " + message); }
	}
}
