/*
 * Shows four value fields and a slide-in panel for editing the third one. Tapping the third item
 * slides the panel in and opens the keyboard. OK copies non-empty input into the third field and
 * closes the panel, and nothing is sent anywhere. Back closes the panel if it is open and
 * otherwise calls actZoomOut. The screen handles no messages and clears nothing.
 */
package com.mx.elvovel;

import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.elvovel.util.LayoutUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.view.BaseRelativeLayout;

public class ElectricityActivity extends BaseActivity{

	private TextView text_value_1;
	private TextView text_value_2;
	private TextView text_value_3;
	private TextView text_value_4;
	
	private BaseRelativeLayout rlayoutUpdate;
	private EditText editText;
	@Override
	public void baseHandleMessage(Message msg) {
	}

	@Override
	public void init() {
		setContentView(R.layout.electricity_layout);
		
		this.findViewById(R.id.elec_back).setOnClickListener(this);
		this.findViewById(R.id.elec_c_text3).setOnClickListener(this);
		
		text_value_1 = (TextView)findViewById(R.id.elec_c_text1_value);
		text_value_2 = (TextView)findViewById(R.id.elec_c_text2_value);
		text_value_3 = (TextView)findViewById(R.id.elec_c_text3_value);
		text_value_4 = (TextView)findViewById(R.id.elec_c_text4_value);


		rlayoutUpdate  = (BaseRelativeLayout)findViewById(R.id.elec_rlayout_update);
		editText = (EditText)findViewById(R.id.elec_edit_2);
		this.findViewById(R.id.elec_back_2).setOnClickListener(this);
		this.findViewById(R.id.elec_ok_2).setOnClickListener(this);
		// Giving the panel a click listener makes it clickable, so taps on it do not fall through
		// to the views behind it; onClick then ignores them.
		rlayoutUpdate.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.elec_back:
		case R.id.elec_back_2:
			this.back();
			break;
		case R.id.elec_ok_2:
			// Empty input leaves the panel and keyboard open, and the third field keeps its value.
			if(!StringUtil.isStringEmpty(editText.getText().toString())){
				text_value_3.setText(editText.getText().toString());
				LayoutUtil.hideSoftInputBoard(this, editText);
				rlayoutUpdate.mRightOut();
			}
			break;
		case R.id.elec_c_text3:
			rlayoutUpdate.mRightIn();
			editText.requestFocus();
			LayoutUtil.showSoftInputBoard(this, editText);
			break;
		default:
			break;
		}
	}
	
	private void back(){
		// While the panel is visible, back only hides the keyboard and the panel.
		if(rlayoutUpdate.getVisibility()==View.VISIBLE){
			LayoutUtil.hideSoftInputBoard(this, editText);
			rlayoutUpdate.mRightOut();
		}else{
			this.actZoomOut();
		}
	}

	@Override
	public void onBackPressed() {
		this.back();
	}

	@Override
	public void clearData() {
		
	}

}
