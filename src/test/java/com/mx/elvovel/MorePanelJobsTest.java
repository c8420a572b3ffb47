package com.mx.elvovel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.widget.SwitchButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.backend.BackendServer;

/** Jobs T7-T12: the checker's extras, opened from the home screen's More panel (and T12 from Home). */
public class MorePanelJobsTest extends JobTestBase {

    @Test
    public void t7TimedBroadcastSavesTheTimeTheWheelsShow() throws Exception {
        AlarmActivity alarm = fromMore(R.id.more_img1, AlarmActivity.class);
        ListView list = alarm.findViewById(R.id.alarm_listview_id);
        // The count is polled because the rows appear only after the screen has loaded the
        // checker's broadcasts.
        waitUntil("alarm list", () -> list.getAdapter().getCount() == 4);
        // performItemClick needs no row view here: position 0 with id 0 opens the editor for the
        // first broadcast.
        list.performItemClick(null, 0, 0); // the data file's 07:30 Mon-Fri broadcast
        settle();
        click(alarm, R.id.alarm_edit_w7); // and Saturday, the wheels left as they are
        click(alarm, R.id.alarm_ok);
        settle();
        // Only a day was added, so the row keeps the wheels' time.
        assertEquals("07:30", rowText(list, 0));
        list.performItemClick(null, 1, 1); // an unset 00:00 broadcast
        settle();
        // Only the minute wheel is tapped, so the expected time is 00:01.
        tapLowerRow(alarm.findViewById(R.id.alarm_picker_2)); // 00 -> 01, the hour wheel left at 00
        click(alarm, R.id.alarm_ok);
        settle();
        assertEquals("00:01", rowText(list, 1));
        click(alarm, R.id.back_id);
        // The broadcasts are saved on leaving the screen, so the test waits until all four are in
        // the backend.
        waitUntil("alarms saved", () -> ((JSONArray) checker("alarm")).length() == 4);
        JSONArray saved = (JSONArray) checker("alarm");
        // start is stored as minutes after midnight: 07:30 gives 7*60+30 = 450.
        assertEquals(7 * 60 + 30, saved.getJSONObject(0).getInt("start"));
        // Mon-Fri plus Saturday are saved as days 1 to 6, so Saturday is 6 in this list.
        assertEquals("[1,2,3,4,5,6]", saved.getJSONObject(0).getJSONArray("day").toString());
        assertEquals(1, saved.getJSONObject(0).getInt("enable"));
        // 00:01 gives 0*60+1 = 1.
        assertEquals(1, saved.getJSONObject(1).getInt("start"));
    }

    @Test
    public void t8VolumePreviewSilenceAndSilentPeriod() throws Exception {
        VolumeActivity volume = fromMore(R.id.more_img2, VolumeActivity.class);
        TextView period = volume.findViewById(R.id.add_dev_rlayout1_text2);
        // The period text doubles as the sign that the seeded settings have reached the screen.
        waitUntil("volume", () -> "22:00~07:00".equals(period.getText().toString()));
        assertEquals(6, ((SeekBar) volume.findViewById(R.id.volume_r1_seek1)).getProgress());
        SwitchButton silence = volume.findViewById(R.id.volume_s_btn);
        assertTrue(silence.isChecked());
        click(volume, R.id.volume_r1_btn1);
        // The preview button sends the seek bar's current value, 6, to the backend as
        // sample_volume.
        waitUntil("preview", () -> Integer.valueOf(6).equals(checker("sample_volume")));
        // This switches silence off, which is saved as silence = 0.
        click(volume, R.id.volume_s_btn);
        click(volume, R.id.add_dev_rlayout1_rlayout3);
        settle();
        // One step on the start wheel moves the period start from 22:00 to 23:00.
        tapLowerRow(volume.findViewById(R.id.volume_picker_1)); // silent from 23:00
        click(volume, R.id.per_ok_id);
        // The period text updates at once on OK, before any looper time passes.
        assertEquals("23:00~07:00", period.getText().toString());
        settle();
        click(volume, R.id.back_id);
        // 23:00 is 23*60 = 1380 minutes. The test waits for it because the save runs on leaving
        // the screen.
        waitUntil("volume saved", () -> ((JSONObject) checker("volume")).getInt("silence_start") == 23 * 60);
        JSONObject saved = (JSONObject) checker("volume");
        assertEquals(0, saved.getInt("silence"));
        // The end was not touched and keeps 07:00, which is 420.
        assertEquals(7 * 60, saved.getInt("silence_end"));
        assertEquals(6, saved.getInt("volume"));
    }

