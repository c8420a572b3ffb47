/*
 * Stand-in for the vendor's REST backend ("http://<host>:8081/APIServer/v1/..."), the cloud service
 * that commands the devices. It is not that server: a small in-memory HTTP server (JDK
 * com.sun.net.httpserver on 127.0.0.1:8081) that lets the app's code run. It starts from
 * stubs/backend-data.json, keeps what the app tells it, answers HTTP 200 with the reply shapes the
 * app's MParse reads (errors go in "code"), and sends no SMS: the code it would send is written to
 * System.out and kept for lastSmsCode. Paths and bodies are those that MRequestUtil sends.
 * When a request changes who has a device, or a device's members, it pushes through the push
 * stand-in (PushManager.pushToAlias, alias = user id) to each other user whose view changed.
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.igexin.sdk.PushManager;

import standin.device.DeviceServer;

/**
 * Each request becomes a Req, and the first Route whose verbs and path pattern fit it picks the
 * handler. The handler runs under the lock on BackendServer.class against the single in-memory
 * JSONObject tree st, and either returns the reply or throws Fail with its code. serve takes a
 * copy of every device's members before the handler runs and compares it with the members
 * afterwards, and that comparison is what drives the pushes. Reads that go through obj and arr
 * also add empty entries to the tree.
 */
public final class BackendServer {
    public static final int PORT = 8081;
    private static final String DATA_FILE = "stubs/backend-data.json";
    private static final String PREFIX = "/APIServer/v1/";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    // Reply codes. The app names 108, 307, 315 and 316 (BaseActivity, CaptureActivity, LoginActivity);
    // the other numbers are this stand-in's choice among the codes the app knows.
    static final int BAD_REQUEST = 5, NO_USER = 104, BAD_PASSWORD = 105, BAD_SMS_CODE = 107, TEL_TAKEN = 108,
            NOT_LOGGED_IN = 109, NO_DEVICE = 110, ALREADY_ADMIN = 307, SHARE_EXPIRED = 315, NO_ACCESS = 316,
            NO_DATA = 1101;

    private static final String[] METRICS = {"pm25", "co2", "rh", "temp"};
    private static final String[] READINGS = {"pm25", "co2", "pm1", "pm10", "temp", "rh"};
    private static final List<String> CONTROLS = Arrays.asList("power", "uv", "anion", "fanspeed", "ext1", "valv_mod", "fan_mod", "sleep");
    private static final List<String> TIME_KEYS = Arrays.asList("at", "time", "timestamp", "update_time");
    private static final String[] PUBLIC = {"device_id", "product_id", "nickname", "product_model", "product_name",
            "product_type", "factory_name", "sn", "mac", "device_key", "ds_ip", "product_secret", "is_online",
            "product_name_cn", "ssid", "access", "protocol", "source", "mcu_version", "location"};

    private static BackendServer running;
    private static JSONObject st;
    private static final Map<String, byte[]> heads = new HashMap<String, byte[]>();
    private static final Random rnd = new Random();
    private static final List<Route> ROUTES = new ArrayList<Route>();

