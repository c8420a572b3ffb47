/*
 * Turns JSON reply bodies into callbacks and into updates of shared singletons. parse picks a
 * handler by the numeric request type. Most handlers read "code": when it is nonzero they report
 * status 2 with that code. When it is zero they copy fields into ConfigApp, MainLogic, NextLogic,
 * ApLogic, ConnectManager, BindLogic or AirMadeLogic2 and then report status 0, sometimes with a
 * payload. Any exception thrown inside parse's switch, including one from the callback, becomes
 * status 4. Several handlers clear a shared list before checking the code, so readers should use
 * those lists only after a callback.
 */
package com.mx.elvovel.network;

import android.util.Log;

import com.mx.elvovel.AppApplication;
import com.mx.elvovel.MainActivity;
import com.mx.elvovel.NetConnectActivity;
import com.mx.elvovel.R;
import com.mx.elvovel.SiteActivity;
import com.mx.elvovel.bean.AlarmInfo;
import com.mx.elvovel.bean.ApStatusInfo;
import com.mx.elvovel.bean.CheckEventInfo;
import com.mx.elvovel.bean.CommentInfo;
import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.bean.HistoryInfo;
import com.mx.elvovel.bean.ElvovelStatusInfo;
import com.mx.elvovel.bean.SenceInfo;
import com.mx.elvovel.bean.TimerInfo;
import com.mx.elvovel.bean.TouYingInfo;
import com.mx.elvovel.bean.User;
import com.mx.elvovel.bean.VolumeInfo;
import com.mx.elvovel.listener.MCallback;
import com.mx.elvovel.logic.AirMadeLogic2;
import com.mx.elvovel.logic.ApLogic;
import com.mx.elvovel.logic.BindLogic;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.ConnectManager;
import com.mx.elvovel.logic.DataHandle;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.logic.NextLogic;
import com.mx.elvovel.util.LogUtil;
import com.mx.elvovel.util.StringUtil;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields of its own. Every handler is static and keeps its results in the singletons it
 * writes to. Five handlers lock the list they fill with a synchronized block.
 */
public class MParse {
    /**
     * The mCallback arguments are, in order, a status, the request type, the server code and an
     * optional payload. A type with no case falls through the switch and produces no callback.
     * Several handlers also return without calling back, for example parseDaPhoneInfo on a nonzero
     * code, so a caller must not assume a callback always arrives.
     */
    public static void parse(int type, String result, MCallback mc) {
        try {
            switch (type) {
                case 1000:
                    parseLogin(type, result, mc);
                    break;
                case 1001:
                    parseRegister(type, result, mc);
                    break;
                // Many types share parseCommonResult, which passes on nothing but the code. Their
                // replies differ only in which request produced them.
                case 1002:
                    parseCommonResult(type, result, mc);
                    break;
                case 1004:
                    parseCommonResult(type, result, mc);
                    break;
                case 1005:
                    parseCommonResult(type, result, mc);
                    break;
                case 1006:
                    parseCommonResult(type, result, mc);
                    break;
                case 1007:
                    parseDaPhoneInfo(type, result, mc);
                    break;
                case 1008:
                    parseSmsCode(type, result, mc);
                    break;
                case 1009:
                    parseCommonResult(type, result, mc);
                    break;
                case 1010:
                    parseCommonResult(type, result, mc);
                    break;
                case 1014:
                    parseCheckTelephone(type, result, mc);
                    break;
                case 1020:
                    parseDevices(type, result, mc);
                    break;
                case 1021:
                    parseGetDeviceId(type, result, mc);
                    break;
                case 1022:
                    parseSynDevice(type, result, mc);
                    break;
                case 1023:
                    parseDeviceConnect(type, result, mc);
                    break;
                case 1024:
                    parseCommonResult(type, result, mc);
                    break;
                case 1025:
                    parseCommonResult(type, result, mc);
                    break;
                case 1026:
                    parseCommonResult(type, result, mc);
                    break;
                case 1027:
                    parseDeviceShare(type, result, mc);
                    break;
                case 1028:
                    parseMarkCreate(type, result, mc);
                    break;
                case 1029:
                    parseMarkQuery(type, result, mc);
                    break;
                case 1030:
                    parseDeviceStatus(type, result, mc);
                    break;
                case 1031:
                    parseCommonResult(type, result, mc);
                    break;
                case 1032:
                    parseCommonResult(type, result, mc);
                    break;
                case 1033:
                    parseDeviceStatus(type, result, mc);
                    break;
                case 1035:
                    parseCommonResult(type, result, mc);
                    break;
                case 1036:
                    parseDevicesByType(type, result, mc);
                    break;
                case 1037:
                    parseBindDevices(type, result, mc);
                    break;
                case 1038:
                    parseCommonResult(type, result, mc);
                    break;
                case 1039:
                    parseCommonResult(type, result, mc);
                    break;
                case 1040:
                    parseV2ModeGet(type, result, mc);
                    break;
                case 1041:
                    parseV2ModeSet(type, result, mc);
                    break;
                case 1042:
                    parseControlTimers(type, result, mc);
                    break;
                case 1052:
                    parseCommonResult(type, result, mc);
                    break;
                case 1053:
                    parseCommonResult(type, result, mc);
                    break;
                case 1054:
                    parseCommonResult(type, result, mc);
                    break;
                case 1056:
                    parseSynPhoneUser(type, result, mc);
                    break;
                case 1057:
                    parseCommonResult(type, result, mc);
                    break;
                case 1060:
                    parseVolumeGet(type, result, mc);
                    break;
                case 1061:
                    parseVolumeUpdate(type, result, mc);
                    break;
                case 1062:
                    parseCommonResult(type, result, mc);
                    break;
                case 1066:
                    parseAlarmAddDelUpd(type, result, mc);
                    break;
                case 1067:
                    parseAlarmList(type, result, mc);
                    break;
                case 1070:
                    parseCommonResult(type, result, mc);
                    break;
                case 1071:
                    parseCheckResult(type, result, mc);
                    break;
                case 1073:
                    parseHistoryData(type, result, mc);
                    break;
                case 1100:
                    parseSences(type, result, mc);
                    break;
                case 1101:
                    parseSenceBang(type, result, mc);
                    break;
                case 1102:
                    parseSenceUnBang(type, result, mc);
                    break;
                case 1103:
                    parseSleepGet(type, result, mc);
                    break;
                case 1104:
                    parseCommonResult(type, result, mc);
                    break;
                case 1105:
                    parseSimilarity(type, result, mc);
                    break;
                case 1106:
                    parseAirModeGet(type, result, mc);
                    break;
                case 1107:
                    parseCommonResult(type, result, mc);
                    break;
                // 1151 and 1152 share parseCommonSend, whose payload is the reply's msg_id.
                case 1151:
                    parseCommonSend(type, result, mc);
                    break;
                case 1152:
                    parseCommonSend(type, result, mc);
                    break;
                case 1154:
                    parseCommentsUnreadCount(type, result, mc);
                    break;
                case 1500:
                    // For 1500 the raw reply text is written to the platform log under tag XX
                    // before parsing, together with the type.
                    Log.d("XX", type + "====" + result);
                    parseApStatus(type, result, mc);
                    break;
                case 1501:
                    parseApPower(type, result, mc);
                    break;
                case 1502:
                    parseApControl(type, result, mc);
                    break;
                case 1503:
                    parseApStatus3280(type, result, mc);
                    break;
                case 1510:
                    parseApPowerX(type, result, mc);
                    break;
                case 1601:
                    parseXfControl(type, result, mc);
                    break;
                case 1700:
                    parseTouYingScanNotify(type, result, mc);
                    break;
                case 1701:
                    parseTouYingBindDevice(type, result, mc);
                    break;
                case 1702:
                    parseTouYingUnbindDevice(type, result, mc);
                    break;
                case 1703:
                    parseTouYingGetBindDevice(type, result, mc);
                    break;
                case 1705:
                    parseTouYingMultiScanNotify(type, result, mc);
                    break;
                case 1706:
                    parseScreenGetBindDevice(type, result, mc);
                    break;
            }
        } catch (Exception e) {
            // Catches every Exception, not just JSONException. A missing nested object or array, a
            // non-object array entry, or an exception thrown by the callback itself all land here,
            // and mc then gets status 4 with code 0. A handler that has already reported status 0
            // can therefore be followed by this status-4 call if its callback throws.
            mc.mCallback(4, type, 0, null);
        }
    }

    /**
     * Runs only while a NextLogic instance exists; without one nothing is parsed and no callback
     * fires. The reply nests timers at data.data.timer, which holds rule_size and a rules array.
     * Each rule becomes one TimerInfo in NextLogic's control timer list.
     */
    private static void parseControlTimers(int type, String result, MCallback mc) throws JSONException {
        if (!NextLogic.isNull()) {
            JSONObject js = new JSONObject(result);
            int code = js.optInt("code");
            if (code != 0) {
                mc.mCallback(2, type, code, null);
                return;
            }
            // The list is reset only after the code check. An error reply therefore keeps the
            // timers from the last successful reply, while every success reply starts from an
            // empty list, even when data or timer is missing.
            if (NextLogic.getIns().getControlTimers() == null) {
                NextLogic.getIns().setControlTimers(new ArrayList<>());
            } else {
                NextLogic.getIns().getControlTimers().clear();
            }
            JSONObject data1 = js.optJSONObject("data");
            if (data1 == null) {
                mc.mCallback(0, type, code, null);
                return;
            }
            JSONObject data = data1.optJSONObject("data");
            JSONObject timer = data == null ? null : data.optJSONObject("timer");
            // Without a "data" or "timer" object the list stays empty and the stored rule size
            // keeps its previous value.
            if (timer != null) {
                // rule_size is stored as sent and is not compared with the number of entries in
                // rules, so the two values can differ.
                int ruleSize = timer.optInt("rule_size");
                NextLogic.getIns().setTimerRuleSize(ruleSize);
                JSONArray rules = timer.optJSONArray("rules");
                // A timer object without a rules array leaves rules null, and this call throws.
                // parse then reports status 4, and the timer list stays cleared.
                int len = rules.length();
                for (int i = 0; i < len; i++) {
                    JSONObject rule = rules.getJSONObject(i);
                    TimerInfo timerInfo = new TimerInfo();
                    // Each flag is true only for the integer 1. A rule {"use":1,"open":2} gives
                    // use true and open false, and an absent key reads as 0, so it is false.
                    // open_time, close_time and repeat are copied as raw integers.
                    timerInfo.setUse(rule.optInt("use") == 1);
                    timerInfo.setOpen(rule.optInt("open") == 1);
                    timerInfo.setClose(rule.optInt("close") == 1);
                    timerInfo.setOpenTime(rule.optInt("open_time"));
                    timerInfo.setCloseTime(rule.optInt("close_time"));
                    timerInfo.setDay(rule.optInt("repeat"));
                    NextLogic.getIns().getControlTimers().add(timerInfo);
                }
                mc.mCallback(0, type, code, null);
                return;
            }
            mc.mCallback(0, type, code, null);
        }
    }

