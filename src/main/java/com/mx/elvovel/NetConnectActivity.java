/*
 * Runs the device network-setup screen as a stack of container layouts, each filled on first use
 * with one setup view, and moves between them by sliding containers in, out or hiding them.
 * initComp picks the entry state from MainLogic's add-to-main type. After that, every step is
 * driven by handler messages handled in baseHandleMessage: Wi-Fi check, location, soft-AP,
 * one-step or hand connection, naming and binding. Progress is shared through the ConnectManager
 * and MainLogic singletons. clearData unregisters the network receiver, stops location updates,
 * destroys ConnectManager and tears down every setup view.
 */
package com.mx.elvovel;

import android.Manifest;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.logic.BindLogic;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.ConnectManager;
import com.mx.elvovel.logic.DataHandle;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.network.MRequestUtil;
import com.mx.elvovel.receiver.MNetReceiver;
import com.mx.elvovel.util.DeviceUtil;
import com.mx.elvovel.util.LogUtil;
import com.mx.elvovel.util.StringUtil;
import com.mx.elvovel.view.BaseRelativeLayout;
import com.mx.elvovel.view.NwAutoConnectView;
import com.mx.elvovel.view.NwHandConnectView;
import com.mx.elvovel.view.NwLocationView;
import com.mx.elvovel.view.NwReNameView;
import com.mx.elvovel.view.NwScanResultView;
import com.mx.elvovel.view.NwSoftApView;
import com.mx.elvovel.view.NwToBindView;
import com.mx.elvovel.widget.MyPopupMenu;
import com.yanzhenjie.permission.AndPermission;

import java.util.List;

/**
 * Each TYPE_ constant is a msg.what value dispatched in baseHandleMessage; the bare codes handled
 * there (19, 24, 1021, 1023, 1025, 1028, 1029, 1035) have no constants.
 */
public class NetConnectActivity extends BaseActivity implements View.OnClickListener, AMapLocationListener {
    public static final int TYPE_2001 = 2001;// 确认停止配网
    public static final int TYPE_2002 = 2002;// 更新softap配网view
    public static final int TYPE_2003 = 2003;// 开始定位
    public static final int TYPE_2004 = 2004;// 定位失败
    public static final int TYPE_2005 = 2005;// 定位成功
    public static final int TYPE_2006 = 2006;// 网络连接wifi成功
    public static final int TYPE_2007 = 2007;// 隐藏定位view
    public static final int TYPE_2008 = 2008;// 隐藏扫描结果view
    public static final int TYPE_2011 = 2011;// 显示命名view
    public static final int TYPE_2013 = 2013;// 一步配网操作中
    public static final int TYPE_2012 = 2012;// 手动配网操作中
    public static final int TYPE_2014 = 2014;// 一步套网无效显示手动
    public static final int TYPE_2015 = 2015;// 重新定位


    /**
     * Container visibility is the screen's state: back(), doBack() and baseHandleMessage all
     * decide what to do by checking which containers are VISIBLE.
     */
    private BaseRelativeLayout nwApViewContainer;// 首次强制/手动配网绑定容器
    private BaseRelativeLayout nwAutoContainer;// 一键配网绑定容器
    private BaseRelativeLayout nwHandContainer;// 手动配网容器
    private BaseRelativeLayout nwLocationViewContainer;// 位置服务
    private BaseRelativeLayout nwRnViewContainer;// 命名view
    private BaseRelativeLayout nwToBindContainer;// 是否绑定view
    /**
     * These stay null until their getter first runs, so code must reach them through the getters
     * rather than the fields.
     */
    private NwReNameView rnView;
    private NwSoftApView apView;// 首次强制/手动配网绑定view
    private NwAutoConnectView autoView;// 一步配网 view
    private NwHandConnectView handView;// 手动链接view
    private NwLocationView locationView;
    private NwToBindView toBindView;
    private NwScanResultView resultView;// 扫描结果

    private RelativeLayout menuLayout;
    private MNetReceiver mReceiver;

    /**
     * Read from the "from_site" extra, false when absent; when true, the naming step is skipped
     * and the activity closes after copying ids into MainLogic.
     */
    private boolean isFromSite;

    @Override
    public void init() {
        // The layout must be set before initComp looks views up by id; the receiver registered
        // last is removed again in clearData.
        setContentView(R.layout.net_connect_layout);
        initData();
        initComp();
        register();

    }

