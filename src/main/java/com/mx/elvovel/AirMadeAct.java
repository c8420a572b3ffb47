/*
 * Runs a screen that ties the current device to scenes and to a bound device. It lists scenes from
 * AirMadeLogic2 and lets the user pick one, switch scene control and an auto-eco flag, bind a
 * device through BindActivity or markCreate, and unbind it. Each action shows a progress dialog
 * and calls an MRequestUtil request with this activity. baseHandleMessage reacts to numbered
 * messages by dismissing the dialog, updating state held by the MainLogic and AirMadeLogic2
 * singletons and redrawing through updateView. A scene detail panel and an unbind panel slide over
 * the main page, and doBack closes them before leaving.
 */
package com.mx.elvovel;

import android.content.Intent;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.elvovel.adapter.AirModeAdapter;
import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.bean.SenceInfo;
import com.mx.elvovel.logic.AirMadeLogic2;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.DeviceUtil;
import com.mx.elvovel.util.LogUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.view.BaseLinearLayout;
import com.mx.elvovel.view.BaseRelativeLayout;
import com.mx.elvovel.widget.MyPopupMenu;
import com.mx.elvovel.widget.SwitchButton;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AirMadeAct extends BaseActivity {
	/**
	 * Modes for updateView: TYPE_1 redraws the main page from the shared singletons, TYPE_2 fills
	 * the detail panel from clickSenceInfo.
	 */
	private static final int TYPE_1 = 1;
	private static final int TYPE_2 = 2;
	private TextView title;
	private TextView backText;
	private SwitchButton sButton;
	private SwitchButton switchAutoEco;
	private TextView text3;
	private TextView text4;
	private TextView text5;
	private TextView text6;

	private TextView infoText0;
	private TextView infoText1;
	
	private ListView listView;
	private AirModeAdapter adapter;
	private LinearLayout layoutContent;
	/**
	 * Passed to the adapter once at setup; updateView refills it in place instead of replacing it.
	 */
	private List<SenceInfo> sences=new ArrayList<SenceInfo>();
	
	private BaseLinearLayout layoutInfo;
	private BaseRelativeLayout layoutUnbind;
	private TextView r3Text;
	
	/**
	 * Scene shown in the detail panel; set only by message 2000, and TYPE_2 redraws need it
	 * non-null.
	 */
	private SenceInfo clickSenceInfo;
	/**
	 * Last scene tapped in the list; message 1101 copies its id and name into the current device,
	 * or requests the device list when it is still null.
	 */
	private SenceInfo tempSenceInfo;

	@Override
	public void init() {
		// The layout must be set before initComp looks up views; initData runs first so the
		// progress dialog is up while the first requests go out.
		setContentView(R.layout.air_made);
		initData();
		initComp();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void baseHandleMessage(Message msg) {
		switch (msg.what) {
		// These cases only dismiss the dialog and redraw the main page from whatever the
		// singletons now hold.
		case 1020:
			dismissProgress();
			updateView(TYPE_1);
			break;
		case 1028:
			if(MainLogic.getIns().getDeviceInfo() != null){
				showProgressDialog(null);
				// The message object is turned into a string by concatenation and sent with the
				// current device's product and device ids.
				MRequestUtil.reqOneStep(msg.obj + "", this, MainLogic.getIns()
						.getDeviceInfo().getProductId(), MainLogic
						.getIns().getDeviceInfo().getDeviceId());
			}
			break;
		case 1035:
			dismissProgress();
			// Request code 1000 is matched in onActivityResult, which refreshes the device and
			// bind lists when BindActivity returns.
			Intent intent = new Intent(this, BindActivity.class);
			intent.putExtra("productType", "new_air");
			startActivityForResult(intent, 1000);
			actZoomIn();
			break;
		case 1037:
			dismissProgress();
			// A null or empty bind list clears the bound device and marks the current device as
			// having none; otherwise the first entry becomes the bound device.
			if(AirMadeLogic2.getIns().getBindList() == null || AirMadeLogic2.getIns().getBindList().size() == 0){
				AirMadeLogic2.getIns().setBindDeviceInfo(null);
				if(MainLogic.getIns().getDeviceInfo() != null) MainLogic.getIns().getDeviceInfo().setHasBindDev(false);
			}else{
				AirMadeLogic2.getIns().setBindDeviceInfo(AirMadeLogic2.getIns().getBindList().get(0));
				if(MainLogic.getIns().getDeviceInfo() != null) MainLogic.getIns().getDeviceInfo().setHasBindDev(true);
			}
			updateView(TYPE_1);
			
			// If the unbind panel is open, it is closed and the default title restored, since its
			// device may be gone.
			if(layoutUnbind.getVisibility() == View.VISIBLE){
				layoutUnbind.mRightOut();
				title.setText(R.string.kongqidingzhi);
			}
			break;
		case 1039:
			showProgressDialog(null);
			
			MRequestUtil.reqDevicesBind(this);
			
			break;
		case 1100:
			dismissProgress();
			updateView(TYPE_1);
			break;
		case 1101:
			dismissProgress();
			// With no scene tapped yet, the device list is reloaded; otherwise the tapped scene is
			// written into the local device so the redraw shows it without another request.
			if(tempSenceInfo == null){
				showProgressDialog(null);
				MRequestUtil.reqDeviceList(this);
			}else{
				if (MainLogic.getIns().getDeviceInfo() != null) {
					MainLogic.getIns().getDeviceInfo().setScenario_id(tempSenceInfo.getId());
					MainLogic.getIns().getDeviceInfo().setScenario_name(tempSenceInfo.getName());
				}
				updateView(TYPE_1);
			}
			break;
		case 1102:
			dismissProgress();
			updateView(TYPE_1);
			break;
		case 1106:
			dismissProgress();
			updateView(TYPE_1);
			break;
		case 1107:
			dismissProgress();
			updateView(TYPE_1);
			break;
		case 2000:
			// A null object is ignored, so updateView(TYPE_2) never runs without a scene.
			if(msg.obj != null){
				clickSenceInfo = (SenceInfo) msg.obj;
				layoutInfo.mRightIn();
				updateView(TYPE_2);
			}
			break;
		default:
			break;
		}
	}

	private void initData() {
		showProgressDialog(null);
		// Both requests run together under one progress dialog.
		MRequestUtil.reqDevicesBind(this);
		
		MRequestUtil.reqSences(this);
	}

	private void initComp() {
		title = (TextView) findViewById(R.id.am_title);
		backText = (TextView) findViewById(R.id.am_back_id);
		layoutContent = (LinearLayout) findViewById(R.id.r1_rlayout_content);
		sButton = (SwitchButton) findViewById(R.id.am_s_btn);
		text3 = (TextView) findViewById(R.id.r1_text3);
		text4 = (TextView) findViewById(R.id.r1_text4);
		text5 = (TextView) findViewById(R.id.r1_text5);
		text6 = (TextView) findViewById(R.id.r1_text6);

		layoutInfo = (BaseLinearLayout) findViewById(R.id.rlayout_id_2);
		infoText0 = (TextView) layoutInfo.findViewById(R.id.r2_text0);
		infoText1 = (TextView) layoutInfo.findViewById(R.id.r2_text1);
		
		listView = (ListView) findViewById(R.id.list_view_id);
		adapter = new AirModeAdapter(this);
		adapter.setList(sences);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(MainLogic.getIns().getDeviceInfo() == null){
					
					// With no current device, taps in the list just leave the screen.
					actZoomOut();
					
				}else{
					tempSenceInfo = sences.get(position);
					// A request goes out only when a device is bound and the tapped scene differs
					// from the current one. Example: the device's scenario id is "a"; tapping a
					// scene with id "a" does nothing, while tapping "b" at position 2 logs event
					// "style2" and sends "b" with the auto-eco switch state. A scene with an empty
					// id always passes.
					if(tempSenceInfo != null && AirMadeLogic2.getIns().getBindDeviceInfo() != null
							&& (StringUtil.isStringEmpty(tempSenceInfo.getId()) ||  !tempSenceInfo.getId().equals(MainLogic.getIns().getDeviceInfo().getScenario_id()))){
						
						Map<String, String> map = new HashMap<String, String>();
						map.put("style", "sence");
						MobclickAgent.onEventValue(getApplicationContext(), "style"+position, map, 1);
						
						showProgressDialog(null);
						MRequestUtil.reqSenceBang(AirMadeAct.this, tempSenceInfo.getId(), switchAutoEco.isChecked());
					}
				}
			}
		});
		
		layoutUnbind = (BaseRelativeLayout) findViewById(R.id.rlayout_id_3);
		r3Text = (TextView) findViewById(R.id.r3_text1);

		layoutInfo.setOnClickListener(this);
		backText.setOnClickListener(this);
		findViewById(R.id.r1_rlayout1).setOnClickListener(this);
		findViewById(R.id.r1_rlayout2).setOnClickListener(this);
		r3Text.setOnClickListener(this);
		layoutUnbind.setOnClickListener(this);

		sButton.setOnCheckedChangeListener(new SwitchButton.MOnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked, boolean changeByUser) {
				
				// Only changes made by the user send requests.
				if(changeByUser){
					if(MainLogic.getIns().getDeviceInfo() == null){
						
						actZoomOut();
						
					}else{
						if(isChecked){
							
							Map<String, String> map = new HashMap<String, String>();
							map.put("type", "xfx");
							MobclickAgent.onEventValue(getApplicationContext(), "switchautotrue", map, 1);
							
							// When switched on, the device's current scenario id is re-sent, or
							// the literal "default" if it has none; switching off sends the unbind
							// request instead.
							if(!StringUtil.isStringEmpty(MainLogic.getIns().getDeviceInfo().getScenario_id())){
								showProgressDialog(null);
								// switchAutoEco is assigned after this listener is registered, but
								// it is set by the time the user can flip this switch.
								MRequestUtil.reqSenceBang(AirMadeAct.this, MainLogic.getIns().getDeviceInfo().getScenario_id(), switchAutoEco.isChecked());
							}else{
								showProgressDialog(null);
								MRequestUtil.reqSenceBang(AirMadeAct.this, "default", switchAutoEco.isChecked());
							}
						}else{
							
							Map<String, String> map = new HashMap<String, String>();
							map.put("type", "xfx");
							MobclickAgent.onEventValue(getApplicationContext(), "switchautofalse", map, 1);
							
							showProgressDialog(null);
							MRequestUtil.reqSenceUnBang(AirMadeAct.this);
						}
					}
				}
			}
		});
		
		switchAutoEco = (SwitchButton) findViewById(R.id.am_switch_auro_eco);
		switchAutoEco.setOnCheckedChangeListener(new SwitchButton.MOnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked, boolean changeByUser) {
				if(changeByUser){
					if(MainLogic.getIns().getDeviceInfo() == null){
						
						actZoomOut();
						
					}else{
						showProgressDialog(null);
						// Re-sends the device's current scenario id with the new eco state; the
						// analytics event name then depends on that state.
						MRequestUtil.reqSenceBang(AirMadeAct.this, MainLogic.getIns().getDeviceInfo().getScenario_id(), switchAutoEco.isChecked());
						if(switchAutoEco.isChecked()){
							
							Map<String, String> map = new HashMap<String, String>();
							map.put("type", "xfx");
							MobclickAgent.onEventValue(getApplicationContext(), "switchautoyetrue", map, 1);
							
						}else{
							
							Map<String, String> map = new HashMap<String, String>();
							map.put("type", "xfx");
							MobclickAgent.onEventValue(getApplicationContext(), "switchautoyefalse", map, 1);
							
						}
						
					}
				}
			}
		});

		// Must come after switchAutoEco is assigned, because updateView enables or disables it.
		updateView(TYPE_1);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.am_back_id:
			doBack();
			break;
		case R.id.r1_rlayout2:
			// With no bound device, tapping starts binding, but only when the current device
			// exists and is online; with one bound, the title shows its nickname, else its Chinese
			// product name, else its serial, and the unbind panel slides in.
			if(AirMadeLogic2.getIns().getBindDeviceInfo() == null){
				//未绑定设备，去绑定设备
				if(MainLogic.getIns().getDeviceInfo() != null){
					if(!MainLogic.getIns().getDeviceInfo().isOnline()){
						showMToast(getString(R.string.offline_tip));
						
					}else{
						markCreate();
					}
				}
			}else{
				if(!StringUtil.isStringEmpty(AirMadeLogic2.getIns().getBindDeviceInfo().getNickName())){
					title.setText(AirMadeLogic2.getIns().getBindDeviceInfo().getNickName());
					
				}else if(!StringUtil.isStringEmpty(AirMadeLogic2.getIns().getBindDeviceInfo().getProductNameCn())){
					title.setText(AirMadeLogic2.getIns().getBindDeviceInfo().getProductNameCn());
					
				}else{
					title.setText(AirMadeLogic2.getIns().getBindDeviceInfo().getSn());
				}
				layoutUnbind.mRightIn();
			}
			break;
		case R.id.r3_text1:
			showDialogUnbind(v);
			break;
		
		
		}
	}	
	
	/**
	 * 网络数据改变更新页面
	 */
	private void updateView(int type) {
		
		// Later steps override earlier ones: layoutContent is first shown whenever a device is
		// bound, then hidden if scene control is off, then hidden again if no device is bound.
		if(type == TYPE_1){
			
			if(AirMadeLogic2.getIns().getBindDeviceInfo() == null){
				text3.setVisibility(View.VISIBLE);
				text4.setVisibility(View.INVISIBLE);
				text5.setVisibility(View.INVISIBLE);
				text6.setVisibility(View.INVISIBLE);
				((RelativeLayout)findViewById(R.id.r1_rlayout1)).setVisibility(View.INVISIBLE);;
				
				switchAutoEco.setEnabled(false);
				
			}else{
				((RelativeLayout)findViewById(R.id.r1_rlayout1)).setVisibility(View.VISIBLE);;
				
				if(AirMadeLogic2.getIns().getBindDeviceInfo().isOnline()){
					layoutContent.setVisibility(View.VISIBLE);
					
					text3.setVisibility(View.INVISIBLE);
					text4.setVisibility(View.VISIBLE);
					text5.setVisibility(View.VISIBLE);
					text6.setVisibility(View.INVISIBLE);
					
				}else{
					layoutContent.setVisibility(View.VISIBLE);
					
					text3.setVisibility(View.INVISIBLE);
					text4.setVisibility(View.VISIBLE);
					text5.setVisibility(View.INVISIBLE);
					text6.setVisibility(View.VISIBLE);
					
				}	
				
				if(!StringUtil.isStringEmpty(AirMadeLogic2.getIns().getBindDeviceInfo().getNickName())){
					text4.setText(AirMadeLogic2.getIns().getBindDeviceInfo().getNickName());
					
				}else if(!StringUtil.isStringEmpty(AirMadeLogic2.getIns().getBindDeviceInfo().getProductNameCn())){
					text4.setText(AirMadeLogic2.getIns().getBindDeviceInfo().getProductNameCn());
					
				}else{
					text4.setText(AirMadeLogic2.getIns().getBindDeviceInfo().getSn());
				}
				
				switchAutoEco.setEnabled(true);
			}
			
			DeviceInfo deviceInfo = MainLogic.getIns().getDeviceInfo();
			//开启控制
			if(deviceInfo != null && deviceInfo.isScenario_id_enable()){
				layoutContent.setVisibility(View.VISIBLE);
				
				sButton.setChecked(true, false);
				switchAutoEco.setChecked(deviceInfo.isScenario_auto_eco(), false);
			}else{
				layoutContent.setVisibility(View.INVISIBLE);
				
				sButton.setChecked(false, false);
				
			}
			if(AirMadeLogic2.getIns().getBindDeviceInfo() == null){
				layoutContent.setVisibility(View.INVISIBLE);
				
			}
			
			// A non-empty bind list always sets hasBindDev to true here; clearing it is left to
			// message 1037.
			if(AirMadeLogic2.getIns().getBindList() != null && AirMadeLogic2.getIns().getBindList().size() != 0){
				if(MainLogic.getIns().getDeviceInfo() != null) MainLogic.getIns().getDeviceInfo().setHasBindDev(true);
			}
			

			if(sences != null){
				sences.clear();
				// The list is refilled from AirMadeLogic2 before notifying, so the adapter shows
				// the newest scene list.
				sences.addAll(AirMadeLogic2.getIns().getSences());
			}
			adapter.notifyDataSetChanged();
			
			
		}else if(type == TYPE_2){
			
			// Both the title and the panel heading show the scene name; its description is parsed
			// as HTML.
			title.setText(clickSenceInfo.getName());
			
			infoText0.setText(clickSenceInfo.getName());
			
			//HTML内容转换
			infoText1.setText(Html.fromHtml(clickSenceInfo.getNewInfo()));
			
		}

	}

	@Override
	public void clearData() {
		// Hands cleanup to AirMadeLogic2.destroy(), the holder of the bind list, bound device and
		// scene list this screen reads.
		AirMadeLogic2.destroy();
	}
	
	private void doBack(){
		// Back closes the detail panel first, then the unbind panel, and only leaves the screen
		// when neither is open.
		if(layoutInfo.getVisibility() == View.VISIBLE){
			layoutInfo.mRightOut();
			title.setText(R.string.kongqidingzhi);
			
		}else if(layoutUnbind.getVisibility() == View.VISIBLE){
			layoutUnbind.mRightOut();
			title.setText(R.string.kongqidingzhi);
			
		}else{
			// Before leaving, the current device is marked as having a bound device if the bind
			// list has entries.
			if(AirMadeLogic2.getIns().getBindList() != null && AirMadeLogic2.getIns().getBindList().size() != 0){
				if(MainLogic.getIns().getDeviceInfo() != null) MainLogic.getIns().getDeviceInfo().setHasBindDev(true);
			}
			
			actZoomOut();
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {

		// Any result code triggers the refresh, so returning from BindActivity by cancel also
		// reloads both lists.
		if(requestCode == 1000){
			MRequestUtil.reqDeviceList(this);
			
			showProgressDialog(null);
			MRequestUtil.reqDevicesBind(this);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed() {
		doBack();
	}
	
	private void showDialogUnbind(View v){
		final MyPopupMenu popup = new MyPopupMenu(this, MyPopupMenu.TYPE_AM_UNBIND, v);
		popup.setOkText(getString(R.string.queding));
		popup.setTitle(getString(R.string.am_tip_13));
		popup.setContent(getString(R.string.am_tip_11));
		popup.setOkClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				popup.dismiss();
				
				// The bound device is checked again at confirm time, so no unbind request is sent
				// if it was cleared while the popup was open.
				if(AirMadeLogic2.getIns().getBindDeviceInfo() != null){
					showProgressDialog(null);
					MRequestUtil.reqUnBind(AirMadeLogic2.getIns().getBindDeviceInfo(), AirMadeAct.this);
				}
				
			}
		});
		popup.setCancelClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				popup.dismiss();
			}
		});
	}
	
	private void markCreate(){
		
		// Builds {"time_zone", "product_type":"new_air",
		// "master_device":{"product_id","device_id"}} from the current device, which the only
		// caller has already checked is non-null.
		JSONObject json = new JSONObject();
		try {
			json.put("time_zone", DeviceUtil.getCurTimeZone());
			json.put("product_type", "new_air");
			JSONObject jsonDev = new JSONObject();
			jsonDev.put("product_id", MainLogic.getIns().getDeviceInfo().getProductId());
			jsonDev.put("device_id", MainLogic.getIns().getDeviceInfo().getDeviceId());
			
			json.put("master_device", jsonDev);
		} catch (Exception e) {
			
		}
		
		LogUtil.d("markCreate() json=" + json.toString());
			
			showProgressDialog(null);
			MRequestUtil.reqMarkCreate(this, json.toString());
		
	}

}
