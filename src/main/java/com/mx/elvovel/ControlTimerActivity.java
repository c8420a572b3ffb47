/*
 * Shows a list of on/off timer rules and a slide-in panel for adding, editing or deleting one
 * rule. The rules live in the list that NextLogic returns from getControlTimers(), which is filled
 * by a network request started in init. The adapter shows a local copy in timers, rebuilt by
 * updateView(1). Edits go into a separate TimerInfo and reach the shared list only when confirmed.
 * Leaving the screen runs commit, which sends every rule as JSON through MRequestUtil if anything
 * changed.
 */
package com.mx.elvovel;

import android.graphics.Color;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.elvovel.adapter.TimerAdapter;
import com.mx.elvovel.bean.TimerInfo;
import com.mx.elvovel.logic.DataHandle;
import com.mx.elvovel.logic.NextLogic;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.JudgeDateUtil;
import com.mx.elvovel.util.Repeat2DayUtil;
import com.mx.elvovel.view.BaseRelativeLayout;
import com.mx.elvovel.widget.MyPopupMenu;
import com.mx.elvovel.widget.NumPickerPopupMenu;
import com.mx.elvovel.widget.SwitchButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Rule changes stay local until exit; commit is the only step that sends them.
 */
public class ControlTimerActivity extends BaseActivity {

	// 列表
	private ListView listView;
	// 列表适配器
	private TimerAdapter adapter;
	// 列表数据源
	private List<TimerInfo> timers = new ArrayList<TimerInfo>();

	// title
	private TextView title;
	// 定时开关默认关闭
	private boolean isClose;
	// 定时开关默认开
	private boolean isOpen;
	// 编辑界面
	private BaseRelativeLayout editRlayout;

	// 确定
	private TextView okBtn;

	// 一周的选择
	private TextView w1;
	private TextView w2;
	private TextView w3;
	private TextView w4;
	private TextView w5;
	private TextView w6;
	private TextView w7;

	/**
	 * Holds w1 to w7 in that order, so index 0 to 6 matches both the index passed to
	 * updateDaySelect and the day array of a TimerInfo.
	 */
	private List<TextView> views = new ArrayList<TextView>();

	// 当前点击的Index
	private int curIndex;

	// 定时开开关
	private SwitchButton startBtn;

	// 定时关开关
	private SwitchButton stopBtn;

	// 该规则是否是增加的
	private boolean isAdd;
	/**
	 * Row being edited, which is the same object held in the shared list, because updateView(1)
	 * copies references rather than rules.
	 */
	private TimerInfo curTimerInfo;
	/**
	 * Working copy shown in the panel; discarded on back, and written out only by the OK button.
	 */
	private TimerInfo editTimerInfo;

	// 是否已点击退出
	private boolean isClickExit;
	// 规则是否被修改过
	private boolean isHasEdit;

	private TextView tvStartTime;
	private TextView tvStopTime;

	private RelativeLayout rlStartTime;
	private RelativeLayout rlStopTime;

	private Button mButtonDelete; // 删除

	/**
	 * Two-digit hour and minute strings for the close time (C) and open time (O); updateView(2)
	 * and the time pickers overwrite them, and the OK button parses them back.
	 */
	private String curHC = "08"; // 数据
	private String curMC = "00";

	private String curHO = "08";
	private String curMO = "00";

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
		// Back button: with the panel open it only closes the panel and drops the working copy;
		// otherwise it sends changes and leaves.
		case R.id.back_id:
			// 如果处于编辑状态，则回归正常状态
			if (editRlayout.getVisibility() == View.VISIBLE) {
				okBtn.setText("");
				title.setText(getResources().getString(R.string.dingshikaiguan));
				editRlayout.mRightOut();
				isAdd = false;
			} else {
				commit();
				isClickExit = true;
				actZoomOut();
			}
			break;
		case R.id.timer_edit_w1:
			updateDaySelect(0);
			break;
		case R.id.timer_edit_w2:
			updateDaySelect(1);
			break;
		case R.id.timer_edit_w3:
			updateDaySelect(2);
			break;
		case R.id.timer_edit_w4:
			updateDaySelect(3);
			break;
		case R.id.timer_edit_w5:
			updateDaySelect(4);
			break;
		case R.id.timer_edit_w6:
			updateDaySelect(5);
			break;
		case R.id.timer_edit_w7:
			updateDaySelect(6);
			break;
		case R.id.btn_delete_timer: // 删除

