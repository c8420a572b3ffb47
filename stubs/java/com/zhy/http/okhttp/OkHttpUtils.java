/*
 * Replacement for the okhttputils library (com.zhy.http.okhttp), which Maven Central does not
 * serve. Written from the calls in network/MRequest only; the requests really go out through
 * okhttp3 and the answers come back on the main thread.
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.builder.RequestBuilder;

import okhttp3.OkHttpClient;

public class OkHttpUtils {
    private static OkHttpClient client;

    public static RequestBuilder get() {
        return new RequestBuilder("GET");
    }

    /** A form POST; no form fields are ever added, so the body is an empty form. */
    public static RequestBuilder post() {
        return new RequestBuilder("POST");
    }

    public static RequestBuilder put() {
        return new RequestBuilder("PUT");
    }

    public static RequestBuilder delete() {
        return new RequestBuilder("DELETE");
    }

    /** A POST whose body is the string given to content(). */
    public static RequestBuilder postString() {
        return new RequestBuilder("POST");
    }

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    /** Runs r on the Android main thread. */
    public static void runOnMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
