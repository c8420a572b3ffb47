package com.mx.elvovel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.igexin.sdk.PushConsts;
import com.mx.elvovel.listener.MCallback;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.LogUtil;

/**
 * Takes the push service's messages (declared in the manifest for its action) and hands each on as
 * the app's own broadcast. "devices" (the user's device list changed) and "members" (a device's
 * members changed) both refresh the device list; "members" then refreshes the member list, once a
 * device list that carries the new members is in.
 */
public class MPushMsgReceiver extends BroadcastReceiver {

    public static final String ACTION_UPDATE_NOTIFY = "com.mx.elvovel.updatenotify";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle == null || bundle.getInt(PushConsts.CMD_ACTION) != PushConsts.GET_MSG_DATA) {
            return;
        }
        byte[] payload = bundle.getByteArray("payload");
        String msg = payload == null ? "" : new String(payload);
        LogUtil.d("onReceive() push=" + msg);
        context.sendBroadcast(new Intent(MPushReceiver.ACTION_UPDATE_DEVICES));
        if ("members".equals(msg)) {
            final Context app = context.getApplicationContext();
            MRequestUtil.reqDeviceList(new MCallback() {
                @Override
                public void mCallback(int rspType, int reqType, int code, Object obj) {
                    if (rspType == 0 && reqType == 1020) {
                        app.sendBroadcast(new Intent(ACTION_UPDATE_NOTIFY));
                    }
                }
            });
        }
    }
}
