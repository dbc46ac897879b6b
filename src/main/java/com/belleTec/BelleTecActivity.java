/*
 * Hosts the Unity player and fans its lifecycle callbacks out to registered FunnyActivityListener
 * handlers, each of which runs before the superclass handler. The handler list is only created in
 * onCreate, so addHandler works only after onCreate has started. At creation, the activity reads
 * its own meta-data and passes the buglyAppId value to BelleTecHelper.startBugly. A static helper
 * reports the device's default time zone ID.
 */
package com.belleTec;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.TimeZone;

public class BelleTecActivity extends UnityPlayerActivity {
	static final String TAG = "Unity";
	/**
	 * Null until onCreate runs. Handlers are called in registration order, and a handler added
	 * twice is called twice.
	 */
	ArrayList<FunnyActivityListener> _handlers;
	
	public void addHandler(FunnyActivityListener handler) {
		_handlers.add(handler);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Built before super.onCreate so the list already exists if a handler registers during the
		// superclass setup.
		_handlers = new ArrayList<FunnyActivityListener>();
		super.onCreate(savedInstanceState);
		
		parserActivityInfo();
		
	}

	// 读取 meta-data 中的 buglyAppId 并启动 Bugly
	void parserActivityInfo(){
		// When the activity declares no meta-data, info.metaData is null and isEmpty throws. The
		// catch only logs it, so startup continues without the call.
		try{
			ActivityInfo info = this.getPackageManager().getActivityInfo(
					getComponentName(), PackageManager.GET_META_DATA);
			if(!info.metaData.isEmpty()){
				// getString yields null when the key is absent, and that null is passed on
				// unchanged.
				String buglyAppId = info.metaData.getString("buglyAppId");
				System.out.println("buglyAppId:"+buglyAppId);
				BelleTecHelper.startBugly(buglyAppId,"true");
			}
		}catch(Exception e){
			Log.e(TAG, e.toString());
		}
	}
	
	@Override
	protected void onDestroy() {
		// The size is re-read on each pass, so a handler added during dispatch is still reached in
		// the same loop.
		for(int i=0; i<_handlers.size(); i++) {
			FunnyActivityListener handler = _handlers.get(i);
			handler.onDestroy(this);
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		for(int i=0; i<_handlers.size(); i++) {
			FunnyActivityListener handler = _handlers.get(i);
			handler.onPause(this);
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		for(int i=0; i<_handlers.size(); i++) {
			FunnyActivityListener handler = _handlers.get(i);
			handler.onResume(this);
		}
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		for(int i=0; i<_handlers.size(); i++) {
			FunnyActivityListener handler = _handlers.get(i);
			handler.onConfigurationChanged(this, newConfig);
		}
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every handler receives every result, so each must check requestCode itself.
		for(int i=0; i<_handlers.size(); i++) {
			FunnyActivityListener handler = _handlers.get(i);
			handler.onActivityResult(this, requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		for(int i=0; i<_handlers.size(); i++) {
			FunnyActivityListener handler = _handlers.get(i);
			handler.onWindowFocusChanged(this, hasFocus);
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * Returns an ID such as "Asia/Shanghai" and also logs it at error level under TAG.
	 */
	public static String GetTimeZone()
	{
		//获取手机当前时区
		TimeZone tz = TimeZone.getDefault(); // 默认时区 
        String s = tz.getID();
		Log.e(TAG, s);
		return s;
	}
	
}
