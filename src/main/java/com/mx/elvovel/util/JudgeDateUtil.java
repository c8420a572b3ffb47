/*
 * Checks strings against SimpleDateFormat patterns in strict mode and turns "HH:mm" strings into a
 * Calendar or a minute-of-day count. Each conversion starts from Calendar.getInstance(), so input
 * that is null or fails isDate leaves the current date and time in place instead of failing.
 */
package com.mx.elvovel.util;

import android.annotation.SuppressLint;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 工具类
 */
@SuppressLint("SimpleDateFormat")
public class JudgeDateUtil {	
	/**
	 * 判断一个字符串是否为指定的日期格式
	 *
	 * @param str_input
	 * @param rDateFormat
	 * @return 符合为true,反之false
	 */
	public static boolean isDate(String str_input, String rDateFormat) {
		boolean result = false;
		if (!isNull(str_input)) {
			// An invalid pattern makes this constructor throw, and it sits outside the try, so the
			// exception reaches the caller.
			SimpleDateFormat formatter = new SimpleDateFormat(rDateFormat);
			// Non-lenient parsing rejects out-of-range fields such as "25:00" instead of rolling
			// them over; only whether parse throws matters, and the formatted result is discarded.
			formatter.setLenient(false);
			try {
				formatter.format(formatter.parse(str_input));
				result = true;
			} catch (Exception e) {
			}
		}
		return result;
	}
	
	/**
	 * 返回指定时间(HH:mm)的calendar
	 *
	 * @return
	 */
	public static Calendar getTheCalendar(String timeStr) {
		Calendar calendar = Calendar.getInstance();
		DateFormat dateFormat = new SimpleDateFormat("HH:mm");
		try {			
			if (JudgeDateUtil.isDate(timeStr, "HH:mm")) {
				// A parsed value keeps only the time of day; its date is the SimpleDateFormat
				// default of 1 January 1970 in the default zone.
				calendar.setTime(dateFormat.parse(timeStr));	
			}			
		} catch (Exception e) {
			LogUtil.e("getTheCalendar() e:" + e.toString());
		}

		return calendar;
	}
	
	/**
	 * 返回分钟数(8:05 -> 485)
	 *
	 * @return
	 */
	public static int getTheTime(String timeStr) {
		Calendar calendar = Calendar.getInstance();
		DateFormat dateFormat = new SimpleDateFormat("HH:mm");
		try {			
			if (JudgeDateUtil.isDate(timeStr, "HH:mm")) {
				calendar.setTime(dateFormat.parse(timeStr));	
			}			
		} catch (Exception e) {
			LogUtil.e("getTheCalendar() e:" + e.toString());
		}

		// Reads hours and minutes in the default zone: "8:05" gives 8*60+5 = 485, and an invalid
		// string gives the count for the current time.
		return calendar.getTime().getHours()*60 + calendar.getTime().getMinutes();
	}
	

	/**
	 * 判断对象是否为空（TextView的getText().toString()等）
	 *
	 * @param str 进行判断的对象
	 * @return true, 对象为null; false, 对象不为null
	 */
	public static boolean isNull(String str) {
		// Only null counts; an empty string is not null, so isDate goes on to parse it, parse
		// throws and the result is false.
		if (str == null)
			return true;
		else {
			return false;
		}
	}
	
	/**
	 * 返回分钟数(8:05 -> 485)
	 *
	 * @return
	 */
	public static int getTime(String timeStr) {
		Calendar calendar = Calendar.getInstance();
		DateFormat dateFormat = new SimpleDateFormat("HH:mm");
		// Input for which StringUtil.isStringEmpty is true skips parsing and falls back to the
		// current time; "23:59" gives 23*60+59 = 1439.
		if(!StringUtil.isStringEmpty(timeStr)){
			try {			
				if (JudgeDateUtil.isDate(timeStr, "HH:mm")) {
					calendar.setTime(dateFormat.parse(timeStr));	
				}			
			} catch (Exception e) {
			}
		}
		int c_hour = calendar.get(Calendar.HOUR_OF_DAY);
		int c_mi = calendar.get(Calendar.MINUTE);
		return c_hour*60+c_mi ;
	}
}
