/*
 * Stand-in for Google Play services' location API (play-services-location): its served client talks
 * to the Google Play services app, which the host here lacks, so it never connects. This one hands
 * on to Android's own LocationManager. Only the members that TabWidget calls.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long interval;
    long fastestInterval;
    int priority;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
