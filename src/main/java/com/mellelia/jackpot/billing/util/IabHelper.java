/*
 * Wraps the store's in-app billing service for items of type inapp. startSetup binds the service
 * and checks support; queries, purchases and consumes then all go through the bound
 * IInAppBillingService. The binder is published in mService under this object's lock:
 * waitServiceAssignment lets a caller block until it arrives, and service() throws while it is
 * missing. A purchase flow keeps its request code and listener until handleActivityResult gets the
 * matching result. dispose unbinds, clears this state and marks the helper, so a connection that
 * arrives late is ignored.
 */
package com.mellelia.jackpot.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3). The store's purchase data is verified
 * against the app's public key unless enableVerifyPurchase(false). Queries and consumes run off the
 * UI thread and report on it.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Negative codes are failures found by the helper itself rather than reported by the store;
	 * IabResult.isSuccess treats every code except 0 as a failure.
	 */
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;

	private static final String TAG = "IabHelper";
	/**
	 * Sent as the API version on every call to the billing service.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * Upper bound for waitServiceAssignment, counted in 100 ms steps, so it waits 50 times at
	 * most.
	 */
	private static final int SERVICE_WAIT_MILLIS = 5000;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mSignatureBase64;
	/**
	 * Both the query and consume threads post their listener calls through this handler, so those
	 * listeners run on the main thread.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mDebugLog = false;
	private boolean mVerifyPurchase = true;
	/**
	 * Set only by dispose and never cleared; once it is true, onServiceConnected drops the binder
	 * and waitServiceAssignment stops waiting.
	 */
	private boolean mDisposed = false;
	private ServiceConnection mServiceConn;
	/**
	 * Written by the connection callbacks and by dispose, and read by service(), always under this
	 * object's lock.
	 */
	private IInAppBillingService mService;
	private int mRequestCode;
	/**
	 * Only one purchase flow is tracked: a second launchPurchaseFlow before the first result
	 * overwrites the first flow's request code and listener.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		// bindService here and unbindService in dispose both use the application context, whatever
		// Context the caller passed.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void enableVerifyPurchase(boolean enable) {
		mVerifyPurchase = enable;
	}

	/**
	 * Binds the store's billing service and checks that it supports in-app billing.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		ServiceConnection connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				IInAppBillingService billing = IInAppBillingService.Stub.asInterface(service);
				// Publishing the binder under the lock and calling notifyAll wakes any thread
				// waiting in waitServiceAssignment; checking mDisposed first keeps a connection
				// that arrives after dispose from bringing the service back.
				synchronized (IabHelper.this) {
					if (mDisposed) {
						return;
					}
					mService = billing;
					IabHelper.this.notifyAll();
				}
				logDebug("Billing service connected.");
				try {
					// This remote call runs outside the lock, so it does not hold the monitor that
					// service() and waitServiceAssignment need.
					int response = billing.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					// Any non-zero answer is passed on with the store's own code; only the message
					// is generic.
					listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
							? "Setup successful." : "Billing v3 is not supported."));
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				synchronized (IabHelper.this) {
					// Later calls to service() throw until the service connects again;
					// mServiceConn is kept, so dispose still unbinds.
					mService = null;
				}
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// If bindService returns false, the listener is called at once, on this thread, with code
		// 3, and mServiceConn stays null, so dispose has nothing to unbind. If it returns true,
		// the result comes later through onServiceConnected.
		if (mContext.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)) {
			mServiceConn = connection;
		} else {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * Waits until the billing service is bound.
	 * @throws MissingBillingServiceException when it is not bound in time, or the helper was disposed of
	 */
	public synchronized void waitServiceAssignment(String operation) {
		// wait() releases the monitor, which lets onServiceConnected enter to set mService and
		// notify. The counter adds the requested 100 ms rather than the time that actually passed,
		// and an interrupt stops the waiting early.
		for (int waited = 0; mService == null && !mDisposed && waited < SERVICE_WAIT_MILLIS; waited += 100) {
			try {
				wait(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		// Called only for its check: it throws MissingBillingServiceException if mService is still
		// null, including after dispose has cleared it.
		service(operation);
	}

	private synchronized IInAppBillingService service(String operation) {
		if (mService == null) {
			throw new MissingBillingServiceException("Billing service is not bound, can't " + operation + ".");
		}
		return mService;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// The binder is fetched on the caller's thread, so a missing binding throws to the caller;
		// the worker thread keeps using this captured binder even if dispose clears mService
		// meanwhile.
		final IInAppBillingService service = service("queryInventory");
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				// On failure the listener still gets the inventory, holding whatever was added
				// before the error.
				final IabResult result = queryInventory(service, querySkuDetails, moreSkus, inventory);
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inventory);
					}
				});
			}
		}).start();
	}

	private IabResult queryInventory(IInAppBillingService service, boolean querySkuDetails, List<String> skus,
			Inventory inventory) {
		String packageName = mContext.getPackageName();
		try {
			String continuationToken = null;
			// Each getPurchases call returns one page and may return a continuation token. For
			// example, if the first page has the token "t1", a second call is made with "t1"; if
			// that page has no token, the loop ends.
			do {
				Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continuationToken);
				int response = owned.getInt(RESPONSE_CODE);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Error refreshing inventory (querying owned items).");
				}
				// The two lists are read as parallel: data.get(i) is checked against
				// signatures.get(i).
				List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				for (int i = 0; i < data.size(); i++) {
					// A purchase that fails verification is left out of the inventory and only
					// logged; the query still reports success.
					if (verifyPurchase(data.get(i), signatures.get(i))) {
						inventory.addPurchase(new Purchase(data.get(i), signatures.get(i)));
					} else {
						logDebug("Purchase signature verification FAILED: " + data.get(i));
					}
				}
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (!TextUtils.isEmpty(continuationToken));

			// Product details are fetched only when asked for and there is at least one sku; a
			// null or empty list skips this step.
			if (querySkuDetails && skus != null && !skus.isEmpty()) {
				Bundle query = new Bundle();
				// putStringArrayList takes an ArrayList, hence the copy of whatever List was
				// passed.
				query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
				Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
				int response = details.getInt(RESPONSE_CODE);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return new IabResult(response, "Error refreshing inventory (querying prices of items).");
				}
				// If any detail string is malformed, the query ends with IABHELPER_BAD_RESPONSE,
				// and the details added before it stay in the inventory.
				for (String json : details.getStringArrayList("DETAILS_LIST")) {
					inventory.addSkuDetails(new JSONObject(json));
				}
			}
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * Asks the store for a buy intent and starts it for result; the result goes to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		// Throws before any listener call if the service is not bound.
		IInAppBillingService service = service("launchPurchaseFlow");
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			// Saved before the intent is started, so handleActivityResult can match the result to
			// this flow.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
			// The store's answer arrives in act's onActivityResult, which must pass it on to
			// handleActivityResult, as PurchaseProxyActivity does.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		} catch (RemoteException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
		}
	}

	/**
	 * Reads the store's answer to the purchase flow and reports it to the purchase listener.
	 * @return false when the request code is not the purchase flow's
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for a result this flow did not start, so the caller can handle it; a
		// second result with the same code also returns false, because the listener has already
		// been cleared.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback runs, so each flow reports only once, even if the listener
		// starts another purchase.
		mPurchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result."), null);
			return true;
		}
		// A missing RESPONSE_CODE extra counts as OK. The result code is checked first, so
		// RESULT_CANCELED with RESPONSE_CODE 0 reports -1005.
		int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				// The JSON is parsed before the signature is checked, so bad JSON reports
				// BAD_RESPONSE; a failed verification still hands the parsed purchase to the
				// listener, with code -1003.
				Purchase purchase = new Purchase(purchaseData, signature);
				if (verifyPurchase(purchaseData, signature)) {
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
				} else {
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku() + "."), purchase);
				}
			} catch (JSONException e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			}
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		final IInAppBillingService service = service("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult r;
				try {
					// Consumes by the purchase's token and reports the store's response code
					// unchanged.
					int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
					r = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku "
							: "Error consuming sku ") + purchase.getSku() + ".");
				} catch (RemoteException e) {
					r = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku() + ".");
				}
				// Copied into a final local so the posted Runnable can capture it.
				final IabResult result = r;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	/**
	 * Unbinds the billing service; the helper can't be used afterwards.
	 */
	public synchronized void dispose() {
		logDebug("Disposing.");
		// While dispose runs it holds the lock, so no connection callback can publish a binder
		// halfway through; the notifyAll below wakes waiters, which then see mDisposed and stop.
		mDisposed = true;
		if (mServiceConn != null) {
			// Unbinds only if bindService succeeded; mServiceConn is then set to null, so a second
			// dispose does not unbind again.
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		mService = null;
		mPurchaseListener = null;
		notifyAll();
	}

	/**
	 * True when verification is off, or the signature is the public key's SHA1withRSA signature of the data.
	 */
	private boolean verifyPurchase(String signedData, String signature) {
		// With verification off, every purchase passes, even one with empty data or no signature.
		if (!mVerifyPurchase) {
			return true;
		}
		if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) {
			return false;
		}
		try {
			// Base64 here is this package's strict decoder. The key is decoded from its X.509
			// Base64 form on every call.
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// getBytes() uses the platform's default charset.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature));
		} catch (GeneralSecurityException | Base64DecoderException e) {
			return false;
		}
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}
}
