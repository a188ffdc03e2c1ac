/*
 * Drives UnityBridge's billing flow end to end under Robolectric, with an
 * InAppBillingServiceStandIn bound for the billing BIND intent. setUp offers one product, starts
 * setup with an RSA public key and waits for setupSucceeded. Every listener callback is appended
 * to events as a string, and next() removes them in order. A purchase runs through
 * UnityBridge.purchase and the PurchaseProxyActivity it starts, which launches the store's buy
 * intent; storeAnswers returns that intent's result to the proxy. The store pays only after
 * payNextPurchase and sends an empty signature. tearDown disposes the bridge and restores
 * verification, since both are static.
 */
package com.mellelia.jackpot.billing;

import static com.mellelia.aoe.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.InAppBillingServiceStandIn;
import com.mellelia.aoe.AppHost;

import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * The key is generated once and reused by every later test in the run.
	 */
	private static String publicKey;
	/**
	 * Callbacks arrive in order. Successful inventory and purchase calls add their raw JSON; the
	 * other callbacks add their name, code and message.
	 */
	private final List<String> events = new ArrayList<String>();
	private final BillingListener listener = new BillingListener() {
		public void setupSucceeded() { events.add("setupSucceeded"); }
		public void setupFailed(int response, String message) { events.add("setupFailed " + response + " " + message); }
		public void queryInventorySucceeded(String json) { events.add(json); }
		public void queryInventoryFailed(int response, String message) { events.add("queryInventoryFailed " + response + " " + message); }
		public void purchaseSucceeded(String json) { events.add(json); }
		public void purchaseFailed(int response, String message) { events.add("purchaseFailed " + response + " " + message); }
		public void consumeSucceeded(String json) { events.add("consumeSucceeded " + json); }
		public void consumeFailed(int response, String message) { events.add("consumeFailed " + response + " " + message); }
	};
	private Activity unityActivity;
	private InAppBillingServiceStandIn store;

	@Before
	public void setUp() throws Exception {
		if (publicKey == null) {
			publicKey = Base64.getEncoder().encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
		}
		Application app = RuntimeEnvironment.getApplication();
		unityActivity = AppHost.launch();
		store = new InAppBillingServiceStandIn(app);
		store.addProduct("gem_100", "100 gems", "$0.99");
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// The shadow hands this object to bindService for the BIND intent, so setup reaches it as
		// the billing service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, new ComponentName("com.android.vending", "Billing"), store);
		UnityBridge.startSetup(publicKey, listener);
		assertTrue(idleUntil(() -> events.contains("setupSucceeded")));
		// Cleared so that each test's next() sees only its own answers.
		events.clear();
	}

	@After
	public void tearDown() {
		UnityBridge.dispose();
		UnityBridge.enableVerifyPurchase(true);
	}

	/** Waits for the listener's next answer and returns it. */
	private String next() throws InterruptedException {
		assertTrue(idleUntil(() -> !events.isEmpty()));
		return events.remove(0);
	}

	/** The game buys: BillingService starts the proxy activity, which Android creates; it starts the store's buy intent. */
	private Activity purchase(String sku) {
		UnityBridge.purchase(sku, "payload-1");
		Intent proxy = shadowOf(unityActivity).getNextStartedActivity();
		// The proxy is built from the intent the bridge started. setup() carries it through
		// create, start and resume before the test reads its requests.
		return Robolectric.buildActivity(PurchaseProxyActivity.class, proxy).setup().get();
	}

	/** The store's purchase screen closes with its answer to the proxy activity. */
	private void storeAnswers(Activity proxy) {
		ShadowActivity.IntentSenderRequest request = shadowOf(proxy).getLastIntentSenderRequest();
		Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The request code comes from the proxy's last IntentSender request. The next started
		// intent is the one the store's PendingIntent put out, carrying its RESPONSE_CODE and any
		// purchase data.
		shadowOf(proxy).callOnActivityResult(request.requestCode, Activity.RESULT_OK, answer);
	}

	@Test
	public void setupSucceedsAndRefusesAKeyThatIsNotBase64() throws Exception {
		UnityBridge.startSetup("not a key!", listener);
		// A key that is not Base64 fails setup with code 100.
		assertEquals("setupFailed 100 Invalid API Key.", next());
	}

	@Test
	public void queryInventoryGivesProductDetailsAndNothingOwned() throws Exception {
		// "unknown" is not offered, so skuDetails holds only gem_100. Nothing has been bought, so
		// purchases is empty.
		UnityBridge.queryInventory(new String[] {"gem_100", "unknown"});
		JSONObject inventory = new JSONObject(next());
		assertEquals(0, inventory.getJSONArray("purchases").length());
		assertEquals(1, inventory.getJSONArray("skuDetails").length());
		JSONObject gem = inventory.getJSONArray("skuDetails").getJSONObject(0);
		assertEquals("gem_100", gem.getString("productId"));
		assertEquals("$0.99", gem.getString("price"));
	}

	@Test
	public void purchaseFailsWhileUnpaid() throws Exception {
		Activity proxy = purchase("gem_100");
		storeAnswers(proxy);
		// Unpaid, the store answers USER_CANCELED (1). The proxy passes it on and finishes.
		assertEquals("purchaseFailed 1 Problem purchasing item.", next());
		assertTrue(proxy.isFinishing());
	}

	@Test
	public void paidPurchaseIsRefusedWhileSignaturesAreVerified() throws Exception {
		store.payNextPurchase();
		storeAnswers(purchase("gem_100"));
		// The store's empty signature fails verification, giving -1003.
		assertEquals("purchaseFailed -1003 Signature verification failed for sku gem_100.", next());
	}

	@Test
	public void paidPurchaseSucceedsUnverifiedAndIsConsumed() throws Exception {
		// With verification off, the unsigned purchase goes through. The payload given to
		// purchase() comes back in the purchase JSON.
		UnityBridge.enableVerifyPurchase(false);
		store.payNextPurchase();
		storeAnswers(purchase("gem_100"));
		JSONObject purchase = new JSONObject(next());
		assertEquals("gem_100", purchase.getString("productId"));
		assertEquals("payload-1", purchase.getString("developerPayload"));

		UnityBridge.consume("gem_100");
		// consume answers with the same purchase JSON and the store drops the purchase, so the
		// next query lists none.
		assertEquals("consumeSucceeded " + purchase, next());
		UnityBridge.queryInventory(new String[0]);
		assertEquals(0, new JSONObject(next()).getJSONArray("purchases").length());
	}

	@Test
	public void anotherRequestCodeFailsThePurchase() throws Exception {
		Activity proxy = purchase("gem_100");
		// A result under a request code the proxy did not use fails the purchase and finishes the
		// proxy. The store's real answer delivered afterwards still gives the unpaid failure.
		shadowOf(proxy).callOnActivityResult(1, Activity.RESULT_OK, new Intent());
		assertEquals("purchaseFailed 100 IabHelper.handleActivityResult() has failed.", next());
		assertTrue(proxy.isFinishing());
		storeAnswers(proxy);
		assertEquals("purchaseFailed 1 Problem purchasing item.", next());
	}

	@Test
	public void consumeOfWhatIsNotOwnedFails() throws Exception {
		UnityBridge.consume("gem_100");
		// Nothing is owned, so consume fails with code 100.
		assertEquals("consumeFailed 100 consume failed.Purchase not found", next());
	}

	@Test
	public void purchaseWhileOneIsRunningFails() throws Exception {
		Activity proxy = purchase("gem_100");
		// A second purchase while the first proxy waits is refused at once, and the first still
		// ends as unpaid.
		UnityBridge.purchase("gem_100", "payload-2");
		assertEquals("purchaseFailed 100 Purchase processing now.", next());
		storeAnswers(proxy);
		assertEquals("purchaseFailed 1 Problem purchasing item.", next());
	}

	@Test
	public void disposeUnbindsTheStore() throws Exception {
		UnityBridge.dispose();
		// dispose unbinds the single service connection. After that, query and purchase each fail
		// at once with BillingService Unavailable.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
		UnityBridge.queryInventory(new String[] {"gem_100"});
		assertEquals("queryInventoryFailed 100 BillingService Unavailable.", next());
		UnityBridge.purchase("gem_100", "payload-1");
		assertEquals("purchaseFailed 100 BillingService Unavailable.", next());
	}
}
