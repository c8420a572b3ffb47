/*
 * Stand-in for the Getui push SDK (com.igexin.sdk), a vendor push service that is not rebuilt. No
 * push ever arrives. The state the app sets is kept in memory so it can be read back: whether
 * the SDK was initialized, the alias bound to this device and whether push is turned on. As with
 * the service itself, an alias can only be bound once initialize has run.
 */
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static PushManager instance;

    private boolean initialized;
    private boolean pushOn;
    private String alias;

    public static synchronized PushManager getInstance() {
        if (instance == null) {
            instance = new PushManager();
        }
        return instance;
    }

    public synchronized void initialize(Context context) {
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

    /** The alias bound now, or null. */
    public synchronized String getAlias() {
        return alias;
    }

    public synchronized boolean isPushTurnedOn() {
        return pushOn;
    }
}
