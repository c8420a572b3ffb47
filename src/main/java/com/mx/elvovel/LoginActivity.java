/*
 * Login screen that checks the phone number and password, sends a signed GET to the account API
 * and, on success, stores the credentials, binds push and returns to the caller with is_exit
 * false. Saved credentials prefill the fields and trigger an automatic login on start.
 * Registration and password reset run in the RegisterView and FindPassView overlays, and their
 * network replies come back through baseHandleMessage keyed by request code. A separate button
 * sends an authorization request through IWXAPI, and back closes the screen only when neither
 * overlay is visible.
 */
package com.mx.elvovel;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;

import com.igexin.sdk.PushManager;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.network.MRequest;
import com.mx.elvovel.util.DeviceUtil;
import com.mx.elvovel.util.Encryption;
import com.mx.elvovel.util.FileUtils;
import com.mx.elvovel.util.LayoutUtil;
import com.mx.elvovel.util.LogUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.view.FindPassView;
import com.mx.elvovel.view.RegisterView;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * 登录/注册界面
 * 
 */
public class LoginActivity extends BaseActivity {
	private RegisterView registerView;
	private FindPassView findPass;
	private EditText loginEditName;
	private EditText loginEditPass;
	
	private int country_code_index = 0;

	private IWXAPI wxApi;

