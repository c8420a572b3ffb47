/*
 * Robolectric job tests for the curve, improvement, settings, push and WeChat sign-in screens. A
 * test starts from loggedIn(), clicks through MainActivity and builds the screen it opened with
 * start(nextStarted(...)). It then checks views against MainLogic or BackendServer state. Push
 * tests change BackendServer's data over HTTP on its port with another user's app key, then wait
 * until the app reloads by itself. Direct edits of BackendServer.state() are made while holding
 * the BackendServer.class lock, because the server reads that state from its own threads.
 */
package com.mx.elvovel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.elvovel.bean.ElvovelStatusInfo;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.numberpicker.CustomNumberPicker;
import com.mx.elvovel.view.MyChartView;
import com.mx.elvovel.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import standin.backend.BackendServer;

public class ExtrasJobsTest extends JobTestBase {

    /** Points the curve screen shows after its history request (0 when it drew no chart). */
    private static int shownPoints(CurveActivity curve) {
        // MyChartView is added as the container's first child once a history reply has been drawn.
        LinearLayout chart = curve.findViewById(R.id.chart_container_id);
        // The history request keeps a dialog open, so a dialog that is no longer showing means the
        // reply has been handled.
        waitUntil("history", () -> !ShadowDialog.getLatestDialog().isShowing());
        // An empty container counts as 0 points; otherwise the chart's item count is returned.
        return chart.getChildCount() == 0 ? 0 : ((MyChartView) chart.getChildAt(0)).getItems().size();
    }

    @Test
    public void c1DayCurvesOfEachReading() throws Exception {
        MainActivity main = loggedIn();
        // tiles and types are parallel arrays: tile i must open the curve whose "type" extra is
        // types[i].
        int[] tiles = {R.id.m_menu_1, R.id.m_menu_2, R.id.m_menu_3, R.id.m_menu_4, R.id.m_menux_3, R.id.m_menux_4};
        String[] types = {"pm25", "co2", "temp", "rh", "pm1", "pm10"};
        for (int i = 0; i < tiles.length; i++) {
            if (i == 4) { // the PM1 and PM10 tiles are the remote-control model's
                // Renames the first device in BackendServer's data. The l_top_text5 click then
                // leads the app to show the PM1 and PM10 tiles, which the wait below confirms.
                synchronized (BackendServer.class) {
                    BackendServer.state().getJSONArray("devices").getJSONObject(0).put("product_name", "dreammaker remote control");
                }
                click(main, R.id.l_top_text5);
                waitUntil("PM1 and PM10 tiles", () -> main.findViewById(R.id.m_menux_3).isShown());
            }
            assertTrue(main.findViewById(tiles[i]).isShown());
            click(main, tiles[i]);
            // Builds the CurveActivity from the very intent MainActivity fired, so the extras it
            // reads are the app's own.
            CurveActivity curve = start(CurveActivity.class, nextStarted(main, CurveActivity.class));
            assertEquals(types[i], curve.getIntent().getStringExtra("type"));
            // Today's points are counted first. btn_1 then steps one day back and makes btn_2
            // visible, and the two counts together must equal the file's 24 points.
            int today = shownPoints(curve);
            click(curve, R.id.btn_1);
            assertEquals(View.VISIBLE, curve.findViewById(R.id.btn_2).getVisibility());
            // the data file holds one point an hour for the last 24 hours: today's and yesterday's make them all
            assertEquals(types[i], 24, today + shownPoints(curve));
        }
        // m_menux_1 opens one more curve, which is used to compare the full and compact chart
        // widths.
        click(main, R.id.m_menux_1);
        CurveActivity curve = start(CurveActivity.class, nextStarted(main, CurveActivity.class));
        click(curve, R.id.btn_1);
        shownPoints(curve);
        View chart = ((LinearLayout) curve.findViewById(R.id.chart_container_id)).getChildAt(0);
        // The full chart's layout width is kept so the compact chart built after suolue_btn can be
        // compared to it.
        int full = chart.getLayoutParams().width;
        // The toggle replaces the chart child with a narrower one and relabels the button with
        // curve_tip_1.
        click(curve, R.id.suolue_btn);
        assertEquals(curve.getString(R.string.curve_tip_1), ((TextView) curve.findViewById(R.id.suolue_btn)).getText().toString());
        View compact = ((LinearLayout) curve.findViewById(R.id.chart_container_id)).getChildAt(0);
        assertTrue(compact.getLayoutParams().width < full);
        click(curve, R.id.btn_1); // two days back: the data file has nothing there
        assertEquals(0, shownPoints(curve));
    }

