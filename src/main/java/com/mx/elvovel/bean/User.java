/*
 * Plain holder for one person; PhoneAdapter builds its rows from it and hands it back to the
 * add-button listener.
 */
package com.mx.elvovel.bean;

public class User {

	private String userId;
	private String nickName;
	private String telePhone;
	private String role;
	/**
	 * PhoneAdapter shows this value and falls back to nickName when StringUtil reports it empty.
	 */
	private String name;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getTelePhone() {
		return telePhone;
	}

	public void setTelePhone(String telePhone) {
		this.telePhone = telePhone;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
