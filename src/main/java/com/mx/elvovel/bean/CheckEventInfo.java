/*
 * Carries one set of readings for co2, pm25, temp and shidu, with a level number and a description
 * text for each, plus a source string and a long time value. It is a serializable bean with no
 * logic: every field starts at 0 or null and changes only through its setter.
 */
package com.mx.elvovel.bean;

import java.io.Serializable;

public class CheckEventInfo implements Serializable {

	/**
	 * Fixed so that serialized instances stay readable after the class is recompiled with
	 * compatible changes.
	 */
	private static final long serialVersionUID = -1360906307099019808L;
	private int co2;
	private int pm25;
	private int temp;
	/**
	 * Property names differ in case: the reading is shidu, while the level and description use
	 * ShiDu, so any name-based mapping must match each spelling.
	 */
	private int shidu;
	private int levelTemp;
	private int levelShiDu;
	private int levelCo2;
	private int levelPm25;
	private String descPm25;
	private String descCo2;
	private String descTemp;
	private String descShiDu;
	private String source;
	/**
	 * A long here, unlike the int time in ApStatusInfo.
	 */
	private long time;

	public void setSource(String source) {
		this.source = source;
	}

	public String getSource() {
		return source;
	}

	public int getLevelPm25() {
		return levelPm25;
	}

	public void setLevelPm25(int levelPm25) {
		this.levelPm25 = levelPm25;
	}

	public int getLevelCo2() {
		return levelCo2;
	}

	public void setLevelCo2(int levelCo2) {
		this.levelCo2 = levelCo2;
	}

	public int getLevelTemp() {
		return levelTemp;
	}

	public void setLevelTemp(int levelTemp) {
		this.levelTemp = levelTemp;
	}

	public int getLevelShiDu() {
		return levelShiDu;
	}

	public void setLevelShiDu(int levelShiDu) {
		this.levelShiDu = levelShiDu;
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

	public int getTemp() {
		return temp;
	}

	public void setTemp(int temp) {
		this.temp = temp;
	}

	public int getShidu() {
		return shidu;
	}

	public void setShidu(int shidu) {
		this.shidu = shidu;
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

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}
}
