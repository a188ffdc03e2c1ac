// Stand-in for the store's in-app billing service, which a device with the Play store binds for the
// intent com.android.vending.billing.InAppBillingService.BIND. The example and the tests register it
// with Robolectric for bindService. It knows the products it is given and answers unpaid: no purchase
// goes through and nothing is owned, unless a test calls payNextPurchase(); then the next purchase
// is owned until consumed. It signs nothing. Not the store; see README.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingServiceStandIn extends IInAppBillingService.Stub {
	static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ERROR = 6,
			ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	private final Context mContext;
	private final Map<String, JSONObject> mProducts = new LinkedHashMap<String, JSONObject>();
	/** Owned purchases' data by product id. */
	private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
	private boolean mPayNext;
	private int mOrders;

	public InAppBillingServiceStandIn(Context context) {
		mContext = context;
	}

	public synchronized void addProduct(String productId, String title, String price) throws JSONException {
		mProducts.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
				.put("title", title).put("price", price));
	}

	/** A test's own call: the next purchase goes through. */
	public synchronized void payNextPurchase() {
		mPayNext = true;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	@Override
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (mProducts.containsKey(sku)) {
				details.add(mProducts.get(sku).toString());
			}
		}
		Bundle answer = response(OK);
		answer.putStringArrayList("DETAILS_LIST", details);
		return answer;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		if (!mProducts.containsKey(sku)) {
			return response(ITEM_UNAVAILABLE);
		}
		if (mOwned.containsKey(sku)) {
			return response(ITEM_ALREADY_OWNED);
		}
		// The store's answer to the purchase screen: its result intent.
		Intent result = new Intent();
		if (mPayNext) {
			mPayNext = false;
			mOrders++;
			JSONObject data;
			try {
				data = new JSONObject().put("orderId", "order." + mOrders).put("packageName", packageName)
						.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", developerPayload).put("purchaseToken", packageName + ".token." + mOrders);
			} catch (JSONException e) {
				return response(ERROR);
			}
			mOwned.put(sku, data);
			result.putExtra("RESPONSE_CODE", OK);
			result.putExtra("INAPP_PURCHASE_DATA", data.toString());
			result.putExtra("INAPP_DATA_SIGNATURE", "");
		} else {
			result.putExtra("RESPONSE_CODE", USER_CANCELED);
		}
		Bundle answer = response(OK);
		answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, mOrders, result, PendingIntent.FLAG_CANCEL_CURRENT));
		return answer;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		// Type and continuation token are ignored: every owned purchase comes back in one page,
		// also for "subs", where the store lists only that type.
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (JSONObject purchase : mOwned.values()) {
			data.add(purchase.toString());
			signatures.add("");
		}
		Bundle answer = response(OK);
		answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return answer;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (JSONObject purchase : mOwned.values()) {
			if (purchase.optString("purchaseToken").equals(purchaseToken)) {
				mOwned.values().remove(purchase);
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
