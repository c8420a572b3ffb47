package com.mx.elvovel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mx.elvovel.logic.BindLogic;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.ConnectManager;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.network.TcpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

import standin.backend.BackendServer;
import standin.device.DeviceServer;

/** Adding a device: QR, home Wi-Fi, location, mark, soft-AP, EasyLink, one-step, naming, bind offer, stop. */
public class NetworkJobsTest extends JobTestBase {
    /**
     * HOME is the router's SSID and HOTSPOT the device's own access point. PURIFIER and CHECKER
     * are serials used in QR codes and by DeviceServer.
     */
    private static final String HOME = "HomeWiFi";
    private static final String HOTSPOT = "DM_0007";
    private static final String PURIFIER = "DMXXAP000007";
    private static final String CHECKER = "OAEA00000001";

    private ActivityController<NetConnectActivity> net;

    @Before
    public void homeWifiAndLoopbackDevice() {
        // The app reads these properties instead of real hosts and a real location service. The
        // amap values are what every location lookup returns.
        System.setProperty("elvovel.module.host", "127.0.0.1");
        System.setProperty("elvovel.discovery.host", "127.0.0.1");
        System.setProperty("elvovel.easylink.sync", "127.118");
        System.setProperty("elvovel.easylink.data", "127.126");
        System.setProperty("amap.latitude", "39.9");
        System.setProperty("amap.longitude", "116.4");
        System.setProperty("amap.province", "北京市");
        System.setProperty("amap.city", "北京市");
        System.setProperty("amap.desc", "北京市朝阳区建国路 1号");
        // The phone starts every test on the home Wi-Fi.
        wifi(HOME);
    }

    @After
    public void stopDevice() {
        DeviceServer.stop();
        ConnectManager cm = ConnectManager.getIns();
        // The connecting flag is cleared and both links are closed before the activity and
        // singleton go, so that no work from this test carries over.
        cm.setElConnecting(false);
        cm.close();
        cm.closeSocket();
        if (net != null) {
            net.pause().stop().destroy();
        }
        // The singleton is discarded so that the next test's getIns() starts fresh.
        ConnectManager.destroy();
        System.clearProperty("amap.latitude");
    }

    // ---------------------------------------------------------------- N1, N2

    @Test
    public void n1ScannedQrTellsTheDeviceType() {
        // The serial is taken from the sn query parameter of the QR code.
        NetConnectActivity act = scanned("http://m.brand-a.example/d?sn=DMEAXF500001");
        assertEquals("DMEAXF500001", ConnectManager.getIns().getSn());
        assertEquals("new_air", ConnectManager.getIns().getCurProductType());
        assertTrue(ConnectManager.getIns().isModel3162());
        // The add-to-main type the QR sets is 65.
        assertEquals(65, MainLogic.getIns().getAddToMainType());
        // The purifier result panel shows with the help tip for this model.
        assertShown(act, R.id.result_rlayout_1, R.id.help_tip_xf500);
        assertHidden(act, R.id.result_rlayout_3);
    }

    @Test
    public void unknownQrShowsTheErrorPanelAndScansAgain() {
        String qr = "http://m.brand-a.example/d?sn=ZZEAAP000001";
        NetConnectActivity act = scanned(qr);
        assertShown(act, R.id.result_rlayout_3);
        assertHidden(act, R.id.result_rlayout_1);
        // The error text is followed by a newline and the QR exactly as scanned.
        assertEquals(act.getString(R.string.result_code_error) + "\n" + qr, text(act, R.id.result3_text_name));
        click(act, R.id.result3_btn_re_scan);
        nextStarted(act, CaptureActivity.class);
        // Re-scan opens the scanner and closes this screen.
        assertTrue(act.isFinishing());
    }

