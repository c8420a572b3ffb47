/*
 * Maps the bitmask to a seven-slot array and back; day values other than 1 count as unset, and
 * repeat bits above bit 6 are ignored.
 */
package com.mx.elvovel.util;

/**
 * Timer "repeat" bitmask to and from the 7-slot day array. Bit i is day[i], which is also
 * R.array.week_arr[i] and button w(i+1); index 0 is Sunday, so 0x3e is Monday to Friday.
 */
public class Repeat2DayUtil {

	public static int[] repeatToDay(int repeat) {
		int[] day = new int[7];
		for (int i = 0; i < 7; i++) {
			day[i] = (repeat >> i) & 1;
		}
		return day;
	}

	public static int dayToRepeat(int[] day) {
		int repeat = 0;
		for (int i = 0; i < 7; i++) {
			if (day[i] == 1) {
				repeat |= 1 << i;
			}
		}
		return repeat;
	}
}
