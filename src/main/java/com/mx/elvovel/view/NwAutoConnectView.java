/*
 * Drives the one-step device activation screen: it fills a device list, lets the user pick one
 * device, sends the one-step request and shows a per-second countdown. connect() starts the
 * countdown by setting connecting and count and starting a background thread. Both connect and
 * that thread post TYPE_2013 messages with codes 1, 2 and 3 to the activity, the same codes
 * updateView handles. While connecting is true, taps on back, the list and the buttons only toast
 * the seconds left. A countdown that reaches zero marks a timeout, and the next connect tap then
 * calls ConnectManager.markCreate instead of beginOneStep.
 */
package com.mx.elvovel.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.elvovel.NetConnectActivity;
import com.mx.elvovel.R;
import com.mx.elvovel.adapter.SsidAdapter;
import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.logic.ConnectManager;
import com.mx.elvovel.logic.DataHandle;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.DeviceUtil;
import com.mx.elvovel.widget.MToastUtils2;

import java.util.ArrayList;
import java.util.List;

/**
 * The one-step configuration screen. It lists devices from DataHandle.findSsid() and runs a
 * countdown of COUNT_SECONDS seconds while connecting.
 */
public class NwAutoConnectView extends RelativeLayout implements View.OnClickListener {
	/**
	 * Length of the countdown in seconds; connect() resets count to it.
	 */
	public static final int COUNT_SECONDS = 40;
	private NetConnectActivity       context;
	/**侦测ssid  剩余时间*/
	private volatile int count;
	/**
	 * 是否正在一键配置中点击返回无反应
	 */
	private volatile boolean connecting;
	
	/**一键配置是否超时*/
	private boolean isOneStepTimeout = false;
	
	/**
	 * Handed to the adapter in initComp. refresh refills this same list object and then notifies
	 * the adapter.
	 */
	private List<DeviceInfo> sList   = new ArrayList<DeviceInfo>();
	
	private TextView        acBtn1;
	private RelativeLayout   kuangLayout;
	private Button           acBtn2;
	private ListView         listView;
	private SsidAdapter      ssidAdapter;
	private MToastUtils2     mToastUtils;
	
	/**当前选择的设备*/
	private DeviceInfo       curDeviceInfo;
	
	public NwAutoConnectView(Context context) {
		super(context);
		this.context = (NetConnectActivity) context;
		// The layout must be inflated before initComp looks up its views. initData runs first so
		// the adapter is handed the list already loaded.
		LayoutInflater.from(context).inflate(R.layout.nw_auto_layout, this);
		setBackgroundResource(R.drawable.login_bg);
		initData();
		initComp();
	}
	
	private void initData(){
		// A null result leaves the current list as it is; an empty one clears it. ssidAdapter is
		// still null during construction, so the selection reset to the first device happens only
		// on refresh.
		List<DeviceInfo> l=DataHandle.findSsid();
		if(l!=null){
			if (l.size()!=0) {
				ConnectManager.getIns().setOneStepOnline(true);
				if (ssidAdapter!=null) {
					ssidAdapter.setSelectecIndex(0);
				}
			}
			sList.clear();
			sList.addAll(l);
		} 
	}
	
