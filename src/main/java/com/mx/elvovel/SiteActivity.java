/*
 * Shows the current device's nickname, MAC and device ID from MainLogic's device info, and lets
 * the user rename the device or start re-initialization. The rename row slides in the mrlayout1
 * edit panel and shows the ok button. Ok sends a nickname request only for non-empty text that
 * differs from the stored name, and reply 1025 refreshes by that nick, redraws and closes the
 * panel. The r3 row builds a JSON body in markCreate and sends it; reply 1028 opens
 * NetConnectActivity flagged as coming from this screen. Back, from the view or the system key,
 * closes the panel if it is open and otherwise leaves.
 */
package com.mx.elvovel;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mx.elvovel.logic.DataHandle;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.util.DeviceUtil;
import com.mx.elvovel.util.LayoutUtil;
import com.mx.elvovel.util.LogUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.view.BaseRelativeLayout;

import org.json.JSONObject;

public class SiteActivity extends BaseActivity implements View.OnClickListener {

    private EditText nickEdit;
    private BaseRelativeLayout mrlayout1;
    private TextView okText, nickText, macText, deviceIdText;
    
    private TextView title;

    
    @Override
    public void init() {
        setContentView(R.layout.site_layout);
        initData();
        initComp();
    }
    
    public void baseHandleMessage(Message msg) {
        switch (msg.what) {
        case 1025:
            dismissProgress();
            showMToast(getString(R.string.op_tip_success));
            // Reads nickEdit at the time the reply arrives, which is the sent name unless the
            // field was edited meanwhile; updateView then reloads the fields from MainLogic's
            // device info.
            DataHandle.refreshMasterByNick(nickEdit.getText().toString());
            updateView();
            // The panel is closed only if it is still open; if the user already left it, only the
            // toast and refresh happen.
            if (mrlayout1.getVisibility() == View.VISIBLE) {
                okText.setVisibility(View.INVISIBLE);
                title.setText(R.string.zhandianguanli);
                mrlayout1.mRightOut();
            }
            break;

        case 1028:
            dismissProgress();
            Intent intent=new Intent(this, NetConnectActivity.class);
            // The add-to-main type and the from_site extra are both set before NetConnectActivity
            // is started.
            MainLogic.getIns().setAddToMainType(63);
            intent.putExtra("from_site", true);
            startActivity(intent);
            actZoomOut();
            break;
        default:
            break;
        }
    }
  
    
    private void initData() {}

