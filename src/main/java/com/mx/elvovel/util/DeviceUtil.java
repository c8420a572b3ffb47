/*
 * Static helpers that query the device through Android system services, mostly reached through the
 * application instance from AppApplication.getIns(), and a few that need an Activity or Context
 * passed in. They report network state, screen metrics, the Wi-Fi name, the time-zone offset and
 * whether the app is in the foreground. They also measure and release bitmaps, vibrate, open the
 * SMS composer and schedule a broadcast alarm. The class keeps no state of its own; getPhoneInfo
 * writes the screen size into the application object as a side effect.
 */
package com.mx.elvovel.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.Toast;

import com.mx.elvovel.AppApplication;

import java.io.ByteArrayOutputStream;
import java.util.Date;

public class DeviceUtil {
    /**
     * 网络是否连接
     *
     * @return true：连接，false：未连接
     */
    public static boolean isNetworkConnected() {
        // Uses the application context, so no Activity is needed; only the currently active
        // network is consulted.
        ConnectivityManager mConnectivityManager = (ConnectivityManager)
                AppApplication.getIns().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
        // No active network gives false; otherwise the result is isAvailable(), not isConnected().
        return mNetworkInfo != null ? mNetworkInfo.isAvailable() : false;
    }

    /**
     * 获取图片实际的大小
     * @param bitmap
     * @return long
     */
    public static long getBitmapLen(Bitmap bitmap){
        if(bitmap == null){
            return 0;
        }else{
            // The length is that of a JPEG encoded at quality 100, not the bitmap's in-memory
            // pixel size, and each call performs a full encode.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] imageInByte = stream.toByteArray();
            return imageInByte.length;
        }
    }

    /**
     * 清理图片资源
     * @param bitmap
     */
    public static void recycleBitmap(Bitmap bitmap){
        // The isRecycled check makes repeated calls on the same bitmap harmless, and null is
        // ignored.
        if(bitmap != null && !bitmap.isRecycled()){
            bitmap.recycle();
        }
    }

