/*
 * Stand-in for the AMap location SDK (com.amap.api.location), a vendor location service that is
 * not rebuilt. The fix it reports comes from system properties:
 *   amap.latitude, amap.longitude  (both needed; without them there is never a fix)
 *   amap.province, amap.city       (default "")
 *   amap.desc                      (the full address, given as the "desc" extra; default
 *                                   province + city)
 * A registered listener hears that fix once, on the main thread, unless removeUpdates comes first.
 * With no fix set it hears nothing, as when no fix can be had.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {
    private static LocationManagerProxy instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<AMapLocationListener, Runnable> updates = new HashMap<>();

    public static synchronized LocationManagerProxy getInstance(Context context) {
        if (instance == null) {
            instance = new LocationManagerProxy();
        }
        return instance;
    }

    /**
     * minTime and minDistance are ignored, and the listener hears at most one fix, posted once; in
     * the AMap SDK, minTime and minDistance pace repeated updates until removeUpdates is called.
     */
    public void requestLocationUpdates(final String provider, long minTime, float minDistance,
                                       final AMapLocationListener listener) {
        removeUpdates(listener);
        Runnable report = new Runnable() {
            @Override
            public void run() {
                updates.remove(listener);
                AMapLocation fix = currentFix(provider);
                if (fix != null) {
                    listener.onLocationChanged(fix);
                }
            }
        };
        updates.put(listener, report);
        handler.post(report);
    }

    public void removeUpdates(AMapLocationListener listener) {
        Runnable report = updates.remove(listener);
        if (report != null) {
            handler.removeCallbacks(report);
        }
    }

    private static AMapLocation currentFix(String provider) {
        String lat = System.getProperty("amap.latitude");
        String lng = System.getProperty("amap.longitude");
        if (lat == null || lng == null) {
            return null;
        }
        String province = System.getProperty("amap.province", "");
        String city = System.getProperty("amap.city", "");
        AMapLocation fix = new AMapLocation(provider, province, city,
                System.getProperty("amap.desc", province + city));
        fix.setLatitude(Double.parseDouble(lat));
        fix.setLongitude(Double.parseDouble(lng));
        return fix;
    }
}
