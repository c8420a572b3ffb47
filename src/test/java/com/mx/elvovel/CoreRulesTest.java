/*
 * Checks the core parsing and helper rules without any screen. Most tests pass a reply JSON and a
 * request type through MParse.parse, then read what MainLogic, NextLogic and ConfigApp hold
 * afterwards. The other tests call DataHandle or MRequest directly. The parse helper turns single
 * quotes into double quotes so replies can be written inline. It also records every callback as
 * "rsp/req/code" in calls, and the device-list test compares that record in order. MainLogic and
 * NextLogic are read through getIns(), so a test sets the ids or the map it relies on before
 * parsing.
 */
package com.mx.elvovel;

import static org.junit.Assert.*;

import com.mx.elvovel.bean.AlarmInfo;
import com.mx.elvovel.bean.HistoryInfo;
import com.mx.elvovel.bean.TimerInfo;
import com.mx.elvovel.bean.User;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.DataHandle;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.logic.NextLogic;
import com.mx.elvovel.network.MParse;
import com.mx.elvovel.network.MRequest;
import com.mx.elvovel.util.Repeat2DayUtil;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;

/** Rules of the core classes that the jobs rest on: replies parsed into the state the screens read. */
public class CoreRulesTest extends JobTestBase {
    /**
     * One entry per parse callback, in the order they arrive. JUnit builds a new instance for each
     * test method, so each test starts with an empty list.
     */
    private final List<String> calls = new ArrayList<>();

    /**
     * Every single quote becomes a double quote, so reply text written here cannot hold a literal
     * apostrophe. The entry joins the callback's first value (0 for a parsed reply, 4 for text
     * that is not JSON, per the assertions), the request type and the reply's code.
     */
    private void parse(int type, String json) {
        MParse.parse(type, json.replace('\'', '"'), (rsp, req, code, msg) -> calls.add(rsp + "/" + req + "/" + code));
    }

    @Test
    public void deviceListSelectsPendingThenSavedCheckerAndKeepsAppliancesApart() {
        // Two checkers of product p1, of which only d2 has a user, plus one purifier kept under a
        // separate key.
        String reply = "{'code':0,'devices':{'checker':["
                + "{'product_id':'p1','device_id':'d1','nickname':'A','user_list':[]},"
                + "{'product_id':'p1','device_id':'d2','nickname':'B','user_list':[{'id':'u1','role':'master'}]}],"
                + "'purifier':[{'product_id':'p3','device_id':'d3','product_type':'purifier','user_list':[]}]}}";
        // With only the saved ConfigApp ids set, d2 is chosen. The asserts then expect nickname B,
        // one user stored under "p1d2" (product id followed by device id), the purifier alone in
        // getDevices and both checkers in getOtrees.
        ConfigApp.setProductId("p1");
        ConfigApp.setDeviceId("d2");
        parse(1020, reply);
        assertEquals("B", MainLogic.getIns().getDeviceInfo().getNickName());
        assertEquals(1, MainLogic.getIns().getUserMap().get("p1d2").size());
        assertEquals("d3", MainLogic.getIns().getDevices().get(0).getDeviceId());
        assertEquals(2, MainLogic.getIns().getOtrees().size());

        // An id set on MainLogic takes precedence over the saved one. d1 is selected and written
        // back to ConfigApp, and MainLogic's own device id is left as "".
        MainLogic.getIns().setProductId("p1");
        MainLogic.getIns().setDeviceId("d1");
        parse(1020, reply);
        assertEquals("A", MainLogic.getIns().getDeviceInfo().getNickName());
        assertEquals("d1", ConfigApp.getDeviceId());
        assertEquals("", MainLogic.getIns().getDeviceId());

        // A non-zero code (109) empties both lists, yet it is still reported through the callback
        // with that code.
        parse(1020, "{'code':109}");
        assertTrue(MainLogic.getIns().getOtrees().isEmpty() && MainLogic.getIns().getDevices().isEmpty());
        // Text that is not JSON reports 4 with code 0. The callback record therefore reads two
        // successful parses, then the 109 reply, then the failure.
        parse(1020, "not json");
        assertEquals("[0/1020/0, 0/1020/0, 0/1020/109, 4/1020/0]", calls.toString());
    }

