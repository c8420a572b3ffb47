/*
 * Controls the purifier AP and checks the result in BackendServer. Each test logs in, opens the
 * device's control screen from the left menu or the home button, acts on it, and waits until the
 * screen and the backend's device record agree. dev reads or writes one field of a device in the
 * backend state, which lets a test change a device behind the app's back. Every screen started
 * through opened joins the static screens list. closeScreens, run after each test, presses back on
 * each one until it finishes.
 */
package com.mx.elvovel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mx.elvovel.logic.ApLogic;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.widget.SeekArc2;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import java.util.ArrayList;
import java.util.List;

import standin.backend.BackendServer;

/** Purifier control (jobs P1-P9, C2); its static helpers serve the fresh-air and timer tests too. */
public class PurifierJobsTest extends JobTestBase {
    /**
     * Device ids of the purifier and the fresh-air device as they appear in the backend's devices
     * array.
     */
    static final String AP = "d2002", XF = "d2003";
    /**
     * Control screens opened during the current test; opened adds to it and closeScreens empties
     * it.
     */
    private static final List<Activity> screens = new ArrayList<Activity>();

    @After
    public void leaveScreens() {
        closeScreens();
    }

    static void closeScreens() {
        for (Activity a : screens) {
            // Up to 20 tries, each followed by 100 ms of main-looper time; a screen still not
            // finishing after that is left as it is.
            for (int i = 0; i < 20 && !a.isFinishing(); i++) {
                click(a, R.id.back_id); // the screen's own back button stops its 10-second refresh
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
        }
        screens.clear();
    }

    /** The backend's value of a device key ("ap.power", "nickname", ...), or sets it when value is given. */
    static Object dev(String id, String key, Object... value) {
        // The whole lookup holds the BackendServer lock. Only value[0] is used; after a write the
        // new value is returned. Any JSON error, and a device id not found, fails the test with
        // AssertionError.
        synchronized (BackendServer.class) {
            try {
                for (int i = 0; i < BackendServer.state().getJSONArray("devices").length(); i++) {
                    JSONObject d = BackendServer.state().getJSONArray("devices").getJSONObject(i);
                    if (d.getString("device_id").equals(id)) {
                        // Keys have one or two parts: "ap.power" reads power inside the device's
                        // ap object, while "nickname" reads a top-level field.
                        String[] k = key.split("\\.");
                        JSONObject o = k.length > 1 ? d.getJSONObject(k[0]) : d;
                        if (value.length > 0) {
                            o.put(k[k.length - 1], value[0]);
                        }
                        return o.opt(k[k.length - 1]);
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no device " + id);
    }

    /** Taps the device's row in the left menu and starts the control screen it opens, with its first status. */
    static <T extends Activity> T openFromLeft(MainActivity main, String id, Class<T> cls) {
        ExpandableListView list = main.findViewById(R.id.l_expand_listview);
        // Appliance rows are children of the last group. The child index from row(id) becomes a
        // packed position and then a flat list position, and the click is made without a view.
        int group = list.getExpandableListAdapter().getGroupCount() - 1;
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, row(id))), 0);
        return opened(main, cls);
    }

    static <T extends Activity> T opened(MainActivity main, Class<T> cls) {
        T screen = start(cls, nextStarted(main, cls));
        screens.add(screen);
        // Waits for ApLogic's first status so the screen's readings are filled before the test
        // reads them; idle then lets the views update.
        waitUntil("device status", () -> ApLogic.getIns().getStatus() != null);
        idle();
        return screen;
    }

    /** Taps a view of a panel, row or popup; the user can only tap what is shown. */
    static void tap(View parent, int id) {
        // Checking visibility first makes a tap on a hidden panel fail instead of running its
        // listener.
        assertEquals(View.VISIBLE, parent.findViewById(id).getVisibility());
        parent.findViewById(id).performClick();
        idle();
    }

    /** Taps a control of the screen as a user does: it is shown, has a size and lies within the window. */
    static void tapShown(Activity a, int id) {
        View v = a.findViewById(id);
        int[] at = new int[2];
        v.getLocationInWindow(at);
        View window = a.getWindow().getDecorView();
        // A control of zero size, or one lying outside the decor view, fails here even though
        // performClick would still reach it.
        assertTrue(v.isShown() && v.getWidth() > 0 && v.getHeight() > 0);
        assertTrue(at[0] >= 0 && at[1] >= 0 && at[0] + v.getWidth() <= window.getWidth() && at[1] + v.getHeight() <= window.getHeight());
        v.performClick();
        idle();
    }

    /** Position of the device among the left menu's appliance rows. */
    static int row(String id) {
        int child = 0;
        // Index in MainLogic's device list, used as the child position in the left menu; the id
        // must be among those devices for the loop to stop.
        while (!MainLogic.getIns().getDevices().get(child).getDeviceId().equals(id)) {
            child++;
        }
        return child;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static int image(Activity a, int id) {
        // Resource id the ImageView's drawable was created from, compared with R.drawable ids to
        // tell icon states apart.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void clickPopupOk() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        p.getContentView().findViewById(R.id.p_ok).performClick();
        idle();
    }

    /** Drags the fan-speed arc to the given progress (speed - 10) and lets go. */
    static void dragArc(Activity a, int id, int progress) {
        SeekArc2 arc = a.findViewById(id);
        // The touch point lies 1000 pixels from the arc's centre along that angle. For progress 25
        // the angle is 136 + 25 × 6.6 = 301 degrees, which p3 expects to set speed 35.
        double angle = Math.toRadians(136 + progress * 264.0 / 40); // start 46 + rotation 180 - 90, sweep 264
        float x = arc.getWidth() / 2f + (float) (1000 * Math.cos(angle));
        float y = arc.getHeight() / 2f + (float) (1000 * Math.sin(angle));
        arc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        arc.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    @Test
    public void p1ReadingsShowAndRefresh() {
        DeviceApActivity ap = openFromLeft(loggedIn(), AP, DeviceApActivity.class);
        // Readings come from the backend's ap fields. After pm25 is set to 32767, the next
        // periodic refresh must show 0.
        assertEquals("30", text(ap, R.id.m_new_value_1));
        assertEquals("45", text(ap, R.id.m_new_value_3));
        assertEquals("23", text(ap, R.id.m_new_value_4));
        assertEquals(ap.getString(R.string.wendu) + ap.getString(R.string.m_desc_temp_1), text(ap, R.id.m_new_desc_4));
        assertEquals(ap.getString(R.string.zaomengzhe) + "  " + ap.getString(R.string.ml_text_tip_0), text(ap, R.id.m_text_time));
        dev(AP, "ap.pm25", 32767); // the sensor stops reporting
        waitUntil("refresh", () -> text(ap, R.id.m_new_value_1).equals("0"));
    }

    @Test
    public void p2PowerOffFromHomeButton() {
        MainActivity main = loggedIn();
        // m_b_menu_1 opens the bound device's screen; the test waits until MainLogic knows the
        // bound device before taking the started intent.
        click(main, R.id.m_b_menu_1);
        waitUntil("bound device", () -> MainLogic.getIns().getBindDevice() != null);
        idle();
        DeviceApActivity ap = opened(main, DeviceApActivity.class);
        assertEquals(R.drawable.home_b_icon_5_light, image(ap, R.id.m_power_img));
        click(ap, R.id.m_power_img);
        // The power tap turns the icon dark, and the backend's ap.power becomes 0.
        waitUntil("power off", () -> image(ap, R.id.m_power_img) == R.drawable.home_b_icon_5_dark);
        assertEquals(0, dev(AP, "ap.power"));
    }

    @Test
    public void p3FanSpeedByArc() {
        DeviceApActivity ap = openFromLeft(loggedIn(), AP, DeviceApActivity.class);
        // The start speed shows as 20. Dragging to progress 25 must first set 35 in the backend;
        // the label follows after the next status.
        assertEquals("20", text(ap, R.id.m_c_text));
        dragArc(ap, R.id.seekArc, 25);
        waitUntil("speed set", () -> dev(AP, "ap.fanspeed").equals(35));
        waitUntil("speed shown", () -> text(ap, R.id.m_c_text).equals("35"));
    }

    @Test
    public void p4UvLamp() {
        DeviceApActivity ap = openFromLeft(loggedIn(), AP, DeviceApActivity.class);
        click(ap, R.id.m_b_img_2);
        waitUntil("uv on", () -> image(ap, R.id.m_b_img_2) == R.drawable.home_b_icon_2_dark);
        assertEquals(1, dev(AP, "ap.uv"));
    }

    @Test
    public void p5AnionOffOnThisModel() {
        DeviceApActivity ap = openFromLeft(loggedIn(), AP, DeviceApActivity.class);
        click(ap, R.id.m_b_img_3);
        waitUntil("anion off", () -> image(ap, R.id.m_b_img_3) == R.drawable.home_b_icon_3_light);
        // On this model m_b_img_3 switches the anion, and sleep stays 0.
        assertEquals(0, dev(AP, "ap.anion"));
        assertEquals(0, dev(AP, "ap.sleep"));
    }

    @Test
    public void p5SleepModelsToggleSleepInstead() {
        // With product model 260v2, m_b_img_3 shows the sleep icon; tapping it sets ap.sleep and
        // leaves anion at 1.
        dev(AP, "product_model", "260v2");
        DeviceApActivity ap = openFromLeft(loggedIn(), AP, DeviceApActivity.class);
        assertEquals(R.drawable.ap_icon_sleep_1, image(ap, R.id.m_b_img_3));
        click(ap, R.id.m_b_img_3);
        waitUntil("sleep on", () -> dev(AP, "ap.sleep").equals(1));
        assertEquals(1, dev(AP, "ap.anion"));
    }

    @Test
    public void p6RenameWithPreset() {
        DeviceApActivity ap = openFromLeft(loggedIn(), AP, DeviceApActivity.class);
        click(ap, R.id.m_b_img_1);
        // m_b_img_1 opens the menu panel; its menu_1 item shows the rename panel filled with the
        // current nickname.
        tap(ap.findViewById(R.id.menu_view_id), R.id.menu_1);
        View nick = ap.findViewById(R.id.update_nick_view_id);
        assertEquals(View.VISIBLE, nick.getVisibility());
        EditText edit = nick.findViewById(R.id.rn_edit);
        assertEquals("Bedroom purifier", edit.getText().toString());
        // The preset row builds the name from the account's nickname Demo, the de string and
        // dev_nick_2.
        tap(nick, R.id.rn_rlayout2_text2);
        assertEquals("Demo" + ap.getString(R.string.de) + ap.getString(R.string.dev_nick_2), edit.getText().toString());
        tap(nick, R.id.right_id);
        waitUntil("renamed", () -> text(ap, R.id.title).equals(edit.getText().toString()));
        assertEquals(edit.getText().toString(), dev(AP, "nickname"));
        waitUntil("panel closed", () -> nick.getVisibility() == View.GONE);
    }

    @Test
    public void p6EmptyNameSendsNothing() {
        DeviceApActivity ap = openFromLeft(loggedIn(), AP, DeviceApActivity.class);
        click(ap, R.id.m_b_img_1);
        tap(ap.findViewById(R.id.menu_view_id), R.id.menu_1);
        View nick = ap.findViewById(R.id.update_nick_view_id);
        ((EditText) nick.findViewById(R.id.rn_edit)).setText("");
        Dialog before = ShadowDialog.getLatestDialog();
        tap(nick, R.id.right_id);
        assertSame(before, ShadowDialog.getLatestDialog()); // no request, so no progress dialog
        assertEquals(View.VISIBLE, nick.getVisibility());
    }

    @Test
    public void p7RemoveSharedMember() throws Exception {
        ((JSONObject) dev(AP, "users")).put("u1002", "user");
        DeviceApActivity ap = openFromLeft(loggedIn(), AP, DeviceApActivity.class);
        click(ap, R.id.m_b_img_1);
        tap(ap.findViewById(R.id.menu_view_id), R.id.menu_2);
        View members = ap.findViewById(R.id.ap_power_view_id);
        assertEquals(View.VISIBLE, members.getVisibility());
        ListView list = members.findViewById(R.id.ap_power_listview_id);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("13900000000", ((TextView) row.findViewById(R.id.text2)).getText().toString());
        // text3 on the row asks for confirmation in a popup; after p_ok the member leaves both the
        // list and the backend's users.
        tap(row, R.id.text3);
        clickPopupOk();
        waitUntil("member removed", () -> list.getAdapter().getCount() == 0);
        assertFalse(((JSONObject) dev(AP, "users")).has("u1002"));
    }

    @Test
    public void p8c2ElectricityThirdFigure() {
        DeviceApActivity ap = openFromLeft(loggedIn(), AP, DeviceApActivity.class);
        // The electricity icon must be really visible on the purifier screen; elec_c_text3 opens
        // the edit panel for the third figure.
        tapShown(ap, R.id.xf_electricity_img);
        ElectricityActivity el = start(ElectricityActivity.class, nextStarted(ap, ElectricityActivity.class));
        tapShown(el, R.id.elec_c_text3);
        View panel = el.findViewById(R.id.elec_rlayout_update);
        assertEquals(View.VISIBLE, panel.getVisibility());
        click(el, R.id.elec_ok_2); // empty: the panel stays
        assertEquals(View.VISIBLE, panel.getVisibility());
        type(el, R.id.elec_edit_2, "0.56");
        click(el, R.id.elec_ok_2);
        // The confirmed value is shown at once, while the panel closes only later.
        assertEquals("0.56", text(el, R.id.elec_c_text3_value));
        waitUntil("panel closed", () -> panel.getVisibility() == View.GONE);
    }

    @Test
    public void p9BackReportsPowerAndNameToList() {
        MainActivity main = loggedIn();
        // The backend's power is switched off after the left menu loaded its list, so the row
        // shows guanji only if the closing screen reports it.
        dev(AP, "ap.power", 0); // switched off elsewhere since the list was loaded
        DeviceApActivity ap = openFromLeft(main, AP, DeviceApActivity.class);
        Intent launch = ap.getIntent();
        ap.onBackPressed();
        assertTrue(ap.isFinishing());
        // The result is delivered to MainActivity with the original launch intent, as the system
        // would, and the row is then built fresh from the adapter.
        shadowOf(main).receiveResult(launch, shadowOf(ap).getResultCode(), shadowOf(ap).getResultIntent());
        ExpandableListView list = main.findViewById(R.id.l_expand_listview);
        int group = list.getExpandableListAdapter().getGroupCount() - 1;
        View row = list.getExpandableListAdapter().getChildView(group, row(AP), false, null, list);
        assertEquals("Bedroom purifier", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals(main.getString(R.string.guanji), ((TextView) row.findViewById(R.id.text2)).getText().toString());
    }

    @Test
    public void refreshEndsWhenTheSystemDestroysTheScreen() throws Exception {
        MainActivity main = loggedIn();
        for (String id : new String[] {AP, XF}) {
            // Both screen types are checked; each is destroyed through its Robolectric controller,
            // read by reflection, without its back button.
            Class<? extends BaseActivity> screen = id.equals(AP) ? DeviceApActivity.class : DeviceXfActivity.class;
            BaseActivity s = openFromLeft(main, id, screen);
            ((ActivityController<?>) ReflectionHelpers.getField(shadowOf(s), "controller")).pause().stop().destroy(); // as on rotation
            idle();
            // Real time passes rather than looper time, so a message posted by the refresh would
            // still sit in the handler; none with what -1000 may remain.
            Thread.sleep(2500); // past the refresh's first tick
            assertFalse(s.handler.hasMessages(-1000));
        }
    }

    @Test
    public void controlsNeedPowerOn() {
        // With power 0 the UV tap only shows dianyuanweidakai, and the arc drag leaves the label
        // at 10; the backend keeps uv 0 and fan speed 20.
        dev(AP, "ap.power", 0);
        DeviceApActivity ap = openFromLeft(loggedIn(), AP, DeviceApActivity.class);
        click(ap, R.id.m_b_img_2);
        assertEquals(ap.getString(R.string.dianyuanweidakai), lastToast());
        dragArc(ap, R.id.seekArc, 30);
        assertEquals("10", text(ap, R.id.m_c_text));
        assertEquals(0, dev(AP, "ap.uv"));
        assertEquals(20, dev(AP, "ap.fanspeed"));
    }
}
