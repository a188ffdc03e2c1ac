/*
 * Parses the store's purchase JSON once, when constructed, and throws JSONException if the text is
 * not a JSON object. getSku and getToken read productId and purchaseToken with optString, which
 * returns a default instead of throwing when the key is missing.
 */
package com.mellelia.jackpot.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the store describes it (INAPP_PURCHASE_DATA), with the store's signature of it.
 */
public class Purchase {
	private final JSONObject mJSONObject;
	private final String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		mJSONObject = new JSONObject(jsonPurchaseInfo);
		mSignature = signature;
	}

	public String getSku() {
		return mJSONObject.optString("productId");
	}

	public String getToken() {
		return mJSONObject.optString("purchaseToken");
	}

	public JSONObject getJSONObject() {
		return mJSONObject;
	}

	@Override
	public String toString() {
		return "Purchase: " + mJSONObject + " signature: " + mSignature;
	}
}
