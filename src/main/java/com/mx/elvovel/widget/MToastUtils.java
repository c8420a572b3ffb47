/*
 * Shows short centred toasts from one inflated layout: the constructor builds the Toast once and
 * each toast(msg) call writes the new text into the same TextView and shows the same Toast again.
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
 * Custom-layout toast owned by one activity. The same Toast is reused, so a new message replaces
 * the one still showing instead of queueing behind it.
 */
public class MToastUtils {

    private Toast toast;
    private TextView text;

    /**
     * type 1, the only type requested, uses my_toast_layout_1.
     */
    public MToastUtils(Context ctx, int type) {
        // Inflated with no parent, so the root's layout parameters from the XML are not applied.
        View view = LayoutInflater.from(ctx).inflate(R.layout.my_toast_layout_1, null);
        text = (TextView) view.findViewById(R.id.text_1);
        // The Toast is built on the application context, while the layout itself is inflated from
        // ctx.
        toast = new Toast(ctx.getApplicationContext());
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
    }

    public void toast(String msg) {
        text.setText(msg);
        toast.show();
    }
}
