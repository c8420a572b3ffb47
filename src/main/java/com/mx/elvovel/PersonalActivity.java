/*
 * A profile screen that shows the stored phone, nickname and sign and lets the user edit the
 * nickname, sign or password in panels that slide in over the main list. The three panels share
 * one title and one OK button, and the OK handler decides what to send by checking which panel is
 * visible. Requests are sent with this activity as the callback; their result codes come back
 * through baseHandleMessage, which hides the progress dialog and lets updateView write the edited
 * text into the labels and ConfigApp, or close the screen. Back closes an open panel before it
 * leaves the screen.
 */
package com.mx.elvovel;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.network.MRequest;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.slidemenu.ORightFragment;
import com.mx.elvovel.util.Encryption;
import com.mx.elvovel.util.LayoutUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.view.BaseRelativeLayout;
import com.mx.elvovel.widget.PhotoPopupMenu;

import org.json.JSONObject;

public class PersonalActivity extends BaseActivity {

	private TextView title;
	private TextView textPhone;
	private TextView textNick;
	private TextView textSign;

	private BaseRelativeLayout nickLayout;
	private EditText nickEdit;
	private TextView okBtn;

	private BaseRelativeLayout signLayout;
	private EditText signEdit;

	private BaseRelativeLayout pwdLayout;
	private EditText pwdEdit1, pwdEdit2, pwdEdit3;

	@Override
	public void init() {
		// The layout must be set before initComp, because every findViewById there looks up this
		// layout.
		setContentView(R.layout.personal_layout);
		initData();
		initComp();
	}

	private void initData() {

	}

	private void initComp() {
		title = (TextView) findViewById(R.id.per_title);
		textPhone = (TextView) findViewById(R.id.per_rlayout1_text);
		textNick = (TextView) findViewById(R.id.per_rlayout2_text);
		textSign = (TextView) findViewById(R.id.per_rlayout4_text);

		findViewById(R.id.per_back_id).setOnClickListener(this);
		findViewById(R.id.per_rlayout1).setOnClickListener(this);
		findViewById(R.id.per_rlayout2).setOnClickListener(this);
		findViewById(R.id.per_rlayout3).setOnClickListener(this);
		findViewById(R.id.per_rlayout4).setOnClickListener(this);
		findViewById(R.id.per_text1).setOnClickListener(this);

		nickLayout = (BaseRelativeLayout) findViewById(R.id.per_rlayout_nick);
		nickEdit = (EditText) findViewById(R.id.nick_edit);
		okBtn = (TextView) findViewById(R.id.per_ok_id);

		nickLayout.setOnClickListener(this);
		okBtn.setOnClickListener(this);

		signLayout = (BaseRelativeLayout) findViewById(R.id.per_rlayout_sign);
		signEdit = (EditText) findViewById(R.id.sign_edit);

		signLayout.setOnClickListener(this);

		// The labels are filled from the values ConfigApp holds. updateView later writes confirmed
		// edits back to those same values.
		textPhone.setText(ConfigApp.getTelephone());
		textNick.setText(ConfigApp.getNickName());
		textSign.setText(ConfigApp.getSign());

		pwdLayout = (BaseRelativeLayout) findViewById(R.id.per_pwd_upd_rlayout);
		pwdLayout.setOnClickListener(this);
		pwdEdit1 = (EditText) findViewById(R.id.pwd_edit1);
		pwdEdit2 = (EditText) findViewById(R.id.pwd_edit2);
		pwdEdit3 = (EditText) findViewById(R.id.pwd_edit3);
	}

	@Override
	public void baseHandleMessage(Message msg) {
		// 1004 is the code passed with the password request below. 1005 leads to the nickname
		// update and 1006 to the sign update. Each case first hides the progress dialog that the
		// sending method showed.
		switch (msg.what) {
		case 1004:
			dismissProgress();
			updateView(5);
			break;
		case 1005:
			dismissProgress();
			updateView(1);
			break;
		case 1006:
			dismissProgress();
			updateView(4);
			break;
		default:
			break;
		}
	}

