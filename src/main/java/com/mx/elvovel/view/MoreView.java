/*
 * Shows a menu overlay of device functions in which every item first hides the overlay, then opens
 * a screen or sends a request. The alarm and volume screens are refused while MainLogic's current
 * device is offline. updateView reads that device's user role and product model at call time and
 * shows or hides item groups to match. showGrayView and hideGrayView swap the root background, and
 * showing also asks for the contacts permission.
 */
package com.mx.elvovel.view;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mx.elvovel.AlarmActivity;
import com.mx.elvovel.BaseActivity;
import com.mx.elvovel.CheckEventActivity;
import com.mx.elvovel.PowerActivity;
import com.mx.elvovel.R;
import com.mx.elvovel.SiteActivity;
import com.mx.elvovel.VolumeActivity;
import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.network.MRequestUtil;
import com.yanzhenjie.permission.AndPermission;

public class MoreView extends RelativeLayout implements View.OnClickListener{

	private BaseActivity act;
	private LinearLayout root;
	private Context context;

	public MoreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		act = (BaseActivity) context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.more_layout, this);
		initComp();
		// context is assigned after initComp, so it is still null during initComp; only
		// showGrayView reads it later.
		this.context = context;
	}

	/**
	 * Asks only on API 23 and later, where runtime permissions exist, using request code 112
	 * through the hosting BaseActivity.
	 */
	private void initPermission(final Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			AndPermission.with((BaseActivity)context)
					.requestCode(112)
					.permission(Manifest.permission.READ_CONTACTS)
					.send();
		}
	}
	
	/**
	 * root is the same view that takes the more_root click, so a tap on the overlay background
	 * outside the items hides the menu.
	 */
	private void initComp(){
		findViewById(R.id.more_root).setOnClickListener(this);
		findViewById(R.id.more_img1).setOnClickListener(this);
		findViewById(R.id.more_img2).setOnClickListener(this);

		findViewById(R.id.more_img3).setOnClickListener(this);
		findViewById(R.id.more_img4).setOnClickListener(this);
		findViewById(R.id.more_img5).setOnClickListener(this);
		findViewById(R.id.more_img6).setOnClickListener(this);

		findViewById(R.id.more_img_check).setOnClickListener(this);
		root  = (LinearLayout) findViewById(R.id.more_root);
	}
	
	@Override
	public void onClick(View v) {
		// Each item hides the overlay before anything else, so it is gone even when the offline
		// check refuses the item.
		switch (v.getId()) {
		case R.id.more_root:
			setVisibility(View.GONE);
			break;
		case R.id.more_img1://闹铃
			setVisibility(View.GONE);

			// Needs device info to be present; when it reports offline the user gets a toast and
			// no screen opens.
			if(!MainLogic.getIns().getDeviceInfo().isOnline()){
				act.showMToast(act.getString(R.string.offline_tip));
				return;
			}
			
			Intent in = new Intent(act, AlarmActivity.class);
			act.startActivity(in);
			act.actZoomIn();
			break;
		case R.id.more_img2:
			setVisibility(View.GONE);

			if(!MainLogic.getIns().getDeviceInfo().isOnline()){
				act.showMToast(act.getString(R.string.offline_tip));
				return;
			}
			
			Intent in2 = new Intent(act, VolumeActivity.class);
			act.startActivity(in2);
			act.actZoomIn();
			break;
		// Both check items open the same event screen, and like the power and site items this
		// opens whatever the online state.
		case R.id.more_img3:
		case R.id.more_img_check:
			setVisibility(View.GONE);
			Intent in3 = new Intent(act, CheckEventActivity.class);
			act.startActivity(in3);
			act.actZoomIn();
			break;
		case R.id.more_img4://能效
			setVisibility(View.GONE);
			Intent in4 = new Intent(act, PowerActivity.class);
			act.startActivity(in4);
			act.actZoomIn();
			break;
		case R.id.more_img5:
			setVisibility(View.GONE);
			
			Intent in5 = new Intent(act, SiteActivity.class);
			act.startActivity(in5);
			act.actZoomIn();
			break;
		case R.id.more_img6://删除分享子账号
			setVisibility(View.GONE);
			// The progress dialog is left open here; this view never dismisses it.
			act.showProgressDialog(null);
			MRequestUtil.reqGuestCancel(act);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 显示灰色的遮罩层
	 */
	public void showGrayView(){
		// The permission request is repeated every time the overlay is shown, before the gray
		// background is applied.
		initPermission(context);
		root.setBackgroundResource(R.drawable.more_bg);
	}
	
	/**
	 * 隐藏灰色的遮罩层
	 */
	public void hideGrayView(){
		// Resource 0 clears the background.
		root.setBackgroundResource(0);
	}
	
	/**
	 * Roles map master to 1, user to 2 and any other value, null included, to 3. Without device
	 * info type stays 0 and isV2 false, so only the timer, volume and check settings of the non-v2
	 * branch apply.
	 */
	public void updateView(){
		boolean isV2 = false;
		int type = 0;//1:主账号，2：子账号，3：分享账号
		DeviceInfo info = MainLogic.getIns().getDeviceInfo();
		if(info != null){
			if("master".equals(info.getUserRole())){
				type = 1;
			}else if("user".equals(info.getUserRole())){
				type = 2;
			}else{
				type = 3;
			}
			
			if("v2".equals(info.getProductModel()) || "v3".equals(info.getProductModel())){
				isV2 = true;
			}
		}
		
		// For v2 and v3 the first group is hidden; master sees m1, m2 and check, user only check,
		// other roles only m3. The user and other-role branches leave timer and volume as they
		// were.
		if(isV2){
			findViewById(R.id.more_layout_1).setVisibility(View.GONE);
			findViewById(R.id.more_layout_2).setVisibility(View.VISIBLE);
			//v2
			if(type == 1){//1:主账号
				findViewById(R.id.more_m_timer).setVisibility(View.GONE);
				findViewById(R.id.more_m_volume).setVisibility(View.GONE);

				findViewById(R.id.more_m1).setVisibility(View.VISIBLE);
				findViewById(R.id.more_m2).setVisibility(View.VISIBLE);
				findViewById(R.id.more_m_check).setVisibility(View.VISIBLE);
				findViewById(R.id.more_m3).setVisibility(View.GONE);
				findViewById(R.id.more_layout_2).setVisibility(View.VISIBLE);
			}else if(type == 2){//子
				findViewById(R.id.more_m1).setVisibility(View.GONE);
				findViewById(R.id.more_m2).setVisibility(View.GONE);
				findViewById(R.id.more_m_check).setVisibility(View.VISIBLE);
				findViewById(R.id.more_m3).setVisibility(View.GONE);
			}else if(type == 3){//分享
				findViewById(R.id.more_m1).setVisibility(View.GONE);
				findViewById(R.id.more_m2).setVisibility(View.GONE);
				findViewById(R.id.more_m_check).setVisibility(View.GONE);
				findViewById(R.id.more_m3).setVisibility(View.VISIBLE);
			}
		}else{
			// Items a v2/v3 device changed show again as the layout has them.
			findViewById(R.id.more_m_timer).setVisibility(View.VISIBLE);
			findViewById(R.id.more_m_volume).setVisibility(View.VISIBLE);
			findViewById(R.id.more_m_check).setVisibility(View.GONE);
			// Master shows both groups with m1 and m2, user only the first group, other roles only
			// the second group with m3.
			if(type == 1){//1:主账号
				findViewById(R.id.more_m1).setVisibility(View.VISIBLE);
				findViewById(R.id.more_m2).setVisibility(View.VISIBLE);
				findViewById(R.id.more_m3).setVisibility(View.GONE);
				findViewById(R.id.more_layout_1).setVisibility(View.VISIBLE);
				findViewById(R.id.more_layout_2).setVisibility(View.VISIBLE);
			}else if(type == 2){//子
				findViewById(R.id.more_layout_1).setVisibility(View.VISIBLE);
				findViewById(R.id.more_layout_2).setVisibility(View.GONE);
				findViewById(R.id.more_m3).setVisibility(View.GONE);
			}else if(type == 3){//分享
				findViewById(R.id.more_layout_1).setVisibility(View.GONE);
				findViewById(R.id.more_layout_2).setVisibility(View.VISIBLE);
				findViewById(R.id.more_m1).setVisibility(View.GONE);
				findViewById(R.id.more_m2).setVisibility(View.GONE);
				findViewById(R.id.more_m3).setVisibility(View.VISIBLE);
			}
			
			if(isV2){
				findViewById(R.id.more_layout_1).setVisibility(View.GONE);
				findViewById(R.id.more_m_timer).setVisibility(View.GONE);
				findViewById(R.id.more_m_volume).setVisibility(View.GONE);
				findViewById(R.id.more_m_check).setVisibility(View.VISIBLE);
			}
		}
	}
}
