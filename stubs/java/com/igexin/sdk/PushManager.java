/*
 * Stand-in for the Getui push SDK (com.igexin.sdk), a vendor push service that is not rebuilt,
 * together with the push service's side that a backend calls (pushToAlias). The state the app sets
 * is kept in memory: whether the SDK was initialized, the alias bound to this device and whether
 * push is turned on. As with the service itself, an alias can only be bound once initialize has
 * run. A message pushed to an alias reaches the app only while that alias is bound here and push is
 * on: it is handed, as the SDK hands it, to the app's receiver for the action
 * "com.igexin.sdk.action." + the PUSH_APPID meta-data of the app's manifest, on the main thread.
 */
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.Charset;

/**
 * One synchronized singleton holds the state. turnOnPush before initialize leaves push off, and a
 * missing PUSH_APPID makes every pushToAlias return false.
 */
public class PushManager {
    private static PushManager instance;

    private boolean initialized;
    private boolean pushOn;
    private String alias;
    private Context app;
    private String appId;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    /**
     * The SDK starts its push service here; this only records state. A second call re-reads the
     * meta-data and turns push back on.
     */
    public synchronized void initialize(Context context) {
        app = context.getApplicationContext();
        try {
            ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            appId = info.metaData == null ? null : info.metaData.getString("PUSH_APPID");
        } catch (PackageManager.NameNotFoundException e) {
            appId = null;
        }
        initialized = true;
        pushOn = true;
    }

    public synchronized boolean bindAlias(Context context, String alias) {
        if (!initialized || alias == null || alias.length() == 0) {
            return false;
        }
        this.alias = alias;
        return true;
    }

    /** Unbinds the alias only if it is the one bound. */
    public synchronized boolean unBindAlias(Context context, String alias) {
        if (!initialized || this.alias == null || !this.alias.equals(alias)) {
            return false;
        }
        this.alias = null;
        return true;
    }

    public synchronized void turnOnPush(Context context) {
        pushOn = initialized;
    }

    public synchronized void turnOffPush(Context context) {
        pushOn = false;
    }

    /** The push service's side: sends a message to the alias; false when it reaches no app here. */
    public static boolean pushToAlias(String alias, String payload) {
        final Context to;
        final Intent msg;
        PushManager pm = getInstance();
        synchronized (pm) {
            if (!pm.pushOn || pm.appId == null || pm.alias == null || !pm.alias.equals(alias)) {
                return false;
            }
            to = pm.app;
            msg = new Intent("com.igexin.sdk.action." + pm.appId).setPackage(to.getPackageName())
                    .putExtra(PushConsts.CMD_ACTION, PushConsts.GET_MSG_DATA)
                    .putExtra("payload", payload.getBytes(Charset.forName("UTF-8")));
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                to.sendBroadcast(msg);
            }
        });
        return true;
    }
}
