/*
 * Immutable chart point; only the constructor sets its fields.
 */
package com.mx.elvovel.bean;

/**
 * One chart point: x is the "HH:mm" label, y the value cut to int.
 */
public class ChartItemInfo {

	private String x;
	private int y;

	public ChartItemInfo(String x, double y) {
		this.x = x;
		// The cast truncates toward zero: 12.9 gives 12, and -3.7 gives -3.
		this.y = (int) y;
	}

	public String getX() {
		return x;
	}

	public int getY() {
		return y;
	}
}
