/*
 * Transfers files over plain HTTP, each call on a new thread of its own. postRequestWithByte
 * uploads bytes as a multipart POST carrying the app key from ConfigApp and passes a 200 body to
 * MParse. downloadHead streams a URL into one fixed file on the SD card. Both report through
 * MCallback, but downloadHead calls it only on success.
 */
package com.mx.elvovel.network;

import com.mx.elvovel.listener.MCallback;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.util.DeviceUtil;
import com.mx.elvovel.util.FileUtils;
import com.mx.elvovel.util.LogUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class PhotoUtil {
    /**
     * Every download goes to this one name under /dm/image/, so each download replaces the
     * previous one.
     */
    public static final String FILE_NAME = "elvovel_temp.mx";

    /**
     * Sends the params and the bytes as one multipart POST on a new thread. When offline nothing
     * happens and mc is never called. A non-200 status reports -1, and an exception (timeout,
     * refused connection) reports -2, as a failed MRequest does.
     */
    public static void postRequestWithByte(final String url, final Map<String, Object> rawParams, final byte[] bytes, final int reqType, final MCallback mc) {
        if (DeviceUtil.isNetworkConnected()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DefaultHttpClient client = new DefaultHttpClient();
                    try {
                        HttpPost httppost = new HttpPost(url);
                        httppost.setHeader("app_key", ConfigApp.getAppKey());
                        // The attachment is named from the current time with a .jpg suffix,
                        // whatever the bytes actually contain.
                        ByteArrayBody arrayBody = new ByteArrayBody(bytes, System.currentTimeMillis() + ".jpg");
                        MultipartEntity reqEntity = new MultipartEntity();
                        for (String key : rawParams.keySet()) {
                            // Every value is turned into text with String.valueOf, so a null value
                            // is sent as the string null.
                            String paramValue = String.valueOf(rawParams.get(key));
                            reqEntity.addPart(key, new StringBody(paramValue, Charset.forName("utf8")));
                        }
                        reqEntity.addPart("attachment", arrayBody);
                        httppost.setEntity(reqEntity);
                        HttpResponse httpResponse = client.execute(httppost);
                        if (httpResponse.getStatusLine().getStatusCode() == 200) {
                            String result = EntityUtils.toString(httpResponse.getEntity());
                            // Parsing sits inside the try, so an exception thrown by MParse or by
                            // the callback is also reported as -2.
                            MParse.parse(reqType, result, mc);
                        } else {
                            mc.mCallback(-1, reqType, 0, null);
                            LogUtil.e("postRequestWithByte type=" + reqType);
                        }
                    } catch (Exception e) {
                        LogUtil.e("postRequestWithByte type=" + reqType + " e=" + e.toString());
                        mc.mCallback(-2, reqType, 0, null);
                    } finally {
                        // Runs on success and failure alike and frees the client's connections.
                        client.getConnectionManager().shutdown();
                    }

                }
            }).start();
        }
    }


    /**
     * Makes no connectivity check. Reports 0 with null once the file is saved. Any failure is only
     * printed and mc is not called; this includes an HTTP error status, which makes getInputStream
     * throw.
     */
    public static void downloadHead(final String urlStr, final int reqType, final MCallback mc) {
        final String sdcardDir = FileUtils.getSDCardPath();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(urlStr);
                    HttpURLConnection con = (HttpURLConnection) url.openConnection();
                    con.setDoInput(true);
                    con.connect();
                    InputStream inputStream = con.getInputStream();
                    // The old file is deleted before the new one is saved, so no stale content
                    // remains.
                    FileUtils.deleteFile(sdcardDir + "/dm/image/", FILE_NAME);
                    FileUtils.saveToSdcard(inputStream, sdcardDir + "/dm/image/", FILE_NAME);
                    mc.mCallback(0, reqType, 0, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

}
