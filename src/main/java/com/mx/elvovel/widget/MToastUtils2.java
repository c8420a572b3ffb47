/*
 * Shows a two-line centred toast, a seconds value over a label, built once in the constructor.
 * Both toast methods write into the same two TextViews and show the one Toast again. The
 * one-argument form supplies the default label from resources, which is why the Context is kept.
 */
package com.mx.elvovel.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.elvovel.R;

/**
 * Countdown toast for the network-setup screens: the remaining seconds above a label. Without a
 * label it says "connecting" (R.string.lianjiezhong). The same Toast is reused, so repeated taps
 * update the number instead of queueing toasts.
 */
public class MToastUtils2 {

    /**
     * Kept only so toast(String) can look up the default label string.
     */
    private Context context;
    private Toast toast;
    private TextView textSeconds;
    private TextView textLabel;

    public MToastUtils2(Context ctx) {
        context = ctx;
        View view = LayoutInflater.from(ctx).inflate(R.layout.my_toast_layout_2, null);
        // text_1 holds the seconds value and text_2 the label beneath it.
        textSeconds = (TextView) view.findViewById(R.id.text_1);
        textLabel = (TextView) view.findViewById(R.id.text_2);
        toast = new Toast(ctx.getApplicationContext());
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
    }

    public void toast(String seconds) {
        // Delegates to the two-argument form, so both paths update both TextViews and call show
        // once.
        toast(seconds, context.getString(R.string.lianjiezhong));
    }

    public void toast(String seconds, String label) {
        textSeconds.setText(seconds);
        textLabel.setText(label);
        toast.show();
    }
}
