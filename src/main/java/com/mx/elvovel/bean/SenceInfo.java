/*
 * Describes one scene: an id and name, four integer readings (temp, rh, co2, pm25), a text, a
 * newer text and tags. AirMadeLogic2 keeps a list of these for the air customisation screen.
 */
package com.mx.elvovel.bean;

public class SenceInfo {

	private String id;
	private String name;
	/**
	 * Ints default to 0, so an unset reading cannot be told apart from a real 0.
	 */
	private int temp;
	private int rh;
	private int co2;
	private int pm25;
	private String info;
	private String newInfo;
	private String tags;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTemp(int temp) {
		this.temp = temp;
	}

	public void setRh(int rh) {
		this.rh = rh;
	}

	public void setCo2(int co2) {
		this.co2 = co2;
	}

	public void setPm25(int pm25) {
		this.pm25 = pm25;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getNewInfo() {
		return newInfo;
	}

	public void setNewInfo(String newInfo) {
		this.newInfo = newInfo;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}
}
