/*
 * Drives the personal menu under Robolectric. Each test logs in through the base class, opens the
 * right menu or PersonalActivity, taps and types as a user, and waits until the screen and the
 * BackendServer state agree on the change. openPersonal keeps the launch intent in personalIntent
 * so that a later step can hand PersonalActivity's result back to MainActivity with receiveResult.
 * backToMain replays the main screen's return lifecycle so that it shows fresh values. The avatar
 * tests feed a generated 40 by 24 picture through the gallery or the camera path and recognise
 * success by a displayed bitmap 40 pixels wide.
 */
package com.mx.elvovel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.mx.elvovel.logic.ConfigApp;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.util.Encryption;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import standin.backend.BackendServer;

/** Jobs A7-A12: the personal menu (right side menu and PersonalActivity). */
public class PersonalJobsTest extends JobTestBase {
    /**
     * Launch intent of the last personal screen opened; a10AvatarFromTheCameraInPersonalInfo
     * passes it back to MainActivity together with the finished screen's result, as the system
     * would.
     */
    private Intent personalIntent;


    @Test
    public void a7ChangeNickname() throws Exception {
        MainActivity main = loggedIn();
        PersonalActivity per = openPersonal(main);
        // The first row shows PHONE; the second opens the nickname editor, filled with the current
        // name, Demo.
        assertEquals(PHONE, MainScreenJobsTest.text(per, R.id.per_rlayout1_text));
        click(per, R.id.per_rlayout2);
        assertTrue(per.findViewById(R.id.nick_edit).isShown());
        assertEquals("Demo", MainScreenJobsTest.text(per, R.id.nick_edit));
        type(per, R.id.nick_edit, "Alice");
        click(per, R.id.per_ok_id);
        // The save goes through the backend, so the row changes only after the reply; the
        // backend's user record is then read directly.
        waitUntil("nickname saved", () -> "Alice".equals(MainScreenJobsTest.text(per, R.id.per_rlayout2_text)));
        assertEquals("Alice", user().getString("nickname"));
        // The right menu's nickname is checked only after the replayed return to MainActivity.
        backToMain();
        assertEquals("Alice", MainScreenJobsTest.text(main, R.id.r_nick));
    }

    @Test
    public void a8ChangeSignature() throws Exception {
        PersonalActivity per = openPersonal(loggedIn());
        assertEquals("Fresh air first", MainScreenJobsTest.text(per, R.id.per_rlayout4_text));
        click(per, R.id.per_rlayout4);
        type(per, R.id.sign_edit, "Breathe easy");
        click(per, R.id.per_ok_id);
        waitUntil("signature saved", () -> "Breathe easy".equals(MainScreenJobsTest.text(per, R.id.per_rlayout4_text)));
        assertEquals("Breathe easy", user().getString("sign"));
        // Besides the backend, the new signature must also be kept locally in ConfigApp.
        assertEquals("Breathe easy", ConfigApp.getSign());
    }

    @Test
    public void a9ChangePasswordThenLogInAgain() throws Exception {
        MainActivity main = loggedIn();
        PersonalActivity per = openPersonal(main);
        click(per, R.id.per_rlayout3);
        changePassword(per, PASSWORD, "abcdef", "abcdef");
        // A successful change closes the personal screen, and the backend's password_md5 must then
        // equal Encryption.MD5 of the new password.
        waitUntil("password changed", per::isFinishing);
        assertEquals(Encryption.MD5("abcdef", 16), user().getString("password_md5"));
        backToMain();
        // After the change the saved password is empty and MainActivity has queued LoginActivity;
        // logging in with the new password stores it again.
        assertEquals("", ConfigApp.getPassword());
        LoginActivity login = start(LoginActivity.class, nextStarted(main, LoginActivity.class));
        logIn(login, PHONE, "abcdef");
        assertEquals("abcdef", ConfigApp.getPassword());
    }

