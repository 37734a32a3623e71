/*
 * Stand-in for Google Play services' location API (play-services-location): its served client talks
 * to the Google Play services app, which the host here lacks, so it never connects. This one hands
 * on to Android's own LocationManager. Only the members that TabWidget calls.
 */
package com.google.android.gms.common.api;

/** Names an API that a GoogleApiClient is built with. */
public class Api {
}
