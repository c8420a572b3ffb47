/*
 * Robolectric tests of PowerActivity, opened from the main screen's More panel. They cover the
 * checker's access level, the member list, removing a member, handing over the master role, and
 * adding members from phone contacts or by a QR card. openPower reaches the screen and openMembers
 * switches to the member tab. Each test acts through views or popup rows, then waits until
 * BackendServer's data, MainLogic or an adapter reflects the change. Reads and edits of
 * BackendServer.state() hold the BackendServer.class lock, and checker() always reads the first
 * device there.
 */
package com.mx.elvovel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mx.elvovel.bean.User;
import com.mx.elvovel.logic.MainLogic;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.backend.BackendServer;

/** Jobs F1-F6: the checker's access and family members (More panel → PowerActivity). */
public class FamilyJobsTest extends JobTestBase {

    @Test
    public void f1SetWhoMayAccessTheDevice() throws Exception {
        PowerActivity power = openPower();
        // power_r1_r1 opens the access choice. Before any change, img3 marks the current level
        // "user".
        click(power, R.id.power_r1_r1);
        assertEquals(View.VISIBLE, power.findViewById(R.id.power_r2_img3).getVisibility()); // "user" now
        // Choosing r2_r1 sets "guest". The test waits for BackendServer's device, then the
        // caozuochenggong toast, then checks MainLogic and the img1 mark.
        click(power, R.id.power_r2_r1);
        waitUntil("access set", () -> "guest".equals(checker().optString("access")));
        waitUntil("toast", () -> power.getString(R.string.caozuochenggong).equals(lastToast()));
        assertEquals("guest", MainLogic.getIns().getDeviceInfo().getAccess());
        assertEquals(View.VISIBLE, power.findViewById(R.id.power_r2_img1).getVisibility());
    }

    @Test
    public void f2ViewFamilyMembers() {
        PowerActivity power = openMembers();
        // The head row shows the logged-in PHONE. The one member row shows the family member's
        // number and nickname.
        assertEquals(PHONE, ((TextView) power.findViewById(R.id.head_layout).findViewById(R.id.text2)).getText().toString());
        ListView members = power.findViewById(R.id.power_listview_id);
        assertEquals(1, members.getAdapter().getCount());
        assertEquals("13900000000", text(row(members, 0), R.id.text2));
        assertEquals("Family", text(row(members, 0), R.id.text1));
    }

    @Test
    public void f3RemoveAMember() throws Exception {
        PowerActivity power = openMembers();
        ListView members = power.findViewById(R.id.power_listview_id);
        // text3 on a member row asks to remove that member. After OK, the list reloads empty and
        // the device's users lose u1002.
        row(members, 0).findViewById(R.id.text3).performClick();
        confirm();
        waitUntil("member list reloaded", () -> members.getAdapter().getCount() == 0);
        assertFalse(checker().getJSONObject("users").has("u1002"));
    }

    @Test
    public void f4HandTheAdminRoleToAMember() throws Exception {
        PowerActivity power = openMembers();
        // text4 hands the master role to the member. The screen closes afterwards and the two
        // roles are swapped in BackendServer's data.
        row(power.findViewById(R.id.power_listview_id), 0).findViewById(R.id.text4).performClick();
        confirm();
        waitUntil("closed", power::isFinishing);
        JSONObject roles = checker().getJSONObject("users");
        assertEquals("master", roles.getString("u1002"));
        assertEquals("user", roles.getString("u1001"));
    }