    @Test
    public void passwordChangeChecksItsFields() throws Exception {
        PersonalActivity per = openPersonal(loggedIn());
        click(per, R.id.per_rlayout3);
        // Each case breaks one rule, so the tip shown identifies that rule: empty old password,
        // empty new or repeat, old value "12345", new value "abcde", and a repeat that differs.
        // None of them may close the screen.
        assertPasswordRefused(per, "", "abcdef", "abcdef", R.string.login_error_tip_2);
        assertPasswordRefused(per, PASSWORD, "", "abcdef", R.string.reg_error_tip_3);
        assertPasswordRefused(per, PASSWORD, "abcdef", "", R.string.reg_error_tip_3);
        assertPasswordRefused(per, "12345", "abcdef", "abcdef", R.string.login_error_tip_4);
        assertPasswordRefused(per, PASSWORD, "abcde", "abcde", R.string.reg_error_tip_4);
        assertPasswordRefused(per, PASSWORD, "abcdef", "abcdeg", R.string.reg_error_tip_2);
        // "654321" passes the local checks but is not the account's password, so the refusal comes
        // back from the backend as rsp_code_105, and the stored hash stays that of PASSWORD.
        changePassword(per, "654321", "abcdef", "abcdef");
        waitUntil("server refuses the old password", () -> per.getString(R.string.rsp_code_105).equals(lastToast()));
        assertFalse(per.isFinishing());
        assertEquals(Encryption.MD5(PASSWORD, 16), user().getString("password_md5"));
    }

    @Test
    public void a10AvatarFromTheGalleryIsUploadedAndShown() throws Exception {
        // Storage permission is granted first. The right menu's top area opens the photo menu,
        // whose text2 item starts ACTION_PICK with request code 1002.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = loggedIn();
        click(main, R.id.m_top_img_r);
        click(main, R.id.r_layout_top);
        choose(R.id.text2);
        ShadowActivity.IntentForResult pick = nextForResult(main, 1002);
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The shadow content resolver serves the picked uri as a PNG of the 40 by 24 picture. A
        // 40-pixel-wide avatar in both the menu and the top bar shows the new image was loaded,
        // and a non-empty head_sign shows the backend received it.
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(main.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(picture(Bitmap.CompressFormat.PNG)));
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        waitUntil("new avatar shown", () -> avatarWidth(main, R.id.r_head_img) == 40 && avatarWidth(main, R.id.m_top_img_r) == 40);
        assertFalse(user().getString("head_sign").isEmpty());
    }

    @Test
    public void a10AvatarFromTheCameraInPersonalInfo() throws Exception {
        // Both permissions are granted; the text1 item starts ACTION_IMAGE_CAPTURE with request
        // code 1001.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity main = loggedIn();
        PersonalActivity per = openPersonal(main);
        click(per, R.id.per_text1);
        choose(R.id.text1);
        ShadowActivity.IntentForResult capture = nextForResult(per, 1001);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The capture result carries no data, so the photo is written beforehand to dm_head.jpg
        // under ConfigApp.getSDCardPath().
        try (FileOutputStream out = new FileOutputStream(new File(ConfigApp.getSDCardPath(), "dm_head.jpg"))) {
            out.write(picture(Bitmap.CompressFormat.JPEG));
        }
        shadowOf(per).receiveResult(capture.intent, Activity.RESULT_OK, null);
        // Receiving the photo finishes PersonalActivity; its result code and intent reach
        // MainActivity under personalIntent (request 110).
        assertTrue(per.isFinishing());
        shadowOf(main).receiveResult(personalIntent, shadowOf(per).getResultCode(), shadowOf(per).getResultIntent());
        waitUntil("new avatar shown", () -> avatarWidth(main, R.id.r_head_img) == 40);
        assertFalse(user().getString("head_sign").isEmpty());
    }

