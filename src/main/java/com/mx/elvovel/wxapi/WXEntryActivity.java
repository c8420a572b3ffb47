/*
 * Handles results that the WeChat SDK delivers to this activity, turning each result code into a
 * toast. A successful login goes on to trade its code for tokens and then fetch the user's
 * profile. onCreate and onNewIntent pass the incoming intent to the IWXAPI, which calls back onReq
 * or onResp. The login chain runs onResp, then getToken, then getUserInfo, and each network step
 * runs on a new thread that reports through toasts posted with runOnUiThread.
 */
package com.mx.elvovel.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.mx.elvovel.util.LogUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	/**
	 * Created in onCreate and reused by onNewIntent, so onCreate must run before any later intent
	 * arrives.
	 */
	private IWXAPI api;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "", false);
		api.handleIntent(getIntent(), this);
	}

	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// After setIntent, later calls to getIntent return this newest intent instead of the one
		// that started the activity.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	public void onReq(BaseReq req) {
		// 微信请求
	}

	/**
	 * Builds the toast text from errCode. A login reply with code "abc" gives "suc code=abc " plus
	 * the response type. A share reply leaves code empty, giving "suc code= " plus the type.
	 */
	public void onResp(BaseResp resp) {
		// 微信响应
		String result = "";
		LogUtil.d("onResp type=" + resp.getType());

		// Every answer closes the activity (it has no screen of its own) and shows its toast.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = "denied";
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "cancel";
			break;
		case BaseResp.ErrCode.ERR_OK:
			String code = "";
			// 微信登录
			if (resp instanceof SendAuth.Resp) {
				code = ((SendAuth.Resp) resp).code;
				// Returns at once because the exchange runs on its own thread, so the status toast
				// below appears before any token toast.
				getToken(code);
			}
			// 分享到微信
			else if (resp instanceof SendMessageToWX.Resp) {
			}
			result = "suc code=" + code + " " + resp.getType();
			break;
		default:
			// Any error code not matched above ends here.
			result = "unkown";
			break;
		}

		finish();
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();
	}

	/**
	 * 获取openid accessToken值用于后期操作
	 * 
	 * @param code
	 */
	private void getToken(String code) {
		// Query for the OAuth access_token endpoint, with grant_type set to authorization_code;
		// the code is appended as received.
		StringBuffer sb = new StringBuffer();
		sb.append("appid=");
		sb.append("YOUR_APP_ID");
		sb.append("&secret=");
		sb.append("YOUR_APP_SECRET");
		sb.append("&code=");
		sb.append(code);
		sb.append("&grant_type=");
		sb.append("authorization_code");
		final String url = "https://api.weixin.qq.com/sns/oauth2/access_token?"
				+ sb.toString();

		// Network calls run off the main thread. A non-200 status ends the thread silently; a
		// failed or unreadable exchange is shown in a toast. The client is shut down either way.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient hc = new DefaultHttpClient();
				try {
					HttpGet hp = new HttpGet(url);
					HttpResponse response = hc.execute(hp);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// With no charset argument, the entity's declared charset is used, and
						// ISO-8859-1 is used when none is declared.
						String result = EntityUtils.toString(response
								.getEntity());

						JSONObject obj = new JSONObject(result);
						// optString returns "" for a missing key, so an error body without these
						// fields still flows on with empty values.
						String openid = obj.optString("openid");
						// getUserInfo, called just below, starts another thread, so its toast and
						// this one may appear in either order.
						String access_token = obj.optString("access_token");
						String expires_in = obj.optString("expires_in");
						String refresh_token = obj.optString("refresh_token");

						// 获取个人信息
						getUserInfo(access_token, openid);

						final String message = "openid=" + openid + " \naccess_token="
								+ access_token + " \nexpires_in=" + expires_in
								+ " \nrefresh_token=" + refresh_token;
						// tokens are kept out of the log
						LogUtil.d("openid=" + openid + " \nexpires_in=" + expires_in);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(WXEntryActivity.this, message,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(WXEntryActivity.this, "token failed",
									Toast.LENGTH_LONG).show();
						}
					});
				} finally {
					// Runs on success, on a non-200 status and on an exception, so the client's
					// connections are always released.
					hc.getConnectionManager().shutdown();
				}
			}
		}).start();
	}

	/**
	 * 获取个人信息
	 * 
	 * @param accessToken
	 * @param openId
	 */
	private void getUserInfo(String accessToken, String openId) {
		// Uses the same threading, status check and shutdown pattern as getToken, with the token
		// and openid from its reply.
		StringBuffer sb = new StringBuffer();
		sb.append("access_token=");
		sb.append(accessToken);
		sb.append("&openid=");
		sb.append(openId);
		final String url = "https://api.weixin.qq.com/sns/userinfo?"
				+ sb.toString();

		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient hc = new DefaultHttpClient();
				try {
					HttpGet hp = new HttpGet(url);
					HttpResponse response = hc.execute(hp);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// UTF-8 is forced so the nickname decodes correctly even when the response
						// declares no charset.
						String result = EntityUtils.toString(
								response.getEntity(), "utf-8");
						LogUtil.d("result=" + result);

						JSONObject obj = new JSONObject(result);
						// optInt yields 0 when sex is absent or not a number.
						int sex = obj.optInt("sex");
						String nickname = obj.optString("nickname");
						String headimgurl = obj.optString("headimgurl");// 头像
						String unionid = obj.optString("unionid");// 唯一值

						final String message = "nickname=" + nickname + " \nsex="
								+ sex + " \nheadimgurl=" + headimgurl
								+ " \nunionid=" + unionid;
						LogUtil.d(message);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(WXEntryActivity.this, message,
										Toast.LENGTH_LONG).show();
							}
						});
					}
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(WXEntryActivity.this, "userinfo failed",
									Toast.LENGTH_LONG).show();
						}
					});
				} finally {
					hc.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
}
