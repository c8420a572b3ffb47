/*
 * Replacement for the okhttputils request builders (part of the okhttputils replacement, see
 * OkHttpUtils). One builder serves get(), post(), put(), delete() and postString(); it holds the
 * url, headers, id and body text the callers chain onto it and turns them into an okhttp3.Request.
 */
package com.zhy.http.okhttp.builder;

import com.zhy.http.okhttp.request.RequestCall;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class RequestBuilder {
    private static final MediaType TEXT_PLAIN = MediaType.parse("text/plain;charset=utf-8");

    private final String method;
    private final Request.Builder request = new Request.Builder();
    private String content;
    private MediaType mediaType = TEXT_PLAIN;
    private int id;

    public RequestBuilder(String method) {
        this.method = method;
    }

    public RequestBuilder url(String url) {
        request.url(url);
        return this;
    }

    /** The id is handed back to both callbacks. */
    public RequestBuilder id(int id) {
        this.id = id;
        return this;
    }

    public RequestBuilder addHeader(String name, String value) {
        request.addHeader(name, value);
        return this;
    }

    /** Body text of a put(); sent as text/plain. */
    public RequestBuilder requestBody(String content) {
        this.content = content;
        return this;
    }

    /** Body text of a postString(). */
    public RequestBuilder content(String content) {
        this.content = content;
        return this;
    }

    public RequestBuilder mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public RequestCall build() {
        RequestBody body = null;
        if (content != null) {
            body = RequestBody.create(mediaType, content);
        } else if ("POST".equals(method)) {
            body = new FormBody.Builder().build();
        } else if ("PUT".equals(method)) {
            body = RequestBody.create(mediaType, "");
        }
        return new RequestCall(request.method(method, body).build(), id);
    }
}
