package com.mx.elvovel.network;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @category 主界面定时刷新
 * Once started, posts message 54 to MainActivity's handler every PERIOD ms; MainActivity answers
 * 54 with a checker status request (1030). destory cancels the timer and drops the instance.
 */
public class TimerManager {
    private static TimerManager instance;
    private static final long PERIOD = 60 * 1000;
    private Timer timer;

    public static synchronized TimerManager getInstance() {
        if (instance == null) {
            instance = new TimerManager();
        }
        return instance;
    }

    /**
     * A second call replaces the running timer, so only one timer ever posts. The first tick
     * comes after one PERIOD, since the login flow already asks for the status.
     */
    public void startTimer(final Handler handler) {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(54);
            }
        }, PERIOD, PERIOD);
    }

    public static synchronized void destory() {
        if (instance != null && instance.timer != null) {
            instance.timer.cancel();
        }
        instance = null;
    }
}
