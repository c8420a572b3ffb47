/*
 * Drives the QR scan and device-share flows end to end under Robolectric, starting from a
 * logged-in MainActivity that opens either the share card or the scanner. The helpers give the
 * scanner real ZXing QR codes in one of two ways: as an NV21 preview frame pushed through the
 * shadow camera, or as a PNG returned to the picture chooser. Each test then checks where the
 * scanner ends up: the activity it starts, its toast, or whether it stays open. It also checks the
 * backend's JSON state, always read or changed under a lock on BackendServer.class. openScanner
 * must come first, since aimCamera and pickPicture both act on the CaptureActivity it returns.
 */
package com.mx.elvovel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.zxing.camera.CameraManager;
import com.mx.elvovel.zxing.decoding.RGBLuminanceSource;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import standin.backend.BackendServer;

/** Sharing a device by its QR card and scanning QR codes (camera frames and pictures are real QR codes). */
public class ScanShareJobsTest extends JobTestBase {

    /**
     * ZXing's writer may return a larger matrix than asked for when the code needs more modules,
     * but callers only read the requested width and height.
     */
    private static BitMatrix qr(String text, int w, int h) throws Exception {
        return new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
    }

    private static CaptureActivity openScanner(MainActivity main) {
        // The scanner is reached from the main screen's R.id.l_top_text2; the intent that click
        // started is then handed to start to create the CaptureActivity.
        click(main, R.id.l_top_text2);
        return start(CaptureActivity.class, nextStarted(main, CaptureActivity.class));
    }

