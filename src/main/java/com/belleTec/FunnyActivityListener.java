package com.belleTec;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Lifecycle callbacks that BelleTecActivity forwards to registered handlers, each called before the
 * activity's own superclass handler runs.
 */
public interface FunnyActivityListener {
	public abstract void onDestroy(Activity act);
	public abstract void onPause(Activity act);
	public abstract void onResume(Activity act);
	public abstract void onConfigurationChanged(Activity act, Configuration newConfig);
	public abstract void onActivityResult(Activity act, int requestCode, int resultCode, Intent data);
	public abstract void onWindowFocusChanged(Activity act, boolean hasFocus);
	public abstract void onCreate(Bundle savedInstanceState);
}
