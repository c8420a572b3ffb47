/*
 * Stand-in for the Umeng auto-update SDK (com.umeng.update), a discontinued vendor service that is
 * not rebuilt. There is never a newer version to offer: forceUpdate answers "no update" (status 1,
 * no UpdateResponse) to the listener set at the time, later on the main thread as the SDK's check
 * would, and nothing is ever shown.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
    /** The status the listener hears when there is no newer version. */
    static final int NO_UPDATE = 1;

    private static UmengUpdateListener listener;

    /** Whether the SDK would show its own dialog; with no update there is nothing to show. */
    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setUpdateListener(UmengUpdateListener updateListener) {
        listener = updateListener;
    }

    public static void forceUpdate(Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onUpdateReturned(NO_UPDATE, null);
                }
            }
        });
    }

    /** Only reached with an update on offer, which never happens here. */
    public static void showUpdateDialog(Context context, UpdateResponse response) {
    }
}
