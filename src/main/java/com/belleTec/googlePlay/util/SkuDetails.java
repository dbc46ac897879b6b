/*
 * Wraps one product's details JSON, parsed once; each getter reads its field on demand and gives
 * an empty string when the field is missing.
 */
package com.belleTec.googlePlay.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the store listed them; toString gives the store's JSON.
 */
public class SkuDetails {
	JSONObject mJson;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		// Malformed JSON throws here, which fails the whole details query.
		mJson = new JSONObject(jsonSkuDetails);
	}

	public String getSku() {
		return mJson.optString("productId");
	}

	public String getType() {
		return mJson.optString("type");
	}

	public String getPrice() {
		return mJson.optString("price");
	}

	public String getPriceCurrencyCode() {
		return mJson.optString("price_currency_code");
	}

	public String getTitle() {
		return mJson.optString("title");
	}

	public String getDescription() {
		return mJson.optString("description");
	}

	public String toString() {
		return mJson.toString();
	}
}