    private BackendServer() throws IOException {
        System.setProperty("sun.net.httpserver.nodelay", "true"); // else each small reply waits ~40 ms for an ACK
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
        http.createContext("/", BackendServer::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    // ---------------------------------------------------------------- static API (tests, device stand-in)

    /** Starts the server once (127.0.0.1:8081) with fresh state from the data file; later calls return it. */
    public static synchronized BackendServer start() {
        if (running == null) {
            load();
            try {
                running = new BackendServer();
            } catch (IOException e) {
                throw new IllegalStateException("backend stand-in cannot listen on 127.0.0.1:" + PORT, e);
            }
            log("listening on 127.0.0.1:" + PORT);
        }
        return running;
    }

    /** Reloads the data file, dropping everything the app has told the server since. */
    public static synchronized void reset() {
        load();
    }

    /** The last SMS code "sent" to this phone, or null. */
    public static synchronized String lastSmsCode(String phone) {
        JSONArray sms = st == null ? null : st.optJSONArray("sms");
        for (int i = sms == null ? -1 : sms.length() - 1; i >= 0; i--) {
            if (sms.optJSONObject(i).optString("telephone").equals(phone)) {
                return sms.optJSONObject(i).optString("code");
            }
        }
        return null;
    }

    /**
     * A device reports to the cloud after network setup: the device with this serial (created from the
     * product template if new; type from productType, else the mark, else the serial's type letters)
     * goes online. With a mark from reqMarkCreate, the mark becomes active with this device and the
     * mark's user becomes master of an unowned device. ssid may be null. Returns {product_id, device_id}.
     */
    public static synchronized String[] deviceOnline(String sn, String productType, String ssid, String mark) {
        if (st == null) {
            load();
        }
        try {
            JSONObject m = mark == null ? null : obj(st, "marks").optJSONObject(mark);
            JSONObject d = find("devices", "sn", sn);
            if (d == null) {
                String type = productType != null ? productType
                        : m != null && m.has("product_type") ? m.optString("product_type") : typeOfSn(sn);
                JSONObject template = obj(st, "products").optJSONObject(type);
                if (template == null) {
                    throw new IllegalArgumentException("no product type " + type);
                }
                d = new JSONObject().put("device_id", next("d")).put("sn", sn).put("product_type", type).put("nickname", "");
                merge(d, template);
                arr(st, "devices").put(d);
            }
            d.put("is_online", true).put("update_time", now());
            if (ssid != null) {
                d.put("ssid", ssid);
            }
            if (m != null) {
                activate(d, m);
            }
            log("device " + sn + " online as " + d.optString("product_id") + "/" + d.optString("device_id")
                    + (m != null ? " for mark " + mark : ""));
            return new String[] {d.optString("product_id"), d.optString("device_id")};
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The live state (users, devices, marks, screens, ...). Read it while holding BackendServer.class. */
    public static synchronized JSONObject state() {
        return st;
    }

    // ---------------------------------------------------------------- routes: one handler per endpoint

    static {
        // account
        on("GET", "user/account", BackendServer::login);                           // 1000
        on("POST", "user/account", BackendServer::register);                       // 1001
        on("POST", "user/account/pwd", BackendServer::changePassword);             // 1004
        on("POST", "user/account/exist/{tel}", BackendServer::telephoneExists);    // 1014
        on("POST", "user/smscode/{tel}", BackendServer::smsSend);                  // 1008
        on("GET", "user/smscode/{key}/{code}", BackendServer::smsCheck);           // 1009
        on("PUT", "user/{key}/{code}/{tel}/{pwd}", BackendServer::resetPassword);  // 1010
        on("PUT", "user/{uid}", BackendServer::updateUser);                        // 1005, 1006
        on("POST", "user/{uid}/head", BackendServer::headUpload);                  // 1002
        on("GET", "user/{uid}/head", BackendServer::headDownload);                 // 1003, comment avatars
        on("POST", "user/{uid}/contacts", BackendServer::contacts);                // 1056
        on("POST", "messages/app/{ver}/{tel}", BackendServer::phoneInfo);          // 1007
        // device list and network setup
        on("GET", "user/{uid}/devices", BackendServer::deviceList);                // 1020, 1036
        on("POST", "user/{uid}/device/sn/{sn}", BackendServer::claimBySn);         // 1022
        on("GET", "device/sn/{sn}", BackendServer::deviceBySn);                    // 1021
        on("POST", "D/connect", BackendServer::deviceConnect);                     // 1023
        on("POST", "mark", BackendServer::markCreate);                             // 1028
        on("GET", "mark/{mark}", BackendServer::markQuery);                        // 1029
        on("POST", "D/onestep", BackendServer::oneStep);                           // 1035
        on("PUT", "D/nickname", BackendServer::nickname);                          // 1025
        // sharing and family members
        on("POST", "D/share", BackendServer::share);                               // 1027
        on("POST", "share/{key}", BackendServer::shareAdd);                        // 1026
        on("DELETE", "auth/product/{p}/device/{d}", BackendServer::deleteDevice);  // 1024
        on("DELETE", "auth/D/guest", BackendServer::guestCancel);                  // 1032
        on("PUT", "auth/D/master/{uid}", BackendServer::transferMaster);           // 1052
        on("POST", "auth/D/user/{tel}", BackendServer::familyAdd);                 // 1053
        on("PUT", "auth/D/access/{access}", BackendServer::accessSet);             // 1054
        on("DELETE", "auth/D/user/{uid}", BackendServer::memberDelete);            // 1057
        // air checker
        on("GET", "D/status", BackendServer::status);                              // 1030, 1033
        on("POST", "D/voice", BackendServer::voice);                               // 1031
        on("POST", "D/check", BackendServer::checkStart);                          // 1070
        on("GET", "D/check", BackendServer::checkResult);                          // 1071
        on("GET", "D/checks", BackendServer::checks);                              // 1072
        on("GET", "D/history", BackendServer::history);                            // 1073
        on("GET", "D/volume", BackendServer::volumeGet);                           // 1060
        on("PUT", "D/volume", BackendServer::volumeSet);                           // 1061
        on("POST", "D/volume/listen", BackendServer::volumeListen);                // 1062
        on("GET", "D/alarm", BackendServer::alarmGet);                             // 1067
        on("PUT", "D/alarm", BackendServer::alarmSet);                             // 1066
        on("GET", "D/mode", BackendServer::modeGet);                               // 1040
        on("PUT", "D/mode", BackendServer::modeSet);                               // 1041
        on("GET", "D/bind", BackendServer::bound);                                 // 1037
        on("POST", "D/bind", BackendServer::bind);                                 // 1038
        on("DELETE", "D/bind/product/{p2}/device/{d2}", BackendServer::unbind);    // 1039
        on("GET", "scenarios", BackendServer::scenarios);                          // 1100
        on("PUT", "D/scenario", BackendServer::scenarioSet);                       // 1101
        on("DELETE", "D/scenario", BackendServer::scenarioOff);                    // 1102
        on("GET", "D/comments", BackendServer::comments);                          // 1150
        on("POST", "D/comments", BackendServer::commentAdd);                       // 1151, 1152
        on("GET", "user/{uid}/comments/unread", BackendServer::unread);            // 1153
        on("GET", "user/{uid}/comments/unread/count", BackendServer::unreadCount); // 1154
        // purifier / fresh-air unit
        on("GET POST", "D/ap/status", BackendServer::apStatus);                    // 1500
        on("GET", "D/ap/status3280", BackendServer::apStatus3280);                 // 1503
        on("POST", "D/ap/control", BackendServer::apControl);                      // 1501, 1502, 1510, 1601
        on("GET", "D/ap/timer", BackendServer::timerGet);                          // 1042
        on("POST", "D/ap/timer", BackendServer::timerSet);                         // 1043
        // projection screens
        on("POST", "screen/{code}/scan", BackendServer::screenScan);               // 1700, 1705
        on("GET POST", "screen/{id}/bind", BackendServer::screenBind);             // 1701
        on("DELETE", "screen/{id}/bind", BackendServer::screenUnbind);             // 1702
        on("GET", "user/{uid}/screens", BackendServer::screens);                   // 1703
    }

    // ---------------------------------------------------------------- account

    private static JSONObject login(Req r) throws JSONException {
        JSONObject u = userByTel(r.q("telephone", ""));
        if (u == null) {
            throw new Fail(NO_USER);
        }
        if (!u.optString("password_md5").equalsIgnoreCase(r.q("password_md5", ""))) {
            throw new Fail(BAD_PASSWORD);
        }
        return ok().put("user_id", uid(u)).put("app_key", u.optString("app_key"))
                .put("nickname", u.optString("nickname")).put("sign", u.optString("sign"));
    }

    private static JSONObject register(Req r) throws JSONException {
        JSONObject j = r.json();
        String tel = j.optString("telephone"), pwd = j.optString("password_md5");
        if (tel.isEmpty() || pwd.isEmpty()) {
            throw new Fail(BAD_REQUEST);
        }
        if (userByTel(tel) != null) {
            throw new Fail(TEL_TAKEN);
        }
        String key = "ak-" + Long.toHexString(rnd.nextLong());
        JSONObject u = new JSONObject().put("user_id", next("u")).put("telephone", tel).put("password_md5", pwd)
                .put("nickname", j.optString("nickname")).put("sign", "").put("app_key", key).put("head_sign", "");
        arr(st, "users").put(u);
        return ok().put("user_id", uid(u)).put("app_key", key).put("nickname", u.optString("nickname"));
    }

    private static JSONObject changePassword(Req r) throws JSONException {
        JSONObject j = r.json(), u = userByTel(j.optString("telephone"));
        if (u == null) {
            throw new Fail(NO_USER);
        }
        if (!u.optString("password_md5").equalsIgnoreCase(j.optString("old_password_md5"))) {
            throw new Fail(BAD_PASSWORD);
        }
        u.put("password_md5", j.optString("password_md5"));
        return ok();
    }

    private static JSONObject telephoneExists(Req r) throws JSONException {
        return ok().put("is_exist", userByTel(r.v("tel")) != null);
    }

    private static JSONObject smsSend(Req r) throws JSONException {
        // The code is six digits padded with zeros, so a draw of 4217 gives "004217". It is only
        // logged and kept in the state, never delivered.
        String code = String.format(Locale.ROOT, "%06d", rnd.nextInt(1000000)), key = next("k");
        arr(st, "sms").put(new JSONObject().put("key", key).put("telephone", r.v("tel")).put("code", code));
        log("SMS to +" + r.q("country_code", "86") + " " + r.v("tel") + ": verification code " + code + " (not sent)");
        return ok().put("key", key);
    }

    private static JSONObject sms(String key, String code) {
        JSONObject s = find(st.optJSONArray("sms"), "key", key);
        if (s == null || !s.optString("code").equals(code)) {
            throw new Fail(BAD_SMS_CODE);
        }
        return s;
    }

    private static JSONObject smsCheck(Req r) throws JSONException {
        sms(r.v("key"), r.v("code"));
        return ok();
    }

    private static JSONObject resetPassword(Req r) throws JSONException {
        if (!sms(r.v("key"), r.v("code")).optString("telephone").equals(r.v("tel"))) {
            throw new Fail(BAD_SMS_CODE);
        }
        JSONObject u = userByTel(r.v("tel"));
        if (u == null) {
            throw new Fail(NO_USER);
        }
        u.put("password_md5", r.v("pwd"));
        return ok();
    }

    private static JSONObject updateUser(Req r) throws JSONException {
        JSONObject u = pathUser(r), j = r.json();
        for (String k : new String[] {"nickname", "sign"}) {
            if (j.has(k)) {
                u.put(k, j.optString(k));
            }
        }
        return ok();
    }

    private static JSONObject headUpload(Req r) throws JSONException {
        JSONObject u = pathUser(r);
        byte[] file = filePart(r.body, r.contentType);
        if (file == null || file.length == 0) {
            throw new Fail(BAD_REQUEST);
        }
        heads.put(uid(u), file);
        u.put("head_sign", next("h"));
        return ok();
    }

    private static JSONObject headDownload(Req r) throws IOException {
        JSONObject u = userById(r.v("uid"));
        if (u == null) {
            r.status = 404;
            return null;
        }
        // A user with no upload gets a generated solid PNG. Uploads are held only in memory, and
        // load() clears them.
        r.image = heads.containsKey(uid(u)) ? heads.get(uid(u)) : png(uid(u));
        return null;
    }

    private static JSONObject contacts(Req r) throws JSONException {
        JSONObject me = pathUser(r);
        JSONArray tels = r.json().optJSONArray("telephones"), out = new JSONArray(), users = arr(st, "users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u != me && tels != null && contains(tels, u.optString("telephone"))) {
                out.put(new JSONObject().put("user_id", uid(u)).put("telephone", u.optString("telephone"))
                        .put("nickname", u.optString("nickname")));
            }
        }
        return ok().put("registered_list", out);
    }

    private static JSONObject phoneInfo(Req r) throws JSONException {
        obj(st, "phone_info").put(r.v("tel"), r.json().put("app_version", r.v("ver")));
        return ok();
    }

    // ---------------------------------------------------------------- device list and network setup

    /** 1020; with ?product_type= it is 1036, and ?bound=true/false keeps only devices (not) bound to a checker. */
    private static JSONObject deviceList(Req r) throws JSONException {
        String uid = uid(pathUser(r)), type = r.q("product_type", null), bound = r.q("bound", null);
        JSONObject out = new JSONObject();
        JSONArray devices = arr(st, "devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            String t = d.optString("product_type");
            if (role(d, uid) == null || (type != null && !type.equals(t))
                    || (bound != null && Boolean.parseBoolean(bound) != (boundTo(d) != null))) {
                continue;
            }
            arr(out, t).put(entry(d, uid));
        }
        return ok().put("devices", out);
    }

    private static JSONObject claimBySn(Req r) throws JSONException {
        String uid = uid(pathUser(r));
        JSONObject d = find("devices", "sn", r.v("sn"));
        if (d == null || !d.optBoolean("is_online")) {
            throw new Fail(NO_DATA);
        }
        if (!hasMaster(d)) {
            roles(d).put(uid, "master");
        } else if (role(d, uid) == null) {
            throw new Fail(NO_ACCESS);
        }
        return ok();
    }

    private static JSONObject deviceBySn(Req r) throws JSONException {
        JSONObject d = find("devices", "sn", r.v("sn"));
        if (d == null || !d.optBoolean("is_online")) {
            throw new Fail(NO_DATA);
        }
        return ok().put("data", new JSONObject().put("product_id", d.optString("product_id")).put("device_id", d.optString("device_id")));
    }

    private static JSONObject deviceConnect(Req r) throws JSONException {
        JSONObject d = myDevice(r), j = r.json();
        if (!j.optString("ssid").isEmpty()) {
            d.put("ssid", j.optString("ssid"));
        }
        return ok();
    }

    private static JSONObject markCreate(Req r) throws JSONException {
        JSONObject m = r.json().put("owner", uid(actor(r))).put("active_device", new JSONArray());
        String mark = next("m");
        obj(st, "marks").put(mark, m);
        return ok().put("mark", mark);
    }

    private static JSONObject markQuery(Req r) throws JSONException {
        JSONObject m = obj(st, "marks").optJSONObject(r.v("mark"));
        if (m == null) {
            throw new Fail(NO_DATA);
        }
        return ok().put("active_device", arr(m, "active_device"));
    }

    /**
     * 1035: an online device of the user passes its home Wi-Fi and the mark on to the device waiting
     * for its setup (the device stand-in), which then comes online under the mark.
     */
    private static JSONObject oneStep(Req r) throws JSONException {
        String mark = r.json().optString("mark");
        JSONObject d = myDevice(r), m = obj(st, "marks").optJSONObject(mark);
        if (m == null) {
            throw new Fail(NO_DATA);
        }
        m.put("helper", new JSONObject().put("product_id", d.optString("product_id")).put("device_id", d.optString("device_id")));
        log("device " + d.optString("sn") + " passes on the Wi-Fi setup for mark " + mark);
        if (!DeviceServer.oneStep(d.optString("ssid"), mark)) {
            log("no device is waiting for its setup");
        }
        return ok();
    }

    private static JSONObject nickname(Req r) throws JSONException {
        myDevice(r).put("nickname", r.json().optString("nickname"));
        return ok();
    }

    // ---------------------------------------------------------------- sharing and family members

    private static JSONObject share(Req r) throws JSONException {
        JSONObject d = myDevice(r);
        String key = next("s");
        obj(st, "shares").put(key, new JSONObject().put("product_id", d.optString("product_id"))
                .put("device_id", d.optString("device_id")).put("role", r.q("role", "guest")).put("owner", uid(actor(r))));
        return ok().put("key", key);
    }

    private static JSONObject shareAdd(Req r) throws JSONException {
        String uid = uid(actor(r));
        JSONObject s = obj(st, "shares").optJSONObject(r.v("key"));
        if (s == null) {
            throw new Fail(SHARE_EXPIRED);
        }
        JSONObject d = device(s.optString("product_id"), s.optString("device_id"));
        if (d == null || !hasMaster(d)) {
            throw new Fail(NO_ACCESS);
        }
        String had = role(d, uid);
        if ("master".equals(had)) {
            throw new Fail(ALREADY_ADMIN);
        }
        if (had == null || "guest".equals(had)) {
            roles(d).put(uid, s.optString("role"));
        }
        return ok();
    }

    private static JSONObject deleteDevice(Req r) throws JSONException {
        JSONObject d = myDevice(r);
        String uid = uid(actor(r));
        if ("master".equals(role(d, uid))) {
            d.put("users", new JSONObject());
        } else {
            roles(d).remove(uid);
        }
        return ok();
    }

    private static JSONObject guestCancel(Req r) throws JSONException {
        roles(myDevice(r)).remove(uid(actor(r)));
        return ok();
    }

    private static JSONObject transferMaster(Req r) throws JSONException {
        JSONObject d = masterDevice(r);
        if (role(d, r.v("uid")) == null) {
            throw new Fail(NO_USER);
        }
        roles(d).put(uid(actor(r)), "user").put(r.v("uid"), "master");
        return ok();
    }

    private static JSONObject familyAdd(Req r) throws JSONException {
        JSONObject d = masterDevice(r), u = userByTel(r.v("tel"));
        if (u == null) {
            throw new Fail(NO_USER);
        }
        if ("master".equals(role(d, uid(u)))) {
            throw new Fail(ALREADY_ADMIN);
        }
        roles(d).put(uid(u), r.q("role", "user"));
        return ok();
    }

    private static JSONObject accessSet(Req r) throws JSONException {
        masterDevice(r).put("access", r.v("access"));
        return ok();
    }

    private static JSONObject memberDelete(Req r) throws JSONException {
        JSONObject d = myDevice(r);
        String me = uid(actor(r)), who = r.v("uid");
        if ("master".equals(role(d, who)) || !(who.equals(me) || "master".equals(role(d, me)))) {
            throw new Fail(NO_ACCESS);
        }
        roles(d).remove(who);
        return ok();
    }

    // ---------------------------------------------------------------- air checker

    private static JSONObject status(Req r) throws JSONException {
        JSONObject d = myDevice(r);
        // A refresh by hand only stamps a new update_time on an online device. The readings stay
        // as stored, because nothing asks a device for new ones.
        if (r.q.containsKey("by_hand") && d.optBoolean("is_online")) {
            d.put("update_time", now());
        }
        JSONObject out = report(d).put("scenario", scenario(d));
        out.put("rank", Math.min(99, out.optInt("score")));
        if (d.has("outdoor_pm25")) {
            out.put("weather", new JSONObject().put("pm25", d.optInt("outdoor_pm25")));
        }
        return out;
    }

    /** 1031: the checker speaks its air report; "spoken" counts how often it was told to. */
    private static JSONObject voice(Req r) throws JSONException {
        JSONObject d = myDevice(r);
        d.put("spoken", d.optInt("spoken") + 1);
        log("device " + d.optString("sn") + " speaks its air report");
        return ok();
    }

    /** 1070: the checker measures now; the reading goes into the check list and the history. */
    private static JSONObject checkStart(Req r) throws JSONException {
        JSONObject d = myDevice(r), data = new JSONObject();
        long t = now();
        // No measurement takes place: the stored readings are copied, so every check records the
        // same values until "data" changes. A metric missing from "data" is left out, because opt
        // gives null and put with null drops the key.
        for (String m : METRICS) {
            data.put(m, readings(d).opt(m));
        }
        arr(d, "checks").put(new JSONObject().put("time", t).put("source", "manual").put("data", data));
        JSONObject history = obj(d, "history");
        for (String m : READINGS) {
            arr(history, m).put(new JSONObject().put("at", t).put("value", readings(d).opt(m)));
        }
        d.put("update_time", t);
        return ok();
    }

    private static JSONObject checkResult(Req r) throws JSONException {
        return report(myDevice(r));
    }

    private static JSONObject checks(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : page(sorted(arr(myDevice(r), "checks"), "time"), r.qi("page", 1), r.qi("page_size", 5))) {
            JSONObject data = new JSONObject(c.optJSONObject("data").toString()).put("source", c.optString("source"));
            out.put(new JSONObject().put("time", c.optLong("time")).put("result",
                    new JSONObject().put("data", data).put("description", assess(data).get("description"))));
        }
        return ok().put("results", out);
    }

    /** 1073: ?type= (all types without it), ?start= and ?end= in seconds; points newest first. */
    private static JSONObject history(Req r) throws JSONException {
        JSONObject h = obj(myDevice(r), "history");
        long from = r.ql("start", 0), to = r.ql("end", Long.MAX_VALUE);
        List<String> types = r.q.containsKey("type") ? Collections.singletonList(r.q.get("type")) : names(h);
        JSONArray out = new JSONArray();
        for (String type : types) {
            JSONArray points = new JSONArray();
            for (JSONObject p : sorted(arr(h, type), "at")) {
                if (p.optLong("at") >= from && p.optLong("at") < to) {
                    points.put(p);
                }
            }
            out.put(new JSONObject().put("type", type).put("datapoints", points));
        }
        return ok().put("data", out);
    }

    private static JSONObject volumeGet(Req r) throws JSONException {
        return ok().put("data", new JSONObject().put("data", obj(myDevice(r), "volume")));
    }

    private static JSONObject volumeSet(Req r) throws JSONException {
        JSONObject v = obj(myDevice(r), "volume"), j = r.json();
        for (String k : new String[] {"volume", "silence", "silence_start", "silence_end"}) {
            if (j.has(k)) {
                v.put(k, j.getInt(k));
            }
        }
        return ok();
    }

    private static JSONObject volumeListen(Req r) throws JSONException {
        JSONObject d = myDevice(r);
        // Only the requested volume is recorded and logged; no sound is played anywhere.
        d.put("sample_volume", r.json().optInt("volume"));
        log("device " + d.optString("sn") + " plays a sample at volume " + r.json().optInt("volume"));
        return ok();
    }

    private static JSONObject alarmGet(Req r) throws JSONException {
        return ok().put("data", new JSONObject().put("data", new JSONObject().put("timer", arr(myDevice(r), "alarm"))));
    }

    private static JSONObject alarmSet(Req r) throws JSONException {
        JSONArray timer = r.json().optJSONArray("timer");
        if (timer == null) {
            throw new Fail(BAD_REQUEST);
        }
        myDevice(r).put("alarm", timer);
        return ok();
    }

    private static JSONObject modeGet(Req r) throws JSONException {
        int mode = myDevice(r).optInt("mode");
        return ok().put("data", new JSONObject().put("code", 0).put("data", new JSONObject().put("mode", mode)));
    }

    private static JSONObject modeSet(Req r) throws JSONException {
        myDevice(r).put("mode", r.json().getInt("mode"));
        return ok().put("data", new JSONObject().put("code", 0));
    }

    private static JSONObject bound(Req r) throws JSONException {
        JSONObject d = myDevice(r), list = new JSONObject().put("purifier", new JSONArray()).put("new_air", new JSONArray());
        String uid = uid(actor(r));
        JSONArray refs = arr(d, "bound");
        for (int i = 0; i < refs.length(); i++) {
            JSONObject b = device(refs.getJSONObject(i).optString("product_id"), refs.getJSONObject(i).optString("device_id"));
            if (b != null && role(b, uid) != null) {
                arr(list, b.optString("product_type")).put(entry(b, uid).put("power", obj(b, "ap").optInt("power")));
            }
        }
        return ok().put("device_list", list);
    }

    /** 1038: a purifier / fresh-air unit is bound to one checker at a time. */
    private static JSONObject bind(Req r) throws JSONException {
        JSONObject d = myDevice(r), j = r.json(), b = device(j.optString("product_id"), j.optString("device_id"));
        if (b == null) {
            throw new Fail(NO_DEVICE);
        }
        if (role(b, uid(actor(r))) == null) {
            throw new Fail(NO_ACCESS);
        }
        JSONObject old = boundTo(b);
        if (old != null) {
            removeRef(arr(old, "bound"), b);
        }
        arr(d, "bound").put(new JSONObject().put("product_id", b.optString("product_id")).put("device_id", b.optString("device_id")));
        return ok();
    }

    private static JSONObject unbind(Req r) throws JSONException {
        JSONObject b = device(r.v("p2"), r.v("d2"));
        if (b == null || !removeRef(arr(myDevice(r), "bound"), b)) {
            throw new Fail(NO_DEVICE);
        }
        return ok();
    }

    private static JSONObject scenarios(Req r) throws JSONException {
        return ok().put("data", arr(st, "scenarios"));
    }

    /** 1101: an empty id or "default" keeps the checker's scenario, or takes the first one if it has none. */
    private static JSONObject scenarioSet(Req r) throws JSONException {
        JSONObject d = myDevice(r), j = r.json(), s = obj(d, "scenario");
        String id = j.optString("scenario_id");
        if (id.isEmpty() || "default".equals(id)) {
            id = !s.optString("scenario_id").isEmpty() ? s.optString("scenario_id") : arr(st, "scenarios").getJSONObject(0).optString("scenario_id");
        }
        if (find("scenarios", "scenario_id", id) == null) {
            throw new Fail(BAD_REQUEST);
        }
        s.put("scenario_id", id).put("enabled", true).put("isAutoEco", j.optBoolean("isAutoEco"));
        return ok();
    }

    private static JSONObject scenarioOff(Req r) throws JSONException {
        obj(myDevice(r), "scenario").put("enabled", false);
        return ok();
    }

    private static JSONObject comments(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject c : page(sorted(arr(myDevice(r), "comments"), "timestamp"), r.qi("page", 1), r.qi("page_size", 5))) {
            JSONObject o = new JSONObject().put("_id", c.optString("_id")).put("timestamp", c.optLong("timestamp"))
                    .put("msg", new JSONObject().put("comment", c.optString("comment"))).put("sender", person(c.optString("sender")));
            if (!c.optString("at_user").isEmpty()) {
                o.put("at_user", person(c.optString("at_user")));
            }
            out.put(o);
        }
        return ok().put("data", out);
    }

    /** 1151/1152: every other member of the device (and the one replied to) gets it as unread. */
    private static JSONObject commentAdd(Req r) throws JSONException {
        JSONObject d = myDevice(r), j = r.json();
        String me = uid(actor(r)), at = j.optString("at_user_id");
        if (j.optString("comment").isEmpty()) {
            throw new Fail(BAD_REQUEST);
        }
        JSONArray unread = new JSONArray();
        for (String u : names(roles(d))) {
            if (!u.equals(me)) {
                unread.put(u);
            }
        }
        if (!at.isEmpty() && !at.equals(me) && !contains(unread, at)) {
            unread.put(at);
        }
        String id = next("c");
        arr(d, "comments").put(new JSONObject().put("_id", id).put("timestamp", now()).put("comment", j.optString("comment"))
                .put("sender", me).put("at_user", at).put("unread", unread));
        return ok().put("msg_id", id);
    }

    /** 1153: the next ?page_size= unread comments for the user, newest first; they count as read once sent. */
    private static JSONObject unread(Req r) throws JSONException {
        String uid = uid(pathUser(r));
        JSONArray out = new JSONArray();
        List<JSONObject[]> list = unreadOf(uid);
        for (JSONObject[] cd : list.subList(0, Math.min(list.size(), r.qi("page_size", 10)))) {
            JSONObject c = cd[0];
            removeValue(c.getJSONArray("unread"), uid);
            out.put(new JSONObject().put("_id", c.optString("_id")).put("timestamp", c.optLong("timestamp"))
                    .put("msg", new JSONObject().put("comment", c.optString("comment")))
                    .put("device_id", cd[1].optString("device_id")).put("product_id", cd[1].optString("product_id"))
                    .put("sender_user", person(c.optString("sender"))));
        }
        return ok().put("data", out);
    }

    private static JSONObject unreadCount(Req r) throws JSONException {
        return ok().put("count", unreadOf(uid(pathUser(r))).size());
    }

    // ---------------------------------------------------------------- purifier / fresh-air unit

    /** 1500: devices on protocol dm_1.0.0 answer one level deeper, as MParse.parseApStatus reads them. */
    private static JSONObject apStatus(Req r) throws JSONException {
        JSONObject d = myDevice(r);
        if ("dm_1.0.0".equals(d.optString("protocol"))) {
            return ok().put("data", new JSONObject().put("data", apOut(d)));
        }
        return ok().put("update_time", d.optLong("update_time")).put("data", apOut(d));
    }

    private static JSONObject apStatus3280(Req r) throws JSONException {
        JSONObject d = myDevice(r);
        return ok().put("update_time", d.optLong("update_time")).put("data", apOut(d));
    }

    /** Power, UV, anion, fan speed / auto, sleep, valve mode and heat level: the device does what it is told. */
    private static JSONObject apControl(Req r) throws JSONException {
        JSONObject d = myDevice(r), ap = obj(d, "ap"), j = r.json();
        for (String k : names(j)) {
            if (CONTROLS.contains(k)) {
                ap.put(k, j.getInt(k));
            }
        }
        // heating is derived here rather than reported by a device: it is 1 only while power is 1
        // and ext1 is above 0. So power 0 with ext1 2 reads heating 0.
        ap.put("heating", ap.optInt("power") == 1 && ap.optInt("ext1") > 0 ? 1 : 0);
        d.put("update_time", now());
        log("device " + d.optString("sn") + " set " + j);
        return ok().put("data", new JSONObject().put("data", apOut(d)));
    }

    private static JSONObject timerGet(Req r) throws JSONException {
        return ok().put("data", new JSONObject().put("data", new JSONObject().put("timer", obj(myDevice(r), "timer"))));
    }

    private static JSONObject timerSet(Req r) throws JSONException {
        JSONObject data = r.json().optJSONObject("data"), timer = data == null ? null : data.optJSONObject("timer");
        if (timer == null) {
            throw new Fail(BAD_REQUEST);
        }
        myDevice(r).put("timer", timer);
        return ok();
    }

    // ---------------------------------------------------------------- projection screens

    private static JSONObject screen(String id) throws JSONException {
        JSONObject s = find("screens", "screen_id", id);
        if (s == null) {
            s = new JSONObject().put("screen_id", id);
            arr(st, "screens").put(s);
        }
        return s;
    }

    /** 1700/1705: any code shown on a screen is accepted; ?multi=1 marks a multi-device screen. */
    private static JSONObject screenScan(Req r) throws JSONException {
        screen(r.v("code")).put("scanned_by", uid(actor(r))).put("multi", r.q.containsKey("multi"));
        return ok();
    }

    /** 1701: the binding comes as ?data=<json> (GET) or as the JSON body (POST). */
    private static JSONObject screenBind(Req r) throws JSONException {
        JSONObject j = r.q.containsKey("data") ? new JSONObject(r.q.get("data")) : r.json(), s = screen(r.v("id"));
        if (!j.has("inside")) {
            throw new Fail(BAD_REQUEST);
        }
        s.remove("outside");
        for (String k : names(j)) {
            s.put(k, j.get(k));
        }
        s.put("owner", uid(actor(r)));
        return ok();
    }

    private static JSONObject screenUnbind(Req r) throws JSONException {
        String uid = uid(actor(r));
        for (String id : r.v("id").split(",")) {
            JSONObject s = find("screens", "screen_id", id);
            if (s != null && uid.equals(s.optString("owner"))) {
                s.remove("inside");
                s.remove("outside");
                s.remove("owner");
            }
        }
        return ok();
    }

    /** 1703: single bindings ("inside" object) under devs, multi-device screens ("inside" array) under screens. */
    private static JSONObject screens(Req r) throws JSONException {
        JSONObject u = userById(r.v("uid"));
        if (u == null) {
            throw new Fail(NO_DATA);
        }
        JSONArray all = arr(st, "screens"), devs = new JSONArray(), multi = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject s = all.getJSONObject(i);
            if (uid(u).equals(s.optString("owner"))) {
                (s.opt("inside") instanceof JSONArray ? multi : devs).put(s);
            }
        }
        return ok().put("data", new JSONObject().put("devs", devs).put("screens", multi));
    }

