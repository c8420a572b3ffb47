/*
 * Groups a list of devices under a title and an int type. otrees keeps the list reference passed
 * in, so the caller and this object share the same list.
 */
package com.mx.elvovel.bean;

import java.util.List;

public class TeamInfo {

	private String title;
	private int type;
	private List<DeviceInfo> otrees;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<DeviceInfo> getOtrees() {
		return otrees;
	}

	public void setOtrees(List<DeviceInfo> otrees) {
		this.otrees = otrees;
	}
}
