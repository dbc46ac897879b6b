// Stand-in for the Google Play Store's billing service: the caller's catalogue, owned purchases and
// consumption by token. Its purchase screen ends cancelled (unpaid) unless the caller hands it a
// private key: then it signs the purchase (SHA1withRSA), records it as owned and returns it.
package com.android.vending.billing;

import android.app.Activity;
import android.app.Instrumentation.ActivityResult;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PlayStore extends IInAppBillingService.Stub {
	static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, ITEM_NOT_OWNED = 8;
	final Context context;
	final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	/** Owned purchases by token: {productId, purchase JSON, signature}. */
	final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	PrivateKey signingKey;
	int orders;

	public PlayStore(Context context) {
		this.context = context;
	}

	public void addProduct(String productId, String price, String currency, String title, String description) throws JSONException {
		catalogue.put(productId, new JSONObject().put("productId", productId).put("type", "inapp").put("price", price)
				.put("price_currency_code", currency).put("title", title).put("description", description));
	}

	public void setSigningKey(PrivateKey key) {
		signingKey = key;
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}

	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(sku)) details.add(catalogue.get(sku).toString());
		}
		Bundle b = response(OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!catalogue.containsKey(sku)) return response(ITEM_UNAVAILABLE);
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("packageName", packageName).putExtra("productId", sku).putExtra("developerPayload", developerPayload);
		Bundle b = response(OK);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, ++orders, screen, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	/**
	 * Ignores continuationToken and never sets INAPP_CONTINUATION_TOKEN, so all owned purchases
	 * come back in one call, whereas the Play Store's service can split a long list across
	 * continuation tokens; the type argument is ignored too.
	 */
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>(), data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] p : owned.values()) {
			skus.add(p[0]);
			data.add(p[1]);
			signatures.add(p[2]);
		}
		Bundle b = response(OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
	}

	/** The result that the purchase screen started from a buy intent returns. */
	public ActivityResult purchaseScreen(Intent screen) throws JSONException, GeneralSecurityException {
		Intent data = new Intent();
		if (signingKey == null) {
			return new ActivityResult(Activity.RESULT_CANCELED, data.putExtra("RESPONSE_CODE", USER_CANCELED));
		}
		String sku = screen.getStringExtra("productId");
		String token = "token." + sku + "." + orders;
		String json = new JSONObject().put("orderId", "GPA." + orders).put("packageName", screen.getStringExtra("packageName"))
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", screen.getStringExtra("developerPayload")).put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(signingKey);
		signer.update(json.getBytes());
		String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
		owned.put(token, new String[] {sku, json, signature});
		return new ActivityResult(Activity.RESULT_OK, data.putExtra("RESPONSE_CODE", OK)
				.putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature));
	}

	static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
