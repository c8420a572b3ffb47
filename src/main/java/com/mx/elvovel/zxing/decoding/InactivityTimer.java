/*
 * Posts one delayed finish of the activity on a main-looper Handler, and shutdown removes it.
 * Nothing restarts the count, so unless shutdown runs first, the activity finishes five minutes
 * after the timer is built, whether the user is active or not.
 */
package com.mx.elvovel.zxing.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the scan screen when it has been open for five minutes, so an idle camera does not
 * keep running. The count starts when the timer is made; shutdown cancels it.
 */
public final class InactivityTimer {

	/**
	 * 5 × 60 × 1000 = 300000 ms.
	 */
	private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * The same Runnable instance is kept so removeCallbacks can find and remove the posted one.
	 */
	private final Runnable finisher;

	public InactivityTimer(final Activity activity) {
		finisher = new Runnable() {
			@Override
			public void run() {
				activity.finish();
			}
		};
		handler.postDelayed(finisher, INACTIVITY_DELAY_MS);
	}

	public void shutdown() {
		handler.removeCallbacks(finisher);
	}
}
