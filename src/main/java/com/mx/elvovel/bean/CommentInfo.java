/*
 * Holds one comment as plain fields: its id and text, when it was made, the author's nickname,
 * user id, phone and head_sign, the user it is addressed to, and the device and product it
 * concerns. Callers fill it through setters and read it through getters. No field is checked or
 * derived from another.
 */
package com.mx.elvovel.bean;

public class CommentInfo {

	private String id;
	private String comment;
	/**
	 * time is stored as a number and showTime as the text to display. Nothing in the class derives
	 * one from the other, so whoever sets time must also set showTime.
	 */
	private long time;
	private String showTime;
	private String nickName;
	private String userId;
	private String tel;
	private String head_sign;
	private String atNickName;
	private String atUserId;
	private String atTel;
	private String deviceId;
	private String productId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getShowTime() {
		return showTime;
	}

	public void setShowTime(String showTime) {
		this.showTime = showTime;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getHead_sign() {
		return head_sign;
	}

	public void setHead_sign(String head_sign) {
		this.head_sign = head_sign;
	}

	public String getAtNickName() {
		return atNickName;
	}

	public void setAtNickName(String atNickName) {
		this.atNickName = atNickName;
	}

	public void setAtUserId(String atUserId) {
		this.atUserId = atUserId;
	}

	public void setAtTel(String atTel) {
		this.atTel = atTel;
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
}
