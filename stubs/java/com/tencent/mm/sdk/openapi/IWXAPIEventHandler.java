/*
 * Stand-in for the WeChat SDK (see WXAPIFactory): hears what IWXAPI.handleIntent finds in an
 * Intent.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    /**
     * The SDK's handler also has onReq(BaseReq); only answers are heard here.
     */
    void onResp(BaseResp resp);
}