    @Test
    public void n2OnTheHomeWifiGoesOnToLocating() {
        NetConnectActivity act = scanned(qr(PURIFIER));
        // Next on the result panel records the phone's current SSID in ConnectManager.
        click(act, R.id.result1_btn_xyb);
        assertEquals(HOME, ConnectManager.getIns().getSsid());
        assertShown(act, R.id.nw_location_view_container);
        // 600 ms lets the slide finish, after which the result view is hidden.
        later(600);
        assertHidden(act, R.id.nw_scan_result_view_id);
    }

    // ---------------------------------------------------------------- N3, N4

    @Test
    public void n3LocatesTheDeviceThroughTheLocationService() {
        // A checker QR goes straight to locating, with no result-panel step.
        NetConnectActivity act = scanned(qr(CHECKER));
        assertShown(act, R.id.nw_location_view_container);
        // 1100 ms covers the delayed location lookup.
        later(1100);
        assertShown(act, R.id.dw_rlayout_2);
        assertEquals("北京市", text(act, R.id.dw_r2_text2));
        // The address drops the leading province from the lookup's description and removes the
        // space: "北京市朝阳区建国路 1号" becomes "朝阳区建国路1号".
        assertEquals("朝阳区建国路1号", text(act, R.id.dw_r2_text3));
        assertEquals("北京市", ConfigApp.getCurProvince());
        assertEquals(39.9, ConfigApp.getCurLat(), 1e-9);
        assertEquals(116.4, ConfigApp.getCurLong(), 1e-9);
    }

    @Test
    public void n3PicksProvinceAndCityByHand() {
        // With no latitude the test takes the manual area panel rather than a located result.
        System.clearProperty("amap.latitude");
        NetConnectActivity act = scanned(qr(CHECKER));
        click(act, R.id.dw_r1_btn);
        click(act, R.id.dw_r3_sel_area);
        // Four steps down the province wheel, followed by one on the city wheel, give 河北省唐山市.
        tapBelowMiddle(picker(act), 4);
        click(act, R.id.picker_right_btn);
        // After next moves to the city wheel, the right button reads as finish.
        assertEquals(act.getString(R.string.wancheng), text(act, R.id.picker_right_btn));
        tapBelowMiddle(picker(act), 1);
        click(act, R.id.picker_right_btn);
        // Province and city are joined with no separator.
        assertEquals("河北省唐山市", text(act, R.id.dw_r3_text1_value));
        type(act, R.id.dw_r3_edit, "建设路1号");
        // The area and street are saved, and the located panel shows the city plus the full joined
        // address.
        click(act, R.id.right_id);
        assertEquals("河北省", ConfigApp.getCurProvince());
        assertEquals("唐山市", ConfigApp.getCurCity());
        assertEquals("建设路1号", ConfigApp.getCurCityAddr());
        assertEquals("唐山市", text(act, R.id.dw_r2_text2));
        assertEquals("河北省唐山市建设路1号", text(act, R.id.dw_r2_text3));
    }

    @Test
    public void n3AReopenedPickerStartsAtItsFirstRowAndCancelKeepsTheArea() {
        System.clearProperty("amap.latitude");
        NetConnectActivity act = scanned(qr(CHECKER));
        click(act, R.id.dw_r1_btn);
        click(act, R.id.dw_r3_sel_area);
        tapBelowMiddle(picker(act), 4);
        click(act, R.id.picker_right_btn);
        // The second press saves the area picked above.
        click(act, R.id.picker_right_btn);
        click(act, R.id.dw_r3_sel_area); // reopened, next and done untouched: the wheel's first province
        click(act, R.id.picker_right_btn);
        click(act, R.id.picker_right_btn);
        // A reopened picker starts from its first row, so untouched wheels give the first
        // province.
        assertEquals("北京市", text(act, R.id.dw_r3_text1_value));
        click(act, R.id.dw_r3_sel_area); // reopened, next, cancelled: the area shown is the one saved
        click(act, R.id.picker_right_btn);
        click(act, R.id.picker_left_btn);
        click(act, R.id.right_id);
        // Cancel keeps the area saved before the picker opened, so the city stays 北京市.
        assertEquals("北京市", ConfigApp.getCurCity());
    }

