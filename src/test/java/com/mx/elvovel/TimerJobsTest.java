/*
 * Exercises device timer rules on ControlTimerActivity, reached from the purifier screen's menu.
 * openTimers walks there from a logged-in main screen and waits for the device's rules to load.
 * Each test then edits rules through the list, the edit panel and the time picker. Results are
 * checked against the device's "timer" JSON read through dev(AP, ...), and the saved value is
 * checked only after the screen is left with back. @After closes the screens each test left open.
 */
package com.mx.elvovel;

import static com.mx.elvovel.PurifierJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Device on/off timers (job K1), opened from the purifier screen's menu. */
public class TimerJobsTest extends JobTestBase {

    @After
    public void leave() {
        closeScreens();
    }

    private ControlTimerActivity openTimers() {
        DeviceApActivity ap = openFromLeft(loggedIn(), AP, DeviceApActivity.class);
        click(ap, R.id.m_b_img_1);
        tap(ap.findViewById(R.id.menu_view_id), R.id.menu_3);
        ControlTimerActivity timers = start(ControlTimerActivity.class, nextStarted(ap, ControlTimerActivity.class));
        // The list fills in only after the device's rules arrive, so this wait needs the device to
        // hold at least one rule already.
        waitUntil("rules loaded", () -> ((ListView) timers.findViewById(R.id.timer_listview_id)).getAdapter().getCount() > 0);
        return timers;
    }

    @Test
    public void k1AddEditSwitchDeleteSavedOnLeaving() throws Exception {
        ControlTimerActivity t = openTimers();
        ListView list = t.findViewById(R.id.timer_listview_id);
        View edit = t.findViewById(R.id.timer_edit_rlayout);
        // add: start time one hour later on the picker, timed on, plus Sunday
        click(t, R.id.timer_ok);
        assertEquals(View.VISIBLE, edit.getVisibility());
        // A new rule shows no delete button; it appears only when an existing rule is opened for
        // editing.
        assertEquals(View.GONE, t.findViewById(R.id.btn_delete_timer).getVisibility());
        click(t, R.id.rl_start_time);
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View hours = picker.findViewById(R.id.number_picker_1);
        // A touch near the bottom of the hours column steps it by one; the max keeps the point
        // inside the view even when its height is 0 or 1.
        float below = Math.max(1, hours.getHeight() - 1);
        hours.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, below, 0));
        hours.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, below, 0));
        tap(picker, R.id.p_ok);
        // One step from hour 0 gives "01:00", which the saved rule stores as open_time 60, counted
        // in minutes.
        assertEquals("01:00", text(t, R.id.tv_start_time));
        click(t, R.id.s_btn_start);
        click(t, R.id.timer_edit_w1);
        click(t, R.id.timer_ok);
        // The added rule joins the one already loaded, so the list holds two rows.
        assertEquals(2, list.getAdapter().getCount());
        // edit the first rule and delete it
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals(View.VISIBLE, t.findViewById(R.id.btn_delete_timer).getVisibility());
        click(t, R.id.btn_delete_timer);
        // Deletion takes effect only after the confirmation popup is accepted.
        clickPopupOk();
        assertEquals(1, list.getAdapter().getCount());
        // switch the remaining rule off, then leave
        tap(list.getAdapter().getView(0, null, list), R.id.s_btn);
        waitUntil("edit panel closed", () -> edit.getVisibility() == View.GONE);
        click(t, R.id.back_id);
        assertTrue(t.isFinishing());
        // The remaining rule is the one added above: use 0 because it was switched off, open 1
        // from s_btn_start, and open_time 60 from the picker.
        String saved = "{\"rule_size\":1,\"rules\":[{\"use\":0,\"open\":1,\"close\":0,\"open_time\":60,\"close_time\":0,\"repeat\":63}]}";
        waitUntil("saved", () -> dev(AP, "timer").toString().equals(saved));
    }

    @Test
    public void k1AtMostSevenRules() throws Exception {
        JSONArray rules = new JSONArray();
        for (int i = 0; i < 7; i++) {
            rules.put(new JSONObject("{\"use\":1,\"open\":1,\"close\":1,\"open_time\":480,\"close_time\":1320,\"repeat\":62}"));
        }
        dev(AP, "timer", new JSONObject().put("rule_size", 7).put("rules", rules));
        ControlTimerActivity t = openTimers();
        // With seven rules already present, timer_ok must not open the edit panel, and the count
        // must stay 7.
        click(t, R.id.timer_ok);
        assertEquals(View.GONE, t.findViewById(R.id.timer_edit_rlayout).getVisibility());
        assertEquals(7, ((ListView) t.findViewById(R.id.timer_listview_id)).getAdapter().getCount());
    }
}