    @Test
    public void d11ImprovementTipsOfTheCurrentReport() {
        MainActivity main = loggedIn();
        // The tips screen is compared against the report MainLogic holds, so the test first waits
        // until getStatus is not null.
        waitUntil("report", () -> MainLogic.getIns().getStatus() != null);
        ElvovelStatusInfo status = MainLogic.getIns().getStatus();
        click(main, R.id.m_text_envir_tip);
        ImproveActivity improve = start(ImproveActivity.class, nextStarted(main, ImproveActivity.class));
        ListView list = improve.findViewById(R.id.listview_id_1);
        assertTrue(list.getAdapter().getCount() > 0);
        // Row 0 is built straight from the adapter with no view to reuse. Its two texts must be
        // the report's PM2.5 title and content.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(status.getTitlePm25(), ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals(status.getContentPm25(), ((TextView) row.findViewById(R.id.text2)).getText().toString());
        // The tips line below the list shows the report's general tips text.
        assertEquals(status.getTips(), ((TextView) improve.findViewById(R.id.improve_text_3)).getText().toString());
    }

    /**
     * Opens SettingActivity from the main screen's r_text_3, starting from a logged-in state.
     */
    private SettingActivity settings() {
        MainActivity main = loggedIn();
        click(main, R.id.r_text_3);
        return start(SettingActivity.class, nextStarted(main, SettingActivity.class));
    }

    @Test
    public void g1CheckForNewVersionFindsNone() {
        SettingActivity set = settings();
        TextView item1 = set.findViewById(R.id.item_1);
        String before = item1.getText().toString();
        // item_1 starts with the banbengengxin label; its full text is kept to prove the check
        // leaves it unchanged.
        assertTrue(before.startsWith(set.getString(R.string.banbengengxin)));
        idle();
        click(set, R.id.item_1);
        // When no newer version is found, item_1 keeps its text and the version_tip_2 toast is the
        // last one shown.
        assertEquals(before, item1.getText().toString());
        assertEquals(set.getString(R.string.version_tip_2), lastToast());
    }

    @Test
    public void g2About() {
        SettingActivity set = settings();
        click(set, R.id.item_2);
        assertEquals(View.VISIBLE, set.findViewById(R.id.set_about_layout).getVisibility());
        // Back first closes the about panel and leaves the activity open; a second back would be
        // needed to leave.
        set.onBackPressed();
        idle();
        assertEquals(View.GONE, set.findViewById(R.id.set_about_layout).getVisibility());
        assertFalse(set.isFinishing());
    }

