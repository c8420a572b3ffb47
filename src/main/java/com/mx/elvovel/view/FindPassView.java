/*
 * Provides a password-reset form where the user picks a country, types a phone number, asks for an
 * SMS code, then enters that code and a new password twice. Every clickable child reports to the
 * one onClick, which hides the keyboard, leaves, opens the country picker, requests a code or
 * submits the reset. A code request starts a background countdown that reports through the hosting
 * BaseActivity, and updateView renders each tick on the label. key becomes part of the reset path,
 * so setKey has to supply it first.
 */
package com.mx.elvovel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.elvovel.BaseActivity;
import com.mx.elvovel.R;
import com.mx.elvovel.network.MRequest;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.Encryption;
import com.mx.elvovel.util.LayoutUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.widget.CountrySelector;

public class FindPassView extends BaseRelativeLayout {

	private TextView textCountry;
	private TextView textCountryCode;
	private EditText editPhone;
	private EditText editCode;
	private EditText editPass1;
	private EditText editPass2;
	private TextView text4;
	private BaseActivity context;
	/**
	 * Last index reported by the country picker callback; it is handed to every new
	 * CountrySelector and starts at 3.
	 */
	private int country_code_index = 3;
	
	private String key;
	
	/**
	 * 当前选择的国家码
	 */
	private String countryCode;
	/**
	 * 60秒计时器
	 */
	private int count = 60;
	/**
	 * 是否正在倒计时
	 */
	private boolean isRunning;

	public FindPassView(Context context) {
		super(context);
	}
	
