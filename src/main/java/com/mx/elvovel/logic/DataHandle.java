/*
 * Static helpers that read and update the shared device state held by the MainLogic singleton,
 * turn day-flag arrays into localized week-day text, and build the phone contact list used for
 * picking users. Every walk over the otrees list, and deleteXuNiDevice's walk over the devices
 * list, runs inside synchronized on the otrees list, the same lock MainLogic uses, so code that
 * follows that rule cannot change these lists mid-loop. Contacts flow from getContacts through
 * compareUser, which gives role "user" to contacts whose number matches a registered user, then
 * through sortPhoneUsers and searchPhoneUser. The role sort only groups matched contacts if
 * compareUser ran first. The xuni helpers build demo devices and record their deletion in
 * ConfigApp flags.
 */
package com.mx.elvovel.logic;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.mx.elvovel.AppApplication;
import com.mx.elvovel.R;
import com.mx.elvovel.bean.AlarmInfo;
import com.mx.elvovel.bean.ApStatusInfo;
import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.bean.ElvovelStatusInfo;
import com.mx.elvovel.bean.TimerInfo;
import com.mx.elvovel.bean.User;
import com.mx.elvovel.util.Repeat2DayUtil;
import com.mx.elvovel.util.StringUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DataHandle
{
	/**
	 * 寻找具有wifi信息且在线的设备
	 * @return
	 */
	public static List<DeviceInfo> findSsid()
	{
		// The returned list is a new one, but its DeviceInfo entries are the same objects held in
		// otrees, so changing them changes the shared entries.
		List<DeviceInfo> list=new ArrayList<DeviceInfo>();
		
		synchronized(MainLogic.getIns().getOtrees())
		{
			int size=MainLogic.getIns().getOtrees().size();
			
			for(int i=0;i<size;i++)
			{
				DeviceInfo temp=MainLogic.getIns().getOtrees().get(i);
				
				// Keeps only entries that are online and have a non-empty SSID, in otrees order.
				if(!StringUtil.isStringEmpty(temp.getSsid())&&temp.isOnline())
				{
					list.add(MainLogic.getIns().getOtrees().get(i));
				}
			}
		}
		
		return list;
	}
	
	/**
	 * 拿到定时执行信息
	 * @param info
	 * @return
	 */
	public static String getRepeatStr(AlarmInfo info)
	{
		if(info==null)
		{
			return "";
		}
		
		String[] weekArr=AppApplication.getIns().getResources().getStringArray(R.array.week_arr);
		
		StringBuffer sb=new StringBuffer();
		
		int len=info.getDay().length;
		
		// Day flag i selects weekArr[i], so day must not be longer than the week_arr resource, and
		// a flag other than 1 counts as unselected. For example, day {1,0,1,0,0,0,0} yields
		// weekArr[0] + "," + weekArr[2] once the trailing comma is cut.
		for(int i=0;i<len;i++)
		{
			if(info.getDay()[i]==1)
			{
				sb.append(weekArr[i]);
				sb.append(",");
			}
		}
		
		if(sb.length()==0)
		{
			return "";
		}
		// 七天全选时显示"每天"
		else if(sb.length()==21)
		{
			// The test counts characters, not days. It matches seven selections only when names
			// and commas add up to 21, for example seven two-character names plus seven commas
			// (7×3=21).
			return AppApplication.getIns().getString(R.string.meitian);
		}
		else
		{
			// Drops the comma appended after the last name.
			return sb.substring(0, sb.length()-1);
		}
	}
	
	/**
	 * 拿到定时执行信息
	 * @param info
	 * @return
	 */
	public static String getRepeatStr2(TimerInfo info)
	{
		if(info==null)
		{
			return "";
		}
		
		// Same formatting as getRepeatStr, applied to a TimerInfo's day flags, with the same
		// 21-character all-days test.
		String[] weekArr=AppApplication.getIns().getResources().getStringArray(R.array.week_arr);
		
		StringBuffer sb=new StringBuffer();
		
		int len=info.getDay().length;
		
		for(int i=0;i<len;i++)
		{
			if(info.getDay()[i]==1)
			{
				sb.append(weekArr[i]);
				sb.append(",");
			}
		}
		
		if(sb.length()==0)
		{
			return "";
		}
		// 七天全选时显示"每天"
		else if(sb.length()==21)
		{
			return AppApplication.getIns().getString(R.string.meitian);
		}
		else
		{
			return sb.substring(0, sb.length()-1);
		}
	}
	
	/**
	 * 定时使用
	 * @param old
	 * @param newInfo
	 * @return
	 */
	public static AlarmInfo copyAlarmInfoGetOld(AlarmInfo old,AlarmInfo newInfo)
	{
		// Copies the open flag, time, day and zone from newInfo into old and returns old itself,
		// so any list holding old sees the change. If either argument is null, nothing changes and
		// null is returned.
		if(old==null||newInfo==null)
		{
			old=null;
		}
		else
		{
			old.setOpen(newInfo.isOpen());
			old.setTime(newInfo.getTime());
			old.setDay(newInfo.getDay());
			old.setZone(newInfo.getZone());
		}
		
		return old;
	}
	
	/**
	 * 定时, 返回更新后的旧定时信息
	 * @param oldInfo
	 * @param newInfo
	 * @return
	 */
	public static TimerInfo copyTimerInfoGetOld(TimerInfo oldInfo,TimerInfo newInfo)
	{
		
		// Updates oldInfo in place and returns it, or returns null when either argument is null.
		if(oldInfo==null||newInfo==null)
		{
			oldInfo=null;
		}
		else
		{
			oldInfo.setOpen(newInfo.isOpen());
			oldInfo.setClose(newInfo.isClose());
			oldInfo.setOpenTime(newInfo.getOpenTime());
			oldInfo.setCloseTime(newInfo.getCloseTime());
			// The day value is not stored as is: newInfo's day first passes through
			// Repeat2DayUtil.dayToRepeat.
			oldInfo.setDay(Repeat2DayUtil.dayToRepeat(newInfo.getDay()));
		}
		
		return oldInfo;
	}
	
	/**
	 * 更新设备权限
	 * @param access
	 */
	public static void updateAccess(String access)
	{
		// Needs a current device with both ids set; otherwise nothing is changed.
		DeviceInfo info=MainLogic.getIns().getDeviceInfo();
		if(info==null||StringUtil.isStringEmpty(info.getProductId())||StringUtil.isStringEmpty(info.getDeviceId()))
		{
			return;
		}
		info.setAccess(access);
		
		synchronized(MainLogic.getIns().getOtrees())
		{
			int size=MainLogic.getIns().getOtrees().size();
			
			for(int i=0;i<size;i++)
			{
				// Matches on both productId and deviceId and updates only the first matching
				// otrees entry, so that entry and the current deviceInfo end up with the same
				// access value.
				if(info.getProductId().equals(MainLogic.getIns().getOtrees().get(i).getProductId())&&info.getDeviceId().equals(MainLogic.getIns().getOtrees().get(i).getDeviceId()))
				{
					info.setAccess(access);
					MainLogic.getIns().getOtrees().get(i).setAccess(access);
					break;
				}
			}
		}
	}
	
	/**
	 * 从通讯录查找所有的联系人
	 * @param ctx
	 * @return
	 */
	public static List<User> getContacts(Context ctx)
	{
		List<User> users=new ArrayList<User>();
		
		ContentResolver cr=ctx.getContentResolver();
		
		// A null resolver yields an empty list, and so does a null cursor below.
		if(cr==null)
		{
			return users;
		}
		
		// Keyed by CONTACT_ID. Each provider row carries one number, so a contact with several
		// numbers arrives in several rows, and the name from later rows is ignored.
		HashMap<String, ArrayList<String>> contactHashMap=new HashMap<String, ArrayList<String>>();
		
		// 联系人电话的Uri  
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;

		// 指定获取联系人ID、姓名和号码列
		String[] projection = new String[]{  
		    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,  
		    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,  
		    ContactsContract.CommonDataKinds.Phone.NUMBER,  
		    ContactsContract.CommonDataKinds.Phone.DATA1  
		};  

		// 根据Uri查询相应的ContentProvider，cursor为获取到的数据集  
		Cursor cursor = cr.query(uri, projection, null, null, null);  

		if (cursor != null) 
		{  
		    while(cursor.moveToNext()) 
		    {  
		    	String contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
		    	String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		        // For phone rows DATA1 is the same column as NUMBER, so this reads the phone
		        // number.
		        String number = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1));

		        // 按联系人ID分组: 列表第一项为姓名, 其后为该联系人的所有号码
		        ArrayList<String> list = contactHashMap.get(contactId);
		        if (list == null) 
		        {
		        	list = new ArrayList<String>();
		        	list.add(name);
		        	list.add(number);
		        	contactHashMap.put(contactId, list);
				}
				else
				{
					list.add(number);
				}
		        
		    }  
		    // 千万别忘了关闭Cursor 
		    cursor.close();
		    
		    
		    Set<Entry<String, ArrayList<String>>> set = contactHashMap.entrySet();
			Iterator<Entry<String, ArrayList<String>>> iter = set.iterator();
			 // HashMap iteration order is unspecified, so users come out in no particular order
			 // until sortPhoneUsers is applied.
			 while (iter.hasNext())
			 {
				User user = new User();
				Entry<String, ArrayList<String>> entry = iter.next();
				ArrayList<String> tmpList=entry.getValue();
				
				StringBuffer tmpStr = new StringBuffer();
				
				int tSize = tmpList.size();
				// Starts at index 1 to skip the name and joins the numbers with commas; for
				// example, [name, a, b] gives telephone "a,b".
				for (int i = 1; i < tSize; i++) 
				{
					tmpStr.append(tmpList.get(i));
					if(i != tSize-1)
					{
						tmpStr.append(",");
					}
				}
				
				user.setName(tmpList.get(0));
				user.setTelePhone(tmpStr.toString());
				users.add(user);
			 }
		}
		
		return users;
	}
	
	/**
	 * 通讯录用户排序
	 * @param users
	 */
	public static void sortPhoneUsers(List<User> users)
	{
		// Locking the list only excludes other code that synchronizes on this same list object, as
		// compareUser and searchPhoneUser do.
		synchronized(users)
		{
			Comparator<User> cmp=new Comparator<User>() 
			{  
			    @Override  
			    public int compare(User o1, User o2) 
			    {  
			    	int result=0;
			    	// A Collator for the China locale is fetched on every comparison and orders
			    	// names by that locale's collation rules.
			    	final Comparator cmp=Collator.getInstance(Locale.CHINA);
			    	if(cmp !=null)
			    	{
			    		// A contact without a name sorts as an empty name.
			    		result=cmp.compare(o1.getName()==null?"":o1.getName(), o2.getName()==null?"":o2.getName());
			    	}
					return result;  
			    }            
			}; 
			
			Collections.sort(users, cmp); 
			
			// The second pass orders by role only, placing "user" before everyone else.
			// Collections.sort is stable, so the name order from the first pass survives within
			// each group. For example, the name-sorted list [A, B(user), C(user)] becomes [B, C,
			// A].
			cmp=new Comparator<User>() 
			{  
			    @Override  
			    public int compare(User o1, User o2) 
			    {  
			    	return "user".equals(o1.getRole())?("user".equals(o2.getRole())?0:-1):( "user".equals(o2.getRole())?1:0); 
			    }            
			}; 
			
			Collections.sort(users, cmp); 
		}
	}
	
	/**
	 * 从已排序的列表里查找
	 * @param users
	 * @param searchName
	 * @return
	 */
	public static List<User> searchPhoneUser(List<User> users,String searchName)
	{
		List<User> list=new ArrayList<User>();
		
		// A null list comes back as null. An empty list or empty search text returns the very same
		// list object, not a copy, so changes to the result then change the input.
		if(users==null)
		{
			return users;
		}
		
		synchronized(users)
		{
			if(users.size()==0||StringUtil.isStringEmpty(searchName))
			{
				return users;
			}
			
			int size=users.size();
			searchName=searchName.toLowerCase(Locale.getDefault());
			for(int i=0;i<size;i++)
			{
				User user=users.get(i);
				// && binds tighter than ||, so a user matches when a non-empty name or a non-empty
				// nickname contains the search text, both lowercased with the default locale.
				// Matches keep input order, so a sorted list gives sorted results.
				if(!StringUtil.isStringEmpty(user.getName())&&user.getName().toLowerCase(Locale.getDefault()).contains(searchName)
						||!StringUtil.isStringEmpty(user.getNickName())&&user.getNickName().toLowerCase(Locale.getDefault()).contains(searchName))
				{
					list.add(user);
				}
			}
		}
		
		return list;
	}
	
	/**
	 * 从数据拿到某个设备下的所有用户
	 * @param productId
	 * @param deviceId
	 * @return
	 */
	public static List<User> getUserByDevice(String productId,String deviceId)
	{
		// Returns null when either id is empty or userMap has no list for the key. The key is
		// productId followed directly by deviceId, so "p1" and "d9" give "p1d9".
		if(StringUtil.isStringEmpty(deviceId)||StringUtil.isStringEmpty(productId))
		{
			return null;
		}
		
		return MainLogic.getIns().getUserMap()
				.get(productId+deviceId);
	}
	
	/**
	 * 比较 注册用户和手机联系人, 会进行改动
	 * @param users, 代表所有手机联系人
	 * @param reged, 代表所有已被注册用户
	 */
	public static void compareUser(List<User> users, List<User> reged)
	{
		if(users==null||reged==null||users.size()==0||reged.size()==0)
		{
			return;
		}
		
		synchronized(users)
		{
			// For each registered user, scans the contacts and stops at the first whose telephone
			// equals the registered one exactly. That contact gets role "user" and, when
			// non-empty, the registered nickname. A contact from getContacts with several numbers
			// has them comma-joined, so it matches only a telephone equal to that whole string.
			int rSize=reged.size(), cSize=users.size();
			for(int i=0;i<rSize;i++)
			{
				User secU=reged.get(i);
				for (int j = 0; j < cSize; j++) 
				{
					User user=users.get(j);
					
					if(!StringUtil.isStringEmpty(secU.getTelePhone())&&secU.getTelePhone().equals(user.getTelePhone()))
					{
						user.setRole("user");
						if(!StringUtil.isStringEmpty(secU.getNickName()))
						{
							user.setNickName(secU.getNickName());
						}
						
						break;
					}
				}
			}
		}
	}
	
	/**
	 * 更新当前设备的昵称
	 * @param nickName
	 */
	public static void refreshMasterByNick(String nickName)
	{
		if(MainLogic.getIns().getDeviceInfo()==null)
		{
			return;
		}
		
		// An empty nickName changes nothing.
		synchronized(MainLogic.getIns().getOtrees())
		{
			if(StringUtil.isStringEmpty(nickName)||MainLogic.getIns().getOtrees()==null||MainLogic.getIns().getOtrees().size()==0
					||StringUtil.isStringEmpty(MainLogic.getIns().getDeviceInfo().getProductId())||StringUtil.isStringEmpty(MainLogic.getIns().getDeviceInfo().getDeviceId()))
			{
				return;
			}
			
			// Writes the nickname to the current device and to the first otrees entry with the
			// same deviceId and productId.
			MainLogic.getIns().getDeviceInfo().setNickName(nickName);
			
			int size=MainLogic.getIns().getOtrees().size();
			for(int i=0;i<size;i++)
			{
				DeviceInfo temp=MainLogic.getIns().getOtrees().get(i);
				if(MainLogic.getIns().getDeviceInfo().getDeviceId().equals(temp.getDeviceId())
						&&MainLogic.getIns().getDeviceInfo().getProductId().equals(temp.getProductId()))
				{
					temp.setNickName(nickName);
					break;
				}
			}
		}
	}
	
	public static void descFloatArray(float[] arr)
	{
		float temp;
		// Reverses the array in place by swapping ends toward the middle; it does not sort. For
		// odd lengths the middle stays put, so {1,2,3,4,5} takes two swaps and becomes
		// {5,4,3,2,1}.
		int len=arr.length/2;
		for(int i=0;i<len;i++)
		{
			temp=arr[i];
			arr[i]=arr[arr.length-1-i];
			arr[arr.length-1-i]=temp;
		}
	}
	
	public static void descIntArray(int[] arr)
	{
		int temp;
		// Same in-place reversal as descFloatArray, for int arrays.
		int len=arr.length/2;
		for(int i=0;i<len;i++)
		{
			temp=arr[i];
			arr[i]=arr[arr.length-1-i];
			arr[arr.length-1-i]=temp;
		}
	}
	
	public static void descLongArray(long[] arr)
	{
		long temp;
		// Same in-place reversal for long arrays; an empty or one-element array is left as is.
		int len=arr.length/2;
		for(int i=0;i<len;i++)
		{
			temp=arr[i];
			arr[i]=arr[arr.length-1-i];
			arr[arr.length-1-i]=temp;
		}
	}
	
	/**
	 * 判断设备是否存在
	 * @param deviceId
	 * @param productId
	 * @return
	 */
	public static boolean getDeviceById(String deviceId,String productId)
	{
		// True only when an otrees entry matches both ids; empty ids return false without taking
		// the lock.
		if(StringUtil.isStringEmpty(deviceId)||StringUtil.isStringEmpty(productId))
		{
			return false;
		}
		
		synchronized(MainLogic.getIns().getOtrees())
		{
			int size=MainLogic.getIns().getOtrees().size();
			
			for(int i=0;i<size;i++)
			{
				if(deviceId.equals(MainLogic.getIns().getOtrees().get(i).getDeviceId())&&productId.equals(MainLogic.getIns().getOtrees().get(i).getProductId()))
				{
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * 返回一台虚拟设备
	 * @param type device type
	 * @param name nick name
	 * @return
	 */
	public static DeviceInfo getXuNiDevice(String type,String name)
	{
		// Builds a demo device that is not added to any list: role master, online, power 1, with
		// ids derived from type. For example, type "purifier" gives deviceId
		// "xuni_device_id_purifier" and productId "xuni_product_id_purifier", which
		// deleteXuNiDevice later matches on.
		DeviceInfo info = new DeviceInfo();
		
		info.setNickName(name);
		info.setUserRole("master");
		info.setXuNi(true);
		
		info.setPower(1);
		info.setOnline(true);
		
		info.setProductType(type);
		info.setDeviceId("xuni_device_id_"+type);
		info.setProductId("xuni_product_id_"+type);
		
		return info;
	}
	
	/**
	 * 添加所有虚拟设备
	 * @param list
	 */
	public static void addXuNiDevices(List<DeviceInfo> list,String type,String name)
	{
		// Appends three demo devices to the given list in fixed order (checker, purifier,
		// new_air), with names from string resources.
		list.add(getXuNiDevice("checker",AppApplication.getIns().getString(R.string.xuni_kqbb)));
		list.add(getXuNiDevice("purifier",AppApplication.getIns().getString(R.string.xuni_jhq)));
		list.add(getXuNiDevice("new_air",AppApplication.getIns().getString(R.string.xuni_xfj)));
	}

	/**
	 * 获取虚拟设备状态
	 * @return
	 */
	public static ElvovelStatusInfo getXuNiStatus()
	{
		ElvovelStatusInfo info=new ElvovelStatusInfo();
		// Uses the ids getXuNiDevice builds for type "checker", so this status pairs with that
		// demo device; all other fields keep their defaults.
		info.setDeviceId("xuni_device_id_checker");
		info.setProductId("xuni_product_id_checker");
		return info;
	}
	
	/**
	 * 获取虚拟设备状态
	 * @return
	 */
	public static ApStatusInfo getXuNiDeviceStatus()
	{
		// Fixed sample readings for displaying a demo device; nothing is read from hardware.
		ApStatusInfo info=new ApStatusInfo();
		info.setPm25(30);
		info.setCo2(500);
		info.setTemp(22);
		info.setTemp_out(22);
		info.setShiDu(60);//湿度
		info.setPower(1);
		info.setSpeed(30);
		info.setUv(1);
		info.setFlz(1);//负离子数
		return info;
	}
	
	/**
	 * 删除虚拟设备
	 */
	public static void deleteXuNiDevice(String deviceId, String productId)
	{
		// Both searches run under the otrees lock, which also guards devices. A match in otrees is
		// handled first and ends the call; devices are searched only when otrees has no match.
		synchronized(MainLogic.getIns().getOtrees())
		{
			int size=MainLogic.getIns().getOtrees().size();
			for(int i = 0; i < size; i++)
			{
				if(!deviceId.equals(MainLogic.getIns().getOtrees().get(i).getDeviceId())
						||!productId.equals(MainLogic.getIns().getOtrees().get(i).getProductId()))
				{
					continue;
				}
				//删除虚拟设备
				String[] arr = ConfigApp.getXuNiFlags();
				arr[0]="1";
			    ConfigApp.setXuNiFlags(arr);
			    
				// Removing at index i is fine here because the method returns right after, so the
				// loop never continues over shifted indexes.
				MainLogic.getIns().getOtrees().remove(i);
				MainLogic.getIns().setDeviceInfo(null);
				
				return;
			}
			
			size=MainLogic.getIns().getDevices().size();
			for(int i=0; i<size; i++)
			{
				DeviceInfo dInfo = MainLogic.getIns().getDevices().get(i);
				if(deviceId.equals(dInfo.getDeviceId())
						&&productId.equals(dInfo.getProductId()))
				{
					//删除家居设备
					String[] arr = ConfigApp.getXuNiFlags();
					if("purifier".equals(dInfo.getProductType()))
					{
				        arr[1] = "1";
					}
					else if("new_air".equals(dInfo.getProductType()))
					{
				         arr[2] = "1";
				    }
				    ConfigApp.setXuNiFlags(arr);
				    
					MainLogic.getIns().getDevices().remove(i);
					return;
				}
			}
		}
	}
}
