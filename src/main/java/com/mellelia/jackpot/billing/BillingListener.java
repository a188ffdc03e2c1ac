/*
 * Has one success and one failure callback for each billing step: setup, inventory query, purchase
 * and consume. Failures get a response code and message, successes JSON text.
 */
package com.mellelia.jackpot.billing;

/**
 * BillingService の結果通知先。
 * C#側で実装して UnityBridge.startSetup に渡す。
 */
public interface BillingListener {
	void setupSucceeded();

	void setupFailed(int response, String message);

	void queryInventorySucceeded(String inventoryJson);

	void queryInventoryFailed(int response, String message);

	void purchaseSucceeded(String purchaseJson);

	void purchaseFailed(int response, String message);

	void consumeSucceeded(String purchaseJson);

	void consumeFailed(int response, String message);
}
