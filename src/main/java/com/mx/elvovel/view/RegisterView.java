/*
 * Runs a three-step phone sign-up inside one layout: check that the number is free, confirm it,
 * verify an SMS code, then set a nickname and password and register. Only one of regLayout1,
 * regLayout2 and regLayout3 is shown at a time, and onClick, smsCodeNext and doBack move between
 * them. Network replies come back through the hosting BaseActivity, which calls showNext, setKey,
 * smsCodeNext and updateView. A background countdown thread shares isRunning and count with the UI
 * and reports each tick through context.sendHandlerMessage.
 */
package com.mx.elvovel.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.elvovel.BaseActivity;
import com.mx.elvovel.R;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.network.MRequest;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.DeviceUtil;
import com.mx.elvovel.util.Encryption;
import com.mx.elvovel.util.LayoutUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.widget.CountrySelector;

import org.json.JSONObject;

public class RegisterView extends BaseRelativeLayout {
	private TextView leftText, rightText;
	private Button next1;
	private RelativeLayout regLayout1, regLayout2, regLayout3, regLayoutx;
	private EditText editPhone, editCode, editPwd, editPwd2, editNick;
	private BaseActivity context;
	private TextView regLayout2Text1_1, regLayout2Text2, regRxText1,
			textCountry, textCountryCode;
	/**
	 * key is whatever setKey last stored and goes with the entered code to reqSmsCodeOk;
	 * countryCode is the dialling prefix sent with the phone number.
	 */
	private String key, countryCode;
	private boolean isRunning;
	/**
	 * Starting position passed to CountrySelector, updated to the last pick so the selector
	 * reopens there.
	 */
	private int country_code_index = 3;
	/**
	 * Seconds left before the SMS code can be requested again.
	 */
	private int count = 60;
	/** The countdown last started; a new start ends it, so only one counts down. */
	private Thread timer;

