/*
 * Plain holder for one alarm's repeat days, on/off state, time and zone, which other code fills
 * and reads through the getters and setters.
 */
package com.mx.elvovel.bean;

/**
 * A voice alarm. time is minutes since midnight; day[i] is 1 when weekday i repeats. Unlike
 * TimerInfo.setDay(int), setDay takes the array itself and keeps that reference.
 */
public class AlarmInfo {

	/**
	 * Starts as seven zeros, so a new alarm repeats on no day until setDay replaces the array.
	 */
	private int[] day = new int[7];
	private boolean isOpen;
	private int time;
	private int zone;

	public int[] getDay() {
		return day;
	}

	public void setDay(int[] day) {
		this.day = day;
	}

	public boolean isOpen() {
		return isOpen;
	}

	public void setOpen(boolean isOpen) {
		this.isOpen = isOpen;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getZone() {
		return zone;
	}

	public void setZone(int zone) {
		this.zone = zone;
	}
}
