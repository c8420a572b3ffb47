/*
 * Small stateless formatters: empty checks, minute and millisecond times, rounding to two
 * decimals, weekday names and SSID quote removal.
 */
package com.mx.elvovel.util;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * String and time-text helpers.
 */
@SuppressLint("SimpleDateFormat")
public class StringUtil {

	/**
	 * null, "" and blank (spaces only) all count as empty, so callers can use it as a null guard.
	 */
	public static boolean isStringEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * 分钟数转"HH:mm"(510 -> 08:30)
	 */
	public static String getTimeStr(int minutes) {
		// Hours are not wrapped at 24: 1500 minutes give 25:00.
		return String.format("%02d:%02d", minutes / 60, minutes % 60);
	}

	/**
	 * 毫秒转"yyyy-MM-dd HH:mm"
	 */
	public static String getTimeStrByLong(long millis) {
		// A new SimpleDateFormat per call keeps the formatter unshared; it uses the default time
		// zone.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
	}

	/**
	 * 保留两位小数(四舍五入)
	 */
	public static float getTwoPoint(float f) {
		// 3.14159 * 100 rounds to 314, and 314 / 100f gives 3.14.
		return Math.round(f * 100) / 100f;
	}

	/**
	 * weekNames is Sunday first, as Calendar.DAY_OF_WEEK (1 = Sunday).
	 */
	public static String getWeekDay(String[] weekNames, Calendar c) {
		return weekNames[c.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/**
	 * Strips the quotes WifiInfo.getSSID() puts around a UTF-8 SSID. null stays null.
	 */
	public static String removeSSIDQuotes(String ssid) {
		if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}
}