	/**
	 * Only this constructor inflates find_pass and binds the children, and it casts the context,
	 * so the view has to live inside a BaseActivity.
	 */
	public FindPassView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = (BaseActivity) context;
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.find_pass, this);
		initComp();
	}

	private void initComp() {
		textCountry = (TextView) findViewById(R.id.fp_rlayout2_text2);
		textCountryCode = (TextView) findViewById(R.id.fp_rlayout2_text3);
		editPhone = (EditText) findViewById(R.id.fp_rlayout2_edit1);
		editCode = (EditText) findViewById(R.id.fp_rlayout2_edit2);
		editPass1 = (EditText) findViewById(R.id.fp_rlayout2_edit3);
		editPass2 = (EditText) findViewById(R.id.fp_rlayout2_edit4);
		text4 = (TextView) findViewById(R.id.fp_rlayout2_text4);
		text4.setOnClickListener(this);
		findViewById(R.id.fp_root).setOnClickListener(this);
		findViewById(R.id.fp_ok_id).setOnClickListener(this);
		findViewById(R.id.fp_back_id).setOnClickListener(this);
		findViewById(R.id.fp_rlayout2_text4).setOnClickListener(this);
		findViewById(R.id.fp_rlayout2_btn1).setOnClickListener(this);
		findViewById(R.id.fp_rlayout2_r1).setOnClickListener(this);
	}
	
	/**
	 * Resets countryCode to 86 and empties key but leaves the country labels unchanged, so they
	 * can disagree with countryCode until the next choice.
	 */
	public void initView() {
		editPhone.setText("");
		editCode.setText("");
		editPass1.setText("");
		editPass2.setText("");
		countryCode = "86";
		key = "";
	}
	
	/**
	 * Type 1 formats the current count into reg_hint_3, type 2 restores the dianjihuoqu text, and
	 * any other value leaves the label as it is.
	 */
	public void updateView(int type){
		if(type == 1){
			text4.setText(String.format(getResources().getString(R.string.reg_hint_3),count));
		}else if(type == 2){
			text4.setText(getResources().getString(R.string.dianjihuoqu));
		}
	}
	
	/**
	 * con must contain a space, because only the text before the first one is shown, e.g. "Chile
	 * 56" shows "Chile"; without a space substring throws. Unlike the picker callback, this adds a
	 * leading plus to the code label.
	 */
	public void setCountryCode(String con, String code){
		textCountry.setText(con.substring(0,con.indexOf(" ")));
		textCountryCode.setText("+"+code);
		this.countryCode = code;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.fp_root:
			LayoutUtil.hideSoftInputBoard(context, this);
			break;
		case R.id.fp_back_id:
			LayoutUtil.hideSoftInputBoard(context, this);
			mRightOut();
			break;
		case R.id.fp_ok_id:
			reqFindPass();
			break;
		case R.id.fp_rlayout2_r1:
			showSecletCountry();
			break;
		case R.id.fp_rlayout2_text4:
			// Taps during a countdown are ignored, so at most one code request starts per
			// 60-second window; myRun follows reqSmsCode without checking any result.
			if (!isRunning) {
				if (StringUtil.isStringEmpty(editPhone.getText().toString())) {
					context.showMToast(context.getString(R.string.reg_hint_1));
				} else {
					if (editPhone.getText().toString().length() < 11) {
						context.showMToast(context.getString(R.string.login_error_tip_3));
						return;
					}

					context.showProgressDialog(null);
					MRequestUtil.reqSmsCode(context, editPhone.getText().toString(), countryCode);

					myRun();
				}
			}
			break;
		case R.id.fp_rlayout2_btn1:
			reqFindPass();
			break;
		default:
			break;
		}
	}

	/**
	 * Toasts only the first failing check; the phone needs at least 11 characters, the password at
	 * least 6, and both password fields must match exactly before anything is sent.
	 */
	private void reqFindPass() {
		if (StringUtil.isStringEmpty(editPhone.getText().toString())) {
			context.showMToast(context.getString(R.string.reg_hint_1));
		}else if (editPhone.getText().toString().length() < 11) {
			context.showMToast(context.getString(R.string.login_error_tip_3));
		} else if (StringUtil.isStringEmpty(editCode.getText().toString())) {
			context.showMToast(context.getString(R.string.reg_hint_2));
		} else if (StringUtil.isStringEmpty(editPass1.getText().toString())) {
			context.showMToast(context.getString(R.string.reg_hint_5));
		} else if (editPass1.getText().toString().length() < 6) {
			context.showMToast(context.getString(R.string.login_error_tip_4));
		} else if (StringUtil.isStringEmpty(editPass2.getText().toString())) {
			context.showMToast(context.getString(R.string.reg_hint_6));
		} else if (!editPass1.getText().toString().equals(editPass2.getText().toString())) {
			context.showMToast(context.getString(R.string.reg_error_tip_2));
		} else {
			LayoutUtil.hideSoftInputBoard(context, FindPassView.this);
			
			// After the base path come key, the SMS code, the phone and the Encryption.MD5 result
			// of the first password with argument 16, each after a slash; the body is empty.
			StringBuffer sb = new StringBuffer();
			sb.append("http://api.vendor.example:8081/APIServer/v1/");
			sb.append("user/");
			sb.append(key);
			sb.append("/");
			sb.append(editCode.getText().toString());
			sb.append("/");
			sb.append(editPhone.getText().toString());
			sb.append("/");
			sb.append(Encryption.MD5(editPass1.getText().toString(), 16));
			
			context.showProgressDialog(null);
			MRequest.getInstance().doPut(sb.toString(), "", 1010, context);
		}
	}
	
	/**
	 * 启动60秒倒计时，每秒通知界面刷新
	 */
	private void myRun() {
		// isRunning is set before the thread starts, so a second tap is refused at once; count
		// restarts at 60 on every run.
		isRunning = true;
		count = 60;
		final Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (isRunning) {
						// Starting from 60, the first 59 ticks post 102 with 1 and the sixtieth
						// posts 102 with 2, the same values updateView accepts; then the loop ends
						// and count returns to 60.
						Thread.sleep(1* 1000);
						count -= 1;
						if (count == 0) {
							context.sendHandlerMessage(102, 2);
							isRunning = false;
							count = 60;
						} else {
							context.sendHandlerMessage(102, 1);
						}
					}
				} catch (Exception e) {
				}
			}
		});
		t.start();
	}
	
	public void setKey(String key){
		this.key = key;
	}
	
	/**
	 * Each call builds a new CountrySelector anchored on textCountry; the callback stores the
	 * index and shows name and code exactly as given.
	 */
	private void showSecletCountry(){
		// 初始化国家选择器
		new CountrySelector(context, country_code_index, textCountry, new CountrySelector.MCallBack() {

			@Override
			public void select(String con, String code, int index) {
				country_code_index = index;
				textCountry.setText(con);
				textCountryCode.setText(code);
				countryCode = code;
			}
		});
	}
}
