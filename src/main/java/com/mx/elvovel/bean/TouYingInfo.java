/*
 * Groups two bound devices, labelled In and Out, each with a device id, product id and nickname.
 * It also holds a screen id, name and description, a school-screen flag and two counts. It is a
 * plain bean, not Serializable, with no logic beyond getters and setters.
 */
package com.mx.elvovel.bean;

/**
 * 
 * 
 * 投影仪绑定信息
 *
 */
public class TouYingInfo {

	/**
	 * count and countBindDevices are set independently; nothing keeps one in line with the other
	 * or with the In and Out fields.
	 */
	private int count;
	private int countBindDevices;  // 总绑定设备个数
	private String deviceIdIn;
	private String productIdIn;
	private String nicknameIn;
	/**
	 * Only the In side has a serial number; there is no snOut.
	 */
	private String snIn;
	private String deviceIdOut;
	private String productIdOut;
	
	
	public String getSnIn() {
		return snIn;
	}

	public void setSnIn(String snIn) {
		this.snIn = snIn;
	}

	/**
	 * Fields declared after methods behave like any other field, since declaration order does not
	 * matter in Java.
	 */
	private String nicknameOut;
	
	private String screenId;

	private String screenName;
	
	private String screenDesp;
	private boolean isSchoolScreen;


	public int getCountBindDevices() {
		return countBindDevices;
	}

	public void setCountBindDevices(int countBindDevices) {
		this.countBindDevices = countBindDevices;
	}

	public String getScreenId() {
		return screenId;
	}

	public void setScreenId(String screenId) {
		this.screenId = screenId;
	}

	public String getDeviceIdIn() {
		return deviceIdIn;
	}

	public void setDeviceIdIn(String deviceIdIn) {
		this.deviceIdIn = deviceIdIn;
	}

	public String getProductIdIn() {
		return productIdIn;
	}

	public void setProductIdIn(String productIdIn) {
		this.productIdIn = productIdIn;
	}

	public String getNicknameIn() {
		return nicknameIn;
	}

	public void setNicknameIn(String nicknameIn) {
		this.nicknameIn = nicknameIn;
	}

	public String getDeviceIdOut() {
		return deviceIdOut;
	}

	public void setDeviceIdOut(String deviceIdOut) {
		this.deviceIdOut = deviceIdOut;
	}

	public String getProductIdOut() {
		return productIdOut;
	}

	public void setProductIdOut(String productIdOut) {
		this.productIdOut = productIdOut;
	}

	public String getNicknameOut() {
		return nicknameOut;
	}

	public void setNicknameOut(String nicknameOut) {
		this.nicknameOut = nicknameOut;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * The isSchoolScreen/setSchoolScreen pair makes the bean property name schoolScreen.
	 */
	public boolean isSchoolScreen() {
		return isSchoolScreen;
	}

	public void setSchoolScreen(boolean isSchoolScreen) {
		this.isSchoolScreen = isSchoolScreen;
	}

	public String getScreenDesp() {
		return screenDesp;
	}

	public void setScreenDesp(String screenDesp) {
		this.screenDesp = screenDesp;
	}

	public String getScreenName() {
		return screenName;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}
}