    /** Aims the camera at a QR code: the preview surface comes up and the next frame shows the code. */
    private static void aimCamera(CaptureActivity scan, String text) throws Exception {
        SurfaceView preview = scan.findViewById(R.id.preview_view);
        // Robolectric's fake holder only records callbacks, so each one the scanner registered is
        // told of the surface here; the scanner is expected to open the camera read just below in
        // response.
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(preview.getHolder());
        }
        // CameraManager keeps its Camera in the private field "camera", so reflection gives the
        // shadowed camera whose preview size and preview callback the frame must match.
        Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is a square as tall as the preview, drawn at its left edge; for example, a
        // 480x320 preview gets a 320x320 code in columns 0 to 319.
        BitMatrix code = qr(text, size.height, size.height);
        // NV21 is a full-size Y plane followed by interleaved chroma at quarter resolution, hence
        // width*height*3/2 bytes; 480x320 gives 153600 + 76800 = 230400.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // Starting all white (luminance 0xFF) leaves the area right of the square as blank margin
        // around the code.
        java.util.Arrays.fill(nv21, (byte) 0xFF);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.height; x++) {
                // Only the Y plane is written, with a row stride of size.width: dark modules
                // become 0 and light ones 0xFF.
                nv21[y * size.width + x] = code.get(x, y) ? 0 : (byte) 0xFF;
            }
        }
        // 128 is the neutral chroma value, so the frame is colourless and only its luminance
        // carries the code.
        java.util.Arrays.fill(nv21, size.width * size.height, nv21.length, (byte) 128);
        // Hands the frame to whatever preview callback the scanner set on the camera, just as one
        // captured frame would arrive.
        shadowOf(camera).invokePreviewCallback(nv21);
    }

    /** Picks a picture from the gallery: a PNG of the text's QR code, or a blank one for null. */
    private static void pickPicture(CaptureActivity scan, String text) throws Exception {
        click(scan, R.id.right_img);
        // The request is taken from those started for result, so the picture below can be answered
        // to that very request.
        Intent pick = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
        // For null, a 300x300 BitMatrix with no bits set gives a plain white picture with no code
        // in it.
        BitMatrix code = text == null ? new BitMatrix(300) : qr(text, 300, 300);
        Bitmap bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                bmp.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/42");
        // The scanner reads the picture through its ContentResolver, so the PNG bytes are
        // registered under the URI it will be given.
        shadowOf(scan.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Answers the chooser as if the user had picked that URI, which is what the scanner then
        // decodes.
        shadowOf(scan).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
    }


    private static String decode(Bitmap bmp) throws Exception {
        // Decodes with the app's RGBLuminanceSource; ZXing's decode throws when no code is found,
        // which fails the test.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bmp)))).getText();
    }

    @Test
    public void s1s2ShareCardShowsTheBackendsKeyAndSharesItsPicture() throws Exception {
        MainActivity main = loggedIn();
        click(main, R.id.m_menu_share);
        CardActivity card = start(CardActivity.class, nextStarted(main, CardActivity.class));
        assertEquals(card.getString(R.string.card_tip_2), ((TextView) card.findViewById(R.id.card_tip)).getText().toString());
        ImageView img = card.findViewById(R.id.card_img_1);
        // The card picture is set only after the share key arrives, so the test waits for a
        // BitmapDrawable before decoding it.
        waitUntil("share key", () -> img.getDrawable() instanceof BitmapDrawable);
        String url = decode(((BitmapDrawable) img.getDrawable()).getBitmap());
        // The key is everything after "?key=", which is 5 characters long; a URL ending in
        // "?key=s-9" gives "s-9".
        String key = url.substring(url.indexOf("?key=") + 5);
        synchronized (BackendServer.class) {
            JSONObject share = BackendServer.state().getJSONObject("shares").getJSONObject(key);
            // The share the card encodes must give the guest role for the device MainLogic holds
            // as current.
            assertEquals("guest", share.getString("role"));
            assertEquals(MainLogic.getIns().getDeviceInfo().getDeviceId(), share.getString("device_id"));
        }
        // S2: the card picture goes to the system share sheet
        click(card, R.id.ok_id);
        // The ok button must open a chooser wrapping an ACTION_SEND intent that carries the card
        // picture as EXTRA_STREAM.
        Intent chooser = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void s3AcceptSharedDeviceByScanningItsCard() throws Exception {
        synchronized (BackendServer.class) {
            // The share s-test is put on the backend before login, so the card scanned below has a
            // known key to accept.
            BackendServer.state().getJSONObject("shares").put("s-test", new JSONObject()
                    .put("product_id", "P2001").put("device_id", "d2002").put("role", "guest").put("owner", "u1001"));
        }
        MainActivity main = logIn(launch(), "13900000000", "654321");
        // The device count before scanning lets the test require exactly one more device
        // afterwards.
        int before = MainLogic.getIns().getDevices().size();
        CaptureActivity scan = openScanner(main);
        aimCamera(scan, "http://m.qrlink.example/app.html?key=s-test");
        // The scanner finishing marks that the key was handled, and the last toast must then be
        // R.string.tianjiachenggong.
        waitUntil("share added", () -> scan.isFinishing());
        assertEquals(scan.getString(R.string.tianjiachenggong), lastToast());
        // Pausing and resuming the main screen is expected to reload its device list, which must
        // grow by one.
        mainController.pause().resume();
        waitUntil("device list", () -> MainLogic.getIns().getDevices().size() == before + 1);
    }

    @Test
    public void q1CameraScanOfDeviceCodeOpensNetworkSetup() throws Exception {
        MainActivity main = loggedIn();
        CaptureActivity scan = openScanner(main);
        String text = "http://m.brand-a.example/app.html?sn=DMEAAP300002";
        aimCamera(scan, text);
        waitUntil("decoded", () -> scan.isFinishing());
        // A device code is passed on unchanged as the "result" extra of NetConnectActivity.
        assertEquals(text, nextStarted(scan, NetConnectActivity.class).getStringExtra("result"));
        // A successful decode must also make the device vibrate for 200 ms.
        assertEquals(200, shadowOf((Vibrator) scan.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void q2PictureOfScreenCodeOpensProjection() throws Exception {
        MainActivity main = loggedIn();
        CaptureActivity scan = openScanner(main);
        pickPicture(scan, "http://m.qrlink.example/screen.html?screen=SCR42");
        waitUntil("projection", () -> scan.isFinishing());
        // The screen id after "screen=" goes to TouYingActivity, and the backend records the
        // scanning user on its first screen entry.
        assertEquals("SCR42", nextStarted(scan, TouYingActivity.class).getStringExtra("screen_id"));
        synchronized (BackendServer.class) {
            assertEquals("u1001", BackendServer.state().getJSONArray("screens").getJSONObject(0).getString("scanned_by"));
        }
    }

    @Test
    public void scanFailures() throws Exception {
        MainActivity main = loggedIn();
        int before = MainLogic.getIns().getDevices().size();
        CaptureActivity scan = openScanner(main);
        pickPicture(scan, null);
        // A picture without a code only gives a toast and leaves the scanner open, so the camera
        // check below reuses the same activity.
        waitUntil("no code", () -> scan.getString(R.string.result_code_error).equals(lastToast()));
        // a card whose share key the server no longer knows
        aimCamera(scan, "http://m.qrlink.example/app.html?key=s-gone");
        // An unknown key must give the rsp_code_315 toast, keep the scanner open and add no
        // device.
        waitUntil("refused", () -> scan.getString(R.string.rsp_code_315).equals(lastToast()));
        assertFalse(scan.isFinishing());
        assertEquals(before, MainLogic.getIns().getDevices().size());
    }
}
