/*
 * Shows and controls one device whose data lives in the ApLogic singleton. initData stores the
 * device from the intent and flags heat support by model. For real devices it asks for status and
 * starts polling; for isXuNi devices it loads canned status. The Timer task sends message -1000
 * every 10 seconds, and the handler turns that into a status request. Replies 1500, 1501 and 1601
 * set replyCode and call updateView, which redraws everything from ApLogic's status. Clicks send
 * MRequestUtil requests behind online and power checks. Both back paths call ApLogic.detroy and
 * cancel the timer before finishing.
 */
package com.mx.elvovel;

import android.content.Intent;
import android.graphics.Color;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.elvovel.bean.ApStatusInfo;
import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.logic.AirMadeLogic2;
import com.mx.elvovel.logic.ApLogic;
import com.mx.elvovel.logic.BindLogic;
import com.mx.elvovel.logic.DataHandle;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.view.ApPowerView;
import com.mx.elvovel.view.BaseRelativeLayout;
import com.mx.elvovel.view.MenuView;
import com.mx.elvovel.view.UpdateDeviceNickView;
import com.mx.elvovel.widget.SeekArc2;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceXfActivity extends BaseActivity{
	private ImageView xfPowerImg,heatImg;
	private TextView  xfTextDesc1,xfTextDesc2,xfTextDesc3,xfTextDesc4,xfValue1,xfValue2,xfValue3,xfValue4;
	private TextView  xfUpdateTime;
	private TextView xfBtext1,xfBtext2,xfBtext3,xfModeText1,xfModeText2,xfModeText3,xfHeating;
	private TextView  xfSeekValue,xfSeekUnit,xfAuto1;
	private SeekArc2 xfmSeekArc;
	private BaseRelativeLayout xfModeRlayout;
	private View xfGrayView;
	private MenuView menuView;
	private UpdateDeviceNickView updateNickView;
	private Thread thread;
	private Timer timer;
	private boolean isRefreshing;
	private ApPowerView powerView;
	/**
	 * Fan speed picked on the arc, stored as progress + 10. updateFeng maps the other way: speeds
	 * 10 to 50 become progress 0 to 40.
	 */
	private int xfCurIndex;
	/**
	 * Records whether the last progress change came from a touch while the device was powered.
	 * onStopTrackingTouch uses it so only a user drag sends a speed request.
	 */
	private boolean isFromUser=false;
	/**
	 * Time of the last heat tap. Message 92 sends the heat request only when at least 1000 ms have
	 * passed since this time.
	 */
	private long controlHeatTimemills=0;
	/**
	 * Set in initData from the model list. updateView uses it to show or hide heatImg.
	 */
	private boolean isHeatOk=false;
	/**
	 * Heat level 0, 1 or 2. Taps cycle it, and every updateView replaces it with the status ext1
	 * value.
	 */
	private int heatValue=0;
	private int dur=0;
	
	/**
	 * updateView checks for 1501 so the open/close power analytics events are logged only for that
	 * reply.
	 */
	private int replyCode; //区分是哪次请求
	@Override
	public void init() {
		// initData must run before initComp, because initComp calls updateNick, which reads the
		// device that initData puts into ApLogic.
		initData();
		setContentView(R.layout.xf_main_layout);
		initComp();
	}

	@Override
	public void baseHandleMessage(Message msg) {
		switch (msg.what) {
		// Sent by the refresh timer. The status request runs here on the handler rather than on
		// the timer thread.
		case -1000:
			MRequestUtil.reqApStatus(this);
			break;
		// 1500, 1501 and 1601 are handled the same way apart from the stored replyCode.
		case 1501:
			dismissProgress();
			replyCode=1501;
			updateView();
			break;
		case 1601:  
			dismissProgress();
			replyCode=1601;
			updateView();
			break;
		// Only the power panel is redrawn, not the main view.
		case 1020:
			dismissProgress();
			powerView.updateView();
			break;
		// Slides the nickname panel in after reloading its fields.
		case -1001:
			updateNickView.initView();
			updateNickView.mRightIn();
			break;
		// Redraws the power panel before sliding it in, so it opens with current values.
		case -1002:
			powerView.updateView();
			powerView.mRightIn();
			break;
		case 1025:							//修改昵称成功	
			dismissProgress();
			updateNickView.mRightOut();
			updateNickView.updateNick();
			updateNick();
			break;
		case 1500:
			dismissProgress();
			replyCode=1500;
			updateView();
			break;
		// Posted 1000 ms after each heat tap, so quick taps collapse into one request. Example:
		// taps at t=0 and t=400 post messages at 1000 and 1400. At 1000 the gap from the last tap
		// is 600 ms, so nothing is sent. At 1400 the gap is 1000 ms, so heatValue is sent once.
		case 92:
			long curMills=System.currentTimeMillis();
			if (curMills-controlHeatTimemills>=1000) {
				ApStatusInfo status=ApLogic.getIns().getStatus();
				if (status!=null) {
					showProgressDialog(null);
					MRequestUtil.reqXfHeat(heatValue,this);
				}
			}
			break;
		// A null msg.obj counts as success and reloads the device list behind a progress dialog.
		// Any non-null object shows the failure toast.
		case 1057:
			dismissProgress();
			if (msg.obj != null) {
				showMToast(getString(R.string.shanchushibai));
			} else {
				showProgressDialog(null);
				MRequestUtil.reqDeviceList(this);

			}
			break;	
		}
	}

	private void initData() {
		// The intent must carry "deviceInfo". A non-empty "nick" extra replaces that device's
		// nickname before it is stored in ApLogic.
		DeviceInfo device=(DeviceInfo) getIntent().getSerializableExtra("deviceInfo");
		if (!StringUtil.isStringEmpty(getIntent().getStringExtra("nick"))) {
			device.setNickName(getIntent().getStringExtra("nick"));
		}
		ApLogic.getIns().setDevice(device);
		// When isXuNi is true, no request or timer starts and the timer field stays null. Status
		// comes from DataHandle.getXuNiDeviceStatus instead.
		if (!device.isXuNi()) {
			MRequestUtil.reqApStatus(this);
			refreshStatus();
		}else {
			ApLogic.getIns().setStatus(DataHandle.getXuNiDeviceStatus());
		}
		
		// Only these model strings enable the heat button. Any other model, or a null model,
		// leaves isHeatOk false.
		String model=ApLogic.getIns().getDevice().getProductModel();
		if ("180v2".equals(model) || "120v2".equals(model)
				|| "220v2".equals(model) || "280v2".equals(model)
				|| "160v2".equals(model) || "130v3".equals(model)
				|| "160v3".equals(model) || "190v3".equals(model)
				|| "220v3".equals(model) || "260v3".equals(model)
				|| "300v3".equals(model) || "360v3".equals(model)
				|| "360v4".equals(model) || "500v4".equals(model)
				|| "260v4".equals(model)) {
			isHeatOk=true;
		}
	}
	
	private void initComp() {
		updateNick();
		findViewById(R.id.back_id).setOnClickListener(this);
		xfUpdateTime=(TextView) findViewById(R.id.m_text_time_xf);
		
		xfModeRlayout=(BaseRelativeLayout) findViewById(R.id.xf_layout_6);
		
		xfValue1=(TextView) findViewById(R.id.m_new_value_1);
		xfValue2=(TextView) findViewById(R.id.m_new_value_2);
		xfValue3=(TextView) findViewById(R.id.m_new_value_3);
		xfValue4=(TextView) findViewById(R.id.m_new_value_4);
		
		xfTextDesc1=(TextView) findViewById(R.id.m_new_desc_1);
		xfTextDesc2=(TextView) findViewById(R.id.m_new_desc_2);
		xfTextDesc3=(TextView) findViewById(R.id.m_new_desc_3);
		xfTextDesc4=(TextView) findViewById(R.id.m_new_desc_4);
		
		xfPowerImg=(ImageView) findViewById(R.id.xf_power_img);
		heatImg=(ImageView) findViewById(R.id.xf_heat_img);
		
		
		xfBtext1=(TextView) findViewById(R.id.xf_btn_1);
		xfBtext2=(TextView) findViewById(R.id.xf_btn_2);
		xfBtext3=(TextView) findViewById(R.id.xf_btn_3);
		
		xfSeekValue=(TextView) findViewById(R.id.xf_c_text);
		xfSeekUnit=(TextView) findViewById(R.id.xf_c_text_2);
		xfAuto1=(TextView) findViewById(R.id.xf_c_text_3);
		xfHeating=(TextView) findViewById(R.id.xf_c_text_4);
		
		xfmSeekArc=(SeekArc2) findViewById(R.id.xf_seekArc);
		
		xfGrayView=findViewById(R.id.m_gray_view);
		
		heatImg.setOnClickListener(this);
		xfSeekValue.setOnClickListener(this);
		xfGrayView.setOnClickListener(this);
		
		xfPowerImg.setOnClickListener(this);
		xfBtext1.setOnClickListener(this);
		xfBtext2.setOnClickListener(this);
		xfBtext3.setOnClickListener(this);
		xfModeRlayout.setOnClickListener(this);
		
		xfModeText1=(TextView) findViewById(R.id.xf_mode_text1);
		xfModeText2=(TextView) findViewById(R.id.xf_mode_text2);
		xfModeText3=(TextView) findViewById(R.id.xf_mode_text3);
		
		xfModeText1.setOnClickListener(this);
		xfModeText2.setOnClickListener(this);
		xfModeText3.setOnClickListener(this);
		
		
		// The arc is configured before the listener is attached, so the listener sees only later
		// changes.
		initSeekbar(xfmSeekArc);
		xfmSeekArc.setOnSeekArcChangeListener(new SeekArc2.OnSeekArcChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekArc2 seekArc) {
				// Releasing the arc with no status, or with power not 1, snaps it back to 0 and
				// sends nothing.
				if (ApLogic.getIns().getStatus()!=null &&ApLogic.getIns().getStatus().getPower()==1) {
					if (isFromUser) {
						showProgressDialog(null);
						MRequestUtil.reqXfFengSu(xfCurIndex,DeviceXfActivity.this);
					}
				}else {
					xfmSeekArc.setProgress(0);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekArc2 seekArc) {
				xfAuto1.setVisibility(View.INVISIBLE);
				xfSeekValue.setVisibility(View.VISIBLE);
				xfSeekUnit.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onProgressChanged(SeekArc2 seekArc, int progress, boolean fromUser) {
				// Progress changes are ignored unless the device is powered. Example: a touch at
				// progress 25 sets xfCurIndex to 35, and 35 is shown in the centre label.
				if (ApLogic.getIns().getStatus()!=null && ApLogic.getIns().getStatus().getPower()==1) {
					isFromUser=fromUser;
					if (fromUser) {
						xfCurIndex=progress+10;
						xfSeekValue.setText(String.valueOf(xfCurIndex));
					}
				}
			}
		});
		
		menuView=(MenuView) findViewById(R.id.menu_view_id);
    	updateNickView=(UpdateDeviceNickView) findViewById(R.id.update_nick_view_id);
    	powerView=(ApPowerView) findViewById(R.id.ap_power_view_id);
    	
    	initView();
    	findViewById(R.id.xf_electricity_img).setOnClickListener(this);
	}
	
	private void initSeekbar(SeekArc2 mSeekArc) {
		
		// The arc turns 180 degrees and sweeps 264 degrees from 46. Touches inside the circle are
		// not taken.
		mSeekArc.setArcRotation(180);
		mSeekArc.setStartAngle(46);
		mSeekArc.setSweepAngle(264);
		mSeekArc.setArcWidth(30);
		mSeekArc.setProgressWidth((int)(getResources().getDimension(R.dimen.home_circle_seek_w)));
		mSeekArc.setRoundedEdges(true);
		mSeekArc.setTouchInSide(false);
		mSeekArc.setClockwise(true);
		mSeekArc.invalidate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_id:
			// If the mode panel is open, this button only closes it. Otherwise it tears down like
			// onBackPressed, but sets no result and uses actZoomIn.
			if (xfModeRlayout.getVisibility()==View.VISIBLE) {
				xfModeRlayout.mBottomOut(150, (int) getResources().getDimension(R.dimen.xf_bottom_mode_h));
				xfGrayView.setVisibility(View.GONE);
			}else {
				if (AirMadeLogic2.isFromAirMade()) {
					BindLogic.getIns().setExitBind(true);
				}
				// The timer is cancelled and isRefreshing cleared here, so no further -1000
				// messages are sent after finish.
				ApLogic.detroy();
				isRefreshing=false;
				distoryTimer();
				finish();
				actZoomIn();
			}
			break;
		case R.id.xf_electricity_img:
			Intent intent=new Intent();
			intent.setClass(this, ElectricityActivity.class);
			intent.putExtra("deviceInfo", ApLogic.getIns().getDevice());
			startActivity(intent);
			actZoomIn();
			break;
		case R.id.xf_power_img:
			showProgressDialog(null);
			// The analytics value is the size of MainLogic's getOtrees list, not a property of
			// this device.
			MRequestUtil.reqApPower(0,this);
			Map<String , String > dataMap=new HashMap<String, String>();
			dataMap.put("type", "elvovel");
			MobclickAgent.onEventValue(getApplicationContext(), "power", dataMap, MainLogic.getIns().getOtrees().size());
			break;
		case R.id.xf_heat_img:
			// Each tap moves heatValue 0 to 1, 1 to 2, and 2 to 0. The icon updates at once, and
			// the request waits for message 92.
			controlHeatTimemills=System.currentTimeMillis();
			if (heatValue==0) {
				heatValue=1;
			}else if(heatValue==1){
				heatValue=2;
			}else if(heatValue==2){
				heatValue=0;
			}
			showHeat(heatValue);
			sendHandlerMessageDelayed(92, 1000);
			Map<String , String > dataMap1=new HashMap<String, String>();
			dataMap1.put("type", "xf");
			MobclickAgent.onEventValue(getApplicationContext(), "heat", dataMap1, MainLogic.getIns().getDevices().size());
			break;
		case R.id.xf_btn_1:
			menuView.showMenu();
			break;
		case R.id.xf_btn_2:
			// Same guard as the other control buttons: a null or offline device stops here, and no
			// status or power 0 shows a toast.
			if (ApLogic.getIns().getDevice()!=null) {
				if (!ApLogic.getIns().getDevice().isOnline()) {
					showMToast(getString(R.string.offline_tip));
					break;
				}
			}else {
				break;
			}
			if (ApLogic.getIns().getStatus()==null || ApLogic.getIns().getStatus().getPower()==0) {
				showMToast(getResources().getString(R.string.dianyuanweidakai));
				break;
			}
			// When pType is 2, tapping sends an auto fan-speed request directly. Other types open
			// the bottom mode panel over the gray view.
			if (ApLogic.getIns().getDevice().getpType()==2) {
				showProgressDialog(null);
				MRequestUtil.reqXfFengAuto(-1,this);
			}else {
				xfGrayView.setVisibility(View.VISIBLE);
				xfModeRlayout.setVisibility(View.VISIBLE);
				xfModeRlayout.mBottomIn(300, (int) getResources().getDimension(R.dimen.xf_bottom_mode_h));
			}
			break;	
		case R.id.xf_btn_3:
			if (ApLogic.getIns().getDevice()!=null) {
				if (!ApLogic.getIns().getDevice().isOnline()) {
					showMToast(getString(R.string.offline_tip));
					break;
				}
			}else {
				break;
			}
			if (ApLogic.getIns().getStatus()==null || ApLogic.getIns().getStatus().getPower()==0) {
				showMToast(getString(R.string.dianyuanweidakai));
				break;
			}
			// No sleep value is passed. The request is sent once the online and power checks pass.
			showProgressDialog(null);
			MRequestUtil.reqXfSleep(this);
			break;
		// Tapping the dimmed background closes the mode panel if it is open.
		case R.id.m_gray_view:
			if (xfModeRlayout.getVisibility()==View.VISIBLE) {
				xfModeRlayout.mBottomOut(150, (int) getResources().getDimension(R.dimen.xf_bottom_mode_h));
				xfGrayView.setVisibility(View.GONE);
			}
			break;
		// The panel is hidden before the checks, so it closes even when the request is refused.
		// The mode numbers 0, 1 and 2 match the xfMode values that updateView highlights on the
		// three texts.
		case R.id.xf_mode_text1:  //自动模式
			hideGrayView();
			if (ApLogic.getIns().getDevice()!=null) {
				if (!ApLogic.getIns().getDevice().isOnline()) {
					showMToast(getString(R.string.offline_tip));
					break;
				}
			}else {
				break;
			}
			if (ApLogic.getIns().getStatus()==null || ApLogic.getIns().getStatus().getPower()==0) {
				showMToast(getString(R.string.dianyuanweidakai));
				break;
			}
			MRequestUtil.reqXfMode(0, this);
			break;
		case R.id.xf_mode_text2:   //内循环模式
			hideGrayView();
			if (ApLogic.getIns().getDevice()!=null) {
				if (!ApLogic.getIns().getDevice().isOnline()) {
					showMToast(getString(R.string.offline_tip));
					break;
				}
			}else {
				break;
			}
			if (ApLogic.getIns().getStatus()==null || ApLogic.getIns().getStatus().getPower()==0) {
				showMToast(getString(R.string.dianyuanweidakai));
				break;
			}
			showProgressDialog(null);
			MRequestUtil.reqXfMode(1, this);
			break;
		case R.id.xf_mode_text3: //外循环模式
			hideGrayView();
			if (ApLogic.getIns().getDevice()!=null) {
				if (!ApLogic.getIns().getDevice().isOnline()) {
					showMToast(getString(R.string.offline_tip));
					break;
				}
			}else {
				break;
			}
			if (ApLogic.getIns().getStatus()==null || ApLogic.getIns().getStatus().getPower()==0) {
				showMToast(getString(R.string.dianyuanweidakai));
				break;
			}
			showProgressDialog(null);
			MRequestUtil.reqXfMode(2, this);
			break;	
		default:
			break;
		}
	}
	
	/**
	 * Redraws from ApLogic's device and status. A missing device or missing status disables the
	 * arc and returns early, leaving earlier values on screen.
	 */
	public void updateView() {
		
		showTime();
		if (ApLogic.getIns().getDevice()==null) {
			xfmSeekArc.setNoUsed(true);
			return;
		}else {
			dur=5;
			
			// The mode button is visible only for models 220v2 and 280v2.
			if ("220v2".equals(ApLogic.getIns().getDevice().getProductModel())
					|| "280v2".equals(ApLogic.getIns().getDevice().getProductModel())) {
				xfBtext2.setVisibility(View.VISIBLE);
			}else {
				xfBtext2.setVisibility(View.INVISIBLE);
			}
			
		}
		if (ApLogic.getIns().getStatus()==null) {
			xfmSeekArc.setNoUsed(true);
			return;
		}
		ApStatusInfo info=ApLogic.getIns().getStatus();
		// Syncs heatValue with the reported ext1, so the next tap cycles from the device's value.
		heatValue=info.getExt1();
		// A status with power 1 marks an offline device online. This lets the control buttons'
		// online checks pass.
		if (info.getPower()==1 && ApLogic.getIns().getDevice().isOnline()==false) {
			ApLogic.getIns().getDevice().setOnline(true);
		}
		if (info.getHeating()==1) {
			xfHeating.setVisibility(View.VISIBLE);
		}else {
			xfHeating.setVisibility(View.INVISIBLE);
		}
		if (isHeatOk) {
			heatImg.setVisibility(View.VISIBLE);
		}else {
			heatImg.setVisibility(View.INVISIBLE);
		}
		showHeat(info.getExt1());
		// pType 1 shows the circulation mode on xfBtext2 and always shows the speed number. Other
		// types show auto-speed state on xfBtext2 instead.
		if (ApLogic.getIns().getDevice().getpType()==1) {
			
			if(info.getPower()==1){
				xfPowerImg.setImageResource(R.drawable.xf_icon_7_light);
				xfmSeekArc.setNoUsed(false);
				// Logged only for the 1501 reply, so poll replies (1500 or 1601) do not repeat
				// power events.
				if (replyCode==1501) {
					Map<String , String > dataMap=new HashMap<String, String>();
					dataMap.put("type", "xfx");
					MobclickAgent.onEventValue(getApplicationContext(), "open_power", dataMap, 1);
				}
				
			}else{
				xfPowerImg.setImageResource(R.drawable.xf_icon_7_dark);
				xfmSeekArc.setNoUsed(true);
				if (replyCode==1501) {
					Map<String , String > dataMap=new HashMap<String, String>();
					dataMap.put("type", "xfd");
					MobclickAgent.onEventValue(getApplicationContext(), "close_power", dataMap, 1);
				}
			}
			
			// 32767 and 65535 are shown as "--" instead of a number.
			if (32767!=info.getPm25() && 65535!=info.getPm25()) {
				xfValue1.setText(String.valueOf(info.getPm25()));
			}else {
				xfValue1.setText("--");
			}

			if (32767!=info.getCo2() && 65535!=info.getCo2()) {
				xfValue2.setText(String.valueOf(info.getCo2()));
			}else {
				xfValue2.setText("--");
			}

			// Outdoor temperature treats only 32767 as missing. Indoor temperature also treats
			// -100 as missing.
			if (32767==info.getTemp_out()) {
				xfValue3.setText("--");
			}else {
				xfValue3.setText(String.valueOf(info.getTemp_out()));
			}
			
			if (32767!=info.getTemp() && -100!=info.getTemp()) {
				xfValue4.setText(String.valueOf(info.getTemp()));
			}else {
				xfValue4.setText("--");
			}
			
			
			
			// An xfMode outside 0 to 2 leaves the previous icon, text and colours unchanged.
			if (info.getXfMode()==0) {
				xfBtext2.setCompoundDrawablesWithIntrinsicBounds(null, this.getResources().getDrawable(R.drawable.xf_icon_5_2),null,null);
				xfBtext2.setText(R.string.zidongmoshi);
				xfModeText1.setTextColor(Color.parseColor("#59c8fc"));
				xfModeText2.setTextColor(Color.parseColor("#828282"));
				xfModeText3.setTextColor(Color.parseColor("#828282"));
			}else if(info.getXfMode()==1){
				xfBtext2.setCompoundDrawablesWithIntrinsicBounds(null, this.getResources().getDrawable(R.drawable.xf_icon_5_3),null,null);
				xfBtext2.setText(R.string.shineixunhuan);
				xfModeText1.setTextColor(Color.parseColor("#828282"));
				xfModeText2.setTextColor(Color.parseColor("#59c8fc"));
				xfModeText3.setTextColor(Color.parseColor("#828282"));
			}else if(info.getXfMode()==2){
				xfBtext2.setCompoundDrawablesWithIntrinsicBounds(null, this.getResources().getDrawable(R.drawable.xf_icon_5_4),null,null);
				xfBtext2.setText(R.string.shiwaixunhuan);
				xfModeText1.setTextColor(Color.parseColor("#828282"));
				xfModeText2.setTextColor(Color.parseColor("#828282"));
				xfModeText3.setTextColor(Color.parseColor("#59c8fc"));
			}
			
			updateFeng(info, xfSeekValue, xfmSeekArc);
			
			updateDesc(info, xfTextDesc1, xfTextDesc2, xfTextDesc3, xfTextDesc4);
			
			if (info.getXfSleep()==1) {
				xfBtext3.setCompoundDrawablesWithIntrinsicBounds(null, this.getResources().getDrawable(R.drawable.xf_icon_6_light),null,null);
			}else {
				xfBtext3.setCompoundDrawablesWithIntrinsicBounds(null, this.getResources().getDrawable(R.drawable.xf_icon_6_dark),null,null);
			}
			
		}else {
			
			if(info.getPower()==1){
				xfPowerImg.setImageResource(R.drawable.xf_icon_7_light);
				xfmSeekArc.setNoUsed(false);
				if (replyCode==1501) {
					Map<String , String > dataMap=new HashMap<String, String>();
					dataMap.put("type", "xfx");
					MobclickAgent.onEventValue(getApplicationContext(), "open_power", dataMap, 1);
				}
			}else{
				xfPowerImg.setImageResource(R.drawable.xf_icon_7_dark);
				xfmSeekArc.setNoUsed(true);
				if (replyCode==1501) {
					Map<String , String > dataMap=new HashMap<String, String>();
					dataMap.put("type", "xfd");
					MobclickAgent.onEventValue(getApplicationContext(), "close_power", dataMap, 1);
				}
			}
			
			// When xfSpeedMode is 1, the auto text replaces the number and unit, and updateFeng is
			// not called, so the arc keeps its last position.
			if (info.getXfSpeedMode()==1) {  //自动风速
				xfBtext2.setCompoundDrawablesWithIntrinsicBounds(null, this.getResources().getDrawable(R.drawable.xf_icon_5_1_light),null,null);
				xfBtext2.setText(R.string.zidongmoshi);
				xfAuto1.setVisibility(View.VISIBLE);
				xfSeekValue.setVisibility(View.INVISIBLE);
				xfSeekUnit.setVisibility(View.INVISIBLE);
				xfSeekUnit.setVisibility(View.GONE);
			}else {
				xfBtext2.setCompoundDrawablesWithIntrinsicBounds(null, this.getResources().getDrawable(R.drawable.xf_icon_5_1_dark),null,null);
				xfAuto1.setVisibility(View.INVISIBLE);
				xfSeekValue.setVisibility(View.VISIBLE);
				xfSeekUnit.setVisibility(View.VISIBLE);
				updateFeng(info, xfSeekValue, xfmSeekArc);
			}
			
			if (32767!=info.getPm25() && 65535!=info.getPm25()) {
				xfValue1.setText(String.valueOf(info.getPm25()));
			}else {
				xfValue1.setText("--");
			}

			if (32767!=info.getCo2() && 65535!=info.getCo2()) {
				xfValue2.setText(String.valueOf(info.getCo2()));
			}else {
				xfValue2.setText("--");
			}

			if (32767==info.getTemp_out()) {
				xfValue3.setText("--");
			}else {
				xfValue3.setText(String.valueOf(info.getTemp_out()));
			}
			
			if (32767!=info.getTemp() && -100!=info.getTemp()) {
				xfValue4.setText(String.valueOf(info.getTemp()));
			}else {
				xfValue4.setText("--");
			}
			updateDesc(info, xfTextDesc1, xfTextDesc2, xfTextDesc3, xfTextDesc4);
			
			if (info.getXfSleep()==1) {
				xfBtext3.setCompoundDrawablesWithIntrinsicBounds(null, this.getResources().getDrawable(R.drawable.xf_icon_6_light),null,null);
			}else {
				xfBtext3.setCompoundDrawablesWithIntrinsicBounds(null, this.getResources().getDrawable(R.drawable.xf_icon_6_dark),null,null);
			}
		}
	}
	
	/**
	 * Any value other than 0 or 1 shows the third icon.
	 */
	private void showHeat(int type){
		if (type==0) {
			heatImg.setImageResource(R.drawable.icon_heat_1);
		}else if (type==1) {
			heatImg.setImageResource(R.drawable.icon_heat_2);
		}else {
			heatImg.setImageResource(R.drawable.icon_heat_3);
		}
	}

	/**
	 * Builds each label as a prefix string plus one of three rating strings. Temperatures 22 to 28
	 * get the first rating, 20 to 30 the second, and anything else the third. Example: 21 gives
	 * m_desc_temp_2, and 35 gives m_desc_temp_3.
	 */
	private void updateDesc(ApStatusInfo info, TextView t1,TextView t2,TextView t3, TextView t4){
		if (info.getTemp()>=22 && info.getTemp()<=28) {
			t4.setText(getResources().getString(R.string.shinei) + getString(R.string.m_desc_temp_1));
		}else if (info.getTemp()>=20 && info.getTemp()<=30) {
			t4.setText(getResources().getString(R.string.shinei) + getString(R.string.m_desc_temp_2));
		}else {
			t4.setText(getResources().getString(R.string.shinei) + getString(R.string.m_desc_temp_3));
		}
		
		if (info.getTemp_out()>=22 && info.getTemp_out()<=28) {
			t3.setText(getResources().getString(R.string.shiwai) + getString(R.string.m_desc_temp_1));
		}else if (info.getTemp_out()>=20 && info.getTemp_out()<=30) {
			t3.setText(getResources().getString(R.string.shiwai) + getString(R.string.m_desc_temp_2));
		}else {
			t3.setText(getResources().getString(R.string.shiwai) + getString(R.string.m_desc_temp_3));
		}
		
		// Only 32767 clears the CO2 label. Example: 800 is not at most 600 but is at most 1000, so
		// it gets m_desc_temp_2.
		if (info.getCo2()==32767) {
			t2.setText("");
		}else if(info.getCo2()<=600){
			t2.setText(getResources().getString(R.string.co2) + getString(R.string.m_desc_temp_1));
		}else if(info.getCo2()<=1000){
			t2.setText(getResources().getString(R.string.co2) + getString(R.string.m_desc_temp_2));
		}else {
			t2.setText(getResources().getString(R.string.co2) + getString(R.string.m_desc_temp_3));
		}
		
		// PM2.5 bands are at most 30, at most 75, then higher. Example: 50 gives m_desc_temp_2.
		if (info.getPm25()==32767) {
			t1.setText("");
		}else if(info.getPm25()<=30){
			t1.setText(getResources().getString(R.string.pm25) + getString(R.string.m_desc_temp_1));
		}else if(info.getPm25()<=75){
			t1.setText(getResources().getString(R.string.pm25) + getString(R.string.m_desc_temp_2));
		}else {
			t1.setText(getResources().getString(R.string.pm25) + getString(R.string.m_desc_temp_3));
		}
	}
	
	/**
	 * Checks bits in priority order: device error bit 0x0004 first, then use-error bits 0x0100 and
	 * 0x0200. Example: useError 0x0300 with no device-error bit shows m_error_tip_2.
	 */
	private void updateError(ApStatusInfo info,TextView text){
		if ((info.getDeviceError() & 0x0004 )!=0) {
			text.setText(R.string.m_error_tip_1);
		}else if ((info.getUseError() & 0x0100)!=0) {
			text.setText(R.string.m_error_tip_2);
		}else if ((info.getUseError() & 0x0200)!=0) {
			text.setText(R.string.m_error_tip_3);
		}else {
			text.setText("");
		}
	}
	
	/**
	 * Clamps the reported speed to 10..50 for both the arc and the label. Examples: speed 35 gives
	 * progress 25 and label "35". Speed 60 gives progress 40 and label "50". Speed 0, or power
	 * off, gives progress 0 and label "10".
	 */
	private void updateFeng(ApStatusInfo info,TextView text,SeekArc2 seek){
		if(info.getPower()==0){
			seek.setProgress(0);
			text.setText("10");
		}else {
			text.setText(String.valueOf(info.getSpeed()));
			if (info.getSpeed()<=0) {
				seek.setProgress(0);
				text.setText("10");
			}else if(info.getSpeed()>=50){
				seek.setProgress(40);
				text.setText("50");
			}else {
				seek.setProgress(info.getSpeed()-10);
				text.setText(""+info.getSpeed());
			}
		}
	}
	
	/**
	 * Reports whether the mode panel is open.
	 */
	public boolean isShowGrayView(){
		return xfModeRlayout.getVisibility()==View.VISIBLE;
	}
	
	/**
	 * Always runs the slide-out animation and hides the dimmed background, whether or not the
	 * panel was open.
	 */
	public void hideGrayView(){
		xfModeRlayout.mBottomOut(150, (int) getResources().getDimension(R.dimen.xf_bottom_mode_h));
		xfGrayView.setVisibility(View.GONE);
	}

	@Override
	public void clearData() {
		// The refresh ends with the screen however it is destroyed, not only on the back paths.
		isRefreshing=false;
		distoryTimer();
	}
	
	/**
	 * The first tick comes after 2000 ms, then one every 10000 ms on the Timer's own thread. The
	 * task only posts a message, and it skips posting once isRefreshing is false.
	 */
	private void refreshStatus(){
		isRefreshing=true;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				if (DeviceXfActivity.this.isRefreshing) {
					sendHandlerMessage(-1000, null);
				}
			}
		}, 2000,10000);
	}
	
	/**
	 * Nulls the field after cancelling, so a second call, such as clearData after a back path,
	 * does nothing.
	 */
	private void distoryTimer(){
		if (timer!=null) {
			timer.cancel();
			timer=null;
			Log.i("XX", "Time is destory");
		}
	}
	
	private void showTime(){
    	// The stored update time is in seconds and is multiplied by 1000L to compare with current
    	// milliseconds. A zero time shows nothing. Example: an age of 90 minutes is over one hour
    	// but not over two, so ml_text_tip_3 is shown.
    	long time=ApLogic.getIns().getStatusUpdateTime()*1000L;
    	long cTime=System.currentTimeMillis();
    	if (time==0) {
    		xfUpdateTime.setText("");                       //不显示空的
		}else if (cTime-time>2*60*60*1000) {
    		xfUpdateTime.setText(getString(R.string.zaomengzhe) + "  " + String.format(getString(R.string.fabu), StringUtil.getTimeStrByLong(time)));
		}else if (cTime-time>60*60*1000) {
    		xfUpdateTime.setText(getString(R.string.zaomengzhe) + "  " + getString(R.string.ml_text_tip_3));
    	}else if (cTime-time>5*60*1000) {
    		xfUpdateTime.setText(getString(R.string.zaomengzhe) + "  " + getString(R.string.ml_text_tip_2));
    	}else if (cTime-time>2*60*1000) {
    		xfUpdateTime.setText(getString(R.string.zaomengzhe) + "  " + getString(R.string.ml_text_tip_1));
    	}else {
    		xfUpdateTime.setText(getString(R.string.zaomengzhe) + "  " + getString(R.string.ml_text_tip_0));
    	}
    }
	
	@Override
	public void onBackPressed() {
		if (xfModeRlayout.getVisibility()==View.VISIBLE) {
			xfModeRlayout.mBottomOut(150, (int) getResources().getDimension(R.dimen.xf_bottom_mode_h));
			xfGrayView.setVisibility(View.GONE);
		}else if(powerView.getVisibility()==View.VISIBLE){   //定时关机页面
			powerView.mRightOut();
		}else if (updateNickView.getVisibility()==View.VISIBLE) {  //更改昵称
			updateNickView.mRightOut();
		}else if (menuView.getVisibility()==View.VISIBLE) {  //菜单页面
			menuView.setVisibility(View.GONE);
		}else {
			if (AirMadeLogic2.isFromAirMade()) {
				BindLogic.getIns().setExitBind(true);
			}
			
			// Puts device id, product id, power (0 when there is no status) and nickname into this
			// activity's own intent. That intent is returned as a RESULT_CANCELED result.
			if (ApLogic.getIns().getDevice()!=null) {
				getIntent().putExtra("dId", ApLogic.getIns().getDevice().getDeviceId());
				getIntent().putExtra("pId", ApLogic.getIns().getDevice().getProductId());
				if (ApLogic.getIns().getStatus()==null) {
					getIntent().putExtra("power", 0);
				}else {
					getIntent().putExtra("power", ApLogic.getIns().getStatus().getPower());
				}
				getIntent().putExtra("nick", ApLogic.getIns().getDevice().getNickName());
				setResult(RESULT_CANCELED, getIntent());
			}
			
			// ApLogic.detroy runs after the result is built, because building it reads the device
			// and status from ApLogic.
			ApLogic.detroy();
			isRefreshing=false;
			distoryTimer();
			finish();
			actZoomOut();
		}
	}
	
	/**
	 * Title fallback order: nickname, then productNameCn, then serial number when both are empty.
	 */
	public void updateNick() {
		TextView title=(TextView) findViewById(R.id.title);
		if (!StringUtil.isStringEmpty(ApLogic.getIns().getDevice().getNickName())) {
			title.setText(ApLogic.getIns().getDevice().getNickName());
		}else if (!StringUtil.isStringEmpty(ApLogic.getIns().getDevice().getProductNameCn())) {
			title.setText(ApLogic.getIns().getDevice().getProductNameCn());
		}else {
			title.setText(ApLogic.getIns().getDevice().getSn());
		}
	}
	
	/**
	 * Placeholders shown until the first status redraw: "--" values, bare labels and speed "10".
	 */
	private void initView() {
		xfValue1.setText("--");
		xfValue2.setText("--");
		xfValue3.setText("--");
		xfValue4.setText("--");
		
		xfTextDesc1.setText(R.string.pm25);
		xfTextDesc2.setText(R.string.co2);
		xfTextDesc4.setText(R.string.shinei);
		xfTextDesc3.setText(R.string.shiwai);
		
		xfSeekValue.setText("10");
	}
}
