/*
 * Drives a three-stage wizard that finds a device while the phone is on a Wi-Fi network whose SSID
 * contains "DM_", sends it the stored SSID and the typed password, then waits for it to sync with
 * the server. Button taps set a connecting flag and a countdown and start one background loop
 * (myRun). The loop ticks once a second, advances only the first active stage in the order find,
 * sync, auth, and posts a TYPE_* code under NetConnectActivity.TYPE_2002 to the activity handler.
 * updateView applies each code on the UI side, re-issuing ConnectManager calls and requests and
 * switching panels. destroy stops the loop and clears the shared ConnectManager state, and
 * initView restores the idle screen.
 */
package com.mx.elvovel.view;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.elvovel.NetConnectActivity;
import com.mx.elvovel.R;
import com.mx.elvovel.logic.ConnectManager;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.network.MxModuleUtil;
import com.mx.elvovel.util.DeviceUtil;
import com.mx.elvovel.util.LayoutUtil;
import com.mx.elvovel.util.LogUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.widget.MToastUtils2;
import com.mx.elvovel.widget.ProgressDialogBuilder;

public class NwSoftApView extends RelativeLayout implements View.OnClickListener {

	private Button btnSyn,btnConnect,btnPwdCtl,btnNext;
	private EditText pwdEdit;
	private ImageView apR3Img3,apR3Img2;
	private RelativeLayout ap_r3_rlayout1;
	private NetConnectActivity context;
	
	private TextView r4Text2,r4Text3,apR3Text1,title,apR3Text3;
	
	/**
	 * Stage flags that the loop thread reads on each tick: running keeps the loop alive, and the
	 * three connecting flags pick which countdown advances.
	 */
	private boolean connectingFind,connectingAuth,connectingSyn,running;
	/**
	 * Remaining ticks per stage, seeded from TIME_FIND, TIME_AUTH and TIME_SYN and decremented by
	 * the loop.
	 */
	private int countFind,countAuth,countSyn;
	/** The loop last started; a new start ends it, so only one loop counts down. */
	private Thread loop;
	
	private ProgressDialogBuilder progressDialog;
	
	public NwSoftApView(Context context) {
		super(context);
		// The cast requires the view to be created with a NetConnectActivity; any other Context
		// throws ClassCastException.
		this.context = (NetConnectActivity)context;
		LayoutInflater.from(context).inflate(R.layout.nw_ap_layout, this);
		setBackgroundResource(R.drawable.login_bg);
		initComp();
	}

	private void initComp() {
		//r1
		title = (TextView)findViewById(R.id.title);
		findViewById(R.id.back_id).setOnClickListener(this);
		btnNext = (Button)findViewById(R.id.ap_r1_btn2);
		btnNext.setOnClickListener(this);
		mToastUtils = new MToastUtils2(context);
		
		//r2
		apRlayout3 = (BaseRelativeLayout)findViewById(R.id.ap_rlayout_3);
		ap_r3_rlayout1 = (RelativeLayout)findViewById(R.id.ap_r3_rlayout1);
		apR3Img3 = (ImageView)findViewById(R.id.ap_r3_img3);
		apR3Img2 = (ImageView)findViewById(R.id.ap_r3_img2);
		btnConnect = (Button)findViewById(R.id.ap_r3_btn1);
		pwdEdit = (EditText)findViewById(R.id.ap_r3_edit);
		btnPwdCtl = (Button)findViewById(R.id.ap_r3_btn2);
		apR3Text1 = (TextView)findViewById(R.id.ap_r3_text1);
		apR3Text3 = (TextView)findViewById(R.id.ap_r3_text3);
		
		apRlayout3.setOnClickListener(this);
		btnPwdCtl.setOnClickListener(this);
		btnConnect.setOnClickListener(this);
		findViewById(R.id.ap_r3_edit_view).setOnClickListener(this);
		findViewById(R.id.ap_r3_btn1).setOnClickListener(this);
		
		//r3
		apRlayout4 = (BaseRelativeLayout)findViewById(R.id.ap_rlayout_4);
		r4Text2 = (TextView)findViewById(R.id.ap_r4_text2);
		r4Text3 = (TextView)findViewById(R.id.ap_r4_text3);
		btnSyn = (Button)findViewById(R.id.ap_r4_btn1);
		btnSyn.setOnClickListener(this);
		apRlayout4.setOnClickListener(this);
	}
	
