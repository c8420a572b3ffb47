/*
 * Singleton holding data loaded elsewhere: alarms, check events, timer rules, registered users,
 * comments and a history map, plus a few flags and times. Each setter stores the given reference
 * without copying, and every collection stays null until set, so getters may return null. detroy
 * empties every non-null collection except timerInfos, then drops the instance. Because the stored
 * lists are the callers' own objects, any other holder of them sees them emptied.
 */
package com.mx.elvovel.logic;

import com.mx.elvovel.bean.AlarmInfo;
import com.mx.elvovel.bean.CheckEventInfo;
import com.mx.elvovel.bean.CommentInfo;
import com.mx.elvovel.bean.HistoryInfo;
import com.mx.elvovel.bean.TimerInfo;
import com.mx.elvovel.bean.User;

import java.util.List;
import java.util.Map;

public class NextLogic 
{
	private static NextLogic ins;
	/**
	 * 所有预约闹钟
	 */
	private List<AlarmInfo> alarms;
	
	/**
	 * 检测事件消息
	 */
	private List<CheckEventInfo> checkEvents;
	
	/**
	 * 所有定时规则
	 */
	private List<TimerInfo> timerInfos;
	
	/**
	 * Stored separately from timerInfos and not computed from its size; it changes only through
	 * setTimerRuleSize.
	 */
	private int timerRuleSize;
	
	private List<User> userReged;
	
	private List<CommentInfo> comments;
	
	private Map<String, HistoryInfo> historyMap;
	
	private List<CommentInfo> commentsMe;
	
	private long historyDataTime;
	
	public static NextLogic getIns()
	{
		if(ins==null)
		{
			ins=new NextLogic();
		}
		
		return ins;
	}
	
	public void setCheckEvents(List<CheckEventInfo> checkEvents)
	{
		this.checkEvents=checkEvents;
	}
	
	public List<CheckEventInfo> getCheckEvents()
	{
		return checkEvents;
	}
	
	public List<AlarmInfo> getAlarms()
	{
		return alarms;
	}
	
	public void setAlarms(List<AlarmInfo> alarms)
	{
		this.alarms=alarms;
	}
	
	public List<User> getUserReged()
	{
		return userReged;
	}

	public void setUserReged(List<User> userReged)
	{
		this.userReged = userReged;
	}

	public Map<String, HistoryInfo> getHistoryMap()
	{
		return historyMap;
	}

	public void setHistoryMap(Map<String, HistoryInfo> historyMap)
	{
		this.historyMap = historyMap;
	}

	public List<CommentInfo> getComments()
	{
		return comments;
	}

	public void setComments(List<CommentInfo> comments)
	{
		this.comments = comments;
	}

	public List<CommentInfo> getCommentsMe() 
	{
		return commentsMe;
	}

	public void setCommentsMe(List<CommentInfo> commentsMe) 
	{
		this.commentsMe = commentsMe;
	}

	public long getHistoryDataTime() 
	{
		return historyDataTime;
	}

	public void setHistoryDataTime(long historyDataTime) 
	{
		this.historyDataTime = historyDataTime;
	}

	private boolean suoLueTu;

	public boolean isSuoLueTu()
	{
		return suoLueTu;
	}

	public void setSuoLueTu(boolean suoLueTu)
	{
		this.suoLueTu = suoLueTu;
	}
	
	private void clear()
	{
		// Fields not cleared here (timerInfos, timerRuleSize, historyDataTime, suoLueTu) are
		// discarded with the instance when detroy sets it to null.
		if(alarms!=null)
		{
			alarms.clear();
			alarms=null;
		}
		
		if(checkEvents!=null)
		{
			checkEvents.clear();
			checkEvents=null;
		}
		
		if(historyMap!=null)
		{
			historyMap.clear();
			historyMap=null;
		}
		
		if(userReged!=null)
		{
			userReged.clear();
			userReged=null;
		}
		
		if(comments!=null)
		{
			comments.clear();
			comments=null;
		}
		
		if(commentsMe!=null)
		{
			commentsMe.clear();
			commentsMe=null;
		}
	}
	
	public static boolean isNull()
	{
		// Reports whether an instance exists without creating one, unlike getIns.
		return ins==null;
	}
	
	public static void detroy()
	{
		if(ins!=null)
		{
			ins.clear();
		}
		
		ins=null;
	}
	
	/**
	 * 获取控制规则
	 * @return
	 */
	public List<TimerInfo> getControlTimers() {
		return timerInfos;
	}

	/**
	 * 设置控制规则
	 * @param timerInfos
	 */
	public void setControlTimers(List<TimerInfo> timerInfos) {
		this.timerInfos = timerInfos;
	}
	
	public int getTimerRuleSize() {
		return timerRuleSize;
	}

	public void setTimerRuleSize(int timerRuleSize) {
		this.timerRuleSize = timerRuleSize;
	}
}
