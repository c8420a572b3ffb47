/*
 * Robolectric tests that drive the fresh-air unit's screen, DeviceXfActivity, against
 * BackendServer. Each test uses open to set the unit's power in the backend, log in and open the
 * screen from the left menu. It then taps views and waits until the backend's stored field (read
 * back with the two-argument dev call) or the screen shows the change. dev, text, image, tap and
 * the other helpers come from PurifierJobsTest and JobTestBase. Every test ends by closing the
 * screens it opened.
 */
package com.mx.elvovel;

import static com.mx.elvovel.PurifierJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;

import java.time.Duration;

/** Fresh-air unit control (jobs X1-X9). */
public class FreshAirJobsTest extends JobTestBase {

    @After
    public void leave() {
        closeScreens();
    }

    /**
     * The power field is written before login, so the first status the screen loads already
     * carries it; setting it after opening would need a refresh before the screen could show it.
     */
    private DeviceXfActivity open(boolean powerOn) {
        dev(XF, "ap.power", powerOn ? 1 : 0);
        return openFromLeft(loggedIn(), XF, DeviceXfActivity.class);
    }

    private static int top(Activity a, int id) {
        // Index 1 of getCompoundDrawables is the top drawable. The shadow reports the drawable
        // resource it was built from, which lets the tests compare a button's icon with R.drawable
        // ids.
        return shadowOf(((TextView) a.findViewById(id)).getCompoundDrawables()[1]).getCreatedFromResId();
    }

    @Test
    public void x1ReadingsShowAndRefresh() {
        DeviceXfActivity xf = open(false);
        assertEquals("12", text(xf, R.id.m_new_value_1));
        assertEquals("650", text(xf, R.id.m_new_value_2));
        assertEquals("8", text(xf, R.id.m_new_value_3));
        assertEquals("23", text(xf, R.id.m_new_value_4));
        assertEquals(xf.getString(R.string.shiwai) + xf.getString(R.string.m_desc_temp_3), text(xf, R.id.m_new_desc_3));
        assertEquals(xf.getString(R.string.zidongmoshi), text(xf, R.id.xf_btn_2));
        dev(XF, "ap.pm25", 65535); // sensors stop reporting
        dev(XF, "ap.temp", -100);
        // The screen refreshes on its own schedule, so waitUntil keeps pumping the main looper
        // until the new readings replace the first value with "--". The fourth value is then
        // checked without waiting, since the same refresh fills it.
        waitUntil("refresh", () -> text(xf, R.id.m_new_value_1).equals("--"));
        assertEquals("--", text(xf, R.id.m_new_value_4));
    }

    @Test
    public void x2PowerOn() {
        DeviceXfActivity xf = open(false);
        assertEquals(R.drawable.xf_icon_7_dark, image(xf, R.id.xf_power_img));
        // The click only sends the request; the icon and the backend field change after the
        // backend answers on another thread, hence the wait.
        click(xf, R.id.xf_power_img);
        waitUntil("power on", () -> image(xf, R.id.xf_power_img) == R.drawable.xf_icon_7_light);
        assertEquals(1, dev(XF, "ap.power"));
    }

    @Test
    public void x3FanSpeedByArc() {
        DeviceXfActivity xf = open(true);
        assertEquals("30", text(xf, R.id.xf_c_text));
        // Dragging the arc to position 15 is expected to reach the backend as fan speed 25, with
        // fan_mod set to 0.
        dragArc(xf, R.id.xf_seekArc, 15);
        waitUntil("speed set", () -> dev(XF, "ap.fanspeed").equals(25));
        assertEquals(0, dev(XF, "ap.fan_mod")); // by hand
        waitUntil("speed shown", () -> text(xf, R.id.xf_c_text).equals("25"));
    }

