/*
 * Lets the user name a newly activated device, either by typing or by tapping one of nine
 * suggestion labels. A label can be prefixed with the account nickname. Both the send button and
 * back send the edit text as the device's nickname through MRequestUtil.reqDeviceNickName, using
 * ConnectManager's product and device ids, and then show a progress dialog. Text longer than 20
 * characters is refused with a toast before anything is sent.
 */
package com.mx.elvovel.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.elvovel.NetConnectActivity;
import com.mx.elvovel.R;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.ConnectManager;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.LayoutUtil;
import com.mx.elvovel.util.StringUtil;

public class NwReNameView extends RelativeLayout implements View.OnClickListener {

	private NetConnectActivity context;

	/**
	 * Worked out once at construction: the nickname plus the R.string.de suffix, or empty when
	 * there is no nickname.
	 */
	private String namePre = "";

	private EditText r8Edit1;

	/**
	 * The context must be a NetConnectActivity or the cast fails.
	 */
	public NwReNameView(Context context) {
		super(context);
		this.context = (NetConnectActivity) context;
		LayoutInflater.from(context).inflate(R.layout.nw_rename_layout, this);
		setBackgroundResource(R.drawable.login_bg);
		initData();
		initComp();
	}

	private void initData() {
		if(!StringUtil.isStringEmpty(ConfigApp.getNickName())){
			namePre = ConfigApp.getNickName() + context.getString(R.string.de);
		}
	}

	private void initComp() {
		findViewById(R.id.back_id).setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText(R.string.jihuochenggong);
		findViewById(R.id.rn_btn2).setOnClickListener(this);
		TextView tip = (TextView)findViewById(R.id.rn_text1);
		if(ConnectManager.getIns().isModel3162()){
			tip.setText(context.getString(R.string.config_step_6));
		}else{
			tip.setText(context.getString(R.string.config_step_6));
		}

		r8Edit1 = (EditText) findViewById(R.id.rn_edit);
		// The 20 passed here is the same limit that the back and send branches check before
		// sending.
		LayoutUtil.setInputFilter(r8Edit1, 20);
		findViewById(R.id.rn_btn2).setOnClickListener(this);
		findViewById(R.id.rn_rlayout2_text1).setOnClickListener(this);
		findViewById(R.id.rn_rlayout2_text2).setOnClickListener(this);
		findViewById(R.id.rn_rlayout2_text3).setOnClickListener(this);
		findViewById(R.id.rn_rlayout2_text4).setOnClickListener(this);
		findViewById(R.id.rn_rlayout2_text5).setOnClickListener(this);
		findViewById(R.id.rn_rlayout2_text6).setOnClickListener(this);
		findViewById(R.id.rn_rlayout2_text7).setOnClickListener(this);
		findViewById(R.id.rn_rlayout2_text8).setOnClickListener(this);
		findViewById(R.id.rn_rlayout2_text9).setOnClickListener(this);
		
		// A tap on the view's own background, outside any child that takes clicks, hides the
		// keyboard.
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutUtil.hideSoftInputBoard(context, r8Edit1);
			}
		});
	}

	public void updateView() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_id:
			// Too-long text gets a toast instead of the request. Empty text passes and goes on to
			// doBack.
			if(!StringUtil.isStringEmpty(r8Edit1.getText().toString())
					&& r8Edit1.getText().toString().length() > 20){
				context.showMToast(context.getString(R.string.nick_len_error));
			}else{
				doBack();
			}
			break;
		case R.id.rn_rlayout2_text1:
		case R.id.rn_rlayout2_text2:
		case R.id.rn_rlayout2_text3:
		case R.id.rn_rlayout2_text4:
		case R.id.rn_rlayout2_text5:
		case R.id.rn_rlayout2_text6:
		case R.id.rn_rlayout2_text7:
		case R.id.rn_rlayout2_text8:
		case R.id.rn_rlayout2_text9:
			// The prefix is used only for a nickname of 1 to 6 characters. For a 3-character
			// nickname the field becomes nickname, suffix, label; a 7-character nickname gives the
			// label alone.
			if(!StringUtil.isStringEmpty(ConfigApp.getNickName())
					&& ConfigApp.getNickName().length() <= 6){
				r8Edit1.setText(namePre + ((TextView) v).getText().toString());
			}else{
				r8Edit1.setText(((TextView) v).getText().toString());
			}
			// Moves the cursor to the end of the inserted text.
			r8Edit1.setSelection(r8Edit1.getText().toString().length());
			break;
		case R.id.rn_btn2:
			if(!StringUtil.isStringEmpty(r8Edit1.getText().toString()) 
					&& r8Edit1.getText().toString().length() > 20){
				context.showMToast(context.getString(R.string.nick_len_error));
			}else{
				// Device and product ids are copied into MainLogic only when ConnectManager has a
				// device id. The request is sent either way.
				if(!StringUtil.isStringEmpty(ConnectManager.getIns().getDeviceId())){
					MainLogic.getIns().setDeviceId(ConnectManager.getIns().getDeviceId());
					MainLogic.getIns().setProductId(ConnectManager.getIns().getProductId());
				}
				MRequestUtil.reqDeviceNickName(ConnectManager.getIns().getProductId(), ConnectManager.getIns().getDeviceId(), r8Edit1.getText().toString(), context);
				context.showProgressDialog(null);
			}
			
			break;
		default:
			break;
		}
	}

	/**
	 * Sends the current text even when it is empty. The length check is done by the back branch of
	 * onClick, so other callers skip it. Always returns false.
	 */
	public boolean doBack() {
		if(!StringUtil.isStringEmpty(ConnectManager.getIns().getDeviceId())){
			MainLogic.getIns().setDeviceId(ConnectManager.getIns().getDeviceId());
			MainLogic.getIns().setProductId(ConnectManager.getIns().getProductId());
		}
		MRequestUtil.reqDeviceNickName(ConnectManager.getIns().getProductId(), ConnectManager.getIns().getDeviceId(), r8Edit1.getText().toString(), context);
		context.showProgressDialog(null);
		return false;
	}

	public void detrory() {
	}
}
