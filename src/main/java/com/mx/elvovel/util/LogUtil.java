package com.mx.elvovel.util;

import android.util.Log;

/**
 * Every level logs under the tag "elvovel", with a space before the message.
 */
public class LogUtil {

	/**
	 * Debug级别的日志输出
	 *
	 * @param info
	 *            匹配字串
	 */
	public static void d(String info) {
		Log.d("elvovel", " " + info);
	}

	/**
	 * Info级别的日志输出
	 *
	 * @param info
	 *            匹配字串
	 */
	public static void i(String info) {
		Log.i("elvovel", " " + info);
	}

	/**
	 * E级别的日志输出
	 *
	 * @param info
	 *            匹配字串
	 */
	public static void e(String info) {
		Log.e("elvovel", " " + info);
	}
}
