/*
 * Runs the app's HTTP calls through OkHttpUtils on a shared pool of ten threads and hands every
 * response body, with its reqType, to MParse, which reports to the caller's MCallback. Each method
 * sends the app_key header. doGet, doPost and doPut first check connectivity and report 3 at once
 * when offline, while doDelete, doPostJson and doPutJson send regardless, so their offline
 * failures arrive through onError. Failures are reported as -2, except for the reqTypes a method
 * chooses to silence, and doGet adds 4 for parse errors.
 */
package com.mx.elvovel.network;

import com.mx.elvovel.listener.MCallback;
import com.mx.elvovel.util.DeviceUtil;
import com.mx.elvovel.util.LogUtil;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.MediaType;

import org.json.JSONException;

/**
 * @category 网络请求器
 */
public class MRequest {
    /**
     * The single shared instance comes from getInstance. destory shuts its pool down (requests
     * already queued still run) and drops the reference, so the next getInstance builds a new
     * instance that creates its own pool on first request.
     */
    private static MRequest instance;
    /**
     * Created lazily by getExecutor as a fixed pool. destory casts this field to ExecutorService,
     * which holds because newFixedThreadPool is the only value ever assigned to it.
     */
    private Executor executor;
    /**
     * At most ten submitted request tasks run at once; further tasks wait in the pool's queue.
     */
    private static final int NTHREADS = 10;

    /**
     * Synchronized so that two threads calling at the same moment cannot each build an instance.
     */
    public static synchronized MRequest getInstance() {
        if (instance == null) {
            instance = new MRequest();
        }
        return instance;
    }

