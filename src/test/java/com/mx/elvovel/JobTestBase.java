/*
 * Base class for the job tests: it runs the app's real screens under Robolectric against
 * BackendServer, which is started once per class and reset before each test. Before each test it
 * clears and refills the list of created screens, registers an SD-card volume and resets the
 * backend; after each test it tears down the app's static logic singletons and timers. A
 * ReceiverContext shadow uses the screen list so that broadcast receivers get their owning screen
 * as context. launch, logIn and loggedIn rebuild the user's path in order: launch MainActivity,
 * build the LoginActivity it asked for, log in, hand the result back, and wait for the device
 * list.
 */
package com.mx.elvovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application.ActivityLifecycleCallbacks;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mx.elvovel.logic.AirMadeLogic2;
import com.mx.elvovel.logic.ApLogic;
import com.mx.elvovel.logic.BindLogic;
import com.mx.elvovel.logic.MainLogic;
import com.mx.elvovel.logic.NextLogic;
import com.mx.elvovel.network.MRequest;
import com.mx.elvovel.network.TimerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.backend.BackendServer;

/** Runs the app's own screens against the backend stand-in; each job test starts where a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JobTestBase.ReceiverContext.class)
public abstract class JobTestBase {
    /**
     * The account loggedIn signs in with; loggedIn also asserts that ConfigApp stored this phone.
     */
    public static final String PHONE = "13800000000";
    public static final String PASSWORD = "123456";

    protected ActivityController<MainActivity> mainController;

    /**
     * Static so the static shadow class can reach it. It is filled on activity creation and
     * cleared before each test, but never pruned on destroy, so finished screens stay listed until
     * then.
     */
    private static final List<Activity> screens = new ArrayList<Activity>();

    /**
     * Android hands a receiver that a screen registered that screen as its context (MPushReceiver casts
     * it to MCallback); Robolectric hands it the sender's, and registers every screen's receivers on
     * one shared context. This gives the receiver the screen that holds it (and so registered it).
     */
    @Implements(BroadcastReceiver.class)
    public static class ReceiverContext extends ShadowBroadcastReceiver {
        @RealObject
        BroadcastReceiver real;

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            for (Activity a : screens) {
                for (Class<?> c = a.getClass(); c != Activity.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (!Modifier.isStatic(f.getModifiers()) && BroadcastReceiver.class.isAssignableFrom(f.getType())
                                && ReflectionHelpers.getField(a, f.getName()) == real) {
                            context = a;
                        }
                    }
                }
            }
            super.onReceive(context, intent, abort);
        }
    }

    @Before
    public void trackScreens() {
        screens.clear();
        // Every activity created from here on is recorded, whether a test built it with
        // Robolectric or the app started it.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle state) {
                screens.add(a);
            }

            public void onActivityStarted(Activity a) {
            }

            public void onActivityResumed(Activity a) {
            }

            public void onActivityPaused(Activity a) {
            }

            public void onActivityStopped(Activity a) {
            }

            public void onActivitySaveInstanceState(Activity a, Bundle state) {
            }

            public void onActivityDestroyed(Activity a) {
            }
        });
    }

    @BeforeClass
    public static void startBackend() {
        BackendServer.start();
    }

    @Before
    public void resetBackend() {
        BackendServer.reset();
    }

    /** The phone's SD card, where the app keeps pictures (else FileUtils finds no SD path). */
    @Before
    public void sdCard() {
        File sd = Environment.getExternalStorageDirectory();
        // The directory must exist before it is registered as a mounted volume, so the app finds
        // an SD path.
        sd.mkdirs();
        StorageManager sm = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("sd", sd, "SD", Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
    }

    @After
    public void clearLogic() {
        TimerManager.destory();
        MainLogic.destroy();
        NextLogic.detroy();
        ApLogic.detroy();
        BindLogic.detroy();
        AirMadeLogic2.destroy();
        MRequest.destory();
    }

    /** Runs the main looper until the condition holds (the backend answers on other threads). */
    protected static void waitUntil(String what, Callable<Boolean> condition) {
        // The deadline is 15 s of wall-clock time. The condition is checked before any idling, so
        // an already-true condition returns at once. Each round advances the looper's simulated
        // clock 20 ms, then sleeps 10 ms so backend threads can post replies. fail throws an
        // AssertionError, which the catch of Exception does not catch, so a timeout surfaces as
        // is; exceptions thrown by the condition come back wrapped with the label.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    protected static void idle() {
        // This runs only the tasks already due, without moving the simulated clock. Delayed posts
        // need idleFor or waitUntil.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity act, int id) {
        act.findViewById(id).performClick();
        // Idling after the click runs whatever the click handler posted to the main thread before
        // the caller asserts.
        idle();
    }

    protected static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    /** The next started Activity of the given class, skipping system screens such as the permission dialog. */
    protected static Intent nextStarted(Activity from, Class<?> cls) {
        Intent next;
        // This consumes the started-activity queue. Non-matching intents, including implicit ones
        // with no component, are discarded and are no longer available to later calls. The return
        // after fail exists only because the compiler cannot see that fail throws.
        while ((next = shadowOf(from).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                return next;
            }
        }
        fail("no " + cls.getSimpleName() + " started");
        return null;
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup takes the activity through create, start and resume, so its views and listeners
        // are live on return.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The text of the app's last toast: MToastUtils shows it in its own view, plain toasts have none. */
    protected static String lastToast() {
        Toast t = ShadowToast.getLatestToast();
        // A toast with no custom view, or one without text_1, falls back to the shadow's plain
        // toast text.
        TextView text = t == null || t.getView() == null ? null : (TextView) t.getView().findViewById(R.id.text_1);
        return text != null ? text.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    /** Starts the app as the launcher does; returns the login screen that MainActivity opens. */
    protected LoginActivity launch() {
        // Robolectric does not start the LoginActivity that MainActivity requests. The idle lets
        // MainActivity issue that request, and the test then builds the login screen from the
        // captured intent.
        mainController = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        idle();
        return start(LoginActivity.class, nextStarted(mainController.get(), LoginActivity.class));
    }

    /** Logs in on the login screen and hands its result back to MainActivity, as the system would. */
    protected MainActivity logIn(LoginActivity login, String phone, String password) {
        type(login, R.id.login_edit_name, phone);
        type(login, R.id.login_edit_pass, password);
        click(login, R.id.login_btn);
        // Login completes asynchronously. The login screen finishing is the sign that it has set
        // its result.
        waitUntil("login", () -> login.isFinishing());
        MainActivity main = mainController.get();
        // The login screen's own intent identifies the request that MainActivity made. Without
        // this hand-back, MainActivity never learns that login succeeded.
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        // The device list arrives in a further backend round trip after login, so callers would
        // otherwise see a null device info.
        waitUntil("device list", () -> MainLogic.getIns().getDeviceInfo() != null);
        return main;
    }

    /** The usual start of a job: the app launched and the data file's account logged in. */
    protected MainActivity loggedIn() {
        MainActivity main = logIn(launch(), PHONE, PASSWORD);
        assertNotNull(MainLogic.getIns().getDeviceInfo());
        assertEquals(PHONE, com.mx.elvovel.logic.ConfigApp.getTelephone());
        return main;
    }
}
