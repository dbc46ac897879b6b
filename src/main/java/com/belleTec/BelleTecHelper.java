package com.belleTec;

import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

/**
 * Starts Tencent Bugly crash reporting for the running Unity activity.
 */
public class BelleTecHelper {
	public static void startBugly(String appId, String debug) {
		CrashReport.initCrashReport(UnityPlayer.currentActivity.getApplicationContext(), appId,
				Boolean.parseBoolean(debug));
	}
}
