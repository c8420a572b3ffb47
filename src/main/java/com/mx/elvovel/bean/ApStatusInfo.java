/*
 * Holds one snapshot of device status as a mutable, serializable bean. Each private field has a
 * plain getter and setter with no checks, and nothing is computed. Callers fill it through setters
 * and read it back through getters, and instances can pass through Java serialization. The public
 * constants name the values expected in the three xf fields, but the setters store any int they
 * are given.
 */
package com.mx.elvovel.bean;

import java.io.Serializable;

/**
 * 
 * AP状态实体类
 *
 */
public class ApStatusInfo implements Serializable{

	/**
	 * Values for xfSpeedMode; setXfSpeedMode does not enforce them.
	 */
	public static final int XF_SPEED_HAND = 0;
	public static final int XF_SPEED_AUTO = 1;
	
	/**
	 * Values for xfMode, in the same 0/1/2 order as the field comment.
	 */
	public static final int XF_MODE_AUTO = 0;
	public static final int XF_MODE_IN = 1;
	public static final int XF_MODE_OUT = 2;
	
	/**
	 * Values for xfSleep; setXfSleep stores any int, not only these two.
	 */
	public static final int XF_SLEEP_CLOSE= 0;
	public static final int XF_SLEEP_OPEN= 1;
	

	/**
	 * Keep this fixed: changing it makes streams written by the old class fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 4987990880403600685L;
    
	private int power;
    private int uv;
    private int flz;
    private int speed;
    /**
     * Starts at 32767 rather than 0, as do shiDu, pm25, co2 and temp_out; a reader that runs
     * before the matching setter sees 32767.
     */
    private int temp = 32767;
    private int shiDu = 32767;
    private int pm25 = 32767;
    private int co2 = 32767;
    private int time;
    /**
     * sn and firmwa are the only reference fields here, and they stay null until set.
     */
    private String sn;
    private int deviceError;
    private int useError;
    private int zone;
    private String firmwa;
    //接入xf模式， 0自动1内循环2外循环
    private int xfMode = 0;
    //接入手动/自动模式
    private int xfSpeedMode;
    //接入xf睡眠开关
    private int xfSleep;
    private int temp_out = 32767;
    private int heating;
    private int ext1;

    
    
	public int getPower() {
		return power;
	}
	public void setPower(int power) {
		this.power = power;
	}
	public int getUv() {
		return uv;
	}
	public void setUv(int uv) {
		this.uv = uv;
	}
	public int getFlz() {
		return flz;
	}
	public void setFlz(int flz) {
		this.flz = flz;
	}
	public int getSpeed() {
		return speed;
	}
	public void setSpeed(int speed) {
		this.speed = speed;
	}
	public int getTemp() {
		return temp;
	}
	public void setTemp(int temp) {
		this.temp = temp;
	}
	public int getShiDu() {
		return shiDu;
	}
	public void setShiDu(int shiDu) {
		this.shiDu = shiDu;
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
	public int getTime() {
		return time;
	}
	public void setTime(int time) {
		this.time = time;
	}
	public String getSn() {
		return sn;
	}
	public void setSn(String sn) {
		this.sn = sn;
	}
	public int getDeviceError() {
		return deviceError;
	}
	public void setDeviceError(int deviceError) {
		this.deviceError = deviceError;
	}
	public int getUseError() {
		return useError;
	}
	public void setUseError(int useError) {
		this.useError = useError;
	}
	public int getZone() {
		return zone;
	}
	public void setZone(int zone) {
		this.zone = zone;
	}
	public String getFirmwa() {
		return firmwa;
	}
	public void setFirmwa(String firmwa) {
		this.firmwa = firmwa;
	}
	public void setXfMode(int xfMode) {
		this.xfMode = xfMode;
	}
	public int getXfMode() {
		return xfMode;
	}
	public int getXfSpeedMode() {
		return xfSpeedMode;
	}
	/**
	 * The value is meant to match XF_SPEED_HAND or XF_SPEED_AUTO.
	 */
	public void setXfSpeedMode(int xfSpeedMode) {
		this.xfSpeedMode = xfSpeedMode;
	}
	public int getXfSleep() {
		return xfSleep;
	}
	public void setXfSleep(int xfSleep) {
		this.xfSleep = xfSleep;
	}
	public int getTemp_out() {
		return temp_out;
	}
	public void setTemp_out(int temp_out) {
		this.temp_out = temp_out;
	}
	public int getHeating() {
		return heating;
	}
	public void setHeating(int heating) {
		this.heating = heating;
	}
	public int getExt1() {
		return ext1;
	}
	public void setExt1(int ext1) {
		this.ext1 = ext1;
	}
	

}