    @Test
    public void repeatDaysReadAsWeekdayNamesOfWeekArr() {
        NextLogic.getIns();
        // Timer reply 1042 carries each rule's days as a repeat number. The test expects 62 to
        // read as the five names listed and 127 as the every-day string. It also expects
        // dayToRepeat to rebuild 62 from the parsed day list.
        parse(1042, "{'code':0,'data':{'data':{'timer':{'rule_size':2,'rules':[{'repeat':62},{'repeat':127}]}}}}");
        List<TimerInfo> timers = NextLogic.getIns().getControlTimers();
        assertEquals("周一,周二,周三,周四,周五", DataHandle.getRepeatStr2(timers.get(0)));
        assertEquals(AppApplication.getIns().getString(R.string.meitian), DataHandle.getRepeatStr2(timers.get(1)));
        assertEquals(62, Repeat2DayUtil.dayToRepeat(timers.get(0).getDay()));

        // Alarm reply 1067 lists day indexes instead. [0,6] reads in index order and the full set
        // reads as the every-day string. getAlarms is expected to hold four entries after this
        // two-entry reply.
        parse(1067, "{'code':0,'data':{'data':{'timer':[{'day':[0,6],'enable':1,'start':480},{'day':[0,1,2,3,4,5,6]}]}}}");
        List<AlarmInfo> alarms = NextLogic.getIns().getAlarms();
        assertEquals("周日,周六", DataHandle.getRepeatStr(alarms.get(0)));
        assertEquals(AppApplication.getIns().getString(R.string.meitian), DataHandle.getRepeatStr(alarms.get(1)));
        assertEquals(4, alarms.size());
    }

    @Test
    public void historyNewestFirstBecomesOldestFirstPairsAsTheCurveReadsThem() {
        // Replaces the shared history map so points left by another test cannot show up under
        // "pm25".
        NextLogic.getIns().setHistoryMap(new HashMap<String, HistoryInfo>());
        // Points arrive newest first (at 300, 200, 100) and are expected reversed to oldest first.
        // Values are cut to whole numbers: 41.9 becomes 41, not 42, and the delta of 0 allows no
        // slack.
        parse(1073, "{'code':0,'data':[{'type':'pm25','datapoints':[{'at':300,'value':41.9},{'at':200,'value':30},{'at':100,'value':12}]}]}");
        HistoryInfo pm25 = NextLogic.getIns().getHistoryMap().get("pm25");
        assertArrayEquals(new long[] {100, 200, 300}, pm25.getTimes());
        assertArrayEquals(new double[] {12, 30, 41}, pm25.getDatas(), 0);
    }

    @Test
    public void contactsRegisteredFirstEachPartByNameANamelessOneFirstOfItsPart() {
        List<User> users = new ArrayList<>();
        // Name and role pairs: three registered users (role "user") and three without a role, one
        // of them nameless.
        for (String[] c : new String[][] {{"E", null}, {"C", "user"}, {null, null}, {"A", "user"}, {"D", null}, {"B", "user"}}) {
            User u = new User();
            u.setName(c[0]);
            u.setRole(c[1]);
            users.add(u);
        }
        // Expected order: users with role "user" first, sorted by name (A, B, C). Then the others,
        // where the null name sorts ahead of D and E.
        DataHandle.sortPhoneUsers(users);
        List<String> names = new ArrayList<>();
        for (User u : users) {
            names.add(u.getName());
        }
        assertEquals(Arrays.asList("A", "B", "C", null, "D", "E"), names);
    }

    @Test
    public void screenBindReplyReplacesTheDevicesItLists() {
        // The same reply is parsed twice and the list still holds one device, so each 1706 reply
        // replaces the list instead of appending to it.
        parse(1706, "{'code':0,'data':[{'screen_id':'s1','inside':{'device_id':'d1'}}]}");
        parse(1706, "{'code':0,'data':[{'screen_id':'s1','inside':{'device_id':'d1'}}]}");
        assertEquals(1, MainLogic.getIns().getTouYingDevices().size());
    }

    @Test
    public void aDestroyedRequesterEndsItsThreads() {
        // The cast requires getExecutor to return an ExecutorService. After destory, that same
        // pool must report it has been shut down.
        ExecutorService pool = (ExecutorService) MRequest.getInstance().getExecutor();
        MRequest.destory();
        assertTrue(pool.isShutdown());
    }
}
