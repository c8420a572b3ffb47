package com.mx.elvovel.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.mx.elvovel.R;
import com.mx.elvovel.util.StringUtil;

/**
 * Loading dialog showing a spinning image with an optional message. Each show call inflates and
 * installs a new content view.
 */
public class ProgressDialogBuilder extends Dialog {

    private TextView text;

    /**
     * The theme argument is ignored. The dialog always uses the loading_dialog style.
     */
    public ProgressDialogBuilder(Context context, int theme) {
        super(context, R.style.loading_dialog);
    }

    public void show(Context context, String msg){
        // Null or empty text, as judged by StringUtil, falls back to the image-only layout.
        if(!StringUtil.isStringEmpty(msg)){
            show1(context, msg);
        }else{
            // That layout has no load_text view, so updateMsg afterwards changes no visible text.
            show2(context);
        }
    }

    public void show(Context context, int msg){
        // 0 is never a valid resource id, so it means no message.
        if(msg != 0){
            show1(context, msg);
        }else{
            show2(context);
        }
    }

    private void show1(Context context, String msg){
        View view = LayoutInflater.from(context).inflate(R.layout.loading_layout, null, false);
        ImageView image = (ImageView) view.findViewById(R.id.load_img);
        text = (TextView) view.findViewById(R.id.load_text);
        Animation animation = AnimationUtils.loadAnimation(context,
                R.anim.loading_animation);
        image.startAnimation(animation);

        text.setText(msg);

        // Replacing the content view restarts the animation if the dialog is already showing.
        setContentView(view);
        show();
    }

    private void show1(Context context, int msg){
        View view = LayoutInflater.from(context).inflate(R.layout.loading_layout, null, false);
        ImageView image = (ImageView) view.findViewById(R.id.load_img);
        text = (TextView) view.findViewById(R.id.load_text);
        Animation animation = AnimationUtils.loadAnimation(context,
                R.anim.loading_animation);
        image.startAnimation(animation);

        text.setText(msg);

        setContentView(view);
        show();
    }

    private void show2(Context context){
        View view = LayoutInflater.from(context).inflate(R.layout.loading_layout_3, null, false);
        ImageView image = (ImageView) view.findViewById(R.id.load_img);
        Animation animation = AnimationUtils.loadAnimation(context,
                R.anim.loading_animation);
        image.startAnimation(animation);

        setContentView(view);
        show();
    }

    /**
     * flag is not read. This variant has no animated image and makes the dialog cancelable.
     */
    public void show(Context context, String msg, boolean flag){
        View view = LayoutInflater.from(context).inflate(R.layout.loading_layout_2, null, false);
        text = (TextView) view.findViewById(R.id.load_text);
        text.setText(msg);

        // Other show variants leave cancelability alone, so a previous setCancelable(false) stays
        // in effect for them.
        setCancelable(true);
        setContentView(view);
        show();
    }

    /**
     * Null or empty text is ignored. Before any text layout has been shown, text is null and
     * nothing happens.
     */
    public void updateMsg(String msg){
        if(!StringUtil.isStringEmpty(msg)){
            if(text != null){
                text.setText(msg);
            }
        }
    }

    /**
     * An id of 0 is ignored, matching show(Context, int).
     */
    public void updateMsg(int msg){
        if(msg != 0 && text != null){
            text.setText(msg);
        }
    }
    /**
     *
     * @Title: cancel
     * @Description: cancel loadingDialog
     */
    @Override
    public void cancel() {
        super.cancel();
    }

    /**
     *
     * @Title: dismiss
     * @Description: dismiss loadingDialog
     */

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     *
     * @param flag
     *            false cannot be canceled by the back key; true can be canceled by the back key
     * @Title: setCancelable
     * @Description: set whether can be canceled by the back key
     */

    @Override
    public void setCancelable(boolean flag) {
        super.setCancelable(flag);
    }

    /**
     *
     * @param cancel
     *            false not canceled by touching outside; true canceled by touching outside
     * @Title: setCanceledOnTouchOutside
     * @Description: set whether can be canceled or not by touching outside
     */

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
    }

    /**
     *
     * @return boolean
     * @Title: isShowing
     * @Description: check whether the loadingDialog is showing or not
     */

    @Override
    public boolean isShowing() {
        return super.isShowing();
    }
}
