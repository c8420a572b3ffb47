/*
 * Walks the app's first screens in order (login, main screen, then the opened left menu) and saves
 * a PNG of each one. Between steps it lets the main looper run, so each picture shows the screen
 * after its pending work.
 */
package com.mx.elvovel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.mx.elvovel.logic.MainLogic;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone's launcher does, with the backend stand-in running: AppApplication,
 * MainActivity from the launcher intent, the LoginActivity it opens, then the data file's account
 * logged in, and its device list in the left menu. For each screen it prints its name and saves a picture in target/screens.
 * Run: mvn -q test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends JobTestBase {
    @Test
    public void start() throws Exception {
        LoginActivity login = launch();
        show(login, "1-login");
        MainActivity main = logIn(login, PHONE, PASSWORD);
        show(main, "2-main");
        click(main, R.id.m_top_img_l);
        // Advancing the main looper by a second runs the work posted after the tap, so the opened
        // menu is what gets drawn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        show(main, "3-devices");
        System.out.println("devices: " + MainLogic.getIns().getDevices().size());
    }

    private static void show(Activity act, String name) throws Exception {
        idle();
        View root = act.getWindow().getDecorView();
        // A view that has not been laid out reports 0 for width or height, which createBitmap
        // rejects, so each side is at least 1 pixel.
        Bitmap bmp = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File dir = new File("target/screens");
        // mkdirs returns false when the folder already exists, which is fine here; if it truly
        // cannot be made, the FileOutputStream below throws.
        dir.mkdirs();
        // Each run overwrites the PNGs of the previous one, since the names are fixed.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + act.getClass().getSimpleName() + " -> target/screens/" + name + ".png");
    }
}