    private void initData() {
        isFromSite = getIntent().getBooleanExtra("from_site", false);
    }

    private void initComp() {
        // Unlike the other setup views, resultView is part of the layout itself, so it exists from
        // the start and is used directly.
        resultView = (NwScanResultView) findViewById(R.id.nw_scan_result_view_id);
        resultView.setOnClickListener(this);

        nwLocationViewContainer = (BaseRelativeLayout) findViewById(R.id.nw_location_view_container);
        nwLocationViewContainer.setOnClickListener(this);
        nwApViewContainer = (BaseRelativeLayout) findViewById(R.id.nw_ap_view_container);
        nwApViewContainer.setOnClickListener(this);

        nwAutoContainer = (BaseRelativeLayout) findViewById(R.id.nw_auto_view_container);
        nwAutoContainer.setOnClickListener(this);

        nwHandContainer = (BaseRelativeLayout) findViewById(R.id.nw_hand_view_container);
        nwHandContainer.setOnClickListener(this);

        nwRnViewContainer = (BaseRelativeLayout) findViewById(R.id.nw_rnview_container);
        nwRnViewContainer.setOnClickListener(this);
        nwToBindContainer = (BaseRelativeLayout) findViewById(R.id.nw_to_bind_container);
        nwToBindContainer.setOnClickListener(this);

        // Tapping the menu background or its first item only hides the menu; the second item also
        // stops setup through doBack (see onClick).
        menuLayout = (RelativeLayout) findViewById(R.id.add_menu_layout);
        menuLayout.findViewById(R.id.add_menu_layout_t1).setOnClickListener(this);
        menuLayout.findViewById(R.id.add_menu_layout_t2).setOnClickListener(this);
        menuLayout.setOnClickListener(this);

        // Type 60 opens the location container and starts location at once; type 63 hides the scan
        // result and opens the hand-connect view; any other value shows the scan result parsed
        // from the "result" extra. Both 60 and 63 set the product type to "checker".
        if (MainLogic.getIns().getAddToMainType() == 60) {// second check for apair
            getLocationView().initView();
            nwLocationViewContainer.setVisibility(View.VISIBLE);
            dingWei();
            ConnectManager.getIns().setCurProductType("checker");
        } else if (MainLogic.getIns().getAddToMainType() == 63) {// second check for
            // apair handconnect
            resultView.setVisibility(View.GONE);
            getHandView().initView();
            nwHandContainer.setVisibility(View.VISIBLE);
            ConnectManager.getIns().setCurProductType("checker");

        } else {// first check
            resultView.initView();
            resultView.parseResultCode(getIntent().getStringExtra("result"));
            if (MainLogic.getIns().getAddToMainType() == 60) {// second check for apair
                getLocationView().initView();
                nwLocationViewContainer.setVisibility(View.VISIBLE);
                dingWei();
                ConnectManager.getIns().setCurProductType("checker");
            }
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * Walks the visible layers from top to bottom. A visible to-bind view makes back do nothing,
     * and the naming view handles its own back. Otherwise the first visible setup view whose
     * doBack returns false consumes the press, and a visible result view handles it next. Only
     * when none of these applies does the activity zoom out.
     */
    private void back() {
        if (nwToBindContainer.getVisibility() != View.VISIBLE) {
            if (nwRnViewContainer.getVisibility() == View.VISIBLE) {// 命名界面
                getRnView().doBack();
            } else {
                // 获取定位信息
                if (nwLocationViewContainer.getVisibility() == View.VISIBLE
                        && !getLocationView().doBack()) {
                } else if (nwApViewContainer.getVisibility() == View.VISIBLE && !getApView().doBack()) {
                    return;
                } else if (nwHandContainer.getVisibility() == View.VISIBLE && !getHandView().doBack()) {
                    return;
                } else if (nwAutoContainer.getVisibility() == View.VISIBLE && !getAutoView().doBack()) {
                    return;
                } else if (resultView.getVisibility() == View.VISIBLE) {
                    resultView.doBack();
                } else {
                    actZoomOut();
                    LogUtil.d("qrcode_type=" + MainLogic.getIns().getAddToMainType());

                    // Resetting to 0 makes a later initComp take the default branch unless the
                    // type is set again.
                    MainLogic.getIns().setAddToMainType(0);
                }
            }
        }

    }

    /**
     * Stops setup and leaves. With type 60 it only zooms out; otherwise it first destroys each
     * visible soft-AP, one-step or hand view (more than one may be visible). Either way the type
     * is reset to 0. Reached from the menu's second item and from confirming the stop popup.
     */
    private void doBack() {
        if (MainLogic.getIns().getAddToMainType() == 60) {
            actZoomOut();
            MainLogic.getIns().setAddToMainType(0);
        } else {
            // 首次强制/手动配网状态
            if (nwApViewContainer.getVisibility() == View.VISIBLE) {
                getApView().destroy();
            }
            // 一步配网状态
            if (nwAutoContainer.getVisibility() == View.VISIBLE) {
                // clearData calls the same method with true.
                getAutoView().detrory(false);
            }
            // 手动配网状态
            if (nwHandContainer.getVisibility() == View.VISIBLE) {
                getHandView().destroy();
            }
            actZoomOut();
            MainLogic.getIns().setAddToMainType(0);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button and the menu items are handled. The containers also register this
        // listener but fall to default, so taps on them do nothing here, while still being
        // consumed by the now-clickable container.
        switch (v.getId()) {
            case R.id.back_id:
                back();
                break;
            case R.id.add_menu_layout:
                menuLayout.setVisibility(View.GONE);
                break;
            case R.id.add_menu_layout_t1:
                menuLayout.setVisibility(View.GONE);

                break;
            case R.id.add_menu_layout_t2:
                menuLayout.setVisibility(View.GONE);
                doBack();
                break;

            default:
                break;
        }
    }

    @Override
    public void baseHandleMessage(Message msg) {
        switch (msg.what) {
            case TYPE_2001:// 确认停止配网
                showStopConnect(menuLayout);
                break;
            case TYPE_2002:// 更新softap配网view
                getApView().updateView(Integer.valueOf("" + msg.obj));
                break;
            case TYPE_2003:// 检查wifi后开始定位

                // Location only starts on a connected Wi-Fi network whose SSID does not contain
                // "DM_". That SSID is saved in ConnectManager first; any other network gets the
                // add_tip_21 toast.
                if (DeviceUtil.isNetworkConnected() && DeviceUtil.isWifi()
                        && !DeviceUtil.getSsid(this).contains("DM_")) {
                    ConnectManager.getIns().setSsid(DeviceUtil.getSsid(this));

                    getLocationView().initView();
                    nwLocationViewContainer.mRightIn();
                    dingWei();
                    // The scan result view is hidden 550 ms later through TYPE_2008, after the
                    // location container has been brought in over it.
                    sendHandlerMessageDelayed(TYPE_2008, 550);
                } else {
                    showMToast(getString(R.string.add_tip_21));
                }

                break;
            case TYPE_2004:// 定位超时
                // only when location'  status is null
                if (getLocationView().getStatus() == 0) {
                    // set location's status is fail
                    getLocationView().setStatus(-2);
                    getLocationView().updateView(1);
                }
                break;
            case TYPE_2005:// 定位成功
                getLocationView().updateView(0);
                break;
            case TYPE_2006:// 手动链接网络

                if (DeviceUtil.isNetworkConnected() && DeviceUtil.isWifi()
                        && !DeviceUtil.getSsid(this).contains("DM_")) {
                    ConnectManager.getIns().setSsid(DeviceUtil.getSsid(this));
                    // Acts only while the location container is showing. Type 60, or isModel3162
                    // being true, goes straight to markCreate behind a progress dialog. Anything
                    // else slides in the soft-AP view and hides the location container 550 ms
                    // later through TYPE_2007.
                    if (nwLocationViewContainer.getVisibility() == View.VISIBLE) {
                        if (MainLogic.getIns().getAddToMainType() == 60
                                || ConnectManager.getIns().isModel3162()) {
                            // second check for apair
                            ConnectManager.getIns().markCreate(this);
                            showProgressDialog(null);
                        } else {
                            getApView().initView();
                            nwApViewContainer.mRightIn();
                            sendHandlerMessageDelayed(TYPE_2007, 550);
                        }
                    }
                } else {
                    showMToast(getString(R.string.add_tip_12));
                }

                break;
            case TYPE_2007:// 隐藏定位view
                nwLocationViewContainer.setVisibility(View.GONE);
                break;
            case TYPE_2008:// 隐藏扫描结果view
                resultView.setVisibility(View.GONE);
                break;
            case TYPE_2015:// 重新定位
                dingWei();
                break;
            case TYPE_2011:// 显示命名view
                // From a site, device and product ids are copied to MainLogic only when
                // ConnectManager's device id is non-empty, and the activity closes either way.
                // Otherwise the soft-AP view is destroyed and the naming view slides in. Repeated
                // 2011 messages, for example from 1023 and 1029, find it already visible and do
                // not slide it in again.
                if (isFromSite) {
                    if (!StringUtil.isStringEmpty(ConnectManager.getIns().getDeviceId())) {
                        MainLogic.getIns().setDeviceId(ConnectManager.getIns().getDeviceId());
                        MainLogic.getIns().setProductId(ConnectManager.getIns().getProductId());
                    }
                    dismissProgress();
                    actZoomOut();
                } else {
                    getApView().destroy();
                    if (nwRnViewContainer.getVisibility() != View.VISIBLE) {
                        getRnView();
                        nwRnViewContainer.mRightIn();
                    }
                }

                break;
            case TYPE_2012:// 更新手动连接wifi
                getHandView().updateView(Integer.valueOf("" + msg.obj));
                break;
            case TYPE_2013:// 更新一步配网view
                getAutoView().updateView(Integer.valueOf("" + msg.obj));
                break;
            case TYPE_2014:// 一步配网超时显示手动配网
                // 隐藏一步配网
                nwAutoContainer.mLeftOut(450);
                // 显示手动配网
                getHandView().initView();
                nwHandContainer.mRightIn(500);
                break;
            case 19:// 链接上wifi
                // 显示链接成功字样
                if (nwApViewContainer.getVisibility() == View.VISIBLE) {
                    getApView().updateByWifi();
                }
                if (nwHandContainer.getVisibility() == View.VISIBLE) {
                    getHandView().updateByWifi();
                }
                if (nwApViewContainer.getVisibility() != View.VISIBLE
                        && nwHandContainer.getVisibility() != View.VISIBLE) {
                    // 显示wifi logo
                    resultView.updateByWifi();
                }

                break;
            case 24:

                // Sets the hand view to state 4 even if its container is hidden; getHandView
                // builds the view first if it does not exist yet.
                getHandView().updateView(4);

                break;
            case 1023:
                // Reuses the TYPE_2011 path for the naming or from-site exit.
                sendHandlerMessage(TYPE_2011, null);
                break;
            case 1021://find device
                // Asks the server to sync the device with the serial number held in
                // ConnectManager.
                MRequestUtil.reqSynDevice(this, ConnectManager.getIns().getSn());
                break;
            case 1028:// 发现ssid
                // Any progress dialog is closed first. When ConnectManager is marked for binding,
                // a new dialog is shown and the one-step request goes out with the mark and
                // MainLogic's product and device ids. Otherwise DataHandle.findSsid decides the
                // path: a non-empty list marks one-step online and opens the auto view. A null or
                // empty list opens the hand view.
                dismissProgress();
                if (ConnectManager.getIns().isMarkForBind()) {
                    showProgressDialog(null);
                    MRequestUtil.reqOneStep(ConnectManager.getIns().getMark(), NetConnectActivity.this,
                            MainLogic.getIns().getProductId(), MainLogic.getIns().getDeviceId());
                } else {
                    List<DeviceInfo> deviceInfos = DataHandle.findSsid();
                    ConnectManager.getIns().setOneStepOnline(false);
                    if (deviceInfos != null && deviceInfos.size() != 0) {
                        ConnectManager.getIns().setOneStepOnline(true);
                    }
                    if (ConnectManager.getIns().isOneStepOnline()) {

                        getAutoView().refresh();
                        getAutoView().initView();
                        // When isOneStepTimeout is true, beginOneStep restarts the operation in
                        // place and the container is not slid in again.
                        if (getAutoView().isOneStepTimeout()) {
                            // 设为一步配网操作中
                            getAutoView().beginOneStep();
                        } else {
                            nwAutoContainer.mRightIn();
                        }

                    } else {
                        getHandView().initView();
                        nwHandContainer.mRightIn();
                    }
                    // In both branches the location container is hidden 550 ms later.
                    sendHandlerMessageDelayed(TYPE_2007, 550);
                }

                break;
            case 1025:// 绑定
                dismissProgress();
                // 询问是否绑定
                if (MainLogic.getIns().getAddToMainType() == 60) {
                    showBindTip(getRnView());
                } else {
                    actZoomOut();
                }
                break;
            case 1029:
                dismissProgress();
                // Runs the TYPE_2011 step and sets the hand view to state 5 only while the naming
                // view is not yet showing, so repeats of 1029 are ignored.
                if (nwRnViewContainer.getVisibility() != View.VISIBLE) {
                    sendHandlerMessage(TYPE_2011, null);
                    getHandView().updateView(5);
                }

                break;
            case 1035:
                dismissProgress();
                // With a bind mark, the activity finishes and opens BindActivity with from=add and
                // productType=new_air. The device and product ids travel through BindLogic rather
                // than the intent. Without a mark, the auto view connects instead.
                if (ConnectManager.getIns().isMarkForBind()) {
                    finish();
                    Intent intentToBind = new Intent(NetConnectActivity.this, BindActivity.class);

                    intentToBind.putExtra("from", "add");
                    BindLogic.getIns().setDeviceId(ConnectManager.getIns().getDeviceId());
                    BindLogic.getIns().setProductId(ConnectManager.getIns().getProductId());
                    intentToBind.putExtra("productType", "new_air");
                    startActivity(intentToBind);
                } else {
                    getAutoView().connect();
                }

                break;

            default:
                break;
        }
    }

    @Override
    public void clearData() {
        // Calling each getter here builds any view that was never shown just so it can be
        // destroyed.
        unRegister();
        // Location updates run until a fix; leaving before one (or after the timeout) ends them.
        LocationManagerProxy.getInstance(this).removeUpdates(this);
        ConnectManager.destroy();

        getApView().destroy();
        getHandView().destroy();
        getAutoView().detrory(true);
        getLocationView().destroy();
    }

    /**
     * On API 23 and up, location, storage and phone-state permissions are requested with code 110.
     * The code then goes on at once to request updates from the "lbs" provider, with 1000 and 1 as
     * the time and distance arguments. Status 0 marks the request as pending.
     */
    private void dingWei() {
        LogUtil.d(" dingWei()");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AndPermission.with(this)
                    .requestCode(110)
                    .permission(Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE)
                    .send();

        }

        /* 设置定位监听 */
        LocationManagerProxy.getInstance(this).requestLocationUpdates("lbs", 1000, 1,
                this);
        // 更新view
        getLocationView().setStatus(0);
        // The 10 s location timeout, checked against status 0.
        sendHandlerMessageDelayed(TYPE_2004, 10000);

    }

    /**
     * These four Android LocationListener methods come with AMapLocationListener and are left
     * empty; fixes are handled only by the AMapLocation overload.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        LogUtil.d(" onLocationChanged()");
        // A null fix is ignored, leaving status 0 for the timeout. The first non-null fix sets
        // status 1 and removes updates, so only one fix is processed per dingWei call.
        if (aMapLocation != null) {
            getLocationView().setStatus(1);
            /* 停止定位监听 */
            LocationManagerProxy.getInstance(this).removeUpdates(this);
            // Both stay empty when the fix has no city. locationCity has a fixed substring removed
            // before storage, while addrCity keeps the raw name for matching inside desc.
            String locationCity = "";
            String addrCity = "";
            if (!StringUtil.isStringEmpty(aMapLocation.getCity())) {
                locationCity = aMapLocation.getCity().replace("\u752f\ufffd", "");
                addrCity = aMapLocation.getCity();
            }

            // The extras bundle and its "desc" entry must be non-null here, or
            // getExtras().getString or indexOf throws NullPointerException.
            String desc = aMapLocation.getExtras().getString("desc");

            // Keeps the part of desc after the first occurrence of the city, e.g. desc "A省B市C路 5号"
            // with city "B市" gives "C路 5号", stored as "C路5号". With an empty city, indexOf("") is 0
            // and the whole desc is kept, as it is when desc does not hold the city.
            int cityAt = desc.indexOf(addrCity, 0);
            String addr = cityAt < 0 ? desc : desc.substring(cityAt + addrCity.length());

            // City, province, coordinates and the space-free address are stored in ConfigApp; the
            // view is told of success 1 s later through TYPE_2005.
            ConfigApp.setCurCity(locationCity);
            ConfigApp.setCurProvince(aMapLocation.getProvince());
            ConfigApp.setCurLong(aMapLocation.getLongitude());
            ConfigApp.setCurLat(aMapLocation.getLatitude());
            ConfigApp.setCurCityAddr(addr.replace(" ", ""));

            sendHandlerMessageDelayed(TYPE_2005, 1000);
        }
    }

