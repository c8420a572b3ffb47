package com.mx.elvovel.network;

import com.mx.elvovel.bean.ApStatusInfo;
import com.mx.elvovel.bean.DeviceInfo;
import com.mx.elvovel.bean.User;
import com.mx.elvovel.listener.MCallback;
import com.mx.elvovel.logic.ApLogic;
import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.ConnectManager;
import com.mx.elvovel.logic.MainLogic;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @category 网络请求接口
 * One static method per server request; the reply goes through MRequest and MParse to mc under
 * the request type named in each call. Paths are relative to URL, and a device path is
 * "product/{pid}/device/{did}". Requests on the main-screen checker (MainLogic) or on the open
 * purifier/new-air device (ApLogic) send nothing while that device is null.
 */
public class MRequestUtil {
    private static final String URL = "http://api.server.example:8081/APIServer/v1/";

    /* ---------------- user ---------------- */

    public static void reqNickName(String json, MCallback mc) {
        putJson(user(), "", json, 1005, mc);
    }

    public static void reqSign(String json, MCallback mc) {
        putJson(user(), "", json, 1006, mc);
    }

    public static void reqSmsCode(MCallback mc, String telephone, String countryCode) {
        post("user/smscode/" + telephone, "?country_code=" + countryCode, 1008, mc);
    }

    public static void reqSmsCodeOk(MCallback mc, String code, String key) {
        get("user/smscode/" + key + "/" + code, "", 1009, mc);
    }

    public static void reqDeviceList(MCallback mc) {
        get(user(), "/devices", 1020, mc);
    }

    public static void reqDevicesByType(String productType, boolean bound, MCallback mc) {
        get(user(), "/devices?product_type=" + productType + "&bound=" + bound, 1036, mc);
    }

    public static void reqSynContacts(List<User> phoneUsers, MCallback mc) {
        JSONArray tels = new JSONArray();
        if (phoneUsers != null) {
            for (User u : phoneUsers) {
                tels.put(u.getTelePhone());
            }
        }
        postJson(user(), "/contacts", json("telephones", tels), 1056, mc);
    }

    public static void reqCommentsUnread(MCallback mc, boolean isLoadMore, int pageSize) {
        get(user(), "/comments/unread?page_size=" + pageSize, 1153, mc, isLoadMore);
    }

    public static void reqCommentsUnreadCount(MCallback mc) {
        get(user(), "/comments/unread/count", 1154, mc);
    }

    /* ---------------- network setup and binding ---------------- */

    public static void reqGetDeviceIdBySn(MCallback mc, String sn) {
        get("device/sn/" + sn, "", 1021, mc);
    }

    public static void reqSynDevice(MCallback mc, String sn) {
        post(user(), "/device/sn/" + sn, 1022, mc);
    }

    public static void reqDeviceConnect(MCallback mc) {
        ConnectManager c = ConnectManager.getIns();
        postJson(dev(c.getProductId(), c.getDeviceId()), "/connect", json("sn", c.getSn(), "ssid", c.getSsid()), 1023, mc);
    }

    public static void reqMarkCreate(MCallback mc, String json) {
        postJson("mark", "", json, 1028, mc);
    }

    public static void reqMarkQuery(MCallback mc, String mark) {
        get("mark/" + mark, "", 1029, mc);
    }

    public static void reqOneStep(String mark, MCallback mc, String productId, String deviceId) {
        postJson(dev(productId, deviceId), "/onestep", json("mark", mark), 1035, mc);
    }

    public static void reqDevicesBind(MCallback mc) {
        get(m(), "/bind", 1037, mc);
    }

    /** Binds dev to the checker given by the master ids. */
    public static void reqBind(DeviceInfo dev, MCallback mc, String masterDeviceId, String masterProductId) {
        postJson(dev(masterProductId, masterDeviceId), "/bind", bindJson(dev), 1038, mc);
    }

