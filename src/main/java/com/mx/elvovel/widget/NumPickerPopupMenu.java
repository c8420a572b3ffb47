/*
 * A bottom-anchored time picker popup: two number pickers choose an hour from 00 to 23 and a
 * minute from 00 to 59. OK passes the chosen pair as strings to the callback and then dismisses.
 * The constructor stores the defaults in curH and curM and fills the pickers from them. Change
 * listeners keep both fields in step with the wheels, and the window appears only once show is
 * called.
 */
package com.mx.elvovel.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.elvovel.R;
import com.mx.elvovel.numberpicker.CustomNumberPicker;
import com.mx.elvovel.numberpicker.NumberPicker;

public class NumPickerPopupMenu extends PopupWindow {

    private TextView ok;
    private TextView cancel;

    private LinearLayout root;

    private CustomNumberPicker picker1;
    private CustomNumberPicker picker2;

    /**
     * Overwritten by the constructor arguments before the pickers are set up, so these initial
     * values are never read.
     */
    private String curH = "08";
    private String curM = "00";

    private MCallBack mCallBack;

    public interface MCallBack{
        public void select(String h, String m);
    }
    public NumPickerPopupMenu(Context context, String defH, String defM, MCallBack mCallBack) {
        super(context);

        this.mCallBack = mCallBack;

        View view = LayoutInflater.from(context).inflate(R.layout.num_picker_popup_menu_layout, null);

        setContentView(view);

        root = (LinearLayout) view.findViewById(R.id.popup_root_id);
        RelativeLayout rlayout = (RelativeLayout) view.findViewById(R.id.rlayout);

        ok = (TextView) view.findViewById(R.id.p_ok);
        cancel = (TextView) view.findViewById(R.id.p_cancel);

        picker1 = (CustomNumberPicker)view.findViewById(R.id.number_picker_1);
        picker2 = (CustomNumberPicker)view.findViewById(R.id.number_picker_2);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read through the field, so a callback set later with setmCallBack is the one
                // called; it must not be null when OK is tapped.
                NumPickerPopupMenu.this.mCallBack.select(curH, curM);
                dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Both defaults must parse as integers in initNumberPicker, or the constructor throws
        // NumberFormatException.
        curH = defH;
        curM = defM;
        initNumberPicker();

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        setFocusable(true);
        setOutsideTouchable(false);
        ColorDrawable dw = new ColorDrawable(Color.parseColor("#00000000"));
        setBackgroundDrawable(dw);
        setAnimationStyle(R.style.popwin_anim_style);

        //防事件穿透
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK ){
                    return true;
                }else{
                    return false;
                }
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // Bound to the constructing thread's Looper; the 400 ms delay starts here, not in show,
        // and the colour is set even if the popup has already gone.
        Handler hander = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                root.setBackgroundColor(Color.parseColor("#aaa3a3a3"));
                super.handleMessage(msg);
            }
        };
        hander.sendEmptyMessageDelayed(0, 400);
    }

    public void show(View parent){
        // Anchored to the bottom of the parent's window with no offset; the constructor does not
        // show the popup, so this call is needed.
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    private void initNumberPicker(){
        picker1.setMaxValue(23);
        picker1.setMinValue(0);
        picker1.setFocusable(false);
        picker1.setFocusableInTouchMode(true);

        picker2.setMaxValue(59);
        picker2.setMinValue(0);
        picker2.setFocusable(false);
        picker2.setFocusableInTouchMode(true);

        // One zero-padded label per value, 24 and 60 entries to match the ranges above, with index
        // equal to value because the minimum is 0: i=7 gives "07", i=15 gives "15".
        final String[] arr1 = new String[24];
        for(int i=0;i<24;i++){
            if(i < 10){
                arr1[i] = "0" + i;
            }else{
                arr1[i] = ""+i;
            }
        }
        final String[] arr2 = new String[60];
        for(int i=0;i<60;i++){
            if(i < 10){
                arr2[i] = "0" + i;
            }else{
                arr2[i] = ""+i;
            }
        }
        picker1.setDisplayedValues(arr1);
        picker2.setDisplayedValues(arr2);
        // curH and curM stay as passed until a wheel moves: defH "8" shows 08, but OK without
        // scrolling returns "8", while scrolling to 9 returns "09" from arr1.
        picker1.setValue(Integer.parseInt(curH));
        picker2.setValue(Integer.parseInt(curM));

        picker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                curH = arr1[newVal];
            }
        });
        picker2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                curM = arr2[newVal];
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    public void setmCallBack(MCallBack mCallBack) {
        this.mCallBack = mCallBack;
    }
}
