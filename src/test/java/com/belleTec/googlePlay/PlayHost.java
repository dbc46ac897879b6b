package com.belleTec.googlePlay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation.ActivityResult;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStore;
import com.belleTec.BelleTecActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part: starts BelleTecActivity, installs the Play Store with the billing stand-in bound
 * to its intent, returns the purchase screen's result to the activity and collects the results.
 */
class PlayHost implements GooglePayListener {
	final ActivityController<BelleTecActivity> controller = Robolectric.buildActivity(BelleTecActivity.class).setup();
	final BelleTecActivity activity = controller.get();
	final PlayStore store = new PlayStore(activity);
	final List<String> results = new ArrayList<String>();

	PlayHost() {
		PackageInfo vending = new PackageInfo();
		vending.packageName = "com.android.vending";
		shadowOf(activity.getPackageManager()).installPackage(vending);
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), store);
	}

	public void ResultsCallback(String result) {
		results.add(result);
	}

	public void ErrorCallback(String error) {
		results.add(error);
	}

	/** Runs the main looper until the next result; null when none comes. */
	String next() throws InterruptedException {
		for (int i = 0; i < 200 && results.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (results.isEmpty()) Thread.sleep(10);
		}
		return results.isEmpty() ? null : results.remove(0);
	}

	void finishPurchase() throws Exception {
		int requestCode = shadowOf(activity).getLastIntentSenderRequest().requestCode;
		ActivityResult result = store.purchaseScreen(shadowOf(activity.getApplication()).getNextStartedActivity());
		activity.onActivityResult(requestCode, result.getResultCode(), result.getResultData());
	}
}