    @Test
    public void f5AddARegisteredContact() throws Exception {
        // Only Grandma's number is added to BackendServer's users (as u1003), so she is the
        // registered contact and Neighbour is not.
        contacts("Neighbour", "13700000000", "Grandma", "13600000000");
        synchronized (BackendServer.class) {
            BackendServer.state().getJSONArray("users").put(new JSONObject().put("user_id", "u1003")
                    .put("telephone", "13600000000").put("nickname", "Nana").put("app_key", "ak-u1003"));
        }
        PowerActivity power = openMembers();
        ListView phoneList = openContacts(power);
        // The wait ends once the first contact row has role "user", so the registered contact is
        // listed first.
        waitUntil("registered contact first", () -> "user".equals(((User) phoneList.getAdapter().getItem(0)).getRole()));
        assertEquals("Grandma", text(row(phoneList, 0), R.id.text1));
        // text3 on a contact row copies that number into power_r5_text2. power_r5_btn2 then adds
        // the contact, so the list grows to two and u1003 is stored as "user".
        row(phoneList, 0).findViewById(R.id.text3).performClick();
        idle();
        assertEquals("13600000000", text(power.findViewById(R.id.power_r5_text2), 0));
        click(power, R.id.power_r5_btn2);
        ListView members = power.findViewById(R.id.power_listview_id);
        waitUntil("member added", () -> members.getAdapter().getCount() == 2);
        assertEquals("user", checker().getJSONObject("users").getString("u1003"));
    }

    @Test
    public void f5InviteAnUnregisteredContactBySmsThenReopenContacts() throws Exception {
        contacts("Neighbour", "13700000000");
        PowerActivity power = openMembers();
        ListView phoneList = openContacts(power);
        // The only contact is not registered. Adding him opens the invite panel, which names him,
        // and the reply shows the rsp_code_104 toast.
        row(phoneList, 0).findViewById(R.id.text3).performClick();
        idle();
        click(power, R.id.power_r5_btn2);
        assertEquals(View.VISIBLE, power.findViewById(R.id.power_rlayout_6).getVisibility());
        assertEquals(power.getString(R.string.yaoqing) + "Neighbour" + power.getString(R.string.chengweijiatingchengyuan),
                text(power.findViewById(R.id.power_r6_text1), 0));
        waitUntil("not a user", () -> power.getString(R.string.rsp_code_104).equals(lastToast()));
        type(power, R.id.power_r6_edit1, "Join us");
        // Sending the invite starts an ACTION_VIEW on the mms-sms URI for his number, with the
        // typed text as sms_body. The screen then goes back to the contacts panel.
        click(power, R.id.power_r6_btn1);
        Intent sms = shadowOf(power).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("content://mms-sms/13700000000", sms.getDataString());
        assertEquals("Join us", sms.getStringExtra("sms_body"));
        assertEquals(View.VISIBLE, power.findViewById(R.id.power_rlayout_4).getVisibility());
        // Within a week the contacts come back with the cached (here empty) sync result.
        power.onBackPressed();
        settle();
        click(power, R.id.top_add_img);
        // Reopening the contacts from the "+" popup shows the panel again, still holding the one
        // contact.
        popupRow(R.id.power_popup_layout1);
        assertEquals(View.VISIBLE, power.findViewById(R.id.power_rlayout_4).getVisibility());
        assertEquals(1, phoneList.getAdapter().getCount());
    }

    /** Contacts not allowed (the More panel's request refused): none are read, and nothing fails. */
    @Test
    public void f5ContactsNotAllowed() throws Exception {
        contacts("Neighbour", "13700000000");
        // Permission is withdrawn after contacts() granted it, so the provider's query now throws
        // SecurityException.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        List<Throwable> thrown = new ArrayList<>();
        // The default handler collects exceptions thrown on any thread and is restored in finally
        // so later tests are not affected.
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        try {
            PowerActivity power = openMembers();
            // The 500 ms sleep gives background threads time to run into the provider before
            // settle drains the main looper.
            Thread.sleep(500);
            settle();
            assertEquals("[]", thrown.toString());
            assertEquals(0, ((ListView) power.findViewById(R.id.power_r4_listview_id)).getAdapter().getCount());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
        }
    }