    // ---------------------------------------------------------------- replies built from the state

    private static JSONObject entry(JSONObject d, String uid) throws JSONException {
        JSONObject e = new JSONObject();
        for (String k : PUBLIC) {
            if (d.has(k)) {
                e.put(k, d.get(k));
            }
        }
        String role = role(d, uid);
        e.put("user_role", role == null ? "" : role);
        JSONArray list = new JSONArray();
        for (String id : names(roles(d))) {
            JSONObject u = userById(id);
            if (u != null) {
                list.put(new JSONObject().put("id", id).put("nickname", u.optString("nickname"))
                        .put("telephone", u.optString("telephone")).put("role", roles(d).optString(id)));
            }
        }
        e.put("user_list", list);
        JSONObject status = d.has("ap") ? new JSONObject().put("power", obj(d, "ap").optInt("power"))
                : new JSONObject().put("pm25", readings(d).optInt("pm25"));
        e.put("status", new JSONObject().put("data", status));
        if ("checker".equals(d.optString("product_type"))) {
            e.put("scenario", scenario(d));
        }
        return e;
    }

    private static JSONObject scenario(JSONObject d) throws JSONException {
        JSONObject s = obj(d, "scenario"), def = find("scenarios", "scenario_id", s.optString("scenario_id"));
        return new JSONObject().put("scenario_id", s.optString("scenario_id")).put("enabled", s.optBoolean("enabled"))
                .put("name", def == null ? "" : def.optString("name")).put("isAutoEco", s.optBoolean("isAutoEco"))
                .put("have_device", arr(d, "bound").length() > 0);
    }