			showDeleteTip(v);

			break;
		// The same button saves when the panel is open and starts a new rule when it is closed.
		case R.id.timer_ok:
			// 如果处于编辑状态，则回归正常状态，并保存数据
			if (editRlayout.getVisibility() == View.VISIBLE) {
				okBtn.setText("");
				editRlayout.mRightOut();
				isHasEdit = true;
				title.setText(getResources().getString(R.string.dingshikaiguan));
				// The picker strings, not the stored minutes, become the saved times, so only
				// picks made since the panel opened count.
				int timeO = JudgeDateUtil.getTheTime(curHO + ":" + curMO);
				editTimerInfo.setOpenTime(timeO);
				int timeC = JudgeDateUtil.getTheTime(curHC + ":" + curMC);
				editTimerInfo.setCloseTime(timeC);
				editTimerInfo.setOpen(isOpen);
				editTimerInfo.setClose(isClose);
				// A new rule is appended to the shared list; an existing one is passed with its
				// working copy to DataHandle.copyTimerInfoGetOld.
				if (isAdd) {
					NextLogic.getIns().getControlTimers().add(editTimerInfo);
					isAdd = false;
				} else {
					DataHandle.copyTimerInfoGetOld(curTimerInfo, editTimerInfo);
				}
				// Rebuilds the displayed list from the shared list, so what is shown is always the
				// shared state after the save.
				updateView(1);
			} else {
				// 如果处于正常状态，则切换到编辑状态，新增一条规则
				NextLogic.getIns().getTimerRuleSize();
				// 规则最大数
				if (NextLogic.getIns().getControlTimers().size() >= 7) {
					showMToast("");
					return;
				}
				okBtn.setText("");
				title.setText(getResources().getString(R.string.dingshibianji));
				editRlayout.setVisibility(View.VISIBLE);
				editRlayout.mRightIn();
				// Fresh rule defaults: enabled, both times 0, both switches off, and the fixed day
				// value 0x3e passed to setDay.
				editTimerInfo = new TimerInfo();
				editTimerInfo.setUse(true);
				editTimerInfo.setOpenTime(0);
				editTimerInfo.setCloseTime(0);
				editTimerInfo.setOpen(false);
				editTimerInfo.setClose(false);
				editTimerInfo.setDay(0x3e);
				isAdd = true;
				updateView(2);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Asks for confirmation; only the OK handler removes the rule at curIndex from the shared
	 * list, refreshes, and closes the panel if it is open.
	 */
	private void showDeleteTip(View view) {

		final MyPopupMenu popup = new MyPopupMenu(ControlTimerActivity.this, 5, view);
		popup.setTitle(getString(R.string.quedingshanchuma));
		popup.setOkText(getString(R.string.shanchu));
		popup.setOkClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
				NextLogic.getIns().getControlTimers().remove(curIndex);
				updateView(1);
				if (editRlayout.getVisibility() == View.VISIBLE) {
					okBtn.setText("");
					title.setText(getResources().getString(R.string.dingshikaiguan));
					editRlayout.mRightOut();
					isHasEdit = true;
				}
			}
		});
		popup.setCancelClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});

	}

	/**
	 * Toggles one day: the view's tag (null or "1") records the selection, and the working copy's
	 * day array gets 1 or 0 at the same index.
	 */
	private void updateDaySelect(int index) {
		TextView text = views.get(index);
		if (text.getTag() == null) {
			text.setTag("1");
			text.setBackgroundResource(R.drawable.alarm_week_selected_bg);
			text.setTextColor(Color.WHITE);
			editTimerInfo.getDay()[index] = 1;
		} else {
			text.setTag(null);
			text.setBackgroundResource(0);
			text.setTextColor(Color.BLACK);
			editTimerInfo.getDay()[index] = 0;
		}
	}

	@Override
	public void init() {
		setContentView(R.layout.timer_layout);
		initData();
		initComp();
	}

	private void initComp() {
		title = (TextView) findViewById(R.id.title);

		okBtn = (TextView) findViewById(R.id.timer_ok);
		okBtn.setOnClickListener(this);

		findViewById(R.id.back_id).setOnClickListener(this);

		listView = (ListView) findViewById(R.id.timer_listview_id);
		// The adapter is given the timers list object itself, so updateView(1) only has to change
		// that list and call notifyDataSetChanged.
		adapter = new TimerAdapter(this);
		adapter.setList(timers);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				okBtn.setText("");
				title.setText(getResources().getString(R.string.dingshibianji));
				editRlayout.setVisibility(View.VISIBLE);
				editRlayout.mRightIn();
				curTimerInfo = timers.get(position);
				curIndex = position;
				// Copies each field of the tapped rule, so cancelling leaves the row untouched;
				// the day array is packed by dayToRepeat because setDay takes a packed value.
				editTimerInfo = new TimerInfo();
				editTimerInfo.setUse(curTimerInfo.isUse());
				editTimerInfo.setOpenTime(curTimerInfo.getOpenTime());
				editTimerInfo.setCloseTime(curTimerInfo.getCloseTime());
				editTimerInfo.setOpen(curTimerInfo.isOpen());
				editTimerInfo.setClose(curTimerInfo.isClose());
				editTimerInfo.setDay(Repeat2DayUtil.dayToRepeat(curTimerInfo.getDay()));
				updateView(2);
			}
		});

		startBtn = (SwitchButton) findViewById(R.id.s_btn_start);
		stopBtn = (SwitchButton) findViewById(R.id.s_btn_stop);

		startBtn.setOnCheckedChangeListener(new SwitchButton.MOnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked, boolean fromUser) {
				// isOpen and isClose mirror the switches only through these listeners, and the OK
				// button reads them.
				isOpen = isChecked;

			}
		});
		stopBtn.setOnCheckedChangeListener(new SwitchButton.MOnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked, boolean fromUser) {
				isClose = isChecked;
			}
		});

		editRlayout = (BaseRelativeLayout) findViewById(R.id.timer_edit_rlayout);

		w1 = (TextView) editRlayout.findViewById(R.id.timer_edit_w1);
		w2 = (TextView) editRlayout.findViewById(R.id.timer_edit_w2);
		w3 = (TextView) editRlayout.findViewById(R.id.timer_edit_w3);
		w4 = (TextView) editRlayout.findViewById(R.id.timer_edit_w4);
		w5 = (TextView) editRlayout.findViewById(R.id.timer_edit_w5);
		w6 = (TextView) editRlayout.findViewById(R.id.timer_edit_w6);
		w7 = (TextView) editRlayout.findViewById(R.id.timer_edit_w7);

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
		mButtonDelete = (Button) findViewById(R.id.btn_delete_timer);
		mButtonDelete.setOnClickListener(this);

		tvStartTime = (TextView) editRlayout.findViewById(R.id.tv_start_time);
		tvStopTime = (TextView) editRlayout.findViewById(R.id.tv_stop_time);

		rlStartTime = (RelativeLayout) editRlayout.findViewById(R.id.rl_start_time);
		rlStopTime = (RelativeLayout) editRlayout.findViewById(R.id.rl_stop_time);

		rlStartTime.setOnClickListener(new View.OnClickListener() { // 开始时间

					@Override
					public void onClick(View v) {

						// The picker opens at the current open hour and minute; the callback
						// stores the pick and shows it as HH:MM.
						new NumPickerPopupMenu(ControlTimerActivity.this, curHO, curMO, new NumPickerPopupMenu.MCallBack() {

							@Override
							public void select(String curH, String curM) {
								curHO = curH;
								curMO = curM;
								tvStartTime.setText(curHO + ":" + curMO);
							}
						}).show(tvStartTime);

					}
				});

		rlStopTime.setOnClickListener(new View.OnClickListener() { // 结束时间

					@Override
					public void onClick(View v) {

						new NumPickerPopupMenu(ControlTimerActivity.this, curHC, curMC, new NumPickerPopupMenu.MCallBack() {

							@Override
							public void select(String curH, String curM) {
								curHC = curH;
								curMC = curM;
								tvStopTime.setText(curHC + ":" + curMC);
							}
						}).show(tvStartTime);

					}
				});

	}

	private void initData() {
		// Replaces the shared list with an empty one before loading, so nothing from earlier is
		// shown while waiting.
		NextLogic.getIns().setControlTimers(new ArrayList<TimerInfo>());
		showProgressDialog(null);
		MRequestUtil.reqControlTimers(this);
	}

	@SuppressWarnings("unused")
	private void initTemp() {
		TimerInfo info = new TimerInfo();
		info.setUse(false);
		info.setClose(false);
		info.setOpen(true);
		info.setOpenTime(230);
		info.setCloseTime(600);
		info.setDay(0x3e);
		NextLogic.getIns().getControlTimers().add(info);

		TimerInfo info1 = new TimerInfo();
		info1.setUse(true);
		info1.setClose(false);
		info1.setOpen(true);
		info1.setOpenTime(233);
		info1.setCloseTime(503);
		info1.setDay(0x3e);
		NextLogic.getIns().getControlTimers().add(info1);
		handler.sendEmptyMessage(1067);

	}

	@Override
	public void baseHandleMessage(Message msg) {
		switch (msg.what) {
		case 1042:
			dismissProgress();
			if (!isClickExit) {
				updateView(1);
			}
			break;
		case 1043:
			dismissProgress();
			break;
		}
	}

	/**
	 * Type 1 refreshes the rule list from the shared state; type 2 fills the edit panel from
	 * editTimerInfo.
	 */
	private void updateView(int type) {
		// 第一个列表界面
		if (type == 1) {
			listView.setVisibility(View.GONE);
			timers.clear();
			timers.addAll(NextLogic.getIns().getControlTimers());
			adapter.notifyDataSetChanged();
			listView.setVisibility(View.VISIBLE);
		} else if (type == 2) {
			// 第二个详情选择界面

			if (isAdd) {
				// A rule that is still being added cannot be deleted, so the delete button is
				// hidden.
				mButtonDelete.setVisibility(View.GONE);
			} else {
				mButtonDelete.setVisibility(View.VISIBLE);
			}

			int[] arr = editTimerInfo.getDay();
			for (int i = 0; i < 7; i++) {
				if (arr[i] == 1) {
					views.get(i).setTag("1");
				} else {
					views.get(i).setTag(null);
				}
				showDaySelect(views.get(i));
			}

			// Lookup tables of zero-padded strings, "00" to "23" and "00" to "59", indexed by hour
			// and minute.
			String[] arr1 = new String[24];
			for (int i = 0; i < 24; i++) {
				if (i < 10) {
					arr1[i] = "0" + i;
				} else {
					arr1[i] = "" + i;
				}
			}
			String[] arr2 = new String[60];
			for (int i = 0; i < 60; i++) {
				if (i < 10) {
					arr2[i] = "0" + i;
				} else {
					arr2[i] = "" + i;
				}
			}

			// Splits minutes into an hour with a single 24-hour wrap. For example, 230 gives hour
			// 3 and minute 50, shown as "03:50", and -90 gives -1, wrapped to 23, with abs(-90 %
			// 60) = 30, shown as "23:30".
			int hour = editTimerInfo.getOpenTime() / 60;
			if (hour >= 24) {
				hour = hour - 24;
			} else if (hour < 0) {
				hour = 24 + hour;
			}
			hour = Math.abs(hour);

			int min = Math.abs(editTimerInfo.getOpenTime() % 60);
			min = Math.abs(min);
			curHO = arr1[hour];
			curMO = arr2[min];
			tvStartTime.setText(curHO + ":" + curMO);

			int hour2 = editTimerInfo.getCloseTime() / 60;
			if (hour2 >= 24) {
				hour2 = hour2 - 24;
			} else if (hour2 < 0) {
				hour2 = 24 + hour2;
			}
			hour2 = Math.abs(hour2);
			int min2 = Math.abs(editTimerInfo.getCloseTime() % 60);
			min2 = Math.abs(min2);

			curHC = arr1[hour2];
			curMC = arr2[min2];
			tvStopTime.setText(curHC + ":" + curMC);

			// Sets the switches from the working copy; the second argument is false here.
			startBtn.setChecked(editTimerInfo.isOpen(), false);
			stopBtn.setChecked(editTimerInfo.isClose(), false);

		}

	}

	/**
	 * Draws a day button from its tag alone: null means unselected, any other value means
	 * selected.
	 */
	private void showDaySelect(TextView text) {

		if (text.getTag() == null) {
			text.setTag(null);
			text.setBackgroundResource(0);
			text.setTextColor(Color.BLACK);
		} else {
			text.setTag("1");
			text.setBackgroundResource(R.drawable.alarm_week_selected_bg);
			text.setTextColor(Color.WHITE);
		}

	}

	@Override
	public void onBackPressed() {
		// 如果第一个列表界面则退出上一个页面，否则返回第一个列表界面
		if (editRlayout.getVisibility() == View.VISIBLE) {
			okBtn.setText("");
			title.setText(getResources().getString(R.string.dingshikaiguan));
			editRlayout.mRightOut();
			isAdd = false;
		} else {
			commit();
			isClickExit = true;
			actZoomOut();
		}

	}

	@Override
	public void clearData() {
		NextLogic.detroy();
		if (timers != null) {
			timers.clear();
			timers = null;
		}
		if (views != null) {
			views.clear();
			views = null;
		}

	}

	private void commit() {
		// Sends only when a rule was saved or deleted here or the adapter reports an edit;
		// otherwise leaving sends nothing.
		if (isHasEdit || adapter.isEdited()) {
			try {
				JSONObject result = new JSONObject();
				result.put("action", 4);
				result.put("resource_id", 0x81);
				result.put("version", "zeico_1.0.1");

				JSONObject data = new JSONObject();
				result.put("data", data);
				JSONObject timer = new JSONObject();
				data.put("timer", timer);
				// rule_size is taken from the displayed list, so it always matches the number of
				// entries in rules.
				timer.put("rule_size", timers.size());
				JSONArray rules = new JSONArray();
				timer.put("rules", rules);
				for (int i = 0; i < timers.size(); i++) {
					JSONObject rule = new JSONObject();
					rule.put("use", timers.get(i).isUse() ? 1 : 0);
					rule.put("open", timers.get(i).isOpen() ? 1 : 0);
					rule.put("close", timers.get(i).isClose() ? 1 : 0);
					rule.put("open_time", timers.get(i).getOpenTime());
					rule.put("close_time", timers.get(i).getCloseTime());
					// Each rule goes out with its flags as 1 or 0, its open and close times in
					// minutes as stored, and its day array packed by dayToRepeat.
					rule.put("repeat", Repeat2DayUtil.dayToRepeat(timers.get(i).getDay()));
					rules.put(rule);
				}
				MRequestUtil.reqUpdateControlTimers(this, result);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
