/*
 * Carries one device's identity, product data, connection state, scenario settings and location as
 * plain fields, filled through setters and read through getters. It is Serializable so a whole
 * instance can travel between screens inside an Intent. Every field is a String or a primitive,
 * which serialization handles without extra code. Devices are matched across lists by deviceId
 * together with productId: BindLogic.getJhq treats two instances with both ids equal as the same
 * device, even when they are different objects.
 */
package com.mx.elvovel.bean;

import java.io.Serializable;

/**
 * A device from the device lists; passed between screens as the "deviceInfo" extra.
 */
public class DeviceInfo implements Serializable {

	/**
	 * Changing this stops instances serialized with the old value from being read back.
	 */
	private static final long serialVersionUID = 6202515839154624170L;

	/**
	 * Together with productId, forms the key BindLogic uses to match devices. BindLogic calls
	 * equals on both values, so a device placed in its lists needs both set.
	 */
	private String deviceId;
	private String productId;
	private String nickName;
	private String productModel;
	private String productName;
	/**
	 * Compared with BindLogic's bindProductType to pick the devices that may be bound. The
	 * comparison is exact and case-sensitive.
	 */
	private String productType;
	private String productNameCn;
	private String factoryName;
	private String sn;
	private String mac;
	private String deviceKey;
	private String dsIp;
	private String productSecret;
	/**
	 * Defaults to false, so an instance built without setOnline counts as offline.
	 */
	private boolean online;
	/**
	 * The text SsidAdapter shows for this device's row.
	 */
	private String ssid;
	private String userRole;
	private String access;
	private String protocol;
	private String source;
	private String mcu_version;
	/**
	 * Primitive ints default to 0, so an unset power or pm25 reads the same as a reported 0.
	 */
	private int power;
	private int pm25;
	private int pType;
	/**
	 * When true, BindLogic.findJhq leaves the device out of the bindable list.
	 */
	private boolean xuNi;
	private String scenario_id;
	/**
	 * Stored independently of scenario_id; setting one does not change the other.
	 */
	private boolean scenario_id_enable;
	private String scenario_name;
	private boolean scenario_auto_eco;
	/**
	 * A stored flag that nothing here derives from another field, so code that binds or unbinds
	 * must update it.
	 */
	private boolean hasBindDev;
	private String street;
	private String province;
	private String city;
	/**
	 * A double coordinate must be narrowed to float before it can be set. Near 120 degrees the
	 * float step is about 0.0000076 degrees, which is under a metre. An unset lat or lon reads as
	 * 0.
	 */
	private float lat;
	private float lon;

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

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getProductModel() {
		return productModel;
	}

	public void setProductModel(String productModel) {
		this.productModel = productModel;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductType() {
		return productType;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getProductNameCn() {
		return productNameCn;
	}

	public void setProductNameCn(String productNameCn) {
		this.productNameCn = productNameCn;
	}

	public void setFactoryName(String factoryName) {
		this.factoryName = factoryName;
	}

	public String getSn() {
		return sn;
	}

	public void setSn(String sn) {
		this.sn = sn;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setDeviceKey(String deviceKey) {
		this.deviceKey = deviceKey;
	}

	public void setDsIp(String dsIp) {
		this.dsIp = dsIp;
	}

	public void setProductSecret(String productSecret) {
		this.productSecret = productSecret;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public String getSsid() {
		return ssid;
	}

	public void setSsid(String ssid) {
		this.ssid = ssid;
	}

	public String getUserRole() {
		return userRole;
	}

	public void setUserRole(String userRole) {
		this.userRole = userRole;
	}

	public String getAccess() {
		return access;
	}

	public void setAccess(String access) {
		this.access = access;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setMcu_version(String mcu_version) {
		this.mcu_version = mcu_version;
	}

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	public int getPm25() {
		return pm25;
	}

	public void setPm25(int pm25) {
		this.pm25 = pm25;
	}

	public int getpType() {
		return pType;
	}

	public void setpType(int pType) {
		this.pType = pType;
	}

	public boolean isXuNi() {
		return xuNi;
	}

	public void setXuNi(boolean xuNi) {
		this.xuNi = xuNi;
	}

	public String getScenario_id() {
		return scenario_id;
	}

	public void setScenario_id(String scenario_id) {
		this.scenario_id = scenario_id;
	}

	public boolean isScenario_id_enable() {
		return scenario_id_enable;
	}

	public void setScenario_id_enable(boolean scenario_id_enable) {
		this.scenario_id_enable = scenario_id_enable;
	}

	public String getScenario_name() {
		return scenario_name;
	}

	public void setScenario_name(String scenario_name) {
		this.scenario_name = scenario_name;
	}

	public boolean isScenario_auto_eco() {
		return scenario_auto_eco;
	}

	public void setScenario_auto_eco(boolean scenario_auto_eco) {
		this.scenario_auto_eco = scenario_auto_eco;
	}

	public boolean isHasBindDev() {
		return hasBindDev;
	}

	public void setHasBindDev(boolean hasBindDev) {
		this.hasBindDev = hasBindDev;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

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

	public float getLat() {
		return lat;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	public float getLon() {
		return lon;
	}

	public void setLon(float lon) {
		this.lon = lon;
	}
}
