/*
 * Checks single UI classes against a bare Activity instead of the app's screens. The classes are
 * the number pickers of NumPickerPopupMenu, the row switch of AlarmAdapter, and the load-more
 * footer of CustomListView. Each test builds its widget directly and drives it with touch events
 * or performClick.
 */
package com.mx.elvovel;

import static org.junit.Assert.*;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.mx.elvovel.adapter.AlarmAdapter;
import com.mx.elvovel.bean.AlarmInfo;
import com.mx.elvovel.numberpicker.NumberPicker;
import com.mx.elvovel.widget.CustomListView;
import com.mx.elvovel.widget.NumPickerPopupMenu;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules the UI classes carry that the jobs rest on (time pickers, row switches, paged lists). */
public class UiRulesTest extends JobTestBase {
    /**
     * A plain Activity, set up for each test instance, serves as the context for every widget
     * built here.
     */
    private final Activity act = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void timePickerClampsWrapsAndReportsOnlyUserSteps() {
        List<String> picked = new ArrayList<>();
        // The menu starts at hour "23" and minute "75"; the minute picker clamps 75 to 59, which
        // the assert below shows.
        NumPickerPopupMenu menu = new NumPickerPopupMenu(act, "23", "75", (h, m) -> picked.add(h + ":" + m));
        NumberPicker hours = (NumberPicker) menu.getContentView().findViewById(R.id.number_picker_1);
        NumberPicker minutes = (NumberPicker) menu.getContentView().findViewById(R.id.number_picker_2);
        assertEquals(59, minutes.getValue());
        hours.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // The picker is not attached to a window, so it is measured and laid out by hand at
        // 100x300; that puts the touch at y 290 in its bottom part.
        hours.layout(0, 0, 100, 300);
        long t = SystemClock.uptimeMillis();
        hours.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 290, 0));
        hours.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 290, 0));
        // Stepping up from 23 wraps to 0 instead of stopping at the top.
        assertEquals(0, hours.getValue());
        menu.getContentView().findViewById(R.id.p_ok).performClick();
        // The hour comes back padded to "00", while the untouched minute is reported as it was
        // passed in ("75"), not as the clamped 59.
        assertEquals("[00:75]", picked.toString());
    }

    @Test
    public void alarmSwitchEditsOnlyOnTapAndTheRowItNowShows() {
        AlarmInfo on = new AlarmInfo();
        on.setOpen(true);
        AlarmInfo off = new AlarmInfo();
        AlarmAdapter adapter = new AlarmAdapter(act);
        adapter.setList(Arrays.asList(on, off));
        // The row built for position 0 is reused for position 1, so its switch must now act on the
        // off rule only, and binding alone must not mark the adapter edited.
        View row = adapter.getView(1, adapter.getView(0, null, null), null);
        assertFalse(adapter.isEdited() || off.isOpen());
        row.findViewById(R.id.s_btn).performClick();
        // The tap turns on the rule the row now shows and marks the adapter edited, leaving the
        // first rule on as before.
        assertTrue(adapter.isEdited() && off.isOpen() && on.isOpen());
    }

    @Test
    public void pagedListRowsSitOnePastTheHeaderAndLoadMoreFiresOncePerPage() {
        CustomListView list = new CustomListView(act, null);
        list.setAdapter(new ArrayAdapter<>(act, android.R.layout.simple_list_item_1, new String[] {"a", "b"}));
        // Position 0 is the list's header, so the adapter's first item sits at position 1.
        assertEquals("a", list.getItemAtPosition(1));
        int[] loads = {0};
        list.setOnLoadListener(() -> loads[0]++);
        // The last position is the load-more footer, and its first child is the view that is
        // clicked.
        View more = ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(0);
        more.performClick();
        more.performClick();
        // The second click comes while a load is still pending, so it fires nothing until
        // onLoadMoreComplete.
        assertEquals(1, loads[0]);
        list.onLoadMoreComplete();
        more.performClick();
        assertEquals(2, loads[0]);
    }
}