    /**
     * On success the payload is the reply's key as a string. optString yields an empty string, not
     * null, when key is absent.
     */
    private static void parseSmsCode(int type, String result, MCallback mc) throws JSONException {
        JSONObject json = new JSONObject(result);
        int code = json.optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
        } else {
            mc.mCallback(0, type, 0, json.optString("key"));
        }
    }

    /**
     * Writes user id, app key, nickname and sign to ConfigApp, but only after a zero code, so an
     * error reply leaves the stored login untouched. Absent keys are stored as empty strings and
     * overwrite the earlier values.
     */
    private static void parseLogin(int type, String result, MCallback mc) throws JSONException {
        JSONObject json = new JSONObject(result);
        int code = json.optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
            return;
        }
        ConfigApp.setUid(json.optString("user_id"));
        ConfigApp.setAppKey(json.optString("app_key"));
        ConfigApp.setNickName(json.optString("nickname"));
        ConfigApp.setSign(json.optString("sign"));
        mc.mCallback(0, type, 0, null);
    }

    /**
     * Copies the telephone already held in ConfigApp into its DaPhone setting; nothing from the
     * reply is read except code. A nonzero code produces no callback at all, unlike most handlers
     * here.
     */
    private static void parseDaPhoneInfo(int type, String result, MCallback mc) throws JSONException {
        JSONObject json = new JSONObject(result);
        int code = json.optInt("code");
        if (code == 0) {
            ConfigApp.setDaPhone(ConfigApp.getTelephone());
            mc.mCallback(0, type, 0, null);
        }
    }

    /**
     * Makes the same writes as parseLogin except sign, which keeps whatever value it had before.
     */
    private static void parseRegister(int type, String result, MCallback mc) throws JSONException {
        JSONObject json = new JSONObject(result);
        int code = json.optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
            return;
        }
        ConfigApp.setUid(json.optString("user_id"));
        ConfigApp.setAppKey(json.optString("app_key"));
        ConfigApp.setNickName(json.optString("nickname"));
        mc.mCallback(0, type, 0, null);
    }

    /**
     * The volume settings sit two levels down, at data.data. A missing outer or inner data still
     * counts as success with a null payload, so the callback must handle a null VolumeInfo.
     */
    private static void parseVolumeGet(int type, String result, MCallback mc) throws JSONException {
        boolean silence = true;
        JSONObject js = new JSONObject(result);
        int code = js.optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
            return;
        }
        JSONObject response = js.optJSONObject("data");
        if (response == null) {
            mc.mCallback(0, type, code, null);
            return;
        }
        JSONObject data = response.optJSONObject("data");
        if (data == null) {
            mc.mCallback(0, type, 0, null);
            return;
        }
        VolumeInfo info = new VolumeInfo();
        info.setVolume(data.optInt("volume"));
        // silence starts true and is cleared for any value other than 1, so an absent key and a
        // value of 2 both give false.
        if (data.optInt("silence") != 1) {
            silence = false;
        }
        info.setSilence(silence);
        info.setStart(data.optInt("silence_start"));
        info.setEnd(data.optInt("silence_end"));
        mc.mCallback(0, type, 0, info);
    }

    // The response is not evaluated.
    private static void parseVolumeUpdate(int type, String result, MCallback mc) throws JSONException {
    }

    // The response is not evaluated.
    private static void parseAlarmAddDelUpd(int type, String result, MCallback mc) throws JSONException {
    }

    /**
     * Like parseControlTimers, it needs a NextLogic instance and resets the alarm list only after
     * a zero code. Every success path ends in handleAlarmError, so the list holds at least four
     * entries whenever status 0 is reported.
     */
    private static void parseAlarmList(int type, String result, MCallback mc) throws JSONException {
        if (!NextLogic.isNull()) {
            JSONObject js = new JSONObject(result);
            int code = js.optInt("code");
            if (code != 0) {
                mc.mCallback(2, type, code, null);
                return;
            }
            if (NextLogic.getIns().getAlarms() == null) {
                NextLogic.getIns().setAlarms(new ArrayList<>());
            } else {
                NextLogic.getIns().getAlarms().clear();
            }
            JSONObject data1 = js.optJSONObject("data");
            if (data1 == null) {
                handleAlarmError();
                mc.mCallback(0, type, code, null);
                return;
            }
            JSONObject data = data1.optJSONObject("data");
            if (data == null) {
                handleAlarmError();
                mc.mCallback(0, type, code, null);
                return;
            }
            JSONArray timer = data.optJSONArray("timer");
            if (timer != null) {
                int len = timer.length();
                for (int i = 0; i < len; i++) {
                    // The cast throws ClassCastException for a non-object entry. A missing day
                    // array leaves day null, so day.length() throws. Both cases end in status 4
                    // from parse, with the list partly filled.
                    JSONObject obj = (JSONObject) timer.get(i);
                    JSONArray day = obj.optJSONArray("day");
                    AlarmInfo info = new AlarmInfo();
                    // Day slots run from 0 to 6. An empty array marks slot 0 with -1. Exactly
                    // seven entries set all seven slots, whatever their values. Otherwise each
                    // listed value below 7 sets its slot, so [1,3] sets slots 1 and 3, and [2,9]
                    // sets only slot 2.
                    int len1 = day.length();
                    if (len1 == 0) {
                        info.getDay()[0] = -1;
                    } else if (len1 == 7) {
                        info.getDay()[0] = 1;
                        info.getDay()[1] = 1;
                        info.getDay()[2] = 1;
                        info.getDay()[3] = 1;
                        info.getDay()[4] = 1;
                        info.getDay()[5] = 1;
                        info.getDay()[6] = 1;
                    } else {
                        for (int j = 0; j < len1; j++) {
                            int temp = day.getInt(j);
                            if (temp < 7) {
                                info.getDay()[temp] = 1;
                            }
                        }
                    }
                    // enable is true only for 1; start and zone are copied unchanged.
                    info.setOpen(obj.optInt("enable") == 1);
                    info.setTime(obj.optInt("start"));
                    info.setZone(obj.optInt("zone"));
                    NextLogic.getIns().getAlarms().add(info);
                }
                handleAlarmError();
                mc.mCallback(0, type, code, null);
                return;
            }
            handleAlarmError();
            mc.mCallback(0, type, code, null);
        }
    }

    /**
     * Pads the alarm list with default AlarmInfo objects up to four entries and never removes any.
     * One parsed alarm gets three defaults; six parsed alarms get none. It reads the list without
     * a null check, so callers must create it first, as parseAlarmList does.
     */
    private static void handleAlarmError() {
        int size = NextLogic.getIns().getAlarms().size();
        int size2 = 4 - size;
        if (size2 > 0) {
            for (int i = 0; i < size2; i++) {
                AlarmInfo info = new AlarmInfo();
                NextLogic.getIns().getAlarms().add(info);
            }
        }
    }

    /**
     * Not reached through parse, so its exceptions go to the caller instead of becoming status 4.
     * That includes a NullPointerException when results is missing. It needs a NextLogic instance,
     * creates the check event list when it is absent, and then locks that list for the whole
     * parse.
     */
    public static void parseCheckList(int type, String result, MCallback mc, boolean isLoadMore) throws JSONException {
        if (!NextLogic.isNull()) {
            if (NextLogic.getIns().getCheckEvents() == null) {
                NextLogic.getIns().setCheckEvents(new ArrayList<>());
            }
            synchronized (NextLogic.getIns().getCheckEvents()) {
                // A fresh load clears the list before the code is read, so a refresh that fails
                // with a nonzero code leaves the list empty. A load-more keeps existing entries
                // and appends to them.
                if (!isLoadMore) {
                    NextLogic.getIns().getCheckEvents().clear();
                }
                JSONObject js = new JSONObject(result);
                int code = js.optInt("code");
                if (code != 0) {
                    mc.mCallback(2, type, code, null);
                    return;
                }
                JSONArray arr = js.optJSONArray("results");
                int len = arr.length();
                // The loop runs for any fresh load and for any load-more that has entries. A
                // load-more with zero results skips to the two callbacks below: the usual status 0
                // for type, then a second status 0 with type 51.
                if (!isLoadMore || len != 0) {
                    for (int i = 0; i < len; i++) {
                        JSONObject obj = (JSONObject) arr.get(i);
                        JSONObject objResult = obj.optJSONObject("result");
                        // Entries missing result or result.data are skipped without notice, so the
                        // list can end up with fewer items than results.
                        if (objResult != null) {
                            JSONObject data = objResult.optJSONObject("data");
                            if (data != null) {
                                CheckEventInfo info = new CheckEventInfo();
                                info.setTime(obj.optLong("time"));
                                info.setSource(data.optString("source"));
                                // optDouble returns NaN for an absent or non-numeric value, and
                                // NaN is replaced by 0. The int cast then truncates, so a temp of
                                // 23.7 is stored as 23 and -0.5 as 0.
                                float temp = (float) data.optDouble("temp");
                                float shidu = (float) data.optDouble("rh");
                                if (Float.isNaN(temp)) {
                                    temp = 0.0f;
                                }
                                if (Float.isNaN(shidu)) {
                                    shidu = 0.0f;
                                }
                                info.setPm25(data.optInt("pm25"));
                                info.setCo2(data.optInt("co2"));
                                info.setTemp((int) temp);
                                info.setShidu((int) shidu);
                                // Each description block is optional. When one is missing, that
                                // metric's text and level keep whatever a new CheckEventInfo
                                // holds.
                                JSONObject descObj = objResult.optJSONObject("description");
                                if (descObj != null) {
                                    JSONObject pm25O = descObj.optJSONObject("pm25");
                                    if (pm25O != null) {
                                        info.setDescPm25(pm25O.optString("description"));
                                        info.setLevelPm25(pm25O.optInt("level"));
                                    }
                                    JSONObject co2O = descObj.optJSONObject("co2");
                                    if (co2O != null) {
                                        info.setDescCo2(co2O.optString("description"));
                                        info.setLevelCo2(co2O.optInt("level"));
                                    }
                                    JSONObject shiduO = descObj.optJSONObject("rh");
                                    if (shiduO != null) {
                                        info.setDescShiDu(shiduO.optString("description"));
                                        info.setLevelShiDu(shiduO.optInt("level"));
                                    }
                                    JSONObject tempO = descObj.optJSONObject("temp");
                                    if (tempO != null) {
                                        info.setDescTemp(tempO.optString("description"));
                                        info.setLevelTemp(tempO.optInt("level"));
                                    }
                                }
                                NextLogic.getIns().getCheckEvents().add(info);
                            }
                        }
                    }
                    mc.mCallback(0, type, code, null);
                    return;
                }
                mc.mCallback(0, type, code, null);
                mc.mCallback(0, 51, code, null);
            }
        }
    }

    /**
     * Collects purifier entries, then new_air entries, from device_list into a local list, so
     * list.get(0) is the first purifier when there is one. The next step depends on the callback's
     * class. MainActivity gets a yes or null payload, and MainLogic's bind device is set. Any
     * other callback has AirMadeLogic2's bind list replaced.
     */
    private static void parseBindDevices(int type, String result, MCallback mc) throws JSONException {
        JSONObject js = new JSONObject(result);
        int code = js.optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
            return;
        }
        List<DeviceInfo> list = new ArrayList<>();
        JSONObject device_list = js.optJSONObject("device_list");
        // A reply without device_list reports success but changes neither MainLogic's bind device
        // nor AirMadeLogic2's bind list.
        if (device_list == null) {
            mc.mCallback(0, type, code, null);
            return;
        }
        parseDev(device_list.optJSONArray("purifier"), list);
        parseDev(device_list.optJSONArray("new_air"), list);
        if (mc instanceof MainActivity) {
            if (list.size() != 0) {
                // The callback runs before setBindDevice, so code inside it that reads MainLogic
                // still sees the earlier bind device. The null branch below uses the same order.
                mc.mCallback(0, type, code, "yes");
                MainLogic.getIns().setBindDevice(list.get(0));
                return;
            }
            mc.mCallback(0, type, code, null);
            MainLogic.getIns().setBindDevice(null);
            return;
        }
        // clear followed by addAll replaces the contents in place, so anything holding this list
        // object sees the new entries without needing a new reference.
        AirMadeLogic2.getIns().getBindList().clear();
        AirMadeLogic2.getIns().getBindList().addAll(list);
        mc.mCallback(0, type, code, null);
    }

    /**
     * Rebuilds MainLogic's device data under a lock on its otrees list. Checker entries go to
     * otrees and decide the current device. The purifier, new_air, oil_heater, humidifier and ac
     * arrays go to the devices list. Each device's users are stored in the user map.
     */
    private static void parseDevices(int type, String result, MCallback mc) throws JSONException {
        synchronized (MainLogic.getIns().getOtrees()) {
            // All three collections are cleared before the code is read, so even an error reply
            // leaves them empty.
            MainLogic.getIns().getOtrees().clear();
            MainLogic.getIns().getDevices().clear();
            MainLogic.getIns().getUserMap().clear();
            JSONObject js = new JSONObject(result);
            int code = js.optInt("code");
            if (code != 0) {
                // A nonzero code is reported as status 0 with that code, not as status 2, so the
                // callback must check the code to tell failure from success.
                mc.mCallback(0, type, code, null);
                return;
            }
            JSONObject devices = js.optJSONObject("devices");
            // A missing or empty devices object clears the current device and the pending product
            // and device ids before reporting success.
            if (devices == null || devices.length() == 0) {
                MainLogic.getIns().setDeviceInfo(null);
                MainLogic.getIns().setProductId("");
                MainLogic.getIns().setDeviceId("");
                mc.mCallback(0, type, code, null);
                return;
            }
            // The current device is captured before the loop because setDeviceInfo below replaces
            // it. It is one of three candidates for reselection.
            DeviceInfo curInfo = MainLogic.getIns().getDeviceInfo();
            JSONArray air_checker = devices.optJSONArray("checker");
            // An absent or empty checker array clears the current device. Unlike the branch below,
            // it leaves MainLogic's pending ids in place, and the other product arrays are still
            // parsed.
            if (air_checker == null || air_checker.length() == 0) {
                MainLogic.getIns().setDeviceInfo(null);
            } else {
                int len = air_checker.length();
                DeviceInfo info1 = null;
                DeviceInfo info2 = null;
                DeviceInfo info3 = null;
                for (int i = 0; i < len; i++) {
                    JSONObject o = (JSONObject) air_checker.get(i);
                    DeviceInfo info = new DeviceInfo();
                    info.setDeviceId(o.optString("device_id"));
                    info.setProductId(o.optString("product_id"));
                    JSONObject oScenario = o.optJSONObject("scenario");
                    if (oScenario != null) {
                        info.setScenario_id(oScenario.optString("scenario_id"));
                        info.setScenario_id_enable(oScenario.optBoolean("enabled"));
                        info.setScenario_name(oScenario.optString("name"));
                        info.setScenario_auto_eco(oScenario.optBoolean("isAutoEco"));
                        info.setHasBindDev(oScenario.optBoolean("have_device"));
                    }
                    // Entries with an empty product id are built up to this point and then
                    // dropped. They are not added to otrees, not put in the user map, and cannot
                    // be selected.
                    if (!StringUtil.isStringEmpty(info.getProductId())) {
                        info.setNickName(o.optString("nickname"));
                        info.setProductModel(o.optString("product_model"));
                        info.setProductName(o.optString("product_name"));
                        info.setProductType(o.optString("product_type"));
                        info.setFactoryName(o.optString("factory_name"));
                        info.setSn(o.optString("sn"));
                        info.setMac(o.optString("mac"));
                        info.setDeviceKey(o.optString("device_key"));
                        info.setDsIp(o.optString("ds_ip"));
                        info.setProductSecret(o.optString("product_secret"));
                        info.setOnline(o.optBoolean("is_online"));
                        info.setProductNameCn(o.optString("product_name_cn"));
                        info.setSsid(o.optString("ssid"));
                        info.setUserRole(o.optString("user_role"));
                        info.setAccess(o.optString("access"));
                        JSONArray userList = o.optJSONArray("user_list");
                        // An entry without user_list leaves userList null, and this call throws.
                        // That ends in status 4 with otrees only partly filled and the current
                        // device still as it was before the reply.
                        int size = userList.length();
                        List<User> uL = new ArrayList<>();
                        for (int j = 0; j < size; j++) {
                            JSONObject oUser = (JSONObject) userList.get(j);
                            User user = new User();
                            user.setNickName(oUser.optString("nickname"));
                            user.setUserId(oUser.optString("id"));
                            user.setTelePhone(oUser.optString("telephone"));
                            user.setRole(oUser.optString("role"));
                            uL.add(user);
                        }
                        // Users are keyed by the product id followed directly by the device id, so
                        // product p1 with device d23 is stored under p1d23. parseDev uses the same
                        // key.
                        MainLogic.getIns().getUserMap().put(info.getProductId() + info.getDeviceId(), uL);
                        // info1 matches the device that was current before this reply, info2 the
                        // ids saved in ConfigApp, and info3 the ids pending in MainLogic. When
                        // several entries match the same rule, the last one wins.
                        if (curInfo != null) {
                            String pId = curInfo.getProductId();
                            String dId = curInfo.getDeviceId();
                            if (!StringUtil.isStringEmpty(pId) && !StringUtil.isStringEmpty(dId) && pId.equals(info.getProductId()) && dId.equals(info.getDeviceId())) {
                                info1 = info;
                            }
                        }
                        if (!StringUtil.isStringEmpty(ConfigApp.getDeviceId()) && !StringUtil.isStringEmpty(ConfigApp.getProductId()) && ConfigApp.getDeviceId().equals(info.getDeviceId()) && ConfigApp.getProductId().equals(info.getProductId())) {
                            info2 = info;
                        }
                        JSONObject location = o.optJSONObject("location");
                        if (location != null) {
                            info.setStreet(location.optString("street"));
                            info.setProvince(location.optString("province"));
                            info.setCity(location.optString("city"));
                            // optDouble gives NaN for an absent lat or long, and the float cast
                            // keeps it as NaN.
                            info.setLat((float) location.optDouble("lat"));
                            info.setLon((float) location.optDouble("long"));
                        }
                        JSONObject status = o.optJSONObject("status");
                        if (status != null) {
                            JSONObject data = status.optJSONObject("data");
                            if (data != null) {
                                info.setPm25(data.optInt("pm25"));
                            }
                        }
                        if (!StringUtil.isStringEmpty(MainLogic.getIns().getProductId()) && !StringUtil.isStringEmpty(MainLogic.getIns().getDeviceId()) && MainLogic.getIns().getProductId().equals(info.getProductId()) && MainLogic.getIns().getDeviceId().equals(info.getDeviceId())) {
                            info3 = info;
                        }
                        MainLogic.getIns().getOtrees().add(info);
                    }
                }
                // Selection order is the pending MainLogic ids first, then the ids saved in
                // ConfigApp, then the previously current device. For example, if the pending ids
                // match entry 2 and ConfigApp matches entry 0, entry 2 becomes current.
                if (info3 != null) {
                    MainLogic.getIns().setDeviceInfo(info3);
                } else if (info2 != null) {
                    MainLogic.getIns().setDeviceInfo(info2);
                } else if (info1 != null) {
                    MainLogic.getIns().setDeviceInfo(info1);
                } else {
                    MainLogic.getIns().setDeviceInfo(null);
                }
                // With no match, the first entry of otrees becomes current; both branches pick
                // index 0. If otrees is empty because every entry lacked a product id, there is no
                // current device.
                if (MainLogic.getIns().getDeviceInfo() == null) {
                    if (MainLogic.getIns().getOtrees().size() == 1) {
                        MainLogic.getIns().setDeviceInfo(MainLogic.getIns().getOtrees().get(0));
                    } else if (MainLogic.getIns().getOtrees().size() > 1 && MainLogic.getIns().getDeviceInfo() == null) {
                        MainLogic.getIns().setDeviceInfo(MainLogic.getIns().getOtrees().get(0));
                    }
                }
                // The pending ids are cleared after the choice, so they steer selection for one
                // reply only.
                MainLogic.getIns().setProductId("");
                MainLogic.getIns().setDeviceId("");
            }
            // These arrays are parsed whether or not a checker array was present. Each call
            // appends to MainLogic's devices list and adds to the user map.
            parseDev(devices.optJSONArray("purifier"));
            parseDev(devices.optJSONArray("new_air"));
            parseDev(devices.optJSONArray("oil_heater"));
            parseDev(devices.optJSONArray("humidifier"));
            parseDev(devices.optJSONArray("ac"));
            mc.mCallback(0, type, 0, null);
        }
    }

    /**
     * Adds placeholder entries built by DataHandle for categories missing from a devices object.
     * The ConfigApp flags are read by position: 0 for checker, 1 for purifier, 2 for new_air. A
     * placeholder is added only when its flag is the string 0 and the category array is absent or
     * empty, and the flags array must hold at least three entries. A checker placeholder also
     * becomes the current device and supplies the status object.
     */
    public static void addXuNiDevice(JSONObject devices) {
        String[] arr = ConfigApp.getXuNiFlags();
        if ((devices.optJSONArray("checker") == null || devices.optJSONArray("checker").length() == 0) && "0".equals(arr[0])) {
            DeviceInfo curInfo = DataHandle.getXuNiDevice("checker", AppApplication.getIns().getString(R.string.xuni_kqbb));
            MainLogic.getIns().getOtrees().add(curInfo);
            MainLogic.getIns().setDeviceInfo(curInfo);
            MainLogic.getIns().setStatus(DataHandle.getXuNiStatus());
        }
        if ((devices.optJSONArray("purifier") == null || devices.optJSONArray("purifier").length() == 0) && "0".equals(arr[1])) {
            MainLogic.getIns().getDevices().add(DataHandle.getXuNiDevice("purifier", AppApplication.getIns().getString(R.string.xuni_jhq)));
        }
        if ((devices.optJSONArray("new_air") == null || devices.optJSONArray("new_air").length() == 0) && "0".equals(arr[2])) {
            MainLogic.getIns().getDevices().add(DataHandle.getXuNiDevice("new_air", AppApplication.getIns().getString(R.string.xuni_xfj)));
        }
    }

    /**
     * Adds the same placeholders as the overload above but checks only the flags, not any devices
     * reply. Calling it after parseDevices can therefore add a placeholder alongside real devices
     * of the same category.
     */
    public static void addXuNiDevice() {
        String[] arr = ConfigApp.getXuNiFlags();
        if ("0".equals(arr[0])) {
            DeviceInfo curInfo = DataHandle.getXuNiDevice("checker", AppApplication.getIns().getString(R.string.xuni_kqbb));
            MainLogic.getIns().getOtrees().add(curInfo);
            MainLogic.getIns().setDeviceInfo(curInfo);
            MainLogic.getIns().setStatus(DataHandle.getXuNiStatus());
        }
        if ("0".equals(arr[1])) {
            MainLogic.getIns().getDevices().add(DataHandle.getXuNiDevice("purifier", AppApplication.getIns().getString(R.string.xuni_jhq)));
        }
        if ("0".equals(arr[2])) {
            MainLogic.getIns().getDevices().add(DataHandle.getXuNiDevice("new_air", AppApplication.getIns().getString(R.string.xuni_xfj)));
        }
    }

    /**
     * Builds one DeviceInfo per entry of a product array and appends it to MainLogic's devices
     * list. Each entry's users go into the user map under product id plus device id, and its pType
     * is set through sortDeviceType. A null or empty array adds nothing.
     */
    private static void parseDev(JSONArray devices) throws JSONException {
        if (devices != null && devices.length() != 0) {
            int len = devices.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = (JSONObject) devices.get(i);
                DeviceInfo info = new DeviceInfo();
                info.setDeviceId(o.optString("device_id"));
                info.setProductId(o.optString("product_id"));
                info.setNickName(o.optString("nickname"));
                // power comes from status.data and stays at the DeviceInfo default when either
                // level is missing.
                JSONObject status = o.optJSONObject("status");
                if (status != null) {
                    JSONObject status_data = status.optJSONObject("data");
                    if (status_data != null) {
                        info.setPower(status_data.optInt("power"));
                    }
                }
                info.setNickName(o.optString("nickname"));
                info.setProductModel(o.optString("product_model"));
                info.setProductName(o.optString("product_name"));
                info.setProductType(o.optString("product_type"));
                info.setFactoryName(o.optString("factory_name"));
                info.setSn(o.optString("sn"));
                info.setMac(o.optString("mac"));
                info.setDeviceKey(o.optString("device_key"));
                info.setDsIp(o.optString("ds_ip"));
                info.setProductSecret(o.optString("product_secret"));
                info.setOnline(o.optBoolean("is_online"));
                info.setProductNameCn(o.optString("product_name_cn"));
                info.setSsid(o.optString("ssid"));
                info.setUserRole(o.optString("user_role"));
                info.setAccess(o.optString("access"));
                info.setProtocol(o.optString("protocol"));
                info.setSource(o.optString("source"));
                info.setMcu_version(o.optString("mcu_version"));
                // user_list is read without a null check. An entry lacking it throws, and when
                // reached through parse the whole reply ends in status 4.
                JSONArray userList = o.optJSONArray("user_list");
                int size = userList.length();
                List<User> uL = new ArrayList<>();
                for (int j = 0; j < size; j++) {
                    JSONObject oUser = (JSONObject) userList.get(j);
                    User user = new User();
                    user.setNickName(oUser.optString("nickname"));
                    user.setUserId(oUser.optString("id"));
                    user.setTelePhone(oUser.optString("telephone"));
                    user.setRole(oUser.optString("role"));
                    uL.add(user);
                }
                MainLogic.getIns().getUserMap().put(info.getProductId() + info.getDeviceId(), uL);
                sortDeviceType(info);
                MainLogic.getIns().getDevices().add(info);
            }
        }
    }

    /**
     * Sets pType from product type and model. purifier and every unrecognized type give 0, new_air
     * with one of the listed models gives 1, and any other new_air model gives 2. So a new_air of
     * model 160v3 gets 1, model 160v1 gets 2, and an oil_heater gets 0.
     */
    private static void sortDeviceType(DeviceInfo info) {
        if ("purifier".equals(info.getProductType())) {
            info.setpType(0);
        } else if ("new_air".equals(info.getProductType())) {
            if ("220v2".equals(info.getProductModel()) || "280v2".equals(info.getProductModel()) || "120v2".equals(info.getProductModel()) || "160v2".equals(info.getProductModel()) || "180v2".equals(info.getProductModel()) || "160v3".equals(info.getProductModel()) || "130v3".equals(info.getProductModel()) || "138v3".equals(info.getProductModel()) || "190v3".equals(info.getProductModel()) || "220v3".equals(info.getProductModel()) || "260v3".equals(info.getProductModel()) || "300v3".equals(info.getProductModel()) || "360v3".equals(info.getProductModel())) {
                info.setpType(1);
            } else {
                info.setpType(2);
            }
        } else {
            info.setpType(0);
        }
    }

    /**
     * Variant used for bind lists. It fills the same fields but writes to the given list, stores
     * no users and sets no pType.
     */
    private static void parseDev(JSONArray devices, List<DeviceInfo> list) throws JSONException {
        if (devices != null && devices.length() != 0) {
            int len = devices.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = (JSONObject) devices.get(i);
                DeviceInfo info = new DeviceInfo();
                info.setDeviceId(o.optString("device_id"));
                info.setProductId(o.optString("product_id"));
                info.setNickName(o.optString("nickname"));
                JSONObject status = o.optJSONObject("status");
                if (status != null) {
                    JSONObject status_data = status.optJSONObject("data");
                    if (status_data != null) {
                        info.setPower(status_data.optInt("power"));
                    }
                }
                info.setNickName(o.optString("nickname"));
                info.setProductModel(o.optString("product_model"));
                info.setProductName(o.optString("product_name"));
                info.setProductType(o.optString("product_type"));
                info.setFactoryName(o.optString("factory_name"));
                info.setSn(o.optString("sn"));
                info.setMac(o.optString("mac"));
                info.setDeviceKey(o.optString("device_key"));
                info.setDsIp(o.optString("ds_ip"));
                info.setProductSecret(o.optString("product_secret"));
                info.setOnline(o.optBoolean("is_online"));
                info.setProductNameCn(o.optString("product_name_cn"));
                info.setSsid(o.optString("ssid"));
                info.setUserRole(o.optString("user_role"));
                info.setAccess(o.optString("access"));
                info.setProtocol(o.optString("protocol"));
                info.setSource(o.optString("source"));
                info.setMcu_version(o.optString("mcu_version"));
                // The top-level power replaces the value read from status.data, and optInt yields
                // 0 when it is absent. An entry whose power appears only under status.data
                // therefore ends with 0.
                info.setPower(o.optInt("power"));
                list.add(info);
            }
        }
    }

    /**
     * Fills BindLogic's device-by-bind list from the devices array whose key is BindLogic's bind
     * product type, for example the purifier array when that type is purifier. Entries carry the
     * same fields as in parseDev but no users or pType.
     */
    private static void parseDevicesByType(int type, String result, MCallback mc) throws JSONException {
        // The list is emptied before the reply is read, outside the synchronized block that
        // follows.
        BindLogic.getIns().getDeviceByBind().clear();
        synchronized (BindLogic.getIns().getDeviceByBind()) {
            JSONObject js = new JSONObject(result);
            int code = js.optInt("code");
            // A nonzero code, or no devices, returns with an empty list and no callback.
            if (code != 0) {
                return;
            }
            JSONObject devices = js.optJSONObject("devices");
            if (devices == null || devices.length() == 0) {
                return;
            }
            JSONArray typeDevices = devices.optJSONArray(BindLogic.getIns().getBindProductType());
            if (typeDevices != null && typeDevices.length() != 0) {
                int len = typeDevices.length();
                for (int i = 0; i < len; i++) {
                    JSONObject o = (JSONObject) typeDevices.get(i);
                    DeviceInfo info = new DeviceInfo();
                    info.setDeviceId(o.optString("device_id"));
                    info.setProductId(o.optString("product_id"));
                    info.setNickName(o.optString("nickname"));
                    JSONObject status = o.optJSONObject("status");
                    if (status != null) {
                        JSONObject status_data = status.optJSONObject("data");
                        if (status_data != null) {
                            info.setPower(status_data.optInt("power"));
                        }
                    }
                    info.setNickName(o.optString("nickname"));
                    info.setProductModel(o.optString("product_model"));
                    info.setProductName(o.optString("product_name"));
                    info.setProductType(o.optString("product_type"));
                    info.setFactoryName(o.optString("factory_name"));
                    info.setSn(o.optString("sn"));
                    info.setMac(o.optString("mac"));
                    info.setDeviceKey(o.optString("device_key"));
                    info.setDsIp(o.optString("ds_ip"));
                    info.setProductSecret(o.optString("product_secret"));
                    info.setOnline(o.optBoolean("is_online"));
                    info.setProductNameCn(o.optString("product_name_cn"));
                    info.setSsid(o.optString("ssid"));
                    info.setUserRole(o.optString("user_role"));
                    info.setAccess(o.optString("access"));
                    info.setProtocol(o.optString("protocol"));
                    info.setSource(o.optString("source"));
                    info.setMcu_version(o.optString("mcu_version"));
                    BindLogic.getIns().getDeviceByBind().add(info);
                }
            }
            mc.mCallback(0, type, code, null);
        }
    }

    /**
     * Used for both 1030 and 1033. It updates the shared ElvovelStatusInfo in place, creating it if
     * absent, and only when code is 0. Any other code produces no callback.
     */
    private static void parseDeviceStatus(int type, String result, MCallback mc) throws JSONException {
        JSONObject obj = new JSONObject(result);
        int code = obj.optInt("code");
        if (code == 0) {
            ElvovelStatusInfo info = MainLogic.getIns().getStatus();
            if (info == null) {
                info = new ElvovelStatusInfo();
                MainLogic.getIns().setStatus(info);
            }
            // Scenario fields are copied onto the current DeviceInfo. They are skipped when there
            // is no current device, though the status object is still updated.
            if (MainLogic.getIns().getDeviceInfo() != null) {
                JSONObject oScenario = obj.optJSONObject("scenario");
                if (oScenario != null) {
                    MainLogic.getIns().getDeviceInfo().setScenario_id(oScenario.optString("scenario_id"));
                    MainLogic.getIns().getDeviceInfo().setScenario_id_enable(oScenario.optBoolean("enabled"));
                    MainLogic.getIns().getDeviceInfo().setScenario_name(oScenario.optString("name"));
                    MainLogic.getIns().getDeviceInfo().setScenario_auto_eco(oScenario.optBoolean("isAutoEco"));
                    MainLogic.getIns().getDeviceInfo().setHasBindDev(oScenario.optBoolean("have_device"));
                }
            }
            // app_color is written on every successful reply, as 0 when absent.
            MainLogic.getIns().setAppColor(obj.optInt("app_color"));
            JSONObject data = obj.optJSONObject("data");
            if (data != null) {
                // NaN from an absent temp or rh becomes 0. Unlike in parseCheckList the values
                // stay floats, so 23.7 is kept.
                float temp = (float) data.optDouble("temp");
                float shidu = (float) data.optDouble("rh");
                if (Float.isNaN(temp)) {
                    temp = 0.0f;
                }
                if (Float.isNaN(shidu)) {
                    shidu = 0.0f;
                }
                info.setPm25(data.optInt("pm25"));
                info.setCo2(data.optInt("co2"));
                info.setPm1(data.optInt("pm1"));
                info.setPm10(data.optInt("pm10"));
                info.setTemp(temp);
                info.setHumidty(shidu);
            }
            // When weather is present it must be an object with an integer pm25. getInt throws
            // otherwise, and a non-object weather makes optJSONObject return null. Both cases end
            // in status 4 with the status partly updated. Without weather, the outside value is
            // reset to 0.
            if (obj.has("weather")) {
                info.setOutPm25(obj.optJSONObject("weather").getInt("pm25"));
            } else {
                info.setOutPm25(0);
            }
            info.setOnline(obj.optBoolean("is_online"));
            info.setTime(obj.optLong("update_time"));
            info.setScore(obj.optInt("score"));
            info.setRank(obj.optInt("rank"));
            // Without a problems object, the titles and contents keep their previous values. With
            // one, each metric missing from it is reset to empty strings.
            JSONObject problem = obj.optJSONObject("problems");
            if (problem != null) {
                JSONObject pm25 = problem.optJSONObject("pm25");
                if (pm25 != null) {
                    info.setTitlePm25(pm25.optString("title"));
                    info.setContentPm25(pm25.optString("content"));
                } else {
                    info.setTitlePm25("");
                    info.setContentPm25("");
                }
                JSONObject co2 = problem.optJSONObject("co2");
                if (co2 != null) {
                    info.setTitleCo2(co2.optString("title"));
                    info.setContentCo2(co2.optString("content"));
                } else {
                    info.setTitleCo2("");
                    info.setContentCo2("");
                }
                JSONObject rh = problem.optJSONObject("rh");
                if (rh != null) {
                    info.setTitleRh(rh.optString("title"));
                    info.setContentRh(rh.optString("content"));
                } else {
                    info.setTitleRh("");
                    info.setContentRh("");
                }
                JSONObject temp2 = problem.optJSONObject("temp");
                if (temp2 != null) {
                    info.setTitleTemp(temp2.optString("title"));
                    info.setContentTemp(temp2.optString("content"));
                } else {
                    info.setTitleTemp("");
                    info.setContentTemp("");
                }
            }
            // Tips are reset first, so a reply without tips clears them. Entries are numbered from
            // 1 and joined by a blank line, so ["a","b"] becomes 1.a, two newlines, then 2.b, with
            // nothing after the last entry.
            JSONArray tipArr = obj.optJSONArray("tips");
            info.setTips("");
            if (tipArr != null) {
                int len = tipArr.length();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < len; i++) {
                    sb.append(i + 1);
                    sb.append(".");
                    sb.append(tipArr.get(i));
                    if (i < len - 1) {
                        sb.append("\n\n");
                    }
                }
                info.setTips(sb.toString());
            }
            // As with problems, a missing description keeps the old texts, while a metric missing
            // inside it has its text reset to empty.
            JSONObject desc = obj.optJSONObject("description");
            if (desc != null) {
                JSONObject pm25O = desc.optJSONObject("pm25");
                if (pm25O != null) {
                    info.setDescPm25(pm25O.optString("description"));
                } else {
                    info.setDescPm25("");
                }
                JSONObject co2O = desc.optJSONObject("co2");
                if (co2O != null) {
                    info.setDescCo2(co2O.optString("description"));
                } else {
                    info.setDescCo2("");
                }
                JSONObject shiduO = desc.optJSONObject("rh");
                if (shiduO != null) {
                    info.setDescShiDu(shiduO.optString("description"));
                } else {
                    info.setDescShiDu("");
                }
                JSONObject tempO = desc.optJSONObject("temp");
                if (tempO != null) {
                    info.setDescTemp(tempO.optString("description"));
                } else {
                    info.setDescTemp("");
                }
            }
            mc.mCallback(0, type, code, null);
        }
    }

    /**
     * Updates the same ElvovelStatusInfo as parseDeviceStatus but with fewer fields, and only when
     * code is 0. Missing "problems" or "description" sub-objects leave the previous values
     * unchanged rather than clearing them.
     */
    private static void parseCheckResult(int type, String result, MCallback mc) throws JSONException {
        JSONObject obj = new JSONObject(result);
        int code = obj.optInt("code");
        if (code == 0) {
            ElvovelStatusInfo info = MainLogic.getIns().getStatus();
            if (info == null) {
                info = new ElvovelStatusInfo();
                MainLogic.getIns().setStatus(info);
            }
            JSONObject data = obj.optJSONObject("data");
            if (data != null) {
                // NaN from an absent temp or rh becomes 0 before the value is passed through
                // StringUtil.getTwoPoint.
                float temp = (float) data.optDouble("temp");
                float shidu = (float) data.optDouble("rh");
                if (Float.isNaN(temp)) {
                    temp = 0.0f;
                }
                if (Float.isNaN(shidu)) {
                    shidu = 0.0f;
                }
                info.setPm25(data.optInt("pm25"));
                info.setCo2(data.optInt("co2"));
                info.setTemp(StringUtil.getTwoPoint(temp));
                info.setHumidty(StringUtil.getTwoPoint(shidu));
            }
            // Unlike parseDeviceStatus, rank, app_color, outside pm25 and the scenario are not
            // touched, and only the pm25 and co2 problems are read.
            info.setOnline(obj.optBoolean("is_online"));
            info.setTime(obj.optLong("update_time"));
            info.setScore(obj.optInt("score"));
            JSONObject problem = obj.optJSONObject("problems");
            if (problem != null) {
                JSONObject pm25 = problem.optJSONObject("pm25");
                if (pm25 != null) {
                    info.setTitlePm25(pm25.optString("title"));
                    info.setContentPm25(pm25.optString("content"));
                }
                JSONObject co2 = problem.optJSONObject("co2");
                if (co2 != null) {
                    info.setTitleCo2(co2.optString("title"));
                    info.setContentCo2(co2.optString("content"));
                }
            }
            // Here each tip ends with a single newline, including the last, so ["a","b"] gives
            // 1.a, newline, 2.b, newline. Without tips, the previous text stays.
            JSONArray tipArr = obj.optJSONArray("tips");
            if (tipArr != null) {
                int len = tipArr.length();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < len; i++) {
                    sb.append(i + 1);
                    sb.append(".");
                    sb.append(tipArr.get(i));
                    sb.append("\n");
                }
                info.setTips(sb.toString());
            }
            JSONObject desc = obj.optJSONObject("description");
            if (desc != null) {
                JSONObject pm25O = desc.optJSONObject("pm25");
                if (pm25O != null) {
                    info.setDescPm25(pm25O.optString("description"));
                }
                JSONObject co2O = desc.optJSONObject("co2");
                if (co2O != null) {
                    info.setDescCo2(co2O.optString("description"));
                }
                JSONObject shiduO = desc.optJSONObject("rh");
                if (shiduO != null) {
                    info.setDescShiDu(shiduO.optString("description"));
                }
                JSONObject tempO = desc.optJSONObject("temp");
                if (tempO != null) {
                    info.setDescTemp(tempO.optString("description"));
                }
            }
            mc.mCallback(0, type, code, null);
        }
    }

    /**
     * Needs a NextLogic instance. Each element of data is one series with a type and datapoints.
     * Its values and times become a HistoryInfo stored in the history map under that type,
     * replacing any earlier series of the same type. The map is not cleared before filling, so
     * types missing from a successful reply keep their older series.
     */
    private static void parseHistoryData(int type, String result, MCallback mc) throws JSONException {
        if (!NextLogic.isNull()) {
            JSONObject js = new JSONObject(result);
            int code = js.optInt("code");
            if (code != 0) {
                mc.mCallback(2, type, code, null);
                return;
            }
            JSONArray data = js.optJSONArray("data");
            if (data != null && data.length() != 0) {
                int len1 = data.length();
                for (int i = 0; i < len1; i++) {
                    HistoryInfo hInfo = new HistoryInfo();
                    JSONObject series = data.getJSONObject(i);
                    JSONArray valueArr = series.optJSONArray("datapoints");
                    String dataType = series.optString("type");
                    // A single series with no datapoints clears the whole map, including series
                    // stored earlier in this loop, and reports success at once. Later series are
                    // not read.
                    if (valueArr == null || valueArr.length() == 0) {
                        NextLogic.getIns().getHistoryMap().clear();
                        mc.mCallback(0, type, code, null);
                        return;
                    }
                    LogUtil.d("valueArr.length()=" + valueArr.length());
                    int len2 = valueArr.length();
                    long[] times = new long[len2];
                    int[] values = new int[len2];
                    for (int j = 0; j < len2; j++) {
                        JSONObject o = valueArr.getJSONObject(j);
                        // Each value is truncated to int, so 35.9 becomes 35. Times are copied
                        // from at as longs, and are 0 when absent.
                        values[j] = (int) o.optDouble("value");
                        if (Float.isNaN(values[j])) {
                            values[j] = 0;
                        }
                        times[j] = o.optLong("at");
                    }
                    DataHandle.descIntArray(values);
                    DataHandle.descLongArray(times);
                    hInfo.setDatas(values);
                    hInfo.setTimes(times);
                    NextLogic.getIns().getHistoryMap().put(dataType, hInfo);
                }
                mc.mCallback(0, type, code, null);
                return;
            }
            NextLogic.getIns().getHistoryMap().clear();
            mc.mCallback(0, type, code, null);
        }
    }

    /**
     * Every success passes the mark string as payload. Only a NetConnectActivity or SiteActivity
     * callback also has it saved in ConnectManager.
     */
    private static void parseMarkCreate(int type, String result, MCallback mc) throws JSONException {
        JSONObject js = new JSONObject(result);
        int code = js.optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
            return;
        }
        if ((mc instanceof NetConnectActivity) || (mc instanceof SiteActivity)) {
            ConnectManager.getIns().setMark(js.optString("mark"));
            LogUtil.d("hcb instanceof AddDeviceActivity");
        }
        mc.mCallback(0, type, 0, js.optString("mark"));
    }

    /**
     * A nonzero code returns silently. Once ConnectManager reports the mark active, later replies
     * are ignored and give no callback, so the first reply that lists a device decides which
     * device is taken.
     */
    private static void parseMarkQuery(int type, String result, MCallback mc) throws JSONException {
        JSONObject js = new JSONObject(result);
        LogUtil.d("1 parseMarkQuery() result=" + result);
        int code = js.optInt("code");
        if (code != 0) {
            return;
        }
        JSONArray arr = js.optJSONArray("active_device");
        if (arr != null && arr.length() != 0 && !ConnectManager.getIns().isMarkActive()) {
            int len = arr.length();
            // The loop stops at index 0, so only the first active device is used. Its ids are
            // stored and the mark is set active before the callback.
            for (int i = 0; i < len; i++) {
                JSONObject o = (JSONObject) arr.get(i);
                if (i == 0) {
                    ConnectManager.getIns().setMarkActive(true);
                    ConnectManager.getIns().setDeviceId(o.optString("device_id"));
                    ConnectManager.getIns().setProductId(o.optString("product_id"));
                    break;
                }
            }
            LogUtil.d("2 parseMarkQuery() result=" + result);
            mc.mCallback(0, type, 0, null);
        }
    }

    /**
     * The scenario list is cleared before the code is read, so an error reply leaves it empty.
     */
    private static void parseSences(int type, String result, MCallback mc) throws JSONException {
        AirMadeLogic2.getIns().getSences().clear();
        JSONObject js = new JSONObject(result);
        int code = js.optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
            return;
        }
        JSONArray sences = js.optJSONArray("data");
        if (sences != null && sences.length() != 0) {
            int len = sences.length();
            for (int i = 0; i < len; i++) {
                JSONObject o = (JSONObject) sences.get(i);
                SenceInfo info = new SenceInfo();
                info.setName(o.optString("name"));
                info.setId(o.optString("scenario_id"));
                // Each entry must carry a data object and a tags array. Either one missing throws,
                // and parse reports status 4 with the list partly filled.
                JSONObject d2 = o.optJSONObject("data");
                info.setTemp(d2.optInt("temp"));
                info.setRh(d2.optInt("rh"));
                info.setCo2(d2.optInt("co2"));
                info.setPm25(d2.optInt("pm25"));
                info.setInfo(o.optString("info"));
                info.setNewInfo(o.optString("info_new"));
                // Tags are joined with a trailing space, so ["quiet","eco"] gives "quiet eco ".
                JSONArray tags = o.optJSONArray("tags");
                StringBuffer sb = new StringBuffer();
                for (int j = 0; j < tags.length(); j++) {
                    sb.append(tags.get(j));
                    sb.append(" ");
                }
                info.setTags(sb.toString());
                AirMadeLogic2.getIns().getSences().add(info);
            }
        }
        mc.mCallback(0, type, 0, null);
    }

    /**
     * Only the code is read; nothing else in the reply is passed on.
     */
    private static void parseSleepGet(int type, String result, MCallback mc) throws JSONException {
        int code = new JSONObject(result).optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
        } else {
            mc.mCallback(0, type, 0, null);
        }
    }

    /**
     * Marks the current device's scenario as enabled after success. With no current device the
     * call throws, and parse reports status 4 even though the server returned 0.
     */
    private static void parseSenceBang(int type, String result, MCallback mc) throws JSONException {
        int code = new JSONObject(result).optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
            return;
        }
        MainLogic.getIns().getDeviceInfo().setScenario_id_enable(true);
        mc.mCallback(0, type, 0, null);
    }

    /**
     * Counterpart of parseSenceBang that sets the flag to false, with the same need for a current
     * device.
     */
    private static void parseSenceUnBang(int type, String result, MCallback mc) throws JSONException {
        int code = new JSONObject(result).optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
            return;
        }
        MainLogic.getIns().getDeviceInfo().setScenario_id_enable(false);
        mc.mCallback(0, type, 0, null);
    }

    /**
     * opt passes the similarity value as whatever JSON type it has, such as Integer, Double or
     * String, or null when it is absent, so the callback must check the type.
     */
    private static void parseSimilarity(int type, String result, MCallback mc) throws JSONException {
        JSONObject js = new JSONObject(result);
        int code = js.optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
        } else {
            mc.mCallback(0, type, 0, js.opt("similarity"));
        }
    }

    /**
     * data is required; without it, optString is called on null and parse reports status 4 with
     * ConnectManager unchanged.
     */
    private static void parseGetDeviceId(int type, String result, MCallback mc) throws JSONException {
        JSONObject js = new JSONObject(result);
        int code = js.optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
            return;
        }
        JSONObject data = js.optJSONObject("data");
        ConnectManager.getIns().setProductId(data.optString("product_id"));
        ConnectManager.getIns().setDeviceId(data.optString("device_id"));
        mc.mCallback(0, type, 0, null);
    }

    /**
     * Sets ConnectManager's connect flag on success; an error code leaves the flag as it was.
     */
    private static void parseSynDevice(int type, String result, MCallback mc) throws JSONException {
        int code = new JSONObject(result).optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
        } else {
            ConnectManager.getIns().setConnectOk(true);
            mc.mCallback(0, type, 0, null);
        }
    }

    /**
     * setConfigOk(true) runs before the reply is parsed, so it is set even for a nonzero code or
     * malformed JSON. The connect-ok config code and the callback follow only a zero code; a
     * nonzero code gives no callback.
     */
    private static void parseDeviceConnect(int type, String result, MCallback mc) throws JSONException {
        ConnectManager.getIns().setConfigOk(true);
        int code = new JSONObject(result).optInt("code");
        if (code == 0) {
            ConnectManager.getIns().setConfigCode(ConnectManager.CONFIG_CODE_CONNECT_OK);
            mc.mCallback(0, type, 0, null);
        }
    }

    /**
     * A nonzero code is reported as status 0 with code 0, so the callback cannot tell this failure
     * from success by its arguments. Where the status fields sit depends on the device protocol.
     */
    private static void parseApStatus(int type, String result, MCallback mc) throws JSONException {
        JSONObject data;
        JSONObject js = new JSONObject(result);
        int code = js.optInt("code");
        if (code != 0) {
            mc.mCallback(0, type, 0, null);
            return;
        }
        // With no device, or any protocol other than dm_1.0.0, the fields are in data and the
        // update time comes from the reply's update_time.
        if (ApLogic.getIns().getDevice() == null || !"dm_1.0.0".equals(ApLogic.getIns().getDevice().getProtocol())) {
            data = js.optJSONObject("data");
            ApLogic.getIns().setStatusUpdateTime(js.optLong("update_time"));
        } else {
            // For dm_1.0.0 the fields are one level deeper, at data.data, and the update time
            // comes from the local clock in seconds, for example 5250 ms giving 5. A missing outer
            // data clears MainLogic's status, not ApLogic's, and returns without a callback.
            JSONObject data1 = js.optJSONObject("data");
            if (data1 == null) {
                MainLogic.getIns().setStatus(null);
                return;
            } else {
                data = data1.optJSONObject("data");
                ApLogic.getIns().setStatusUpdateTime(System.currentTimeMillis() / 1000);
            }
        }
        parseApStatus(data);
        mc.mCallback(0, type, 0, null);
    }

    /**
     * Reads the fields directly from data and takes the server's update_time. A nonzero code gives
     * no callback.
     */
    private static void parseApStatus3280(int type, String result, MCallback mc) throws JSONException {
        JSONObject js = new JSONObject(result);
        int code = js.optInt("code");
        if (code == 0) {
            JSONObject data = js.optJSONObject("data");
            ApLogic.getIns().setStatusUpdateTime(js.optLong("update_time"));
            parseApStatus(data);
            mc.mCallback(0, type, 0, null);
        }
    }

    /**
     * Status fields come from data.data. A missing data leaves ApLogic's status as it was, while a
     * data without an inner data clears the status through parseApStatus.
     */
    private static void parseApPower(int type, String result, MCallback mc) throws JSONException {
        JSONObject js = new JSONObject(result);
        int code = js.optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
            return;
        }
        JSONObject data = js.optJSONObject("data");
        if (data != null) {
            JSONObject data1 = data.optJSONObject("data");
            parseApStatus(data1);
        }
        mc.mCallback(0, type, 0, null);
    }

    /**
     * Works like parseApPower, and the payload is the reported power as an Integer, 0 when the
     * inner data or its power key is missing.
     */
    private static void parseApPowerX(int type, String result, MCallback mc) throws JSONException {
        JSONObject js = new JSONObject(result);
        int code = js.optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
            return;
        }
        JSONObject data = js.optJSONObject("data");
        int power = 0;
        if (data != null) {
            JSONObject data1 = data.optJSONObject("data");
            parseApStatus(data1);
            if (data1 != null) {
                power = data1.optInt("power");
            }
        }
        mc.mCallback(0, type, 0, Integer.valueOf(power));
    }

    /**
     * Unlike parseApPower, a missing data clears ApLogic's status instead of keeping it.
     */
    private static void parseApControl(int type, String result, MCallback mc) throws JSONException {
        JSONObject js = new JSONObject(result);
        int code = js.optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
            return;
        }
        JSONObject data = js.optJSONObject("data");
        if (data != null) {
            JSONObject data1 = data.optJSONObject("data");
            parseApStatus(data1);
        } else {
            ApLogic.getIns().setStatus(null);
        }
        mc.mCallback(0, type, 0, null);
    }

    /**
     * Overwrites every field of ApLogic's status object from data, creating the object first if
     * needed. Absent integers become 0 and absent strings become empty. A null data clears the
     * status, so an object just created here is discarded.
     */
    private static void parseApStatus(JSONObject data) {
        ApStatusInfo info = ApLogic.getIns().getStatus();
        if (info == null) {
            info = new ApStatusInfo();
            ApLogic.getIns().setStatus(info);
        }
        if (data == null) {
            ApLogic.getIns().setStatus(null);
            return;
        }
        info.setSn(data.optString("sn"));
        info.setPower(data.optInt("power"));
        info.setUv(data.optInt("uv"));
        info.setFlz(data.optInt("anion"));
        info.setSpeed(data.optInt("fanspeed"));
        info.setTemp(data.optInt("temp"));
        info.setTemp_out(data.optInt("temp_out"));
        info.setShiDu(data.optInt("humidity"));
        info.setHeating(data.optInt("heating"));
        info.setExt1(data.optInt("ext1"));
        // For the zeico_1.0.0 protocol, humidity is read from rh and replaces the value just taken
        // from humidity.
        if (ApLogic.getIns().getDevice() != null && "zeico_1.0.0".equals(ApLogic.getIns().getDevice().getProtocol())) {
            info.setShiDu(data.optInt("rh"));
        }
        info.setPm25(data.optInt("pm25"));
        info.setCo2(data.optInt("co2"));
        info.setTime(data.optInt("time"));
        info.setDeviceError(data.optInt("deviceException"));
        info.setUseError(data.optInt("useException"));
        info.setFirmwa(data.optString("firmware"));
        info.setZone(data.optInt("zone"));
        info.setXfSleep(data.optInt("sleep"));
        info.setXfMode(data.optInt("valv_mod"));
        info.setXfSpeedMode(data.optInt("fan_mod"));
    }

    /**
     * Same handling as parseApPower: fields come from data.data, and a missing data keeps the
     * previous status.
     */
    private static void parseXfControl(int type, String result, MCallback mc) throws JSONException {
        JSONObject js = new JSONObject(result);
        int code = js.optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
            return;
        }
        JSONObject data = js.optJSONObject("data");
        if (data != null) {
            JSONObject data1 = data.optJSONObject("data");
            parseApStatus(data1);
        }
        mc.mCallback(0, type, 0, null);
    }

    /**
     * The payload is msg_id as whatever JSON type it has, or null when it is absent.
     */
    private static void parseCommonSend(int type, String result, MCallback mc) throws JSONException {
        JSONObject json = new JSONObject(result);
        int code = json.optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
        } else {
            mc.mCallback(0, type, 0, json.opt("msg_id"));
        }
    }

    /**
     * Not reached through parse, so exceptions go to its caller. It needs a NextLogic instance and
     * a non-null comment list, which it locks. A fresh load clears the list before the code is
     * read; a load-more appends.
     */
    public static void parseComments(int type, String result, MCallback mc, boolean isLoadMore) throws JSONException {
        if (!NextLogic.isNull()) {
            synchronized (NextLogic.getIns().getComments()) {
                if (!isLoadMore) {
                    NextLogic.getIns().getComments().clear();
                }
                JSONObject js = new JSONObject(result);
                int code = js.optInt("code");
                if (code != 0) {
                    mc.mCallback(2, type, code, null);
                    return;
                }
                JSONArray data = js.optJSONArray("data");
                // A reply without data reports success with no payload, for both fresh loads and
                // load-more.
                if (data == null) {
                    mc.mCallback(0, type, 0, null);
                } else {
                    int len = data.length();
                    // A load-more that returns zero entries skips the loop and sends no_more as
                    // payload. In every other case the entries are added and no payload is sent.
                    if (!isLoadMore || len != 0) {
                        for (int i = 0; i < len; i++) {
                            JSONObject o = (JSONObject) data.get(i);
                            // Comments whose _id is already in the list are skipped, so
                            // overlapping pages add each comment once. A missing _id reads as an
                            // empty string, so after the first such entry, later ones are skipped
                            // too.
                            if (!findCommentById(o.optString("_id"))) {
                                CommentInfo info = new CommentInfo();
                                JSONObject msg = o.optJSONObject("msg");
                                if (msg != null) {
                                    info.setComment(msg.optString("comment"));
                                }
                                info.setId(o.optString("_id"));
                                info.setTime(o.optLong("timestamp"));
                                JSONObject sender = o.optJSONObject("sender");
                                if (sender != null) {
                                    info.setNickName(sender.optString("nickname"));
                                    info.setUserId(sender.optString("user_id"));
                                    info.setTel(sender.optString("telephone"));
                                    info.setHead_sign(sender.optString("head_sign"));
                                }
                                JSONObject at_user = o.optJSONObject("at_user");
                                if (at_user != null) {
                                    info.setAtNickName(at_user.optString("nickname"));
                                    info.setAtUserId(at_user.optString("user_id"));
                                    info.setAtTel(at_user.optString("telephone"));
                                }
                                if (StringUtil.isStringEmpty(info.getAtNickName())) {
                                    // The timestamp is in seconds and is multiplied by 1000 for
                                    // Timestamp, whose text starts with yyyy-mm-dd hh:mm:ss. The
                                    // first 16 characters keep the date and the minutes, in the
                                    // default time zone.
                                    info.setShowTime(String.valueOf(new Timestamp(info.getTime() * 1000)).substring(0, 16));
                                } else {
                                    // When an at-user nickname exists, the time is followed by
                                    // three spaces, the reply label from resources, one space and
                                    // that nickname.
                                    StringBuffer sb = new StringBuffer();
                                    sb.append(String.valueOf(new Timestamp(info.getTime() * 1000)).substring(0, 16));
                                    sb.append("   ");
                                    sb.append(AppApplication.getIns().getResources().getString(R.string.huifu));
                                    sb.append(" ");
                                    sb.append(info.getAtNickName());
                                    info.setShowTime(sb.toString());
                                }
                                NextLogic.getIns().getComments().add(info);
                            }
                        }
                        mc.mCallback(0, type, 0, null);
                        return;
                    }
                    mc.mCallback(0, type, 0, "no_more");
                }
            }
        }
    }

    /**
     * Scans the comment list linearly for an equal id, so checking a page of m comments against n
     * stored ones costs up to m times n comparisons. The caller holds the list's lock.
     */
    private static boolean findCommentById(String id) {
        int size = NextLogic.getIns().getComments().size();
        for (int i = 0; i < size; i++) {
            if (id.equals(NextLogic.getIns().getComments().get(i).getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores count as MainLogic's unread count, 0 when absent. A nonzero code gives no callback.
     */
    public static void parseCommentsUnreadCount(int type, String result, MCallback mc) throws JSONException {
        JSONObject js = new JSONObject(result);
        int code = js.optInt("code");
        if (code == 0) {
            MainLogic.getIns().setUnReadCount(js.optInt("count"));
            mc.mCallback(0, type, 0, null);
        }
    }

    /**
     * Fills NextLogic's second comment list and locks it as parseComments does. Unlike
     * parseComments, it has no duplicate check, reads the sender from sender_user, also stores
     * device and product ids, and never sends a no_more payload.
     */
    public static void parseCommentsUnread(int type, String result, MCallback mc, boolean isLoadMore) throws JSONException {
        if (!NextLogic.isNull()) {
            synchronized (NextLogic.getIns().getCommentsMe()) {
                if (!isLoadMore) {
                    NextLogic.getIns().getCommentsMe().clear();
                }
                JSONObject js = new JSONObject(result);
                int code = js.optInt("code");
                if (code != 0) {
                    mc.mCallback(2, type, code, null);
                    return;
                }
                JSONArray data = js.optJSONArray("data");
                // A missing data array is reported as status 2 with code 0, after a fresh load has
                // already cleared the list.
                if (data == null) {
                    mc.mCallback(2, type, code, null);
                    return;
                }
                int len = data.length();
                for (int i = 0; i < len; i++) {
                    JSONObject o = (JSONObject) data.get(i);
                    CommentInfo info = new CommentInfo();
                    JSONObject msg = o.optJSONObject("msg");
                    if (msg != null) {
                        info.setComment(msg.optString("comment"));
                    }
                    info.setId(o.optString("_id"));
                    info.setTime(o.optLong("timestamp"));
                    info.setDeviceId(o.optString("device_id"));
                    info.setProductId(o.optString("product_id"));
                    info.setShowTime(String.valueOf(new Timestamp(info.getTime() * 1000)).substring(0, 16));
                    JSONObject sender = o.optJSONObject("sender_user");
                    if (sender != null) {
                        info.setNickName(sender.optString("nickname"));
                        info.setUserId(sender.optString("user_id"));
                        info.setTel(sender.optString("telephone"));
                        info.setHead_sign(sender.optString("head_sign"));
                    }
                    NextLogic.getIns().getCommentsMe().add(info);
                }
                mc.mCallback(0, type, 0, null);
            }
        }
    }

    /**
     * The payload is the reply's key string, empty when absent.
     */
    private static void parseDeviceShare(int type, String result, MCallback mc) throws JSONException {
        JSONObject js = new JSONObject(result);
        int code = js.optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
        } else {
            mc.mCallback(0, type, 0, js.optString("key"));
        }
    }

    /**
     * Needs a NextLogic instance. The registered users replace NextLogic's list and are also saved
     * in ConfigApp as one string, together with the current time in milliseconds.
     */
    private static void parseSynPhoneUser(int type, String result, MCallback mc) throws Exception {
        if (!NextLogic.isNull()) {
            JSONObject js = new JSONObject(result);
            int code = js.optInt("code");
            if (code != 0) {
                mc.mCallback(2, type, code, null);
                return;
            }
            if (NextLogic.getIns().getUserReged() == null) {
                NextLogic.getIns().setUserReged(new ArrayList<>());
            } else {
                NextLogic.getIns().getUserReged().clear();
            }
            JSONArray arr = js.optJSONArray("registered_list");
            StringBuffer sb = new StringBuffer();
            if (arr != null && arr.length() != 0) {
                int len = arr.length();
                for (int i = 0; i < len; i++) {
                    JSONObject o = (JSONObject) arr.get(i);
                    User user = new User();
                    user.setUserId(o.optString("user_id"));
                    user.setTelePhone(o.optString("telephone"));
                    user.setNickName(o.optString("nickname"));
                    NextLogic.getIns().getUserReged().add(user);
                    // Each user is written as id,telephone,nickname, and users are joined by |
                    // with none after the last, so two users give u1,t1,n1|u2,t2,n2.
                    sb.append(user.getUserId());
                    sb.append(",");
                    sb.append(user.getTelePhone());
                    sb.append(",");
                    sb.append(user.getNickName());
                    if (i != len - 1) {
                        sb.append("|");
                    }
                }
            }
            // The string and the time are saved even when registered_list is empty or missing; in
            // that case the string is empty.
            ConfigApp.setTelePhoneSynResult(sb.toString());
            ConfigApp.setTelePhoneSynTime(System.currentTimeMillis());
            mc.mCallback(0, type, code, null);
        }
    }

    private static void parsePushRateGet(int type, String result, MCallback mc) throws JSONException {
        JSONObject json = new JSONObject(result);
        int code = json.optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
            return;
        }
        int index = json.optInt("index");
        mc.mCallback(0, type, 0, Integer.valueOf(index));
    }

    /**
     * Shared by the many types whose reply carries nothing but a code. A nonzero code gives status
     * 2 with the code; otherwise status 0 with no payload.
     */
    private static void parseCommonResult(int type, String result, MCallback mc) throws JSONException {
        int code = new JSONObject(result).optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
        } else {
            mc.mCallback(0, type, 0, null);
        }
    }

    /**
     * The payload is the string true when is_exist is true, and null otherwise, including when
     * is_exist is absent.
     */
    private static void parseCheckTelephone(int type, String result, MCallback mc) throws JSONException {
        String s = null;
        JSONObject js = new JSONObject(result);
        int code = js.optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
            return;
        }
        boolean isReg = js.optBoolean("is_exist", false);
        if (isReg) {
            s = "true";
        }
        mc.mCallback(0, type, 0, s);
    }

    /**
     * Only the code is read; no mode value from the reply is passed on.
     */
    private static void parseAirModeGet(int type, String result, MCallback mc) throws JSONException {
        int code = new JSONObject(result).optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
        } else {
            mc.mCallback(0, type, 0, null);
        }
    }

    /**
     * Passes on only the code, as parseCommonResult does.
     */
    private static void parseTouYingScanNotify(int type, String result, MCallback mc) throws JSONException {
        int code = new JSONObject(result).optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
        } else {
            mc.mCallback(0, type, 0, null);
        }
    }

    private static void parseTouYingMultiScanNotify(int type, String result, MCallback mc) throws JSONException {
        int code = new JSONObject(result).optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
        } else {
            mc.mCallback(0, type, 0, null);
        }
    }

    /**
     * Both lists are cleared before the code is read. Code 1101 is reported as success with both
     * lists empty. On code 0, data is read with getJSONObject, which throws when it is absent, so
     * that case ends in status 4.
     */
    private static void parseTouYingGetBindDevice(int type, String result, MCallback mc) throws JSONException {
        MainLogic.getIns().getTouYingDevices().clear();
        MainLogic.getIns().getScreenDevices().clear();
        JSONObject js = new JSONObject(result);
        int code = js.optInt("code");
        if (code == 1101) {
            mc.mCallback(0, type, 0, null);
        } else if (code != 0) {
            mc.mCallback(2, type, code, null);
        } else {
            JSONObject data = js.getJSONObject("data");
            if (data == null) {
                mc.mCallback(2, type, code, null);
                return;
            }
            JSONArray devs = data.optJSONArray("devs");
            JSONArray screens = data.optJSONArray("screens");
            int i = 0;
            // Entries of devs become non-school entries in the touying list. Only those with an
            // inside object are kept, and the outside fields are filled when present.
            if (devs != null) {
                int len = devs.length();
                for (int i2 = 0; i2 < len; i2++) {
                    JSONObject o = (JSONObject) devs.get(i2);
                    if (o.optJSONObject("inside") != null) {
                        TouYingInfo info = new TouYingInfo();
                        info.setSchoolScreen(false);
                        info.setScreenId(o.optString("screen_id"));
                        info.setDeviceIdIn(o.optJSONObject("inside").optString("device_id"));
                        info.setProductIdIn(o.optJSONObject("inside").optString("product_id"));
                        info.setNicknameIn(o.optJSONObject("inside").optString("nickname"));
                        if (o.optJSONObject("outside") != null) {
                            info.setDeviceIdOut(o.optJSONObject("outside").optString("device_id"));
                            info.setProductIdOut(o.optJSONObject("outside").optString("product_id"));
                            info.setNicknameOut(o.optJSONObject("outside").optString("nickname"));
                        }
                        MainLogic.getIns().getTouYingDevices().add(info);
                    }
                }
            }
            // Entries of screens need an inside array. They become school-screen entries in the
            // screen list: the screen name is also used as the inside nickname, and the count of
            // bound devices is the inside array's length.
            if (screens != null) {
                int len2 = screens.length();
                while (i < len2) {
                    JSONObject o2 = (JSONObject) screens.get(i);
                    if (o2.optJSONArray("inside") != null) {
                        TouYingInfo info2 = new TouYingInfo();
                        info2.setSchoolScreen(true);
                        info2.setScreenId(o2.optString("screen_id"));
                        info2.setScreenName(o2.optString("screen_name"));
                        info2.setScreenDesp(o2.optString("screen_desp"));
                        info2.setNicknameIn(o2.optString("screen_name"));
                        info2.setCountBindDevices(o2.optJSONArray("inside").length());
                        if (o2.optJSONObject("outside") != null) {
                            info2.setDeviceIdOut(o2.optJSONObject("outside").optString("device_id"));
                            info2.setProductIdOut(o2.optJSONObject("outside").optString("product_id"));
                            info2.setNicknameOut(o2.optJSONObject("outside").optString("nickname"));
                        }
                        MainLogic.getIns().getScreenDevices().add(info2);
                    }
                    i++;
                }
            }
            mc.mCallback(0, type, 0, null);
        }
    }

    /**
     * Both lists are cleared before the reply code is read, as for 1703; the entries go to the
     * touying list. Code 1101 is reported as success. The school screen count is the full array
     * length, including entries skipped for lacking an "inside" object.
     */
    private static void parseScreenGetBindDevice(int type, String result, MCallback mc) throws JSONException {
        MainLogic.getIns().getTouYingDevices().clear();
        MainLogic.getIns().getScreenDevices().clear();
        JSONObject js = new JSONObject(result);
        int code = js.optInt("code");
        if (code == 1101) {
            mc.mCallback(0, type, 0, null);
        } else if (code != 0) {
            mc.mCallback(2, type, code, null);
        } else {
            JSONArray data = js.optJSONArray("data");
            if (data == null) {
                mc.mCallback(2, type, code, null);
                return;
            }
            int len = data.length();
            MainLogic.getIns().setNumSchoolScreens(len);
            for (int i = 0; i < len; i++) {
                JSONObject o = (JSONObject) data.get(i);
                if (o.optJSONObject("inside") != null) {
                    TouYingInfo screen = new TouYingInfo();
                    screen.setScreenId(o.optString("screen_id"));
                    screen.setDeviceIdIn(o.optJSONObject("inside").optString("device_id"));
                    screen.setProductIdIn(o.optJSONObject("inside").optString("product_id"));
                    screen.setNicknameIn(o.optJSONObject("inside").optString("nickname"));
                    if (o.optJSONObject("outside") != null) {
                        screen.setDeviceIdOut(o.optJSONObject("outside").optString("device_id"));
                        screen.setProductIdOut(o.optJSONObject("outside").optString("product_id"));
                        screen.setNicknameOut(o.optJSONObject("outside").optString("nickname"));
                    }
                    MainLogic.getIns().getTouYingDevices().add(screen);
                }
            }
            mc.mCallback(0, type, 0, null);
        }
    }

    /**
     * Passes on only the code; neither device list is changed here.
     */
    private static void parseTouYingBindDevice(int type, String result, MCallback mc) throws JSONException {
        int code = new JSONObject(result).optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
        } else {
            mc.mCallback(0, type, 0, null);
        }
    }

    private static void parseTouYingUnbindDevice(int type, String result, MCallback mc) throws JSONException {
        int code = new JSONObject(result).optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
        } else {
            mc.mCallback(0, type, 0, null);
        }
    }

    /**
     * The mode sits inside a second envelope with its own code. A nonzero outer code gives status
     * 2 with that code. A missing inner object at either level gives status 0 with no payload.
     */
    private static void parseV2ModeGet(int type, String result, MCallback mc) throws JSONException {
        JSONObject js = new JSONObject(result);
        int code = js.optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
            return;
        }
        JSONObject data = js.optJSONObject("data");
        if (data == null) {
            mc.mCallback(0, type, 0, null);
            return;
        }
        int code2 = data.optInt("code");
        // When the inner code is nonzero, the callback carries the outer code, which is 0 at this
        // point, not the inner one.
        if (code2 != 0) {
            mc.mCallback(2, type, code, null);
            return;
        }
        JSONObject data2 = data.optJSONObject("data");
        if (data2 == null) {
            mc.mCallback(0, type, 0, null);
        } else {
            // For {code:0, data:{code:0, data:{mode:2}}} the payload is Integer 2; a missing mode
            // gives 0.
            mc.mCallback(0, type, 0, Integer.valueOf(data2.optInt("mode")));
        }
    }

    /**
     * Uses the same two-level check as parseV2ModeGet but sends no payload. An inner failure also
     * reports the outer code, which is 0.
     */
    private static void parseV2ModeSet(int type, String result, MCallback mc) throws JSONException {
        JSONObject js = new JSONObject(result);
        int code = js.optInt("code");
        if (code != 0) {
            mc.mCallback(2, type, code, null);
            return;
        }
        JSONObject data = js.optJSONObject("data");
        if (data == null) {
            mc.mCallback(0, type, 0, null);
            return;
        }
        int code2 = data.optInt("code");
        if (code2 != 0) {
            mc.mCallback(2, type, code, null);
        } else {
            mc.mCallback(0, type, 0, null);
        }
    }
}
