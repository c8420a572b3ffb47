/*
 * Edits the display nickname of the device currently held by ApLogic. initView fills the field
 * from the device, quick-pick buttons replace the text with a preset name, and save sends the name
 * to the server. updateNick then copies the edited text into the local device object.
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
import com.mx.elvovel.logic.ApLogic;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.LayoutUtil;
import com.mx.elvovel.util.StringUtil;

public class UpdateDeviceNickView extends BaseRelativeLayout {
	private TextView leftBtn, rightBtn, title;
	private EditText nickEdit;
	private BaseActivity context;
	/**
	 * Set only once, in the constructor, from the user's nickname plus a fixed suffix string, so
	 * later changes to that nickname are not reflected here.
	 */
	private String namePre = "";

	public UpdateDeviceNickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundResource(R.drawable.login_bg);
		LayoutInflater.from(context).inflate(R.layout.update_device_nick_layout,
				this);
		this.context = (BaseActivity) context;
		initComp();
	}

	private void initComp() {
		if (!StringUtil.isStringEmpty(ConfigApp.getNickName())) {
			namePre = ConfigApp.getNickName()
					+ context.getString(R.string.de);
		}
		leftBtn = (TextView) findViewById(R.id.back_id);
		rightBtn = (TextView) findViewById(R.id.right_id);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.xiugainicheng);
		rightBtn.setText(R.string.baocun);
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		nickEdit = (EditText) findViewById(R.id.rn_edit);
		LayoutUtil.setInputFilter(nickEdit, 20);
		findViewById(R.id.rn_rlayout2_text1).setOnClickListener(this);
		findViewById(R.id.rn_rlayout2_text2).setOnClickListener(this);
		findViewById(R.id.rn_rlayout2_text3).setOnClickListener(this);
		findViewById(R.id.rn_rlayout2_text4).setOnClickListener(this);
		findViewById(R.id.rn_rlayout2_text5).setOnClickListener(this);
		findViewById(R.id.rn_rlayout2_text6).setOnClickListener(this);
		findViewById(R.id.rn_rlayout2_text7).setOnClickListener(this);
		findViewById(R.id.rn_rlayout2_text8).setOnClickListener(this);
		findViewById(R.id.rn_rlayout2_text9).setOnClickListener(this);
		// Tapping anywhere on the view outside the inputs hides the keyboard.
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				LayoutUtil.hideSoftInputBoard(context, nickEdit);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_id:
			LayoutUtil.hideSoftInputBoard(context, nickEdit);
			mRightOut();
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
			// Adds the user's nickname prefix only when that nickname is set and six characters or
			// shorter; a user named "Amy" gets namePre plus the button text, while a
			// seven-character name gets the button text alone.
			if (StringUtil.isStringEmpty(ConfigApp.getNickName())
					|| ConfigApp.getNickName().length() > 6) {
				nickEdit.setText(((TextView) v).getText().toString());
			} else {
				nickEdit.setText(namePre + ((TextView) v).getText().toString());
			}
			// Moves the cursor to the end of the new text.
			nickEdit.setSelection(nickEdit.getText().toString().length());
			break;
		case R.id.right_id:
			// An empty name is ignored without a message; anything over 20 characters shows a
			// toast instead of being sent.
			if (!StringUtil.isStringEmpty(nickEdit.getText().toString())) {
				LayoutUtil.hideSoftInputBoard(context, nickEdit);
				if (!StringUtil.isStringEmpty(nickEdit.getText().toString())
						&& nickEdit.getText().toString().length() > 20) {
					context.showMToast(context.getString(R.string.nick_len_error));
				} else {
					MRequestUtil.reqDeviceNickName(ApLogic.getIns()
							.getDevice().getProductId(), ApLogic.getIns()
							.getDevice().getDeviceId(), nickEdit.getText()
							.toString(), context);
					context.showProgressDialog(null);
				}
			}
			break;
		}
	}

	/**
	 * Does nothing when no device is held; otherwise it writes the field's text as is, whatever
	 * the server replied.
	 */
	public void updateNick() {
		if (ApLogic.getIns().getDevice() != null) {
			ApLogic.getIns().getDevice()
					.setNickName(nickEdit.getText().toString());
		}
	}

	/**
	 * Uses the device nickname first, then its product name, then its serial number, and then
	 * opens the keyboard on the field. Unlike updateNick, it assumes getDevice() is not null.
	 */
	public void initView() {
		if (!StringUtil.isStringEmpty(ApLogic.getIns().getDevice()
				.getNickName())) {
			nickEdit.setText(ApLogic.getIns().getDevice().getNickName());
		} else if(!StringUtil.isStringEmpty(ApLogic.getIns().getDevice().getProductNameCn())) {
			nickEdit.setText(ApLogic.getIns().getDevice().getProductNameCn());
		}else{
			nickEdit.setText(ApLogic.getIns().getDevice().getSn());
		}
		nickEdit.setSelection(nickEdit.getText().toString().length());
		nickEdit.requestFocus();
		LayoutUtil.showSoftInputBoard(context, nickEdit);
	}

}