    /** Binds dev to the main-screen checker. */
    public static void reqBind(DeviceInfo dev, MCallback mc) {
        postJson(m(), "/bind", bindJson(dev), 1038, mc);
    }

    public static void reqUnBind(DeviceInfo boundDev, MCallback mc) {
        delete(boundDev == null ? null : m(), "/bind/" + dev(boundDev), 1039, mc);
    }

    /* ---------------- devices ---------------- */

    public static void reqDeviceNickName(String productId, String deviceId, String nickname, MCallback mc) {
        putJson(dev(productId, deviceId), "/nickname", json("nickname", nickname), 1025, mc);
    }

    public static void reqDeviceShareAdd(String key, MCallback mc) {
        post("share/" + key, "", 1026, mc);
    }

    public static void reqDeviceShare(MCallback mc, String role, String productId, String deviceId) {
        post(dev(productId, deviceId), "/share?role=" + role, 1027, mc);
    }

    public static void reqDeviceStatus(MCallback mc) {
        get(m(), "/status", 1030, mc);
    }

    public static void reqDeviceStatusByHand(MCallback mc) {
        get(m(), "/status?by_hand=1", 1033, mc);
    }

    public static void reqVoice(MCallback mc) {
        post(m(), "/voice", 1031, mc);
    }

    public static void reqGuestCancel(String productId, String deviceId, MCallback mc) {
        delete(auth(dev(productId, deviceId)), "/guest", 1032, mc);
    }

    public static void reqGuestCancel(MCallback mc) {
        delete(auth(m()), "/guest", 1032, mc);
    }

    public static void reqV2ModeGet(MCallback mc) {
        get(m(), "/mode", 1040, mc);
    }

    public static void reqV2ModeSet(MCallback mc, int mode) {
        putJson(m(), "/mode", json("mode", mode), 1041, mc);
    }

    public static void reqTransAdminUser(String userId, MCallback mc) {
        put(auth(m()), "/master/" + userId, 1052, mc);
    }

    public static void reqFamilyAdd(String telephone, String role, MCallback mc) {
        post(auth(m()), "/user/" + telephone + "?role=" + role, 1053, mc);
    }

    public static void reqAccessSet(String access, MCallback mc) {
        put(auth(m()), "/access/" + access, 1054, mc);
    }

    public static void reqPowerDelete(String userId, MCallback mc) {
        delete(auth(m()), "/user/" + userId, 1057, mc);
    }

    public static void reqPowerDelete(String userId, String deviceId, String productId, MCallback mc) {
        delete(auth(dev(productId, deviceId)), "/user/" + userId, 1057, mc);
    }

    public static void reqVolumeGet(MCallback mc) {
        get(m(), "/volume", 1060, mc);
    }

    public static void reqVolumeUpdate(int volume, boolean silence, int start, int end, MCallback mc) {
        putJson(m(), "/volume", json("volume", volume, "silence", silence ? 1 : 0, "silence_start", start, "silence_end", end), 1061, mc);
    }

    public static void reqVolumeListen(int volume, MCallback mc) {
        postJson(m(), "/volume/listen", json("volume", volume), 1062, mc);
    }

    public static void reqUpdateAlarm(String json, MCallback mc) {
        putJson(m(), "/alarm", json, 1066, mc);
    }

    public static void reqAlarmList(MCallback mc) {
        get(m(), "/alarm", 1067, mc);
    }

    public static void reqToCheck(MCallback mc, String deviceId, String productId) {
        post(dev(productId, deviceId), "/check", 1070, mc);
    }

    public static void reqCheckResult(MCallback mc, String productId, String deviceId) {
        get(dev(productId, deviceId), "/check", 1071, mc);
    }

    public static void reqGetChecks(int page, int pageSize, boolean isLoadMore, MCallback mc) {
        get(m(), "/checks?page=" + page + "&page_size=" + pageSize, 1072, mc, isLoadMore);
    }

