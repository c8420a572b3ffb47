/*
 * Plain holder for a province name, a city name and a pId. Each is set and read as a string, with
 * no check that the city belongs to the province.
 */
package com.mx.elvovel.bean;

public class ProvinceCityInfo {

	private String province;
	private String city;
	private String pId;

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getpId() {
		return pId;
	}

	public void setpId(String pId) {
		this.pId = pId;
	}
}
