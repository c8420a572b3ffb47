/*
 * Robolectric tests of AirMadeAct, opened from the home screen, and of the BindActivity radar page
 * it starts. The backend JSON holds checker device d2001 with a scenario object and a bound array.
 * Tests change these under the BackendServer lock before opening the screen, then tap controls and
 * wait until the backend and MainLogic or AirMadeLogic2 agree. airMade waits for the three
 * scenarios and the expected bound state before any test acts. t5 also runs DeviceServer as a unit
 * that comes online during binding.
 */
package com.mx.elvovel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.logic.AirMadeLogic2;
import com.mx.elvovel.logic.MainLogic;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.backend.BackendServer;
import standin.device.DeviceServer;

/** Air customisation (jobs 3.5 T1-T6) and the bind radar page (3.7 N10). */
public class AirMadeJobsTest extends JobTestBase {

    @Test
    public void t1AutomaticLinkageOnAndOff() {
        AirMadeAct am = airMade(true);
        click(am, R.id.am_s_btn);
        // Turning linkage on must reach both the server's scenario.enabled and the local
        // DeviceInfo.
        waitUntil("linkage on", () -> scenario().optBoolean("enabled") && MainLogic.getIns().getDeviceInfo().isScenario_id_enable());
        // Turning linkage on keeps the current scenario s1.
        assertEquals("s1", scenario().optString("scenario_id"));
        waitUntil("content shown", () -> am.findViewById(R.id.r1_rlayout_content).getVisibility() == View.VISIBLE);
        click(am, R.id.am_s_btn);
        waitUntil("linkage off", () -> !scenario().optBoolean("enabled"));
        waitUntil("content hidden", () -> am.findViewById(R.id.r1_rlayout_content).getVisibility() != View.VISIBLE);
    }

    @Test
    public void t2PickAirScenario() throws Exception {
        // Set on the server before opening, so the screen loads with its content visible.
        linkageOn();
        AirMadeAct am = airMade(true);
        assertEquals(View.VISIBLE, am.findViewById(R.id.r1_rlayout_content).getVisibility());
        ListView list = (ListView) am.findViewById(R.id.list_view_id);
        // Position 1 is the second scenario, s2, named Baby.
        list.performItemClick(null, 1, 0);
        waitUntil("scenario s2", () -> "s2".equals(scenario().optString("scenario_id")));
        waitUntil("chosen locally", () -> "s2".equals(MainLogic.getIns().getDeviceInfo().getScenario_id()));
        assertEquals("Baby", MainLogic.getIns().getDeviceInfo().getScenario_name());
        // Only the chosen row shows its check mark.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.item_img_1).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.item_img_1).getVisibility());
    }

    @Test
    public void t3ToggleAutoEco() throws Exception {
        linkageOn();
        AirMadeAct am = airMade(true);
        click(am, R.id.am_switch_auro_eco);
        waitUntil("auto eco on", () -> scenario().optBoolean("isAutoEco"));
        // Toggling auto eco leaves the scenario id unchanged.
        assertEquals("s1", scenario().optString("scenario_id"));
    }

    @Test
    public void t4ReadScenarioDescription() throws Exception {
        linkageOn();
        AirMadeAct am = airMade(true);
        // The third row's info icon opens the description panel; idle runs the pending UI work.
        row((ListView) am.findViewById(R.id.list_view_id), 2).findViewById(R.id.item_img_11).performClick();
        idle();
        assertEquals(View.VISIBLE, am.findViewById(R.id.rlayout_id_2).getVisibility());
        assertEquals("Workday", text(am, R.id.r2_text0));
        assertEquals("Keeps CO2 low", text(am, R.id.r2_text1).trim());
        // The title switches to the scenario's name while its description is shown.
        assertEquals("Workday", text(am, R.id.am_title));
    }

