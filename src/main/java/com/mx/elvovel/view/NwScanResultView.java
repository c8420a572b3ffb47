/*
 * Shows the outcome of a scanned code inside the network-connect flow and hosts its help page,
 * next-step, back and rescan buttons. The host activity passes the scanned text to
 * parseResultCode, which pulls a serial after "sn=", stores it and derived device settings in the
 * ConnectManager and MainLogic singletons, and then shows the success panel, the invalid-code
 * panel or hides the whole view. updateByWifi restyles the success panel from the current Wi-Fi
 * state. Button clicks either post handler messages to the host activity or finish it.
 */
package com.mx.elvovel.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.elvovel.CaptureActivity;
import com.mx.elvovel.NetConnectActivity;
import com.mx.elvovel.R;
import com.mx.elvovel.logic.ConnectManager;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.util.DeviceUtil;

public class NwScanResultView extends BaseRelativeLayout{

	/**
	 * Host activity, used for handler messages, starting activities, results and finishing; the
	 * constructor's cast means this view must be inflated inside a NetConnectActivity.
	 */
	private NetConnectActivity context;
	
	private RelativeLayout result1Rlayout,result3Rlayout,webContainer;
	private ImageView result1Img;
	private TextView result1Text,textCodeError;
	private Button resultBtn;
	
	
	private WebView webView;
	/**
	 * Everything after the first "sn=" in the scanned text, including any later query text.
	 */
	private String sn;
	
