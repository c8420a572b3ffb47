/*
 * Shows a device's volume settings (volume level, silence switch and a silent period) and lets the
 * user edit them, sending one update when the screen is left. init inflates the layout, initData
 * shows a progress dialog and sends the query, and initComp binds the views. The query reply
 * reaches baseHandleMessage, which fills the views through updateView; updateView uses views bound
 * in initComp, so the reply must be handled after init returns. The period is edited in an overlay
 * panel (rlayout2) with four hour/minute pickers, and the OK button copies them into h1/m1/h2/m2
 * and timeStr1/timeStr2. User edits set isHasEdit, and commit, run on back, sends the update only
 * when that flag is set.
 */
package com.mx.elvovel;

import android.os.Message;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mx.elvovel.bean.VolumeInfo;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.numberpicker.CustomNumberPicker;
import com.mx.elvovel.numberpicker.NumberPicker;
import com.mx.elvovel.util.JudgeDateUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.view.BaseRelativeLayout;
import com.mx.elvovel.widget.SwitchButton;

/**
 * 
 * ClassName VolumeActivity
 * <p>
 * Description<静音tree声音开启，关闭>
 */
public class VolumeActivity extends BaseActivity implements View.OnClickListener {
	private SwitchButton sButton;// 静音模式按钮
	private TextView okBtn;// 修改静音时段右上角确定
	private SeekBar seekbar;// 声音大小调节(反)
	private BaseRelativeLayout rlayout2;// 修改静音时段bui
	private TextView title;// 标题
	/**
	 * Kept as zero-padded "HH:mm" text; commit converts these strings with
	 * JudgeDateUtil.getTheTime, so they, not the h/m fields, are what the update sends.
	 */
	private String timeStr1 = "00:00";// 时间字符串1
	private String timeStr2 = "00:00";// 时间字符串2
	private TextView volumeTimeText;// 静音时段显示
	private CustomNumberPicker picker1;// 静音开始时间picker小时
	private CustomNumberPicker picker2;// 静音开始时间picker分钟
	private CustomNumberPicker picker3;// 静音结束时间picker小时
	private CustomNumberPicker picker4;// 静音结束时间picker分钟
	/**
	 * The period split into hours and minutes. Only the query reply and the OK button change
	 * these, and the pickers are reloaded from them when the panel opens, so picker scrolling that
	 * is not confirmed with OK is discarded.
	 */
	private int h1;// 时间字符串1，小时
	private int m1;// 时间字符串1，分钟
	private int h2;// 时间字符串2，小时
	private int m2;// 时间字符串2，分钟

	/**
	 * Set only by user actions: dragging the seek bar, tapping the switch, or confirming the
	 * period. It decides whether commit sends anything.
	 */
	private boolean isHasEdit = false;// 是否有编辑项

	@Override
	public void init() {

		// The layout must be set before initComp looks up views; initData only starts the request,
		// so running it first just shows the dialog earlier.
		setContentView(R.layout.volume_layout);

		initData();
		initComp();
	}

	/**
	 * 
	 * Description<baseHandleMessage 处理请求结果的message>
	 * 
	 * @param msg
	 */
	@Override
	public void baseHandleMessage(Message msg) {
		// 1060 carries the queried VolumeInfo and closes the progress dialog opened in initData;
		// 1062 is the listen button's reply and closes the one it opened. A failed query leaves
		// the label at the default "00:00~00:00".
		switch (msg.what) {
		case 1060:// 静音信息查询成功回调
			dismissProgress();
			if (msg.obj != null) {
				VolumeInfo curVolumeInfo = (VolumeInfo) msg.obj;
				updateView(curVolumeInfo);
			}
			break;
		case 1062:// 试听回调
			dismissProgress();
			break;
		default:
			break;
		}
	}

