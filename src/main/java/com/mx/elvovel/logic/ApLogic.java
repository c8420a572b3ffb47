/*
 * Lazily created singleton holding the device being controlled, its last status, the time of that
 * status and a model flag. Nothing is cleared field by field. detroy() drops the instance, and the
 * next getIns() builds a new one with a null device and status, a time of 0 and the flag false.
 */
package com.mx.elvovel.logic;

import com.mx.elvovel.bean.ApStatusInfo;
import com.mx.elvovel.bean.DeviceInfo;

/**
 * State of the purifier / new-air control screen. detroy() drops the device, the status, its
 * update time and the 260 flag.
 */
public class ApLogic {

	private static ApLogic ins;

	private DeviceInfo device;

	/**
	 * Null until a status is set, so readers must handle a screen opened before the first status
	 * arrives.
	 */
	private ApStatusInfo status;

	/**
	 * Status time in seconds, 0 when unknown.
	 */
	private long statusUpdateTime;

	/**
	 * Models 260v2/460v2/102v2, which have a sleep button instead of the anion button.
	 */
	private boolean isAp260_;

	public static ApLogic getIns()
	{
		if(ins==null)
		{
			ins=new ApLogic();
		}

		return ins;
	}

	public static void detroy()
	{
		ins=null;
	}

	public DeviceInfo getDevice() {
		return device;
	}

	public void setDevice(DeviceInfo device) {
		this.device = device;
	}

	public ApStatusInfo getStatus() {
		return status;
	}

	public void setStatus(ApStatusInfo status) {
		this.status = status;
	}

	public long getStatusUpdateTime() {
		return statusUpdateTime;
	}

	public void setStatusUpdateTime(long statusUpdateTime) {
		this.statusUpdateTime = statusUpdateTime;
	}

	public boolean isAp260_() {
		return isAp260_;
	}

	public void setAp260_(boolean isAp260_) {
		this.isAp260_ = isAp260_;
	}
}