    /**
     * 注册网络变更监听
     */
    private void register() {
        // Covers connectivity changes plus three app-defined actions. Any exception is logged and
        // swallowed, so the screen still opens without these updates.
        try {
            mReceiver = new MNetReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction("com.mx.elvovel.connecting");
            filter.addAction("com.mx.elvovel.tcp_connect");
            filter.addAction("com.mx.elvovel.tcp_disconnect");
            registerReceiver(mReceiver, filter);
        } catch (Exception e) {
            LogUtil.e("register() e=" + e.toString());
        }
    }

    /**
     * 注销网络变更监听
     */
    private void unRegister() {
        try {
            // The null check covers register throwing before the receiver was built. Other
            // failures, such as unregistering a receiver that was never registered, are caught and
            // logged.
            if (mReceiver != null) {
                unregisterReceiver(mReceiver);
            }
        } catch (Exception e) {
            LogUtil.e("unRegister() e=" + e.toString());
        }
    }

    /**
     * Like the other view getters below, this builds the view on first use and returns the cached
     * instance afterwards. The container is cleared first, so it only ever holds this one view.
     */
    private NwToBindView getToBindView() {
        if (toBindView == null) {
            nwToBindContainer.removeAllViews();
            toBindView = new NwToBindView(this);
            nwToBindContainer.addView(toBindView);
        }
        return toBindView;
    }

