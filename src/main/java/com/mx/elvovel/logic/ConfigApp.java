/*
 * Gives static access to settings. Account data, the selected device, the photo and contact-sync
 * timestamps and the demo-device flags are stored in one private preferences file. The remaining
 * values are static fields that are lost when the process ends. Every persisted getter or setter
 * looks up the preferences through AppApplication, so none of them may run before the
 * Application's onCreate.
 */
package com.mx.elvovel.logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.mx.elvovel.AppApplication;

/**
 * App settings. Account values, the last selected device and the caches are kept in
 * SharedPreferences; the SD card path, the scanned screen id and the location entered during
 * network setup live only in memory. String getters return "" for a value never set.
 */
public class ConfigApp {

	private static String sdCardPath;
	/**
	 * Starts as "", like the stored strings, so callers can test length without a null check.
	 * sdCardPath has no starting value and is null until set.
	 */
	private static String screenId = "";
	private static String curProvince = "";
	private static String curCity = "";
	private static String curCityAddr = "";
	private static double curLat;
	private static double curLong;

	private static SharedPreferences sp()
	{
		// Fetched again on every call. The file name and mode must stay the same, or previously
		// saved values are no longer found.
		return AppApplication.getIns().getSharedPreferences("elvovel_config", Context.MODE_PRIVATE);
	}

	private static String get(String key)
	{
		return sp().getString(key, "");
	}

	private static void put(String key, String value)
	{
		// commit() writes synchronously and returns only when done, so the value is on disk before
		// the setter returns. Each put opens its own editor, so two setter calls are two separate
		// writes.
		sp().edit().putString(key, value).commit();
	}

	private static void putLong(String key, long value)
	{
		sp().edit().putLong(key, value).commit();
	}

	public static String getTelephone() {
		return get("telephone");
	}

	public static void setTelephone(String telephone) {
		put("telephone", telephone);
	}

	/**
	 * The password as typed, used to fill the login form and to log in again on start.
	 */
	public static String getPassword() {
		return get("password");
	}

	public static void setPassword(String password) {
		put("password", password);
	}

	public static String getUid() {
		return get("uid");
	}

	public static void setUid(String uid) {
		put("uid", uid);
	}

	public static String getAppKey() {
		return get("app_key");
	}

	public static void setAppKey(String appKey) {
		put("app_key", appKey);
	}

	public static String getNickName() {
		return get("nickname");
	}

	public static void setNickName(String nickName) {
		put("nickname", nickName);
	}

	public static String getSign() {
		return get("sign");
	}

	public static void setSign(String sign) {
		put("sign", sign);
	}

	/**
	 * Non-empty once the phone info was uploaded for tel.
	 */
	public static String getDaPhone(String tel) {
		return get("daphone_" + tel);
	}

	/**
	 * Marks the phone info of tel as uploaded.
	 */
	public static void setDaPhone(String tel) {
		// Stores the number under its own key, so getDaPhone returns that tel afterwards and ""
		// for numbers never marked.
		put("daphone_" + tel, tel);
	}

	public static String getDeviceId() {
		return get("device_id");
	}

	public static void setDeviceId(String deviceId) {
		put("device_id", deviceId);
	}

	public static String getProductId() {
		return get("product_id");
	}

	public static void setProductId(String productId) {
		put("product_id", productId);
	}

	public static String getSDCardPath() {
		return sdCardPath;
	}

	public static void setSDCardPath(String path) {
		sdCardPath = path;
	}

	public static long getPhotoUpdateTime() {
		// Returns 0 when nothing was ever stored.
		return sp().getLong("photo_update_time", 0);
	}

	public static void setPhotoUpdateTime(long time) {
		putLong("photo_update_time", time);
	}

	public static String getScreenId() {
		return screenId;
	}

	public static void setScreenId(String id) {
		screenId = id;
	}

	/**
	 * Registered contacts as "id,telephone,nickname" records joined by "|".
	 */
	public static String getTelePhoneSynResult() {
		return get("telephone_syn_result");
	}

	public static void setTelePhoneSynResult(String result) {
		put("telephone_syn_result", result);
	}

	public static long getTelePhoneSynTime() {
		return sp().getLong("telephone_syn_time", 0);
	}

	public static void setTelePhoneSynTime(long time) {
		putLong("telephone_syn_time", time);
	}

	/**
	 * Demo device flags: 0 checker, 1 purifier, 2 new_air. "0" shows the demo device, "1" means
	 * the user deleted it.
	 */
	public static String[] getXuNiFlags() {
		String s = get("xuni_flags");
		// With nothing stored, three "0" entries are returned, one per demo device. A stored
		// "0,1,0" splits back into {"0","1","0"}.
		return s.length() == 0 ? new String[] { "0", "0", "0" } : s.split(",");
	}

	public static void setXuNiFlags(String[] flags) {
		// Joins with commas and no trailing comma: {"0","1","0"} becomes "0,1,0", the form
		// getXuNiFlags splits. An element containing a comma would split into extra entries on
		// read.
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < flags.length; i++) {
			if (i > 0)
				sb.append(',');
			sb.append(flags[i]);
		}
		put("xuni_flags", sb.toString());
	}

	public static String getCurProvince() {
		return curProvince;
	}

	public static void setCurProvince(String province) {
		curProvince = province;
	}

	public static String getCurCity() {
		return curCity;
	}

	public static void setCurCity(String city) {
		curCity = city;
	}

	public static String getCurCityAddr() {
		return curCityAddr;
	}

	public static void setCurCityAddr(String addr) {
		curCityAddr = addr;
	}

	public static double getCurLat() {
		return curLat;
	}

	public static void setCurLat(double lat) {
		curLat = lat;
	}

	public static double getCurLong() {
		return curLong;
	}

	public static void setCurLong(double lon) {
		curLong = lon;
	}
}
