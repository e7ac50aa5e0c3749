/*
 * Stand-in for the Baidu location SDK (a vendor service, not served by any registry):
 * a fix taken from an android.location.Location.
 */
package com.baidu.location;

import android.location.Location;

public class BDLocation {

    private final Location location;

    public BDLocation(Location location) {
        this.location = location;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    /**
     * Always 0 here; the SDK returns a fix-type code.
     */
    public int getLocType() {
        return 0;
    }

    public String getLocTypeDescription() {
        return location.getProvider();
    }
}
