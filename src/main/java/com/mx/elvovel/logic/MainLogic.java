/*
 * Process-wide singleton holding the app's device state: the otrees and devices lists, the current
 * device (whose ids setDeviceInfo also saves to ConfigApp), per-device user lists, screen lists
 * and a few counters. The otrees list object is the lock for both device lists, here and in
 * DataHandle, so code touching either list should synchronize on getOtrees(). getIns builds the
 * instance on first use with no locking of its own. destroy empties and drops the instance so the
 * next getIns starts fresh, while onlyClear empties the collections and keeps the instance.
 */
package com.mx.elvovel.logic;

import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.bean.ElvovelStatusInfo;
import com.mx.elvovel.bean.TouYingInfo;
import com.mx.elvovel.bean.User;
import com.mx.elvovel.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainLogic {

	private static MainLogic ins;
	
	/**
	 * 主树
	 */
	private List<DeviceInfo> otrees=new ArrayList<DeviceInfo>();
	
	private List<DeviceInfo> devices=new ArrayList<DeviceInfo>();
	
	private DeviceInfo deviceInfo;
	
	private String deviceId;
	private String productId;
	
	private ElvovelStatusInfo status;
	
	/**
	 * 所有用户, key 为 productId+deviceId
	 */
	private Map<String, List<User>> userMap=new HashMap<String, List<User>>();
	
	private List<TouYingInfo> touYingDevices = new ArrayList<TouYingInfo>();
	private List<TouYingInfo> screenDevices = new ArrayList<TouYingInfo>();
	
	private int addToMainType;
	
	private int unReadCount;//未读数量
	
	private boolean isMulti;//多人直播
	
	private DeviceInfo bindDevice;
	
	private int numSchoolScreens=0; //学校屏幕数量
	
	private int appColor=0;
	
	public static MainLogic getIns()
	{
		// Created on the first call; after destroy, the next call makes a new, empty instance.
		if(ins==null)
		{
			ins=new MainLogic();
		}
		
		return ins;
	}
	
	/**
	 * 是否启动了多人直播
	 * @return
	 */
	public boolean isMulti()
	{
		return isMulti;
	}

	/**
	 * 启动多人直播
	 */
	public void setMulti(boolean isMulti)
	{
		this.isMulti = isMulti;
	}

	public List<TouYingInfo> getTouYingDevices() {
		return touYingDevices;
	}
	
	/**
	 * 屏幕设备列表
	 * @return
	 */
	public List<TouYingInfo> getScreenDevices() {
		return screenDevices;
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

	public List<DeviceInfo> getOtrees()
	{
		return otrees;
	}
	
	public List<DeviceInfo> getDevices() {
		return devices;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}
	
	public ElvovelStatusInfo getStatus() {
		return status;
	}

	public void setStatus(ElvovelStatusInfo status) {
		this.status = status;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
		// Only a non-null device updates ConfigApp, so clearing the current device keeps the last
		// saved ids.
		if (deviceInfo!=null) {
			ConfigApp.setDeviceId(deviceInfo.getDeviceId());
			ConfigApp.setProductId(deviceInfo.getProductId());
		}
	}

	public Map<String, List<User>> getUserMap()
	{
		return userMap;
	}

	public void setUserMap(Map<String, List<User>> userMap)
	{
		this.userMap = userMap;
	}
	
	public int getAddToMainType() {
		return addToMainType;
	}

	public void setAddToMainType(int addToMainType) {
		this.addToMainType = addToMainType;
	}

	private void clear()
	{
		// Empties the collections and sets them to null. An instance a caller keeps after destroy
		// therefore returns null from getOtrees, getDevices, getUserMap and the screen list
		// getters.
		if(otrees!=null)
		{
			synchronized(otrees)
			{
				otrees.clear();
				otrees=null;
				if(devices!=null) {
					devices.clear();
					devices=null;
				}
			}
		}
		
		if(userMap!=null)
		{
			userMap.clear();
			userMap=null;
		}
		if(touYingDevices!=null)
		{
			touYingDevices.clear();
			touYingDevices = null;
		}
		if(screenDevices!=null)
		{
			screenDevices.clear();
			screenDevices = null;
		}
	}
	
	public static void destroy()
	{
		
		if(ins!=null)
		{
			ins.clear();
		}	
		
		ins=null;
	}
	
	public void onlyClear()
	{
		if(otrees!=null)
		{
			synchronized(otrees)
			{
				// Contents are emptied but the list objects stay, so references held elsewhere
				// remain valid and see empty lists; screenDevices is not touched.
				otrees.clear();
				if(devices!=null) {
					devices.clear();
				}
			}
		}
		
		if(userMap!=null)
		{
			userMap.clear();
		}
		if(touYingDevices!=null)
		{
			touYingDevices.clear();
		}
	}

	/**
	 * 更新设备当前状态
	 * @param power
	 * @param nickName
	 * @param productId
	 * @param deviceId
	 */
	public void updateStatusByCtl(int power, String nickName, String productId, String deviceId)
	{
		if(StringUtil.isStringEmpty(productId)||StringUtil.isStringEmpty(deviceId))
		{
			return;
		}

		// Searches devices, not otrees, under the otrees lock. The first entry matching both ids
		// gets the new power and nickname, even when nickName is null.
		synchronized(otrees)
		{
			int size=devices.size();
			
			for(int i=0;i<size;i++)
			{
				DeviceInfo tempInfo=devices.get(i);
				
				if(deviceId.equals(tempInfo.getDeviceId())&&productId.equals(tempInfo.getProductId()))
				{
					tempInfo.setPower(power);
					tempInfo.setNickName(nickName);
					return;
				}
			}
		}
	}

	/**
	 * 获取未读数量
	 * @return
	 */
	public int getUnReadCount() {
		return unReadCount;
	}

	/**
	 * 设置未读数量
	 * @param unReadCount
	 */
	public void setUnReadCount(int unReadCount) {
		this.unReadCount = unReadCount;
	}

	public DeviceInfo getBindDevice() {
		return bindDevice;
	}

	public void setBindDevice(DeviceInfo bindDevice) {
		this.bindDevice = bindDevice;
	}

	public int getNumSchoolScreens() {
		return numSchoolScreens;
	}

	public void setNumSchoolScreens(int numSchoolScreens) {
		this.numSchoolScreens = numSchoolScreens;
	}
	
	public void addSchoolScreen()
	{
		this.numSchoolScreens+=1;
	}
	
	public void subSchoolScreen()
	{
		// No bounds are kept, so more sub calls than add calls make the count negative.
		this.numSchoolScreens-=1;
	}

	
	public int getAppColor() {
		return appColor;
	}

	public void setAppColor(int appColor) {
		this.appColor = appColor;
	}
}