	/**
	 * Resets the screen to idle: the connect button looks enabled, the password is emptied and
	 * shown, the edit overlay is hidden, and all stage flags are cleared, which lets a running
	 * loop exit after its current sleep.
	 */
	public void initView() {
		title.setText(R.string.jieruredian);
		btnConnect.setText(getResources().getString(R.string.lianjie));
		btnConnect.setBackgroundResource(R.drawable.add_btn_lan);
		btnConnect.setTextColor(Color.parseColor("#ffffff"));
		pwdEdit.setText("");
		pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		findViewById(R.id.ap_r3_edit_view).setVisibility(View.GONE);
		ap_r3_rlayout1.setBackgroundResource(R.drawable.add_edit_bg_1);
		btnPwdCtl.setText(R.string.pwd_dian);
		pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		btnSyn.setText(R.string.tongbu);
		
		updateByWifi();
		apR3Text3.setText(R.string.connect_tip_1);
		
		connectingFind = connectingAuth = connectingSyn = running = false;
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_id:
			doBack();
			break;
		//r1
		case R.id.ap_r1_btn2://next
			// Next works only while the phone is on a "DM_" network, and a second tap during a
			// find is ignored.
			if(DeviceUtil.isNetworkConnected() && DeviceUtil.getSsid(context).contains("DM_")) {
				if(!connectingFind) {
					showProgressDialog(null);
					// With countFind = 5 there are about five one-second ticks of findDev attempts
					// before TYPE_FIND_TIMEOUT.
					countFind = TIME_FIND;
					connectingFind = running = true;
					myRun();
				}
			}else {
				context.showMToast(getResources().getString(R.string.add_tip_11));
			}
			break;
			
		//r2
		case R.id.ap_rlayout_3:
			LayoutUtil.hideSoftInputBoard(context,pwdEdit);
			break;	
		case R.id.ap_r3_edit_view:
			break;	
		case R.id.ap_r3_btn1:
			if(connectingAuth) {
				// While authorizing, a tap only shows the seconds left.
				mToastUtils.toast(countAuth+"");
			}else {
				if(DeviceUtil.isNetworkConnected() && DeviceUtil.getSsid(context).contains("DM_")) {
					// Posted through the activity handler under 2002 like the loop's own updates.
					context.sendHandlerMessage(NetConnectActivity.TYPE_2002, TYPE_AUTH_START);
					// A new loop starts only when none is running, for example when a successful
					// find has left running true.
					if(!running) {
						running = true;
						myRun();
					}
					connectingAuth = true;
					countAuth = TIME_AUTH;
					// Each later TYPE_AUTH_ING tick that has not yet reached WRITE_OK calls
					// buildConnect again.
					ConnectManager.getIns().buildConnect();
				}else {
					context.showMToast(getResources().getString(R.string.add_tip_11));
				}
			}
			break;
		case R.id.ap_r3_btn2://pwd ctrl
			// The label doubles as the toggle state: "abc" is shown while the password is masked,
			// so tapping it unmasks the password.
			if("abc".equals(btnPwdCtl.getText().toString())) {
				btnPwdCtl.setText(R.string.pwd_dian);
				pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}else {
				btnPwdCtl.setText(R.string.pwd_abc);
				pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			// Changing the input type can move the cursor, so it is put back at the end of the
			// text.
			pwdEdit.setSelection(pwdEdit.getText().toString().length());
			break;
			
		//r4
		case R.id.ap_r4_btn1:
			if(connectingSyn) {
				mToastUtils.toast(countSyn+"",context.getString(R.string.tongbuzhong));
			}else {
				// Sync needs the phone back on the SSID that ConnectManager stored, and the toast
				// names that SSID from r4Text2.
				if(!DeviceUtil.isNetworkConnected()) {
					context.showMToast(getResources().getString(R.string.add_tip_15)+r4Text2.getText().toString());
				}else if(!ConnectManager.getIns().getSsid().equals(DeviceUtil.getSsid(context))){
					context.showMToast(getResources().getString(R.string.add_tip_15)+r4Text2.getText().toString());
				}else {
					// This branch does not start the loop; it relies on the loop left running by
					// the auth stage, because a successful authorization clears only
					// connectingAuth.
					countSyn = TIME_SYN;
					connectingSyn = true;
					updateView(TYPE_SYN_START);
				}
			}
			break;
		}
	}
	
