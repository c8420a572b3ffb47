/*
 * Shows one device's readings (PM2.5, CO2, humidity, temperature) and its power, UV, fan-speed and
 * third-button switches, and sends control requests for them. initData puts the device from the
 * launching intent into the shared ApLogic singleton and, unless isXuNi() is true, requests status
 * and starts a polling timer. The timer sends message -1000, and that case in baseHandleMessage
 * requests status again. Response codes 1500–1503 redraw the screen through updateView, which
 * reads only from ApLogic. Leaving through back or the back button clears ApLogic and cancels the
 * timer.
 */
package com.mx.elvovel;

import android.content.Intent;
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
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.view.ApPowerView;
import com.mx.elvovel.view.MenuView;
import com.mx.elvovel.view.UpdateDeviceNickView;
import com.mx.elvovel.widget.SeekArc2;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceApActivity extends BaseActivity{
	private MenuView menuView;
	private ImageView uvImg;
	private ImageView flzImg;
	/**
	 * Set on every progress change while power is on, so a release only sends a speed when the
	 * last change came from the user.
	 */
	private boolean isFromUser=false;
	private TextView seekValue;
	private ImageView powerImg;
	private ImageView heatImg;
	private TextView apHeating;
	private SeekArc2 mSeekArc;
	private UpdateDeviceNickView updateNickView;
	private ApPowerView powerView;
	private ImageView dm_logo_img;
	private TextView textValue1;
	private TextView textValue2;
	private TextView textValue3;
	private TextView textValue4;
	private TextView textDesc1;
	private TextView textDesc2;
	private TextView textDesc3;
	private TextView textDesc4;
	private TextView apUpdateTime;
	/**
	 * Assigned in updateView; this class never reads it.
	 */
	private int dur=0;
	private Timer timer;
	private boolean isRefreshing;
	private Thread thread;
	private ImageView apImg3;
	/**
	 * Fan speed picked on the arc, always its progress plus 10, sent when the touch ends.
	 */
	private int curIndex;
	@Override
	public void init() {
		// Runs before setContentView because initComp, through updateNick, reads the device that
		// initData stores in ApLogic.
		initData();
		setContentView(R.layout.ap_main_layout);
		initComp();
	}

	@Override
	public void baseHandleMessage(Message msg) {
		// Negative codes come from this screen (-1000 from the poll timer); the positive codes
		// handled here each close the progress dialog first.
		switch(msg.what){
		case -1002:
			powerView.updateView();
			powerView.mRightIn();
			break;
		case -1001:
			updateNickView.initView();
			updateNickView.mRightIn();
			break;
		case -1000:
			MRequestUtil.reqApStatus(this);
			break;
		case 1020:
			dismissProgress();
			powerView.updateView();
			break;
		case 1025:
			dismissProgress();
			updateNickView.mRightOut();
			updateNickView.updateNick();
			updateNick();
			break;
		case 1057:
			dismissProgress();
			// A null result means success, so the device list is requested again; anything else
			// shows the failure toast.
			if(msg.obj==null){
				showProgressDialog(null);
				MRequestUtil.reqDeviceList(this);
			}else{
				showMToast(getString(R.string.shanchushibai));
			}
			break;
		case 1500:
			dismissProgress();
			updateView();
			break;
		case 1501:
			dismissProgress();
			updateView();
			break;
		case 1502:
			dismissProgress();
			updateView();
			break;
		case 1503:
			dismissProgress();
			updateView();
			break;
		}
	}

	/**
	 * Reads the device from the "deviceInfo" extra and calls getProductModel() on it without a
	 * null check, so the launching intent must carry that extra.
	 */
	private void initData() {
		DeviceInfo info =(DeviceInfo) this.getIntent().getSerializableExtra("deviceInfo");
		if(!StringUtil.isStringEmpty(info.getProductModel())){
			try{
				// Models "260v2", "460v2" and "102v2" set the ApLogic flag that turns the third
				// button into the sleep switch (see updateView and onClick). An empty model leaves
				// the flag unchanged here.
				if("260v2".equals(info.getProductModel()) 
					|| "460v2".equals(info.getProductModel())
					|| "102v2".equals(info.getProductModel())){
					ApLogic.getIns().setAp260_(true);
				}else{
					ApLogic.getIns().setAp260_(false);
				}
			}catch(Exception e){
				
			}
		}
		// A non-empty "nick" extra replaces the device's own nickname before it is shared.
		if(!StringUtil.isStringEmpty(getIntent().getStringExtra("nick"))){
			info.setNickName(this.getIntent().getStringExtra("nick"));
		}
		ApLogic.getIns().setDevice(info);
		// When isXuNi() is true, the screen sends no requests and starts no timer; the status
		// comes from DataHandle.getXuNiDeviceStatus() instead.
		if(!info.isXuNi()){
			MRequestUtil.reqApStatus(this);
			MRequestUtil.reqApStatus3280(this);
			refreshStatus();
		}else{
			ApLogic.getIns().setStatus(DataHandle.getXuNiDeviceStatus());
		}
	}

	private void initComp() {
		updateNick();
		this.findViewById(R.id.back_id).setOnClickListener(this);
		
		seekValue = (TextView)findViewById(R.id.m_c_text);
		apHeating=(TextView) findViewById(R.id.ap_c_text_4);
		seekValue.setOnClickListener(this);
		powerImg = (ImageView)findViewById(R.id.m_power_img);
		heatImg=(ImageView) findViewById(R.id.ap_heat_img);
		powerImg.setOnClickListener(this);
		
		apImg3=(ImageView) findViewById(R.id.m_new_img_3);
		
		
		textValue1=(TextView) findViewById(R.id.m_new_value_1);
		textValue2=(TextView) findViewById(R.id.m_new_value_2);
		textValue3=(TextView) findViewById(R.id.m_new_value_3);
		textValue4=(TextView) findViewById(R.id.m_new_value_4);
		
		textDesc1=(TextView) findViewById(R.id.m_new_desc_1);
		textDesc2=(TextView) findViewById(R.id.m_new_desc_2);
		textDesc3=(TextView) findViewById(R.id.m_new_desc_3);
		textDesc4=(TextView) findViewById(R.id.m_new_desc_4);
		
		uvImg = (ImageView)findViewById(R.id.m_b_img_2);
		flzImg= (ImageView)findViewById(R.id.m_b_img_3);
		uvImg.setOnClickListener(this);
		flzImg.setOnClickListener(this);
		this.findViewById(R.id.m_b_img_1).setOnClickListener(this);
		this.findViewById(R.id.m_b_img_4).setOnClickListener(this);
		apUpdateTime=(TextView) findViewById(R.id.m_text_time);
		
		dm_logo_img=(ImageView) findViewById(R.id.dm_logo_img);
		mSeekArc = (SeekArc2)findViewById(R.id.seekArc);
		initSeekbar(mSeekArc);
		mSeekArc.setOnSeekArcChangeListener(new SeekArc2.OnSeekArcChangeListener() {	
			@Override
			public void onStopTrackingTouch(SeekArc2 seekArc) {
				// With no status or power not 1, the arc snaps back to 0 and no request is sent.
				if(ApLogic.getIns().getStatus()==null || ApLogic.getIns().getStatus().getPower()!=1){
					 mSeekArc.setProgress(0);
					 return;
				}				
				if(isFromUser){
					showProgressDialog(null);
					MRequestUtil.reqApFengSu(curIndex, DeviceApActivity.this);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekArc2 seekArc) {
			}
			
			@Override
			public void onProgressChanged(SeekArc2 seekArc, int progress,
					boolean fromUser) {
				if(ApLogic.getIns().getStatus()==null || ApLogic.getIns().getStatus().getPower()!=1){
					 return;
				}				
				isFromUser=fromUser;
				if(fromUser){
					// wind speed range starts at 10
					curIndex=progress+10;
					seekValue.setText(curIndex+"");
				}
			}
		});
		menuView = (MenuView)findViewById(R.id.menu_view_id);
		updateNickView = (UpdateDeviceNickView)findViewById(R.id.update_nick_view_id);
		powerView = (ApPowerView)findViewById(R.id.ap_power_view_id);
		initView();
		this.findViewById(R.id.xf_electricity_img).setOnClickListener(this);
	}

	public void updateView() {
		showTime();
		// Without both a status and a device, only the arc is disabled; the placeholders from
		// initView stay on screen.
		if(ApLogic.getIns().getStatus()!=null && ApLogic.getIns().getDevice()!=null){
			dur=5;
			ApStatusInfo info = ApLogic.getIns().getStatus();
			if(info.getHeating()==1){
				apHeating.setVisibility(View.VISIBLE);
			}else{
				apHeating.setVisibility(View.INVISIBLE);
			}
			// The arc is enabled only when power is exactly 1.
			if(info.getPower()==1){
				powerImg.setImageResource(R.drawable.home_b_icon_5_light);
				mSeekArc.setNoUsed(false);
			}else{
				powerImg.setImageResource(R.drawable.home_b_icon_5_dark);
				mSeekArc.setNoUsed(true);
			}
			if(info.getUv()==1){
				uvImg.setImageResource(R.drawable.home_b_icon_2_dark);
			}else{
				uvImg.setImageResource(R.drawable.home_b_icon_2_light);
			}
			
			// On the sleep-flag models, the third button shows the sleep state from getXfSleep();
			// otherwise it shows the state from getFlz().
			if(ApLogic.getIns().isAp260_()){
				if(info.getXfSleep()==1){
					flzImg.setImageResource(R.drawable.ap_icon_sleep_2);
				}else{
					flzImg.setImageResource(R.drawable.ap_icon_sleep_1);
				}
			}else{
				if(info.getFlz()==1){
					flzImg.setImageResource(R.drawable.home_b_icon_3_dark);
				}else{
					flzImg.setImageResource(R.drawable.home_b_icon_3_light);
				}
			}
			
			
			updateFeng(info,seekValue,mSeekArc);
			// 32767 marks a missing sensor value
			if(info.getTemp()==32767){
				textValue4.setText("0");
			}else{
				textValue4.setText(info.getTemp()+"");
			}
			
			if(info.getShiDu()==32767){
				textValue3.setText("0");
			}else{
				textValue3.setText(info.getShiDu()+"");
			}
			
			if(info.getPm25()==32767){
				textValue1.setText("0");
			}else{
				textValue1.setText(info.getPm25()+"");
			}
			
			if(info.getCo2()==32767){
				textValue2.setText("0");
			}else{
				textValue2.setText(info.getCo2()+"");
			}
			
			// Runs on the raw values, so a 32767 reading shown as "0" is still rated here as the
			// third (worst) band.
			updateDesc(info,textDesc1,textDesc2,textDesc3,textDesc4);
			
			
			String sn = ApLogic.getIns().getDevice().getSn();
			// The length check has to come before substring(4,6), which would throw on a shorter
			// serial. When characters 4–5 are "XF", the logo replaces the humidity column.
			if(StringUtil.isStringEmpty(sn) || sn.length()<6 || !"XF".equals(sn.substring(4,6))){
				dm_logo_img.setVisibility(View.INVISIBLE);
				textValue3.setVisibility(View.VISIBLE);
				textDesc3.setVisibility(View.VISIBLE);
				apImg3.setVisibility(View.VISIBLE);
			}else{
				dm_logo_img.setVisibility(View.VISIBLE);
				textValue3.setVisibility(View.INVISIBLE);
				textDesc3.setVisibility(View.INVISIBLE);
				apImg3.setVisibility(View.INVISIBLE);
			}
			
		}else{
			mSeekArc.setNoUsed(true);
		}
	}


	
	/**
	 * Rates each reading into one of three bands, using inclusive bounds, and prefixes the band
	 * text with the reading's name. For example, a temperature of 25 gets m_desc_temp_1, 21 gets
	 * m_desc_temp_2 and 35 gets m_desc_temp_3. CO2 uses ≤600 and ≤1000, and PM2.5 uses ≤30 and
	 * ≤75.
	 */
	private void updateDesc(ApStatusInfo info,TextView t1,TextView t2,TextView t3,TextView t4){
		if(info.getTemp()>=22 && info.getTemp()<=28){
			t4.setText(getResources().getString(R.string.wendu)+getString(R.string.m_desc_temp_1));
		}else if(info.getTemp()>=20 && info.getTemp()<=30){
			t4.setText(getResources().getString(R.string.wendu)+getString(R.string.m_desc_temp_2));
		}else{
			t4.setText(getResources().getString(R.string.wendu)+getString(R.string.m_desc_temp_3));
		}
		
		if(info.getShiDu()>=50 && info.getShiDu()<=70){
			t3.setText(getResources().getString(R.string.shidu)+getString(R.string.m_desc_temp_1));
		}else if(info.getShiDu()>=45 && info.getShiDu()<=80){
			t3.setText(getResources().getString(R.string.shidu)+getString(R.string.m_desc_temp_2));
		}else{
			t3.setText(getResources().getString(R.string.shidu)+getString(R.string.m_desc_temp_3));
		}
		
		if(info.getCo2()<=600){
			t2.setText(getResources().getString(R.string.co2)+getString(R.string.m_desc_temp_1));
		}else if(info.getCo2()<=1000){
			t2.setText(getResources().getString(R.string.co2)+getString(R.string.m_desc_temp_2));
		}else{
			t2.setText(getResources().getString(R.string.co2)+getString(R.string.m_desc_temp_3));
		}
		
		if(info.getPm25()<=30){
			t1.setText(getResources().getString(R.string.pm25)+getString(R.string.m_desc_temp_1));
		}else if(info.getPm25()<=75){
			t1.setText(getResources().getString(R.string.pm25)+getString(R.string.m_desc_temp_2));
		}else{
			t1.setText(getResources().getString(R.string.pm25)+getString(R.string.m_desc_temp_3));
		}
		
	}
	
	private void updateError(ApStatusInfo info, TextView text) {
		if((info.getDeviceError() & 0x04)!=0){
			text.setText(R.string.m_error_tip_1);
		}else if((info.getUseError() & 0x100)!=0){
			text.setText(R.string.m_error_tip_2);
		}else if((info.getUseError() & 0x200)!=0){
			text.setText(R.string.m_error_tip_3);
		}else{
			text.setText("");
		}
	}

	/**
	 * Speeds from 10 to 50 map onto arc progress 0 to 40, which undoes the +10 in
	 * onProgressChanged. A speed of 25 gives progress 15 and the text "25". A speed of 60 is
	 * clamped to progress 40 and "50", and a speed of 0 or less gives progress 0 and "10".
	 */
	private void updateFeng(ApStatusInfo info, TextView text, SeekArc2 seek) {
		// When power is 0, the arc and the label show the minimum whatever speed is stored.
		if(info.getPower()==0){
			seek.setProgress(0);
			
			text.setText("10");
			return;
		}
		text.setText(info.getSpeed()+"");
		if(info.getSpeed()<=0){
			seek.setProgress(0);
			text.setText("10");
		}else if(info.getSpeed()>=50){
			seek.setProgress(40);
			text.setText("50");
		}else{
			seek.setProgress(info.getSpeed()-10);
			text.setText(info.getSpeed()+"");
		}
	}
	

	private void initSeekbar(SeekArc2 mSeekArc) {
		// Sets up a 264-degree arc, drawn clockwise, that only reacts to touches on the arc itself
		// (touch inside is off).
		mSeekArc.setArcRotation(180);
		mSeekArc.setStartAngle(46);
		mSeekArc.setSweepAngle(264);
		mSeekArc.setArcWidth(30);
		mSeekArc.setProgressWidth((int)getResources().getDimension(R.dimen.home_circle_seek_w));
		mSeekArc.setRoundedEdges(true);
		mSeekArc.setTouchInSide(false);
		mSeekArc.setClockwise(true);
		mSeekArc.invalidate();
	}
	@Override
	public void clearData() {
		// The refresh ends with the screen however it is destroyed, not only on the back paths.
		isRefreshing=false;
		distoryTimer();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_id:
			// Does the same teardown as the final branch of onBackPressed, but puts no result
			// extras.
			if(AirMadeLogic2.isFromAirMade()){
				BindLogic.getIns().setExitBind(true);
			}
			ApLogic.detroy();
			isRefreshing=false;
			distoryTimer();
			finish();
			this.actZoomOut();
			break;
		case R.id.xf_electricity_img:
			Intent intent =new Intent();
			intent.setClass(this, ElectricityActivity.class);
			intent.putExtra("deviceInfo", ApLogic.getIns().getDevice());
			startActivity(intent);
			this.actZoomIn();
			break;
		case R.id.m_power_img:
			showProgressDialog(null);
			// The power request is sent without checking the online state or the current power.
			MRequestUtil.reqApPower(0,this);
			break;
		case R.id.m_b_img_1:
			if(ApLogic.getIns().getDevice()!=null)
				menuView.showMenu();
			break;
		
		case R.id.m_b_img_2:	
			// The online check is skipped when no device is set or when the protocol is
			// "dm_1.0.0"; the power-on check below always applies.
			if(ApLogic.getIns().getDevice()!=null && !"dm_1.0.0".equals(ApLogic.getIns().getDevice().getProtocol())){
				if(!ApLogic.getIns().getDevice().isOnline()){
					 showMToast(getString(R.string.offline_tip));
					 return;
				}
			}
			if(ApLogic.getIns().getStatus()==null || ApLogic.getIns().getStatus().getPower()==0){
				showMToast(getString(R.string.dianyuanweidakai));
				return;
			}
			showProgressDialog(null);
			MRequestUtil.reqApUv(0,this);
			break;
		case R.id.m_b_img_3:
			if(ApLogic.getIns().getDevice()!=null  && !"dm_1.0.0".equals(ApLogic.getIns().getDevice().getProtocol())){
				if(!ApLogic.getIns().getDevice().isOnline()){
					 showMToast(getString(R.string.offline_tip));
					 return;
				}
			}
			if(ApLogic.getIns().getStatus()==null || ApLogic.getIns().getStatus().getPower()==0){
				showMToast(getString(R.string.dianyuanweidakai));
				return;
			}
			if(ApLogic.getIns().isAp260_()){
				showProgressDialog(null);
				MRequestUtil.reqXfSleep(this);
			}else{
				showProgressDialog(null);
				MRequestUtil.reqApFlz(0,this);
			}
			break;
		default:
			break;
		}
	}
	
	
	
	/**
	 * The first poll fires 2 s after start and then every 10 s, on the Timer's own thread. It
	 * therefore only sends a message and does not touch any view.
	 */
	private void refreshStatus(){
		isRefreshing=true;
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if(isRefreshing){
					sendHandlerMessage(-1000,null);
				}
			}
		}, 2000, 10*1000);
	}

	/**
	 * Nulling the field makes later calls do nothing, since clearData and both back paths may all
	 * reach it.
	 */
	private void distoryTimer(){
		if(timer!=null){
			timer.cancel();
			timer=null;
			Log.i("XX", "Time is destory");
		}
	}
	
	
	private void showTime(){
		// The status time is in seconds. Multiplying by 1000L keeps the millisecond result in long
		// arithmetic.
		long time =ApLogic.getIns().getStatusUpdateTime()*1000L;
		long cTime = System.currentTimeMillis();
		// A time of 0 means no update has been recorded, so the label is left blank.
		if(time==0){
			apUpdateTime.setText("");
		}else if(cTime-time>2*60*60*1000){
			apUpdateTime.setText(getString(R.string.zaomengzhe)+"  "+String.format(getString(R.string.fabu),StringUtil.getTimeStrByLong(time)));
		}else if(cTime-time>60*60*1000){
			apUpdateTime.setText(getString(R.string.zaomengzhe)+"  "+getString(R.string.ml_text_tip_3));
		}else if(cTime-time>5*60*1000){
			apUpdateTime.setText(getString(R.string.zaomengzhe)+"  "+getString(R.string.ml_text_tip_2));
		}else if(cTime-time>2*60*1000){
			apUpdateTime.setText(getString(R.string.zaomengzhe)+"  "+getString(R.string.ml_text_tip_1));
		}else{
			apUpdateTime.setText(getString(R.string.zaomengzhe)+"  "+getString(R.string.ml_text_tip_0));
		}
	}

	@Override
	public void onBackPressed() {
		// Open overlays close one per back press, in the order power panel, nickname panel, menu,
		// before the screen itself is left.
		if(powerView.getVisibility()==View.VISIBLE){
			powerView.mRightOut();
		}else if(updateNickView.getVisibility()==View.VISIBLE){
			updateNickView.mRightOut();
		}else if(menuView.getVisibility()==View.VISIBLE){
			menuView.setVisibility(View.GONE);
		}else{
			if(AirMadeLogic2.isFromAirMade()){
				BindLogic.getIns().setExitBind(true);
			}
			// Returns the device id, product id, power (0 when there is no status) and nickname to
			// the caller with result code 0. This has to happen before ApLogic.detroy(), which
			// comes next.
			if(ApLogic.getIns().getDevice()!=null){
				this.getIntent().putExtra("dId", ApLogic.getIns().getDevice().getDeviceId());
				this.getIntent().putExtra("pId", ApLogic.getIns().getDevice().getProductId());
				if(ApLogic.getIns().getStatus()==null){
					this.getIntent().putExtra("power",0);
				}else{
					this.getIntent().putExtra("power",ApLogic.getIns().getStatus().getPower());
				}
				this.getIntent().putExtra("nick", ApLogic.getIns().getDevice().getNickName());
				DeviceApActivity.this.setResult(0, this.getIntent());
			}
			ApLogic.detroy();
			isRefreshing=false;
			distoryTimer();
			finish();
			this.actZoomOut();
		}
		
	}

	public void updateNick() {
		TextView title =(TextView)findViewById(R.id.title);
    	// Uses the nickname for the title, falling back to productNameCn and then to the serial.
    	// It needs the device already set in ApLogic.
    	if(!StringUtil.isStringEmpty(
    			ApLogic.getIns().getDevice().getNickName())){
    		title.setText(ApLogic.getIns().getDevice().getNickName());
    	}else if(!StringUtil.isStringEmpty(
    			ApLogic.getIns().getDevice().getProductNameCn())){
    		title.setText(ApLogic.getIns().getDevice().getProductNameCn());
    	}else{
    		title.setText(ApLogic.getIns().getDevice().getSn());
    	}
	}
	
	private void initView(){
		// Placeholders shown until the first status reaches updateView.
		textValue1.setText("--");
		textValue2.setText("--");
		textValue3.setText("--");
		textValue4.setText("--");
		textDesc1.setText(R.string.pm25);
		textDesc2.setText(R.string.co2);
		textDesc4.setText(R.string.wendu);
		textDesc3.setText(R.string.shidu);
		seekValue.setText(10+"");
	}
	
}
