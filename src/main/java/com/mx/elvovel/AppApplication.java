/*
 * Keeps the one Application instance in a static field so code without a Context can reach it,
 * starts the push SDK when the process starts, and stores the screen size that other code sets and
 * reads.
 */
package com.mx.elvovel;

import android.app.Application;

import com.igexin.sdk.PushManager;

public class AppApplication extends Application {

	private static AppApplication ins;

	/**
	 * Set when the app goes to the background (MainActivity.onUserLeaveHint).
	 */
	public boolean isGoBack;

	private int screen_w;
	private int screen_h;

	public static AppApplication getIns()
	{
		return ins;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// ConfigApp.sp() gets its preferences through this instance, so this must be set before
		// any ConfigApp call.
		ins = this;
		// LoginActivity binds the push alias after log-in; that needs the SDK started here.
		PushManager.getInstance().initialize(this);
	}

	public int getScreen_w() {
		return screen_w;
	}

	public void setScreen_w(int screen_w) {
		this.screen_w = screen_w;
	}

	public int getScreen_h() {
		return screen_h;
	}

	public void setScreen_h(int screen_h) {
		this.screen_h = screen_h;
	}
}