    @Test
    public void n4StartsPairingWithAMark() throws Exception {
        NetConnectActivity act = toOneStep();
        // mark() finds the backend mark by ConnectManager's current mark key.
        JSONObject mark = mark();
        assertEquals("北京市", mark.getJSONObject("location").getString("city"));
        assertEquals(39.9, mark.getJSONObject("location").getDouble("lat"), 1e-6);
        ListView list = (ListView) act.findViewById(R.id.ac_listview_id);
        // The first row of the Wi-Fi list is the network the phone is on.
        assertEquals(HOME, ((TextView) list.getChildAt(0).findViewById(R.id.text1)).getText().toString());
    }

    // ---------------------------------------------------------------- N5, N6, N7

    @Test
    public void n5ConfiguresAModuleBySoftAp() throws Exception {
        // The module is up before the flow starts, so the search can find it.
        DeviceServer.start(PURIFIER, "purifier");
        loggedIn();
        NetConnectActivity act = toSoftAp();
        // The phone moves onto the device's access point before searching.
        wifi(HOTSPOT);
        click(act, R.id.ap_r1_btn2);
        waitUntil("device found", () -> shown(act, R.id.ap_rlayout_3));
        type(act, R.id.ap_r3_edit, "secret88");
        click(act, R.id.ap_r3_btn1);
        waitUntil("module configured", () -> shown(act, R.id.ap_rlayout_4));
        // The module received the home SSID and the typed password.
        assertEquals(HOME, DeviceServer.getSsid());
        assertEquals("secret88", DeviceServer.getKey());
        click(act, R.id.ap_r4_btn1);
        // Pressing on while still on the hotspot is refused with a tip that names the home Wi-Fi.
        assertEquals(act.getString(R.string.add_tip_15) + HOME, lastToast());
        wifi(HOME);
        click(act, R.id.ap_r4_btn1);
        // Back on the home Wi-Fi, syncing with the backend leads to the naming page.
        waitUntil("synced", () -> shown(act, R.id.nw_rnview_container));
        JSONObject d = device(PURIFIER);
        // The logged-in user u1001 becomes the device's master.
        assertEquals("master", d.getJSONObject("users").getString("u1001"));
        assertEquals(d.getString("device_id"), ConnectManager.getIns().getDeviceId());
    }

    @Test
    public void n6ConfiguresByEasyLinkFromTheSitePage() {
        // Result code 0 lets the device come online.
        NetConnectActivity act = easyLinkFromSite(0);
        // The screen finishing is the sign that the flow completed.
        waitUntil("device online under the mark", () -> act.isFinishing());
        assertEquals(HOME, DeviceServer.getSsid());
        assertEquals("secret88", DeviceServer.getKey());
        // The module was configured with the same mark that ConnectManager holds.
        assertEquals(ConnectManager.getIns().getMark(), DeviceServer.getMark());
        assertEquals("d2001", MainLogic.getIns().getDeviceId());
    }

    @Test
    public void easyLinkShowsTheDevicesErrorCodeAndKeepsTheScreen() {
        // The device reports result code 30 instead of coming online.
        NetConnectActivity act = easyLinkFromSite(30);
        waitUntil("error code", () -> act.getString(R.string.add_dev_code_30).equals(text(act, R.id.hc_r2_text3)));
        act.onBackPressed();
        idle();
        // Pressing back only shows a numeric toast, and the screen stays open.
        assertTrue(lastToast().matches("\\d+"));
        assertFalse(act.isFinishing());
    }

