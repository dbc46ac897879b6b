/*
 * Runs BelleTecActivity under Robolectric. The tests check that it starts Bugly from its metadata,
 * logs the error instead of failing when the metadata is missing, and forwards each activity
 * callback to every added FunnyActivityListener in the order added. One test also checks that it
 * reports the default time zone id.
 */
package com.belleTec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;

import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class BelleTecActivityTest {
	@Test
	public void startsBuglyWithTheManifestAppId() {
		Robolectric.buildActivity(BelleTecActivity.class).setup();
		assertEquals("belletec01", CrashReport.getAppID());
	}

	@Test
	public void startsWithoutMetaDataAndLogsTheError() {
		// This fresh ActivityInfo replaces the activity's registered entry, so it carries no
		// metaData.
		ActivityInfo info = new ActivityInfo();
		info.name = BelleTecActivity.class.getName();
		info.packageName = "com.belleTec";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateActivity(info);
		Robolectric.buildActivity(BelleTecActivity.class).setup();
		// Only the first log entry under the tag is checked.
		assertTrue(ShadowLog.getLogsForTag(BelleTecActivity.TAG).get(0).msg.contains("NullPointerException"));
	}

	@Test
	public void handlersGetEveryEventInTheOrderAdded() {
		ActivityController<BelleTecActivity> controller = Robolectric.buildActivity(BelleTecActivity.class).setup();
		BelleTecActivity activity = controller.get();
		assertSame(activity, UnityPlayer.currentActivity);
		List<String> events = new ArrayList<String>();
		for (String name : Arrays.asList("a", "b")) {
			activity.addHandler((FunnyActivityListener) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] {FunnyActivityListener.class}, (proxy, method, args) -> events.add(name + method.getName())));
		}
		activity.onActivityResult(1, 2, null);
		activity.onWindowFocusChanged(true);
		activity.onConfigurationChanged(new Configuration());
		// Stop is missing from the expected list, so onStop is expected to reach no handler, while
		// both pauses do.
		controller.pause().resume().pause().stop().destroy();
		List<String> expected = new ArrayList<String>();
		for (String event : "ActivityResult WindowFocusChanged ConfigurationChanged Pause Resume Pause Destroy".split(" ")) {
			// Both handlers get each event before the next one: a, then b.
			expected.addAll(Arrays.asList("aon" + event, "bon" + event));
		}
		assertEquals(expected, events);
	}

	@Test
	public void getTimeZoneGivesTheDefaultZoneId() {
		// Changes the JVM-wide default, which GetTimeZone is expected to read.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
		assertEquals("Europe/Paris", BelleTecActivity.GetTimeZone());
	}
}
