/*
 * Drives Google Play in-app billing version 3 through the bound IInAppBillingService. startSetup
 * binds the service, and mService is set only once it connects; calls made before that fail inside
 * their catch blocks. A purchase goes out as a buy intent started for result on the caller's
 * activity and comes back through handleActivityResult, which the activity must forward from
 * onActivityResult. Inventory queries and consumption each run on a new thread and post their
 * listener to the main looper through finishAsync. Each purchase the store returns is checked by
 * verifyPurchase against the Base64 public key before it is handed out or added to an inventory.
 */
package com.belleTec.googlePlay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service (API 3). Purchases are verified against the
 * app's public key. Queries and consumption run on a worker thread, their listeners on the main one.
 */
public class IabHelper {
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	/**
	 * Negative codes from here to -1006 come from this helper itself, for local failures, and are
	 * kept apart from the store's own codes.
	 */
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	static final String ITEM_TYPE_INAPP = "inapp";

	boolean mDebugLog;
	String mDebugTag;
	/**
	 * True only after the connected service reported in-app support; dispose resets it.
	 */
	boolean mSetupDone;
	/**
	 * Set when a purchase flow or async task starts and cleared when its result is delivered; it
	 * is only reported through isAsyncInProgress, and no method here refuses a call while it is
	 * set.
	 */
	boolean mAsyncInProgress;
	Context mContext;
	/**
	 * Set in onServiceConnected and cleared on disconnect or dispose; every store call goes
	 * through it.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	String mSignatureBase64;
	/**
	 * Bound to the main looper, so finishAsync delivers listener calls there whatever thread posts
	 * them.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Request code of the purchase in flight. It starts at 0, so before any purchase a result with
	 * request code 0 is also taken by handleActivityResult.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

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

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context, not the caller's, for binding and for the package name
		// sent with every call.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable, String tag) {
		mDebugLog = enable;
		mDebugTag = tag;
	}

	public boolean isSetupDone() {
		return mSetupDone;
	}

	public boolean isAsyncInProgress() {
		return mAsyncInProgress;
	}

	/** Binds the billing service and checks that it supports in-app billing. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The listener hears from this connection only once the service connects; a failed bind is
		// reported below instead.
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					// Any exception here becomes IABHELPER_REMOTE_EXCEPTION, and any code other
					// than 0 leaves setup not done.
					response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				listener.onIabSetupFinished(new IabResult(response, "Billing v3 support"));
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// A false return means no connection will come, so the listener is told
		// BILLING_UNAVAILABLE at once and the connection is dropped so that dispose does not
		// unbind it.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
		}
	}

	/** Unbinds the service; the helper is unusable afterwards. */
	public void dispose() {
		mSetupDone = false;
		// Guarded because unbindService throws for a connection that was never bound.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/** Asks the store for the buy intent and starts its purchase screen for result on act. */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		// Stays true while the store's screen is up; it is cleared below only when the flow fails
		// before the screen starts.
		mAsyncInProgress = true;
		IabResult result;
		try {
			// extraData goes to the store as the developer payload. With mService still null this
			// throws and is reported as IABHELPER_SEND_INTENT_FAILED.
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Saved before the screen starts, so that handleActivityResult can match the
				// result that comes back.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				// The listener is not called here; handleActivityResult calls it.
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (Exception e) {
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Buy intent: " + e);
		}
		mAsyncInProgress = false;
		listener.onIabPurchaseFinished(result, null);
	}

	/** Hands the purchase screen's result to the purchase listener; false for other request codes. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) return false;
		mAsyncInProgress = false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before the listener runs, so a repeated result with the same code reaches no
		// listener but still returns true.
		mPurchaseListener = null;
		if (listener == null) return true;

		Purchase purchase = null;
		// A null intent counts as a bad response; a missing RESPONSE_CODE extra counts as OK.
		int response = data == null ? IABHELPER_BAD_RESPONSE : getResponseCode(data.getExtras());
		// The activity result code wins over the extra. Cancelled gives IABHELPER_USER_CANCELLED
		// and any other non-OK result gives IABHELPER_UNKNOWN_PURCHASE_RESPONSE. Only RESULT_OK
		// with response 0 is parsed and verified; for example, RESULT_OK with RESPONSE_CODE 1
		// stays 1 and comes with no purchase.
		if (resultCode == Activity.RESULT_CANCELED) {
			response = IABHELPER_USER_CANCELLED;
		} else if (resultCode != Activity.RESULT_OK) {
			response = IABHELPER_UNKNOWN_PURCHASE_RESPONSE;
		} else if (response == BILLING_RESPONSE_RESULT_OK) {
			try {
				purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				if (!verifyPurchase(purchase)) response = IABHELPER_VERIFICATION_FAILED;
			} catch (Exception e) {
				response = IABHELPER_BAD_RESPONSE;
			}
		}
		logDebug("Purchase result: " + resultCode + ", response " + response);
		// The purchase is passed only on success, so the listener never receives one that failed
		// verification.
		listener.onIabPurchaseFinished(new IabResult(response, "Purchase"), response == BILLING_RESPONSE_RESULT_OK ? purchase : null);
		return true;
	}

	/** Queries the owned in-app purchases and, if asked, the details of moreSkus. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		runAsync(() -> {
			Inventory inv = new Inventory();
			int response;
			try {
				response = queryPurchases(inv);
				// Product details are asked for only when owned purchases came back OK; otherwise
				// that failure code is the result.
				if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
					response = querySkuDetails(inv, moreSkus);
				}
			} catch (Exception e) {
				// Any exception, including one from a null mService or a null moreSkus, becomes
				// IABHELPER_REMOTE_EXCEPTION.
				response = IABHELPER_REMOTE_EXCEPTION;
			}
			IabResult result = new IabResult(response, "Inventory refresh");
			// The inventory is handed over only on success; a partly filled one is dropped.
			finishAsync(() -> listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null));
		});
	}

	/** Consumes an owned purchase by its token. */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		runAsync(() -> {
			int response;
			try {
				response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
			} catch (Exception e) {
				response = IABHELPER_REMOTE_EXCEPTION;
			}
			IabResult result = new IabResult(response, "Consuming sku " + purchase.getSku());
			finishAsync(() -> listener.onConsumeFinished(purchase, result));
		});
	}

