/*
 * Covers registering scanned screens and starting, listing and stopping projections. scan hands a
 * decoded QR text straight to CaptureActivity.handleDecode, waits until the screen is registered
 * and returns the TouYingActivity intent that follows. Tests then pick checkers for the inside and
 * outside sides, start or stop, and assert both the visible buttons and the screens array of
 * BackendServer's state, read under the BackendServer class lock. bindScreens and addChecker seed
 * that state before login so the app finds it. noProgress treats an absent or hidden latest dialog
 * as the end of a request.
 */
package com.mx.elvovel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.MainLogic;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.backend.BackendServer;

public class ProjectionJobsTest extends JobTestBase {

    /** Y1: a scanned screen code is registered with the server and opens the projection settings. */
    @Test
    public void y1RegisterScannedScreens() throws Exception {
        MainActivity main = loggedIn();
        // A text with screen= registers a single screen and one with screen_multi= a multi-device
        // screen. MainLogic.isMulti follows the last scan, and the backend records u1001 as
        // scanned_by.
        Intent single = scan(main, "http://screen.example/qr?screen=S100");
        assertEquals("S100", single.getStringExtra("screen_id"));
        assertEquals("S100", ConfigApp.getScreenId());
        assertFalse(MainLogic.getIns().isMulti());
        Intent multi = scan(main, "http://screen.example/qr?screen_multi=M200");
        assertEquals("M200", multi.getStringExtra("screen_id"));
        assertTrue(MainLogic.getIns().isMulti());
        synchronized (BackendServer.class) {
            assertEquals("u1001", screen("S100").getString("scanned_by"));
            assertFalse(screen("S100").getBoolean("multi"));
            assertTrue(screen("M200").getBoolean("multi"));
        }
    }

    /** Y3: a single screen projects the chosen inside checker with an outside checker; the page then offers only stop. */
    @Test
    public void y3StartSingleProjection() throws Exception {
        // The extra checker is added before login, so the device lists the app reads already
        // contain it.
        String balcony = addChecker("Balcony");
        MainActivity main = loggedIn();
        TouYingActivity act = start(TouYingActivity.class, scan(main, "screen=S1"));
        waitUntil("bindings read", ProjectionJobsTest::noProgress);
        // Starting with nothing chosen is refused with touying_tip_10.
        click(act, R.id.btn_start);
        assertEquals(act.getString(R.string.touying_tip_10), lastToast());
        pick(act, R.id.rlayout_in, "Living room");
        pick(act, R.id.rlayout_out, "Balcony");
        assertEquals("Living room", text(act, R.id.rlayout_in_text2));
        assertEquals("Balcony", text(act, R.id.rlayout_out_text2));
        click(act, R.id.btn_start);
        // Once the backend accepts, btn_start is gone and only btn_end is shown. The screen record
        // then has u1001 as owner, d2001 with PHONE inside, and the added checker outside.
        waitUntil("stop offered", () -> act.findViewById(R.id.btn_end).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, act.findViewById(R.id.btn_start).getVisibility());
        synchronized (BackendServer.class) {
            JSONObject s = screen("S1");
            assertEquals("u1001", s.getString("owner"));
            assertEquals("d2001", s.getJSONObject("inside").getString("device_id"));
            assertEquals(PHONE, s.getJSONObject("inside").getString("telephone"));
            assertEquals(balcony, s.getJSONObject("outside").getString("device_id"));
        }
    }