    @Test
    public void g3ReminderFrequencyPicker() {
        SettingActivity set = settings();
        String[] rates = set.getResources().getStringArray(R.array.rate_arr);
        click(set, R.id.item_3);
        assertEquals(View.VISIBLE, set.findViewById(R.id.set_rlayout3).getVisibility());
        CustomNumberPicker picker = set.findViewById(R.id.picker_id_1);
        // a tap below the middle row picks the next value
        long t = android.os.SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5, picker.getHeight() - 1, 0));
        picker.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 5, picker.getHeight() - 1, 0));
        // picker_right_btn confirms the choice: the panel hides and item_3 ends with the third
        // rate, one step past the first.
        click(set, R.id.picker_right_btn);
        assertEquals(View.GONE, set.findViewById(R.id.set_rlayout3).getVisibility());
        assertEquals(set.getString(R.string.tixingpinlv) + rates[2],
                ((TextView) set.findViewById(R.id.item_3)).getText().toString());
    }


    /**
     * App keys that BackendServer maps to user u1001 (the logged-in phone) and u1002 (the family
     * member).
     */
    private static final String MY_KEY = "ak-u1001-5f2c9e", FAMILY_KEY = "ak-u1002-a81d47";

    /** A request of a user of the app (by app key) to the backend stand-in, as their app sends it; returns the reply code. */
    private static int request(String appKey, String verb, String path) throws Exception {
        // The URL is built from BackendServer.PORT and the APIServer/v1/ prefix, and the user is
        // identified only by the app_key header. HttpURLConnection throws from getInputStream on
        // an error status, so such a reply fails the test instead of returning a code.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + BackendServer.PORT + "/APIServer/v1/" + path).openConnection();
        c.setRequestMethod(verb);
        c.setRequestProperty("app_key", appKey);
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getInt("code");
        }
    }

    /** Family (u1002) is the master of the fresh-air unit and has shared it with me. */
    private static void familySharesTheFreshAirUnit() throws Exception {
        // Rewrites device d2003's users map in BackendServer's data so that u1002 is master and
        // u1001 is a user.
        MainScreenJobsTest.edit("d2003", d -> d.put("users", new JSONObject().put("u1002", "master").put("u1001", "user")));
    }

    @Test
    public void u1PushesReachTheAppOnlyWhileLoggedIn() throws Exception {
        familySharesTheFreshAirUnit();
        MainActivity main = loggedIn();
        // r_btn_exit logs out and starts LoginActivity, which the test builds so it can log in
        // again later.
        click(main, R.id.r_btn_exit);
        LoginActivity login = start(LoginActivity.class, nextStarted(main, LoginActivity.class));
        // While the app is logged out, the family member removes u1001 from the unit.
        assertEquals(0, request(FAMILY_KEY, "DELETE", "auth/product/P3001/device/d2003/user/u1001"));
        idle();
        // No broadcast sent so far may carry the com.igexin.sdk.action. prefix, so the logged-out
        // app was not told of the change.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            assertFalse(sent.getAction().startsWith("com.igexin.sdk.action."));
        }
        // After logging in again, the list is loaded fresh without the unit. Re-sharing it by
        // phone number must then make the row appear without any tap.
        logIn(login, PHONE, PASSWORD);
        waitUntil("list without the unit", () -> MainScreenJobsTest.row(main, "Fresh air") == null);
        assertEquals(0, request(FAMILY_KEY, "POST", "auth/product/P3001/device/d2003/user/" + PHONE + "?role=user"));
        waitUntil("shared unit shown by itself", () -> MainScreenJobsTest.row(main, "Fresh air") != null);
    }

    @Test
    public void u2DeviceListRefreshedOnPush() throws Exception {
        familySharesTheFreshAirUnit();
        MainActivity main = loggedIn();
        // The row is present before the removal. After the family member's DELETE it must
        // disappear with no user action.
        assertNotNull(MainScreenJobsTest.row(main, "Fresh air"));
        assertEquals(0, request(FAMILY_KEY, "DELETE", "auth/product/P3001/device/d2003/user/u1001"));
        waitUntil("list reloaded by itself", () -> MainScreenJobsTest.row(main, "Fresh air") == null);
    }

    @Test
    public void u3MemberListRefreshedOnPush() throws Exception {
        // Removes u1002 from device d2001 so the member list starts empty.
        MainScreenJobsTest.edit("d2001", d -> d.getJSONObject("users").remove("u1002"));
        MainActivity main = loggedIn();
        click(main, R.id.m_b_menu_4);
        click(main, R.id.more_img4);
        PowerActivity power = start(PowerActivity.class, nextStarted(main, PowerActivity.class));
        ListView members = power.findViewById(R.id.power_listview_id);
        assertEquals(0, members.getAdapter().getCount());
        // my checker's family card (F6), which Family scans
        assertEquals(0, request(MY_KEY, "POST", "product/P1001/device/d2001/share?role=user"));
        // The share just created is the first key of BackendServer's shares object. Posting to
        // share/<key> with the family member's app key accepts it.
        assertEquals(0, request(FAMILY_KEY, "POST", "share/" + BackendServer.state().getJSONObject("shares").keys().next()));
        waitUntil("member shown by itself", () -> members.getAdapter().getCount() == 1);
    }

    /** WeChat's answer as the WeChat app hands it to WXEntryActivity; returns that screen once the calls it started are over. */
    private static WXEntryActivity wxAnswer(int errCode, String code) throws Exception {
        // Threads alive before the activity is built are noted. New ones named "Thread-" (the
        // default for unnamed threads) are joined for up to 15 s each, so the toasts are asserted
        // only after the calls WXEntryActivity started have ended.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        // The answer's type, error code and auth code are given as intent extras.
        Intent answer = new Intent().putExtra("wx_resp_type", SendAuth.TYPE).putExtra("wx_err_code", errCode).putExtra("wx_auth_code", code);
        WXEntryActivity wx = Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                t.join(15000);
            }
        }
        idle();
        return wx;
    }

    @Test
    public void a5WeChatSignIn() throws Exception {
        LoginActivity login = launch();
        click(login, R.id.login_text_wx);
        java.util.List<BaseReq> sent = WXAPIFactory.sentRequests();
        // The last request sent on tapping login_text_wx must ask for the snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", ((SendAuth.Req) sent.get(sent.size() - 1)).scope);
        // A denied answer and a cancelled one each close the entry screen and leave their own
        // toast.
        assertTrue(wxAnswer(BaseResp.ErrCode.ERR_AUTH_DENIED, null).isFinishing());
        assertEquals("denied", lastToast());
        assertTrue(wxAnswer(BaseResp.ErrCode.ERR_USER_CANCEL, null).isFinishing());
        assertEquals("cancel", lastToast());
        // accepted: the answer is shown, then the token call to api.weixin.qq.com finds no service here and says so
        assertTrue(wxAnswer(BaseResp.ErrCode.ERR_OK, "c0de").isFinishing());
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("suc code=c0de " + SendAuth.TYPE));
        assertEquals("token failed", lastToast());
        assertFalse(login.isFinishing());
    }
}
