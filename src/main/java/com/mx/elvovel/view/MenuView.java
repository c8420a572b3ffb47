/*
 * Inflates menu_layout into itself and routes taps; the host must be a BaseActivity, since the
 * constructor casts its context, and each item becomes a handler message or an activity start on
 * that host.
 */
package com.mx.elvovel.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.mx.elvovel.BaseActivity;
import com.mx.elvovel.ControlTimerActivity;
import com.mx.elvovel.R;

/**
 * Menu overlay of the device screens (DeviceApActivity, DeviceXfActivity). Every item hides the
 * menu first. Rename and members are opened by the host through messages -1001 and -1002; the
 * timer item starts ControlTimerActivity for the device held in ApLogic.
 */
public class MenuView extends RelativeLayout implements View.OnClickListener {

	private BaseActivity act;

	public MenuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		act = (BaseActivity) context;
		LayoutInflater.from(context).inflate(R.layout.menu_layout, this);
		// The root listens too, so a tap outside the three items only hides the menu through the
		// default case.
		findViewById(R.id.menu_root_id).setOnClickListener(this);
		findViewById(R.id.menu_1).setOnClickListener(this);
		findViewById(R.id.menu_2).setOnClickListener(this);
		findViewById(R.id.menu_3).setOnClickListener(this);
	}

	public void showMenu() {
		setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Hidden before acting, so the menu is already gone when the host handles the message or
		// the new screen opens.
		setVisibility(View.GONE);
		switch (v.getId()) {
		case R.id.menu_1:// 改名
			act.sendHandlerMessage(-1001, null);
			break;
		case R.id.menu_2:// 权限
			act.sendHandlerMessage(-1002, null);
			break;
		case R.id.menu_3:// 定时开关
			act.startActivity(new Intent(act, ControlTimerActivity.class));
			act.actZoomIn();
			break;
		default:
			break;
		}
	}
}