	/**
	 * Pages through owned purchases until no continuation token comes back. The first error code
	 * ends the loop and is returned. Purchases whose signature fails are skipped silently, so the
	 * result can be OK with fewer purchases than the store listed.
	 */
	int queryPurchases(Inventory inv) throws Exception {
		String continueToken = null;
		do {
			Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) return response;
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The data and signature lists are read in step by index.
			for (int i = 0; i < data.size(); i++) {
				Purchase purchase = new Purchase(data.get(i), signatures.get(i));
				if (verifyPurchase(purchase)) inv.addPurchase(purchase);
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (continueToken != null);
		return BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(Inventory inv, List<String> moreSkus) throws Exception {
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
		Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		int response = getResponseCode(skuDetails);
		// Details are added only on OK, but the response code is returned either way; ids the
		// store does not know simply give no entry.
		if (response == BILLING_RESPONSE_RESULT_OK) {
			for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
				inv.addSkuDetails(new SkuDetails(json));
			}
		}
		return response;
	}

	/** Checks the store's SHA1withRSA signature of the purchase JSON against the app's public key. */
	boolean verifyPurchase(Purchase purchase) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The key is decoded on every call. A malformed key or signature, or any other
			// exception, counts as not verified.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The check runs over the exact original JSON string, so a Purchase must keep that
			// text unchanged; getBytes uses the platform default charset.
			sig.update(purchase.getOriginalJson().getBytes());
			return sig.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
		} catch (Exception e) {
			logDebug("Signature verification failed: " + e);
			return false;
		}
	}

	static int getResponseCode(Bundle b) {
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		// A null bundle or a missing code counts as OK. The value is read as a Number, so Integer
		// and Long codes both work; any other type throws ClassCastException.
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	void runAsync(Runnable work) {
		// Set on the caller's thread before the worker starts.
		mAsyncInProgress = true;
		new Thread(work).start();
	}

	/** Ends the async operation and calls its listener on the main thread. */
	void finishAsync(Runnable callback) {
		mHandler.post(() -> {
			// Cleared on the main thread just before the listener runs, so the listener may start
			// the next operation.
			mAsyncInProgress = false;
			callback.run();
		});
	}

	void logDebug(String msg) {
		if (mDebugLog) Log.d(mDebugTag, msg);
	}
}
