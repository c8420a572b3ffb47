/*
 * Stand-in for the AMap location SDK (see LocationManagerProxy): a fix with the province and city
 * it lies in and, in the extras under "desc", its full address.
 */
package com.amap.api.location;

import android.location.Location;
import android.os.Bundle;

public class AMapLocation extends Location {
    private final String province;
    private final String city;

    public AMapLocation(String provider, String province, String city, String desc) {
        super(provider);
        this.province = province;
        this.city = city;
        Bundle extras = new Bundle();
        extras.putString("desc", desc);
        setExtras(extras);
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }
}