    private NwReNameView getRnView() {
        if (rnView == null) {
            nwRnViewContainer.removeAllViews();
            rnView = new NwReNameView(this);
            nwRnViewContainer.addView(rnView);
        }
        return rnView;
    }

    private NwSoftApView getApView() {
        if (apView == null) {
            nwApViewContainer.removeAllViews();
            apView = new NwSoftApView(this);
            nwApViewContainer.addView(apView);
        }
        return apView;
    }

    private NwAutoConnectView getAutoView() {
        if (autoView == null) {
            nwAutoContainer.removeAllViews();
            autoView = new NwAutoConnectView(this);
            nwAutoContainer.addView(autoView);
        }
        return autoView;
    }

    private NwHandConnectView getHandView() {
        if (handView == null) {
            nwHandContainer.removeAllViews();
            handView = new NwHandConnectView(this);
            nwHandContainer.addView(handView);
        }
        return handView;
    }

    private NwLocationView getLocationView() {
        if (locationView == null) {
            nwLocationViewContainer.removeAllViews();
            locationView = new NwLocationView(this);
            nwLocationViewContainer.addView(locationView);
        }
        return locationView;
    }

    private void showBindTip(View parent) {
        // Yes slides in the to-bind view once, calling its getter only to create it; no closes the
        // activity.
        final MyPopupMenu popup = new MyPopupMenu(this, MyPopupMenu.TYPE_ADD_BIND, parent);
        popup.setTitle(getString(R.string.add_bind_tip));
        popup.setOkText(getString(R.string.shi));
        popup.setCancelText(getString(R.string.fou));
        popup.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                if (nwToBindContainer.getVisibility() != View.VISIBLE) {
                    getToBindView();
                    nwToBindContainer.mRightIn();
                }
            }
        });
        popup.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                actZoomOut();
            }
        });

    }

    private void showStopConnect(View parent) {

        // Popup type 5 asks to stop setup: confirming stops it through doBack, while cancelling
        // only dismisses the popup. Unlike showBindTip, no cancel text is set here.
        final MyPopupMenu popup = new MyPopupMenu(this, 5, parent);
        popup.setTitle(getString(R.string.add_tip_13));

        popup.setOkText(getString(R.string.queding));

        popup.setOkClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                doBack();
            }
        });
        popup.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
            }
        });

    }

}