    @Test
    public void t5BindFreshAirUnitOnTheRadarPage() throws Exception {
        // With nothing bound, r1_text3 is visible and tapping r1_rlayout2 starts binding instead
        // of opening a unit.
        unbindAll();
        DeviceServer.start("DMEAXF220009", "new_air"); // a new fresh-air unit waiting for its setup
        AirMadeAct am = airMade(false);
        assertEquals(View.VISIBLE, am.findViewById(R.id.r1_text3).getVisibility());
        click(am, R.id.r1_rlayout2);
        waitUntil("one step", () -> shadowOf(am).peekNextStartedActivity() != null);
        // The product type chosen for binding reaches BindActivity as an extra.
        Intent i = nextStarted(am, BindActivity.class);
        assertEquals("new_air", i.getStringExtra("productType"));
        BindActivity bind = start(BindActivity.class, i);
        // the checker passes its Wi-Fi on; the new unit comes online with the mark
        waitUntil("radar finds both units", () -> bind.findViewById(R.id.bind_dev_head2).getVisibility() == View.VISIBLE);
        // head2 showing means both units were found, and head3 staying gone means neither appears
        // twice.
        assertEquals(View.GONE, bind.findViewById(R.id.bind_dev_head3).getVisibility()); // each unit once
        DeviceServer.stop();
        String unit;
        synchronized (BackendServer.class) {
            JSONObject marks = BackendServer.state().getJSONObject("marks");
            // Only one mark exists here, so its first key is the mark. active_device[0] is the
            // unit that came online with it.
            String mark = marks.keys().next();
            assertEquals("new_air", marks.getJSONObject(mark).optString("product_type"));
            unit = marks.getJSONObject(mark).getJSONArray("active_device").getJSONObject(0).getString("device_id");
        }
        // The bubble is matched by its DeviceInfo tag, since which of head1 and head2 holds the
        // unit is not fixed.
        View bubble = bubbleOf(bind, unit);
        bubble.performClick();
        idle();
        assertEquals(View.VISIBLE, bind.findViewById(R.id.bind_rlayout_3).getVisibility());
        assertEquals("DMEAXF220009", text(bind, R.id.bang3_text2));
        click(bind, R.id.bang3_btn_1);
        // The bangdingchenggong toast marks a successful bind, after which DeviceXfActivity starts
        // with the new unit.
        waitUntil("bound", () -> bind.getString(R.string.bangdingchenggong).equals(lastToast()));
        Intent xf = nextStarted(bind, DeviceXfActivity.class);
        assertEquals(unit, ((DeviceInfo) xf.getSerializableExtra("deviceInfo")).getDeviceId());
        synchronized (BackendServer.class) {
            assertEquals(unit, checker().getJSONArray("bound").getJSONObject(0).optString("device_id"));
            // The unit's nickname is the user's nickname "Demo", then R.string.de, then a fixed
            // suffix.
            assertEquals("Demo" + bind.getString(R.string.de) + "新风机", device(unit).optString("nickname"));
        }
        // Hands BindActivity's RESULT_OK back to AirMadeAct, which then shows the bound unit's
        // name.
        shadowOf(am).receiveResult(i, android.app.Activity.RESULT_OK, null);
        waitUntil("bound unit shown", () -> text(am, R.id.r1_text4).equals("Demo" + am.getString(R.string.de) + "新风机"));
    }

    @Test
    public void t6UnbindWithConfirm() {
        AirMadeAct am = airMade(true);
        // When a unit is bound, this row opens its panel, titled with the unit's nickname.
        click(am, R.id.r1_rlayout2);
        assertEquals(View.VISIBLE, am.findViewById(R.id.rlayout_id_3).getVisibility());
        assertEquals("Bedroom purifier", text(am, R.id.am_title));
        click(am, R.id.r3_text1);
        // Confirms the unbind in the popup.
        shadowOf(am.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.p_ok).performClick();
        waitUntil("unbound", () -> AirMadeLogic2.getIns().getBindDeviceInfo() == null);
        synchronized (BackendServer.class) {
            // The server's bound array is emptied by the unbind.
            assertEquals(0, checker().optJSONArray("bound").length());
        }
        assertEquals(View.VISIBLE, am.findViewById(R.id.r1_text3).getVisibility());
        waitUntil("panel closed", () -> am.findViewById(R.id.rlayout_id_3).getVisibility() == View.GONE);
    }

