/*
 * Wraps an IabHelper for a Unity game and reports each outcome through the BillingListener's
 * paired failed and succeeded methods, in the call order sketched below. The single enum constant
 * holds all shared state. A null mHelper means not set up or disposed, and every entry point and
 * callback checks it. mIsInPurchase blocks overlapping purchases until the purchase listener
 * clears it. mLastPurchase and mLastInventory cache what consume looks up. purchase() only starts
 * PurchaseProxyActivity with the SKU and payload as extras, while launchPurchaseFlow and
 * handleActivityResult carry the flow itself.
 */
package com.mellelia.jackpot.billing;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.mellelia.jackpot.billing.util.Base64;
import com.mellelia.jackpot.billing.util.Base64DecoderException;
import com.mellelia.jackpot.billing.util.IabHelper;
import com.mellelia.jackpot.billing.util.IabResult;
import com.mellelia.jackpot.billing.util.Inventory;
import com.mellelia.jackpot.billing.util.MissingBillingServiceException;
import com.mellelia.jackpot.billing.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;

public enum BillingService {
	/**
	 * The one constant makes a single process-wide service, so UnityBridge and any other caller
	 * share these fields.
	 */
	INSTANCE;

	final static String TAG = "BillingService";
	/**
	 * Request code handed to the helper with every purchase flow started by launchPurchaseFlow.
	 */
	final static int RC_REQUEST = 10001;
	/**
	 * Extra keys for the SKU and payload put on the Intent that starts PurchaseProxyActivity.
	 */
	final static String PURCHASE_INTENT_SKU = "SKU";
	final static String PURCHASE_INTENT_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";

	private Activity mUnityActivity;
	/**
	 * Set by launchPurchaseFlow, then finished and cleared when the purchase ends or result
	 * handling fails.
	 */
	private Activity mBillingActivity;
	private IabHelper mHelper;
	private BillingListener mListener;
	/**
	 * These two settings are kept here so they can be set before the helper exists and applied
	 * once setup succeeds.
	 */
	private boolean mDebugLog = false;
	private boolean mVerifyPurchase = true;
	/**
	 * True from a started purchase until the purchase listener runs; while true, purchase() fails
	 * at once.
	 */
	private boolean mIsInPurchase = false;
	/**
	 * Caches that consume searches for the Purchase of a SKU; both are cleared after every consume
	 * attempt.
	 */
	private Purchase mLastPurchase;
	private Inventory mLastInventory;

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	private void logError(String message) {
		Log.e(TAG, "**** Error: " + message);
	}

	/**
	 * Takes effect on the helper now if it exists, otherwise when setup succeeds.
	 */
	public void enableLogging(boolean isDebug) {
		mDebugLog = isDebug;
		if (mHelper != null) {
			mHelper.enableDebugLogging(isDebug);
		}
	}

	public void enableVerifyPurchase(boolean isVerify) {
		mVerifyPurchase = isVerify;
		if (mHelper != null) {
			mHelper.enableVerifyPurchase(isVerify);
		}
	}

	/**
	 * After this, calls report "BillingService Unavailable." and pending helper callbacks stop at
	 * their null checks.
	 */
	public void dispose() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	// Usual call order.
	//
	// [call startSetup]
	//  |-(return value)-> setupFailed() or setupSucceeded()
	//
	// [call queryInventory]
	//  |-(return value)-> queryInventoryFailed() or queryInventorySucceeded()
	//
	// [call purchase]
	//  |-(return value)-> purchaseFailed() or purchaseSucceeded()
	//
	// [call consume]
	//  |-(return value)-> consumeFailed() or consumeSucceeded()
	//
	// [call dispose]

