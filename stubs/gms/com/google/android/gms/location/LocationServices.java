/*
 * Stand-in for Google Play services' location API (play-services-location): its served client talks
 * to the Google Play services app, which the host here lacks, so it never connects. This one hands
 * on to Android's own LocationManager. Only the members that TabWidget calls.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
