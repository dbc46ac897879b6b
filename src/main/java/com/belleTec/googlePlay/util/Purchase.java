/*
 * Parses the store's purchase JSON once for the order id, product id and token, and keeps the JSON
 * text and signature unchanged so the signature can be checked against the exact text.
 */
package com.belleTec.googlePlay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase as the store returned it: its original JSON and the store's signature of it.
 */
public class Purchase {
	String mOrderId;
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// optString gives an empty string, not null, for a missing field.
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getOrderId() {
		return mOrderId;
	}

	public String getSku() {
		return mSku;
	}

	public String getToken() {
		return mToken;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String toString() {
		return "Purchase:" + mOriginalJson;
	}
}
