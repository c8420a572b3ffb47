/*
 * Lazily created singleton whose lists are shared by reference: callers get the live lists and
 * fill or clear them directly. The next getIns() after destroy() starts with empty lists and no
 * bound device.
 */
package com.mx.elvovel.logic;

import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.bean.SenceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * State of the air customisation screen (AirMadeAct): the devices bound to the checker and the
 * scenes. The lists are refilled in place.
 */
public class AirMadeLogic2 {

	private static AirMadeLogic2 ins;

	private List<DeviceInfo> bindList=new ArrayList<DeviceInfo>();

	private List<SenceInfo> sences=new ArrayList<SenceInfo>();

	private DeviceInfo bindDeviceInfo;

	public static AirMadeLogic2 getIns()
	{
		if(ins==null)
		{
			ins=new AirMadeLogic2();
		}

		return ins;
	}

	/**
	 * True while an AirMadeAct session holds the instance; AirMadeAct drops it in clearData.
	 */
	public static boolean isFromAirMade()
	{
		// Any getIns() call makes this true, and it stays true until destroy() runs.
		return ins!=null;
	}

	public static void destroy()
	{
		if(ins!=null)
		{
			// The lists are cleared rather than just dropped, so any list a caller obtained
			// earlier is left empty rather than holding old entries.
			ins.bindList.clear();
			ins.sences.clear();
		}

		ins=null;
	}

	public List<DeviceInfo> getBindList() {
		return bindList;
	}

	public List<SenceInfo> getSences() {
		return sences;
	}

	public DeviceInfo getBindDeviceInfo() {
		return bindDeviceInfo;
	}

	public void setBindDeviceInfo(DeviceInfo bindDeviceInfo) {
		this.bindDeviceInfo = bindDeviceInfo;
	}
}
