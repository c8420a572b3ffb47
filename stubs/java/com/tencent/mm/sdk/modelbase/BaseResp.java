/*
 * Stand-in for the WeChat SDK (see WXAPIFactory): an answer from the WeChat app, with its result
 * code and the type of request it answers.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    /**
     * The SDK also defines -1, -3 and -5; they are absent here.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;

    public abstract int getType();
}
