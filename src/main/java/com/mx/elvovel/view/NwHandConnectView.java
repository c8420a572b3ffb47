/*
 * Drives the manual network setup screen, which has two panels. The first panel shows the phone's
 * current SSID, and its button posts TYPE_2012 with code 6; updateView uses that code to slide the
 * first panel out and the second in. In the second panel the connect button sets connecting and
 * starts a one-second countdown thread. It then switches the view to its connecting look and hands
 * the stored SSID, the typed password and the mark to ConnectManager.easyLink. The thread posts
 * code 2 on each tick and code 3 at zero, and code 3 restores the idle look and calls destroy to
 * reset the countdown and ConnectManager's state.
 */
package com.mx.elvovel.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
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
import com.mx.elvovel.util.DeviceUtil;
import com.mx.elvovel.util.LayoutUtil;
import com.mx.elvovel.util.LogUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.widget.MToastUtils2;

/**
 * 网络配置
 */
public class NwHandConnectView extends RelativeLayout implements View.OnClickListener{
	/**
	 * The manual configuration screen. It sends the current SSID and a typed password through
	 * easyLink and counts down COUNT_SECONDS seconds.
	 */
	private NetConnectActivity context;
	private BaseRelativeLayout hcRlayout1;
	private BaseRelativeLayout hcRlayout2;
	private RelativeLayout hc_r2_rlayout1;
	private Button pwdBtn;
	private Button connectBtn;
	/** 倒计时  */
	private int count=COUNT_SECONDS;
	/**
	 * The connect tap and destroy both reset count to this value.
	 */
	private static final int COUNT_SECONDS=36;
	private EditText pwdEdit;
	private MToastUtils2 mToastUtils;
	private TextView title;
	private TextView hcR1Text3;
	private TextView hcR2Text2;
	private TextView hcR2Text3;
	private ImageView hcR2Img2;
	private ImageView hcR2Img3;
	/**是否正在EasyLink配置*/
	private boolean connecting=false;
	/** The countdown loop last started; a new start ends it, so only one loop counts down. */
	private Thread runThread;
	
	public NwHandConnectView(Context context) {
		super(context);
		// The cast means this view can only be built from a NetConnectActivity.
		this.context = (NetConnectActivity) context;
		LayoutInflater.from(context).inflate(R.layout.nw_hand_layout, this);
		setBackgroundResource(R.drawable.login_bg);
		initData();
		initComp();
	}
	
	private void initData(){
	}
	
	private void initComp() {
		findViewById(R.id.back_id).setOnClickListener(this);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.jieruwangluo);
		hcRlayout1=(BaseRelativeLayout) findViewById(R.id.hc_rlayout_1);
		hcR1Text3=(TextView) findViewById(R.id.hc_r1_text3);
		hcRlayout1.setOnClickListener(this);
		
		findViewById(R.id.hc_r1_btn2).setOnClickListener(this);
		hcRlayout2=(BaseRelativeLayout) findViewById(R.id.hc_rlayout_2);
		hc_r2_rlayout1=(RelativeLayout) findViewById(R.id.hc_r2_rlayout1);
		hcR2Text2=(TextView) findViewById(R.id.hc_r2_text2);
		hcR2Text3=(TextView) findViewById(R.id.hc_r2_text3);
		pwdEdit=(EditText) findViewById(R.id.hc_r2_edit);
		connectBtn=(Button) findViewById(R.id.hc_r2_btn1);
		pwdBtn=(Button) findViewById(R.id.hc_r2_btn2);
		hcR2Img2=(ImageView) findViewById(R.id.hc_r2_img2);
		hcR2Img3=(ImageView) findViewById(R.id.hc_r2_img3);
		hcRlayout2.setOnClickListener(this);
		connectBtn.setOnClickListener(this);
		pwdBtn.setOnClickListener(this);
		findViewById(R.id.hc_r2_edit_view).setOnClickListener(this);
		
		mToastUtils = new MToastUtils2(context);
		