    @Test
    public void n7OneStepThroughAnOnlineChecker() throws Exception {
        NetConnectActivity act = toNaming();
        // The new checker's backend id is now ConnectManager's device id.
        assertEquals(device("OAEA00000002").getString("device_id"), ConnectManager.getIns().getDeviceId());
        // The data file's online checker, d2001, is recorded as the mark's helper.
        assertEquals("d2001", mark().getJSONObject("helper").getString("device_id"));
        assertEquals(HOME, device("OAEA00000002").getString("ssid")); // the helper checker's Wi-Fi
        assertShown(act, R.id.nw_rnview_container);
    }

    // ---------------------------------------------------------------- N8, N9, N11

    @Test
    public void n8NamesTheNewDevice() throws Exception {
        NetConnectActivity act = toNaming();
        click(act, R.id.rn_rlayout2_text1);
        // The name box is prefilled with the default nickname.
        assertEquals("Demo的客厅", text(act, R.id.rn_edit));
        type(act, R.id.rn_edit, "客厅的空气检测仪，放在沙发旁边的那个书架上面");
        // The 22 characters typed are capped at 20.
        assertEquals(20, text(act, R.id.rn_edit).length());
        click(act, R.id.rn_rlayout2_text1);
        click(act, R.id.rn_btn2);
        waitUntil("bind offer", () -> popup() != null && popup().isShowing());
        // After the second tap on the row, the save stores the default name, not the long typed
        // text.
        assertEquals("Demo的客厅", device("OAEA00000002").getString("nickname"));
        assertEquals(act.getString(R.string.add_bind_tip), ((TextView) popup().getContentView().findViewById(R.id.p_title)).getText().toString());
    }

    @Test
    public void n9OffersToBindAFreshAirUnitToTheNewChecker() throws Exception {
        NetConnectActivity act = toNaming();
        click(act, R.id.rn_btn2);
        waitUntil("bind offer", () -> popup() != null && popup().isShowing());
        // Accepting the offer shows the bind page.
        popup().getContentView().findViewById(R.id.p_ok).performClick();
        idle();
        assertShown(act, R.id.nw_to_bind_container);
        click(act, R.id.to_bind_btn);
        waitUntil("bind screen", () -> act.isFinishing());
        Intent bind = nextStarted(act, BindActivity.class);
        assertEquals("add", bind.getStringExtra("from"));
        // The bind screen is opened for adding, with the fresh-air product type.
        assertEquals("new_air", bind.getStringExtra("productType"));
        String checker = device("OAEA00000002").getString("device_id");
        // The new checker is both the mark's master device and its helper, and BindLogic also
        // holds its id.
        assertEquals(checker, mark().getJSONObject("master_device").getString("device_id"));
        assertEquals(checker, mark().getJSONObject("helper").getString("device_id"));
        assertEquals(checker, BindLogic.getIns().getDeviceId());
    }

    @Test
    public void n11StopsTheConfiguration() {
        NetConnectActivity act = toSoftAp();
        // 600 ms lets the soft-AP page finish sliding in.
        later(600);
        act.onBackPressed();
        idle();
        // Back asks before stopping and shows the stop confirmation.
        assertEquals(act.getString(R.string.add_tip_13), ((TextView) popup().getContentView().findViewById(R.id.p_title)).getText().toString());
        popup().getContentView().findViewById(R.id.p_ok).performClick();
        idle();
        assertTrue(act.isFinishing());
        // Confirming the stop resets the add-to-main type to 0.
        assertEquals(0, MainLogic.getIns().getAddToMainType());
    }

    // ---------------------------------------------------------------- the code's checks

