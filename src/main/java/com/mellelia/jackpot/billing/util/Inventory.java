package com.mellelia.jackpot.billing.util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What an inventory query found: the owned purchases by sku, and the asked products' details.
 */
public class Inventory {
	/**
	 * Keyed by sku, so a second purchase of a sku replaces the first; insertion order is kept for
	 * getAllJson.
	 */
	private final Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();
	private final JSONArray mSkuDetails = new JSONArray();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}

	void addSkuDetails(JSONObject skuDetails) {
		mSkuDetails.put(skuDetails);
	}

	/**
	 * {"purchases":[store's purchase data, ...],"skuDetails":[store's product details, ...]}
	 */
	public String getAllJson() {
		JSONArray purchases = new JSONArray();
		for (Purchase purchase : mPurchaseMap.values()) {
			purchases.put(purchase.getJSONObject());
		}
		// Both parts are JSONArray text, so the concatenation is one JSON object.
		return "{\"purchases\":" + purchases + ",\"skuDetails\":" + mSkuDetails + "}";
	}
}
