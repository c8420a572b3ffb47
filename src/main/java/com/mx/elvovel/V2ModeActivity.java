/*
 * Lets the user pick one of three modes, shown as a check mark on one of three rows. init shows
 * progress and requests the current mode; reply 1040 stores it in curMode and checks the matching
 * row. Tapping a row checks it, sets selMode and sends that mode at once; reply 1041 toasts the
 * name matching selMode. Leaving sends selMode again only when it differs from curMode.
 */
package com.mx.elvovel;

import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.mx.elvovel.network.MRequestUtil;

/**
 * V2模式配置
 */
public class V2ModeActivity extends BaseActivity {

    private ImageView imgGou1,imgGou2,imgGou3;
    /**
     * curMode is the mode last reported by reply 1040, while selMode is the row checked on screen
     * and is changed only by refresh.
     */
    private int curMode = 0;
    private int selMode = 0;

    public void baseHandleMessage(Message msg) {
        switch (msg.what) {
            case 1040:
                dismissProgress();
                if (null != msg.obj) {
                    // Parsed through its string form, so msg.obj must hold a decimal integer.
                    int mode = Integer.valueOf(msg.obj+"");
                    curMode = mode;
                    refresh(mode);
                }
                break;
            case 1041:
                dismissProgress();
                if (selMode == 0) {
                    showMToast(""+getString(R.string.v2_mode_1));
                } else if (selMode == 1) {
                    showMToast(""+getString(R.string.v2_mode_2));
                } else if (selMode == 2) {
                    showMToast(""+getString(R.string.v2_mode_3));
                }
                break;
            default:
                break;
        }
    }

    public void init() {
        setContentView(R.layout.v2_mode_layout);
        // 返回
        findViewById(R.id.vm_back_id).setOnClickListener(this);
        // ok
        findViewById(R.id.vm_ok_id).setOnClickListener(this);
        // item
        findViewById(R.id.vm_rlayout1).setOnClickListener(this);
        findViewById(R.id.vm_rlayout2).setOnClickListener(this);
        findViewById(R.id.vm_rlayout3).setOnClickListener(this);
        imgGou1 = (ImageView) findViewById(R.id.vm_item_img_1);
        imgGou2 = (ImageView) findViewById(R.id.vm_item_img_2);
        imgGou3 = (ImageView) findViewById(R.id.vm_item_img_3);
        showProgressDialog(null);
        MRequestUtil.reqV2ModeGet(this);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.vm_back_id:
                // 保存设置
                if (curMode != selMode) {
                    // For example, reply 1040 reports 0 and the user taps the third row, so
                    // selMode 2 is sent. curMode is still 0, so 2 is sent again here, without a
                    // progress dialog, before leaving.
                    MRequestUtil.reqV2ModeSet(this, selMode);
                }
                back();
                break;
            case R.id.vm_rlayout1:
                refresh(0);
                showProgressDialog(null);
                MRequestUtil.reqV2ModeSet(this, selMode);
                break;
            case R.id.vm_rlayout2:
                refresh(1);
                showProgressDialog(null);
                MRequestUtil.reqV2ModeSet(this, selMode);
                break;
            case R.id.vm_rlayout3:
                refresh(2);
                showProgressDialog(null);
                MRequestUtil.reqV2ModeSet(this, selMode);
                break;
        }
    }

    /**
     * Any value other than 0, 1 or 2 leaves the check marks and selMode as they were.
     */
    private void refresh(int mode) {
        if (mode == 0) {
            imgGou1.setVisibility(View.VISIBLE);
            imgGou2.setVisibility(View.INVISIBLE);
            imgGou3.setVisibility(View.INVISIBLE);
            selMode = 0;
        } else if (mode == 1) {
            imgGou1.setVisibility(View.INVISIBLE);
            imgGou2.setVisibility(View.VISIBLE);
            imgGou3.setVisibility(View.INVISIBLE);
            selMode = 1;
        } else if (mode == 2) {
            imgGou1.setVisibility(View.INVISIBLE);
            imgGou2.setVisibility(View.INVISIBLE);
            imgGou3.setVisibility(View.VISIBLE);
            selMode = 2;
        }
    }

    private void back() {
        actZoomOut();
    }

    public void clearData() {
    }

    public void onBackPressed() {
        back();
    }

}
