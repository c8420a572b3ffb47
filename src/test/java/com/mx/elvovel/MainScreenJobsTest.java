/*
 * Job tests for MainActivity, the screen that shows the left device list, the current checker's
 * report, the check-now flow, the More panel and the side menus. Each test logs in, may change
 * BackendServer's JSON state through edit or addChecker, triggers a reload (the l_top_text5 tap,
 * the timer or a return to the foreground), then reads the screen. Backend state is also touched
 * by server threads, so every read and write of it here holds the BackendServer.class lock. The
 * helpers at the end read the left list only after forcing a layout, because an ExpandableListView
 * has child views only for laid-out rows.
 */
package com.mx.elvovel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.MainLogic;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import standin.backend.BackendServer;

/** Jobs D1-D13 of the main screen: device list, home report, checks, More panel and side menus. */
public class MainScreenJobsTest extends JobTestBase {

    @Test
    public void d1LeftMenuListsMyDevicesGroupedAndRefreshes() throws Exception {
        MainActivity main = loggedIn();
        // Group titles and device rows come in display order. A device row is "name status", as
        // rows builds it.
        assertEquals(Arrays.asList("空气树", "Living room 42μg/m³", "电器设备", "Bedroom purifier 开机", "Fresh air 关机"), rows(main));
        edit("d2003", d -> d.put("nickname", "Hall fresh air"));
        // Changing the backend alone changes nothing on screen; the tap on l_top_text5 reloads the
        // list.
        click(main, R.id.l_top_text5);
        waitUntil("refreshed list", () -> rows(main).contains("Hall fresh air 关机"));
    }

    @Test
    public void d2TappingAnotherCheckerMakesItCurrent() throws Exception {
        MainActivity main = loggedIn();
        // addChecker returns the added object, so pm25 is set on the new checker's copy of the
        // data. d2001's own report is unaffected.
        addChecker("d2009", "Study", "master").getJSONObject("data").put("pm25", 12);
        click(main, R.id.l_top_text5);
        waitUntil("second checker listed", () -> row(main, "Study") != null);
        tapRow(main, "Study");
        waitUntil("home shows the new checker", () -> "12".equals(text(main, R.id.m_menu_1_t2)));
        assertEquals("Study", text(main, R.id.title));
        // Making a checker current must also store its id in ConfigApp, not only change the
        // screen.
        assertEquals("d2009", ConfigApp.getDeviceId());
    }

    @Test
    public void d3TappingAnApplianceOpensItsControlScreen() {
        MainActivity main = loggedIn();
        tapRow(main, "Bedroom purifier");
        // nextStarted consumes this intent, so the next tap's intent is the next one in the queue.
        Intent ap = nextStarted(main, DeviceApActivity.class);
        assertEquals("d2002", ((DeviceInfo) ap.getSerializableExtra("deviceInfo")).getDeviceId());
        tapRow(main, "Fresh air");
        Intent xf = nextStarted(main, DeviceXfActivity.class);
        assertEquals("d2003", ((DeviceInfo) xf.getSerializableExtra("deviceInfo")).getDeviceId());
    }

    @Test
    public void d4DeletingADeviceAfterConfirmRemovesIt() throws Exception {
        MainActivity main = loggedIn();
        deleteRow(main, "Bedroom purifier");
        // The extra check for a non-empty list means a list that is empty at that moment does not
        // count as the row being gone.
        waitUntil("row gone", () -> row(main, "Bedroom purifier") == null && !rows(main).isEmpty());
        synchronized (BackendServer.class) {
            // When the master deletes a device, every user is removed from it on the backend.
            assertEquals(0, device("d2002").getJSONObject("users").length());
        }
    }

    @Test
    public void d4DeletingASharedDeviceOnlyStopsViewingIt() throws Exception {
        MainActivity main = loggedIn();
        addChecker("d2009", "Neighbour", "guest");
        click(main, R.id.l_top_text5);
        waitUntil("shared checker listed", () -> row(main, "Neighbour") != null);
        deleteRow(main, "Neighbour");
        waitUntil("row gone", () -> row(main, "Neighbour") == null && !rows(main).isEmpty());
        synchronized (BackendServer.class) {
            // A guest's delete removes only the guest's entry, leaving the master u1002 that
            // addChecker added.
            assertEquals("{\"u1002\":\"master\"}", device("d2009").getJSONObject("users").toString());
        }
    }