    /** One day of the type's history from dayStartMillis, in seconds on the wire. */
    public static void readHistorys(MCallback mc, String type, long dayStartMillis) {
        long start = dayStartMillis / 1000;
        get(m(), "/history?type=" + type + "&start=" + start + "&end=" + (start + 86400), 1073, mc);
    }

    /* ---------------- scenarios ---------------- */

    public static void reqSences(MCallback mc) {
        get("scenarios", "", 1100, mc);
    }

    public static void reqSenceBang(MCallback mc, String scenarioId, boolean autoEco) {
        putJson(m(), "/scenario", json("scenario_id", scenarioId, "isAutoEco", autoEco), 1101, mc);
    }

    public static void reqSenceUnBang(MCallback mc) {
        delete(m(), "/scenario", 1102, mc);
    }

    /* ---------------- comments ---------------- */

    public static void reqComments(MCallback mc, boolean isLoadMore, int page, int pageSize, String productId, String deviceId) {
        get(dev(productId, deviceId), "/comments?page=" + page + "&page_size=" + pageSize, 1150, mc, isLoadMore);
    }

    public static void reqCommentSend(MCallback mc, String text, String productId, String deviceId) {
        postJson(dev(productId, deviceId), "/comments", json("comment", text), 1151, mc);
    }

    public static void reqCommentReply(MCallback mc, String text, String atUserId, String productId, String deviceId) {
        postJson(dev(productId, deviceId), "/comments", json("comment", text, "at_user_id", atUserId), 1152, mc);
    }

    /* ---------------- purifier / new-air control (device of ApLogic) ---------------- */

    /** Protocol "dm_1.0.0" devices are asked by POST, all others by GET. */
    public static void reqApStatus(MCallback mc) {
        DeviceInfo d = ApLogic.getIns().getDevice();
        if (d != null && "dm_1.0.0".equals(d.getProtocol())) {
            postJson(a(), "/ap/status", "{}", 1500, mc);
        } else {
            get(a(), "/ap/status", 1500, mc);
        }
    }

    public static void reqApStatus3280(MCallback mc) {
        get(a(), "/ap/status3280", 1503, mc);
    }

    /** The int argument is not sent; power toggles from the current status. */
    public static void reqApPower(int unused, MCallback mc) {
        control(1501, mc, "power", flip(status().getPower()));
    }

    public static void reqApUv(int unused, MCallback mc) {
        control(1502, mc, "uv", flip(status().getUv()));
    }

    public static void reqApFlz(int unused, MCallback mc) {
        control(1502, mc, "anion", flip(status().getFlz()));
    }

    public static void reqApFengSu(int fanSpeed, MCallback mc) {
        control(1502, mc, "fanspeed", fanSpeed);
    }

    public static void reqApPowerX(DeviceInfo dev, int power, MCallback mc) {
        postJson(dev(dev), "/ap/control", json("power", power), 1510, mc);
    }

    public static void reqXfHeat(int heatLevel, MCallback mc) {
        control(1601, mc, "ext1", heatLevel);
    }

    public static void reqXfMode(int valveMode, MCallback mc) {
        control(1601, mc, "valv_mod", valveMode);
    }

    public static void reqXfFengSu(int speed, MCallback mc) {
        control(1601, mc, "fanspeed", speed, "fan_mod", ApStatusInfo.XF_SPEED_HAND);
    }

    /** Switches the fan to automatic; the speed argument is not sent. */
    public static void reqXfFengAuto(int speed, MCallback mc) {
        control(1601, mc, "fan_mod", ApStatusInfo.XF_SPEED_AUTO);
    }

    public static void reqXfSleep(MCallback mc) {
        control(1601, mc, "sleep", flip(status().getXfSleep()));
    }

    public static void reqControlTimers(MCallback mc) {
        get(a(), "/ap/timer", 1042, mc);
    }

    public static void reqUpdateControlTimers(MCallback mc, JSONObject cmd) {
        postJson(a(), "/ap/timer", cmd.toString(), 1043, mc);
    }

    /* ---------------- projection screens ---------------- */