    @Test
    public void t9BrowseChecksWithRefreshAndLoadMore() throws Exception {
        // The checks are 1, 2 and 3 hours old, with pm25 values 21 to 23.
        for (int i = 1; i <= 3; i++) {
            addCheck(3600 * i, 20 + i); // 6 checks on the server
        }
        CheckEventActivity checks = fromMore(R.id.more_img3, CheckEventActivity.class);
        ListView list = checks.findViewById(R.id.check_listview_id);
        // Only the first five of the six server checks make up the first page.
        waitUntil("first page", () -> shown(list) == 5);
        // A check 60 seconds old with pm25 99 becomes the newest one.
        addCheck(60, 99);
        settle();
        pullDown(list);
        // After the refresh the newest check leads the list, and its row ends with two spaces and
        // 99.
        waitUntil("refreshed", () -> rowText(list, 0).endsWith("  99"));
        // A refresh reloads just one page of five.
        assertEquals(5, shown(list));
        ((View) checks.findViewById(R.id.load_more).getParent()).performClick();
        // The server now holds seven checks, so the next page adds the other two: 5 + 2 = 7.
        waitUntil("next page", () -> shown(list) == 7);
        // The empty-history hint stays hidden while rows exist.
        assertEquals(View.INVISIBLE, checks.findViewById(R.id.check_text_2).getVisibility());
    }

    @Test
    public void t10SiteShowsCheckerAndRenamesIt() throws Exception {
        SiteActivity site = fromMore(R.id.more_img5, SiteActivity.class);
        assertEquals("Living room", ((TextView) site.findViewById(R.id.site_nick_text)).getText().toString());
        assertTrue(((TextView) site.findViewById(R.id.mac_text)).getText().toString().endsWith("C8:93:46:00:00:01"));
        assertTrue(((TextView) site.findViewById(R.id.text_device_id)).getText().toString().endsWith("d2001"));
        click(site, R.id.site_rlayout1_text1);
        type(site, R.id.site_nick_edit, "Study");
        click(site, R.id.ok_id);
        // The rename goes through the backend, so the shown nickname is polled.
        waitUntil("renamed", () -> "Study".equals(((TextView) site.findViewById(R.id.site_nick_text)).getText().toString()));
        assertEquals("Study", checker("nickname"));
        assertEquals(site.getString(R.string.op_tip_success), lastToast());
        // The in-memory device info is updated as well as the backend.
        assertEquals("Study", MainLogic.getIns().getDeviceInfo().getNickName());
    }

    @Test
    public void t11ReinitOpensNetworkSetupFromSite() throws Exception {
        SiteActivity site = fromMore(R.id.more_img5, SiteActivity.class);
        click(site, R.id.site_rlayout1_r3);
        // The site screen finishes once it has started network setup.
        waitUntil("network setup", site::isFinishing);
        assertTrue(nextStarted(site, NetConnectActivity.class).getBooleanExtra("from_site", false));
        assertEquals(63, MainLogic.getIns().getAddToMainType());
        synchronized (BackendServer.class) {
            JSONObject marks = BackendServer.state().getJSONObject("marks");
            // This takes whichever mark the key iterator yields first.
            JSONObject mark = marks.getJSONObject(marks.keys().next());
            assertEquals("d2001", mark.getString("old_device_id"));
            assertEquals("checker", mark.getString("product_type"));
        }
    }

    @Test
    public void t12CheckerModeIsSetFromHome() throws Exception {
        // This is set before login so that Home offers the mode screen for this model.
        setChecker("product_model", "v2");
        MainActivity main = loggedIn();
        click(main, R.id.m_b_menu_3);
        V2ModeActivity mode = start(V2ModeActivity.class, nextStarted(main, V2ModeActivity.class));
        // A visible tick on the first item means the current mode has loaded.
        waitUntil("mode", () -> mode.findViewById(R.id.vm_item_img_1).getVisibility() == View.VISIBLE);
        click(mode, R.id.vm_rlayout2);
        // The tick moves as soon as the row is tapped, before the backend answers.
        assertEquals(View.VISIBLE, mode.findViewById(R.id.vm_item_img_2).getVisibility());
        waitUntil("mode set", () -> mode.getString(R.string.v2_mode_2).equals(lastToast()));
        // The second mode is stored as 1.
        assertEquals(1, checker("mode"));
    }