    @Test
    public void d5MoreStopsViewingTheCurrentSharedChecker() throws Exception {
        MainActivity main = loggedIn();
        addChecker("d2009", "Neighbour", "guest");
        click(main, R.id.l_top_text5);
        waitUntil("shared checker listed", () -> row(main, "Neighbour") != null);
        tapRow(main, "Neighbour");
        waitUntil("shared checker shown", () -> "Neighbour".equals(text(main, R.id.title)));
        click(main, R.id.m_b_menu_4);
        // more_img6 is offered for a shared checker. Tapping it drops the guest link, and home
        // falls back to the account's own checker.
        assertTrue(main.findViewById(R.id.more_img6).isShown());
        click(main, R.id.more_img6);
        waitUntil("back on my own checker", () -> "Living room".equals(text(main, R.id.title)) && row(main, "Neighbour") == null);
        synchronized (BackendServer.class) {
            assertFalse(device("d2009").getJSONObject("users").has("u1001"));
        }
    }

    @Test
    public void d6HomeShowsTheCheckersReport() {
        MainActivity main = loggedIn();
        // The report loads after the device list, so the home values are awaited before the other
        // fields are read without waiting.
        waitUntil("report", () -> "42".equals(text(main, R.id.m_menu_1_t2)));
        assertEquals("Living room", text(main, R.id.title));
        assertEquals("Keyuan Road 1", text(main, R.id.m_location_text));
        assertEquals("70", text(main, R.id.m_score_text));
        assertEquals("击败了全国70%的用户", text(main, R.id.m_text_envir_rank));
        assertEquals("Light pollution", text(main, R.id.m_menu_1_t1));
        assertEquals("室内/78室外", text(main, R.id.m_menu_1_t3));
        assertEquals("1150", text(main, R.id.m_menu_2_t2));
        assertEquals("24", text(main, R.id.m_menu_3_t2));
        assertEquals("38", text(main, R.id.m_menu_4_t2));
        assertEquals(main.getString(R.string.ml_text_tip_2), text(main, R.id.m_text_publish_time));
        assertEquals(main.getString(R.string.ml_score_desc_2), text(main, R.id.m_text_envir_tip));
        // The root background is compared by the drawable resource it was created from.
        assertEquals(R.drawable.m_bg_2, shadowOf(main.findViewById(R.id.root_view_id).getBackground()).getCreatedFromResId());
    }

    @Test
    public void d7CheckNowRunsThroughItsStagesToTheNewReport() throws Exception {
        MainActivity main = loggedIn();
        click(main, R.id.m_menu_5);
        waitUntil("first stage", () -> main.getString(R.string.check_tip_1).equals(text(main, R.id.m_check_progress_tip)));
        assertTrue(main.findViewById(R.id.m_check_progress).isShown());
        assertEquals(main.getString(R.string.quxiaojiance), text(main, R.id.m_menu_5_t1));
        // The check's stages take longer than waitUntil's fixed 15 s, so await is given 30 s for
        // each step.
        await("last stage", 30000, () -> main.getString(R.string.check_tip_5).equals(text(main, R.id.m_check_progress_tip)));
        await("check done", 30000, () -> main.getString(R.string.jiancewancheng).equals(lastToast()));
        assertFalse(main.findViewById(R.id.m_check_progress).isShown());
        assertEquals("42", text(main, R.id.m_menu_1_t2));
        synchronized (BackendServer.class) {
            JSONArray checks = device("d2001").getJSONArray("checks");
            // A finished manual check appends a record whose source is "manual" as the last entry
            // of the device's checks.
            assertEquals("manual", checks.getJSONObject(checks.length() - 1).getString("source"));
        }
    }

    @Test
    public void d7ATapDuringTheCheckCancelsIt() {
        MainActivity main = loggedIn();
        click(main, R.id.m_menu_5);
        waitUntil("check running", () -> main.findViewById(R.id.m_check_progress).isShown());
        // The second tap cancels within the click itself; the assertions follow without waiting.
        click(main, R.id.m_menu_5);
        assertFalse(main.findViewById(R.id.m_check_progress).isShown());
        assertEquals(main.getString(R.string.lijijiance), text(main, R.id.m_menu_5_t1));
        assertEquals("42", text(main, R.id.m_menu_1_t2));
    }

    @Test
    public void switchingCheckerCancelsARunningCheck() throws Exception {
        MainActivity main = loggedIn();
        addChecker("d2009", "Study", "master");
        click(main, R.id.l_top_text5);
        waitUntil("second checker listed", () -> row(main, "Study") != null);
        click(main, R.id.m_menu_5);
        waitUntil("check running", () -> main.findViewById(R.id.m_check_progress).isShown());
        tapRow(main, "Study");
        waitUntil("check cancelled", () -> !main.findViewById(R.id.m_check_progress).isShown());
        assertEquals("Study", text(main, R.id.title));
        assertEquals(main.getString(R.string.lijijiance), text(main, R.id.m_menu_5_t1));
    }