    public static void reqTouYingScanNotify(MCallback mc, String screenCode) {
        post("screen/" + screenCode, "/scan", 1700, mc);
    }

    public static void reqTouYingMultiScanNotify(MCallback mc, String screenCode) {
        post("screen/" + screenCode, "/scan?multi=1", 1705, mc);
    }

    /** 1701 goes by GET (MRequest.doGet keeps it silent), so the json rides in the query. */
    public static void reqTouYingBindDevice(MCallback mc, String screenId, String json) {
        try {
            get("screen/" + screenId, "/bind?data=" + URLEncoder.encode(json, "UTF-8"), 1701, mc);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public static void reqTouYingUnbindDevice(MCallback mc, String screenIds) {
        delete("screen/" + screenIds, "/bind", 1702, mc);
    }

    public static void reqTouYingGetBindDevice(MCallback mc) {
        get(user(), "/screens", 1703, mc);
    }

    /* ---------------- helpers ---------------- */

    private static String user() {
        return "user/" + ConfigApp.getUid();
    }

    private static String dev(String productId, String deviceId) {
        return "product/" + productId + "/device/" + deviceId;
    }

    private static String dev(DeviceInfo d) {
        return d == null ? null : dev(d.getProductId(), d.getDeviceId());
    }

    /** Path of the main-screen checker, or null. */
    private static String m() {
        return dev(MainLogic.getIns().getDeviceInfo());
    }

    /** Path of the device open on the control screen, or null. */
    private static String a() {
        return dev(ApLogic.getIns().getDevice());
    }

    private static String auth(String devPath) {
        return devPath == null ? null : "auth/" + devPath;
    }

    /** Before the first status reply every value counts as 0, so a toggle switches on. */
    private static ApStatusInfo status() {
        ApStatusInfo s = ApLogic.getIns().getStatus();
        return s == null ? new ApStatusInfo() : s;
    }

    private static int flip(int v) {
        return v == 1 ? 0 : 1;
    }

    private static String bindJson(DeviceInfo dev) {
        return json("product_id", dev.getProductId(), "device_id", dev.getDeviceId());
    }

    private static void control(int reqType, MCallback mc, Object... kv) {
        postJson(a(), "/ap/control", json(kv), reqType, mc);
    }

    /** Builds a JSON object from alternating key and value arguments. */
    private static String json(Object... kv) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < kv.length; i += 2) {
                o.put((String) kv[i], kv[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return o.toString();
    }

    /* Each sends URL + base + sub, or nothing when base is null (device not known). */

    private static void get(String base, String sub, int reqType, MCallback mc) {
        get(base, sub, reqType, mc, false);
    }

    private static void get(String base, String sub, int reqType, MCallback mc, boolean isLoadMore) {
        if (base != null) MRequest.getInstance().doGet(URL + base + sub, reqType, mc, ConfigApp.getAppKey(), isLoadMore);
    }

    private static void post(String base, String sub, int reqType, MCallback mc) {
        if (base != null) MRequest.getInstance().doPost(URL + base + sub, reqType, ConfigApp.getAppKey(), mc);
    }

    private static void put(String base, String sub, int reqType, MCallback mc) {
        if (base != null) MRequest.getInstance().doPut(URL + base + sub, ConfigApp.getAppKey(), reqType, mc);
    }

    private static void delete(String base, String sub, int reqType, MCallback mc) {
        if (base != null) MRequest.getInstance().doDelete(URL + base + sub, reqType, mc, ConfigApp.getAppKey());
    }

    private static void postJson(String base, String sub, String json, int reqType, MCallback mc) {
        if (base != null) MRequest.getInstance().doPostJson(URL + base + sub, json, reqType, mc, ConfigApp.getAppKey());
    }

    private static void putJson(String base, String sub, String json, int reqType, MCallback mc) {
        if (base != null) MRequest.getInstance().doPutJson(URL + base + sub, json, reqType, mc, ConfigApp.getAppKey());
    }
}