    @Test
    public void stepsRefuseTheWrongWifiAndTheFindTimesOut() {
        NetConnectActivity act = scanned(qr(PURIFIER));
        wifi(HOTSPOT);
        click(act, R.id.result1_btn_xyb);
        // The result step needs the home Wi-Fi, so it refuses the hotspot.
        assertEquals(act.getString(R.string.add_tip_21), lastToast());
        assertHidden(act, R.id.nw_location_view_container);
        wifi(HOME);
        click(act, R.id.result1_btn_xyb);
        later(1100);
        wifi(HOTSPOT);
        click(act, R.id.dw_r2_btn_2);
        // The location step also needs the home Wi-Fi.
        assertEquals(act.getString(R.string.add_tip_12), lastToast());
        assertHidden(act, R.id.nw_ap_view_container);
        wifi(HOME);
        click(act, R.id.dw_r2_btn_2);
        click(act, R.id.ap_r1_btn2);
        // The soft-AP search needs the device hotspot, so it refuses the home Wi-Fi.
        assertEquals(act.getString(R.string.add_tip_11), lastToast());
        wifi(HOTSPOT);
        click(act, R.id.ap_r1_btn2);
        // No DeviceServer is running, so the search ends with the find-timeout toast.
        waitUntil("find timeout", () -> act.getString(R.string.add_tip_18).equals(lastToast()));
        assertHidden(act, R.id.ap_rlayout_3);
    }

    @Test
    public void theModuleLinkIsTriedAgainNotStarvedByUnansweredFindsAndReleased() throws Exception {
        ConnectManager cm = ConnectManager.getIns();
        // The first connect attempt is made while nothing listens, and the sleep gives it time to
        // fail.
        cm.buildConnect(); // the module is not up yet
        Thread.sleep(500);
        for (int i = 0; i < 20; i++) {
            // Twenty finds with no answer must not block the later connect.
            cm.findDev(null); // nothing answers
        }
        DeviceServer.start(PURIFIER, "purifier");
        cm.buildConnect();
        // Once the module is up, a second connect sets up the TCP session.
        waitUntil("module link", () -> TcpClient.session != null);
        cm.closeSocket();
        // Closing the socket must end every connector thread whose name starts with Nio.
        waitUntil("connectors released", () -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Nio")));
    }

    // ---------------------------------------------------------------- helpers

    private static String qr(String sn) {
        return "http://m.brand-a.example/d?sn=" + sn;
    }

    private NetConnectActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume. The controller is kept so
        // it can be torn down after the test.
        net = Robolectric.buildActivity(NetConnectActivity.class, intent).setup();
        // The broadcast comes after setup so the activity reads the Wi-Fi state once it is
        // listening.
        connectivityChanged();
        return net.get();
    }

    /** A device QR as the scanner hands it on. */
    private NetConnectActivity scanned(String qr) {
        // The QR goes in the "result" extra, where the scanner puts it.
        return open(new Intent(RuntimeEnvironment.getApplication(), NetConnectActivity.class).putExtra("result", qr));
    }

    /** Purifier QR, home Wi-Fi, located, "current location": the soft-AP page. */
    private NetConnectActivity toSoftAp() {
        NetConnectActivity act = scanned(qr(PURIFIER));
        click(act, R.id.result1_btn_xyb);
        // 1100 ms covers the location lookup before "current location" is tapped.
        later(1100);
        click(act, R.id.dw_r2_btn_2);
        assertShown(act, R.id.nw_ap_view_container);
        return act;
    }

    /** Left menu "connect device", located, "current location": the mark is made and one-step is offered. */
    private NetConnectActivity toOneStep() {
        MainActivity main = loggedIn();
        // The left menu opens the flow without a QR.
        click(main, R.id.l_top_text1);
        NetConnectActivity act = open(nextStarted(main, NetConnectActivity.class));
        later(1100);
        click(act, R.id.dw_r2_btn_2);
        waitUntil("one-step page", () -> shown(act, R.id.nw_auto_view_container));
        // 600 ms lets the one-step page finish sliding in.
        later(600);
        return act;
    }

    /** One-step through the online checker; the new checker, waiting for its setup, then comes online under the mark. */
    private NetConnectActivity toNaming() {
        // The new checker is started before the flow so it can come online once set up.
        DeviceServer.start("OAEA00000002", "checker");
        NetConnectActivity act = toOneStep();
        click(act, R.id.ac_r1_btn2);
        waitUntil("naming page", () -> shown(act, R.id.nw_rnview_container));
        return act;
    }

