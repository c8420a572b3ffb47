/*
 * Shows a binding screen with a web view that loads a help page and a button that starts binding.
 * The button sets the bind mark in ConnectManager, then sends a JSON request describing the master
 * device while the hosting activity shows a progress dialog. Back finishes the hosting activity.
 */
package com.mx.elvovel.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.elvovel.BaseActivity;
import com.mx.elvovel.R;
import com.mx.elvovel.logic.ConnectManager;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.DeviceUtil;
import com.mx.elvovel.util.LogUtil;

import org.json.JSONObject;

/**
 * 设备绑定：创建绑定标志
 * */
public class NwToBindView extends RelativeLayout implements View.OnClickListener {

	private BaseActivity act;
	private WebView webView;
	
	public NwToBindView(Context context) {
		super(context);
		setBackgroundResource(R.drawable.login_bg);
		// The cast requires a BaseActivity context.
		act = (BaseActivity)context;
		LayoutInflater.from(context).inflate(R.layout.nw_to_bind_layout, this);
		initComp();
	}

	private void initComp() {
		
		findViewById(R.id.back_id).setOnClickListener(this);
		((TextView)findViewById(R.id.title)).setText(R.string.shebeibangding);
		setOnClickListener(this);
		findViewById(R.id.to_bind_btn).setOnClickListener(this);
		
		webView = (WebView)findViewById(R.id.to_bind_webview_id);
		webView.loadUrl("http://www.vendor-help.example/apphelp/gif.html");
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_id:
			doBack();
			break;
		case R.id.to_bind_btn:
			// The mark is set before the request is sent.
			ConnectManager.getIns().setMarkForBind(true);
			markCreate();
			break;
		}
	}
	
	/**标志创建*/
	private void markCreate() {
		// Builds {time_zone, product_type, master_device:{product_id, device_id}}; if a put
		// throws, the remaining keys are skipped and the partly filled object is still sent.
		JSONObject json = new JSONObject();
		try {
			json.put("time_zone", DeviceUtil.getCurTimeZone());
			json.put("product_type", "new_air");
			JSONObject json2 = new JSONObject();
			json2.put("product_id", MainLogic.getIns().getProductId());
			json2.put("device_id", MainLogic.getIns().getDeviceId());
			json.put("master_device", json2);
		} catch (Exception e) {
		}
		LogUtil.d("markCreate() json="+json.toString());
		act.showProgressDialog(null);
		MRequestUtil.reqMarkCreate(act,json.toString());
	}
	
	public boolean doBack() {
		act.finish();
		// It always returns true after finishing the activity.
		return true;
	}

}