    @Test
    public void x4ModeButtonOpensPanel() {
        DeviceXfActivity xf = open(true);
        View panel = xf.findViewById(R.id.xf_layout_6);
        assertEquals(View.VISIBLE, xf.findViewById(R.id.xf_btn_2).getVisibility()); // only 220v2 and 280v2 show it
        click(xf, R.id.xf_btn_2);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.VISIBLE, xf.findViewById(R.id.m_gray_view).getVisibility());
        // Tapping the grey overlay closes the panel. The wait allows for the close being posted
        // rather than done inside the click.
        click(xf, R.id.m_gray_view);
        waitUntil("panel closed", () -> panel.getVisibility() == View.GONE);
        assertEquals(View.GONE, xf.findViewById(R.id.m_gray_view).getVisibility());
    }

    @Test
    public void x5PickVentilationMode() {
        DeviceXfActivity xf = open(true);
        click(xf, R.id.xf_btn_2);
        click(xf, R.id.xf_mode_text3);
        waitUntil("outer circulation", () -> text(xf, R.id.xf_btn_2).equals(xf.getString(R.string.shiwaixunhuan)));
        assertEquals(2, dev(XF, "ap.valv_mod"));
        assertEquals(R.drawable.xf_icon_5_4, top(xf, R.id.xf_btn_2));
    }

    @Test
    public void x6Sleep() {
        DeviceXfActivity xf = open(true);
        assertEquals(R.drawable.xf_icon_6_dark, top(xf, R.id.xf_btn_3));
        click(xf, R.id.xf_btn_3);
        waitUntil("sleep on", () -> top(xf, R.id.xf_btn_3) == R.drawable.xf_icon_6_light);
        assertEquals(1, dev(XF, "ap.sleep"));
    }

    @Test
    public void x7HeatSentAfterOneQuietSecond() throws Exception {
        DeviceXfActivity xf = open(true);
        assertEquals(View.VISIBLE, xf.findViewById(R.id.xf_heat_img).getVisibility());
        // Two taps step the heat level twice. The icon changes at once while ext1 stays 0, because
        // the screen sends the level only after a quiet second.
        click(xf, R.id.xf_heat_img);
        click(xf, R.id.xf_heat_img);
        assertEquals(R.drawable.icon_heat_3, image(xf, R.id.xf_heat_img));
        assertEquals(0, dev(XF, "ap.ext1")); // not yet sent
        Thread.sleep(1000); // the screen compares wall-clock time
        // Both clocks must move. Thread.sleep advances the wall-clock time the screen compares,
        // and idleFor advances Robolectric's scheduler so the delayed check actually runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitUntil("heat set", () -> dev(XF, "ap.ext1").equals(2));
        waitUntil("heating shown", () -> xf.findViewById(R.id.xf_c_text_4).getVisibility() == View.VISIBLE);
    }

    @Test
    public void x8MenuShowsMembers() {
        DeviceXfActivity xf = open(false);
        click(xf, R.id.xf_btn_1);
        // Tapping menu_2 hides the menu and shows the member view; text2 holds the logged-in
        // account's own row.
        tap(xf.findViewById(R.id.menu_view_id), R.id.menu_2);
        assertEquals(View.GONE, xf.findViewById(R.id.menu_view_id).getVisibility());
        assertEquals(View.VISIBLE, xf.findViewById(R.id.ap_power_view_id).getVisibility());
        assertEquals("13800000000", text(xf, R.id.text2)); // the master's own header row
    }

    @Test
    public void x9ElectricityThenBackReportsPower() {
        MainActivity main = loggedIn();
        dev(XF, "ap.power", 1);
        DeviceXfActivity xf = openFromLeft(main, XF, DeviceXfActivity.class);
        // tapShown taps the electricity icon, and the started intent must carry the deviceInfo
        // extra.
        tapShown(xf, R.id.xf_electricity_img);
        assertNotNull(nextStarted(xf, ElectricityActivity.class).getSerializableExtra("deviceInfo"));
        // The launch intent is kept before going back. receiveResult matches it against the
        // request MainActivity made when it opened this screen.
        Intent launch = xf.getIntent();
        xf.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(xf).getResultCode());
        // The result is handed to MainActivity by hand, as the system would on return. Even with
        // RESULT_CANCELED, the list row must then show the power state.
        shadowOf(main).receiveResult(launch, shadowOf(xf).getResultCode(), shadowOf(xf).getResultIntent());
        ExpandableListView list = main.findViewById(R.id.l_expand_listview);
        // The fresh-air row sits in the last group at the child position row(XF) gives. Passing
        // null as convertView makes the adapter build a new view from current data.
        View row = list.getExpandableListAdapter().getChildView(list.getExpandableListAdapter().getGroupCount() - 1, row(XF), false, null, list);
        assertEquals(main.getString(R.string.kaiji), ((TextView) row.findViewById(R.id.text2)).getText().toString());
    }

    @Test
    public void controlsNeedOnlineAndPowerOn() {
        dev(XF, "is_online", false);
        DeviceXfActivity xf = open(false);
        // While the unit is offline and off, a control tap only shows the offline toast.
        click(xf, R.id.xf_btn_3);
        assertEquals(xf.getString(R.string.offline_tip), lastToast());
        dev(XF, "ap.power", 1); // the unit reports in, switched on
        waitUntil("refresh", () -> image(xf, R.id.xf_power_img) == R.drawable.xf_icon_7_light);
        click(xf, R.id.xf_btn_3); // a powered status counts as online
        waitUntil("sleep on", () -> dev(XF, "ap.sleep").equals(1));
        click(xf, R.id.xf_power_img);
        waitUntil("power off", () -> image(xf, R.id.xf_power_img) == R.drawable.xf_icon_7_dark);
        // Once power is off, the mode tap is refused with the power tip, and valv_mod stays 0 at
        // the backend.
        click(xf, R.id.xf_mode_text2);
        assertEquals(xf.getString(R.string.dianyuanweidakai), lastToast());
        assertEquals(0, dev(XF, "ap.valv_mod"));
    }
}
