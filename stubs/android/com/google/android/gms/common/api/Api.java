/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api (the location client
 * needs the Play services app, which isn't here): the type of LocationServices.API, which the app
 * hands to GoogleApiClient.Builder.addApi.
 */
package com.google.android.gms.common.api;

public final class Api {
}