    /**
     * Sends a GET and routes the body by reqType. 1072, 1150 and 1153 go to parsers that also
     * receive isLoadMore; every other type goes to MParse.parse, where isLoadMore is ignored.
     * Offline yields 3 and a failed call yields -2, except for the silenced types below.
     */
    public void doGet(final String url, final int reqType, final MCallback oc, final String appKey, final boolean isLoadMore) {
        if (!DeviceUtil.isNetworkConnected()) {
            // The same eight types are silenced when offline and in onError. The two lists are
            // identical, so editing only one makes offline and failed calls behave differently for
            // that type.
            if (reqType == 1020
                    || reqType == 1030
                    || reqType == 1021
                    || reqType == 1029
                    || reqType == 1036
                    || reqType == 1071
                    || 1500 == reqType
                    || reqType == 1701
                    ) {
                //这几种请求不调用失败回调
            } else {
                // 3 is the offline code here and in doPost and doPut; the last two arguments are
                // always 0 and null.
                oc.mCallback(3, reqType, 0, null);
            }
        } else {
            // The work runs on the pool, so doGet returns at once and every result comes back only
            // through oc.
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // The id 100 is passed back to both callbacks as id, which neither of them
                    // reads.
                    OkHttpUtils
                            .get()
                            .url(url)
                            .id(100)
                            .addHeader("app_key", appKey)
                            .build()
                            .execute(new StringCallback() {
                                @Override
                                public void onError(Call call, Exception e, int id) {
                                    // Logged together with reqType, so a silenced failure still
                                    // leaves a trace.
                                    LogUtil.e("doGet() e:" + e.toString() + " reqType=" + reqType);
                                    if (reqType == 1020
                                            || reqType == 1030
                                            || reqType == 1021
                                            || reqType == 1029
                                            || reqType == 1036
                                            || reqType == 1071
                                            || 1500 == reqType
                                            || reqType == 1701
                                            ) {
                                        //这几种请求不调用失败回调
                                    } else {
                                        // -2 is the failure code used by every request method in
                                        // this class, and by PhotoUtil on an exception.
                                        oc.mCallback(-2, reqType, 0, null);
                                    }

                                }

                                @Override
                                public void onResponse(String response, int id) {
                                    // A JSONException from the paged parsers is reported as 4,
                                    // as MParse.parse reports its own parse errors.
                                    try {
                                        // Each branch matches an exact reqType. A new paged type
                                        // needs its own branch here, or its isLoadMore flag never
                                        // reaches a parser.
                                        if (reqType == 1072) {
                                            MParse.parseCheckList(reqType, response, oc, isLoadMore);
                                        } else if (reqType == 1150) {
                                            MParse.parseComments(reqType, response, oc, isLoadMore);
                                        } else if (reqType == 1153) {
                                            MParse.parseCommentsUnread(reqType, response, oc, isLoadMore);
                                        } else {
                                            MParse.parse(reqType, response, oc);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // 4 marks a response that arrived but could not be parsed,
                                        // which keeps it distinct from -2.
                                        oc.mCallback(4, reqType, 0, null);
                                    }
                                }

                            });
                }
            });
        }
    }

    /**
     * Sends a POST with nothing added but the app_key header, so all data must travel in the url.
     * Offline reports 3, and any failure reports -2 for every reqType, because no type is silenced
     * here.
     */
    public void doPost(final String url, final int reqType, final String appKey, final MCallback oc) {
        if (!DeviceUtil.isNetworkConnected()) {
            oc.mCallback(3, reqType, 0, null);
        } else {
            getExecutor().execute(new Runnable() {

                @Override
                public void run() {
                    OkHttpUtils
                            .post()
                            .url(url)
                            .addHeader("app_key", appKey)
                            .build()
                            .execute(new StringCallback() {
                                @Override
                                public void onError(Call call, Exception e, int id) {
                                    LogUtil.e("doPost() e:" + e.toString());
                                    oc.mCallback(-2, reqType, 0, null);
                                }

                                @Override
                                public void onResponse(String response, int id) {
                                    // The raw body is logged before parsing, so a parse failure
                                    // can still be compared with what the server sent.
                                    LogUtil.d("doPost()type=" + reqType + " url--->" + url + "\n" + response);
                                    MParse.parse(reqType, response, oc);
                                }
                            });
                }
            });
        }
    }

    /**
     * Takes appKey before reqType, unlike doPost. Because one is a String and the other an int, a
     * call with the two swapped fails to compile instead of sending the wrong request.
     */
    public void doPut(final String url, final String appKey, final int reqType, final MCallback oc) {
        if (!DeviceUtil.isNetworkConnected()) {
            oc.mCallback(3, reqType, 0, null);
        } else {
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    // The body is always the fixed string "elvovel". Use doPutJson to send real
                    // content.
                    OkHttpUtils
                            .put()
                            .requestBody("elvovel")
                            .url(url)
                            .addHeader("app_key", appKey)
                            .build()
                            .execute(new StringCallback() {

                                @Override
                                public void onError(Call call, Exception e, int id) {
                                    LogUtil.e("doPut() e:" + e.toString());
                                    oc.mCallback(-2, reqType, 0, null);
                                }

                                @Override
                                public void onResponse(String response, int id) {
                                    LogUtil.d("doPut()type=" + reqType + " url--->" + url + "\n" + response);
                                    MParse.parse(reqType, response, oc);
                                }

                            });
                }
            });

        }
    }

    /**
     * Unlike doGet, doPost and doPut, this method makes no connectivity check. An offline call is
     * still submitted and fails through onError with -2.
     */
    public void doDelete(final String url, final int reqType, final MCallback oc, final String appKey) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                OkHttpUtils
                        .delete()
                        .url(url)
                        .addHeader("app_key", appKey)
                        .build()
                        .execute(new StringCallback() {

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                LogUtil.e("doDelete() e:" + e.toString());
                                oc.mCallback(-2, reqType, 0, null);
                            }

                            @Override
                            public void onResponse(String response, int id) {
                                LogUtil.d("doDelete()type=" + reqType + " url--->" + url + "\n" + response);
                                MParse.parse(reqType, response, oc);
                            }

                        });
            }
        });

    }

    /**
     * Posts json as the body with an explicit JSON UTF-8 media type. No connectivity check is
     * made, so offline failures come through onError.
     */
    public void doPostJson(final String url, final String json, final int reqType, final MCallback oc, final String appKey) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                OkHttpUtils
                        .postString()
                        .url(url)
                        .addHeader("app_key", appKey)
                        .mediaType(MediaType.parse("application/json; charset=utf-8"))
                        .content(json)
                        .build()
                        .execute(new StringCallback() {

                            @Override
                            public void onError(Call call, Exception e, int id) {
                                // Types 1500, 1007 and 1023 get no callback and no log line on
                                // failure. 1510 gets -2 with -1 as the last argument instead of
                                // null, also without a log line.
                                if (reqType != 1500 && reqType != 1007 && reqType != 1023) {
                                    if (reqType == 1510) {
                                        oc.mCallback(-2, reqType, 0, -1);
                                    } else {
                                        LogUtil.e("doPostJson() e:" + e.toString() + " reqType=" + reqType);
                                        oc.mCallback(-2, reqType, 0, null);
                                    }
                                }
                            }

                            @Override
                            public void onResponse(String response, int id) {
                                LogUtil.d("doPostJson()type=" + reqType + " url=" + url + " | result=" + response);
                                MParse.parse(reqType, response, oc);
                            }
                        });
            }
        });
    }

    /**
     * Sends json as the PUT body without setting a media type, unlike doPostJson. Errors always
     * report -2.
     */
    public void doPutJson(final String url, final String json, final int reqType, final MCallback oc, final String appKey) {
        getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                OkHttpUtils
                        .put()
                        .addHeader("app_key", appKey)
                        .url(url)
                        .requestBody(json)
                        .build()
                        .execute(new StringCallback() {
                            @Override
                            public void onError(Call call, Exception e, int id) {
                                LogUtil.e("doPutJson() e:" + e.toString());
                                oc.mCallback(-2, reqType, 0, null);
                            }

                            @Override
                            public void onResponse(String response, int id) {
                                LogUtil.d("doPutJson()type=" + reqType + " url=" + url + "\nresult=" + response);
                                MParse.parse(reqType, response, oc);
                            }
                        });
            }
        });
    }

    /**
     * Creates the pool on first use. Every method in this class goes through here rather than
     * reading the field, so the pool exists before execute is called.
     */
    public Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(NTHREADS);
        }

        return executor;
    }

    /**
     * After shutdown, a caller still holding the old instance would get a
     * RejectedExecutionException on its next request, because a shut-down pool refuses new tasks.
     */
    public static void destory() {
        // Skipped when no request was ever made, since the pool is then never created.
        if (instance != null && instance.executor != null) {
            ((ExecutorService) instance.executor).shutdown();
        }
        instance = null;
    }
}