		pwdBtn.setText(R.string.pwd_dian);
		// Starts in visible-text mode, matching the pwd_dian label set just above.
		pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
		saveSsid();
	}
	
	public void initView(){
		title.setText(R.string.jieruwangluo);
		hcRlayout1.setVisibility(View.VISIBLE);
		hcRlayout2.setVisibility(View.GONE);
		// The prompt wraps the SSID stored in ConnectManager between two resource strings:
		// qingshuru, then the SSID, then demima.
		hcR2Text2.setText(new StringBuilder().append(getResources().getString(R.string.qingshuru)).
				append(ConnectManager.getIns().getSsid()).append(getResources().getString(R.string.demima)).toString());
		hcR2Img3.setImageResource(R.drawable.add_wifi_img_3);
		connectBtn.setBackgroundResource(R.drawable.add_btn_lan);
		connectBtn.setTextColor(Color.parseColor("#ffffff"));
		pwdEdit.setCursorVisible(false);
		findViewById(R.id.hc_r2_edit_view).setVisibility(View.GONE);
		saveSsid();
	}
	
	public void saveSsid(){
		// Shows the SSID the phone reports now, which may differ from the SSID stored in
		// ConnectManager.
		hcR1Text3.setText(DeviceUtil.getSsid(getContext()));
	}
	
	
	@SuppressLint("DefaultLocale") 
	public void updateView(int type){
		if (type==1) {
			title.setText(R.string.shebeishouquan);
			connectBtn.setText(String.format(getResources().getString(R.string.lianjiezhong_), count));
			connectBtn.setBackgroundResource(R.drawable.add_ac_btn_img);
			hcR1Text3.setVisibility(View.VISIBLE);
			hcR2Text3.setText(R.string.connect_tip_1);
			hc_r2_rlayout1.setBackgroundResource(R.drawable.add_edit_bg_2);
			hcR2Img3.setImageResource(R.drawable.add_wifi_img_3);
			connectBtn.setBackgroundResource(R.drawable.add_btn_hui_2_);
			connectBtn.setTextColor(Color.parseColor("#808080"));
			pwdEdit.setCursorVisible(false);
			findViewById(R.id.hc_r2_edit_view).setVisibility(View.VISIBLE);
			// Type 1 is the connecting look: a grey button, a hidden cursor, the cover view over
			// the edit field shown, and the scanning animation started.
			moving();
		} else if (type==2) {
			connectBtn.setText(String.format(getResources().getString(R.string.lianjiezhong_), count));
			// count runs 35, 34 and so on, so a mark query goes out at 33, 30 and on down to 0
			// while the mark is not yet active.
			if(count%3==0 && !ConnectManager.getIns().isMarkActive()){
				MRequestUtil.reqMarkQuery(context, ConnectManager.getIns().getMark());
			}
		} else if (type==3) {
			connectBtn.setText(getResources().getString(R.string.lianjie));
			connectBtn.setBackgroundResource(R.drawable.add_btn_lan);
			connectBtn.setTextColor(Color.parseColor("#ffffff"));
			hc_r2_rlayout1.setBackgroundResource(R.drawable.add_edit_bg_1);
			pwdEdit.setCursorVisible(true);
			findViewById(R.id.hc_r2_edit_view).setVisibility(View.GONE);
			hcR1Text3.setVisibility(View.INVISIBLE);
			hcR2Img3.setImageResource(R.drawable.add_wifi_img_4);
			// After the idle look is restored, destroy stops the countdown and resets
			// ConnectManager.
			destroy();
		} else if (type==4) {
			/*连接服务器出错的情况下*/
			handleErrorCode(hcR2Text3);
		} else if (type==5) {
			destroy();
		} else if (type==6) {
			hcRlayout1.mLeftOut(450);
			hcRlayout2.mRightIn(400);
		}
	}
	
	/**
	 * 更新wifi界面 wifi按钮（可用和不可用）的颜色区分
	 */
	public void updateByWifi() {
		// The button looks enabled only when there is a connection and the SSID has no "DM_". No
		// Wi-Fi check is made here, unlike in the SSID update below.
		if (DeviceUtil.isNetworkConnected() && !DeviceUtil.getSsid(context).contains("DM_")) {
			connectBtn.setBackgroundResource(R.drawable.add_btn_lan);
			connectBtn.setTextColor(Color.parseColor("#ffffff"));
		} else {
			connectBtn.setBackgroundResource(R.drawable.add_btn_hui);
			connectBtn.setTextColor(Color.parseColor("#808080"));
		}
		// Fills in the stored SSID only when none is set, so an SSID already in ConnectManager is
		// kept.
		if(StringUtil.isStringEmpty(ConnectManager.getIns().getSsid()) && DeviceUtil.isNetworkConnected() 
				&& DeviceUtil.isWifi() && !DeviceUtil.getSsid(context).contains("DM_")){
			ConnectManager.getIns().setSsid(DeviceUtil.getSsid(context));
		}
		saveSsid();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_id:// 返回
			doBack();
			break;
		case R.id.hc_r1_btn2:
			context.sendHandlerMessage(NetConnectActivity.TYPE_2012, 6);
			break;
		case R.id.hc_r2_btn1:
			if (connecting) {
				mToastUtils.toast(new StringBuilder().append(count).toString());
			} else {
				// connecting is set before the thread starts so that its loop does not exit at
				// once. The thread sleeps a full second before its first decrement.
				connecting = true;
				myRun();
				count = COUNT_SECONDS;
				updateView(1);
				ConnectManager.getIns().easyLink(ConnectManager.getIns().getSsid(), pwdEdit.getText().toString(),
						ConnectManager.getIns().getMark(), context);
			}
			
			break;
		case R.id.hc_r2_btn2:
			// The current label decides the mode. When it reads "abc", the text becomes visible
			// and the label switches to pwd_dian; any other label hides the text and switches to
			// pwd_abc.
			if ("abc".equals(pwdBtn.getText().toString())) {
				pwdBtn.setText(R.string.pwd_dian);
				pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			} else {
				pwdBtn.setText(R.string.pwd_abc);
				pwdEdit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			// Puts the cursor after the last character again once the input type has changed.
			pwdEdit.setSelection(pwdEdit.getText().toString().length());
			break;
		case R.id.hc_rlayout_2:
			LayoutUtil.hideSoftInputBoard(context, pwdEdit);
			break;
		default:
			break;
		}
	}

	/**
	 * 返回
	 */
	public boolean doBack() {
		if (connecting) {
			mToastUtils.toast(new StringBuilder().append(count).toString());
		} else {
			context.sendHandlerMessage(NetConnectActivity.TYPE_2001, null);
		}
		return false;
	}
	
	/**
	 * 连接状态的时候 上面闪动的动画
	 */
	private void moving() {
		hcR2Img2.setVisibility(View.VISIBLE);
		float y1=getResources().getDimension(R.dimen.add_dev_animation_y1);
		float y2=getResources().getDimension(R.dimen.add_dev_animation_y2);
		// Moves the image vertically from y1 to y2 over 1.5 s and back. 100 repeats give 101
		// passes, about 151.5 s, unless destroy clears it first.
		Animation translateIn = new TranslateAnimation(0,0,y1,y2);
		translateIn.setDuration(1500);
		translateIn.setFillAfter(true);
		translateIn.setRepeatMode(Animation.REVERSE);
		translateIn.setRepeatCount(100);
		hcR2Img2.startAnimation(translateIn);
	}
	
	private void myRun(){
		LogUtil.d("myRun() start");
		// Interrupting the previous loop wakes it from its sleep; the exception this throws is
		// caught, and that loop ends.
		if (runThread != null) {
			runThread.interrupt();
		}
		runThread = new Thread(new Runnable() {
			public void run() {
				try{
					while (connecting) {
						Thread.sleep(1000);
						count--;
						context.sendHandlerMessage(NetConnectActivity.TYPE_2012, 2);
						// At zero the loop ends. The restore code 3 is posted only while the
						// password panel is visible; otherwise nothing more is sent.
						if (count<=0) {
							connecting=false;
							if (hcRlayout2.getVisibility()==View.VISIBLE) {
								context.sendHandlerMessage(NetConnectActivity.TYPE_2012, 3);
							}
						}
					}
				}catch (Exception e) {
				}
			}
		});
		runThread.start();
	}
	
	public void destroy(){
		// Resets this view's countdown together with ConnectManager's connecting, connection and
		// mark flags, so a later connect tap starts again from 36.
		count = COUNT_SECONDS;
		connecting = false;
		ConnectManager.getIns().setElConnecting(false);
		ConnectManager.getIns().close();
		ConnectManager.getIns().setMarkActive(false);
		hcR2Img2.clearAnimation();
	}
	
	
	
	private void handleErrorCode(TextView text){
		// Maps known response codes to messages. Any other code leaves the text unchanged.
		switch (ConnectManager.getIns().getResponseCode()) {
		case 15:
			text.setText(R.string.add_dev_code_15);
			break;
		case 30:
			text.setText(R.string.add_dev_code_30);
			break;	
		case 40:
			text.setText(R.string.add_dev_code_40);
			break;
		case 41:
			text.setText(R.string.add_dev_code_41);
			break;
		case 42:
			text.setText(R.string.add_dev_code_42);
			break;	
		case 50:
			text.setText(R.string.add_dev_code_50);
			break;
		case 51:
			text.setText(R.string.add_dev_code_51);
			break;	
		case 60:
			text.setText(R.string.add_dev_code_60);
			break;
		case 61:
			text.setText(R.string.add_dev_code_61);
			break;
		case 62:
			text.setText(R.string.add_dev_code_62);
			break;	
		default:
			break;
		}
	}
	
}
