/*
 * A wrap-content drop-down with two tappable rows, shown under an anchor view. Callers attach one
 * click listener per row and then call show, which places the popup using three dimension
 * resources.
 */
package com.mx.elvovel.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.mx.elvovel.R;

public class PowerPopupMenu extends PopupWindow{

    private LinearLayout layout1;
    private LinearLayout layout2;
    /**
     * Kept for the resource lookups in show.
     */
    private Context context;

    public PowerPopupMenu(Context context) {
        super(context);
        this.context = context;
        View view = LayoutInflater.from(context).inflate(R.layout.power_popup_menu_layout, null);

        layout1 = (LinearLayout)view.findViewById(R.id.power_popup_layout1);
        layout2 = (LinearLayout)view.findViewById(R.id.power_popup_layout2);

        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(false);
        setBackgroundDrawable(new BitmapDrawable());

        //防事件穿透
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Rows with click listeners take their touches first; only touches on the rest of
                // the content reach here, and they are consumed.
                return true;
            }
        });
    }

    public void setLayout1OnclickLisener(View.OnClickListener listener){
        layout1.setOnClickListener(listener);
    }

    public void setLayout2OnclickLisener(View.OnClickListener listener){
        layout2.setOnClickListener(listener);
    }

    public void show(View parent){
        int yoff = (int)context.getResources().getDimension(R.dimen.padding_10);
        // xoff is the close image width minus the padding minus the popup background width; e.g.
        // 40, 10 and 150 px give -120, so the popup starts 120 px left of the anchor's left edge
        // and 10 px below it.
        int xoff = (int)context.getResources().getDimension(R.dimen.add_dev_nick_close_img_w)
                - yoff - (int)context.getResources().getDimension(R.dimen.power_popup_bg_w);
        showAsDropDown(parent, xoff, yoff);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

}
