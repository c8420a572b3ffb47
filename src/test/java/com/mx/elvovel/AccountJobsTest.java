package com.mx.elvovel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.network.TimerManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendServer;

public class AccountJobsTest extends JobTestBase {
    private static final String NEW_PHONE = "13700000001";

    @Test
    public void a1LogInShowsMainScreenWithDevices() {
        loggedIn();
        assertFalse(MainLogic.getIns().getDevices().isEmpty());
    }

    @Test
    public void a1SavedAccountLogsInByItselfAtNextStart() {
        loggedIn();
        mainController.pause().stop().destroy();
        TimerManager.destory();
        MainLogic.destroy();
        ConfigApp.setUid("");
        LoginActivity login = launch();
        waitUntil("automatic log-in", () -> login.isFinishing());
        assertEquals("u1001", ConfigApp.getUid());
        assertEquals(PHONE, ((TextView) login.findViewById(R.id.login_edit_name)).getText().toString());
    }

    @Test
    public void a1LoginChecksAndWrongPassword() {
        LoginActivity login = launch();
        assertRefused(login, "", "", R.string.login_error_tip_1);
        assertRefused(login, PHONE, "", R.string.login_error_tip_2);
        assertRefused(login, "1380000", PASSWORD, R.string.login_error_tip_3);
        assertRefused(login, PHONE, "12345", R.string.login_error_tip_4);
        type(login, R.id.login_edit_pass, "654321");
        click(login, R.id.login_btn);
        waitUntil("wrong password toast", () -> login.getString(R.string.rsp_code_105).equals(toast()));
        assertFalse(login.isFinishing());
        assertEquals("", ConfigApp.getUid());
    }

    @Test
    public void a2PhoneInfoIsUploadedAfterFirstLogin() throws Exception {
        loggedIn();
        waitUntil("phone info", () -> !ConfigApp.getDaPhone(PHONE).isEmpty());
        synchronized (BackendServer.class) {
            JSONObject info = BackendServer.state().getJSONObject("phone_info").getJSONObject(PHONE);
            assertEquals(android.os.Build.MODEL, info.getString("model"));
        }
    }