    /**
     * Schedules a one-shot broadcast that carries text under the extra key "text"; with
     * RTC_WAKEUP, begin_time is wall-clock milliseconds since the epoch and the alarm wakes the
     * device.
     */
    private static void setAlam(String text, long begin_time, String cycle) {
        if (cycle == null) {
            cycle = "0";
        }
        AlarmManager alarmManager = (AlarmManager) AppApplication.getIns()
                .getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.tengwang.chezhangguan.notice");
        intent.putExtra("text", text);
        // cycle becomes the request code, so a null cycle maps to 0 and different cycle values
        // give separate PendingIntents; a non-numeric cycle makes Integer.valueOf throw
        // NumberFormatException.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(AppApplication
                .getIns(), Integer.valueOf(cycle), intent, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, begin_time, pendingIntent);
    }

    /**
     * Returns the default display's width in pixels, as reported by getMetrics through the
     * activity's window manager.
     */
    public static int getPix(Activity activity) {
        WindowManager windowManager = activity.getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Same lookup as getPix, but returns the whole metrics object; getPhoneInfo uses it for both
     * width and height.
     */
    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        WindowManager windowManager = activity.getWindowManager();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }

    /**
     * 获取WIFI是否打开
     *
     * @return boolean WIFI是否打开
     */
    public static boolean isWifi() {
        boolean result = false;
        ConnectivityManager conMan = (ConnectivityManager) AppApplication.getIns()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netInfo != null) {
            NetworkInfo.State wifi = netInfo.getState();
            // CONNECTING also counts, so true can come before the link is usable; the Wi-Fi
            // network is checked whether or not it is the active one, so isWifi and is3G can both
            // be true.
            if (wifi == NetworkInfo.State.CONNECTED
                    || wifi == NetworkInfo.State.CONNECTING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * 获取手机数据网络是否打开
     *
     * @return boolean 手机数据网络是否打开
     */
    public static boolean is3G() {
        boolean result = false;
        ConnectivityManager conMan = (ConnectivityManager) AppApplication.getIns()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conMan
                .getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (netInfo != null) {
            NetworkInfo.State mobile = netInfo.getState();
            // Same rule as isWifi, applied to the mobile data network.
            if (mobile == NetworkInfo.State.CONNECTED
                    || mobile == NetworkInfo.State.CONNECTING) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Vibrates for 80 milliseconds; synchronized locks DeviceUtil.class for the duration of the
     * call.
     */
    public static synchronized void vibrate() {
        Vibrator vib = (Vibrator) AppApplication.getIns()
                .getSystemService(Context.VIBRATOR_SERVICE);
        vib.vibrate(80);
    }

    public static String getSsid(Context context) {
        WifiManager mWifiManager = (WifiManager) context.getSystemService(context.WIFI_SERVICE);
        WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
        String ssid = StringUtil.removeSSIDQuotes(wifiInfo.getSSID());
        // "<unknown ssid>" is what WifiInfo reports when no SSID is available; it and null both
        // become the empty string, so callers never get null.
        if ("<unknown ssid>".equals(ssid) || ssid == null) {
            ssid = "";
        }
        return ssid;
    }

    public static float getCurTimeZone() {
        // getTimezoneOffset is minutes west of UTC, so UTC+8 gives -480, /60 gives -8, *-1 gives
        // 8, returned as 8.0. Part hours stay, so UTC+5:30 (-330) gives 5.5.
        float zone = new Date().getTimezoneOffset() / 60f * -1;
        // The hours are turned into milliseconds and back, and the int cast drops any fraction of
        // a millisecond: 8.0 gives 28,800,000 and then 8.0 again, and 5.5 gives 19,800,000 and
        // then 5.5.
        int offset = (int) (zone * 3600 * 1000);
        return Float.valueOf(offset / (1000 * 3600.0f));
    }

    /**
     * Opens the messaging screen for telephone with smsBody prefilled, then listens for
     * SENT_SMS_ACTION broadcasts; act starts the intent and also owns the receiver, so it must be
     * a live Activity.
     */
    public static void sendSMS(String telephone, String smsBody, final Activity act) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        it.putExtra("sms_body", smsBody);
        it.setType("vnd.android-dir/mms-sms");
        it.setData(Uri.parse("content://mms-sms/" + telephone));
        act.startActivity(it);

        String SENT_SMS_ACTION = "SENT_SMS_ACTION";

        BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context _context, Intent _intent) {
                // Only RESULT_OK shows a toast; every other result code is ignored.
                switch (getResultCode()) {
                    case Activity.RESULT_OK:
                        Toast.makeText(act, "\u942d\ue15d\u4fca\u9359\u6226\ufffd\u4f79\u579a\u9354\ufffd", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        };
        // Each call registers a new receiver on act, and it reacts to any broadcast with the
        // SENT_SMS_ACTION action.
        act.registerReceiver(mBroadcastReceiver, new IntentFilter(
                SENT_SMS_ACTION));
    }


    //获取手机DeviceId  手机型号（型号 ,版本）版本号 SDK 分辨率
    public static String getPhoneInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        StringBuilder sb = new StringBuilder();

        // Every field starts with a newline, so the returned text begins with "\n".
        sb.append("\nDeviceId(IMEI) = " + tm.getDeviceId());
        sb.append("\nModel = " + android.os.Build.MODEL);
        sb.append("\nBrand = " + android.os.Build.BRAND);
        sb.append("\nVersion = " + android.os.Build.VERSION.RELEASE);
        sb.append("\nSDK=" + android.os.Build.VERSION.SDK);

        // context must be an Activity; any other Context makes this cast throw ClassCastException.
        Activity activity = (Activity) context;
        DisplayMetrics dm = getDisplayMetrics(activity);

        // Side effect: the screen height and width are stored on the application object each time
        // this runs.
        AppApplication.getIns().setScreen_h(dm.heightPixels);
        AppApplication.getIns().setScreen_w(dm.widthPixels);

        sb.append("\nPixel=" + dm.widthPixels + "x" + dm.heightPixels);

        LogUtil.d("\u7481\u60e7\ue62c\u6dc7\u2103\u4f05\u951b\ufffd" + sb.toString());
        return sb.toString();

    }

    public static boolean isRunningForeground (Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Looks only at the top activity of the most recent task and compares its package with
        // this app's package; an empty package name gives false.
        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
        String currentPackageName = cn.getPackageName();
        if (!TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(context.getPackageName())) {
            return true;
        }

        return false;
    }

}