    /** Y3 (multi): several inside checkers, the weather bureau outside, and a screen name. */
    @Test
    public void y3StartMultiScreenProjection() throws Exception {
        addChecker("Balcony");
        MainActivity main = loggedIn();
        TouYingActivity act = start(TouYingActivity.class, scan(main, "screen_multi=M1"));
        waitUntil("bindings read", ProjectionJobsTest::noProgress);
        // On a multi screen the inside picker takes several devices, so both picks are kept. On
        // the outside side, text_from_qixiang_layout is chosen instead of a device, and the record
        // then has no outside entry.
        pick(act, R.id.rlayout_in, "Living room");
        pick(act, R.id.rlayout_in, "Balcony");
        click(act, R.id.rlayout_out);
        click(act, R.id.text_from_qixiang_layout);
        click(act, R.id.ok_id);
        // Without a screen name the start is refused with touying_tip_16; once a name is typed,
        // the second tap goes through.
        click(act, R.id.btn_start);
        assertEquals(act.getString(R.string.touying_tip_16), lastToast());
        type(act, R.id.multi_screen_name, "Lobby");
        click(act, R.id.btn_start);
        waitUntil("stop offered", () -> act.findViewById(R.id.btn_end).getVisibility() == View.VISIBLE);
        synchronized (BackendServer.class) {
            JSONObject s = screen("M1");
            assertEquals("Lobby", s.getString("screen_name"));
            JSONArray inside = s.getJSONArray("inside");
            assertEquals(2, inside.length());
            for (int i = 0; i < 2; i++) { // each checker with its own place: only the living room's is known
                JSONObject in = inside.getJSONObject(i);
                assertEquals("d2001".equals(in.getString("device_id")) ? "Shenzhen" : "", in.getJSONObject("location").optString("city"));
            }
            assertFalse(s.has("outside"));
        }
    }