	/**
	 * type 1 commits the nickname panel, 4 the sign panel and 5 the password change. The text is
	 * read from the EditText when the response arrives, so the label shows whatever the field
	 * holds at that moment.
	 */
	private void updateView(int type) {
		if (type == 1) {
			title.setText(R.string.zhanghuguanli);
			okBtn.setVisibility(View.GONE);
			nickLayout.mRightOut();
			textNick.setText(nickEdit.getText().toString());
			ConfigApp.setNickName(nickEdit.getText().toString());
		} else if (type == 4) {
			title.setText(R.string.zhanghuguanli);
			okBtn.setVisibility(View.GONE);
			signLayout.mRightOut();
			textSign.setText(signEdit.getText().toString());
			ConfigApp.setSign(signEdit.getText().toString());
		} else if (type == 5) {
			// After a password change the screen closes with RESULT_OK, and MainLogic gets type 64
			// for the main screen.
			setResult(RESULT_OK);
			finish();
			MainLogic.getIns().setAddToMainType(64);
		}
	}

	private void doback() {
		// Only the first visible panel is closed, checked in the order password, sign, nickname.
		// The screen itself closes only when no panel is open, and it returns the intent it was
		// started with.
		if (pwdLayout.getVisibility() == View.VISIBLE) {// 密码修改
			LayoutUtil.hideSoftInputBoard(this, signEdit);
			title.setText(R.string.zhanghuguanli);
			okBtn.setVisibility(View.GONE);
			pwdLayout.mRightOut();
		} else if (signLayout.getVisibility() == View.VISIBLE) {// 签名
			LayoutUtil.hideSoftInputBoard(this, signEdit);
			title.setText(R.string.zhanghuguanli);
			okBtn.setVisibility(View.GONE);
			signLayout.mRightOut();
		} else if (nickLayout.getVisibility() == View.VISIBLE) { // 昵称
			LayoutUtil.hideSoftInputBoard(this, nickEdit);
			title.setText(R.string.zhanghuguanli);
			okBtn.setVisibility(View.GONE);
			nickLayout.mRightOut();
		} else {
			setResult(RESULT_OK, getIntent());
			actZoomOut();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.per_back_id:
			doback();
			break;
		case R.id.per_ok_id:
			// The password panel takes precedence for the shared OK button. Otherwise saveNickSign
			// decides between the sign and the nickname by checking visibility.
			if (pwdLayout.getVisibility() == View.VISIBLE) {
				reqUpdatePass();
			} else {
				saveNickSign();
			}
			break;
		case R.id.per_text1:// 头像设置
			new PhotoPopupMenu(PersonalActivity.this).show(v);
			break;
		case R.id.per_rlayout2: {// 昵称
			title.setText(R.string.xiugainicheng);
			okBtn.setVisibility(View.VISIBLE);
			nickLayout.mRightIn();
			// The field is prefilled from the label and the cursor goes to its end. For example,
			// "Tom" gives selection 3, so typing appends to the text.
			nickEdit.setText(textNick.getText().toString());
			nickEdit.setSelection(nickEdit.getText().toString().length());
			nickEdit.requestFocus();
			LayoutUtil.showSoftInputBoard(this, nickEdit);
			break;
		}
		case R.id.per_rlayout4: {// 签名
			title.setText(R.string.xiugaiqianming);
			okBtn.setVisibility(View.VISIBLE);
			signLayout.mRightIn();
			signEdit.setText(textSign.getText().toString());
			signEdit.setSelection(signEdit.getText().toString().length());
			signEdit.requestFocus();
			LayoutUtil.showSoftInputBoard(this, signEdit);
			break;
		}
		case R.id.per_rlayout3:// 密码修改
			title.setText(R.string.xiugaimima);
			okBtn.setVisibility(View.VISIBLE);
			pwdLayout.mRightIn();
			// All three password fields are cleared each time the panel opens, so earlier input
			// never carries over.
			pwdEdit1.setText("");
			pwdEdit2.setText("");
			pwdEdit3.setText("");
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		doback();
	}

	/**
	 * The avatar photo (1001 camera, 1002 gallery) is uploaded by the main screen's right menu, so
	 * it goes back there as this screen's result.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ORightFragment.CAMERA_WITH_DATA
				|| requestCode == ORightFragment.PHOTO_PICKED_WITH_DATA) {
			// The request code itself becomes the result code, and the picked photo's intent is
			// passed along unchanged.
			setResult(requestCode, data);
			actZoomOut();
		}
	}

	@Override
	public void clearData() {
	}

	/**
	 * 保存昵称和签名
	 */
	private void saveNickSign() {
		JSONObject json = new JSONObject();
		// When the sign panel is open, the sign is sent together with any non-empty text left in
		// nickEdit. Otherwise only the nickname is sent, and an empty field gives an empty JSON
		// object. JSON errors are swallowed and the request is still sent.
		if (signLayout.getVisibility() == View.VISIBLE) {
			LayoutUtil.hideSoftInputBoard(this, signEdit);
			try {
				json.put("sign", signEdit.getText().toString());
				if (!StringUtil.isStringEmpty(nickEdit.getText().toString())) {
					json.put("nickname", nickEdit.getText().toString());
				}
			} catch (Exception e) {
			}
			MRequestUtil.reqSign(json.toString(), this);
		} else {
			LayoutUtil.hideSoftInputBoard(this, nickEdit);
			try {
				if (!StringUtil.isStringEmpty(nickEdit.getText().toString())) {
					json.put("nickname", nickEdit.getText().toString());
				}
			} catch (Exception e) {
			}
			MRequestUtil.reqNickName(json.toString(), this);
		}
		// The dialog stays up until baseHandleMessage receives 1005 or 1006.
		showProgressDialog(null);
	}

	/**
	 * 修改密码请求
	 */
	private void reqUpdatePass() {
		// The checks run in order, the first failure shows its toast and nothing is sent. The old
		// password and the third field need at least 6 characters, and the second and third fields
		// must match. For example, "abcdef" and "abcdeg" fail the last check.
		if (StringUtil.isStringEmpty(pwdEdit1.getText().toString())) {
			showMToast(getString(R.string.login_error_tip_2));
		} else if (StringUtil.isStringEmpty(pwdEdit2.getText().toString())) {
			showMToast(getString(R.string.reg_error_tip_3));
		} else if (StringUtil.isStringEmpty(pwdEdit3.getText().toString())) {
			showMToast(getString(R.string.reg_error_tip_3));
		} else if (pwdEdit1.getText().toString().length() < 6) {
			showMToast(getResources().getString(R.string.login_error_tip_4));
		} else if (pwdEdit3.getText().toString().length() < 6) {
			showMToast(getResources().getString(R.string.reg_error_tip_4));
		} else if (!pwdEdit2.getText().toString()
				.equals(pwdEdit3.getText().toString())) {
			showMToast(getResources().getString(R.string.reg_error_tip_2));
		} else {
			JSONObject json = new JSONObject();
			try {
				// The old and new passwords go out as Encryption.MD5(text, 16), never as typed.
				// The phone number comes from ConfigApp.
				json.put("telephone", ConfigApp.getTelephone());
				json.put("old_password_md5",
						Encryption.MD5(pwdEdit1.getText().toString(), 16));
				json.put("password_md5",
						Encryption.MD5(pwdEdit2.getText().toString(), 16));
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The response is delivered with what 1004, which leads to updateView(5).
			MRequest.getInstance().doPostJson(
					"http://api.example:8081/APIServer/v1/user/account/pwd?",
					json.toString(), 1004, this, ConfigApp.getAppKey());
			showProgressDialog(null);
		}
	}
}
