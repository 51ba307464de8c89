/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices (the
 * fused location provider needs the Play services app, which isn't here). FusedLocationApi's
 * getLastLocation hands on to the platform LocationManager: the best of the enabled providers'
 * last known locations (the newest; the more accurate of two equally new), or null if none.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return null;
            }
            Location best = null;
            for (String provider : lm.getProviders(true)) {
                Location l;
                try {
                    l = lm.getLastKnownLocation(provider);
                } catch (SecurityException | IllegalArgumentException e) {
                    continue;
                }
                if (l == null) {
                    continue;
                }
                if (best == null || l.getTime() > best.getTime()
                        || (l.getTime() == best.getTime() && l.getAccuracy() < best.getAccuracy())) {
                    best = l;
                }
            }
            return best;
        }
    };

    private LocationServices() {
    }
}