    @Test
    public void f6AddAMemberByQrCard() throws Exception {
        PowerActivity power = openMembers();
        // The "+" popup's second row opens CardActivity and asks for a card with role "user".
        click(power, R.id.top_add_img);
        popupRow(R.id.power_popup_layout2);
        Intent intent = nextStarted(power, CardActivity.class);
        assertEquals("user", intent.getStringExtra("role"));
        CardActivity card = start(CardActivity.class, intent);
        ImageView qr = card.findViewById(R.id.card_img_1);
        // The wait ends only once the ImageView holds a bitmap wider than 48 px.
        waitUntil("QR card", () -> qr.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 48);
        assertEquals(card.getString(R.string.card_tip_1), text(card.findViewById(R.id.card_tip), 0));
        String key;
        // The card creates a share in BackendServer's data whose role must match the intent's.
        synchronized (BackendServer.class) {
            JSONObject shares = BackendServer.state().getJSONObject("shares");
            key = shares.keys().next();
            assertEquals("user", shares.getJSONObject(key).getString("role"));
        }
        // The shown bitmap's pixels are decoded with ZXing. The text must be the link that ends
        // with the share's key.
        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
        assertEquals("http://m.qrlink.example/app.html?key=" + key, text);
    }

    // ---------------------------------------------------------------- helpers

    private PowerActivity openPower() {
        // From the logged-in main screen, m_b_menu_4 opens the More panel and more_img4 starts
        // PowerActivity.
        MainActivity main = loggedIn();
        click(main, R.id.m_b_menu_4);
        click(main, R.id.more_img4);
        return start(PowerActivity.class, nextStarted(main, PowerActivity.class));
    }

    private PowerActivity openMembers() {
        PowerActivity power = openPower();
        // power_r1_r2 switches to the member tab. settle lets the member reply be shown before the
        // test reads the list.
        click(power, R.id.power_r1_r2);
        settle();
        return power;
    }

    /** "+" → phone contacts, once the contacts have been read. */
    private static ListView openContacts(PowerActivity power) {
        // The contacts are read once the screen opens. The wait makes sure the list is filled
        // before the "+" popup is used.
        ListView phoneList = power.findViewById(R.id.power_r4_listview_id);
        waitUntil("contacts read", () -> phoneList.getAdapter().getCount() > 0);
        click(power, R.id.top_add_img);
        popupRow(R.id.power_popup_layout1);
        // A non-zero contacts sync time in ConfigApp marks the sync reply as handled.
        waitUntil("contacts synced", () -> com.mx.elvovel.logic.ConfigApp.getTelePhoneSynTime() != 0);
        settle();
        return phoneList;
    }

    /** The phone's contacts, allowed to the app, as the system contacts provider gives them: name, number pairs. */
    private static void contacts(String... nameNumber) {
        // Grants the permission, then registers a provider for the contacts authority so the app's
        // queries reach it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                // Permission is checked on each query, so denying it later makes the query throw,
                // as the platform's provider does.
                if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("Permission Denial: requires android.permission.READ_CONTACTS");
                }
                // Columns contact_id, display_name and data1. The id is the pair's index i (0, 2,
                // 4, …).
                MatrixCursor c = new MatrixCursor(new String[] {"contact_id", "display_name", "data1"});
                // Arguments are read two at a time, so an odd count throws
                // ArrayIndexOutOfBoundsException on the last name.
                for (int i = 0; i < nameNumber.length; i += 2) {
                    c.addRow(new Object[] {i, nameNumber[i], nameNumber[i + 1]});
                }
                return c;
            }

            @Override
            public boolean onCreate() {
                // The remaining provider methods do nothing: no type, insert, delete or update is
                // served.
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
    }

    private static void popupRow(int id) {
        // Clicks the row with this id in the popup window Robolectric saw last, then idles so the
        // click's work runs.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(id).performClick();
        idle();
    }

    /** OK on the confirm popup. */
    private static void confirm() {
        popupRow(R.id.p_ok);
    }

    private static void settle() {
        // Advances the main looper's clock by 600 ms, so messages posted with delays up to that
        // long also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View v, int id) {
        // An id of 0 means v itself is the TextView to read.
        return ((TextView) (id == 0 ? v : v.findViewById(id))).getText().toString();
    }

    private static JSONObject checker() {
        synchronized (BackendServer.class) {
            // The first device in BackendServer's data is the checker. The opt calls return null
            // instead of throwing when a part is missing.
            return BackendServer.state().optJSONArray("devices").optJSONObject(0);
        }
    }
}
