package com.mx.elvovel.network;

import android.os.Handler;

/**
 * @category 主界面定时刷新
 * Once started, posts message 54 to MainActivity's handler every PERIOD ms; MainActivity answers
 * 54 with a checker status request (1030). destory stops the ticks and drops the instance.
 */
public class TimerManager {
    private static TimerManager instance;
    private static final long PERIOD = 60 * 1000;
    private Handler handler;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            handler.sendEmptyMessage(54);
            handler.postDelayed(this, PERIOD);
        }
    };

    public static synchronized TimerManager getInstance() {
        if (instance == null) {
            instance = new TimerManager();
        }
        return instance;
    }

    /**
     * A second call replaces the running ticks, so only one timer ever posts. The first tick
     * comes after one PERIOD, since the login flow already asks for the status.
     */
    public void startTimer(Handler handler) {
        stop();
        this.handler = handler;
        handler.postDelayed(tick, PERIOD);
    }

    private void stop() {
        if (handler != null) {
            handler.removeCallbacks(tick);
        }
    }

    public static synchronized void destory() {
        if (instance != null) {
            instance.stop();
        }
        instance = null;
    }
}