    @Test
    public void offlineCheckerRefusesBroadcastVolumeAndMode() throws Exception {
        setChecker("is_online", false);
        MainActivity main = loggedIn();
        for (int item : new int[] {R.id.more_img1, R.id.more_img2}) {
            // The More panel is opened again before each item.
            click(main, R.id.m_b_menu_4);
            click(main, item);
            assertEquals(main.getString(R.string.offline_tip), lastToast());
            // This clears the toast record so that the next pass cannot match the previous toast.
            ShadowToast.reset();
        }
        click(main, R.id.m_b_menu_3);
        assertEquals(main.getString(R.string.offline_tip), lastToast());
        // None of the three taps started a screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void emptyCheckHistoryShowsHint() throws Exception {
        // An empty checks array is stored before the screen opens, so the first load finds
        // nothing.
        setChecker("checks", new JSONArray());
        CheckEventActivity checks = fromMore(R.id.more_img3, CheckEventActivity.class);
        waitUntil("hint", () -> checks.findViewById(R.id.check_text_2).getVisibility() == View.VISIBLE);
        assertEquals(0, shown(checks.findViewById(R.id.check_listview_id)));
    }

    // ---------------------------------------------------------------- helpers

    /** Logged in, Home's "more" button, then an item of the More panel; returns the screen it opens. */
    private <T extends Activity> T fromMore(int item, Class<T> cls) {
        // loggedIn starts from Home.
        MainActivity main = loggedIn();
        click(main, R.id.m_b_menu_4);
        assertEquals(View.VISIBLE, main.findViewById(R.id.moreview_id).getVisibility());
        click(main, item);
        // start builds the screen from the intent that Home fired.
        return start(cls, nextStarted(main, cls));
    }

    /** Lets slide animations and layout run. */
    private static void settle() {
        // This runs everything posted to the main looper within 600 ms of virtual time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** A tap on a number picker's lower row moves it one step on. */
    private static void tapLowerRow(View picker) {
        // y is two pixels above the bottom edge, so the touch falls in the wheel's lower row.
        float x = picker.getWidth() / 2f, y = picker.getHeight() - 2;
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP comes 50 ms after the DOWN at the same point, so the wheel reads a tap rather
        // than a drag.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void pullDown(View list) {
        long t = SystemClock.uptimeMillis();
        // This drags from y=10 to y=1200 in one move within 200 ms, which pulls the list down to
        // refresh it.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 1200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 1200, 0));
        idle();
    }

    private static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // The wrapped adapter leaves out the header and footer views, such as the load-more row.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static int shown(ListView list) {
        return rows(list).getCount();
    }

    private static View row(ListView list, int position) {
        // Passing null as convertView makes the adapter inflate a new row.
        return rows(list).getView(position, null, list);
    }

    private static String rowText(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.text1)).getText().toString();
    }

    /** A value of the data file's checker (d2001) as the backend stand-in holds it now. */
    private static Object checker(String key) {
        synchronized (BackendServer.class) {
            // The opt calls return null for a missing key rather than throwing.
            return BackendServer.state().optJSONArray("devices").optJSONObject(0).opt(key);
        }
    }

    private static void setChecker(String key, Object value) throws Exception {
        synchronized (BackendServer.class) {
            // put replaces any value already stored under the key.
            BackendServer.state().getJSONArray("devices").getJSONObject(0).put(key, value);
        }
    }

    private static void addCheck(long secondsAgo, int pm25) throws Exception {
        // Only pm25 varies between checks, which lets the tests find a row by its last number.
        JSONObject data = new JSONObject().put("pm25", pm25).put("co2", 800).put("temp", 22).put("rh", 45);
        // checker() takes the same lock again inside this block; Java monitors are reentrant, so
        // this does not block.
        synchronized (BackendServer.class) {
            ((JSONArray) checker("checks")).put(new JSONObject().put("time", System.currentTimeMillis() / 1000 - secondsAgo)
                    .put("source", "manual").put("data", data));
        }
    }
}