    /** 1030/1033/1071: the checker's readings with the assessment (advice table of the data file). */
    private static JSONObject report(JSONObject d) throws JSONException {
        JSONObject data = new JSONObject();
        for (String m : READINGS) {
            if (readings(d).has(m)) {
                data.put(m, readings(d).get(m));
            }
        }
        JSONObject a = assess(data);
        return ok().put("data", data).put("is_online", d.optBoolean("is_online")).put("update_time", d.optLong("update_time"))
                .put("score", a.get("score")).put("app_color", a.get("color")).put("problems", a.get("problems"))
                .put("tips", a.get("tips")).put("description", a.get("description"));
    }

    /** Level 1 good .. 3 bad per metric ("max" limits or a comfort "range"); score and colour follow. */
    private static JSONObject assess(JSONObject data) throws JSONException {
        JSONObject advice = obj(st, "advice"), problems = new JSONObject(), desc = new JSONObject();
        JSONArray tips = new JSONArray();
        int score = 100, color = 1;
        for (String m : METRICS) {
            JSONObject a = advice.optJSONObject(m);
            if (a == null || !data.has(m)) {
                continue;
            }
            double v = data.optDouble(m);
            JSONArray max = a.optJSONArray("max"), range = a.optJSONArray("range");
            int level = max != null ? (v <= max.optDouble(0) ? 1 : v <= max.optDouble(1) ? 2 : 3)
                    : range != null && (v < range.optDouble(0) || v > range.optDouble(1)) ? 2 : 1;
            desc.put(m, new JSONObject().put("description", a.optJSONArray("desc").optString(level - 1)).put("level", level));
            if (level > 1) {
                problems.put(m, new JSONObject().put("title", a.optString("title")).put("content", a.optString("content")));
                tips.put(a.optString("tip"));
                score -= a.optInt("penalty") * (level - 1);
            }
            if (max != null) {
                color = Math.max(color, level);
            }
        }
        if (tips.length() == 0) {
            tips.put(advice.optString("ok_tip"));
        }
        return new JSONObject().put("score", Math.max(0, score)).put("color", color).put("problems", problems)
                .put("tips", tips).put("description", desc);
    }

