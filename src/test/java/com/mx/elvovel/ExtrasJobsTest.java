package com.mx.elvovel;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mx.elvovel.bean.ElvovelStatusInfo;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.numberpicker.CustomNumberPicker;
import com.mx.elvovel.view.MyChartView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ExtrasJobsTest extends JobTestBase {

    /** Points the curve screen shows after its history request (0 when it drew no chart). */
    private static int shownPoints(CurveActivity curve) {
        LinearLayout chart = curve.findViewById(R.id.chart_container_id);
        waitUntil("history", () -> !ShadowDialog.getLatestDialog().isShowing());
        return chart.getChildCount() == 0 ? 0 : ((MyChartView) chart.getChildAt(0)).getItems().size();
    }

    @Test
    public void c1DayCurvesOfEachReading() {
        MainActivity main = loggedIn();
        int[] tiles = {R.id.m_menu_1, R.id.m_menu_2, R.id.m_menu_3, R.id.m_menu_4, R.id.m_menux_3, R.id.m_menux_4};
        String[] types = {"pm25", "co2", "temp", "rh", "pm1", "pm10"};
        for (int i = 0; i < tiles.length; i++) {
            click(main, tiles[i]);
            CurveActivity curve = start(CurveActivity.class, nextStarted(main, CurveActivity.class));
            assertEquals(types[i], curve.getIntent().getStringExtra("type"));
            int today = shownPoints(curve);
            click(curve, R.id.btn_1);
            assertEquals(View.VISIBLE, curve.findViewById(R.id.btn_2).getVisibility());
            // the data file holds one point an hour for the last 24 hours: today's and yesterday's make them all
            assertEquals(types[i], 24, today + shownPoints(curve));
        }
        click(main, R.id.m_menu_1);
        CurveActivity curve = start(CurveActivity.class, nextStarted(main, CurveActivity.class));
        click(curve, R.id.btn_1);
        shownPoints(curve);
        View chart = ((LinearLayout) curve.findViewById(R.id.chart_container_id)).getChildAt(0);
        int full = chart.getLayoutParams().width;
        click(curve, R.id.suolue_btn);
        assertEquals(curve.getString(R.string.curve_tip_1), ((TextView) curve.findViewById(R.id.suolue_btn)).getText().toString());
        View compact = ((LinearLayout) curve.findViewById(R.id.chart_container_id)).getChildAt(0);
        assertTrue(compact.getLayoutParams().width < full);
    }

    @Test
    public void d11ImprovementTipsOfTheCurrentReport() {
        MainActivity main = loggedIn();
        waitUntil("report", () -> MainLogic.getIns().getStatus() != null);
        ElvovelStatusInfo status = MainLogic.getIns().getStatus();
        click(main, R.id.m_text_envir_tip);
        ImproveActivity improve = start(ImproveActivity.class, nextStarted(main, ImproveActivity.class));
        ListView list = improve.findViewById(R.id.listview_id_1);
        assertTrue(list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals(status.getTitlePm25(), ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals(status.getContentPm25(), ((TextView) row.findViewById(R.id.text2)).getText().toString());
        assertEquals(status.getTips(), ((TextView) improve.findViewById(R.id.improve_text_3)).getText().toString());
    }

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
        assertTrue(before.startsWith(set.getString(R.string.banbengengxin)));
        idle();
        click(set, R.id.item_1);
        assertEquals(before, item1.getText().toString());
        assertNull(ScanShareJobsTest.shownToast());
    }

    @Test
    public void g2About() {
        SettingActivity set = settings();
        click(set, R.id.item_2);
        assertEquals(View.VISIBLE, set.findViewById(R.id.set_about_layout).getVisibility());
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
        click(set, R.id.picker_right_btn);
        assertEquals(View.GONE, set.findViewById(R.id.set_rlayout3).getVisibility());
        assertEquals(set.getString(R.string.tixingpinlv) + rates[2],
                ((TextView) set.findViewById(R.id.item_3)).getText().toString());
    }
}
