/*
 * Stand-in for the WeChat SDK (see WXAPIFactory): the sign-in request and its answer.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {
    public static final int TYPE = 1;

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        /** The sign-in code to trade for an access token. */
        public String code;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