	private void initComp(){
		mToastUtils = new MToastUtils2(context);
		findViewById(R.id.back_id).setOnClickListener(this);
		((TextView)findViewById(R.id.title)).setText(R.string.jihuoshebei);
		acBtn1=(TextView) findViewById(R.id.ac_r1_btn1);
		acBtn2=(Button) findViewById(R.id.ac_r1_btn2);
		acBtn2.setOnClickListener(this);
		acBtn1.setOnClickListener(this);
		listView=(ListView) findViewById(R.id.ac_listview_id);
		ssidAdapter=new SsidAdapter(context);
		ssidAdapter.setList(sList);
		listView.setAdapter(ssidAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				if (connecting) {
					mToastUtils.toast(new StringBuilder().append(count).toString());
				} else{
					ssidAdapter.setSelectecIndex(position);
					ssidAdapter.notifyDataSetChanged();
				}
			}
		});
		kuangLayout=(RelativeLayout) findViewById(R.id.ac_kuang);
		findViewById(R.id.ac_kuang_text_l).setOnClickListener(this);
		findViewById(R.id.ac_kuang_text_r).setOnClickListener(this);
		kuangLayout.setOnClickListener(this);
	}
	
	public void initView(){
		kuangLayout.setVisibility(View.GONE);
	}
	
	public void updateView(int type){
		if (type==1) {
			acBtn2.setText(String.format(getResources().getString(R.string.lianjiezhong_), count));
			acBtn2.setBackgroundResource(R.drawable.add_ac_btn_img);
		} else if (type==2) {
			acBtn2.setText(String.format(getResources().getString(R.string.lianjiezhong_), count));
			//每3秒查询一次
			if (count%3==0 && !ConnectManager.getIns().isMarkActive()) {
				MRequestUtil.reqMarkQuery(context, ConnectManager.getIns().getMark());
			}
		} else if(type==3){
			resetView();
			// Stops the countdown but keeps the device list. The timeout flag makes the next
			// connect tap create a new mark.
			detrory(false);
			isOneStepTimeout = true;
		} 
	}
	
	private void resetView(){
		acBtn2.setText(getResources().getString(R.string.lianjie));
		acBtn2.setBackgroundResource(R.drawable.add_btn_lan);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_id:// 返回
			doBack();
			break;
		case R.id.ac_r1_btn2:
			// The button acts on the device the adapter marks as selected.
			curDeviceInfo=ssidAdapter.findSelectDevice();
			if (curDeviceInfo == null) {
				context.showMToast(getResources().getString(R.string.add_tip_9));
			} else if(connecting){
				mToastUtils.toast(new StringBuilder().append(count).toString());
			} else if (isOneStepTimeout){
				ConnectManager.getIns().markCreate(context);
			} else {
				beginOneStep();
			}
			break;
		case R.id.ac_r1_btn1:
			if (connecting) {
				mToastUtils.toast(new StringBuilder().append(count).toString());
			} else {
				// The dialog needs a connected Wi-Fi network whose SSID does not contain "DM_".
				// The SSID is stored in ConnectManager before the dialog appears.
				if (!DeviceUtil.isNetworkConnected() || !DeviceUtil.isWifi() ||
						DeviceUtil.getSsid(context).contains("DM_")) {
					context.showMToast(context.getString(R.string.add_tip_12));
				} else {
					ConnectManager.getIns().setSsid(DeviceUtil.getSsid(context));
					kuangLayout.setVisibility(View.VISIBLE);
				} 
			}
			break;
		case R.id.ac_kuang_text_l:
			kuangLayout.setVisibility(View.GONE);
			break;
		case R.id.ac_kuang_text_r:
			context.sendHandlerMessage(NetConnectActivity.TYPE_2014, null);
			break;
		default:
			break;
		}
	}

	public void beginOneStep() {
		if(curDeviceInfo != null){
			// Does nothing without a selected device. The countdown does not start here; it starts
			// only when connect() is called.
			context.showProgressDialog(null);
			MRequestUtil.reqOneStep(ConnectManager.getIns().getMark(), context, 
					curDeviceInfo.getProductId(), curDeviceInfo.getDeviceId());
		}
	}
	
	public void connect() {
		connecting = true;
		count      = COUNT_SECONDS;
		context.sendHandlerMessage(NetConnectActivity.TYPE_2013, 1);
		myRun();
	};
	
	/**
	 * 返回
	 */
	public boolean doBack() {
		if (connecting) {
			mToastUtils.toast(new StringBuilder().append(count).toString());
		} else {
			context.sendHandlerMessage(NetConnectActivity.TYPE_2001, null);
		}
		// Always returns false, whether or not the back request was passed on to the activity.
		return false;
	}
	
	/**
	 * Clearing connecting ends the countdown thread at its next check. The list is emptied only
	 * when deleteList is true.
	 */
	public void detrory(boolean deleteList){
		connecting = false;
		if (deleteList && sList!=null) {
			sList.clear();
		}
	}
	
	
	private void myRun() {
		new Thread(new Runnable() {
			public void run() {
				try {
					while (connecting) {
						Thread.sleep(1000);
						// Checked again after the sleep, so a stop during that second posts no
						// further tick. Any exception, including an interrupt, ends the loop
						// without a message.
						if (connecting) {
							count--;
							context.sendHandlerMessage(NetConnectActivity.TYPE_2013, 2);
							if (count <= 0) {
								connecting = false;
								context.sendHandlerMessage(NetConnectActivity.TYPE_2013, 3);
							} 
						}
					} 
				} catch (Exception e) {
				}
			}
		}).start();
	}

	public boolean isOneStepTimeout() {
		return isOneStepTimeout;
	}

	public void setOneStepTimeout(boolean isOneStepTimeout) {
		this.isOneStepTimeout = isOneStepTimeout;
	}

	public void refresh() {
		initData();
		ssidAdapter.notifyDataSetChanged();
	}


}