    /** Nothing bound: no linkage row, auto-eco locked; an offline checker starts no binding. */
    @Test
    public void nothingBoundAndOfflineChecker() throws Exception {
        unbindAll();
        synchronized (BackendServer.class) {
            // With the checker offline, the bind tap only shows a toast.
            checker().put("is_online", false);
        }
        AirMadeAct am = airMade(false);
        // The linkage row is INVISIBLE, not GONE, so the layout keeps its space.
        assertEquals(View.INVISIBLE, am.findViewById(R.id.r1_rlayout1).getVisibility());
        assertFalse(am.findViewById(R.id.am_switch_auro_eco).isEnabled());
        click(am, R.id.r1_rlayout2);
        assertEquals(am.getString(R.string.offline_tip), lastToast());
        synchronized (BackendServer.class) {
            // No mark is created, so no binding was started on the server.
            assertEquals(0, BackendServer.state().getJSONObject("marks").length());
        }
    }

    /** With no current checker (it left the account), a switch tap closes the screen. */
    @Test
    public void noCurrentCheckerClosesTheScreen() {
        AirMadeAct am = airMade(true);
        // Clears the current device in MainLogic, so the next switch tap finishes the screen.
        MainLogic.getIns().setDeviceInfo(null);
        click(am, R.id.am_s_btn);
        assertTrue(am.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    /** Home's recommendation text opens the screen; waits for the scenarios and, if any, the bound unit. */
    private AirMadeAct airMade(boolean bound) {
        // Home's m_text_youhua text starts AirMadeAct; start builds it from the recorded intent.
        MainActivity main = loggedIn();
        click(main, R.id.m_text_youhua);
        AirMadeAct am = start(AirMadeAct.class, nextStarted(main, AirMadeAct.class));
        // The bound flag makes this wait fit either state: a bound unit loaded or none.
        waitUntil("scenarios and bound unit", () -> ((ListView) am.findViewById(R.id.list_view_id)).getCount() == 3
                && bound == (AirMadeLogic2.getIns().getBindDeviceInfo() != null));
        return am;
    }

    private static JSONObject checker() {
        // d2001 is the checker in the backend state.
        return device("d2001");
    }

    private static JSONObject device(String id) {
        // Linear search that returns null when the id is absent. It takes no lock, so callers hold
        // BackendServer's.
        JSONArray devices = BackendServer.state().optJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (id.equals(devices.optJSONObject(i).optString("device_id"))) {
                return devices.optJSONObject(i);
            }
        }
        return null;
    }

    /**
     * Returns the live JSONObject, so callers read it after the lock is released.
     */
    private static JSONObject scenario() {
        synchronized (BackendServer.class) {
            return checker().optJSONObject("scenario");
        }
    }

    private static void linkageOn() throws Exception {
        synchronized (BackendServer.class) {
            checker().getJSONObject("scenario").put("enabled", true);
        }
    }

    private static void unbindAll() throws Exception {
        synchronized (BackendServer.class) {
            checker().put("bound", new JSONArray());
        }
    }

    private static View row(ListView list, int position) {
        list.measure(0, 0);
        // The list has no child views until it is measured and laid out. 480×2000 leaves room for
        // all three rows, and the position minus the first visible position gives the child index.
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static View bubbleOf(BindActivity bind, String deviceId) {
        // Only the two bubbles the test expects are searched; fail throws, so the null return is
        // never reached.
        for (int id : new int[] {R.id.bind_dev_head1, R.id.bind_dev_head2}) {
            if (deviceId.equals(((DeviceInfo) bind.findViewById(id).getTag()).getDeviceId())) {
                return bind.findViewById(id);
            }
        }
        fail("no bubble for " + deviceId);
        return null;
    }

    /** The app's toasts carry their own layout (MToastUtils). */

    private static String text(android.app.Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }
}
