/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi
 * (the fused location provider needs the Play services app, which isn't here): the type of
 * LocationServices.FusedLocationApi, with the one method the app calls.
 */
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {
    Location getLastLocation(GoogleApiClient client);
}