    private static JSONObject apOut(JSONObject d) throws JSONException {
        JSONObject ap = new JSONObject(obj(d, "ap").toString());
        return ap.put("sn", d.optString("sn")).put("rh", ap.optInt("humidity"));
    }

    private static JSONObject person(String uid) throws JSONException {
        JSONObject u = userById(uid), p = new JSONObject().put("user_id", uid);
        return u == null ? p : p.put("nickname", u.optString("nickname")).put("telephone", u.optString("telephone"))
                .put("head_sign", u.optString("head_sign"));
    }

    /** Unread comments of a user with their devices, newest first. */
    private static List<JSONObject[]> unreadOf(String uid) throws JSONException {
        List<JSONObject[]> l = new ArrayList<JSONObject[]>();
        JSONArray devices = arr(st, "devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONArray cs = arr(devices.getJSONObject(i), "comments");
            for (int k = 0; k < cs.length(); k++) {
                if (contains(arr(cs.getJSONObject(k), "unread"), uid)) {
                    l.add(new JSONObject[] {cs.getJSONObject(k), devices.getJSONObject(i)});
                }
            }
        }
        Collections.sort(l, (x, y) -> Long.compare(y[0].optLong("timestamp"), x[0].optLong("timestamp")));
        return l;
    }

    // ---------------------------------------------------------------- state helpers