	public NwScanResultView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = (NetConnectActivity) context;
		// Inflation must come before initComp, whose findViewById lookups rely on these children.
		LayoutInflater.from(context).inflate(R.layout.nw_scan_result_layout, this);
		super.setBackgroundResource(R.drawable.login_bg);
		initData();
		initComp();
	}

	public void initData() {
	
	}

	public void initComp() {
		//---------获取公共控件-------------
		TextView tvTitle = (TextView) findViewById(R.id.title);
		tvTitle.setText(R.string.caozuoshuoming);
		findViewById(R.id.back_id).setOnClickListener(this);
		//------------------------------
		resultBtn = (Button) findViewById(R.id.result1_btn_xyb);
		textCodeError = (TextView) findViewById(R.id.result3_text_name);
		result1Rlayout = (RelativeLayout) findViewById(R.id.result_rlayout_1);
		result3Rlayout = (RelativeLayout) findViewById(R.id.result_rlayout_3);
		findViewById(R.id.result1_btn_xyb).setOnClickListener(this);
		findViewById(R.id.result3_btn_re_scan).setOnClickListener(this);
		result1Text = (TextView) findViewById(R.id.result_rlayout_1_text);
		result1Img = (ImageView) findViewById(R.id.result_rlayout_1_img);
		webContainer = (RelativeLayout) findViewById(R.id.result_rlayout_1_layout_1);
		webView = (WebView) webContainer.findViewById(R.id.webview_id_1);
		webView.loadUrl("http://www.brand-a.example/apphelp/gif.html");
		webView.getSettings().setJavaScriptEnabled(true);
		// A WebViewClient keeps link navigation inside this WebView instead of handing it to a
		// browser.
		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
		});
	}

	public void initView() {
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_id://返回
			doBack();
			break;
		case R.id.result1_btn_xyb://下一步
			context.sendHandlerMessage(NetConnectActivity.TYPE_2003, null);
			break;
		case R.id.result3_btn_re_scan://重新扫描
			Intent it = new Intent(context,CaptureActivity.class);
			context.startActivity(it);
			context.finish();
			context.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		}
		// The base class handler still runs after the switch, for every click.
		super.onClick(v);
	}
	
	/**
	 * 解析二维码
	 */
	public void parseResultCode(String resu) {
		int errCode = 0;
		// Any exception here, such as a serial too short for the substring calls, falls to the
		// catch and marks the code invalid.
		try {
			if (resu.contains("http://m.brand-a.example")) {
				if (resu.contains("sn=")) {
					sn = resu.substring(resu.indexOf("sn=") + "sn=".length());
					ConnectManager.getIns().setSn(sn);
					// The serial is split into two-character keys at offsets 0, 2 and 4; for
					// example "DMEAXF500" gives "DM", "EA" and "XF".
					String keyOfCompany = sn.substring(0, 2);
					String keyOfKeHu = sn.substring(2, 4);
					String keyOfProductType = sn.substring(4, 6);
					if ("OA".equals(keyOfCompany)) {
						MainLogic.getIns().setAddToMainType(60);
						ConnectManager.getIns().setModel3162(true);
						ConnectManager.getIns().setCurProductType("checker");
						// 3 hides this whole view instead of showing either result panel.
						errCode = 3;
					} else if ("DM".equals(keyOfCompany)) {
						MainLogic.getIns().setAddToMainType(65);
						if (!"EA".equals(keyOfKeHu)) {
							ConnectManager.getIns().setModel3162(false);
						} else {
							ConnectManager.getIns().setModel3162(true);
						}
						if ("AP".equals(keyOfProductType)) {
							ConnectManager.getIns().setCurProductType("purifier");
						} else if ("XF".equals(keyOfProductType)) {
							ConnectManager.getIns().setCurProductType("new_air");
							// Characters 6 to 8 select the tip; "DMEAXF500" yields "500", so the
							// tip is shown.
							String substring = sn.substring(6, 9);
							if ("350".equals(substring)) {
								findViewById(R.id.help_tip_xf500).setVisibility(View.VISIBLE);
							} else if ("500".equals(substring)) {
								findViewById(R.id.help_tip_xf500).setVisibility(View.VISIBLE);
							} else {
								findViewById(R.id.help_tip_xf500).setVisibility(View.GONE);
							}

						}
					}  else {
						errCode = 2;
					}
				} else {
					errCode = 2;
				}

			} else if (resu.contains("http://www.brand-b.example")) {
				if (resu.contains("sn=")) {
					sn = resu.substring(resu.indexOf("sn=") + "sn=".length());
					ConnectManager.getIns().setSn(sn);
					String keyOfCompany = sn.substring(0, 2);
					String keyOfKeHu = sn.substring(2, 4);
					// The product key is fixed here rather than read from the serial, so the
					// purifier branch does not run on this path.
					String keyOfProductType = "XF";
					if ("OA".equals(keyOfCompany)) {
						MainLogic.getIns().setAddToMainType(60);
						ConnectManager.getIns().setModel3162(true);
						ConnectManager.getIns().setCurProductType("checker");
						errCode = 3;
					} else if ("DM".equals(keyOfCompany)) {
						MainLogic.getIns().setAddToMainType(65);
						if ("EA".equals(keyOfKeHu)) {
							ConnectManager.getIns().setModel3162(true);
						} else {
							// The product type and tip below are still set, but the view then
							// shows the invalid-code panel.
							errCode = 2;
						}
						if ("AP".equals(keyOfProductType)) {
							ConnectManager.getIns().setCurProductType("purifier");
						} else if ("XF".equals(keyOfProductType)) {
							ConnectManager.getIns().setCurProductType("new_air");
							String substring = sn.substring(6, 9);
							// When character 5 is not '0' the four characters from 5 to 8 are
							// compared instead; "DMEA01500" gives "1500", which matches neither
							// value, so the tip is hidden, while "DMEA00350" gives "350" and shows
							// it.
							if(sn.charAt(5)!='0'){
								substring  = sn.substring(5, 9);
							}
							if ("350".equals(substring)) {
								findViewById(R.id.help_tip_xf500).setVisibility(View.VISIBLE);
							} else if ("500".equals(substring)) {
								findViewById(R.id.help_tip_xf500).setVisibility(View.VISIBLE);
							} else {
								findViewById(R.id.help_tip_xf500).setVisibility(View.GONE);
							}

						}
					} else {
						errCode = 2;
					}
				} else {
					errCode = 2;
				}
			} else {
				errCode = 2;
			}
		} catch (Exception e) {
			errCode = 2;
		}
		// 0 is reached only by a recognised company key with no error set along the way.
		if (errCode == 0) {// 扫码成功，进入第一个成功界面
			result1Rlayout.setVisibility(RelativeLayout.VISIBLE);
			result3Rlayout.setVisibility(RelativeLayout.GONE);
		} else if (errCode == 1) {// 条码重复
			result1Rlayout.setVisibility(RelativeLayout.GONE);
			result3Rlayout.setVisibility(RelativeLayout.GONE);
		} else if (errCode == 2) {// 条码无效
			result1Rlayout.setVisibility(RelativeLayout.GONE);
			result3Rlayout.setVisibility(RelativeLayout.VISIBLE);
			// The raw scanned text is shown under the error message.
			textCodeError.setText(context.getString(R.string.result_code_error) + "\n"+ resu);
		} else if (errCode == 3) {//扫码采集，隐藏本界面
			this.setVisibility(View.GONE);
		}

	}
	
	/**
	 * wifi变化
	 */
	public void updateByWifi(){
		// The middle clause is always true once the first check passes, so the test reduces to
		// connected over Wi-Fi on an SSID not containing "DM_".
		if(DeviceUtil.isNetworkConnected() && DeviceUtil.isWifi() && (!DeviceUtil.isNetworkConnected() || !(DeviceUtil.getSsid(context).contains("DM_")))){//连接其他wifi
			resultBtn.setBackgroundResource(R.drawable.add_btn_lan);
			resultBtn.setTextColor(Color.parseColor("#ffffff"));
			result1Text.setVisibility(View.GONE);
			result1Img.setVisibility(View.GONE);
			webContainer.setVisibility(View.VISIBLE);
		}else{
			resultBtn.setBackgroundResource(R.drawable.add_btn_hui);
			resultBtn.setTextColor(Color.parseColor("#808080"));
			result1Text.setVisibility(View.VISIBLE);
			result1Img.setVisibility(View.VISIBLE);
			webContainer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Always returns false; from the invalid-code panel it finishes the activity with result -2,
	 * otherwise it asks the activity to handle message TYPE_2001.
	 */
	public boolean doBack(){
		if(result3Rlayout.getVisibility() == View.VISIBLE){
			context.setResult(-2);
			context.finish();
			context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}else{
			context.sendHandlerMessage(NetConnectActivity.TYPE_2001, null);
		}
		return false;
	}
	
}