	public void updateView(int type) {
		// START greys the connect button, shows the overlay whose clicks are absorbed, and starts
		// the moving image.
		if(type == TYPE_AUTH_START) {
			btnConnect.setText(String.format(getResources().getString(R.string.lianjiezhong_), countAuth));
			ap_r3_rlayout1.setBackgroundResource(R.drawable.add_edit_bg_2);
			apR3Img3.setImageResource(R.drawable.add_wifi_img_3);
			btnConnect.setBackgroundResource(R.drawable.add_btn_hui_2_);
			btnConnect.setTextColor(Color.parseColor("#808080"));
			pwdEdit.setCursorVisible(false);
			findViewById(R.id.ap_r3_edit_view).setVisibility(View.VISIBLE);
			apR3Text1.setVisibility(View.VISIBLE);
			apR3Text1.setText(getResources().getString(R.string.qingshuru)+ConnectManager.getIns().getSsid()+getResources().getString(R.string.demima));
			moving();
			
		}else if(type == TYPE_AUTH_ING) {
			// WRITE_OK ends the auth countdown and shows the sync panel; updateConfigProgress
			// moves the code on to APPLING.
			if(ConnectManager.getIns().getConfigCode() == ConnectManager.CONFIG_CODE_WRITE_OK) {
				updateConfigProgress(apR3Text3);
				btnConnect.setText(String.format(getResources().getString(R.string.lianjiezhong_), countAuth));
				title.setText(R.string.jihuoshebei);
				apRlayout4.setVisibility(View.VISIBLE);
				apRlayout4.mRightIn(300L);
				connectingAuth = false;
			}else {
				// READ_OK writes the stored SSID and the typed password into the station config
				// bytes; every tick that is not yet WRITE_OK then calls buildConnect again.
				if(ConnectManager.getIns().getConfigCode() == ConnectManager.CONFIG_CODE_READ_OK) {
					MxModuleUtil.updateApStationConfig(ConnectManager.getIns().getApStationBytes(),ConnectManager.getIns().getSsid(),pwdEdit.getText().toString());
				}
				updateConfigProgress(apR3Text3);
				ConnectManager.getIns().buildConnect();
				btnConnect.setText(String.format(getResources().getString(R.string.lianjiezhong_), countAuth));
			}
		}else if(type == TYPE_AUTH_TIMEOUT) {
			// On timeout the password panel is restored and hidden, destroy stops the loop and
			// clears the ConnectManager state, and the buttons are refreshed for the current
			// Wi-Fi.
			ap_r3_rlayout1.setBackgroundResource(R.drawable.add_edit_bg_1);
			btnConnect.setBackgroundResource(R.drawable.add_btn_lan);
			btnConnect.setTextColor(Color.parseColor("#ffffff"));
			pwdEdit.setCursorVisible(true);
			findViewById(R.id.ap_r3_edit_view).setVisibility(View.GONE);
			apR3Text3.setVisibility(View.INVISIBLE);
			apR3Text3.setText(getResources().getString(R.string.connect_tip_2));
			apRlayout3.setVisibility(View.GONE);
			initView();
			destroy();
			updateByWifi();
			
			
		}else if(type == TYPE_SYN_START) {
			btnSyn.setBackgroundResource(R.drawable.add_btn_hui_2_);
			btnSyn.setTextColor(Color.parseColor("#808080"));
			r4Text3.setText(R.string.zhengzaitongbu);
			btnSyn.setText(String.format(getResources().getString(R.string.tongbuzhong_), countSyn));
		}else if(type == TYPE_SYN_ING) {
			btnSyn.setText(String.format(getResources().getString(R.string.tongbuzhong_), countSyn));
			// Requests go out only once the phone has left the "DM_" network. With countSyn
			// counting from 19 down to 0, the %2 test fires on 10 ticks and each %3 test on 7
			// ticks (18, 15, ..., 0).
			if(DeviceUtil.isNetworkConnected()) {
				if(!DeviceUtil.isWifi() || !DeviceUtil.getSsid(context).contains("DM_")) {
					// Without a device id, it is looked up by serial; once an id exists, a device
					// connect request is sent while the connection is ok but the config is not.
					if(StringUtil.isStringEmpty(ConnectManager.getIns().getDeviceId())) {
						if(countSyn%2 == 0){
							MRequestUtil.reqGetDeviceIdBySn(context,ConnectManager.getIns().getSn());
						}
					}else {
						if(ConnectManager.getIns().isConnectOk() && !ConnectManager.getIns().isConfigOk() && countSyn%3 == 0) {
							MRequestUtil.reqDeviceConnect(context);
						}
					}
					
					// Independently of the id, a sync request is repeated until ConnectManager
					// reports the connection as ok.
					if(!ConnectManager.getIns().isConnectOk() && countSyn%3 == 0) {
						MRequestUtil.reqSynDevice(context,ConnectManager.getIns().getSn());
					}
				}
			}
			
		}else if(type == TYPE_SYN_TIMEOUT) {
			// On sync timeout the screen returns to the first panel, everything is stopped, and
			// the idle screen is restored.
			context.showMToast(getResources().getString(R.string.add_tip_16));
			title.setText(R.string.jieruredian);
			r4Text3.setText(R.string.dengdaitongbu);
			apRlayout3.setVisibility(View.GONE);
			apRlayout4.mRightOut();
			connectingSyn = false;
			destroy();
			initView();
			
		}else if(type == TYPE_FIND_SUC) {
			// Find success hides the dialog and shows the password panel; the loop keeps running
			// with no stage flag set until auth starts.
			dismissProgress();
			connectingFind = false;
			title.setText(R.string.shebeishouquan);
			findViewById(R.id.ap_r3_edit_view).setVisibility(View.GONE);
			apRlayout3.mRightIn(400L);
			
		}else if(type == TYPE_FIND_TIMEOUT) {
			dismissProgress();
			initView();
			context.showMToast(getResources().getString(R.string.add_tip_18));
		}
	}
	
