/*
 * Lists the device's alarms and edits one alarm at a time in a slide-in panel, then uploads the
 * whole list when the page is left. initData clears NextLogic's alarm list and requests the list
 * from the server. When message 1067 arrives, updateView(1) copies NextLogic's alarms into the
 * adapter's list. Tapping a row copies that alarm into editAlarmInfo and fills the weekday toggles
 * and the hour and minute pickers; the OK button writes the picked time back onto the row. Back
 * closes the panel first, and with the panel hidden it calls commit(), which posts every alarm as
 * JSON if anything changed, then finishes.
 */
package com.mx.elvovel;

import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.elvovel.adapter.AlarmAdapter;
import com.mx.elvovel.bean.AlarmInfo;
import com.mx.elvovel.logic.NextLogic;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.numberpicker.CustomNumberPicker;
import com.mx.elvovel.numberpicker.NumberPicker;
import com.mx.elvovel.util.JudgeDateUtil;
import com.mx.elvovel.util.LogUtil;
import com.mx.elvovel.view.BaseRelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmActivity extends BaseActivity implements View.OnClickListener
{
	private ListView listView;
	/**
	 * Backing list shared with the adapter by reference, so it is cleared and refilled in place
	 * rather than replaced.
	 */
	private List<AlarmInfo> alarms;
	private AlarmAdapter adapter;
	/**
	 * The seven weekday toggles in order, so index i matches index i of an alarm's day array. A
	 * tag of "1" marks a selected day and a null tag an unselected one.
	 */
	private List<TextView> views;
	private TextView okBtn;
	private BaseRelativeLayout editRlayout;
	private TextView title;
	/**
	 * The row being edited; alarm_ok writes the picked time and the open flag onto it.
	 */
	private AlarmInfo curAlarmInfo;
	private AlarmInfo editAlarmInfo;
	/**
	 * Set by alarm_ok so that commit() uploads even when the adapter reports no edits of its own.
	 */
	private boolean isHasEdit;
	/**
	 * Set just before finishing so that a late 1067 reply does not refresh a page that is closing.
	 */
	private boolean isClickExit;
	private TextView w1, w2, w3, w4, w5, w6, w7;
	private CustomNumberPicker picker1, picker2;
	
	/**
	 * Zero-padded hour and minute shown by the pickers, joined as "HH:MM" for
	 * JudgeDateUtil.getTheTime. The defaults match picker1.setValue(8) in initNumberPicker.
	 */
	private String curH = "08";
	private String curM = "00";
	/**
	 * The lists are created here rather than in init, so they already exist when
	 * BaseActivity.onCreate calls init. They are only nulled by clearData after onDestroy.
	 */
	public AlarmActivity()
	{
		alarms = new ArrayList<AlarmInfo>();
		views = new ArrayList<TextView>();
	}
	
	/**
	 * Runs from BaseActivity.onCreate once its handler exists. initData runs before initComp, so
	 * the request is sent before the views are bound, and its reply comes back through the handler
	 * after init returns.
	 */
	@Override
	public void init()
	{
		setContentView(R.layout.alarm_layout);
		initData();
		initComp();
	}

	/**
	 * 1066 only closes the progress dialog. 1067 also reloads the list from NextLogic, unless the
	 * user has already left the page.
	 */
	@Override
	public void baseHandleMessage(Message msg)
	{
		switch (msg.what)
		{
			case 1066:
			{
				dismissProgress();
				break;
			}
			case 1067:
			{
				dismissProgress();
				if(!isClickExit)updateView(1);
				break;
			}
			default:
				break;
		}
	}
	
	private void initData()
	{
		// Resetting to an empty list means a refresh before the server replies shows no alarms
		// left over from an earlier visit.
		NextLogic.getIns().setAlarms(new ArrayList<AlarmInfo>());
		showProgressDialog(null);
		MRequestUtil.reqAlarmList(this);
	}
	private void initComp()
	{
		title = (TextView) findViewById(R.id.title);
		okBtn = (TextView) findViewById(R.id.alarm_ok);
		okBtn.setOnClickListener(this);
		findViewById(R.id.back_id).setOnClickListener(this);
		listView = (ListView) findViewById(R.id.alarm_listview_id);
		adapter = new AlarmAdapter(this);
		adapter.setList(alarms);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				okBtn.setVisibility(View.VISIBLE);
				title.setText(getResources().getString(R.string.dingshishezhi));
				editRlayout.setVisibility(View.VISIBLE);
				editRlayout.mRightIn();
				// A new AlarmInfo takes the time and open flag for the panel; alarm_ok sets the picked
				// time and the open flag on the list entry.
				curAlarmInfo = alarms.get(position);
				
				editAlarmInfo = new AlarmInfo();
				editAlarmInfo.setTime(curAlarmInfo.getTime());
				editAlarmInfo.setDay(curAlarmInfo.getDay());
				editAlarmInfo.setOpen(curAlarmInfo.isOpen());
				
				updateView(2);
			}
		});

		picker1 = (CustomNumberPicker)findViewById(R.id.alarm_picker_1);
		picker2 = (CustomNumberPicker)findViewById(R.id.alarm_picker_2);
		
		editRlayout = (BaseRelativeLayout) findViewById(R.id.alarm_edit_rlayout);
		w1 = (TextView) editRlayout.findViewById(R.id.alarm_edit_w1);
		w2 = (TextView) editRlayout.findViewById(R.id.alarm_edit_w2);
		w3 = (TextView) editRlayout.findViewById(R.id.alarm_edit_w3);
		w4 = (TextView) editRlayout.findViewById(R.id.alarm_edit_w4);
		w5 = (TextView) editRlayout.findViewById(R.id.alarm_edit_w5);
		w6 = (TextView) editRlayout.findViewById(R.id.alarm_edit_w6);
		w7 = (TextView) editRlayout.findViewById(R.id.alarm_edit_w7);
		
		views.add(w1);
		views.add(w2);
		views.add(w3);
		views.add(w4);
		views.add(w5);
		views.add(w6);
		views.add(w7);
		
		editRlayout.setOnClickListener(this);
		w1.setOnClickListener(this);
		w2.setOnClickListener(this);
		w3.setOnClickListener(this);
		w4.setOnClickListener(this);
		w5.setOnClickListener(this);
		w6.setOnClickListener(this);
		w7.setOnClickListener(this);
		
		initNumberPicker();
	}

	// type 1: refresh the alarm list, type 2: fill the edit panel
	private void updateView(int type)
	{
		if(type == 1)
		{
			listView.setVisibility(View.GONE);
			// Reloads from NextLogic, whose entries the edit panel changes in place.
			alarms.clear();
			alarms.addAll(NextLogic.getIns().getAlarms());
			adapter.notifyDataSetChanged();
			listView.setVisibility(View.VISIBLE);
		}
		else if(type == 2)
		{
			// Each day flag sets the matching toggle's tag, and showDaySelect then styles the
			// toggle from that tag.
			int[]arr = editAlarmInfo.getDay();
			for (int i = 0; i < 7; i++)
			{
				if(arr[i] == 1)
				{
					views.get(i).setTag("1");
				}
				else
				{
					views.get(i).setTag(null);
				}
				showDaySelect(views.get(i));
			}
			
			// Time is in minutes: 510 gives hour 8 and minute 30, so the pickers show 08:30. An
			// hour outside 0..23 is shifted by one day, so 1500 gives 25, which is shown as 1.
			int hour = editAlarmInfo.getTime()/60;
			if (hour >= 24) 
			{
				hour = hour - 24;
			}
			else if (hour < 0)
			{
				hour = hour + 24;
			}
			hour = Math.abs(hour);
			
			// For a negative time, abs keeps the minute in 0..59; for example, -30 gives hour 0
			// and minute 30.
			int min = Math.abs(editAlarmInfo.getTime() % 60);
			min = Math.abs(min);
			
			picker1.setValue(hour);
			picker2.setValue(min);
			curH = (hour < 10 ? "0" : "") + hour;
			curM = (min < 10 ? "0" : "") + min;
		}
	}
	/**
	 * Two-step back: it first closes an open edit panel without writing it to the row. With the
	 * panel hidden, it uploads any changes and finishes with the zoom-out animation.
	 */
	@Override
	public void onBackPressed()
	{
		if(editRlayout.getVisibility() == View.VISIBLE)
		{
			okBtn.setVisibility(View.GONE);
			title.setText(getResources().getString(R.string.dingshibobao));
			editRlayout.mRightOut();
		}
		else
		{
			commit();
			isClickExit = true;
			actZoomOut();
		}
	}
	/**
	 * Runs from onDestroy. It calls NextLogic.detroy(), then empties and releases both lists.
	 */
	@Override
	public void clearData()
	{
		NextLogic.detroy();
		if(alarms != null)
		{
			alarms.clear();
			alarms = null;
		}
		if(views != null)
		{
			views.clear();
			views = null;
		}
	}
	
	/**
	 * The weekday buttons toggle day indexes 0 to 6, back_id acts like the hardware back key, and
	 * alarm_ok saves the panel.
	 */
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.alarm_edit_w1:
			{
				updateDaySelect(0);
				break;
			}
			case R.id.alarm_edit_w2:
			{
				updateDaySelect(1);
				break;
			}
			case R.id.alarm_edit_w3:
			{
				updateDaySelect(2);
				break;
			}
			case R.id.alarm_edit_w4:
			{
				updateDaySelect(3);
				break;
			}
			case R.id.alarm_edit_w5:
			{
				updateDaySelect(4);
				break;
			}
			case R.id.alarm_edit_w6:
			{
				updateDaySelect(5);
				break;
			}
			case R.id.alarm_edit_w7:
			{
				updateDaySelect(6);
				break;
			}
			case R.id.back_id:
			{
				if(editRlayout.getVisibility() == View.VISIBLE)
				{
					okBtn.setVisibility(View.GONE);
					title.setText(getResources().getString(R.string.dingshibobao));
					editRlayout.mRightOut();
				}
				else
				{
					commit();
					isClickExit = true;
					actZoomOut();
				}
				break;
			}
			case R.id.alarm_ok:
			{
				okBtn.setVisibility(View.GONE);
				editRlayout.mRightOut();
				isHasEdit = true;
				// curH and curM are the time the pickers show: updateView(2) sets them with the
				// pickers, and the picker listeners on each move.
				int time = JudgeDateUtil.getTheTime(curH+":"+curM);
				// Only the time and the open flag are written to the row, and a saved alarm is
				// always switched on. updateView(1) then reloads the list from NextLogic.
				curAlarmInfo.setTime(time);
				curAlarmInfo.setOpen(true);
				updateView(1);
				break;
			}
		}
	}
	
	/**
	 * Flips one weekday. An unselected toggle (null tag) becomes selected, with the highlighted
	 * background and white text, and sets day[index] to 1. A selected toggle reverts and sets
	 * day[index] to 0.
	 */
	private void updateDaySelect(int index)
	{
		TextView text = views.get(index);
		if(text.getTag() == null)
		{
			text.setTag("1");
			text.setBackgroundResource(R.drawable.alarm_week_selected_bg);
			text.setTextColor(Color.WHITE);
			editAlarmInfo.getDay()[index] = 1;
		}
		else
		{
			text.setTag(null);
			text.setBackgroundResource(0);
			text.setTextColor(Color.BLACK);
			editAlarmInfo.getDay()[index] = 0;
		}
	}
	
	/**
	 * Only restyles a toggle to match its existing tag. Unlike updateDaySelect, it never changes
	 * the tag or the day array.
	 */
	private void showDaySelect(TextView text)
	{
		if(text.getTag()  == null)
		{
			text.setTag(null);
			text.setBackgroundResource(0);
			text.setTextColor(Color.BLACK);
		}
		else
		{
			text.setTag("1");
			text.setBackgroundResource(R.drawable.alarm_week_selected_bg);
			text.setTextColor(Color.WHITE);
		}
	}
	
	/**
	 * Sends nothing unless alarm_ok was used or the adapter reports edits. Each alarm becomes one
	 * object, in list order. For example, a day array {1,0,1,0,0,0,0} with start 510 yields
	 * {"day":[0,2],"start":510,...}. Any JSON error skips the upload.
	 */
	private void commit()
	{
		if(isHasEdit || adapter.isEdited())
		{
			try
			{
				JSONObject timer = new JSONObject();
				JSONArray jarr = new JSONArray();
				int size = alarms.size();
				for (int i = 0; i < size; i++)
				{
					AlarmInfo info = alarms.get(i);
					JSONObject time = new JSONObject();
					
					int count = 0;
					JSONArray ja = new JSONArray();
					for (int j = 0; j < 7; j++)
					{
						if(info.getDay()[j] == 1)
						{
							// count holds the next free slot, so only the selected day indexes are
							// packed, densely, into the array.
							ja.put(count, j);
							count++;
						}
					}
					time.put("day", ja);
					time.put("start", info.getTime());
					time.put("zone", info.getZone());
					time.put("enable", info.isOpen() ? 1 : 0);
					
					jarr.put(i, time);
				}
				timer.put("timer", jarr);
				LogUtil.d("timer----->"+timer.toString()+" "+timer.toString().length());
				
				MRequestUtil.reqUpdateAlarm(timer.toString(), this);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Hours run 0 to 23 and minutes 0 to 59, each shown with a two-digit label.
	 */
	private void initNumberPicker()
	{
		picker1.setMaxValue(23);
		picker1.setMinValue(0);
        picker1.setFocusable(false);
        picker1.setFocusableInTouchMode(true);
	        
		picker2.setMaxValue(59);
		picker2.setMinValue(0);
        picker2.setFocusable(false);
        picker2.setFocusableInTouchMode(true);
        
        // The labels are indexed by value, which works because both minimum values are 0. The
        // listeners use newVal as that index to keep curH and curM in step with the pickers.
        final String[] arr1 = new String[24];
        for (int i = 0; i < 24; i++)
        {
        	if(i < 10)
        	{
        		arr1[i] = "0"+i;
        	}
        	else
        	{
        		arr1[i] = ""+i;
        	}
        	
		}
        final String[] arr2 = new String[60];
        for (int i = 0; i < 60; i++)
        {
        	if(i < 10)
        	{
        		arr2[i] = "0"+i;
        	}
        	else
        	{
        		arr2[i] = ""+i;
        	}
		}
        
        picker1.setDisplayedValues(arr1);
        picker2.setDisplayedValues(arr2);
        
        picker1.setValue(8);
        picker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
			{
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal)
				{
					curH = arr1[newVal];
				}
			});
        picker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener()
			{
				@Override
				public void onValueChange(NumberPicker picker, int oldVal, int newVal)
				{
					curM = arr2[newVal];
				}
			});
	}
}
