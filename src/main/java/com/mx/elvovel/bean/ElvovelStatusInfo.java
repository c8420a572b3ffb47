/*
 * Holds the latest readings and display texts for one device, identified by deviceId and
 * productId, as a serializable bean. Values arrive only through setters and leave only through
 * getters, and no field is derived from another. Beside the raw readings it carries a rank and a
 * score, per-reading title, content and description strings, a tips string and an online flag, so
 * one object can give a caller both the data and the text.
 */
package com.mx.elvovel.bean;

import java.io.Serializable;

public class ElvovelStatusInfo implements Serializable {

	/**
	 * 上线后返回的最新状态
	 */
	private static final long serialVersionUID = -5356404172259743924L;
	private String deviceId;
	private String productId;
	private int pm25;
	private int co2;
	/**
	 * temp, humidty, voc and formaldehyde are floats, while pm25, co2, pm10, pm1 and outPm25 are
	 * ints.
	 */
	private float temp;
	private float humidty;
	private float voc;
	private float formaldehyde;
	/**
	 * A long, set only through setTime; the class does not fill it when an instance is created.
	 */
	private long time;
	/**
	 * Explicitly false, the same as the default; the isOnline/setOnline pair makes the bean
	 * property name online.
	 */
	private boolean isOnline = false;
	private int rank;// 空气质量等级
	private int score;// 当前空气质量分值

	/**
	 * Title and content come in pairs for pm25, co2, temp and rh; the desc fields below are
	 * separate strings, and no setter fills one from another.
	 */
	private String titlePm25;
	private String contentPm25;
	private String titleCo2;
	private String contentCo2;
	
	private String titleTemp;
	private String contentTemp;
	
	private String titleRh;
	private String contentRh;

	private String descPm25;
	private String descCo2;
	private String descTemp;
	private String descShiDu;
	private String tips;//智能提示
	private int pm10;
	private int pm1;
	
	/**
	 * Read and written as-is through getV2_mode and setV2_mode; nothing in this class interprets
	 * it.
	 */
	private int v2_mode;
	private int outPm25;//外部pm25

	/**
	 * pm10 and pm1 sit beside pm25 as separate ints with no link between them.
	 */
	public int getPm10() {
		return pm10;
	}

	public void setPm10(int pm10) {
		this.pm10 = pm10;
	}

	public int getPm1() {
		return pm1;
	}

	public void setPm1(int pm1) {
		this.pm1 = pm1;
	}

	public String getTips() {
		return tips;
	}

	public void setTips(String tips) {
		this.tips = tips;
	}

	public String getTitlePm25() {
		return titlePm25;
	}

	public void setTitlePm25(String titlePm25) {
		this.titlePm25 = titlePm25;
	}

	public String getContentPm25() {
		return contentPm25;
	}

	public void setContentPm25(String contentPm25) {
		this.contentPm25 = contentPm25;
	}

	public String getTitleCo2() {
		return titleCo2;
	}

	public void setTitleCo2(String titleCo2) {
		this.titleCo2 = titleCo2;
	}

	public String getContentCo2() {
		return contentCo2;
	}

	public void setContentCo2(String contentCo2) {
		this.contentCo2 = contentCo2;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public String getDescPm25() {
		return descPm25;
	}

	public void setDescPm25(String descPm25) {
		this.descPm25 = descPm25;
	}

	public String getDescCo2() {
		return descCo2;
	}

	public void setDescCo2(String descCo2) {
		this.descCo2 = descCo2;
	}

	public String getDescTemp() {
		return descTemp;
	}

	public void setDescTemp(String descTemp) {
		this.descTemp = descTemp;
	}

	public String getDescShiDu() {
		return descShiDu;
	}

	public void setDescShiDu(String descShiDu) {
		this.descShiDu = descShiDu;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public long getTime() {
		return time;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public int getPm25() {
		return pm25;
	}

	public void setPm25(int pm25) {
		this.pm25 = pm25;
	}

	public int getCo2() {
		return co2;
	}

	public void setCo2(int co2) {
		this.co2 = co2;
	}

	public float getTemp() {
		return temp;
	}

	public void setTemp(float temp) {
		this.temp = temp;
	}

	public float getHumidty() {
		return humidty;
	}

	public void setHumidty(float humidty) {
		this.humidty = humidty;
	}

	public float getVoc() {
		return voc;
	}

	public void setVoc(float voc) {
		this.voc = voc;
	}

	public float getFormaldehyde() {
		return formaldehyde;
	}

	public void setFormaldehyde(float formaldehyde) {
		this.formaldehyde = formaldehyde;
	}

	/**
	 * Lists only the ids, pm25, co2, temp, humidty, voc, formaldehyde and the online flag; rank,
	 * score, the texts, pm10, pm1, v2_mode, outPm25 and time are left out, so its output does not
	 * show them.
	 */
	@Override
	public String toString() {
		return "[" + "deviceId=" + deviceId + "," + "productId=" + productId
				+ "," + "pm25=" + pm25 + "," + "co2=" + co2 + "," + "temp="
				+ temp + "," + "humidty=" + humidty + "," + "voc=" + voc + ","
				+ "formaldehyde=" + formaldehyde + "," + "isOffline="
				+ isOnline + "]";
	}

	/**
	 * Bean getter for isOnline; it returns false until setOnline(true) is called.
	 */
	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getRank() {
		return rank;
	}

	public String getTitleRh() {
		return titleRh;
	}

	public void setTitleRh(String titleRh) {
		this.titleRh = titleRh;
	}

	public String getContentRh() {
		return contentRh;
	}

	public void setContentRh(String contentRh) {
		this.contentRh = contentRh;
	}

	public String getTitleTemp() {
		return titleTemp;
	}

	public void setTitleTemp(String titleTemp) {
		this.titleTemp = titleTemp;
	}

	public String getContentTemp() {
		return contentTemp;
	}

	public void setContentTemp(String contentTemp) {
		this.contentTemp = contentTemp;
	}

	public int getV2_mode() {
		return v2_mode;
	}

	public void setV2_mode(int v2_mode) {
		this.v2_mode = v2_mode;
	}

	public int getOutPm25() {
		return outPm25;
	}

	public void setOutPm25(int outPm25) {
		this.outPm25 = outPm25;
	}

}
