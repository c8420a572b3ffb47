/*
 * Pairs a series of values with their times. The two arrays are set separately, and nothing here
 * checks that their lengths match.
 */
package com.mx.elvovel.bean;

/**
 * One history series: times in seconds and the values at those times. The parser hands the
 * values in as int, the chart reads them as double.
 */
public class HistoryInfo {

	private double[] datas;
	private long[] times;

	public double[] getDatas() {
		return datas;
	}

	public void setDatas(int[] values) {
		// Builds a fresh array each time, widening element by element: values {5, 12} become {5.0,
		// 12.0}. A null argument throws at values.length.
		datas = new double[values.length];
		for (int i = 0; i < values.length; i++) {
			datas[i] = values[i];
		}
	}

	public long[] getTimes() {
		return times;
	}

	public void setTimes(long[] times) {
		this.times = times;
	}
}
