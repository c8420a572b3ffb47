/*
 * Forwards the update-devices broadcast as mCallback(0, 81, 0, null) on the receiving Context,
 * which must implement MCallback or the cast throws ClassCastException.
 */
package com.mx.elvovel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mx.elvovel.listener.MCallback;
import com.mx.elvovel.util.LogUtil;

public class MPushReceiver extends BroadcastReceiver {

    public static final String ACTION_UPDATE_DEVICES	= "com.mx.elvovel.update_devices";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or intent is skipped before the cast, so no callback fires for it.
        if(context!=null && intent!=null){
            MCallback mc = (MCallback) context ;
            LogUtil.d("onReceive() action="+intent.getAction());
            if(ACTION_UPDATE_DEVICES.equals(intent.getAction())){
                mc.mCallback(0,81,0,null);
            }
        }
    }

}