	public RegisterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The cast requires the view to be inflated by a BaseActivity, whose dialog, toast and
		// handler methods every step uses.
		this.context = (BaseActivity) context;
		LayoutInflater.from(context).inflate(R.layout.register_layout, this);
		initComp();
	}

	private void initComp() {
		leftText = (TextView) findViewById(R.id.reg_back_id);
		rightText = (TextView) findViewById(R.id.reg_ok_id);
		leftText.setOnClickListener(this);
		rightText.setOnClickListener(this);
		regLayout1 = (RelativeLayout) findViewById(R.id.reg_rlayout1);
		editPhone = (EditText) findViewById(R.id.reg_rlayout1_edit1);
		next1 = (Button) findViewById(R.id.reg_rlayout1_btn1);
		textCountry = (TextView) findViewById(R.id.reg_rlayout1_text2);
		textCountryCode = (TextView) findViewById(R.id.reg_rlayout1_text4);
		next1.setOnClickListener(this);
		findViewById(R.id.reg_rlayout1_r1).setOnClickListener(this);
		editPhone.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (StringUtil.isStringEmpty(s.toString())) {
					next1.setBackgroundResource(R.drawable.add_btn_hui);
				} else {
					next1.setBackgroundResource(R.drawable.login_btn_bg);
				}
			}
		});
		regLayout2 = (RelativeLayout) findViewById(R.id.reg_rlayout2);
		regLayout2Text1_1 = (TextView) findViewById(R.id.reg_rlayout2_text1_1);
		regLayout2Text2 = (TextView) findViewById(R.id.reg_rlayout2_text2);
		editCode = (EditText) findViewById(R.id.reg_rlayout2_edit1);
		regLayout2.setOnClickListener(this);
		regLayout2Text2.setOnClickListener(this);
		findViewById(R.id.reg_rlayout2_btn1).setOnClickListener(this);
		regLayout3 = (RelativeLayout) findViewById(R.id.reg_rlayout3);
		editNick = (EditText) findViewById(R.id.reg_rlayout3_edit1);
		editPwd = (EditText) findViewById(R.id.reg_rlayout3_edit2);
		editPwd2 = (EditText) findViewById(R.id.reg_rlayout3_edit3);
		regLayout3.setOnClickListener(this);
		findViewById(R.id.reg_rlayout3_btn1).setOnClickListener(this);
		regLayoutx = (RelativeLayout) findViewById(R.id.reg_rlayout_x);
		regRxText1 = (TextView) findViewById(R.id.reg_rx_text_1);
		regLayoutx.setOnClickListener(this);
		findViewById(R.id.reg_rx_text_2).setOnClickListener(this);
		findViewById(R.id.reg_rx_text_3).setOnClickListener(this);
	}

	/**
	 * Returns to step one with all fields cleared and the default prefix, but leaves the country
	 * labels and country_code_index as they were.
	 */
	public void resetView() {
		regLayout1.setVisibility(VISIBLE);
		regLayout2.setVisibility(GONE);
		regLayout3.setVisibility(GONE);
		leftText.setText(R.string.fanhui);
		rightText.setVisibility(INVISIBLE);
		editPhone.setText("");
		editCode.setText("");
		editNick.setText("");
		editPwd.setText("");
		editPwd2.setText("");
		regLayout2Text2.setText(getResources().getString(
				R.string.dianjihuoqu));
		countryCode = "86";
	}

	/**
	 * Stores the phone number and the plain password just entered into ConfigApp.
	 */
	public void saveInfo() {
		ConfigApp.setTelephone(editPhone.getText().toString());
		ConfigApp.setPassword(editPwd.getText().toString());
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reg_back_id:
			doBack();
			break;
		case R.id.reg_ok_id:
			mRightOut();
			break;
		case R.id.reg_rlayout1_r1:
			showSecletCountry();
			break;
		case R.id.reg_rlayout1_btn1:
			reqCheckTelephone();
			break;
		case R.id.reg_rlayout2_text2:
			// Ignores taps on the resend text while a countdown is still running.
			if (!isRunning) {
				context.showProgressDialog(null);
				MRequestUtil.reqSmsCode(context, editPhone.getText().toString(), countryCode);
				myRun();
			}
			break;
		case R.id.reg_rlayout2_btn1:
			if (!StringUtil.isStringEmpty(editCode.getText().toString())) {
				context.showProgressDialog(null);
				MRequestUtil.reqSmsCodeOk(context, editCode.getText().toString(), key);
			}
			break;
		case R.id.reg_rlayout3_btn1:
			LayoutUtil.hideSoftInputBoard(context, regLayout3);
			reqRegister();
			break;
		case R.id.reg_rx_text_2:
			regLayoutx.setVisibility(GONE);
			break;
		// Confirming the number on the overlay moves straight to step two and sends the first SMS
		// code request without a second tap.
		case R.id.reg_rx_text_3:
			leftText.setText(R.string.shangyibu);
			rightText.setVisibility(VISIBLE);
			regLayout1.setVisibility(GONE);
			regLayoutx.setVisibility(GONE);
			regLayout2.setVisibility(VISIBLE);
			regLayout2Text1_1.setText(editPhone.getText().toString());
			context.showProgressDialog(null);
			MRequestUtil.reqSmsCode(context, editPhone.getText().toString(), countryCode);
			myRun();
			break;
		}
	}

	/**
	 * Step two to step three; the back label changes so that doBack now closes the whole view.
	 */
	public void smsCodeNext() {
		LayoutUtil.hideSoftInputBoard(context, regLayout2);
		regLayout3.setVisibility(VISIBLE);
		regLayout2.setVisibility(GONE);
		leftText.setText(R.string.quxiao);
		rightText.setVisibility(GONE);
	}

	/**
	 * Goes back one step and returns true only when none of the three step layouts is visible,
	 * leaving the caller to handle back itself. The overlay regLayoutx is not checked.
	 */
	public boolean doBack() {
		boolean ret = false;
		if (regLayout3.getVisibility() == VISIBLE) {
			LayoutUtil.hideSoftInputBoard(context, regLayout3);
			mRightOut(200);
		} else if (regLayout2.getVisibility() == VISIBLE) {
			LayoutUtil.hideSoftInputBoard(context, regLayout2);
			// Clearing isRunning ends the countdown loop at its next check, and the resend text
			// goes back to its idle label straight away.
			isRunning = false;
			count = 60;
			regLayout2Text2.setText(getResources().getString(
					R.string.dianjihuoqu));
			regLayout1.setVisibility(VISIBLE);
			regLayout2.setVisibility(GONE);
			rightText.setVisibility(INVISIBLE);
			leftText.setText(R.string.fanhui);
		} else if (regLayout1.getVisibility() == VISIBLE) {
			LayoutUtil.hideSoftInputBoard(context, regLayout1);
			mRightOut();
		} else {
			ret = true;
		}
		return ret;
	}

	/**
	 * what uses the same values the countdown thread sends: 1 shows the seconds left in count, and
	 * 2 restores the idle label.
	 */
	public void updateView(int what) {
		if (what == 1) {
			regLayout2Text2.setText(String.format(getResources().getString(
					R.string.reg_hint_3), count));
		} else if (what == 2) {
			regLayout2Text2.setText(getResources().getString(
					R.string.dianjihuoqu));
		}
	}

	public void setCountryCode(String country, String code) {
		textCountry.setText(country);
		textCountryCode.setText(code);
		countryCode = code;
	}

	private void reqRegister() {
		String phone = editPhone.getText().toString();
		String pass = editPwd.getText().toString();
		String nick = editNick.getText().toString();
		// Checks run in order and the first failure shows a toast and stops; for example, a
		// five-character password with a nickname fails the six-character minimum before the two
		// password fields are compared.
		if (StringUtil.isStringEmpty(nick)) {
			context.showMToast(context.getString(R.string.reg_error_tip_1));
		} else if (StringUtil.isStringEmpty(pass)) {
			context.showMToast(context.getString(R.string.login_error_tip_2));
		} else if (pass.length() < 6) {
			context.showMToast(context.getString(R.string.login_error_tip_4));
		} else if (!pass.equals(editPwd2.getText().toString())) {
			context.showMToast(context.getString(R.string.reg_error_tip_2));
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("telephone", phone);
				// Only the hashed password is sent, and auth_key hashes the phone, that same
				// hashed password, the app name and a fixed suffix joined in that order.
				json.put("password_md5", Encryption.MD5(pass, 16));
				json.put("app_name", "dm_app");
				json.put("nickname", nick);
				json.put(
						"auth_key",
						Encryption.MD5(
								phone + Encryption.MD5(pass, 16) + "dm_app"
										+ "YOUR_AUTH_KEY_SALT", 16));
			} catch (Exception e) {
				e.printStackTrace();
			}
			context.showProgressDialog(null);
			MRequest.getInstance().doPostJson(
					"http://api.service.example:8081/APIServer/v1/user/account?", json.toString(),
					1001, context,ConfigApp.getAppKey());
		}
	}

	/**
	 * Each tap or confirm restarts the count at 60. Interrupting the previous thread makes its
	 * sleep throw, and the empty catch lets that thread end. The loop ticks once a second: the
	 * first 59 ticks send 1 with count going from 59 down to 1, and the 60th sends 2, stops the
	 * loop and sets count back to 60.
	 */
	private void myRun() {
		isRunning = true;
		count = 60;
		if (timer != null) {
			timer.interrupt();
		}
		timer = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (isRunning) {
						Thread.sleep(1000);
						count--;
						if (count == 0) {
							context.sendHandlerMessage(101, 2);
							isRunning = false;
							count = 60;
						} else {
							context.sendHandlerMessage(101, 1);
						}
					}
				} catch (Exception e) {
				}
			}
		});
		timer.start();
	}

	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * An empty number does nothing. A number shorter than 11 characters shows a toast, and with no
	 * network message 3 goes to the activity. Only otherwise does the existence check go out, with
	 * the number placed in the path.
	 */
	private void reqCheckTelephone() {
		String phone = editPhone.getText().toString();
		if (!StringUtil.isStringEmpty(phone)) {
			if (phone.length() < 11) {
				context.showMToast(context.getString(R.string.login_error_tip_3));
			} else if (!DeviceUtil.isNetworkConnected()) {
				context.sendHandlerMessage(3, null);
			} else {
				context.showProgressDialog(null);
				MRequest.getInstance().doPostJson(
						"http://api.service.example:8081/APIServer/v1/user/account/exist/" + phone, "",
						1014, context,ConfigApp.getAppKey());
			}
		}
	}

	/**
	 * Shows the confirmation overlay with the prefix and number joined, such as "+86" and
	 * "13812345678" shown as "+8613812345678".
	 */
	public void showNext() {
		LayoutUtil.hideSoftInputBoard(context, editPhone);
		regLayoutx.setVisibility(VISIBLE);
		regRxText1.setText("+" + countryCode + editPhone.getText().toString());
	}

	private void showSecletCountry() {
		new CountrySelector(context, country_code_index, textCountry,
				new CountrySelector.MCallBack() {

					@Override
					public void select(String content, String code, int index) {
						country_code_index = index;
						textCountry.setText(content);
						textCountryCode.setText(code);
						countryCode = code;
					}
				});
	}
}