	public void startSetup(String base64EncodedPublicKey, BillingListener billingListener) {
		// Captured once here; purchase() later uses it as the UI thread and as the Intent context.
		mUnityActivity = UnityPlayer.currentActivity;
		mListener = billingListener;

		// An empty or null key skips the Base64 check and is passed to the helper unchanged.
		if (!TextUtils.isEmpty(base64EncodedPublicKey)) {
			// Ensure the API key is valid Base64.
			try {
				// The decoded bytes are discarded; the call only proves the key parses, and a
				// parse error stops setup before any helper is made.
				Base64.decode(base64EncodedPublicKey);
			} catch (Base64DecoderException e) {
				IabResult result = new IabResult(100, "Invalid API Key.");
				mListener.setupFailed(result.getResponse(), result.getMessage());
				return;
			}
		}

		// create the helper, passing it our context and the public key to verify signatures with
		logDebug("Creating IAB helper.");
		mHelper = new IabHelper(mUnityActivity, base64EncodedPublicKey);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		logDebug("Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				logDebug("Setup finished.");

				// Failure is reported before the disposal check, so it reaches the listener even
				// if dispose ran meanwhile.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					logError("Problem setting up in-app billing: " + result);
					mListener.setupFailed(result.getResponse(), result.getMessage());
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				logDebug("Setup successful");
				// Reapplies settings that may have been set while mHelper was still null.
				mHelper.enableDebugLogging(mDebugLog);
				mHelper.enableVerifyPurchase(mVerifyPurchase);

				mListener.setupSucceeded();
			}
		});
	}

	public void queryInventory(final String[] skus) {
		logDebug("Querying inventory.");

		// Have we been disposed of in the meantime? If so, quit.
		if (mHelper == null) {
			IabResult result = new IabResult(100, "BillingService Unavailable.");
			mListener.queryInventoryFailed(result.getResponse(), result.getMessage());
			return;
		}

		try {
			// Arrays.asList is copied into a mutable ArrayList; a null array throws
			// NullPointerException, which is caught below and reported as a query failure.
			mHelper.queryInventoryAsync(true, new ArrayList<String>(Arrays.asList(skus)), mGotInventoryListener);
		} catch (RuntimeException e) {
			IabResult r = new IabResult(100, "IabHelper.queryInventoryAsync() has failed.");
			mListener.queryInventoryFailed(r.getResponse(), r.getMessage());
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			logDebug("Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				IabResult r = new IabResult(100, "BillingService Unavailable.");
				mListener.queryInventoryFailed(r.getResponse(), r.getMessage());
				return;
			}

			// Is it a failure?
			if (result.isFailure()) {
				logError("Failed to query inventory: " + result);

				mListener.queryInventoryFailed(result.getResponse(), result.getMessage());
				return;
			}

			logDebug("Query inventory was successful.");

			// Kept so a later consume can find a purchase that was not made in this session.
			mLastInventory = inventory;
			mListener.queryInventorySucceeded(inventory.getAllJson());
		}
	};

	public void purchase(String sku, String developerPayload) {
		// Have we been disposed of in the meantime? If so, quit.
		if (mHelper == null) {
			IabResult r = new IabResult(100, "BillingService Unavailable.");
			mListener.purchaseFailed(r.getResponse(), r.getMessage());
			return;
		}

		// A second call while a purchase is running fails without changing the flag, so the first
		// purchase still owns it.
		if (mIsInPurchase) {
			IabResult r = new IabResult(100, "Purchase processing now.");
			mListener.purchaseFailed(r.getResponse(), r.getMessage());
			return;
		} else {
			mIsInPurchase = true;
		}

		// もしbindService()が終わってなければ後続処理を実行しない
		try {
			mHelper.waitServiceAssignment("purchase");
		} catch (MissingBillingServiceException e) {
			logError("MissingBillingServiceException while launching purchase flow for sku " + sku);
			e.printStackTrace();
			// This case alone reports code 101, with the exception's own message.
			IabResult r = new IabResult(101, e.getMessage());
			mListener.purchaseFailed(r.getResponse(), r.getMessage());
			return;
		}

		// Posted to the UI thread, so purchase() returns before the user acts and the result
		// arrives through mPurchaseFinishedListener.
		mUnityActivity.runOnUiThread(new Runnable() {
			public void run() {
				Intent proxy = new Intent(mUnityActivity, PurchaseProxyActivity.class);
				proxy.putExtra(PURCHASE_INTENT_SKU, sku);
				proxy.putExtra(PURCHASE_INTENT_DEVELOPER_PAYLOAD, developerPayload);
				mUnityActivity.startActivity(proxy);
			}
		});
	}

	/**
	 * Keeps the activity so that the purchase listener or handleActivityResult can finish it; any
	 * RuntimeException from the helper becomes purchaseFailed.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, String developerPayload) {
		mBillingActivity = activity;

		try {
			mHelper.launchPurchaseFlow(mBillingActivity, sku, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
		} catch (RuntimeException e) {
			IabResult r = new IabResult(100, "IabHelper.launchPurchaseFlow() has failed.");
			mListener.purchaseFailed(r.getResponse(), r.getMessage());
		}
	}

	// Callback for when a purchase is finished
	private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			logDebug("Purchase finished: " + result + ", purchase: " + purchase);

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				IabResult r = new IabResult(100, "BillingService Unavailable.");
				mListener.purchaseFailed(r.getResponse(), r.getMessage());
				mIsInPurchase = false;
				return;
			}

			// The activity running the purchase is closed before the result is reported, whether
			// it succeeded or failed.
			if (mBillingActivity != null) {
				mBillingActivity.finish();
				mBillingActivity = null;
			}

			if (result.isFailure()) {
				logError("Error purchasing: " + result);
				mListener.purchaseFailed(result.getResponse(), result.getMessage());
				mIsInPurchase = false;
				return;
			}

			logDebug("Purchase successful.");

			// Cached so consume(sku) can use this purchase without a fresh inventory query.
			mLastPurchase = purchase;
			mListener.purchaseSucceeded(purchase.getJSONObject().toString());
			mIsInPurchase = false;
		}
	};

	public void consume(String sku) {
		logDebug("Consuming:" + sku);

		try {
			if (mHelper == null) throw new RuntimeException("BillingService Unavailable.");

			Purchase purchase = null;
			// Lookup order, for example consume("gem"): mLastPurchase if its SKU is "gem", else
			// the inventory's entry; if neither, the message becomes "consume failed.Purchase not
			// found".
			if (mLastPurchase != null && sku.equals(mLastPurchase.getSku())) {
				purchase = mLastPurchase;
			}
			if (purchase == null && mLastInventory != null) {
				purchase = mLastInventory.getPurchase(sku);
			}
			if (purchase == null) throw new RuntimeException("Purchase not found"); 

			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
		} catch (RuntimeException e) {
			IabResult r = new IabResult(100, "consume failed." + e.getMessage());
			mListener.consumeFailed(r.getResponse(), r.getMessage());

			// Clearing both caches means the next consume needs a new purchase or inventory query
			// first.
			mLastPurchase = null;
			mLastInventory = null;
		}
	}

	// Called when consumption is complete
	private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

			// Cleared before the disposal check, so the caches are emptied whatever the outcome.
			mLastPurchase = null;
			mLastInventory = null;

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) {
				IabResult r = new IabResult(100, "BillingService Unavailable.");
				mListener.consumeFailed(r.getResponse(), r.getMessage());
				return;
			}

			if (result.isSuccess()) {
				logDebug("Consumption successful. Provisioning.");
				mListener.consumeSucceeded(purchase.getJSONObject().toString());
			} else {
				logError("Error while consuming: " + result);
				mListener.consumeFailed(result.getResponse(), result.getMessage());
			}
		}
	};

	/**
	 * A false return from the helper is treated like an exception, and both are reported through
	 * purchaseFailed.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data);

		try {
			if (mHelper == null) throw new RuntimeException("BillingService Unavailable.");

			boolean result = mHelper.handleActivityResult(requestCode, resultCode, data);
			if (!result)  throw new RuntimeException("IabHelper.handleActivityResult() has failed.");
		} catch (RuntimeException e) {
			IabResult r = new IabResult(100, e.getMessage());
			mListener.purchaseFailed(r.getResponse(), r.getMessage());

			//異常系の場合は明示的にActivityを終了する
			mBillingActivity.finish();
			mBillingActivity = null;
		}
	}
}