    @Test
    public void d8BoundDeviceButtonOpensTheBoundPurifier() {
        MainActivity main = loggedIn();
        PurifierJobsTest.tapShown(main, R.id.m_b_menu_1);
        // nextStarted fails at once on an empty queue. The open happens after a backend reply, so
        // the test first waits for any start.
        waitUntil("bound device opened", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent ap = nextStarted(main, DeviceApActivity.class);
        assertEquals("d2002", ((DeviceInfo) ap.getSerializableExtra("deviceInfo")).getDeviceId());
    }

    @Test
    public void d8WithoutABoundDeviceTellsSo() throws Exception {
        MainActivity main = loggedIn();
        // With an empty bound array, the button shows a tip and starts nothing.
        edit("d2001", d -> d.put("bound", new JSONArray()));
        click(main, R.id.m_b_menu_1);
        waitUntil("no bound device tip", () -> main.getString(R.string.bind_error_tip).equals(lastToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void d9CheckerAnnouncesTheAir() {
        MainActivity main = loggedIn();
        PurifierJobsTest.tapShown(main, R.id.m_b_menu_3);
        waitUntil("checker spoke", () -> {
            synchronized (BackendServer.class) {
                // Reading the spoken field takes the same lock that server threads use when they
                // change the state.
                return device("d2001").optInt("spoken") == 1;
            }
        });
    }

    @Test
    public void d10MorePanelOffersTheMastersItems() {
        MainActivity main = loggedIn();
        PurifierJobsTest.tapShown(main, R.id.m_b_menu_4);
        // A master on the default model sees items one to five. The order is MORE's order, not
        // display order.
        assertEquals(Arrays.asList(R.id.more_img1, R.id.more_img2, R.id.more_img3, R.id.more_img4, R.id.more_img5), moreItems(main));
        click(main, R.id.more_img4);
        nextStarted(main, PowerActivity.class);
        assertFalse(main.findViewById(R.id.moreview_id).isShown());
    }

    @Test
    public void moreItemsFollowRoleAndModel() throws Exception {
        MainActivity main = loggedIn();
        // Each change is followed by a reload and a fresh look at the panel: role user shows items
        // one to three, guest only item six, and model v2 as master shows four, five and the check
        // item.
        edit("d2001", d -> d.getJSONObject("users").put("u1001", "user"));
        assertEquals(Arrays.asList(R.id.more_img1, R.id.more_img2, R.id.more_img3), moreItemsAfterRefresh(main));
        edit("d2001", d -> d.getJSONObject("users").put("u1001", "guest"));
        assertEquals(Arrays.asList(R.id.more_img6), moreItemsAfterRefresh(main));
        edit("d2001", d -> d.put("product_model", "v2").getJSONObject("users").put("u1001", "master"));
        assertEquals(Arrays.asList(R.id.more_img4, R.id.more_img5, R.id.more_img_check), moreItemsAfterRefresh(main));
    }

    @Test
    public void offlineCheckerRefusesCheckVoiceAndAlarm() throws Exception {
        MainActivity main = loggedIn();
        edit("d2001", d -> d.put("is_online", false));
        click(main, R.id.l_top_text5);
        // The offline status reaches the screen only after the reload, shown as the row's status
        // text.
        waitUntil("offline shown", () -> rows(main).contains("Living room 离线"));
        String offline = main.getString(R.string.offline_tip);
        click(main, R.id.m_menu_5);
        assertEquals(offline, lastToast());
        assertFalse(main.findViewById(R.id.m_check_progress).isShown());
        // The toast record is reset so that the next assertion sees the toast from the next tap,
        // not the previous offline toast.
        ShadowToast.reset();
        click(main, R.id.m_b_menu_3);
        assertEquals(offline, lastToast());
        ShadowToast.reset();
        click(main, R.id.m_b_menu_4);
        click(main, R.id.more_img1);
        assertEquals(offline, lastToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        synchronized (BackendServer.class) {
            // No announcement was sent while the checker was offline.
            assertEquals(0, device("d2001").optInt("spoken"));
        }
    }

    @Test
    public void guestGetsARefreshInsteadOfACheck() throws Exception {
        MainActivity main = loggedIn();
        edit("d2001", d -> d.getJSONObject("users").put("u1001", "guest"));
        click(main, R.id.l_top_text5);
        // For a guest, the check button is relabelled, and the bound-device and voice buttons are
        // hidden.
        waitUntil("guest view", () -> main.getString(R.string.shuaxin).equals(text(main, R.id.m_menu_5_t1)));
        assertFalse(main.findViewById(R.id.m_b_menu_1).isShown());
        assertFalse(main.findViewById(R.id.m_b_menu_3).isShown());
        edit("d2001", d -> d.getJSONObject("data").put("pm25", 55));
        click(main, R.id.m_menu_5);
        // The guest's tap reloads the current values instead of running a check, so the new pm25
        // shows up without the progress view.
        waitUntil("refreshed by hand", () -> "55".equals(text(main, R.id.m_menu_1_t2)));
        assertFalse(main.findViewById(R.id.m_check_progress).isShown());
    }

    @Test
    public void d12SideMenusAndCustomerServiceCall() {
        MainActivity main = loggedIn();
        click(main, R.id.m_top_img_l);
        waitUntil("left menu open", () -> main.findViewById(R.id.l_expand_listview).isShown());
        click(main, R.id.m_top_img_l);
        waitUntil("left menu closed", () -> !main.findViewById(R.id.l_expand_listview).isShown());
        click(main, R.id.m_top_img_r);
        // The right menu shows the nickname and an unread count in brackets.
        waitUntil("right menu open with unread count", () -> main.findViewById(R.id.r_text_1_count).isShown());
        assertEquals("Demo", text(main, R.id.r_nick));
        assertEquals("(1)", text(main, R.id.r_text_1_count));
        click(main, R.id.r_text_5);
        assertTrue(main.findViewById(R.id.cs_text_2).isShown());
        click(main, R.id.cs_text_2);
        Intent call = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel://" + main.getString(R.string.cs_tip_2), call.getDataString());
        assertFalse(main.findViewById(R.id.cs_root).isShown());
    }

    @Test
    public void d13TimerAndReturnToForegroundRefresh() throws Exception {
        MainActivity main = loggedIn();
        edit("d2001", d -> d.getJSONObject("data").put("pm25", 10).put("co2", 600).put("rh", 50));
        // Sixty simulated seconds let the screen's periodic refresh fire. The lower readings then
        // switch the tip and background to the first level.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitUntil("status refreshed by the timer", () -> "10".equals(text(main, R.id.m_menu_1_t2)));
        assertEquals(main.getString(R.string.ml_score_desc_1), text(main, R.id.m_text_envir_tip));
        assertEquals(R.drawable.m_bg_1, shadowOf(main.findViewById(R.id.root_view_id).getBackground()).getCreatedFromResId());

        edit("d2002", d -> d.put("nickname", "Purifier 3"));
        // Leaving and returning through the lifecycle is what reloads the list; no tap is
        // involved.
        mainController.userLeaving().pause().stop();
        mainController.restart().start().resume();
        waitUntil("list refreshed back in the foreground", () -> row(main, "Purifier 3") != null);
    }

    // ---------------------------------------------------------------- helpers


    interface Edit {
        /**
         * A custom interface rather than Consumer, so lambdas may throw the checked JSONException.
         */
        void apply(JSONObject device) throws Exception;
    }

    /** Changes a device in the backend stand-in's state, as another user or the device would. */
    static void edit(String deviceId, Edit e) throws Exception {
        // The lock keeps server threads from reading or changing the state halfway through an
        // edit.
        synchronized (BackendServer.class) {
            e.apply(device(deviceId));
        }
    }

    static JSONObject device(String deviceId) {
        // This is a linear search by device_id, returning the live object or null if none matches.
        // It takes no lock itself; callers hold BackendServer.class around it.
        JSONArray all = BackendServer.state().optJSONArray("devices");
        for (int i = 0; i < all.length(); i++) {
            if (deviceId.equals(all.optJSONObject(i).optString("device_id"))) {
                return all.optJSONObject(i);
            }
        }
        return null;
    }

    /** A second checker like the first one; a guest sees it shared by the other user. */
    static JSONObject addChecker(String deviceId, String nick, String role) throws Exception {
        synchronized (BackendServer.class) {
            // The first checker is copied by serialising and re-parsing, so nested data is not
            // shared with d2001. The copy gets a new id, nickname and sn, no bound devices, and
            // the account u1001 in the given role.
            JSONObject d = new JSONObject(device("d2001").toString()).put("device_id", deviceId).put("nickname", nick)
                    .put("sn", "OAEA0000" + deviceId).put("bound", new JSONArray()).put("users", new JSONObject().put("u1001", role));
            if (!"master".equals(role)) {
                // A checker not owned by the account still needs a master, so u1002 is added as
                // one.
                d.getJSONObject("users").put("u1002", "master");
            }
            BackendServer.state().getJSONArray("devices").put(d);
            return d;
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The text of the app's own toast (MToastUtils shows a custom view). */

    static void await(String what, long millis, Callable<Boolean> condition) throws Exception {
        // Unlike waitUntil, the timeout comes from the caller, and exceptions from the condition
        // propagate unwrapped. The deadline check uses assertTrue, which fails only once the time
        // has run out.
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    private static ExpandableListView list(MainActivity main) {
        ExpandableListView l = main.findViewById(R.id.l_expand_listview);
        // A fixed 480 x 1600 measure and layout make the list create views for the rows that fit.
        // It is redone on every call so adapter changes since the last look are shown; rows beyond
        // that height would not be seen.
        l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 480, 1600);
        return l;
    }

    /** The left menu's rows as shown: group titles, and "name status" for devices. */
    private static List<String> rows(MainActivity main) {
        ExpandableListView l = list(main);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getChildCount(); i++) {
            View v = l.getChildAt(i);
            TextView group = v.findViewById(R.id.text);
            // A group row has a text view; a device row joins text1 and text2 with a space. For
            // example, "Living room" and "42μg/m³" become "Living room 42μg/m³".
            out.add(group != null ? group.getText().toString()
                    : ((TextView) v.findViewById(R.id.text1)).getText() + " " + ((TextView) v.findViewById(R.id.text2)).getText());
        }
        return out;
    }

    static View row(MainActivity main, String name) {
        ExpandableListView l = list(main);
        for (int i = 0; i < l.getChildCount(); i++) {
            TextView t = l.getChildAt(i).findViewById(R.id.text1);
            // Group rows lack text1 and are skipped. The match is exact on the name, and the first
            // match wins.
            if (t != null && name.contentEquals(t.getText())) {
                return l.getChildAt(i);
            }
        }
        return null;
    }

    private static void tapRow(MainActivity main, String name) {
        ExpandableListView l = list(main);
        View v = row(main, name);
        // The click goes through the list's item-click path with the row's flat position, as a
        // real tap would.
        l.performItemClick(v, l.getPositionForView(v), 0);
        idle();
    }

    /** Long-press the row, tap its delete button, confirm in the popup. */
    private static void deleteRow(MainActivity main, String name) {
        ExpandableListView l = list(main);
        View v = row(main, name);
        // The long-press listener is called directly. The row is then looked up again, because row
        // lays the list out anew, and the delete button is read from that fresh row.
        l.getOnItemLongClickListener().onItemLongClick(l, v, l.getPositionForView(v), 0);
        View del = row(main, name).findViewById(R.id.text4);
        assertEquals(View.VISIBLE, del.getVisibility());
        del.performClick();
        // The confirmation appears as a PopupWindow. The latest one must carry the delete
        // question, and it must be gone once OK has been tapped.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertEquals(main.getString(R.string.quedingshanchuma), ((TextView) popup.getContentView().findViewById(R.id.p_title)).getText().toString());
        popup.getContentView().findViewById(R.id.p_ok).performClick();
        idle();
        assertFalse(popup.isShowing());
    }

    /**
     * The order here sets the order of moreItems' result, so the expected lists follow it.
     */
    private static final int[] MORE = {R.id.more_img1, R.id.more_img2, R.id.more_img3, R.id.more_img4, R.id.more_img5,
            R.id.more_img6, R.id.more_img_check};

    private static List<Integer> moreItems(MainActivity main) {
        // The panel must be open; otherwise no item would count as shown.
        assertTrue(main.findViewById(R.id.moreview_id).isShown());
        List<Integer> shown = new ArrayList<>();
        for (int id : MORE) {
            if (main.findViewById(id).isShown()) {
                shown.add(id);
            }
        }
        return shown;
    }

    /** Reloads the list (the checker's role/model changed), then opens More. */
    private static List<Integer> moreItemsAfterRefresh(MainActivity main) {
        // A reload replaces the device info object, so the wait compares identity with the one
        // held before the tap.
        final DeviceInfo before = MainLogic.getIns().getDeviceInfo();
        click(main, R.id.l_top_text5);
        waitUntil("list reloaded", () -> MainLogic.getIns().getDeviceInfo() != before);
        click(main, R.id.m_b_menu_4);
        List<Integer> items = moreItems(main);
        // The panel is closed again so that the next call starts from a closed panel.
        click(main, R.id.more_root);
        return items;
    }
}
