/*
 * Stores one device timer as plain int fields and a seven-slot day array, with getters and setters
 * and no checks.
 */
package com.mx.elvovel.bean;

public class DeviceTimer {

	//是否打开定时器
	private int use;
	//定时打开/定时关闭
	private int open;
	//打开时间
	private int open_time;
	//定时打开/定时关闭
	private int close;
	//关闭时间
	private int close_time;
	//重复日期
	private int[] day = new int[7];
	
	public int getUse() {
		return use;
	}
	public void setUse(int use) {
		this.use = use;
	}
	public int getOpen() {
		return open;
	}
	public void setOpen(int open) {
		this.open = open;
	}
	public int getOpen_time() {
		return open_time;
	}
	public void setOpen_time(int open_time) {
		this.open_time = open_time;
	}
	public int getClose() {
		return close;
	}
	public void setClose(int close) {
		this.close = close;
	}
	public int getClose_time() {
		return close_time;
	}
	public void setClose_time(int close_time) {
		this.close_time = close_time;
	}
	/**
	 * Returns the stored array itself, so writes through it change this timer; setDay keeps the
	 * caller's array, whatever its length, and also accepts null.
	 */
	public int[] getDay() {
		return day;
	}
	public void setDay(int[] day) {
		this.day = day;
	}
	
	
}
