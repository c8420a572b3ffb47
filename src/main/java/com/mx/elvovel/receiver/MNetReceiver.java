/*
 * Turns incoming broadcasts into numeric messages on the receiving activity: the system
 * connectivity-change action and three app-defined actions map to codes 19, 21, 22 and 23, and any
 * other action is ignored. The receiving Context is cast to BaseActivity, so it must be registered
 * by a BaseActivity or the cast throws ClassCastException.
 */
package com.mx.elvovel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mx.elvovel.BaseActivity;
import com.mx.elvovel.util.LogUtil;

public class MNetReceiver extends BroadcastReceiver {

    public static final String ACTION_NET_CONNECTING  	= "com.mx.elvovel.connecting";
    public static final String ACTION_TCP_CONNECT   	= "com.mx.elvovel.tcp_connect";
    public static final String ACTION_TCP_DISCONNECT   	= "com.mx.elvovel.tcp_disconnect";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent!=null) {
            LogUtil.d("onReceive() action="+intent.getAction());
            // The actions are tested in order and the branches exclude each other, so one
            // broadcast sends at most one message.
            if("android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())){
                ((BaseActivity) context).sendHandlerMessage(19, null);
            }else if(ACTION_TCP_CONNECT.equals(intent.getAction())){
                ((BaseActivity) context).sendHandlerMessage(21, null);
            }
            else if(ACTION_TCP_DISCONNECT.equals(intent.getAction())){
                ((BaseActivity) context).sendHandlerMessage(22,null);
            }
            else if(ACTION_NET_CONNECTING.equals(intent.getAction())){
                ((BaseActivity) context).sendHandlerMessage(23, null);
            }
        }
    }

}
