/*
 * Gives the C# side static entry points that forward to BillingService.INSTANCE. queryInventory
 * and consume are posted to the current Unity activity's UI thread and return before the work
 * runs. The other methods run on the caller's thread. Results come back only through the
 * BillingListener given to startSetup.
 */
package com.mellelia.jackpot.billing;

import com.unity3d.player.UnityPlayer;

/**
 * Java側のまとめクラス。
 * C#側ではこのクラスを利用する。
 */
public class UnityBridge {
	public static void enableLogging(boolean isDebug) {
		BillingService.INSTANCE.enableLogging(isDebug);
	}

	public static void enableVerifyPurchase(boolean isVerify) {
		BillingService.INSTANCE.enableVerifyPurchase(isVerify);
	}

	public static void startSetup(String base64EncodedPublicKey, BillingListener billingListener) {
		BillingService.INSTANCE.startSetup(base64EncodedPublicKey, billingListener);
	}

	public static void queryInventory(final String[] skus) {
		// UIスレッドで処理をする。
		runOnUiThread(new Runnable() {
			public void run() {
				BillingService.INSTANCE.queryInventory(skus);
			}
		});
	}

	public static void purchase(String sku, String developerPayload) {
		BillingService.INSTANCE.purchase(sku, developerPayload);
	}

	public static void consume(final String sku) {
		// UIスレッドで処理をする。
		runOnUiThread(new Runnable() {
			public void run() {
				BillingService.INSTANCE.consume(sku);
			}
		});
	}

	public static void dispose() {
		BillingService.INSTANCE.dispose();
	}

	/**
	 * Reads UnityPlayer.currentActivity at each call rather than keeping a reference.
	 */
	private static void runOnUiThread(Runnable runnable) {
		UnityPlayer.currentActivity.runOnUiThread(runnable);
	}
}
