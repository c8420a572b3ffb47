/*
 * Shows a card for one device passed in the launching intent: it picks a display title, shows the
 * intent's tip text, and asks the server for a share through MRequestUtil, waiting behind a
 * progress dialog. The reply comes back as message 1027 in baseHandleMessage, whose object becomes
 * a key query parameter on a fixed page address drawn as a QR image into codeImg. The ok button
 * screenshots rlayout1 and passes the bitmap to the share helper, while both back paths close with
 * RESULT_CANCELED.
 */
package com.mx.elvovel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.LayoutUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.util.UMShareUtil;
import com.mx.elvovel.zxing.decoding.CreateCodeImage;

public class CardActivity extends BaseActivity {
	
	private RelativeLayout rlayout1;
	private ImageView codeImg;

	@Override
	public void init() {
		this.setContentView(R.layout.card_layout);
		
		initComp();
	}
	
	private void initComp() {
		DeviceInfo info = (DeviceInfo) getIntent().getSerializableExtra("deviceinfo");
		
		// With no device there is nothing to request, so the screen closes before any view is
		// looked up.
		if(info == null) {
			actZoomOut();
			return;
		}
		
		// The title falls back in order: nickname, then getProductNameCn, then getSn, so an empty
		// nickname with product name "A" shows "A".
		String title = "";
		if(!StringUtil.isStringEmpty(info.getNickName())) {
			title = info.getNickName();
		} else if(!StringUtil.isStringEmpty(info.getProductNameCn())) {
			title = info.getProductNameCn();
		} else {
			title = info.getSn();
		}
		
		rlayout1 = (RelativeLayout) findViewById(R.id.rlayout1);
		TextView nickText = (TextView) findViewById(R.id.card_user_nick);
		
		findViewById(R.id.back_id).setOnClickListener(this);
		findViewById(R.id.ok_id).setOnClickListener(this);
		
		codeImg = (ImageView) findViewById(R.id.card_img_1);
		TextView cardTip = (TextView) findViewById(R.id.card_tip);
		cardTip.setText(getIntent().getStringExtra("tip"));
		
		// The answer arrives later as a handler message, and the progress dialog shown below stays
		// until message 1027 dismisses it.
		MRequestUtil.reqDeviceShare(this, getIntent().getStringExtra("role"),
				info.getProductId(), info.getDeviceId());
		
		nickText.setText(title);
		
		showProgressDialog(null);
	}

	@Override
	public void clearData() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_id:
			// The launching intent is returned unchanged as the result data.
			setResult(Activity.RESULT_CANCELED, getIntent());
			actZoomOut();
			break;

		case R.id.ok_id:
			Bitmap bmp = LayoutUtil.takeScreenShot(this, rlayout1);
			UMShareUtil.addWXQQPlatform(this, bmp, getResources().getString(R.string.app_name) ,"");
			break;
		default:
			break;
		}
	}

	@Override
	public void baseHandleMessage(Message msg) {
		switch (msg.what) {
		
		// share key received: render it as a QR code
		case 1027:
			
			dismissProgress();
			StringBuffer url = new StringBuffer();
			url.append("http://m.qrlink.example/app.html");
			url.append("?key=").append(msg.obj);
			CreateCodeImage.createQRImage(url.toString(), codeImg);
			
			break;

		default:
			break;
		}
	}
	
	@Override
    public void onBackPressed() {
    	setResult(Activity.RESULT_CANCELED, getIntent());
		actZoomOut();
    }

}
