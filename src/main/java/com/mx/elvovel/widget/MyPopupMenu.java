/*
 * A full-screen confirmation popup with a title, content, OK and cancel, which shows itself from
 * the constructor. fromType picks which views are hidden, how big the inner box is and where the
 * window is placed. Callers then fill in text and click listeners through the setters, which
 * change the popup already on screen. The content view swallows stray touches and the back key,
 * and a Handler sets the root's background colour 400 ms after construction.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mx.elvovel.R;

public class MyPopupMenu extends PopupWindow {
    /**
     * Only these values pick a layout in the constructor; for any other fromType the popup is
     * built but the constructor never shows it.
     */
    public static final int TYPE_FROM_REGISTER = 1;//注册
    public static final int TYPE_FROM_DELETE_DEVICE = 5;//删除设备
    public static final int TYPE_FROM_POWER_MANAGER = 6;//电源管理

    public static final int TYPE_FROM_DIAL = 8;//拨号

    public static final int TYPE_ADD_BIND = 9;//添加绑定

    public static final int TYPE_AM_UNBIND = 10;//am解除绑定

    private TextView title;
    private TextView content;
    private TextView ok;
    private TextView cancel;

    /**
     * Kept as a field so the Handler callback can set its background after the constructor
     * returns.
     */
    private LinearLayout root;

    public MyPopupMenu(Context context, int fromType, View parent) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.my_popup_menu_layout, null);
        root = (LinearLayout) view.findViewById(R.id.popup_root_id);
        RelativeLayout rlayout = (RelativeLayout) view.findViewById(R.id.rlayout);
        title = (TextView) view.findViewById(R.id.p_title);
        content = (TextView) view.findViewById(R.id.p_context);
        ok = (TextView) view.findViewById(R.id.p_ok);
        cancel = (TextView) view.findViewById(R.id.p_cancel);
        ImageView img = (ImageView) view.findViewById(R.id.p_img);
        TextView con2 = (TextView) view.findViewById(R.id.p_context_2);

        setContentView(view);
        // MATCH_PARENT in both directions with a transparent background lets the layout's own
        // views decide what is seen and touched across the screen.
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
                // Returns true for the back key, on both down and up, whenever it reaches the
                // content view, so it goes no further; other keys fall through.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                } else {
                    return false;
                }
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Children with click listeners, such as ok and cancel, get their touches first;
                // only touches no child takes reach here, and they are consumed.
                return true;
            }
        });
        if (fromType == TYPE_FROM_REGISTER) {
            img.setVisibility(View.GONE);
            con2.setVisibility(View.GONE);
            // A negative y moves the centred window up by register_popup_margin; getDimension
            // gives pixels as a float, and the cast drops the fraction.
            showAtLocation(parent, Gravity.CENTER, 0, (int) -context.getResources().getDimension(R.dimen.register_popup_margin));
        } else if (fromType == TYPE_FROM_DELETE_DEVICE || fromType == TYPE_FROM_POWER_MANAGER) {
            img.setVisibility(View.GONE);
            con2.setVisibility(View.GONE);
            content.setVisibility(View.GONE);
            // The cast needs rlayout's parent to be a LinearLayout; editing the params in place
            // works because the popup is measured when showAtLocation runs just after.
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) rlayout.getLayoutParams();
            param.width = (int) context.getResources().getDimension(R.dimen.register_my_popup_menu_2_w);
            param.height = (int) context.getResources().getDimension(R.dimen.register_my_popup_menu_2_h);
            showAtLocation(parent, Gravity.CENTER, 0, 0);
        } else if (fromType == TYPE_FROM_DIAL) {
            img.setVisibility(View.GONE);
            con2.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) rlayout.getLayoutParams();
            param.width = (int) context.getResources().getDimension(R.dimen.register_my_popup_menu_2_w);
            param.height = (int) context.getResources().getDimension(R.dimen.register_my_popup_menu_h);
            showAtLocation(parent, Gravity.CENTER, 0, 0);
        } else if (fromType == TYPE_ADD_BIND) {
            img.setVisibility(View.GONE);
            con2.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) rlayout.getLayoutParams();
            param.width = (int) context.getResources().getDimension(R.dimen.register_my_popup_menu_2_w);
            param.height = (int) context.getResources().getDimension(R.dimen.register_my_popup_menu_2_h);
            showAtLocation(parent, Gravity.CENTER, 0, 0);
        } else if(fromType == TYPE_AM_UNBIND){
            img.setVisibility(View.GONE);
            con2.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) rlayout.getLayoutParams();
            param.width = (int) context.getResources().getDimension(R.dimen.register_my_popup_menu_2_w);
            param.height = (int) context.getResources().getDimension(R.dimen.register_my_popup_menu_h);
            showAtLocation(parent, Gravity.CENTER, 0, 0);
        }

        // new Handler() binds to the calling thread's Looper, so the constructor must run on a
        // thread that has one, normally the main thread.
        Handler hander = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                root.setBackgroundColor(Color.parseColor("#aaa3a3a3"));
                super.handleMessage(msg);
            }
        };
        // The 400 ms counts from construction, and the colour is applied even if the popup has
        // been dismissed by then.
        hander.sendEmptyMessageDelayed(0, 400);
    }

    /**
     * For the known types the constructor has already shown the popup, so this and the other
     * setters change a visible window.
     */
    public void setOkClickListener(View.OnClickListener listener) {
        ok.setOnClickListener(listener);
    }

    public void setCancelClickListener(View.OnClickListener listener) {
        cancel.setOnClickListener(listener);
    }

    public void setTitle(String t) {
        title.setText(t);
    }

    public void setContent(String t) {
        content.setText(t);
    }

    public void setOkText(String t) {
        ok.setText(t);
    }

    public void setCancelText(String t) {
        cancel.setText(t);
    }

    /**
     * @return
     * @Title: getOk
     * @Description: get ok button
     */
    public TextView getOk() {
        return ok;
    }

    /**
     * @return
     * @Title: getCancel
     * @Description: get cancel button
     */
    public TextView getCancel() {
        return cancel;
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

}