    private static void activate(JSONObject d, JSONObject m) throws JSONException {
        if (!hasMaster(d) && !m.optString("owner").isEmpty()) {
            roles(d).put(m.optString("owner"), "master");
        }
        if (m.has("location")) {
            d.put("location", m.get("location"));
        }
        JSONObject old = device(m.optString("old_product_id"), m.optString("old_device_id"));
        if (old != null && old != d) {
            d.put("users", old.get("users")).put("nickname", old.optString("nickname"));
            old.put("users", new JSONObject());
        }
        JSONArray active = arr(m, "active_device");
        if (find(active, "device_id", d.optString("device_id")) == null) {
            active.put(new JSONObject().put("device_id", d.optString("device_id")).put("product_id", d.optString("product_id")));
        }
    }

    /** Serial letters as the app's QR parsing reads them: "OA..." checker, "....AP" purifier, "....XF" fresh air. */
    private static String typeOfSn(String sn) {
        String t = sn.length() >= 6 ? sn.substring(4, 6) : "";
        return sn.startsWith("OA") ? "checker" : "AP".equals(t) ? "purifier" : "XF".equals(t) ? "new_air" : "checker";
    }

    private static JSONObject actor(Req r) {
        JSONObject u = r.appKey == null || r.appKey.isEmpty() ? null : find("users", "app_key", r.appKey);
        if (u == null) {
            throw new Fail(NOT_LOGGED_IN);
        }
        return u;
    }

