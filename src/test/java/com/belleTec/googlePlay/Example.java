/*
 * Walks the SFGooglePlay static API from start to end against PlayHost's store and prints what
 * each call returns or reports. It covers the package check and install intent, Init, Start, the
 * query, the product list and data, a purchase and its consumption, then EnableLog. Each
 * asynchronous call is followed by next(), which runs the main looper until one result arrives.
 */
package com.belleTec.googlePlay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belleTec.BelleTecActivity;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: calls the static methods as a game's C# does, with -Dpackage, -Dcatalogue
 * (id:price:currency:title,...), -Dquery, -Dbuy and -DpublicKey, and prints what they give.
 */
@RunWith(RobolectricTestRunner.class)
public class Example extends PlayHost {
	@Override
	public void ResultsCallback(String result) {
		System.out.println("ResultsCallback: " + result);
		super.ResultsCallback(result);
	}

	@Test
	public void run() throws Exception {
		for (String product : System.getProperty("catalogue", "").split(",")) {
			String[] p = product.split(":");
			// Entries without exactly four fields are skipped, and the title doubles as the
			// description; for example, gem:0.99:USD:Gem adds gem at 0.99 USD titled Gem.
			if (p.length == 4) store.addProduct(p[0], p[1], p[2], p[3], p[3]);
		}
		String buy = System.getProperty("buy", "");
		System.out.println("Bugly app id: " + CrashReport.getAppID());
		System.out.println("GetTimeZone: " + BelleTecActivity.GetTimeZone());
		String pkg = System.getProperty("package", "com.android.vending");
		System.out.println("IsHaveGooglePlay(" + pkg + "): " + SFGooglePlay.IsHaveGooglePlay(pkg));
		SFGooglePlay.InstallationGooglePay(pkg);
		Intent started = shadowOf(activity).getNextStartedActivity();
		System.out.println("InstallationGooglePay started: " + started.getAction() + " " + started.getData());
		// Passes this object as the listener, so results come back through ResultsCallback.
		SFGooglePlay.Init(System.getProperty("publicKey", ""), this);
		System.out.println("isInit: " + SFGooglePlay.isInit());
		SFGooglePlay.Start();
		next();
		System.out.println("isStart: " + SFGooglePlay.isStart());
		SFGooglePlay.QueryByProductIdList(System.getProperty("query", ""));
		next();
		SFGooglePlay.GetProductList();
		next();
		System.out.println("GetProductData(" + buy + "): \"" + SFGooglePlay.GetProductData(buy) + "\"");
		SFGooglePlay.Buy(buy, "example");
		// The purchase screen is run only when Buy reported nothing at once; an unknown id fails
		// right away and needs no screen.
		if (results.isEmpty()) finishPurchase();
		next();
		SFGooglePlay.Consumption("inapp", buy);
		next();
		SFGooglePlay.EnableLog("false");
		System.out.println("EnableLog(false), isStart: " + SFGooglePlay.isStart());
	}
}