    /** Site page "re-initialise" of the checker, then EasyLink with the home Wi-Fi password. */
    private NetConnectActivity easyLinkFromSite(int resultCode) {
        // resultCode is what the device reports after EasyLink: 0 lets it come online and any
        // other value is shown as an error.
        DeviceServer.start(CHECKER, "checker", resultCode);
        MainActivity main = loggedIn();
        click(main, R.id.more_img5);
        SiteActivity site = start(SiteActivity.class, nextStarted(main, SiteActivity.class));
        click(site, R.id.site_rlayout1_r3);
        // The site screen starts network setup only after its request finishes, so the test polls
        // for it.
        waitUntil("re-initialise", () -> shadowOf(site).peekNextStartedActivity() != null);
        NetConnectActivity act = open(nextStarted(site, NetConnectActivity.class));
        click(act, R.id.hc_r1_btn2);
        type(act, R.id.hc_r2_edit, "secret88");
        click(act, R.id.hc_r2_btn1);
        return act;
    }

    private static JSONObject mark() throws Exception {
        synchronized (BackendServer.class) {
            // getJSONObject throws if no mark is stored under the current key.
            return BackendServer.state().getJSONObject("marks").getJSONObject(ConnectManager.getIns().getMark());
        }
    }

    private static JSONObject device(String sn) throws Exception {
        synchronized (BackendServer.class) {
            JSONArray all = BackendServer.state().getJSONArray("devices");
            for (int i = 0; i < all.length(); i++) {
                if (sn.equals(all.getJSONObject(i).optString("sn"))) {
                    return all.getJSONObject(i);
                }
            }
        }
        // fail throws, so the return after it is never reached.
        fail("no device " + sn);
        return null;
    }

    /** The phone joins the Wi-Fi network ssid. */
    private void wifi(String ssid) {
        Application app = RuntimeEnvironment.getApplication();
        // This is a connected Wi-Fi NetworkInfo.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The info is set both by type and as the active network, since the app may query either.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(info);
        WifiInfo w = ShadowWifiInfo.newInstance();
        shadowOf(w).setSSID(ssid);
        // The SSID the app reads comes from the WifiManager's connection info.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(w);
        // The broadcast lets the screens react to the network change.
        connectivityChanged();
    }

    /** The system's connectivity broadcast. */
    private void connectivityChanged() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // idle() delivers the broadcast to its receivers.
        idle();
    }

    /** Moves the main looper's clock on (the app's delayed steps). */
    private static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static View picker(Activity act) {
        // The wheel is the first child of the picker container.
        return ((ViewGroup) act.findViewById(R.id.picker_id_2_container)).getChildAt(0);
    }

    /** Taps below the wheel's middle row, each tap one step on. */
    private static void tapBelowMiddle(View picker, int times) {
        // y is two pixels above the bottom edge, so each tap falls below the middle row.
        float y = picker.getHeight() - 2;
        for (int i = 0; i < times; i++) {
            long t = SystemClock.uptimeMillis();
            picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
            // DOWN and UP at the same time and place count as a tap.
            picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
        }
    }

    private static PopupWindow popup() {
        // This is the last popup the app showed, or null if it has shown none.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The text of the app's own toast (a custom view). */

    private static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** Shown on screen: the view and all around it are visible. */
    private static boolean shown(Activity act, int id) {
        // isShown() is true only if the view and all its ancestors are visible and attached to a
        // window.
        return act.findViewById(id).isShown();
    }

    private static void assertShown(Activity act, int... ids) {
        for (int id : ids) {
            // The resource name in the message tells which view failed.
            assertTrue(act.getResources().getResourceEntryName(id) + " shown", shown(act, id));
        }
    }

    private static void assertHidden(Activity act, int id) {
        assertFalse(act.getResources().getResourceEntryName(id) + " hidden", shown(act, id));
    }
}
