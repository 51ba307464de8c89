/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (the
 * location client needs the Play services app, which isn't here). The app only names it as the
 * argument of OnConnectionFailedListener.onConnectionFailed; this stand-in's GoogleApiClient
 * never fails to connect, so the class carries nothing.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