	@Override
	public void init() {
		try {
			// Delays inflating the layout by half a second; an interrupt is only logged and the
			// setup continues.
			Thread.sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		setContentView(R.layout.login);
		initData();
		initComp();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		DisplayMetrics dm = DeviceUtil.getDisplayMetrics(this);
		// Stores the screen size on the application object; commitPhoneInfo repeats the same step
		// later.
		AppApplication.getIns().setScreen_h(dm.heightPixels);
		AppApplication.getIns().setScreen_w(dm.widthPixels);

		FileUtils.deletePhotoFile();
	}

	/**
	 * 初始化视图组件
	 */
	private void initComp() {
		loginEditName = (EditText) findViewById(R.id.login_edit_name);
		loginEditPass = (EditText) findViewById(R.id.login_edit_pass);

		findViewById(R.id.login_btn).setOnClickListener(this);
		findViewById(R.id.login_top_right_btn).setOnClickListener(this);
		
		loginEditName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Any edit to the phone number empties the password, so a password never stays
				// paired with a different number. Prefilling the name below also fires this
				// watcher.
				loginEditPass.setText("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		if (!StringUtil.isStringEmpty(ConfigApp.getTelephone())) {
			loginEditName.setText(ConfigApp.getTelephone());
			// This has to come after the name is set, because setting the name fires the watcher
			// that empties the password.
			loginEditPass.setText(ConfigApp.getPassword());
			loginEditPass.requestFocus();
			loginEditPass.setSelection(0);
		} else {
			loginEditName.requestFocus();
			loginEditName.setSelection(0);
		}
		
		registerView = (RegisterView) findViewById(R.id.register_view_id);
		registerView.setOnClickListener(this);
		findPass = (FindPassView) findViewById(R.id.find_pass_view_id);
		findViewById(R.id.login_text_wang).setOnClickListener(this);
		findPass.setOnClickListener(this);
		
		

		findViewById(R.id.login_text_wx).setOnClickListener(this);
		// Auto-login runs only when both saved values are present, and reqLogin still applies its
		// own length checks.
		if(!StringUtil.isStringEmpty(ConfigApp.getTelephone())&&!StringUtil.isStringEmpty(ConfigApp.getPassword())){
			reqLogin();
		}

	}

	@Override
	public void baseHandleMessage(Message msg) {
		switch (msg.what) {
		case 101:
			// For 101 and 102, obj carries an integer, parsed from its string form, that updates
			// the register or find-password view.
			registerView.updateView(Integer.valueOf(msg.obj + ""));
			break;
		case 102:
			findPass.updateView(Integer.valueOf(msg.obj + ""));
			break;
		case 1000:// 登录
		{
			// For these replies, a non-null obj is an error text: it is shown and nothing else
			// happens, so success arrives as a null obj.
			if (msg.obj != null) {
				dismissProgress();
				showMToast(msg.obj + "");
				return;
			}
			
			// If the package lookup fails, the version stays empty and still goes into
			// commitPhoneInfo's URL.
			String version = "";
			try {
				PackageManager pkgMgr = getPackageManager();
				PackageInfo info = pkgMgr.getPackageInfo(getPackageName(), 0);
				version = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The telephone must be saved before commitPhoneInfo, which reads it back from
			// ConfigApp; the password is saved afterwards.
			ConfigApp.setTelephone(loginEditName.getText().toString());
			commitPhoneInfo(version);
			ConfigApp.setPassword(loginEditPass.getText().toString());
			// Binds push to ConfigApp's uid. is_exit false tells the caller that this exit
			// followed a successful login.
			PushManager.getInstance().bindAlias(this, ConfigApp.getUid());
			PushManager.getInstance().turnOnPush(this);
			getIntent().putExtra("is_exit", false);
			setResult(0, getIntent());
			actZoomOut();
		}
			break;

		case 1001:// 注册
		{
			dismissProgress();
			if (msg.obj != null) {
				showMToast(msg.obj + "");
				return;
			}
			// After saveInfo, the login fields are refilled from ConfigApp only when a telephone
			// is present, with the cursor placed at the end of the number.
			registerView.saveInfo();
			if (!StringUtil.isStringEmpty(ConfigApp.getTelephone())) {
				loginEditName.setText(ConfigApp.getTelephone());
				loginEditPass.setText(ConfigApp.getPassword());
				loginEditName.setSelection(ConfigApp.getTelephone().length());
			}
			registerView.mRightOut();
		}
			break;
		case 1009:// 获取验证码
		{
			dismissProgress();
			if (msg.obj != null) {
				showMToast(msg.obj + "");
				return;
			}
			registerView.smsCodeNext();
		}
			break;
		case 1010:// 重置密码并且获取验证码
		{
			dismissProgress();
			if (msg.obj != null) {
				showMToast(msg.obj + "");
				return;
			}
			if (findPass.getVisibility() == View.VISIBLE) {
				findPass.mRightOut();
			}
		}
			break;
		case 1008:// 获取验证码
		{
			dismissProgress();
			// Sends the key in obj to whichever overlay is open: the find-password view when it is
			// visible, otherwise the register view.
			if(findPass.getVisibility()==View.VISIBLE){
				findPass.setKey(msg.obj + "");
			}else{
				registerView.setKey(msg.obj+"");
			}
		}
			break;
		case 1014:// 获取注册验证码
		{
			dismissProgress();
			if (msg.obj != null) {
				// Any error for 1014 shows one fixed message instead of the server text.
				showMToast(getString(R.string.rsp_code_108));
				return;
			}
			registerView.showNext();
		}
			break;
		}
	}

	@Override
	public void clearData() {
		LogUtil.e("LoginActivity clearData()");
		dismissProgress();
		// The saved telephone is forgotten only when the name field was left empty.
		if(StringUtil.isStringEmpty(loginEditName.getText().toString())){
			ConfigApp.setTelephone("");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.login_top_right_btn:
			LayoutUtil.hideSoftInputBoard(this, loginEditName);
			registerView.setVisibility(View.VISIBLE);
			registerView.mRightIn();
			registerView.resetView();
			country_code_index = 3;
			break;
		case R.id.login_btn:
			reqLogin();
			break;
		case R.id.login_text_wang:
			findPass.mRightIn();
			findPass.initView();
			country_code_index = 3;
			break;

		case R.id.login_text_wx:
			reqToWx();
			break;
		}
	}

	/**
	 * alter国家Dialog
	 */
	private void showCountryDialog() {
	}

	/**
	 * 请求登录
	 */
	private void reqLogin() {
		// The checks run in order and stop at the first failure: empty number, empty password,
		// number shorter than 11 characters, password shorter than 6. For example, a 10-digit
		// number with an empty password reports the empty password.
		if (StringUtil.isStringEmpty(loginEditName.getText().toString())) {
			showMToast(getString(R.string.login_error_tip_1));
		} else if (StringUtil
				.isStringEmpty(loginEditPass.getText().toString())) {
			showMToast(getString(R.string.login_error_tip_2));
		} else if (loginEditName.getText().toString().length() < 11) {
			showMToast(getString(R.string.login_error_tip_3));
		}else if (loginEditPass.getText().toString().length() < 6) {
			showMToast(getString(R.string.login_error_tip_4));
		} else {
			String textPass = loginEditPass.getText().toString();
			// The password is sent only as its MD5 form with length argument 16. auth_key is the
			// MD5 of telephone, hashed password, app_name and the key joined without separators,
			// which ties the signature to these parameter values.
			String pass = Encryption.MD5(textPass, 16);
			StringBuffer sb = new StringBuffer();
			sb.append("telephone=");
			sb.append(loginEditName.getText().toString());
			sb.append("&password_md5=");
			sb.append(pass);
			sb.append("&app_name=");
			String app_name = "dm_app";
			sb.append(app_name);
			sb.append("&auth_key=");
			String auth_key = "YOUR_AUTH_KEY";
			sb.append(Encryption.MD5(loginEditName.getText().toString() + pass + app_name+auth_key, 16));
			String url = "http://api.server.example:8081/APIServer/v1/user/account?"+sb.toString();
			// Request code 1000 sends the reply to the login branch of baseHandleMessage. That
			// branch dismisses the progress dialog only on error, and clearData also dismisses it.
			MRequest.getInstance().doGet(url, 1000,
					this, "", false);
			showProgressDialog(R.string.zhengzaidenglu);
		}
	}

	/**
	 * 返回
	 */
	public void onBackPressed() {
		// While an overlay is open, back does nothing here. is_exit true marks a plain exit, as
		// opposed to the false set after a successful login.
		if(registerView.getVisibility()!=View.VISIBLE&&findPass.getVisibility()!=View.VISIBLE){
			getIntent().putExtra("is_exit", true);
			setResult(0, getIntent());
			actZoomOut();
		}
	}

	private void reqToWx() {
		// Creates and registers the API object on every tap, then requests the snsapi_userinfo
		// scope with the package name as state.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID", true);
		wxApi.registerApp("YOUR_WX_APP_ID");
		SendAuth.Req req = new SendAuth.Req();
		req.scope = "snsapi_userinfo";
		req.state = "com.mx.elvovel";
		wxApi.sendReq(req);
	}

	/**
	 * 上传推送消息信息
	 */
	private void commitPhoneInfo(String version) {
		String tel = ConfigApp.getTelephone();
		// Skips the upload when no telephone is saved or when ConfigApp already holds a getDaPhone
		// value for that telephone.
		if (StringUtil.isStringEmpty(tel)
				|| !StringUtil.isStringEmpty(ConfigApp.getDaPhone(tel))) {
			return;
		}

		// The path ends in messages/app/<version>/<tel>, both taken from the caller and ConfigApp.
		StringBuffer sb = new StringBuffer();
		sb.append("http://api.server.example:8081/APIServer/v1/");
		sb.append("messages/app/");
		sb.append(version);
		sb.append("/");
		sb.append(tel);
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		DisplayMetrics dm = DeviceUtil.getDisplayMetrics(this);
		AppApplication.getIns().setScreen_h(dm.heightPixels);
		AppApplication.getIns().setScreen_w(dm.widthPixels);
		JSONObject json = new JSONObject();
		// Any failure while filling the JSON is swallowed, so the body may be partial. pixel is
		// width x height, for example 1080x1920.
		try {
			json.put("imei", tm.getDeviceId());
			json.put("model", android.os.Build.MODEL);
			json.put("brand", android.os.Build.BRAND);
			json.put("version", android.os.Build.VERSION.RELEASE);
			json.put("sdk", android.os.Build.VERSION.SDK);
			json.put("pixel", dm.widthPixels + "x" + dm.heightPixels);
		} catch (Exception e) {
		}

		LogUtil.d("commitPhoneInfo() tel=" + tel);
		// Posted with request code 1007 and the app key; baseHandleMessage has no 1007 case, so
		// the reply is ignored.
		MRequest.getInstance().doPostJson(sb.toString(),
				json.toString(), 1007, this,
				ConfigApp.getAppKey());
	}
}
