/*
 * Builds a settings screen with three rows: a version row that checks for updates, an about panel,
 * and a reminder-rate row whose value comes from a number picker in a bottom panel. init loads the
 * rate array before initComp runs, because initNumberPicker reads it to label text3 and fill the
 * picker. Opening the screen starts a silent update check that only changes the row text and
 * hasNewVersion. Tapping the row starts a second check with a popup. Scrolling the picker only
 * records curIndex, and the chosen rate reaches text3 only when the right button confirms it.
 */
package com.mx.elvovel;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.mx.elvovel.numberpicker.CustomNumberPicker;
import com.mx.elvovel.numberpicker.NumberPicker;
import com.mx.elvovel.view.BaseRelativeLayout;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

public class SettingActivity extends BaseActivity{
    
    private TextView text1;
    /**
     * Set only by the silent check in initComp: true after status 0, false after status 1, and
     * unchanged for any other status.
     */
    private boolean hasNewVersion;
    private BaseRelativeLayout aboutLayout,rlayout3;
    private String[] rate;
    /**
     * Index into rate that is shown and preselected. It starts at 1, so rate_arr needs at least
     * two entries or initNumberPicker throws an index error.
     */
    private int curIndex=1;
    private CustomNumberPicker picker;
    private TextView text3;
    public void init() {
        setContentView(R.layout.setting);
        //数据
        rate=getResources().getStringArray(R.array.rate_arr);
        initComp();
    }
    /**
     * Codes 1011 and 1012 are handled the same way: both close the progress dialog and call
     * updateView. Other codes are ignored.
     */
    public void baseHandleMessage(Message msg) {
        switch (msg.what) {
            case 1011:
                dismissProgress();
                updateView();
                break;
            case 1012:
                dismissProgress();
                updateView();
                break;
            default:
                break;
        }
    }
 
    private void initComp(){
        // Stays empty if the package lookup fails, so the row then shows a blank version inside
        // the parentheses.
        String versionName="";
        try {
            PackageManager pkgMgr = getPackageManager();  
            PackageInfo info = pkgMgr.getPackageInfo(getPackageName(), 0); 
            versionName=info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        findViewById(R.id.back_id).setOnClickListener(this);
        
        text1=(TextView)findViewById(R.id.item_1);
        text1.setText(getString(R.string.banbengengxin)+"("+getString(R.string.danqianbanben)+" "+versionName+")");
        text1.setOnClickListener(this);
        findViewById(R.id.item_2).setOnClickListener(this);
        aboutLayout=(BaseRelativeLayout)findViewById(R.id.set_about_layout);
        aboutLayout.setOnClickListener(this);
        //检查更新
        UmengUpdateAgent.setUpdateAutoPopup(false);
        // Auto popup is switched off just before this check, so the check run on screen open shows
        // no dialog and its result goes only to the listener below.
        UmengUpdateAgent.forceUpdate(this);
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
                switch (updateStatus) {
                case 0: // has update
                    text1.setText(getString(R.string.faxianxinbanben));
                    hasNewVersion=true;
                    break;
                case 1: // has no update
                    hasNewVersion=false;
                    break;
                default:
                    break;
                }
            }
        });
        //提醒
        rlayout3=(BaseRelativeLayout)findViewById(R.id.set_rlayout3);
        picker=(CustomNumberPicker)findViewById(R.id.picker_id_1);
        text3=(TextView)findViewById(R.id.item_3);
        rlayout3.setOnClickListener(this);
        text3.setOnClickListener(this);
        findViewById(R.id.picker_left_btn).setOnClickListener(this);
        findViewById(R.id.picker_right_btn).setOnClickListener(this);
        
        initNumberPicker();
    }
    
    
    
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_id:
            doBack();
            break;
        // The left button and a tap on the panel background close the panel without touching
        // text3. A scrolled but unconfirmed rate is not shown, though curIndex still holds it.
        case R.id.picker_left_btn:
        case R.id.set_rlayout3:
            rlayout3.setVisibility(View.GONE);
            break;
        case R.id.picker_right_btn:
            rlayout3.setVisibility(View.GONE);
            text3.setText(getString(R.string.tixingpinlv)+""+rate[curIndex]);
            break;
        case R.id.item_1://更新
            // Popup is switched back on for this user-started check. The listener set here takes
            // over later results, showing the update dialog or a no-update toast.
            UmengUpdateAgent.setUpdateAutoPopup(true);
            UmengUpdateAgent.forceUpdate(SettingActivity.this);
            UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
                @Override
                public void onUpdateReturned(int updateStatus,UpdateResponse updateInfo) {
                    switch (updateStatus) {
                    case 0: // has update
                        UmengUpdateAgent.showUpdateDialog(SettingActivity.this, updateInfo);
                        break;
                    case 1: // has no update
                        showMToast(getString(R.string.version_tip_2));
                        break;
                    default:
                        break;
                    }
                }
            });
            break;
        case R.id.item_2:
            aboutLayout.mRightIn();
            break;
        case R.id.item_3:
            rlayout3.setVisibility(View.VISIBLE);
            rlayout3.mBottomIn(400L);
            break;
        default:
            break;
        }
    }
    
    private void updateView() {}
    
    /**
     * Back closes the about panel first if it is visible, and leaves through actZoomOut only when
     * it is not. The back view and the system back key both come here.
     */
    private void doBack() {
        if(aboutLayout.getVisibility()==View.VISIBLE){
            aboutLayout.mRightOut();
        }else{
            actZoomOut();
        }
    }

    public void onBackPressed() {
        doBack();
    };

    public void clearData() {
        rate =null;
    }
    
    /**
     * Fills the picker with the rate strings over indices 0 to rate.length-1, with curIndex
     * selected. For example, a five-entry array gives the range 0..4, starting at 1.
     */
    private void initNumberPicker(){
        text3.setText(getString(R.string.tixingpinlv)+""+rate[curIndex]);
        picker.setDisplayedValues(rate);
        picker.setMaxValue(rate.length-1);
        picker.setValue(curIndex);
        picker.setMinValue(0);
        picker.setFocusable(false);
        picker.setFocusableInTouchMode(true);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal,int newVal) {
                // Only records the index; text3 changes when the right button is tapped.
                curIndex=newVal;
            }
        });               
    }
}
