/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), a sign-in/share service that is not rebuilt;
 * there is no WeChat app to talk to. sendReq only records the request (read back with
 * sentRequests()). handleIntent plays the WeChat app's answer: it reads a response from the
 * Intent's extras and hands it to the handler. The extras are
 *   "wx_resp_type"  int, 1 = SendAuth.Resp (sign-in), 2 = SendMessageToWX.Resp (share)
 *   "wx_err_code"   int, a BaseResp.ErrCode value (0 when absent)
 *   "wx_auth_code"  String, the sign-in code of a SendAuth.Resp
 * An Intent without "wx_resp_type" carries no response: handleIntent returns false.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {
    private static final List<BaseReq> SENT = Collections.synchronizedList(new ArrayList<BaseReq>());

    /**
     * appId and checkSignature are ignored, and every API object made here shares one request
     * list. The SDK's object is tied to the appId it was made with.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                SENT.add(req);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra("wx_resp_type")) {
                    return false;
                }
                BaseResp resp;
                switch (intent.getIntExtra("wx_resp_type", 0)) {
                    case SendAuth.TYPE:
                        SendAuth.Resp auth = new SendAuth.Resp();
                        auth.code = intent.getStringExtra("wx_auth_code");
                        resp = auth;
                        break;
                    case SendMessageToWX.TYPE:
                        resp = new SendMessageToWX.Resp();
                        break;
                    default:
                        return false;
                }
                resp.errCode = intent.getIntExtra("wx_err_code", BaseResp.ErrCode.ERR_OK);
                handler.onResp(resp);
                return true;
            }
        };
    }

    /** Every request passed to sendReq so far, oldest first. */
    public static List<BaseReq> sentRequests() {
        return new ArrayList<>(SENT);
    }
}