    /** Y2 and Y4: the left menu lists the running projections; one is opened and stopped. */
    @Test
    public void y2y4ListAndStopProjection() throws Exception {
        // S5 and M5 are put into the backend before login, so the left menu's entry counts two.
        bindScreens();
        MainActivity main = loggedIn();
        TouYingActivity act = openProjections(main, 2);
        ListView single = (ListView) act.findViewById(R.id.bind_list_view_id);
        ListView multi = (ListView) act.findViewById(R.id.bind_list_view_id_multi);
        // Both lists are filled from the backend reply; each must show exactly its one screen.
        waitUntil("lists", () -> single.getAdapter().getCount() == 1 && multi.getAdapter().getCount() == 1);
        View row = single.getAdapter().getView(0, null, single);
        assertEquals("Living room", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        // S5 has no outside device, and its row shows the qixiangju string in text2.
        assertEquals(act.getString(R.string.qixiangju), ((TextView) row.findViewById(R.id.text2)).getText().toString());
        assertEquals("Hall", ((TextView) multi.getAdapter().getView(0, null, multi).findViewById(R.id.text1)).getText().toString());

        // Tapping the row shows the settings panel ty_rlayout_2 with that screen's inside device;
        // stopping it asks for confirmation in a popup.
        single.performItemClick(row, 0, 0);
        idle();
        assertEquals(View.VISIBLE, act.findViewById(R.id.ty_rlayout_2).getVisibility());
        assertEquals("Living room", text(act, R.id.rlayout_in_text2));
        click(act, R.id.btn_end);
        confirm();
        waitUntil("stopped", () -> act.isFinishing());
        // Only S5 loses its owner and M5 stays bound, so after the main screen resumes the entry
        // must count one.
        synchronized (BackendServer.class) {
            assertFalse(screen("S5").has("owner"));
            assertTrue(screen("M5").has("owner"));
        }
        mainController.pause().resume(); // back on the main screen: the left menu is refreshed
        TextView entry = (TextView) main.findViewById(R.id.l_top_touying);
        waitUntil("one left", () -> entry.getText().toString().equals(String.format(act.getString(R.string.touying_tip_1), 1)));
    }

    /** Y4: with nothing bound any more (stopped elsewhere), stop sends nothing and only closes. */
    @Test
    public void y4NothingToUnbindOnlyCloses() throws Exception {
        bindScreens();
        MainActivity main = loggedIn();
        showEntry(main, 2);
        synchronized (BackendServer.class) {
            // The screens are removed after the entry has already shown two, so the projection
            // page then reads no bindings at all.
            BackendServer.state().put("screens", new JSONArray());
        }
        click(main, R.id.l_top_touying);
        TouYingActivity act = start(TouYingActivity.class, nextStarted(main, TouYingActivity.class));
        waitUntil("bindings read", ProjectionJobsTest::noProgress);
        assertEquals(0, MainLogic.getIns().getTouYingDevices().size());
        click(act, R.id.btn_end);
        confirm();
        // With no device bound, stop closes the page at once and leaves no progress dialog
        // showing.
        assertTrue(act.isFinishing());
        assertTrue(noProgress());
    }

    /** Opens the left menu (which asks for the bindings) and its projection entry. */
    private TouYingActivity openProjections(MainActivity main, int count) {
        // Requires nothing open beforehand: showEntry opens the left menu, then the l_top_touying
        // click starts TouYingActivity, taken from MainActivity's queue.
        showEntry(main, count);
        click(main, R.id.l_top_touying);
        return start(TouYingActivity.class, nextStarted(main, TouYingActivity.class));
    }

    private static void showEntry(MainActivity main, int count) {
        // The entry is awaited until visible, then its text must equal touying_tip_1 formatted
        // with count, for example 2 after bindScreens.
        click(main, R.id.m_top_img_l);
        TextView entry = (TextView) main.findViewById(R.id.l_top_touying);
        waitUntil("projection entry", () -> entry.getVisibility() == View.VISIBLE);
        assertEquals(String.format(main.getString(R.string.touying_tip_1), count), entry.getText().toString());
    }

    /** The left menu's scan screen decodes text; returns the projection page it opens. */
    private Intent scan(MainActivity main, String text) {
        // l_top_text2 starts CaptureActivity, and handleDecode gets a QR Result directly instead
        // of a camera frame. y3 passes only the query part, such as screen=S1, which is accepted
        // as well.
        click(main, R.id.l_top_text2);
        CaptureActivity capture = start(CaptureActivity.class, nextStarted(main, CaptureActivity.class));
        capture.handleDecode(new Result(text, null, null, BarcodeFormat.QR_CODE), null);
        // CaptureActivity finishes once the screen is registered; only then is the TouYingActivity
        // intent taken from its queue.
        waitUntil("screen registered", () -> capture.isFinishing());
        return nextStarted(capture, TouYingActivity.class);
    }

    /** Opens the picker of one side, taps the named device and confirms. */
    private static void pick(TouYingActivity act, int side, String name) {
        click(act, side);
        ListView list = (ListView) act.findViewById(R.id.list_view_id);
        // Every row whose text equals the name is clicked, with the position also used as the id.
        // A name missing from the list clicks nothing, and ok_id still confirms.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.text)).getText().toString())) {
                list.performItemClick(row, i, i);
            }
        }
        click(act, R.id.ok_id);
    }

    private static void confirm() {
        // The stop confirmation is the latest popup window; p_ok accepts it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.p_ok).performClick();
        idle();
    }

    private static boolean noProgress() {
        // True when no dialog was ever shown or the latest one is hidden, which the tests read as
        // no request in flight.
        return ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing();
    }

    private static String text(TouYingActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static JSONObject screen(String id) throws Exception {
        // Callers hold the BackendServer lock; a missing screen fails the test instead of
        // returning null.
        JSONArray all = BackendServer.state().getJSONArray("screens");
        for (int i = 0; i < all.length(); i++) {
            if (id.equals(all.getJSONObject(i).getString("screen_id"))) {
                return all.getJSONObject(i);
            }
        }
        throw new AssertionError("no screen " + id);
    }

    /** A second checker of the account (an outside one); returns its device id. */
    private static String addChecker(String nick) throws Exception {
        // The device brought online is taken to be the last entry of devices. It receives the
        // nickname and lists u1001 as master, the same id the projection tests expect as owner.
        String[] ids = BackendServer.deviceOnline("OAEA00000009", "checker", "HomeWiFi", null);
        synchronized (BackendServer.class) {
            JSONArray devices = BackendServer.state().getJSONArray("devices");
            devices.getJSONObject(devices.length() - 1).put("nickname", nick).put("users", new JSONObject().put("u1001", "master"));
        }
        return ids[1];
    }

    /** S5 projects the living-room checker; M5 is a named multi-device screen. */
    private static void bindScreens() throws Exception {
        // One inside object serves both screens: S5 holds it directly and M5 inside an array, the
        // same shapes y3 finds after a single and a multi start.
        JSONObject inside = new JSONObject().put("product_id", "P1001").put("device_id", "d2001").put("nickname", "Living room");
        synchronized (BackendServer.class) {
            BackendServer.state().getJSONArray("screens")
                    .put(new JSONObject().put("screen_id", "S5").put("owner", "u1001").put("inside", inside))
                    .put(new JSONObject().put("screen_id", "M5").put("owner", "u1001").put("screen_name", "Hall")
                            .put("inside", new JSONArray().put(inside)));
        }
    }
}