	/**
	 * 
	 * Description<更新声音大小，开关，时间显示等信息>
	 * 
	 * @param curVolumeInfo
	 *            更新数据源
	 */
	private void updateView(VolumeInfo curVolumeInfo) {
		sButton.setChecked(curVolumeInfo.isSilence(), false);
		seekbar.setProgress(curVolumeInfo.getVolume());
		timeStr1 = StringUtil.getTimeStr(curVolumeInfo.getStart());
		timeStr2 = StringUtil.getTimeStr(curVolumeInfo.getEnd());
		volumeTimeText.setText(timeStr1 + "~" + timeStr2);

		// start and end are treated as minutes of the day: 510 gives h1 = 510 / 60 = 8 and m1 =
		// 510 % 60 = 30.
		h1 = curVolumeInfo.getStart() / 60;
		m1 = curVolumeInfo.getStart() % 60;
		h2 = curVolumeInfo.getEnd() / 60;
		m2 = curVolumeInfo.getEnd() % 60;

		// Sets the pickers here as well, so they match the loaded data even before the panel is
		// first opened.
		picker1.setValue(h1);
		picker2.setValue(m1);
		picker3.setValue(h2);
		picker4.setValue(m2);
	}

	/**
	 * 
	 * Description<页面初始化获取数据>
	 * 
	 */
	private void initData() {
		showProgressDialog(null);
		// 静音信息查询
		MRequestUtil.reqVolumeGet(this);
	}

