/*
 * Lazily created singleton that gathers the candidate devices for a binding. Callers set
 * bindProductType first, fill deviceByBind from the server list, and then call findJhq to collect
 * the matching home devices. getJhq then returns only those not already in the server list.
 * detroy() empties both lists and drops the instance.
 */
package com.mx.elvovel.logic;

import com.mx.elvovel.bean.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * State of BindActivity, where a purifier or new_air device is bound to a checker.
 */
public class BindLogic {

	private static BindLogic ins;

	/**
	 * "purifier" or "new_air"
	 */
	private String bindProductType;

	/**
	 * Devices shown for binding: the server list of the bind type plus jhq.
	 */
	private List<DeviceInfo> deviceByBind=new ArrayList<DeviceInfo>();

	/**
	 * The user's own devices of the bind type, found by findJhq().
	 */
	private List<DeviceInfo> jhq=new ArrayList<DeviceInfo>();

	/**
	 * Ids of the checker just set up in the "add" flow.
	 */
	private String deviceId;
	private String productId;

	private boolean exitBind;

	public static BindLogic getIns()
	{
		if(ins==null)
		{
			ins=new BindLogic();
		}

		return ins;
	}

	public static void detroy()
	{
		if(ins!=null)
		{
			ins.deviceByBind.clear();
			ins.jhq.clear();
		}

		ins=null;
	}

	/**
	 * Collects the home devices (MainLogic devices) of the bind product type, leaving out demo
	 * devices.
	 */
	public void findJhq()
	{
		jhq.clear();
		// Locks on MainLogic's otrees list while walking getDevices(), so this loop does not
		// interleave with other blocks synchronized on that same object.
		synchronized(MainLogic.getIns().getOtrees())
		{
			List<DeviceInfo> devices=MainLogic.getIns().getDevices();
			int size=devices.size();
			for(int i=0;i<size;i++)
			{
				DeviceInfo info=devices.get(i);
				// A null bindProductType matches nothing, so calling findJhq before setting the
				// type leaves jhq empty.
				if(!info.isXuNi()&&bindProductType!=null&&bindProductType.equals(info.getProductType()))
				{
					jhq.add(info);
				}
			}
		}
	}

	/**
	 * The jhq devices that the server list (deviceByBind) does not already hold, so that a device
	 * the server also lists shows once when BindActivity appends these to that list.
	 */
	public List<DeviceInfo> getJhq() {
		// Works on a copy, so jhq keeps all its matches. Example: jhq {A, B} and deviceByBind
		// {B'}, where B' has B's deviceId and productId, gives {A}.
		List<DeviceInfo> rest=new ArrayList<DeviceInfo>(jhq);
		for(DeviceInfo s:deviceByBind)
		{
			for(DeviceInfo j:jhq)
			{
				if(j.getDeviceId().equals(s.getDeviceId())&&j.getProductId().equals(s.getProductId()))
				{
					rest.remove(j);
				}
			}
		}
		return rest;
	}

	public List<DeviceInfo> getDeviceByBind() {
		return deviceByBind;
	}

	public String getBindProductType() {
		return bindProductType;
	}

	public void setBindProductType(String bindProductType) {
		this.bindProductType = bindProductType;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public boolean isExitBind() {
		return exitBind;
	}

	public void setExitBind(boolean exitBind) {
		this.exitBind = exitBind;
	}
}