	/**
	 * Next and connect look enabled only on a "DM_" network, and the connect button and its prompt
	 * are left alone while authorizing.
	 */
	public void updateByWifi() {
		if(DeviceUtil.isNetworkConnected() && DeviceUtil.getSsid(context).contains("DM_")) {
			btnNext.setBackgroundResource(R.drawable.add_btn_lan);
			if(!connectingAuth) {
				btnConnect.setBackgroundResource(R.drawable.add_btn_lan);
				apR3Text1.setText(getResources().getString(R.string.qingshuru)+ConnectManager.getIns().getSsid()+getResources().getString(R.string.demima));
			}	
		}else {
			btnNext.setBackgroundResource(R.drawable.add_btn_hui);
			if(!connectingAuth) {
				btnConnect.setBackgroundResource(R.drawable.add_btn_hui);
				apR3Text1.setText(getResources().getString(R.string.qingshuru)+ConnectManager.getIns().getSsid()+getResources().getString(R.string.demima));
			}
		}
		
		// While no target SSID is stored and the phone is on an ordinary, non-"DM_" Wi-Fi, that
		// SSID is stored as the one later written to the device.
		if(StringUtil.isStringEmpty(ConnectManager.getIns().getSsid()) && DeviceUtil.isNetworkConnected() && DeviceUtil.isWifi() && !DeviceUtil.getSsid(context).contains("DM_")) {
			ConnectManager.getIns().setSsid(DeviceUtil.getSsid(context));
		}
		
		//r3
		r4Text2.setText(ConnectManager.getIns().getSsid());
		// The sync button looks active only when the phone is on the stored SSID and no sync is
		// running.
		if(!StringUtil.isStringEmpty(ConnectManager.getIns().getSsid()) && ConnectManager.getIns().getSsid().equals(DeviceUtil.getSsid(context))) {
			if(connectingSyn) {
				btnSyn.setBackgroundResource(R.drawable.add_btn_hui_2_);
				btnSyn.setTextColor(Color.parseColor("#808080"));
			}else {
				btnSyn.setBackgroundResource(R.drawable.add_btn_lan);
				btnSyn.setTextColor(Color.parseColor("#ffffff"));
			}
		}else {
			btnSyn.setBackgroundResource(R.drawable.add_btn_hui);
			btnSyn.setTextColor(Color.parseColor("#808080"));
		}
	}
	