    private static JSONObject pathUser(Req r) {
        JSONObject u = userById(r.v("uid"));
        if (u == null) {
            throw new Fail(NO_USER);
        }
        return u;
    }

    /** The device named by the path, which the caller (app_key) must be a member of. */
    private static JSONObject myDevice(Req r) {
        JSONObject d = device(r.v("p"), r.v("d"));
        if (d == null) {
            throw new Fail(NO_DEVICE);
        }
        if (role(d, uid(actor(r))) == null) {
            throw new Fail(NO_ACCESS);
        }
        return d;
    }

    private static JSONObject masterDevice(Req r) {
        JSONObject d = myDevice(r);
        if (!"master".equals(role(d, uid(actor(r))))) {
            throw new Fail(NO_ACCESS);
        }
        return d;
    }

    private static String uid(JSONObject u) {
        return u.optString("user_id");
    }

    private static JSONObject userById(String uid) {
        return find("users", "user_id", uid);
    }

    private static JSONObject userByTel(String tel) {
        return find("users", "telephone", tel);
    }

    private static JSONObject device(String p, String d) {
        JSONArray devices = st.optJSONArray("devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            JSONObject o = devices.optJSONObject(i);
            if (o.optString("product_id").equals(p) && o.optString("device_id").equals(d)) {
                return o;
            }
        }
        return null;
    }

    private static JSONObject roles(JSONObject d) throws JSONException {
        return obj(d, "users");
    }

    private static String role(JSONObject d, String uid) {
        JSONObject users = d.optJSONObject("users");
        String role = users == null || uid == null ? "" : users.optString(uid);
        return role.isEmpty() ? null : role;
    }

    private static boolean hasMaster(JSONObject d) throws JSONException {
        for (String u : names(roles(d))) {
            if ("master".equals(role(d, u))) {
                return true;
            }
        }
        return false;
    }

    /** The checker this device is bound to, or null. */
    private static JSONObject boundTo(JSONObject b) throws JSONException {
        JSONArray devices = arr(st, "devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONArray refs = devices.getJSONObject(i).optJSONArray("bound");
            if (refs != null && find(refs, "device_id", b.optString("device_id")) != null) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean removeRef(JSONArray refs, JSONObject b) {
        for (int i = 0; i < refs.length(); i++) {
            JSONObject ref = refs.optJSONObject(i);
            if (ref.optString("device_id").equals(b.optString("device_id")) && ref.optString("product_id").equals(b.optString("product_id"))) {
                refs.remove(i);
                return true;
            }
        }
        return false;
    }

    private static JSONObject readings(JSONObject d) throws JSONException {
        return obj(d, "data");
    }

    private static JSONObject find(String list, String key, String value) {
        return find(st.optJSONArray(list), key, value);
    }

    private static JSONObject find(JSONArray a, String key, String value) {
        for (int i = 0; a != null && value != null && i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && value.equals(o.optString(key))) {
                return o;
            }
        }
        return null;
    }

    private static boolean contains(JSONArray a, String s) {
        for (int i = 0; i < a.length(); i++) {
            if (s.equals(a.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static void removeValue(JSONArray a, String s) {
        for (int i = a.length() - 1; i >= 0; i--) {
            if (s.equals(a.optString(i))) {
                a.remove(i);
            }
        }
    }

    private static JSONObject obj(JSONObject o, String k) throws JSONException {
        JSONObject v = o.optJSONObject(k);
        if (v == null) {
            v = new JSONObject();
            o.put(k, v);
        }
        return v;
    }

    private static JSONArray arr(JSONObject o, String k) throws JSONException {
        JSONArray v = o.optJSONArray(k);
        if (v == null) {
            v = new JSONArray();
            o.put(k, v);
        }
        return v;
    }

    private static List<String> names(JSONObject o) {
        List<String> l = new ArrayList<String>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) {
            l.add(it.next());
        }
        return l;
    }

    /** The objects of a, newest (largest key) first. */
    private static List<JSONObject> sorted(JSONArray a, final String key) {
        List<JSONObject> l = new ArrayList<JSONObject>();
        for (int i = 0; i < a.length(); i++) {
            l.add(a.optJSONObject(i));
        }
        Collections.sort(l, (x, y) -> Long.compare(y.optLong(key), x.optLong(key)));
        return l;
    }

    private static List<JSONObject> page(List<JSONObject> l, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return from >= l.size() ? new ArrayList<JSONObject>() : l.subList(from, Math.min(l.size(), from + size));
    }

    private static String next(String prefix) throws JSONException {
        // Ids are strings built from one counter kept in the state as "seq". It starts at 9001
        // when the data file has none, so "d" gives "d9001". After reset() the same ids are handed
        // out again.
        int n = st.optInt("seq", 9000) + 1;
        st.put("seq", n);
        return prefix + n;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 0);
    }

    private static void log(String s) {
        System.out.println("[backend stand-in] " + s);
    }

    // ---------------------------------------------------------------- data file

    private static void load() {
        try {
            JSONObject s = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), UTF8));
            relativeTimes(s, now());
            JSONArray devices = arr(s, "devices");
            for (int i = 0; i < devices.length(); i++) {
                merge(devices.getJSONObject(i), obj(s, "products").optJSONObject(devices.getJSONObject(i).optString("product_type")));
            }
            st = s;
            heads.clear();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("backend stand-in cannot read " + DATA_FILE, e);
        }
    }

    /** Copies the product template's keys the device does not set itself. */
    private static void merge(JSONObject d, JSONObject template) throws JSONException {
        for (String k : template == null ? Collections.<String>emptyList() : names(template)) {
            if (!d.has(k)) {
                Object v = template.get(k);
                d.put(k, v instanceof JSONObject ? new JSONObject(v.toString()) : v instanceof JSONArray ? new JSONArray(v.toString()) : v);
            }
        }
    }