    @Test
    public void a11AvatarAndNicknameShowOnceStorageIsAllowed() {
        MainActivity main = loggedIn();
        assertEquals("Demo", MainScreenJobsTest.text(main, R.id.r_nick));
        // Before storage is allowed, the menu shows the nickname but only the placeholder avatar
        // (-1).
        assertEquals(-1, avatarWidth(main, R.id.r_head_img));
        // The system's permission dialog, asked for when the menu was built; the user allows it.
        ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.intent.getAction());
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The permission is granted in the shadow application and the matching permission result
        // is delivered; together they act as the user's consent, after which both avatars load at
        // width 32.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, storage)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
        waitUntil("avatar shown", () -> avatarWidth(main, R.id.r_head_img) == 32 && avatarWidth(main, R.id.m_top_img_r) == 32);
    }

    @Test
    public void a12LogOut() {
        MainActivity main = loggedIn();
        click(main, R.id.m_top_img_r);
        click(main, R.id.r_btn_exit);
        LoginActivity login = start(LoginActivity.class, nextStarted(main, LoginActivity.class));
        assertEquals(PHONE, MainScreenJobsTest.text(login, R.id.login_edit_name));
        assertEquals("", MainScreenJobsTest.text(login, R.id.login_edit_pass));
        // Logging out keeps the phone for the next login, empties the password field and leaves
        // MainLogic's getOtrees list empty.
        assertTrue(MainLogic.getIns().getOtrees().isEmpty());
    }

    // ---------------------------------------------------------------- helpers

    private static JSONObject user() {
        // The user is matched by telephone against PHONE under the BackendServer class lock the
        // tests take around BackendServer.state(); null comes back when no entry matches.
        synchronized (BackendServer.class) {
            JSONArray users = BackendServer.state().optJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                if (PHONE.equals(users.optJSONObject(i).optString("telephone"))) {
                    return users.optJSONObject(i);
                }
            }
            return null;
        }
    }

    /** Right menu, "personal info": the screen MainActivity starts for result 110. */
    private PersonalActivity openPersonal(MainActivity main) {
        // m_top_img_r opens the right menu and r_text_2 its personal info entry. The started
        // intent is taken from MainActivity's queue, kept in personalIntent and used to create the
        // screen.
        click(main, R.id.m_top_img_r);
        click(main, R.id.r_text_2);
        personalIntent = nextForResult(main, 110).intent;
        return start(PersonalActivity.class, personalIntent);
    }

    /** Back on the main screen from a screen it started. */
    private void backToMain() {
        // Replays MainActivity's lifecycle from pause through resume, as when the activity on top
        // of it finishes. The idle then lets work posted during restart and resume complete.
        mainController.pause().stop().restart().start().resume();
        idle();
    }

    private static ShadowActivity.IntentForResult nextForResult(Activity from, int requestCode) {
        ShadowActivity.IntentForResult next;
        // Pops started-for-result intents in order and drops those with other request codes, so a
        // permission request queued earlier does not hide the one wanted. fail throws, so the null
        // return is never reached.
        while ((next = shadowOf(from).getNextStartedActivityForResult()) != null) {
            if (next.requestCode == requestCode) {
                return next;
            }
        }
        fail("nothing started for result " + requestCode);
        return null;
    }

    /** Taps an item of the photo menu (text1 camera, text2 gallery). */
    private static void choose(int item) {
        // The application's latest popup window is the photo menu just opened; it must be showing
        // before an item is clicked.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(item).performClick();
        idle();
    }

    private static byte[] picture(Bitmap.CompressFormat format) {
        // A 40 by 24 red bitmap, compressed at quality 90 into the given format; its width, 40, is
        // what avatarWidth later reports for an uploaded avatar.
        Bitmap bmp = Bitmap.createBitmap(40, 24, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(format, 90, out);
        return out.toByteArray();
    }

    /** Width of the avatar bitmap shown, or -1 for the built-in placeholder. */
    private static int avatarWidth(Activity a, int id) {
        // Placeholders are recognised by the resource the drawable was created from. Any drawable
        // that is not a BitmapDrawable also gives -1; otherwise the result is the bitmap's width,
        // for example 40 for picture().
        Drawable d = ((ImageView) a.findViewById(id)).getDrawable();
        boolean placeholder = shadowOf(d).getCreatedFromResId() == R.drawable.per_head_default
                || shadowOf(d).getCreatedFromResId() == R.drawable.home_right_icon_bg;
        return placeholder || !(d instanceof BitmapDrawable) ? -1 : ((BitmapDrawable) d).getBitmap().getWidth();
    }

    private static void changePassword(PersonalActivity per, String old, String pwd, String again) {
        type(per, R.id.pwd_edit1, old);
        type(per, R.id.pwd_edit2, pwd);
        type(per, R.id.pwd_edit3, again);
        click(per, R.id.per_ok_id);
    }

    private static void assertPasswordRefused(PersonalActivity per, String old, String pwd, String again, int tip) {
        // Toasts are reset first, so lastToast can only be this attempt's tip and not one left
        // from a previous case.
        ShadowToast.reset();
        changePassword(per, old, pwd, again);
        assertEquals(per.getString(tip), lastToast());
        assertFalse(per.isFinishing());
    }
}