	private MToastUtils2 mToastUtils;
	
	
	private BaseRelativeLayout apRlayout3;
	
	private BaseRelativeLayout apRlayout4;
	
	private void myRun() {
		
		// Interrupting the old loop makes its sleep throw, and the catch ends that loop.
		if(loop != null) {
			loop.interrupt();
		}
		loop = new Thread(new Runnable() {

			@Override
			public void run() {
				
				try {
					// Each pass sleeps first, so the first tick comes one second after start, and
					// only one stage advances per tick.
					while(running) {
						Thread.sleep(1000);
						
						if(connectingFind) {
							// findDev is retried on every tick until a device info is set.
							if(ConnectManager.getIns().getCurDeviceInfo() == null) {
								ConnectManager.getIns().findDev(context);
							}
							countFind --;
							//update view
							context.sendHandlerMessage(NetConnectActivity.TYPE_2002, NwSoftApView.TYPE_FIND_ING);
							if(countFind <= 0) {
								connectingFind = false;
								context.sendHandlerMessage(NetConnectActivity.TYPE_2002, NwSoftApView.TYPE_FIND_TIMEOUT);
							}
							
						}else if(connectingSyn) {
							countSyn--;
	 						//update view
							context.sendHandlerMessage(NetConnectActivity.TYPE_2002, NwSoftApView.TYPE_SYN_ING);
							if(countSyn <= 0) {
								connectingSyn = false;
								running = false;
								// The timeout is posted only while the sync panel is visible, but
								// running is cleared either way, so the loop ends.
								if(apRlayout4.getVisibility() == View.VISIBLE) {
									context.sendHandlerMessage(NetConnectActivity.TYPE_2002, NwSoftApView.TYPE_SYN_TIMEOUT);
								}
							}
								
						}else if(connectingAuth) {
							countAuth--;
							//update view
							context.sendHandlerMessage(NetConnectActivity.TYPE_2002, NwSoftApView.TYPE_AUTH_ING);
							if(countAuth <= 0) {
								connectingAuth = false;
								// The auth timeout is posted only while the password panel is
								// visible, and the loop keeps running.
								if(apRlayout3.getVisibility() == View.VISIBLE) {
									context.sendHandlerMessage(NetConnectActivity.TYPE_2002, NwSoftApView.TYPE_AUTH_TIMEOUT);
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		});
		loop.start();
    }
	
	/**
	 * Codes posted by the loop and handled in updateView; the values must stay distinct.
	 */
	public static final int TYPE_FIND_ING = 9;
	public static final int TYPE_FIND_TIMEOUT = 8;
	public static final int TYPE_FIND_SUC = 7;
	
	public static final int TYPE_SYN_TIMEOUT = 6;
	public static final int TYPE_SYN_ING = 5;
	public static final int TYPE_SYN_START = 4;
	
	public static final int TYPE_AUTH_TIMEOUT = 3;
	public static final int TYPE_AUTH_ING = 2;
	public static final int TYPE_AUTH_START = 1;
	
	/**
	 * Countdown lengths, counted in loop ticks of about one second.
	 */
	private static final int TIME_FIND = 5;
	private static final int TIME_AUTH = 10;
	private static final int TIME_SYN = 20;
	
    /**
     * Clearing running lets the loop exit after its current sleep, and resetting the device info
     * makes the next find call findDev again.
     */
    public void destroy() {
    	LogUtil.d("AddDvSoftApView destroy()");
		connectingFind = connectingAuth = connectingSyn = running = false;
		apR3Img2.clearAnimation();
		apR3Img2.setVisibility(View.INVISIBLE);
		ConnectManager.getIns().closeSocket();
    	ConnectManager.getIns().setConfigCode(0);
		ConnectManager.getIns().setCurDeviceInfo(null);
	}
	
	/**
	 * Moves apR3Img2 between two dimension offsets; with REVERSE and 100 repeats it plays 101
	 * passes of 1.5 s, about 151.5 s, unless destroy clears it first.
	 */
	private void moving() {
		
		apR3Img2.setVisibility(View.VISIBLE);
		
		float y1 = getResources().getDimension(R.dimen.add_dev_animation_y1);
		float y2 = getResources().getDimension(R.dimen.add_dev_animation_y2);
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, y1, y2);
		translateAnimation.setDuration(1500);
		translateAnimation.setFillAfter(true);
		translateAnimation.setRepeatMode(TranslateAnimation.REVERSE);
		translateAnimation.setRepeatCount(100);
		apR3Img2.startAnimation(translateAnimation);
	}

	/**
	 * Back is ignored during a find; during sync or auth it only shows the remaining seconds;
	 * otherwise it posts TYPE_2001. It always returns false.
	 */
	public boolean doBack() {
		if(!connectingFind) {
			if(connectingSyn) {
				mToastUtils.toast(countSyn+"",context.getString(R.string.tongbuzhong));
			}else if(connectingAuth) {
				mToastUtils.toast(countAuth+"");
			}else {
				context.sendHandlerMessage(NetConnectActivity.TYPE_2001, null);
			}
		}
		return false;
	}
	
	/**
	 * Maps the config code to a status line; seeing WRITE_OK moves the code on to APPLING, so
	 * later calls show the applying text.
	 */
	private void updateConfigProgress(TextView tv) {
		int code = ConnectManager.getIns().getConfigCode();
		if(code == ConnectManager.CONFIG_CODE_READ_OK) {
			tv.setText(R.string.ap_connect_tip_1);
		}else if(code == ConnectManager.CONFIG_CODE_WRITE_OK) {
			tv.setText(R.string.ap_connect_tip_2);
			ConnectManager.getIns().setConfigCode(ConnectManager.CONFIG_CODE_APPLING);
		}else if(code == ConnectManager.CONFIG_CODE_APPLING) {
			tv.setText(R.string.ap_connect_tip_3);
		}else if(code == ConnectManager.CONFIG_CODE_CONNECT_OK) {
			tv.setText(R.string.ap_connect_tip_4);
		}else {
			tv.setText(R.string.connect_tip_1);
		}
	}
	
	/**
	 * A dialog that is still showing is reused by updating its message; otherwise a new dialog is
	 * built that back and outside taps cannot cancel. Errors are only printed.
	 */
	public void showProgressDialog(String msg) {
		try {
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.updateMsg(msg);
			}else {
				progressDialog = new ProgressDialogBuilder(context, 0);
				progressDialog.show(context, msg);
				progressDialog.setCancelable(false);
				progressDialog.setCanceledOnTouchOutside(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void dismissProgress() {
		try {
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