	/**
	 * 
	 * Description<初始化view控件，添加响应事件>
	 * 
	 */
	private void initComp() {
		title = (TextView) findViewById(R.id.title);

		okBtn = (TextView) findViewById(R.id.per_ok_id);
		okBtn.setOnClickListener(this);// 修改静音时段右上角确定

		findViewById(R.id.back_id).setOnClickListener(this);

		seekbar = (SeekBar) findViewById(R.id.volume_r1_seek1);// 声音大小调节(反)
		// The listener only marks the page as edited; the level itself is read from the bar at
		// commit or listen time. setProgress in updateView reports fromUser false, so loading data
		// does not count as an edit.
		seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if (fromUser) {
					isHasEdit = true;
				}
			}
		});

		volumeTimeText = (TextView) findViewById(R.id.add_dev_rlayout1_text2);// 静音时段显示
		// Shows the default "00:00~00:00" until the query reply replaces it.
		volumeTimeText.setText(timeStr1 + "~" + timeStr2);// 静音时段显示
		findViewById(R.id.add_dev_rlayout1_rlayout3).setOnClickListener(this);// 修改静音时段

		findViewById(R.id.volume_r1_btn1).setOnClickListener(this);
		findViewById(R.id.volume_r1_btn2).setOnClickListener(this);

		sButton = (SwitchButton) findViewById(R.id.volume_s_btn);// 静音模式按钮
		sButton.setOnCheckedChangeListener(new SwitchButton.MOnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked, boolean fromUser) {
				if (fromUser) {
					isHasEdit = true;
				}
			}
		});

		rlayout2 = (BaseRelativeLayout) findViewById(R.id.volume_rlayout2);// 设置静音时段
		picker1 = (CustomNumberPicker) findViewById(R.id.volume_picker_1);
		picker2 = (CustomNumberPicker) findViewById(R.id.volume_picker_2);
		picker3 = (CustomNumberPicker) findViewById(R.id.volume_picker_3);
		picker4 = (CustomNumberPicker) findViewById(R.id.volume_picker_4);

		// Giving the overlay a listener makes it take the taps meant for views under it; onClick
		// has no case for its id, so they end in default and do nothing.
		rlayout2.setOnClickListener(this);// 拦截bui下面的点击事件

		initNumberPicker();
	}

	@Override
	public void onBackPressed() {
		// Back first closes the period panel if it is open, without applying the picker values;
		// only with the panel hidden does it commit and leave.
		if (rlayout2.getVisibility() == View.VISIBLE) {
			rlayout2.mRightOut();
			title.setText(R.string.yinliangtiaojie);
			okBtn.setVisibility(View.GONE);
		} else {
			commit();
			actZoomOut();
		}
	}

	@Override
	public void clearData() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_id:
			// Same choice as onBackPressed, but the panel is hidden at once with setVisibility
			// instead of the mRightOut animation.
			if (rlayout2.getVisibility() == View.VISIBLE) {
				rlayout2.setVisibility(View.GONE);
				title.setText(R.string.yinliangtiaojie);
				okBtn.setVisibility(View.GONE);
			} else {
				commit();
				actZoomOut();
			}
			break;
		case R.id.add_dev_rlayout1_rlayout3:
			rlayout2.setVisibility(View.VISIBLE);
			rlayout2.mRightIn();
			title.setText(R.string.jingyinshiduan);
			okBtn.setVisibility(View.VISIBLE);

			// Reloads the pickers from the saved fields, so values scrolled earlier but not
			// confirmed are dropped.
			picker1.setValue(h1);
			picker2.setValue(m1);
			picker3.setValue(h2);
			picker4.setValue(m2);
			break;
		case R.id.per_ok_id:
			// initNumberPicker limits these values to 0-23 for hours and 0-59 for minutes.
			h1 = picker1.getValue();
			m1 = picker2.getValue();
			h2 = picker3.getValue();
			m2 = picker4.getValue();

			String h1Str = "" + h1;
			String m1Str = "" + m1;

			// Zero-pads single digits: h1 = 8, m1 = 5 gives "08:05".
			if (h1 < 10) {
				h1Str = "0" + h1;
			}
			if (m1 < 10) {
				m1Str = "0" + m1;
			}

			timeStr1 = h1Str + ":" + m1Str;

			String h2Str = "" + h2;
			String m2Str = "" + m2;

			if (h2 < 10) {
				h2Str = "0" + h2;
			}
			if (m2 < 10) {
				m2Str = "0" + m2;
			}

			timeStr2 = h2Str + ":" + m2Str;

			volumeTimeText.setText(timeStr1 + "~" + timeStr2);

			rlayout2.mRightOut();
			title.setText(R.string.yinliangtiaojie);
			okBtn.setVisibility(View.GONE);
			// Confirming counts as an edit even when the chosen values are the same as before.
			isHasEdit = true;
			break;
		case R.id.volume_r1_btn1:
			// The preview uses the bar's current position, whether or not it has been committed;
			// the dialog is closed by the 1062 reply.
			int volume2 = seekbar.getProgress();
			showProgressDialog(null);
			MRequestUtil.reqVolumeListen(volume2, this);
			break;
		default:
			break;
		}
	}

	/**
	 * 
	 * Description<如果有编辑项则修改指令保存>
	 * 
	 */
	private void commit() {
		// Nothing is sent without a user edit; the volume and switch state are read from the
		// widgets at this moment.
		if (isHasEdit) {
			int volume = seekbar.getProgress();
			boolean silence = sButton.isChecked();
			int start = JudgeDateUtil.getTheTime(timeStr1);
			int end = JudgeDateUtil.getTheTime(timeStr2);
			MRequestUtil.reqVolumeUpdate(volume, silence, start, end, this);
		}
	}

	/**
	 * 
	 * Description<initNumberPicker 初始化选择器>
	 *
	 */
	private void initNumberPicker() {
		// 设置numberPicker1只能从0-23之间滑动
		picker1.setMaxValue(23);
		picker1.setMinValue(0);
		picker1.setFocusable(false);
		picker1.setFocusableInTouchMode(true);

		picker2.setMaxValue(59);
		picker2.setMinValue(0);
		picker2.setFocusable(false);
		picker2.setFocusableInTouchMode(true);

		picker3.setMaxValue(23);
		picker3.setMinValue(0);
		picker3.setFocusable(false);
		picker3.setFocusableInTouchMode(true);

		picker4.setMaxValue(59);
		picker4.setMinValue(0);
		picker4.setFocusable(false);
		picker4.setFocusableInTouchMode(true);

		// 设置NumberPicker的显示的数值,显示的数字不是实际值(如,把1显示为01)
		String[] numbers1 = new String[24];
		// Index i maps to a two-digit label: 7 gives "07", 15 gives "15".
		for (int i = 0; i < numbers1.length; i++) {
			if (i < 10) {
				numbers1[i] = "0" + i;
			} else {
				numbers1[i] = i + "";
			}
		}
		String[] numbers2 = new String[60];
		for (int i = 0; i < numbers2.length; i++) {
			if (i < 10) {
				numbers2[i] = "0" + i;
			} else {
				numbers2[i] = i + "";
			}
		}
		picker1.setDisplayedValues(numbers1);
		picker2.setDisplayedValues(numbers2);
		// Hour 8 is shown only until the query reply or the opening of the panel overwrites it.
		picker1.setValue(8); // 初始化时默认的Value
		picker3.setDisplayedValues(numbers1);
		picker4.setDisplayedValues(numbers2);
		picker3.setValue(8);

		// 滑动picerpicker的值发生改变时的监听
		picker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {

			}
		});
		picker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {

			}
		});
		picker3.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {

			}
		});
		picker4.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {

			}
		});
	}
}
