/*
 * Stores one timer as boolean flags, int open and close times and a day array. setDay fills the
 * array from a single repeat value through Repeat2DayUtil.
 */
package com.mx.elvovel.bean;

import com.mx.elvovel.util.Repeat2DayUtil;

public class TimerInfo {

	// 是否打开定时器
	private boolean isUse;
	// 打开时间
	private int openTime;
	// 定时打开/定时关闭
	private boolean isOpen;
	// 关闭时间
	private int closeTime;
	// 定时打开/定时关闭
	private boolean isClose;
	// 重复日期
	private int[] day = new int[7];

	public boolean isUse() {
		return isUse;
	}

	public void setUse(boolean isUse) {
		this.isUse = isUse;
	}

	public int getOpenTime() {
		return openTime;
	}

	public void setOpenTime(int openTime) {
		this.openTime = openTime;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	public int getCloseTime() {
		return closeTime;
	}

	public void setCloseTime(int closeTime) {
		this.closeTime = closeTime;
	}

	public boolean isClose() {
		return isClose;
	}

	public void setClose(boolean isClose) {
		this.isClose = isClose;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public int[] getDay() {
		return day;
	}

	/**
	 * Replaces the array with whatever repeatToDay returns for repeat; before the first call, day
	 * holds seven zeros.
	 */
	public void setDay(int repeat) {
		day = Repeat2DayUtil.repeatToDay(repeat);
	}

}
