/* Stand-in for Google Play services' com.google.android.gms.location.LocationRequest. */
package com.google.android.gms.location;

/**
 * How often updates are wanted. The stand-in asks every enabled provider at the interval, so the
 * fastest interval and the priority are taken but change nothing.
 */
public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long mInterval = 3600000;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
