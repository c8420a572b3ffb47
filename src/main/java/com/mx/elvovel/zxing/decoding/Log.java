/*
 * Static logging methods with empty bodies, so every call made through them does nothing.
 */
package com.mx.elvovel.zxing.decoding;

public class Log {
	public static void d(String TAG, String msg) {
	}

	public static void v(String TAG, String msg) {
	}

	public static void w(String TAG, String msg, Object re) {
	}

	public static void w(String TAG, String msg) {
	}

}
