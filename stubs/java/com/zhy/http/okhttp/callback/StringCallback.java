/*
 * Replacement for okhttputils' StringCallback (part of the okhttputils replacement, see
 * OkHttpUtils): what a caller overrides to hear how a request ended. Both methods run on the main
 * thread.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

/**
 * The library's StringCallback also inherits onBefore, onAfter and inProgress hooks; here only
 * these two exist and are called.
 */
public abstract class StringCallback {
    /** The request failed, or the server answered with a status outside 2xx. */
    public abstract void onError(Call call, Exception e, int id);

    /** The body of a 2xx answer. */
    public abstract void onResponse(String response, int id);
}
