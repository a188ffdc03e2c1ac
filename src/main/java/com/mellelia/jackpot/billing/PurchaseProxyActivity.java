/*
 * Lets a purchase run inside its own activity. On creation, it passes the sku and developer
 * payload from its starting intent to BillingService.INSTANCE.launchPurchaseFlow, with itself as
 * the host activity. It then forwards every activity result it receives to
 * BillingService.INSTANCE.handleActivityResult.
 */
package com.mellelia.jackpot.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started by BillingService.purchase: launches the store's purchase flow and hands its result back.
 */
public class PurchaseProxyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		BillingService.INSTANCE.launchPurchaseFlow(this, intent.getStringExtra(BillingService.PURCHASE_INTENT_SKU),
				intent.getStringExtra(BillingService.PURCHASE_INTENT_DEVELOPER_PAYLOAD));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		BillingService.INSTANCE.handleActivityResult(requestCode, resultCode, data);
	}
}