    @Test
    public void a3RegisterWithSmsCodeThenLogIn() throws Exception {
        LoginActivity login = launch();
        click(login, R.id.login_top_right_btn);
        click(login, R.id.reg_rlayout1_r1);
        PopupWindow countries = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) countries.getContentView().findViewById(R.id.list_view_id)).performItemClick(null, 4, 4);
        countries.getContentView().findViewById(R.id.btn_right).performClick();
        type(login, R.id.reg_rlayout1_edit1, NEW_PHONE);
        click(login, R.id.reg_rlayout1_btn1);
        waitUntil("phone check", () -> login.findViewById(R.id.reg_rlayout_x).getVisibility() == View.VISIBLE);
        assertEquals("+852" + NEW_PHONE, text(login, R.id.reg_rx_text_1));
        click(login, R.id.reg_rx_text_3);
        waitUntil("SMS code key", () -> !ShadowDialog.getLatestDialog().isShowing());
        type(login, R.id.reg_rlayout2_edit1, BackendServer.lastSmsCode(NEW_PHONE));
        click(login, R.id.reg_rlayout2_btn1);
        waitUntil("step 3", () -> login.findViewById(R.id.reg_rlayout3).getVisibility() == View.VISIBLE);
        type(login, R.id.reg_rlayout3_edit1, "Neu");
        type(login, R.id.reg_rlayout3_edit2, "abcdef");
        type(login, R.id.reg_rlayout3_edit3, "abcdef");
        click(login, R.id.reg_rlayout3_btn1);
        waitUntil("back on login", () -> login.findViewById(R.id.register_view_id).getVisibility() == View.GONE);
        assertEquals(NEW_PHONE, text(login, R.id.login_edit_name));
        ConfigApp.setUid("");
        click(login, R.id.login_btn);
        waitUntil("log-in", () -> login.isFinishing());
        synchronized (BackendServer.class) {
            JSONObject user = user(NEW_PHONE);
            assertEquals("Neu", user.getString("nickname"));
            assertEquals(user.getString("user_id"), ConfigApp.getUid());
        }
    }

    @Test
    public void a3TakenPhoneAndWrongSmsCodeAreRefused() {
        LoginActivity login = launch();
        click(login, R.id.login_top_right_btn);
        type(login, R.id.reg_rlayout1_edit1, PHONE);
        click(login, R.id.reg_rlayout1_btn1);
        waitUntil("taken toast", () -> login.getString(R.string.rsp_code_108).equals(toast()));
        assertEquals(View.GONE, login.findViewById(R.id.reg_rlayout_x).getVisibility());
        type(login, R.id.reg_rlayout1_edit1, NEW_PHONE);
        click(login, R.id.reg_rlayout1_btn1);
        waitUntil("phone check", () -> login.findViewById(R.id.reg_rlayout_x).getVisibility() == View.VISIBLE);
        click(login, R.id.reg_rx_text_3);
        waitUntil("SMS code key", () -> !ShadowDialog.getLatestDialog().isShowing());
        String wrong = "000000".equals(BackendServer.lastSmsCode(NEW_PHONE)) ? "111111" : "000000";
        type(login, R.id.reg_rlayout2_edit1, wrong);
        click(login, R.id.reg_rlayout2_btn1);
        waitUntil("wrong code toast", () -> login.getString(R.string.rsp_code_107).equals(toast()));
        assertEquals(View.GONE, login.findViewById(R.id.reg_rlayout3).getVisibility());
    }

    @Test
    public void a4FindPasswordWithSmsCodeThenLogInWithTheNewOne() {
        LoginActivity login = launch();
        click(login, R.id.login_text_wang);
        type(login, R.id.fp_rlayout2_edit1, PHONE);
        click(login, R.id.fp_rlayout2_text4);
        waitUntil("SMS code key", () -> !ShadowDialog.getLatestDialog().isShowing());
        type(login, R.id.fp_rlayout2_edit2, BackendServer.lastSmsCode(PHONE));
        type(login, R.id.fp_rlayout2_edit3, "654321");
        type(login, R.id.fp_rlayout2_edit4, "654321");
        click(login, R.id.fp_ok_id);
        waitUntil("back on login", () -> login.findViewById(R.id.find_pass_view_id).getVisibility() == View.GONE);
        logIn(login, PHONE, "654321");
        assertEquals("654321", ConfigApp.getPassword());
    }

    @Test
    public void a4FindPasswordChecksSendNothing() {
        LoginActivity login = launch();
        click(login, R.id.login_text_wang);
        click(login, R.id.fp_rlayout2_text4);
        assertEquals(login.getString(R.string.reg_hint_1), toast());
        type(login, R.id.fp_rlayout2_edit1, PHONE);
        type(login, R.id.fp_rlayout2_edit2, "123456");
        type(login, R.id.fp_rlayout2_edit3, "654321");
        type(login, R.id.fp_rlayout2_edit4, "654322");
        click(login, R.id.fp_rlayout2_btn1);
        assertEquals(login.getString(R.string.reg_error_tip_2), toast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void a6BackOnLoginClosesAppOnlyWithNoPanelOpen() {
        LoginActivity login = launch();
        click(login, R.id.login_top_right_btn);
        login.onBackPressed();
        assertFalse(login.isFinishing());
        click(login, R.id.reg_back_id);
        waitUntil("register closed", () -> login.findViewById(R.id.register_view_id).getVisibility() == View.GONE);
        login.onBackPressed();
        assertTrue(login.isFinishing());
        MainActivity main = mainController.get();
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertTrue(main.isFinishing());
    }

    private void assertRefused(LoginActivity login, String phone, String password, int tip) {
        type(login, R.id.login_edit_name, phone);
        type(login, R.id.login_edit_pass, password);
        click(login, R.id.login_btn);
        assertEquals(login.getString(tip), toast());
    }

    /** The text of the app's own toast (MToastUtils shows it in a custom view). */
    private static String toast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_1)).getText().toString();
    }

    private static String text(LoginActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    private static JSONObject user(String phone) throws Exception {
        org.json.JSONArray users = BackendServer.state().getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (phone.equals(users.getJSONObject(i).getString("telephone"))) {
                return users.getJSONObject(i);
            }
        }
        throw new AssertionError("no user " + phone);
    }
}
