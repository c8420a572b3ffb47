/*
 * Holds a volume level, a silence flag and start and end values, all set and read as plain fields
 * with no range check.
 */
package com.mx.elvovel.bean;

public class VolumeInfo {

	private int volume;
	private boolean silence;
	private int start;
	private int end;

	public int getVolume() {
		return volume;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public boolean isSilence() {
		return silence;
	}

	public void setSilence(boolean silence) {
		this.silence = silence;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getEnd() {
		return end;
	}

	public void setEnd(int end) {
		this.end = end;
	}
}
