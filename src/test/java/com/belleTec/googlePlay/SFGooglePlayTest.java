/*
 * Tests SFGooglePlay's static API against PlayHost's in-process store, using a fresh RSA key pair
 * each time whose public half goes to Init. setUp clears the static state so every test starts
 * uninitialized, with logging on. Results are read one at a time through host.next(), which gives
 * null when none arrives. The store signs a purchase only after setSigningKey, so each test
 * chooses whether a purchase is signed with the matching key, a foreign key or not at all.
 */
package com.belleTec.googlePlay;

import static com.belleTec.googlePlay.SFGooglePlay.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class SFGooglePlayTest {
	/**
	 * The message for a purchase that fails verification or names an unknown product.
	 */
	static final String FAILURE = "{\"apiType\":\"pay\",\"state\":\"0\",\"message\":\"failure\"}";
	PlayHost host;
	KeyPair keys;

	@Before
	public void setUp() throws Exception {
		// These are static, so without this reset one test's state would carry into the next.
		googlePlay = null;
		enableLog = true;
		host = new PlayHost();
		host.store.addProduct("gem", "0.99", "USD", "Gem", "A gem");
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Init(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), host);
	}

	void startAndQuery() throws Exception {
		Start();
		assertEquals("{\"apiType\":\"start\",\"state\":\"1\",\"message\":\"Success\"}", host.next());
		QueryByProductIdList("gem,unknown");
		// The query result is read and dropped, so later next() calls see only what follows.
		host.next();
	}

	void buy() throws Exception {
		Buy("gem", "p1");
		// Runs the store's purchase screen and passes its result to the activity, as the platform
		// would.
		host.finishPurchase();
	}

	@Test
	public void callsBeforeInitDoNothing() throws Exception {
		googlePlay = null;
		Start();
		QueryByProductIdList("gem");
		GetProductList();
		Buy("gem", "");
		Consumption("inapp", "gem");
		// Calls made before Init set no flag, give empty product data and report nothing within
		// next()'s wait.
		assertFalse(isInit() || isStart() || checkPlayServices());
		assertEquals("", GetProductData("gem"));
		assertNull(host.next());
	}

	@Test
	public void startSetsUpBillingOrReportsFailure() throws Exception {
		assertTrue(isInit() && !isStart());
		startAndQuery();
		assertTrue(isStart());

		// A second setUp builds a fresh host; the billing action is then made unbindable, so
		// bindService returns false and Start fails at once.
		setUp();
		shadowOf(host.activity.getApplication()).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		Start();
		assertEquals("{\"apiType\":\"start\",\"state\":\"0\",\"message\":\"Failure\"}", host.next());
		assertFalse(isStart());
	}

	@Test
	public void queryListsTheKnownProducts() throws Exception {
		GetProductList();
		// Before any query, the message is the bare text shown, not a quoted JSON string.
		assertEquals("{\"apiType\":\"query\",\"state\":\"0\",\"message\":inventory is null you need execute Query}", host.next());
		Start();
		host.next();
		QueryByProductIdList("gem,unknown");
		// unknown is left out because the store lists only catalogued ids. The query keeps the
		// store's field order, while GetProductList writes the fields in its own order.
		assertEquals("{\"apiType\":\"query\",\"state\":\"1\",\"message\":{\"purchases\":[],\"skuDetails\":[{\"productId\":\"gem\","
				+ "\"price_currency_code\":\"USD\",\"type\":\"inapp\",\"price\":\"0.99\",\"title\":\"Gem\",\"description\":\"A gem\"}]}}", host.next());
		GetProductList();
		assertEquals("{\"apiType\":\"query\",\"state\":\"1\",\"message\":[" + "{\"productId\":\"gem\",\"type\":\"inapp\",\"price\":\"0.99\",\"price_currency_code\":\"USD\",\"title\":\"Gem\",\"description\":\"A gem\"},]}", host.next());
		// Product data is empty for a product that is listed but not bought.
		assertEquals("", GetProductData("gem"));
	}

	@Test
	public void paidPurchaseIsVerifiedOwnedAndConsumed() throws Exception {
		host.store.setSigningKey(keys.getPrivate());
		startAndQuery();
		buy();
		String pay = host.next();
		String data = GetProductData("gem");
		// GPA.1 because this is the store's first buy intent; the pay message embeds the same
		// purchase JSON that GetProductData gives.
		assertTrue(pay, pay.startsWith("{\"apiType\":\"pay\",\"state\":\"1\",\"message\":{\"data\":" + data + ",\"orderId\":\"GPA.1\",\"signature\":\""));
		assertTrue(data, data.contains("\"productId\":\"gem\"") && data.contains("\"developerPayload\":\"p1\""));
		QueryByProductIdList("gem");
		// The owned purchase now shows in a query in the same form as in the pay message.
		assertTrue(host.next().contains("{\"purchases\":[" + pay.substring(pay.indexOf("{\"data\""), pay.length() - 1) + "]"));

		Consumption("inapp", "gem");
		// Consumption repeats the pay message under apiType consumption.
		assertEquals(pay.replace("\"pay\"", "\"consumption\""), host.next());
		QueryByProductIdList("gem");
		assertTrue(host.next().contains("{\"purchases\":[],"));
		Consumption("inapp", "gem");
		// After the product is consumed, a second consumption reports nothing.
		assertNull(host.next());
	}

	@Test
	public void purchaseFailsWhenCancelledUnverifiedOrUnknown() throws Exception {
		startAndQuery();
		// With no signing key set, the screen ends cancelled.
		buy();
		assertEquals("{\"apiType\":\"pay\",\"state\":\"0\",\"message\":\"canceled\"}", host.next());
		// Signed with a foreign key, the purchase fails verification.
		host.store.setSigningKey(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate());
		buy();
		assertEquals(FAILURE, host.next());
		// An unknown product fails at the buy-intent step, so the failure arrives without any
		// purchase screen.
		Buy("unknown", "");
		assertEquals(FAILURE, host.next());
	}

	@Test
	public void enableLogSwitchesTheLogs() throws Exception {
		startAndQuery();
		EnableLog("false");
		// Checks that maybe, after false, leaves logging off.
		EnableLog("maybe");
		ShadowLog.clear();
		buy();
		host.next();
		assertTrue(ShadowLog.getLogsForTag(TAG).isEmpty());
		EnableLog("true");
		buy();
		host.next();
		// Five lines under TAG for one purchase once logging is back on.
		assertEquals(5, ShadowLog.getLogsForTag(TAG).size());
	}

	@Test
	public void findsAndInstallsPackages() {
		assertTrue(IsHaveGooglePlay("com.android.vending"));
		// Only an exact package name matches; a prefix does not.
		assertFalse(IsHaveGooglePlay("com.android"));
		InstallationGooglePay("com.android.vending");
		Intent started = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " market://details?id=com.android.vending", started.getAction() + " " + started.getDataString());
	}

	@Test
	public void destroyUnbindsTheServiceAndSilencesLaterCallbacks() throws Exception {
		startAndQuery();
		QueryByProductIdList("gem");
		// The query started just before destroy is never reported, and the billing connection is
		// unbound exactly once.
		host.controller.pause().stop().destroy();
		assertNull(host.next());
		assertEquals(1, shadowOf(host.activity.getApplication()).getUnboundServiceConnections().size());
	}
}