    /** Time keys holding a value <= 0 are seconds before load time. */
    private static void relativeTimes(Object o, long now) throws JSONException {
        if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            for (String k : names(j)) {
                Object v = j.get(k);
                // A non-positive time in the data file is an offset from load time, so -3600
                // becomes an hour before now and 0 becomes now. Positive values stay absolute
                // seconds.
                if (TIME_KEYS.contains(k) && v instanceof Number && ((Number) v).longValue() <= 0) {
                    j.put(k, now + ((Number) v).longValue());
                } else {
                    relativeTimes(v, now);
                }
            }
        } else if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) {
                relativeTimes(((JSONArray) o).get(i), now);
            }
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private interface Handler {
        JSONObject run(Req r) throws Exception;
    }

    /** A reply code other than 0. */
    private static final class Fail extends RuntimeException {
        final int code;

        Fail(int code) {
            super("code " + code, null, false, false);
            this.code = code;
        }
    }

    private static final class Route {
        final List<String> verbs;
        final String[] parts;
        final Handler handler;

        Route(String verbs, String path, Handler handler) {
            this.verbs = Arrays.asList(verbs.split(" "));
            this.parts = path.replace("D/", "product/{p}/device/{d}/").split("/");
            this.handler = handler;
        }

        boolean matches(Req r) {
            r.vars.clear();
            if (!verbs.contains(r.verb) || parts.length != r.seg.length) {
                return false;
            }
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) {
                    r.vars.put(parts[i].substring(1, parts[i].length() - 1), r.seg[i]);
                } else if (!parts[i].equals(r.seg[i])) {
                    return false;
                }
            }
            return true;
        }
    }

    private static void on(String verbs, String path, Handler handler) {
        ROUTES.add(new Route(verbs, path, handler));
    }

    private static final class Req {
        final String verb, path, appKey, contentType;
        final String[] seg;
        final byte[] body;
        final Map<String, String> q = new HashMap<String, String>(), vars = new HashMap<String, String>();
        byte[] image;
        int status = 200;

        Req(HttpExchange ex) throws IOException {
            verb = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String p = ex.getRequestURI().getPath();
            path = p.startsWith(PREFIX) ? p.substring(PREFIX.length()) : p;
            seg = path.split("/", -1);
            String raw = ex.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                int i = kv.indexOf('=');
                if (!kv.isEmpty()) {
                    q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
                }
            }
            appKey = ex.getRequestHeaders().getFirst("app_key");
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            InputStream in = ex.getRequestBody();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                b.write(buf, 0, n);
            }
            body = b.toByteArray();
        }

        String v(String k) {
            return vars.get(k);
        }

        String q(String k, String def) {
            String s = q.get(k);
            return s == null || s.isEmpty() ? def : s;
        }

        int qi(String k, int def) {
            return (int) ql(k, def);
        }

        long ql(String k, long def) {
            try {
                return Long.parseLong(q.get(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** The body as JSON whatever its Content-Type (doPutJson sends text/plain); {} when it is not JSON. */
        JSONObject json() throws JSONException {
            String s = new String(body, UTF8).trim();
            return s.startsWith("{") ? new JSONObject(s) : new JSONObject();
        }
    }

    private static void serve(HttpExchange ex) throws IOException {
        int status = 200;
        byte[] out = new byte[0];
        String type = "application/json; charset=utf-8";
        try {
            Req r = new Req(ex);
            JSONObject reply = null;
            Route route = null;
            synchronized (BackendServer.class) {
                for (Route rt : ROUTES) {
                    if (rt.matches(r)) {
                        route = rt;
                        break;
                    }
                }
                if (route != null) {
                    Map<String, JSONObject> before = members();
                    try {
                        reply = route.handler.run(r);
                    } catch (Fail f) {
                        reply = new JSONObject().put("code", f.code);
                    } catch (JSONException e) {
                        reply = new JSONObject().put("code", BAD_REQUEST);
                    }
                    // Pushes are worked out after every routed request, failed ones included,
                    // against the copy taken before the handler ran. The caller is found by
                    // app_key and left out; with no app_key the caller is null and nobody is left
                    // out.
                    push(before, find("users", "app_key", r.appKey));
                }
            }
            status = route == null ? 404 : r.status;
            if (route == null) {
                log("no route for " + r.verb + " " + r.path);
            } else if (r.image != null) {
                out = r.image;
                type = out.length > 1 && out[0] == (byte) 0xFF && out[1] == (byte) 0xD8 ? "image/jpeg" : "image/png";
            } else if (reply != null) {
                out = reply.toString().getBytes(UTF8);
                log(r.verb + " " + r.path + " -> code " + reply.optInt("code"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    /** Each device's members and their roles, as copies. */
    private static Map<String, JSONObject> members() throws JSONException {
        Map<String, JSONObject> m = new HashMap<String, JSONObject>();
        JSONArray devices = arr(st, "devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject d = devices.getJSONObject(i);
            m.put(d.optString("product_id") + "/" + d.optString("device_id"), new JSONObject(roles(d).toString()));
        }
        return m;
    }

    /**
     * Pushes to each user other than the caller whose view the request changed: "devices" to one who
     * gained or lost a device, "members" to one who kept a device whose members or roles changed.
     */
    private static void push(Map<String, JSONObject> before, JSONObject caller) throws JSONException {
        Set<String> devices = new HashSet<String>(), members = new HashSet<String>();
        for (Map.Entry<String, JSONObject> e : members().entrySet()) {
            JSONObject was = before.containsKey(e.getKey()) ? before.get(e.getKey()) : new JSONObject();
            Set<String> users = new HashSet<String>(names(was));
            users.addAll(names(e.getValue()));
            Set<String> kept = new HashSet<String>();
            boolean changed = false;
            for (String u : users) {
                String had = was.optString(u), has = e.getValue().optString(u);
                // A user with a role on only one side gained or lost the device and goes to
                // devices. A user with a role on both sides is kept and hears "members" if
                // anything about that device changed. For example, when A hands master to B and
                // becomes "user", both are kept and both get "members", except whichever of them
                // is the caller.
                changed |= !had.equals(has);
                (had.isEmpty() || has.isEmpty() ? devices : kept).add(u);
            }
            if (changed) {
                members.addAll(kept);
            }
        }
        devices.removeAll(members);
        for (String u : devices) {
            push(u, "devices", caller);
        }
        for (String u : members) {
            push(u, "members", caller);
        }
    }

    private static void push(String uid, String message, JSONObject caller) {
        if ((caller == null || !uid.equals(uid(caller))) && PushManager.pushToAlias(uid, message)) {
            log("push \"" + message + "\" to " + uid);
        }
    }

    /** The bytes of the first multipart part that carries a filename (PhotoUtil's "attachment"). */
    private static byte[] filePart(byte[] body, String contentType) {
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String delim = "--" + contentType.substring(b + 9).split(";")[0].replace("\"", "").trim();
        String s = new String(body, LATIN1);
        for (int at = s.indexOf(delim); at >= 0; ) {
            int start = at + delim.length(), end = s.indexOf(delim, start);
            if (end < 0) {
                break;
            }
            String part = s.substring(start, end);
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd >= 0 && part.substring(0, headEnd).contains("filename=")) {
                return part.substring(headEnd + 4, Math.max(headEnd + 4, part.length() - 2)).getBytes(LATIN1);
            }
            at = end;
        }
        return null;
    }

    /** A small solid avatar for a user who has uploaded none. */
    private static byte[] png(String seed) throws IOException {
        BufferedImage img = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        // The same id always gives the same colour. Forcing bit 0x40 on in each channel keeps
        // every channel at 0x40 or above, so the square is never black.
        int rgb = 0x404040 | (seed.hashCode() & 0xbfbfbf);
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        ImageIO.write(img, "png", o);
        return o.toByteArray();
    }
}