    private void initComp() {
        title=(TextView)findViewById(R.id.title);
        nickText = (TextView) findViewById(R.id.site_nick_text);
        okText = (TextView) findViewById(R.id.ok_id);
        okText.setOnClickListener(this);
        macText = (TextView) findViewById(R.id.mac_text);
        nickEdit = (EditText) findViewById(R.id.site_nick_edit);
        deviceIdText = (TextView) findViewById(R.id.text_device_id);

        LayoutUtil.setInputFilter(nickEdit, 20);
        nickEdit.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                nickEdit.requestFocus();
                nickEdit.setCursorVisible(true);
            }
        });

        findViewById(R.id.back_id).setOnClickListener(this);

        findViewById(R.id.site_rlayout1_text1).setOnClickListener(this);
        findViewById(R.id.site_rlayout1_r1).setOnClickListener(this);
        findViewById(R.id.site_rlayout1_r2).setOnClickListener(this);
        findViewById(R.id.site_rlayout1_r3).setOnClickListener(this);
        mrlayout1 = (BaseRelativeLayout) findViewById(R.id.site_rlayout_1);
        mrlayout1.setOnClickListener(this);
       
        updateView();
    }

    /**
     * Rereads MainLogic's device info on every call; when it is null, the fields keep their
     * earlier text. Focus and cursor are cleared first, so the field looks inactive until the
     * rename row is tapped.
     */
    private void updateView() {
        nickEdit.setCursorVisible(false);
        nickEdit.clearFocus();

        if (null != MainLogic.getIns().getDeviceInfo()) {
            nickEdit.setText(MainLogic.getIns().getDeviceInfo().getNickName());
            nickText.setText(MainLogic.getIns().getDeviceInfo().getNickName());
            if (!StringUtil.isStringEmpty(MainLogic.getIns().getDeviceInfo().getNickName())) {
                // Moves the cursor to the end of the name; this is skipped for an empty name.
                nickEdit.setSelection(nickEdit.getText().toString().length());
            }
            if (!StringUtil.isStringEmpty(MainLogic.getIns().getDeviceInfo().getMac())) {
                // The MAC line is written only when a MAC is present, while the device ID line is
                // written whenever device info exists.
                macText.setText(getString(R.string.mac) + " :  " + MainLogic.getIns().getDeviceInfo().getMac());
            }
            
            deviceIdText.setText(getString(R.string.imei) + " :  " + MainLogic.getIns().getDeviceInfo().getDeviceId());
        }
    }

    public void clearData() {}

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_id:
            // on back
            LayoutUtil.hideSoftInputBoard(SiteActivity.this, nickEdit);
            // With the keyboard hidden, an open edit panel is closed and its title reset. Only
            // when the panel is already closed does back leave the screen.
            if (mrlayout1.getVisibility() == View.VISIBLE) {
                okText.setVisibility(View.INVISIBLE);
                title.setText(R.string.zhandianguanli);
                mrlayout1.mRightOut();
            } else {
                actZoomOut();
            }
            break;
        case R.id.ok_id:// on ok
            // save new nick name
            if (handleDeletedError()) {
                return;
            }
            String nick = nickEdit.getText().toString();
            // Empty text is ignored without feedback and the panel stays open.
            if (!StringUtil.isStringEmpty(nick)) {
                LayoutUtil.hideSoftInputBoard(this, nickEdit);
                // An unchanged name just closes the panel without a request. A new name sends the
                // request and shows progress until message 1025 arrives.
                if (nick.equals(MainLogic.getIns().getDeviceInfo().getNickName())) {
                    if (mrlayout1.getVisibility() == View.VISIBLE) {
                        okText.setVisibility(View.INVISIBLE);
                        title.setText(R.string.zhandianguanli);
                        mrlayout1.mRightOut();
                    }
                } else {
                    MRequestUtil.reqDeviceNickName(MainLogic.getIns().getDeviceInfo().getProductId(), MainLogic
                            .getIns().getDeviceInfo().getDeviceId(), nick, SiteActivity.this);
                    showProgressDialog(null);
                }
            }
            break;
        case R.id.site_rlayout1_text1://重命名
            okText.setVisibility(View.VISIBLE);
            title.setText(R.string.zhandianguanli);
            mrlayout1.setVisibility(View.VISIBLE);
            mrlayout1.mRightIn();
            // updateView clears focus, so it must run before requestFocus here. It reloads the
            // stored name into the field, and then focus, cursor and keyboard are given to the
            // field so typing can start at once.
            updateView();
            nickEdit.requestFocus();
            nickEdit.setCursorVisible(true);
            LayoutUtil.showSoftInputBoard(this, nickEdit);
            break;
        case R.id.site_rlayout1_r3://重新初始化
            showProgressDialog(null);
            // Progress is shown before the request; message 1028 is what closes it on reply.
            markCreate();
            break;
        default:
            break;
        }
    }

    @Override
    public void onBackPressed() {

        if (mrlayout1.getVisibility() == View.VISIBLE) {
            okText.setVisibility(View.INVISIBLE);
            title.setText(R.string.zhandianguanli);
            mrlayout1.mRightOut();
        } else {
            actZoomOut();
        }
    }
    
    /**
     * Sends as one JSON string the current time zone, the old device and product IDs, product_type
     * "checker", and a location object built from the device info's province, city, street, lat
     * and long.
     */
    private void markCreate(){
        if(handleDeletedError()){
            return ;
        }
        JSONObject json=new JSONObject();
        try {
            json.put("time_zone", DeviceUtil.getCurTimeZone());
            json.put("old_device_id", MainLogic.getIns().getDeviceInfo().getDeviceId());
            json.put("old_product_id", MainLogic.getIns().getDeviceInfo().getProductId());
            json.put("product_type", "checker");
            JSONObject location=new JSONObject();
            location.put("province", MainLogic.getIns().getDeviceInfo().getProvince());
            location.put("city", MainLogic.getIns().getDeviceInfo().getCity());
            location.put("street", MainLogic.getIns().getDeviceInfo().getStreet());
            location.put("lat", MainLogic.getIns().getDeviceInfo().getLat());
            location.put("long", MainLogic.getIns().getDeviceInfo().getLon());
            json.put("location", location);
        } catch (Exception e) {
       
        }
        LogUtil.d("reqMarkCreate() json="+json.toString());
        MRequestUtil.reqMarkCreate(SiteActivity.this, json.toString());
    }

}
